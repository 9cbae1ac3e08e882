/*
 * Shows one card per course image in a single-column list, filling each card's video, view and
 * success counts from the stored lesson rows, and fetching a playlist's video count over HTTP for
 * any course that has no row yet. onCreateView reads all lesson rows into three parallel lists.
 * loadCourses then builds items for the courses that have rows and starts a FetchPlaylistTask for
 * each remaining one. Each task stores its count in the lists and the database, then adds its item
 * to the list the adapter already holds. A WebView at the top loads a page, and touches on it
 * trigger FetchAdTask, which requests an ad link and opens it.
 */
package zalrivel.benimhocam.fragments;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.adapters.CourseAdapter;
import zalrivel.benimhocam.database.LessonDatabase;
import zalrivel.benimhocam.models.CourseItem;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

public class CourseListFragment extends Fragment {
    /**
     * Set in onCreateView before setupWebView runs, because setupWebView looks up the WebView
     * through it.
     */
    View rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Rebuilt by loadCourses; the adapter and every FetchPlaylistTask's storeCount share this one
     * instance.
     */
    private List<CourseItem> courseList;
    /**
     * Replaced with a new helper each time a method or task opens the lesson table.
     */
    private LessonDatabase dbHelper;

    /**
     * Index of the last course passed to FetchPlaylistTask; each task keeps its own copy.
     */
    private int currentIndex = 0;
    /**
     * The three lists run in parallel: entry i holds one lesson row's video count, success rate
     * and view count, and loadCourses reads entry i for course image i.
     */
    private ArrayList<String> videoCounts = new ArrayList<>();
    private ArrayList<String> successRates = new ArrayList<>();
    private ArrayList<String> viewCounts = new ArrayList<>();

    /**
     * Written by FetchAdTask on its background thread and read by showAd on the main thread
     * afterwards.
     */
    private String adUrl = "";
    private String successKey = "success";
    private JsonParser jsonClient = new JsonParser();
    /**
     * Counts only press and release events on the WebView, never moves; it is only incremented, so
     * the count carries across touches for the fragment's lifetime.
     */
    private int clickCount = 0;

    /**
     * Walks every course image. Courses whose index already has a stored row become items at once,
     * and each later course starts a background fetch instead. For example, 5 images and 3 stored
     * rows give items 0 to 2 now and tasks for courses 3 and 4, whose items appear only after
     * their tasks finish. An empty image array returns an empty list.
     */
    private List<CourseItem> loadCourses() {
        courseList = new ArrayList<>();
        final TypedArray courseImages = getResources().obtainTypedArray(R.array.ders_not_resimleri);
        if (courseImages.length() != 0) {
            for (int index = 0; index < courseImages.length(); index++) {
                // Rows are matched to images by position, so the stored rows must be in course
                // order for the counts to land on the right card.
                if (index < videoCounts.size()) {
                    courseList.add(new CourseItem(
                            courseImages.getResourceId(index, -1),
                            videoCounts.get(index),
                            viewCounts.get(index),
                            successRates.get(index)));
                } else {
                    // The task created below copies this index for its storeCount.
                    currentIndex = index;
                    // The lesson name goes to the task so its database row can be keyed by course
                    // name.
                    final String lessonName = getResources().getStringArray(R.array.ders_isimleri)[index];
                    try {
                        // args[0] is the playlist id and args[1] the lesson name. A playlist array
                        // shorter than the images throws ArrayIndexOutOfBoundsException, a
                        // subclass of the caught type, so that course is skipped.
                        new FetchPlaylistTask().execute(
                                getResources().getStringArray(R.array.playlistler)[index],
                                lessonName);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A TypedArray must be recycled after use; its resource ids were already copied into the
        // items.
        courseImages.recycle();
        return courseList;
    }

    /**
     * Clears the three lists and refills them with one entry per row that queryAll returns, in
     * cursor order. An empty table leaves all three lists empty, so loadCourses then fetches every
     * course.
     */
    private void loadFromDatabase() {
        videoCounts.clear();
        successRates.clear();
        viewCounts.clear();
        dbHelper = new LessonDatabase(getContext());
        dbHelper.open();
        Cursor cursor = dbHelper.queryAll();
        // The activity manages the cursor until stopManagingCursor below releases it.
        getActivity().startManagingCursor(cursor);
        cursor.moveToFirst();
        // moveToFirst returns false on an empty cursor, which skips the loop entirely.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                final String count = cursor.getString(cursor.getColumnIndex("video_sayisi"));
                final String rate = cursor.getString(cursor.getColumnIndex("basari_orani"));
                final String views = cursor.getString(cursor.getColumnIndex("izlenme_sayisi"));
                videoCounts.add(count);
                successRates.add(rate);
                viewCounts.add(views);
                cursor.moveToNext();
            }
        }
        // The counts are read, so the cursor is handed back and closed before its database.
        getActivity().stopManagingCursor(cursor);
        cursor.close();
        dbHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.a8_video_dersler, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Resets the shared index for this view before any task copies it.
        currentIndex = 0;
        setupWebView();
        // The list must hold focus to receive key events, since the back key is caught by the
        // listener set below.
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.requestFocus();
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event acts, so one back press replaces the fragment once; the
                // matching up event returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    HomeFragment2 homeFragment = new HomeFragment2();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    // The replacement is added to the back stack, so a system back from the home
                    // fragment can return here.
                    fragmentTransaction.replace(R.id.frame, homeFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return true;
                }
                return false;
            }
        });
        // Must run before loadCourses, which decides per course from the size of videoCounts
        // whether to fetch.
        loadFromDatabase();
        List<CourseItem> items = loadCourses();
        // A span count of 1 lays the cards out as a single column.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds the same list instance that storeCount appends to later; storeCount
        // then notifies it.
        CourseAdapter adapter = new CourseAdapter(getActivity(), items, getFragmentManager());
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Loads the page from StringConstants.gifUrl into the WebView and configures it to fit its
     * width with a transparent background. It also installs the touch counter that starts ad
     * fetches.
     */
    public void setupWebView() {
        WebView webView = (WebView) rootView.findViewById(R.id.gif_wb);
        webView.loadUrl(StringConstants.gifUrl);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new AdWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollbarFadingEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setInitialScale(1);
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Returning false in every case leaves the event to the WebView, so the page still
            // receives its own touches.
            public boolean onTouch(View v, MotionEvent event) {
                // A scroll sends many move events; counting them would start a fetch, and open the
                // ad, several times in one gesture.
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                clickCount++;
                // every fourth press or release fetches and opens an ad link
                if (clickCount % 4 == 0)
                    new FetchAdTask().execute();
                return false;
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Installing any WebViewClient keeps link navigation inside this WebView instead of handing it
     * to another app; both overrides only call super.
     */
    public class AdWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Requests the ad list from the app's API and opens the last link it returns. It runs each
     * time the touch counter reaches a multiple of four.
     */
    class FetchAdTask extends AsyncTask<String, String, String> {

        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // These query parameters select the ad list and its placement.
            params.add(new BasicNameValuePair("get_index", "greklam"));
            params.add(new BasicNameValuePair("reklam_yeri", "ana_sayfa"));
            // Only a link found by this request is opened.
            adUrl = "";
            // getting JSON object from URL
            JSONObject json = jsonClient.makeRequest(StringConstants.apiUrl, "GET", params);
            // A null response returns early with adUrl still empty, and onPostExecute still calls
            // showAd.
            if (json == null) return null;
            try {
                // A missing or non-numeric success field throws JSONException, which is only
                // logged.
                int success = json.getInt(successKey);
                if (success == 1) {
                    JSONArray adArray = json.getJSONArray(StringConstants.resultArrayKey);
                    for (int i = 0; i < adArray.length(); i++) {
                        JSONObject c = adArray.getJSONObject(i);
                        String url = c.getString("reklam_linki");
                        // Each pass overwrites the previous value, so only the last entry's link
                        // is kept. If the call fails or success is not 1, adUrl stays empty.
                        adUrl = url;
                    }
                } else {
                    Log.e("Kayit", "Kayit Yok");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPreExecute() {
        }

        /**
         * result is always null, because every path of doInBackground returns null; showAd reads
         * adUrl instead.
         */
        protected void onPostExecute(String result) {
            showAd(result);
        }

        protected void showAd(String result) {
            AppUtils.openUrl(getActivity(), adUrl);
        }
    }

    /**
     * Fetches one playlist's total video count. It stores the count in the three lists and in a
     * new lesson row, then adds that course's item on the main thread.
     */
    class FetchPlaylistTask extends AsyncTask<String, String, String> {
        // The course index as it was when this task was created.
        private final int currentIndex = CourseListFragment.this.currentIndex;

        protected String doInBackground(String... args) {
            String countValue = null;
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            try {
                // StringConstants.stringEight is the request base; the playlist id and the API key
                // from resources are appended as query parameters.
                String apiUrl = StringConstants.stringEight + "&playlistId=" + args[0] + "&key=" + getString(R.string.youtube_api);
                HttpResponse response = httpClient.execute(new HttpGet(apiUrl));
                HttpEntity entity = response.getEntity();
                String responseBody = EntityUtils.toString(entity);
                JSONObject jsonObj = new JSONObject(responseBody);
                // The count sits in the nested pageInfo object, under totalResults.
                jsonObj = new JSONObject(jsonObj.getString("pageInfo"));
                countValue = jsonObj.getString("totalResults");
                // Values are appended at the end of the lists, and storeCount later reads them
                // back at this task's index.
                videoCounts.add(countValue);
                viewCounts.add("0");
                successRates.add("0");
                dbHelper = new LessonDatabase(getActivity());
                dbHelper.open();
                // Inserts the new lesson row with zero views and zero success, plus the fetched
                // count.
                dbHelper.insertLesson(args[1], "0", "0", countValue);
                dbHelper.close();
            } catch (Exception e) {
                Log.e("Hata", e.toString());
                // On any failure the placeholder "bilinmiyor" is stored in both the list and the
                // database, which keeps the rows in course order. This list then no longer fetches
                // the course, because its row now exists; opening the course writes its real count.
                videoCounts.add("bilinmiyor");
                viewCounts.add("0");
                successRates.add("0");
                dbHelper = new LessonDatabase(getActivity());
                dbHelper.open();
                dbHelper.insertLesson(args[1], "0", "0", "bilinmiyor");
                dbHelper.close();
                countValue = null;
            }
            // Runs after both paths, releasing the client's connections before the task returns.
            httpClient.getConnectionManager().shutdown();
            // Either the fetched count or null after a failure. storeCount does not use it and
            // reads the lists instead.
            return countValue;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(String count) {
            storeCount(count);
        }

        /**
         * Builds the item of the course this task was started for. An IndexOutOfBoundsException
         * drops the item without any other effect.
         */
        protected void storeCount(String count) {
            try {
                final TypedArray courseImages = getResources().obtainTypedArray(R.array.ders_not_resimleri);
                // Appending to the adapter's own list and then notifying it is what makes the new
                // card appear.
                courseList.add(new CourseItem(
                        courseImages.getResourceId(currentIndex, -1),
                        videoCounts.get(currentIndex),
                        viewCounts.get(currentIndex),
                        successRates.get(currentIndex)));
                courseImages.recycle();
                // Redraws the whole list, because the new item's position is not passed to the
                // adapter.
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
