/*
 * Lists the videos of one course's playlist as note cards, ten more per page, merging the rows
 * stored for that course with the playlist fetched page by page over HTTP. onCreateView reads the
 * course's stored video rows into parallel lists. LoadPlaylistTask then fetches the first page,
 * and each LoadNotesTask fetches the next by following nextPageToken, one task at a time. Any
 * video whose id is not yet in the lists is inserted into the video table and appended. When
 * paging ends, showPage builds the visible slice with a trailing "Load" item, and
 * updateSuccessAverage writes the course's average rate to the lesson table.
 */
package zalrivel.benimhocam.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.activity.DersNotuDetay;
import zalrivel.benimhocam.database.LessonDatabase;
import zalrivel.benimhocam.database.VideoDatabase;
import zalrivel.benimhocam.models.LessonItem;
import zalrivel.benimhocam.models.LessonNoteViewHolder;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LessonNotesFragment extends Fragment {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private View rootView;
    private String playlistId = "";
    private String courseName = "";
    /**
     * The five lists from here to videoNotes run in parallel, so entry i of each describes the
     * same video. They hold the stored rows first, in cursor order, followed by any new videos
     * appended during fetching. videoLinks holds video ids, which is what the fetch compares
     * against.
     */
    private ArrayList<String> videoLinks = new ArrayList<>();
    private ArrayList<String> videoTitles = new ArrayList<>();
    private ArrayList<String> successRates = new ArrayList<>();
    private ArrayList<String> readStatuses = new ArrayList<>();
    private ArrayList<String> videoNotes = new ArrayList<>();
    /**
     * videoIds and fetchedTitles collect every non-deleted video the API returned in this load,
     * including ones already stored. onPreExecute of LoadPlaylistTask clears them.
     */
    private ArrayList<String> videoIds = new ArrayList<>();
    private ArrayList<String> fetchedTitles = new ArrayList<>();
    /**
     * Taken from the first page's pageInfo and written to the lesson table as the course's video
     * count.
     */
    private String totalResults = "";
    /**
     * Holds the token from the latest page; hasNextPage is true only when that page carried one.
     */
    private String nextPageToken = "";
    private boolean hasNextPage = false;
    /** Set when a page of this load could not be fetched; the load then ends with the warning. */
    private boolean loadFailed = false;

    private String successKey = "success";
    private JsonParser jsonClient = new JsonParser();
    /**
     * The number of pages shown so far; page n shows the first n times 10 rows.
     */
    private int pageNumber = 0;
    /**
     * Recomputed from zero on every updateSuccessAverage call.
     */
    private int successRateSum = 0;

    /**
     * Clears the five parallel lists and refills them with the stored rows for courseName. A null
     * cursor leaves them empty, so every fetched video is then treated as new.
     */
    private void loadFromDatabase() {
        videoLinks.clear();
        videoTitles.clear();
        successRates.clear();
        readStatuses.clear();
        videoNotes.clear();
        VideoDatabase videoHelper = new VideoDatabase(getContext());
        videoHelper.open();
        Cursor cursor = videoHelper.queryByLesson(courseName);
        if (cursor != null) {
            getActivity().startManagingCursor(cursor);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final String link = cursor.getString(cursor.getColumnIndex("video_linki"));
                    final String title = cursor.getString(cursor.getColumnIndex("video_ismi"));
                    final String successRate = cursor.getString(cursor.getColumnIndex("basari_orani"));
                    final String readStatus = cursor.getString(cursor.getColumnIndex("okunma_durumu"));
                    final String note = cursor.getString(cursor.getColumnIndex("video_notu"));
                    videoLinks.add(link);
                    videoTitles.add(title);
                    successRates.add(successRate);
                    readStatuses.add(readStatus);
                    videoNotes.add(note);
                    cursor.moveToNext();
                }
            }
        }
        // Closes the video database once all rows have been copied into the lists.
        videoHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.b4_ders_notu, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The root view must hold focus to receive the back key through the listener set below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key-down only, and replaces this fragment with a new course list that is
                // added to the back stack.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    CourseListFragment fragment = new CourseListFragment();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return true;
                }
                return false;
            }
        });
        // The fragment must be created with an arguments bundle holding both keys; the course name
        // selects the stored rows and keys every database write.
        playlistId = getArguments().getString("playlistID");
        courseName = getArguments().getString("dersin_adi");

        // Must come before the fetch, since the fetch decides whether a video is new by searching
        // videoLinks.
        loadFromDatabase();

        new LoadPlaylistTask().execute();
        return rootView;
    }

    /**
     * Loads the first page, records totalResults, and appends any video not already stored. It
     * also writes that total to the lesson table; when the request fails, it sets loadFailed and
     * the stored count stays.
     */
    public void fetchPlaylistInfo() {
        // Runs on LoadPlaylistTask's background thread and fills the shared lists that showPage
        // reads later on the main thread.
        HttpClient httpClient = new DefaultHttpClient();
        JSONObject jsonResponse;
        httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        try {
            // The first request carries no pageToken, so it returns page one.
            String apiUrl = StringConstants.stringEight + "playlistId=" + playlistId + "&key=" + getString(R.string.youtube_api);
            HttpResponse response = httpClient.execute(new HttpGet(apiUrl));
            HttpEntity entity = response.getEntity();
            String responseBody = EntityUtils.toString(entity);
            jsonResponse = new JSONObject(responseBody);
            // The body is parsed once to read pageInfo, then parsed again below to read the items
            // array.
            jsonResponse = new JSONObject(jsonResponse.getString("pageInfo"));
            totalResults = jsonResponse.getString("totalResults");
            jsonResponse = new JSONObject(responseBody);
            JSONArray items = jsonResponse.getJSONArray("items");
            // A missing nextPageToken makes getString throw JSONException, which marks this page
            // as the last.
            try {
                nextPageToken = new JSONObject(responseBody).getString("nextPageToken");
                hasNextPage = true;
            } catch (Exception e) {
                hasNextPage = false;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = new JSONObject(items.getString(i));
                JSONObject sn = new JSONObject(item.getString("snippet"));
                JSONObject resId = new JSONObject(sn.getString("resourceId"));
                final String title = sn.getString("title");
                final String videoId = resId.getString("videoId");
                // Entries titled "Deleted video" are left out of both the fetched lists and the
                // stored rows.
                if (!title.equals("Deleted video")) {
                    fetchedTitles.add(title);
                    videoIds.add(videoId);
                    // A linear search by id per item, so an id already stored or already appended
                    // in this load is neither inserted nor appended twice.
                    int linkIndex = videoLinks.indexOf(videoId);
                    if (linkIndex == -1) {
                        VideoDatabase videoHelper = new VideoDatabase(recyclerView.getContext());
                        videoHelper.open();
                        // New rows start with an empty note, a zero rate and the unwatched and
                        // unread states, matching the values appended to the lists below.
                        videoHelper.insertVideo(courseName, videoId, title, "", "0", "izlenmedi", "okunmadi");
                        videoHelper.close();
                        videoLinks.add(videoId);
                        videoTitles.add(title);
                        successRates.add("0");
                        readStatuses.add("okunmadi");
                        videoNotes.add("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadFailed = true;
        }
        httpClient.getConnectionManager().shutdown();
        // On failure the lesson table keeps its previous video count.
        if (loadFailed) return;
        LessonDatabase db = new LessonDatabase(getContext());
        db.open();
        db.updateVideoCount(courseName, totalResults);
        db.close();
    }

    /**
     * Fetches the page named by nextPageToken and merges its videos in the same way as the first
     * page. It does not touch totalResults or the lesson table.
     */
    public void fetchPlaylistPage() {
        HttpClient httpClient = new DefaultHttpClient();
        JSONObject jsonResponse;
        httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        // The URL is built before the try block from the token the previous page returned.
        String apiUrl = StringConstants.stringEight + "pageToken=" + nextPageToken + "&playlistId=" + playlistId + "&key=" + getString(R.string.youtube_api);
        HttpGet request = new HttpGet(apiUrl);
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            String responseBody = EntityUtils.toString(entity);
            jsonResponse = new JSONObject(responseBody);
            JSONArray items = jsonResponse.getJSONArray("items");
            try {
                // Overwriting the token here is what lets the next LoadNotesTask request the
                // following page.
                nextPageToken = new JSONObject(responseBody).getString("nextPageToken");
                hasNextPage = true;
            } catch (Exception e) {
                hasNextPage = false;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = new JSONObject(items.getString(i));
                JSONObject sn = new JSONObject(item.getString("snippet"));
                JSONObject resId = new JSONObject(sn.getString("resourceId"));
                final String title = sn.getString("title");
                final String videoId = resId.getString("videoId");
                if (!title.equals("Deleted video")) {
                    fetchedTitles.add(title);
                    videoIds.add(videoId);
                    int linkIndex = videoLinks.indexOf(videoId);
                    if (linkIndex == -1) {
                        VideoDatabase videoHelper = new VideoDatabase(recyclerView.getContext());
                        videoHelper.open();
                        videoHelper.insertVideo(courseName, videoId, title, "", "0", "izlenmedi", "okunmadi");
                        videoHelper.close();
                        videoLinks.add(videoId);
                        videoTitles.add(title);
                        successRates.add("0");
                        readStatuses.add("okunmadi");
                        videoNotes.add("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // No later page is asked for; the pages so far are shown with the warning.
            hasNextPage = false;
            loadFailed = true;
        }
        httpClient.getConnectionManager().shutdown();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Fetches the first page in the background. Afterwards it either chains the next page's task
     * or shows the list.
     */
    class LoadPlaylistTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... v) {
            fetchPlaylistInfo();
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The list stays hidden behind the progress view until the last page has been handled.
            rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
            // Cleared on the main thread before the background work starts, so the counts reflect
            // only this load.
            videoIds.clear();
            fetchedTitles.clear();
            loadFailed = false;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Pages are fetched one task after another until no token remains or a page fails.
            // Only then is the list shown.
            if (hasNextPage)
                new LoadNotesTask().execute();
            else {
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
                if (loadFailed)
                    Toast.makeText(getContext(), "\u0130nternet ba\u011flant\u0131n\u0131z\u0131 kontrol ediniz.", Toast.LENGTH_SHORT).show();
                showPage();
            }
        }
    }

    /**
     * Fetches one further page per task and starts the next task itself, so pages are requested
     * strictly one after another.
     */
    class LoadNotesTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... v) {
            fetchPlaylistPage();
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (hasNextPage)
                new LoadNotesTask().execute();
            else {
                // The last page, or a failed one, ends paging here, with the same display steps as
                // LoadPlaylistTask.
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
                if (loadFailed)
                    Toast.makeText(getContext(), "\u0130nternet ba\u011flant\u0131n\u0131z\u0131 kontrol ediniz.", Toast.LENGTH_SHORT).show();
                showPage();
            }
        }
    }

    /**
     * Shows one more page each time it is called, both when paging ends and when the "Load" card
     * is clicked. It replaces the adapter with a freshly built one and scrolls to the first row of
     * the new page; for example, page 2 scrolls to position 10.
     */
    private void showPage() {
        pageNumber++;
        List<LessonItem> items = buildPageItems();
        // A span count of 1 lays the cards out as a single column.
        layoutManager = new GridLayoutManager(recyclerView.getContext(), 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        LessonAdapter adapter = new LessonAdapter(recyclerView.getContext(), items);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(pageNumber * 10 - 10);
        updateSuccessAverage();
    }

    /**
     * Returns the first pageNumber times 10 rows plus a "Load" sentinel item, or every row once
     * that count exceeds the row total. For example, with 25 rows, page 1 gives 10 rows plus Load,
     * page 2 gives 20 plus Load, and page 3 gives all 25 with no Load. With exactly 20 rows, page
     * 2 still ends with Load, and page 3 then shows the 20 rows alone.
     */
    private List<LessonItem> buildPageItems() {
        List<LessonItem> items = new ArrayList<>();
        // When this load fetched nothing, for example after a first-page failure or for an empty
        // playlist, the list is empty even if stored rows exist.
        if (fetchedTitles.size() != 0) {
            if (pageNumber * 10 <= videoLinks.size()) {
                // pages of ten, followed by a "Load" item that shows the next page
                for (int index = 0; index <= pageNumber * 10; index++) {
                    if (index != pageNumber * 10) {
                        items.add(new LessonItem(
                                videoTitles.get(index),
                                videoLinks.get(index),
                                successRates.get(index),
                                readStatuses.get(index),
                                videoNotes.get(index)));
                    } else {
                        items.add(new LessonItem("Load", "Load", "Load", "Load", "Load"));
                    }
                }
            } else {
                for (int i = 0; i < videoTitles.size(); i++) {
                    items.add(new LessonItem(
                            videoTitles.get(i),
                            videoLinks.get(i),
                            successRates.get(i),
                            readStatuses.get(i),
                            videoNotes.get(i)));
                }
            }
        }
        return items;
    }

    /**
     * Sums the rates of the first fetchedTitles.size() rows, then divides by the total row count
     * using integer division. For example, rates 80 and 50 over 3 rows give 130 / 3 = 43. Any rate
     * that is not numeric throws NumberFormatException. Nothing is written after a failed load.
     */
    private void updateSuccessAverage() {
        // Reset first, because showPage runs this again for each page shown.
        successRateSum = 0;
        // Integer.valueOf expects each stored rate to be a plain integer string, such as the "0"
        // written for new rows.
        for (int index = 0; index < fetchedTitles.size(); index++)
            successRateSum = Integer.valueOf(successRates.get(index)) + successRateSum;
        if (successRates.size() != 0 && !loadFailed) {
            LessonDatabase db = new LessonDatabase(recyclerView.getContext());
            db.open();
            db.updateSuccessRate(courseName, String.valueOf(successRateSum / successRates.size()));
            db.close();
        }
    }

    /**
     * Binds LessonItems to note cards, showing a load card instead for the "Load" sentinel item.
     */
    private class LessonAdapter extends RecyclerView.Adapter {
        private List<LessonItem> lessons;
        private Context context;

        public LessonAdapter(Context context, List<LessonItem> lessons) {
            this.lessons = lessons;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        /**
         * Inflates one note card layout, which contains both the main card and the load card.
         */
        public LessonNoteViewHolder createHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.b5_ders_notu_cv, parent, false);
            return new LessonNoteViewHolder(root);
        }

        /**
         * Each item reads its data through getAdapterPosition, so a click handler reads the item
         * at the holder's current position rather than the one it was bound at.
         */
        public void bindLesson(final LessonNoteViewHolder holder, int position) {
            try {
                String title = lessons.get(holder.getAdapterPosition()).getVideoName();
                // The sentinel item is detected by its title alone; only its load card is made
                // visible.
                if (title.equals("Load")) {
                    holder.mainCard.setVisibility(View.GONE);
                    holder.loadCard.setVisibility(View.VISIBLE);
                } else {
                    holder.mainCard.setVisibility(View.VISIBLE);
                    holder.loadCard.setVisibility(View.GONE);
                    holder.noteName.setText(title);
                    holder.successRate.setText(lessons.get(holder.getAdapterPosition()).getSuccessRate());
                    if (lessons.get(holder.getAdapterPosition()).getReadStatus().equals("okunmadi")) {
                        Picasso.with(context).load(R.drawable.yazi_okunmadi).into(holder.readStatus);
                    } else {
                        Picasso.with(context).load(R.drawable.yazi_okundu).into(holder.readStatus);
                    }
                    // The course's position in the lesson name array selects the teacher image at
                    // the same position in hoca_resimleri.
                    int index = Arrays.asList(context.getResources().getStringArray(R.array.ders_isimleri)).indexOf(courseName);
                    final TypedArray teacherImages = context.getResources().obtainTypedArray(R.array.hoca_resimleri);
                    Picasso.with(context).load(teacherImages.getResourceId(index, -1)).into(holder.teacherImage);
                    // The resource id was already passed to Picasso, so the TypedArray can be
                    // recycled.
                    teacherImages.recycle();
                }
            } catch (OutOfMemoryError e) {
                Toast.makeText(context, "Resimleri h\u0131zl\u0131 y\u00fcklemeye \u00e7al\u0131\u015ft\u0131n\u0131z.", Toast.LENGTH_SHORT).show();
            }

            // Clicking the load card shows the next page by rebuilding the whole adapter.
            holder.loadCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage();
                }
            });

            // Opens DersNotuDetay for the clicked video, passing its name and its link, which
            // holds the video id.
            holder.mainCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DersNotuDetay.class);
                    intent.putExtra("videoIsmi", lessons.get(holder.getAdapterPosition()).getVideoName());
                    intent.putExtra("videoLinki", lessons.get(holder.getAdapterPosition()).getVideoLink());
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder always creates a LessonNoteViewHolder.
            bindLesson((LessonNoteViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
