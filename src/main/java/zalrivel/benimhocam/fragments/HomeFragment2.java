/*
 * Builds the home screen: image shortcuts, an animated banner in a WebView, and an announcement
 * list loaded from the API. Three shortcuts open social links, and the others switch the main
 * frame to lesson, course or info fragments. onCreateView wires the views and then starts
 * AnnouncementTask. That task clears the fragment's lists on the main thread, fetches pairs in the
 * background, and on completion shows them newest-first in the RecyclerView. Banner touches are
 * counted in tapCount, and every fourth counted event starts AdTask, which stores the fetched link
 * in adUrl and opens it. Both tasks share apiClient and successKey.
 */
package zalrivel.benimhocam.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.adapters.AnnouncementAdapter;
import zalrivel.benimhocam.models.TitledItem;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.StringConstants;
import zalrivel.benimhocam.utils.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment2 extends Fragment {

    private View rootView;
    private ProgressBar progressBar;
    /**
     * teacherNames and announcements are parallel lists, so index i of one pairs with index i of
     * the other. They hold data only while showAnnouncements runs, which fills them, reads them
     * and clears them.
     */
    private ArrayList<String> teacherNames = new ArrayList<>();
    private ArrayList<String> announcements = new ArrayList<>();
    private ImageView videoImage, noteImage, facebookImage, twitterImage, instagramImage, currentInfoImage;
    private RecyclerView announcementList;

    /**
     * AdTask writes this off the main thread, and showAd reads it on the main thread once that
     * task has finished.
     */
    private String adUrl = "";
    /**
     * Name of the status field in each API reply. Both tasks read the result array only when this
     * field equals 1.
     */
    private String successKey = "success";
    private JsonParser apiClient = new JsonParser();
    /**
     * Counts the presses and releases on the banner, not whole taps, so one tap bumps it twice;
     * moves in between are not counted.
     */
    private int tapCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.a6_fragment_home, container, false);

        announcementList = (RecyclerView) rootView.findViewById(R.id.duyurular_rv);
        videoImage = (ImageView) rootView.findViewById(R.id.img_video_ders);
        noteImage = (ImageView) rootView.findViewById(R.id.img_ders_notu);
        currentInfoImage = (ImageView) rootView.findViewById(R.id.img_guncel_bilgiler);
        facebookImage = (ImageView) rootView.findViewById(R.id.img_facebook);
        twitterImage = (ImageView) rootView.findViewById(R.id.img_twitter);
        instagramImage = (ImageView) rootView.findViewById(R.id.img_instagram);
        progressBar = (ProgressBar) rootView.findViewById(R.id.gduyurular_progress);

        setupWebView();

        // The list stays hidden behind the progress bar until showAnnouncements swaps the two.
        announcementList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        facebookImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indexes 0, 1 and 2 of benim_hocam_sosyal serve the facebook, twitter and
                // instagram images in turn, so that array must hold at least three entries.
                AppUtils.openUrl( getActivity(), getResources().getStringArray(R.array.benim_hocam_sosyal)[0]);
            }
        });

        twitterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl( getActivity(),getResources().getStringArray(R.array.benim_hocam_sosyal)[1]);
            }
        });

        instagramImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl( getActivity(), getResources().getStringArray(R.array.benim_hocam_sosyal)[2]);
            }
        });

        videoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks drawer item 1 and takes the title from index 1 of navigation_basliklari,
                // so the drawer and the action bar both match the lesson list. The note button
                // does the same with index 2. MainActivity.navigationView is static and must
                // already be set when the tap comes.
                MainActivity.navigationView.getMenu().getItem(1).setChecked(true);
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getStringArray(R.array.navigation_basliklari)[1]);
                LessonListFragment lessonListFragment = new LessonListFragment();
                showFragment(lessonListFragment);
            }
        });

        noteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.navigationView.getMenu().getItem(2).setChecked(true);
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getStringArray(R.array.navigation_basliklari)[2]);
                CourseListFragment courseListFragment = new CourseListFragment();
                showFragment(courseListFragment);
            }
        });

        currentInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Güncel Bilgiler");
                CategoryMenuFragment categoryMenuFragment = new CategoryMenuFragment();
                showFragment(categoryMenuFragment);
            }
        });

        // Only exceptions thrown synchronously by execute() reach these handlers, and that
        // includes onPreExecute. A failure inside doInBackground or later is not caught here.
        try {
            new AnnouncementTask().execute();
        } catch (NullPointerException ex) {
            Toast.makeText(getContext(), "İnternet Bağlantınızı Kontrol Ediniz", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException ex) {
            Toast.makeText(getContext(), "İnternet Bağlantınızı Kontrol Ediniz", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    /**
     * Loads the banner page from StringConstants.gifUrl. A wide viewport, overview mode and an
     * initial scale of 1 zoom the page out to fit the view. The transparent background lets the
     * layout show behind the page.
     */
    public void setupWebView(){
        WebView gifWebview = (WebView) rootView.findViewById(R.id.gif_wb);
        gifWebview.loadUrl(StringConstants.gifUrl);

        gifWebview.getSettings().setLoadWithOverviewMode(true);
        gifWebview.getSettings().setUseWideViewPort(true);

        // Setting a WebViewClient keeps any link the banner follows loading inside this WebView
        // rather than in another app.
        gifWebview.setWebViewClient(new PageClient());

        gifWebview.getSettings().setJavaScriptEnabled(true);
        gifWebview.getSettings().setUseWideViewPort(true);
        gifWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        gifWebview.setScrollbarFadingEnabled(false);
        gifWebview.setBackgroundColor(Color.TRANSPARENT);
        gifWebview.setInitialScale(1);

        // Every fourth press or release on the banner fetches and opens the ad link
        gifWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A scroll sends many move events; counting them would start a fetch, and open the
                // ad, several times in one gesture.
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                tapCount++;
                // Example: press, release, press, release make the count 1, 2, 3, 4, and 4 % 4 ==
                // 0, so the second full tap starts AdTask. Returning false lets the WebView still
                // handle the touch.
                if( tapCount%4 == 0)
                    new AdTask().execute();
                return false;
            }
        });
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Both overrides only call super, so this client behaves like a plain WebViewClient.
     */
    public class PageClient extends WebViewClient {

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
     * Walks the parallel lists from the last index down to 0, so the last pair the API returned
     * comes first. For example, names [A, B, C] give items C, B, A. Empty lists give an empty
     * result.
     */
    private List<TitledItem> buildAnnouncements(){
        List<TitledItem> list = new ArrayList<>();

        if( announcements.size() != 0){
            for(int i=announcements.size()-1;i>=0;i--)
                list.add(new TitledItem(teacherNames.get(i), announcements.get(i)));
        }

        return list;
    }

    /**
     * Replaces whatever fills R.id.frame with the given fragment and pushes the transaction onto
     * the back stack. Callers pass a new instance on each tap.
     */
    private void showFragment(Fragment fragment){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.frame, fragment);
        ft.addToBackStack(null);
        ft.detach(fragment);
        ft.attach(fragment);
        ft.commit();
    }

    /**
     * A raw AsyncTask, so parameters and result are Object. doInBackground returns null on every
     * path, so showAnnouncements always gets null and works only from this run's loaded lists.
     */
    class AnnouncementTask extends AsyncTask{
        /**
         * This run's pairs, filled off the main thread; the fragment's lists take them in
         * showAnnouncements, so a run still going when the view is made again shares no list with
         * the next run.
         */
        private ArrayList<String> loadedTeachers = new ArrayList<>();
        private ArrayList<String> loadedAnnouncements = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts, so nothing left in the shared
            // lists can mix with this run's pairs.
            teacherNames.clear();
            announcements.clear();
        }

        @Override
        protected String doInBackground(Object[] params) {
            List<NameValuePair> paramsList= new ArrayList<>();
            // The get_index value picks the announcement query on the API.
            paramsList.add(new BasicNameValuePair("get_index","gduyuru"));
            JSONObject json = apiClient.makeRequest(StringConstants.apiUrl, "GET", paramsList);
            // A null reply ends the task with both loaded lists empty. showAnnouncements then
            // hides the progress bar and shows an empty list.
            if (json == null) return null;
            try {
                int success = json.getInt(successKey);
                // Any status other than 1 adds a single placeholder pair, so the list shows one
                // item rather than none.
                if (success == 1) {
                    JSONArray announcementArray = json.getJSONArray(StringConstants.resultArrayKey);
                    for( int i=0;i<announcementArray.length();i++){
                        JSONObject object = announcementArray.getJSONObject(i);
                        String teacherName = object.getString("hoca_ismi");
                        String announcement = object.getString("hoca_duyurusu");
                        // Both strings are read before either add. If item 3 lacks hoca_duyurusu,
                        // the JSONException stops the loop with items 0 to 2 kept, and both lists
                        // stay the same length.
                        loadedTeachers.add(teacherName);
                        loadedAnnouncements.add(announcement);
                    }
                }
                else {
                    loadedTeachers.add("Yok");
                    loadedAnnouncements.add("Henüz Duyuru Yok");
                    Log.e("Kayit", "Kayit Yok");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            showAnnouncements((String) object);
        }

        protected void showAnnouncements(String str){
            announcementList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Fill, build, then clear: the fragment's lists are non-empty only inside this method.
            teacherNames.addAll(loadedTeachers);
            announcements.addAll(loadedAnnouncements);
            List<TitledItem> titledItemList = buildAnnouncements();
            // A span count of 1 makes the grid a single column.
            GridLayoutManager lLayout = new GridLayoutManager(HomeFragment2.this.getActivity(), 1);
            announcementList.setHasFixedSize(true);
            announcementList.setLayoutManager(lLayout);

            AnnouncementAdapter mAdapter = new AnnouncementAdapter(HomeFragment2.this.getActivity(), titledItemList);
            announcementList.setAdapter(mAdapter);

            // Clearing here means the next task's run starts from empty lists, even before its
            // onPreExecute runs.
            teacherNames.clear();
            announcements.clear();
        }
    }

    /**
     * Fetches the ad link for the home page in the background, then opens it on the main thread.
     * It returns null on every path, just like AnnouncementTask.
     */
    class AdTask extends AsyncTask{
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object[] params) {
            List<NameValuePair> paramsList= new ArrayList<>();
            paramsList.add(new BasicNameValuePair("get_index","greklam"));
            paramsList.add(new BasicNameValuePair("reklam_yeri","ana_sayfa"));
            // Only a link found by this request is opened.
            adUrl = "";
            JSONObject json = apiClient.makeRequest(StringConstants.apiUrl, "GET", paramsList);
            if (json == null) return null;
            try {
                int success = json.getInt(successKey);
                if (success == 1) {
                    JSONArray adArray = json.getJSONArray(StringConstants.resultArrayKey);
                    // Each item overwrites adUrl, so the last item's link is the one opened. An
                    // empty array leaves adUrl empty.
                    for( int i=0;i<adArray.length();i++){

                        JSONObject object = adArray.getJSONObject(i);
                        String url = object.getString("reklam_linki");
                        adUrl = url;
                    }
                }
                else {
                    // A status other than 1 leaves adUrl empty, so showAd opens nothing.
                    Log.e("Kayit", "Kayit Yok");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            showAd((String) object);
        }

        /**
         * Runs on the main thread because it is called from onPostExecute. Its argument is always
         * null and is not read.
         */
        protected void showAd(String str){
            // adUrl is empty when the request failed or found no link; nothing is opened then.
            AppUtils.openUrl(HomeFragment2.this.getActivity(), adUrl);
        }
    }
}
