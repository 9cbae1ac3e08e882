/*
 * Builds the lesson list screen. loadLessonStats reads cached per-lesson stats from LessonDatabase
 * into three parallel string lists, then loadLessons pairs each entry of the lesson image array
 * with the stats at the same index. For an index past the cached rows, loadLessons starts a
 * PlaylistCountTask instead. That task asks the playlist API for the video count, appends to the
 * lists, stores a database row, and adds a CourseItem to the shared lessons list before notifying
 * the adapter. A web view shows a banner, and every fourth touch on it runs AdTask, which fetches
 * an ad link and opens it.
 */
package zalrivel.benimhocam.fragments;

import android.app.Activity;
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
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.adapters.LessonAdapter;
import zalrivel.benimhocam.database.LessonDatabase;
import zalrivel.benimhocam.models.CourseItem;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

public class LessonListFragment extends Fragment {
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private List<CourseItem> lessons;

    /**
     * The index loadLessons sets for each lesson it starts a PlaylistCountTask for; each task keeps
     * its own copy.
     */
    private int lessonIndex;
    // Synchronized, as PlaylistCountTask appends to them on its background thread.
    private List<String> videoCounts = Collections.synchronizedList(new ArrayList<String>());
    private List<String> successRates = Collections.synchronizedList(new ArrayList<String>());
    private List<String> viewCounts = Collections.synchronizedList(new ArrayList<String>());

    private String adUrl = "";
    private String successKey = "success";

    private JsonParser jsonParser = new JsonParser();

    private LessonDatabase database;

    private int clickCount = 0;

    View view;

    /**
     * Rebuilds lessons from the image array. Index i uses the cached stats when i <
     * videoCounts.size(); otherwise a task is started and that row is added later. For example, 5
     * images and 3 cached rows give 3 rows now, plus 2 tasks for indexes 3 and 4. This depends on
     * loadLessonStats having filled the lists first.
     */
    private List<CourseItem> loadLessons() {
        lessons = new ArrayList<>();
        TypedArray lessonImages = getResources().obtainTypedArray(R.array.ders_resimleri);

        if (lessonImages.length() != 0) {
            for (int i = 0; i < lessonImages.length(); i++) {
                // The three lists are always appended together, so the size of videoCounts stands
                // for all three.
                if(i < videoCounts.size()){
                    lessons.add(new CourseItem(
                            lessonImages.getResourceId(i, -1),
                            videoCounts.get(i),
                            viewCounts.get(i),
                            successRates.get(i)
                    ));
                }
                else {
                    // No cached stats for this lesson yet: fetch them from the playlist
                    lessonIndex = i;
                    String currentLesson = getResources().getStringArray(R.array.ders_isimleri)[i];
                    try {
                        // The task gets the playlist id as params[0] and the lesson name as
                        // params[1]. An index past the end of the playlist array throws
                        // ArrayIndexOutOfBoundsException, a subclass caught below, so that lesson
                        // gets no task.
                        new PlaylistCountTask().execute(new String[]{getResources().getStringArray(R.array.playlistler)[i], currentLesson});
                    }catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                    }

                }
            }
        }
        // The typed array must not be read after recycle; each index was read above.
        lessonImages.recycle();

        return lessons;
    }

    /**
     * Clears the three lists and refills them with one entry per database row, in cursor order, so
     * row k is treated as lesson k. An empty table leaves all three lists empty, and then every
     * lesson starts a task.
     */
    private void loadLessonStats(){

        videoCounts.clear();
        successRates.clear();
        viewCounts.clear();

        database = new LessonDatabase(getContext());
        database.open();

        Cursor cursor = database.queryAll();
        // Hands the cursor's lifecycle to the activity, so it is not closed here.
        getActivity().startManagingCursor(cursor);

        cursor.moveToFirst();
        // moveToFirst returns false on an empty cursor, so the loop body runs only when there is
        // at least one row.
        if (cursor.moveToFirst()){
            do{
                String videoCount = cursor.getString(cursor.getColumnIndex("video_sayisi"));
                String successRate = cursor.getString(cursor.getColumnIndex("basari_orani"));
                String viewCount = cursor.getString(cursor.getColumnIndex("izlenme_sayisi"));

                videoCounts.add(videoCount);
                successRates.add(successRate);
                viewCounts.add(viewCount);

            }while (cursor.moveToNext());
        }

        database.close();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.a8_video_dersler, container, false);

        // Must run before loadLessons, because the list sizes it sets decide which lessons need a
        // network request.
        loadLessonStats();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        lessonIndex = 0;

        setupWebView();

        // Back key returns to the home screen
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.requestFocus();
        recyclerView.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Replaces the content of R.id.frame and records the change on the back
                        // stack, so going back from home can return here.
                        HomeFragment2 frg = new HomeFragment2();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.frame, frg);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        return true;
                    }
                }
                // Returning false lets key-up events and other keys pass on to default handling.
                return false;
            }
        });

        // Rows added later by PlaylistCountTask go into this same list; the task notifies the
        // adapter.
        List<CourseItem> listData = loadLessons();
        // A span count of 1 lays the rows out in a single column.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        LessonAdapter myAdapter = new LessonAdapter(getActivity(), listData, getFragmentManager());
        recyclerView.setAdapter(myAdapter);
        return view;
    }

    /**
     * Relies on the view field, so it is only called from onCreateView after inflation. JavaScript
     * is enabled, and the page is scaled to fit the width on a transparent background.
     */
    public void setupWebView(){
        WebView webView = (WebView) view.findViewById(R.id.gif_wb);
        webView.loadUrl(StringConstants.gifUrl);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new GifWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollbarFadingEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setInitialScale(1);

        // Every fourth touch on the banner opens the current ad link
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // clickCount lives on the fragment, so it keeps counting across rebuilt views.
                // Every touch event, including down, move and up, adds one. At counts 4, 8 and 12
                // an AdTask starts.
                clickCount+=1;
                if(clickCount % 4 == 0){
                    new AdTask().execute();
                }

                // Returning false leaves the touch for the web view to handle as usual.
                return false;
            }
        });
    }

    /**
     * Setting a WebViewClient keeps page navigation inside the web view rather than passing it to
     * a browser. Both overrides only call super.
     */
    public class GifWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

        }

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
     * Async task class to count the number of videos in each playlist
     * and store the result in the local database.
     */
    class PlaylistCountTask extends AsyncTask<String, Void, String>{
        /**
         * Copied when the task is constructed in loadLessons, right after lessonIndex = i, so each
         * task keeps the index of its own lesson.
         */
        private int lessonIndex = LessonListFragment.this.lessonIndex;
        // The rows of the view that started this task: a view rebuilt meanwhile starts its own.
        private List<CourseItem> lessons = LessonListFragment.this.lessons;
        protected void onPreExecute(){ }

        @Override
        protected String doInBackground(String... params) {
            // On success this becomes the count string; after any exception it is set to null.
            String result = "";
            String playlistLength="0";

            DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            defaultHttpClient.getParams().setParameter(
                    CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            try {
                HttpResponse httpResponse = defaultHttpClient.execute(
                        new HttpGet(StringConstants.stringEight + "&playlistId=" + params[0] + "&key=" + getString(R.string.youtube_api)));
                HttpEntity entity = httpResponse.getEntity();
                String responseString = EntityUtils.toString(entity);
                JSONObject jsonObj = new JSONObject(responseString);

                // The video count is taken from pageInfo.totalResults in the JSON response.
                JSONObject pageInfo = new JSONObject(jsonObj.getString("pageInfo"));
                playlistLength = pageInfo.getString("totalResults");
                result = playlistLength;

                videoCounts.add(playlistLength);
                viewCounts.add("0");
                successRates.add("0");

                database = new LessonDatabase(getActivity());
                database.open();

                // Stores the lesson by name with the fetched count. The next loadLessonStats then
                // finds this row and skips the request.
                database.insertLesson(params[1], "0", "0", result);

                database.close();

            } catch (Exception e) {
                Log.e("Hata", e.toString());

                // On any failure the lesson still gets one entry in each list and a stored row,
                // with the count "bilinmiyor". This keeps the three lists the same length.
                videoCounts.add("bilinmiyor");
                viewCounts.add("0");
                successRates.add("0");

                database = new LessonDatabase(getActivity());
                database.open();

                database.insertLesson(params[1], "0", "0", "bilinmiyor");

                database.close();

                result = null;
            }
            // Reached after both paths, because every exception above is caught.
            defaultHttpClient.getConnectionManager().shutdown();

            return result;
        }

        /**
         * Runs on the UI thread, where changing the adapter's data and notifying it is allowed.
         */
        protected void onPostExecute(String string) {
            try {
                TypedArray lessonImages = getResources().obtainTypedArray(R.array.ders_resimleri);

                // Uses this task's lessonIndex. An index past the end of the lists is caught and
                // the row is skipped.
                lessons.add(new CourseItem(
                        lessonImages.getResourceId(lessonIndex, -1),
                        videoCounts.get(lessonIndex),
                        viewCounts.get(lessonIndex),
                        successRates.get(lessonIndex)
                ));
                lessonImages.recycle();
                // notifyDataSetChanged rebinds every row, including the one just added.
                recyclerView.getAdapter().notifyDataSetChanged();
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the ad link for this screen and opens it.
     */
    class AdTask extends AsyncTask<String, String, String> {
        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... args) {

            List<NameValuePair> parameters = new ArrayList<>();
            // The two query parameters sent with the GET request have fixed values for this
            // screen.
            parameters.add(new BasicNameValuePair("get_index", "greklam"));
            parameters.add(new BasicNameValuePair("reklam_yeri", "video_dersler"));

            // Only a link found by this request is opened.
            adUrl = "";
            JSONObject json = jsonParser.makeRequest(StringConstants.apiUrl, "GET", parameters);
            // A null reply returns with adUrl still empty.
            if (json == null) return null;

            try {
                // getInt throws JSONException when the key is missing; it is caught below.
                int success = json.getInt(successKey);

                if (success == 1) {

                    JSONArray jsonArray = json.getJSONArray(StringConstants.resultArrayKey);

                    // Each entry overwrites adUrl, so the last link wins: three entries open the
                    // third link. An empty array leaves adUrl empty.
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject object = jsonArray.getJSONObject(i);

                        String result = object.getString("reklam_linki");

                        adUrl = result;
                    }

                } else {
                    Log.e("Kayit", "Kayit Yok");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // adUrl is empty when the request failed or found no link; nothing is opened then.
            AppUtils.openUrl(getActivity(), adUrl);
        }
    }

}
