/*
 * Shows one lesson's YouTube playlist as a paged list of videos. On view creation, the videos
 * stored for the lesson are read into five parallel lists. A background task then reads the
 * playlist's first page, and follow-up tasks read each next page by token until none is left or a
 * read fails. Videos not yet stored are inserted into the video database and appended to the
 * lists. When the chain ends, rows are shown ten at a time with a "Load" row that reveals ten
 * more, and the lesson's video count, average success and watched count are written to the lesson
 * database.
 */
package zalrivel.benimhocam.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.activity.VideoActivity;
import zalrivel.benimhocam.database.LessonDatabase;
import zalrivel.benimhocam.database.VideoDatabase;
import zalrivel.benimhocam.models.VideoItem;
import zalrivel.benimhocam.models.VideoViewHolder;
import zalrivel.benimhocam.utils.StringConstants;

import java.util.ArrayList;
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

public class PlaylistFragment extends Fragment {
    /**
     * Parallel lists: index i in all five describes one video. Stored rows come first in cursor
     * order, then videos first met in the playlist, in the order they were fetched.
     */
    private ArrayList<String> videoIds, videoTitles, successRates, watchStatuses, videoNotes;
    /**
     * Videos present in the playlist as read during the current load, with "Deleted video" entries
     * left out. They are cleared at the start of each LoadPlaylistTask. The stats use them as a
     * filter, and buildPageItems uses them to decide whether anything was fetched.
     */
    private ArrayList<String> fetchedVideoIds, fetchedTitles;
    private String playlistId;
    /**
     * totalResults is the first page's pageInfo.totalResults, stored as the lesson's video count.
     * nextPageToken is sent with the next page request.
     */
    private String totalResults, nextPageToken;
    /**
     * pageNumber counts how many ten-row pages are shown. showPage raises it before building rows,
     * so the first display uses 1.
     */
    private int pageNumber, watchedCount, totalSuccess;
    private GridLayoutManager layoutManager;
    /**
     * hasMorePages decides whether another LoadNextPageTask is started. readFailed is set by
     * either fetch method on an exception and reset in onPreExecute.
     */
    private boolean hasMorePages, readFailed;
    private RecyclerView recyclerView;
    private View rootView;
    private String lessonName;

    /**
     * Empty defaults only. The playlist id and lesson name come from the arguments in
     * onCreateView.
     */
    public PlaylistFragment() {
        playlistId = "";
        lessonName = "";
        fetchedTitles = new ArrayList<>();
        fetchedVideoIds = new ArrayList<>();
        videoIds = new ArrayList<>();
        videoTitles = new ArrayList<>();
        successRates = new ArrayList<>();
        watchStatuses = new ArrayList<>();
        videoNotes = new ArrayList<>();
        totalResults = "";
        nextPageToken = "";
        hasMorePages = false;
        pageNumber = 0;
        watchedCount = 0;
        totalSuccess = 0;
    }

    /**
     * Refills the parallel lists from the lesson's rows. Each row adds one entry to every list, so
     * indexes stay aligned. A null cursor leaves all lists empty. This must run before the fetch,
     * because the fetch uses videoIds to skip videos already stored.
     */
    private void loadVideosFromDb() {
        videoIds.clear();
        videoTitles.clear();
        successRates.clear();
        watchStatuses.clear();
        videoNotes.clear();

        VideoDatabase videoDB = new VideoDatabase(getContext());
        videoDB.open();
        Cursor videosCursor = videoDB.queryByLesson(lessonName);
        if (videosCursor != null) {
            // The activity takes over the cursor's lifecycle from here.
            getActivity().startManagingCursor(videosCursor);
            videosCursor.moveToFirst();
            if (videosCursor.moveToFirst()) {
                do {
                    String videoId = videosCursor.getString(videosCursor.getColumnIndex("video_linki"));
                    String videoName = videosCursor.getString(videosCursor.getColumnIndex("video_ismi"));
                    String videoSuccess = videosCursor.getString(videosCursor.getColumnIndex("basari_orani"));
                    String videoStatus = videosCursor.getString(videosCursor.getColumnIndex("izlenme_durumu"));
                    String videoNote = videosCursor.getString(videosCursor.getColumnIndex("video_notu"));
                    videoIds.add(videoId);
                    videoTitles.add(videoName);
                    successRates.add(videoSuccess);
                    watchStatuses.add(videoStatus);
                    videoNotes.add(videoNote);
                } while (videosCursor.moveToNext());
            }
        }
        videoDB.close();
    }

    /**
     * Called when loading ends and on each "Load" row click. Every call builds a new adapter
     * holding the longer list, then scrolls to the first newly revealed row. For example, on page
     * 2 it scrolls to position 10. The stats are rewritten on every call.
     */
    private void showPage() {
        pageNumber++;

        List<VideoItem> videoItemArrayList = buildPageItems();
        layoutManager = new GridLayoutManager(recyclerView.getContext(), 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        VideoAdapter videoAdapter = new VideoAdapter(recyclerView.getContext(), videoItemArrayList);
        recyclerView.setAdapter(videoAdapter);
        recyclerView.scrollToPosition((10 * pageNumber) - 10);

        updateProgressStats();
    }

    /**
     * Example with 25 videos: page 1 gives 10 videos plus a "Load" row (11 rows), page 2 gives 20
     * plus "Load", and page 3 (30 > 25) gives all 25 with no "Load" row. If nothing was fetched,
     * the list is empty even when stored videos exist.
     */
    private List<VideoItem> buildPageItems() {
        List<VideoItem> videoItemArrayList = new ArrayList<>();

        if (fetchedTitles.size() != 0) {
            if (10 * pageNumber <= videoIds.size()) {
                // The loop runs 10 * pageNumber + 1 times. The last index becomes the "Load" row
                // and is never read from the lists.
                for (int i = 0; i <= 10 * pageNumber; i++) {
                    if (i != (10 * pageNumber)) {
                        VideoItem videoItem = new VideoItem(videoTitles.get(i),
                                videoIds.get(i),
                                successRates.get(i),
                                watchStatuses.get(i),
                                videoNotes.get(i));
                        videoItemArrayList.add(videoItem);
                    } else {
                        // placeholder row that loads the next page when clicked
                        VideoItem videoItem = new VideoItem("Load",
                                "Load",
                                "Load",
                                "Load",
                                "Load");
                        videoItemArrayList.add(videoItem);
                    }
                }
            } else {
                // Fewer than 10 * pageNumber videos remain, so every video is shown and no "Load"
                // row is added, which ends paging.
                for (int i = 0; i < videoTitles.size(); i++) {
                    VideoItem videoItem = new VideoItem(videoTitles.get(i),
                            videoIds.get(i),
                            successRates.get(i),
                            watchStatuses.get(i),
                            videoNotes.get(i));
                    videoItemArrayList.add(videoItem);
                }
            }
        }

        return videoItemArrayList;
    }

    /**
     * The stats cover every stored video still in the playlist, not only the rows shown. They need
     * recyclerView's context, so this runs only after the view exists.
     */
    private void updateProgressStats() {
        // After a failed read the playlist is not fully known, so the stored stats stay.
        if (readFailed) {
            return;
        }
        watchedCount = 0;
        totalSuccess = 0;
        int videoCount = 0;
        for (int a = 0; a < videoIds.size(); a++) {
            // Each stored video counts once, and only while the playlist still lists it.
            if (fetchedVideoIds.indexOf(videoIds.get(a)) == -1) {
                continue;
            }
            videoCount++;
            totalSuccess = totalSuccess + Integer.valueOf(successRates.get(a));
            if (watchStatuses.get(a).equals("izlendi")) {
                watchedCount++;
            }
        }

        LessonDatabase lessonDB = new LessonDatabase(recyclerView.getContext());
        lessonDB.open();
        // The average uses integer division. For example, rates 80, 60 and 0 give 140 / 3 = 46.
        // Every stored rate must parse as an int. An empty playlist stores 0.
        lessonDB.updateSuccessRate(lessonName, String.valueOf(videoCount == 0 ? 0 : totalSuccess / videoCount));
        lessonDB.updateViewCount(lessonName, String.valueOf(watchedCount));
        lessonDB.close();
    }

    /**
     * First task of the loading chain. onPreExecute runs on the main thread before any request, so
     * the fetched lists and readFailed start empty for this load.
     */
    class LoadPlaylistTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.recycler_view).setVisibility(View.GONE);
            fetchedVideoIds.clear();
            fetchedTitles.clear();
            readFailed = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the first page, sent without a page token.
            loadPlaylistInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Pages are fetched one after another, with each new task started from the main
            // thread. The list is shown only after the last page has arrived or a read failed, so
            // nothing appears until the whole playlist is read.
            if (hasMorePages)
                new LoadNextPageTask().execute();
            else {
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
                if (readFailed)
                    Toast.makeText(rootView.getContext(), "\u0130nternet ba\u011flant\u0131n\u0131z\u0131 kontrol ediniz.", Toast.LENGTH_SHORT).show();
                showPage();
            }
        }
    }

    /**
     * Continues the chain using nextPageToken. It has no onPreExecute, so fetched lists keep
     * accumulating across pages until the chain ends.
     */
    class LoadNextPageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            fetchPlaylistPage();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (hasMorePages)
                new LoadNextPageTask().execute();
            else {
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
                if (readFailed)
                    Toast.makeText(rootView.getContext(), "\u0130nternet ba\u011flant\u0131n\u0131z\u0131 kontrol ediniz.", Toast.LENGTH_SHORT).show();
                showPage();
            }
        }
    }

    /**
     * Requests one page using the current nextPageToken. The URL begins with
     * StringConstants.stringEight, and the key comes from the youtube_api string resource. Each
     * kept item is added to the fetched lists. A video id not yet in videoIds is inserted with
     * rate "0", status "izlenmedi" and "okunmadi", and gets matching defaults in the parallel
     * lists, so it appears at the end with rate 0.
     */
    public void fetchPlaylistPage() {
        HttpClient mHttpClient = new DefaultHttpClient();

        mHttpClient.getParams().setParameter
                ("http.protocol.version", HttpVersion.HTTP_1_1);

        HttpGet getRequest = new HttpGet
                (StringConstants.stringEight + "pageToken=" + nextPageToken + "&playlistId=" + playlistId + "&key=" + recyclerView.getContext().getString(R.string.youtube_api));

        try {
            HttpResponse getResponse = mHttpClient.execute(getRequest);

            HttpEntity getResponseEntity = getResponse.getEntity();
            String responseEntityString = EntityUtils.toString(getResponseEntity);

            JSONArray jsonArray = new JSONObject(responseEntityString).getJSONArray("items");
            // JSONObject.getString throws when nextPageToken is absent, and that marks the last
            // page.
            try {
                nextPageToken = new JSONObject(responseEntityString).getString("nextPageToken");
                hasMorePages = true;
            } catch (Exception e) {
                hasMorePages = false;
            }

            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject item = new JSONObject(jsonArray.getString(j));
                JSONObject snippet = new JSONObject(item.getString("snippet"));
                JSONObject resource = new JSONObject(snippet.getString("resourceId"));
                String videoTitle = snippet.getString("title");
                String videoId = resource.getString("videoId");

                // Items titled "Deleted video" are neither shown nor counted in the stats.
                if (!videoTitle.equals("Deleted video")) {
                    fetchedTitles.add(videoTitle);
                    fetchedVideoIds.add(videoId);
                    // Videos already stored are not inserted again. If the playlist lists an id
                    // twice, only the first occurrence is inserted. Both occurrences go into the
                    // fetched lists, which the stats only search with indexOf.
                    if (videoIds.indexOf(videoId) == -1) {
                        VideoDatabase videoDB = new VideoDatabase(recyclerView.getContext());
                        videoDB.open();
                        videoDB.insertVideo(lessonName, videoId, videoTitle, "", "0", "izlenmedi", "okunmadi");
                        videoDB.close();

                        videoIds.add(videoId);
                        videoTitles.add(videoTitle);
                        successRates.add("0");
                        watchStatuses.add("izlenmedi");
                        videoNotes.add("");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // No further page is asked for after a failed read.
            hasMorePages = false;
            readFailed = true;
        }

        // When HttpClient instance is no longer needed,
        // shut down the connection manager to ensure
        // immediate deallocation of all system resources
        mHttpClient.getConnectionManager().shutdown();
    }

    /**
     * Same parsing as fetchPlaylistPage, but without a page token, and it also reads
     * pageInfo.totalResults. The stored video count is that reported total taken as is, not the
     * number of items kept after the "Deleted video" filter.
     */
    public void loadPlaylistInfo() {
        HttpClient mHttpClient = new DefaultHttpClient();

        mHttpClient.getParams().setParameter
                ("http.protocol.version", HttpVersion.HTTP_1_1);

        HttpGet getRequest = new HttpGet
                (StringConstants.stringEight + "playlistId=" + playlistId + "&key=" + recyclerView.getContext().getString(R.string.youtube_api));

        try {
            HttpResponse getResponse = mHttpClient.execute(getRequest);
            HttpEntity getResponseEntity = getResponse.getEntity();
            String responseEntityString = EntityUtils.toString(getResponseEntity);

            JSONObject response = new JSONObject(responseEntityString);
            JSONObject pageInfo = new JSONObject(response.getString("pageInfo"));
            totalResults = pageInfo.getString("totalResults");

            JSONArray jsonArray = new JSONObject(responseEntityString).getJSONArray("items");
            try {
                nextPageToken = new JSONObject(responseEntityString).getString("nextPageToken");
                hasMorePages = true;
            } catch (Exception e) {
                hasMorePages = false;
            }

            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject item = new JSONObject(jsonArray.getString(j));
                JSONObject snippet = new JSONObject(item.getString("snippet"));
                JSONObject resource = new JSONObject(snippet.getString("resourceId"));
                String videoTitle = snippet.getString("title");
                String videoId = resource.getString("videoId");

                if (!videoTitle.equals("Deleted video")) {
                    fetchedTitles.add(videoTitle);
                    fetchedVideoIds.add(videoId);
                    if (videoIds.indexOf(videoId) == -1) {
                        VideoDatabase videoDB = new VideoDatabase(recyclerView.getContext());
                        videoDB.open();
                        videoDB.insertVideo(lessonName, videoId, videoTitle, "", "0", "izlenmedi", "okunmadi");
                        videoDB.close();

                        videoIds.add(videoId);
                        videoTitles.add(videoTitle);
                        successRates.add("0");
                        watchStatuses.add("izlenmedi");
                        videoNotes.add("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasMorePages = false;
            readFailed = true;
        }

        mHttpClient.getConnectionManager().shutdown();

        // A failed read leaves the stored video count as it is.
        if (readFailed) {
            return;
        }
        LessonDatabase lessonDB = new LessonDatabase(recyclerView.getContext());
        lessonDB.open();
        lessonDB.updateVideoCount(lessonName, totalResults);
        lessonDB.close();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The order matters: inflate the view, read the "playlistID" and "dersin_adi" arguments,
        // load stored videos, then start the chain. getArguments() returns null when the fragment
        // was created without a bundle, so callers must supply one. The view is returned at once,
        // and the progress indicator shows until the chain ends.
        rootView = inflater.inflate(R.layout.b2_video, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        playlistId = getArguments().getString("playlistID");
        lessonName = getArguments().getString("dersin_adi");

        loadVideosFromDb();

        try {
            new LoadPlaylistTask().execute();
        } catch (ArithmeticException ex) {
            Toast.makeText(getContext(), "\u0130nternet ba\u011flant\u0131n\u0131z\u0131 kontrol ediniz.", Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Holds the rows built by buildPageItems. Every row uses one layout containing both a video
     * card and a load card, and binding decides which one is visible.
     */
    private class VideoAdapter extends RecyclerView.Adapter {
        private List<VideoItem> videos;
        private Context context;

        public VideoAdapter(Context context, List<VideoItem> videos) {
            this.videos = videos;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createVideoViewHolder(parent, viewType);
        }

        /**
         * A title of "Load" marks the placeholder row, so a real video with that exact title would
         * also bind as a load card. Other rows show the title, the success rate, a status image
         * chosen by the value "izlendi", and a thumbnail loaded from img.youtube.com by video id.
         * An OutOfMemoryError while binding shows a toast instead of ending the app.
         */
        public void bindVideo(final VideoViewHolder holder, int position) {
            try {
                String videoTitle = videos.get(holder.getAdapterPosition()).getVideoTitle();
                if (videoTitle.equals("Load")) {
                    holder.mainCard.setVisibility(View.GONE);
                    holder.loadCard.setVisibility(View.VISIBLE);
                } else {
                    holder.mainCard.setVisibility(View.VISIBLE);
                    holder.loadCard.setVisibility(View.GONE);
                    holder.videoName.setText(videoTitle);
                    holder.successRate.setText(videos.get(holder.getAdapterPosition()).getSuccessRate());
                    if (videos.get(holder.getAdapterPosition()).getWatchStatus().equals("izlendi")) {
                        Picasso
                                .with(context)
                                .load(R.drawable.yazi_izlendi)
                                .into(holder.watchStatus);
                    } else {
                        Picasso
                                .with(context)
                                .load(R.drawable.yazi_izlenmedi)
                                .into(holder.watchStatus);
                    }
                    Picasso
                            .with(context)
                            .load("http://img.youtube.com/vi/" + videos.get(holder.getAdapterPosition()).getVideoId() + "/0.jpg")
                            .into(holder.videoImage);
                }
            } catch (java.lang.OutOfMemoryError e) {
                Toast.makeText(context, "Resimleri h\u0131zl\u0131 y\u00fcklemeye \u00e7al\u0131\u015ft\u0131n\u0131z.", Toast.LENGTH_SHORT).show();
            }

            // Listeners are set on every bind, replacing those set on a recycled holder. A load
            // card click shows the next ten rows through a new adapter.
            holder.loadCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPage();
                }
            });

            // The adapter position is read at click time. VideoActivity receives the title, video
            // id and note as "videoIsmi", "videoLinki" and "videoNotu".
            holder.videoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, VideoActivity.class);
                    i.putExtra("videoIsmi", videos.get(holder.getAdapterPosition()).getVideoTitle());
                    i.putExtra("videoLinki", videos.get(holder.getAdapterPosition()).getVideoId());
                    i.putExtra("videoNotu", videos.get(holder.getAdapterPosition()).getVideoNote());
                    context.startActivity(i);
                }
            });
        }

        /**
         * Inflates b3_video_cv for every row. The viewType is ignored because placeholder and
         * video rows share this layout.
         */
        public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.b3_video_cv, parent, false);
            return new VideoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindVideo(((VideoViewHolder) holder), position);
        }
    }
}
