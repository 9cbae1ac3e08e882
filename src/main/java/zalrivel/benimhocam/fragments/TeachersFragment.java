/*
 * Shows a single-column list of teacher images taken from a resource array through
 * TeachersAdapter, under a WebView that loads a GIF page. Touches on that WebView are counted, and
 * every fourth counted press or release starts AdFetchTask, which asks the API for ad links for
 * this screen and opens the last one. The back key on the RecyclerView replaces the frame with a
 * new HomeFragment2. rootView must be assigned before configureGifWebView runs, because it looks
 * the WebView up in it.
 */
package zalrivel.benimhocam.fragments;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.adapters.TeachersAdapter;
import zalrivel.benimhocam.models.TeacherKey;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

public class TeachersFragment extends android.support.v4.app.Fragment {

    // Variables
    private String adUrl = "";
    private String successKey = "success";
    private JsonParser jsonParser = new JsonParser();

    // Views' references
    View rootView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Never reset, so the count keeps growing for as long as this fragment instance lives.
     */
    private int tapCount = 0;

    /**
     * Builds one TeacherKey per entry of the resource array, in array order; an entry that is not
     * a resource reference yields -1. Example: an array of five drawables gives five items.
     */
    private List<TeacherKey> buildImageList() {
        List<TeacherKey> imageItemList = new ArrayList<>();
        TypedArray photos = getContext().getResources().obtainTypedArray(R.array.hocalarimiz_resimleri);
        if (photos.length() != 0) {
            for (int i = 0; i < photos.length(); i++) {
                imageItemList.add(new TeacherKey(photos.getResourceId(i, -1)));
            }
        }
        // Releases the typed array; no reads from it may follow.
        photos.recycle();

        return imageItemList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.b10_hocalarimiz, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // The RecyclerView takes focus so that its key listener receives the back key.
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.requestFocus();

        // Called after rootView is inflated, since it looks the WebView up in rootView.
        configureGifWebView();

        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Go to home fragment
                        HomeFragment2 fragment = new HomeFragment2();
                        FragmentTransaction frameMng = getFragmentManager().beginTransaction();
                        frameMng.replace(R.id.frame, fragment);
                        frameMng.addToBackStack(null);
                        frameMng.commit();
                        return true;
                    }
                }
                return false;
            }
        });

        List<TeacherKey> imageItems = buildImageList();

        // Initializing a new grid layout manager.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Adding the adapter to the recyclerView
        TeachersAdapter adapter = new TeachersAdapter(getActivity(), imageItems);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    class AdFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // We do not have progress dialog.
        }

        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<>();

            // get_index asks for ads and reklam_yeri picks the ad slot for this screen.
            params.add(new BasicNameValuePair("get_index", "greklam"));
            params.add(new BasicNameValuePair("reklam_yeri", "hocalarimiz"));

            // Only a link found by this request is opened.
            adUrl = "";
            // getting JSON Object.
            JSONObject json = jsonParser.makeRequest(StringConstants.apiUrl, "GET", params);
            // With no response the task ends with adUrl still empty from the reset above.
            if (json == null) return null;
            try {
                int success = json.getInt(successKey);
                if (success == 1) {
                    // Getting Array of ads
                    JSONArray jArray = json.getJSONArray(StringConstants.resultArrayKey);

                    // looping through all ads
                    for (int i = 0; i < jArray.length(); i++) {
                        // Example: three ads in the array leave adUrl holding the third link.
                        JSONObject c = jArray.getJSONObject(i);

                        // Storing each json item in variable
                        String reklam_linki = c.getString("reklam_linki");
                        // The last ad link is kept
                        adUrl = reklam_linki;
                    }
                } else {
                    // no record found
                    Log.e("Kayit", "Kayit Yok");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The link travels through the adUrl field, not through this return value.
            return null;
        }

        protected void openAdLink(String result) {
            // adUrl is empty when the request failed or found no link; nothing is opened then.
            AppUtils.openUrl(getActivity(), adUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the request, so the link opens with the hosting
            // activity.
            openAdLink(result);
        }
    }

    public void configureGifWebView(){
        WebView webView = (WebView) rootView.findViewById(R.id.gif_wb);

        webView.loadUrl(StringConstants.gifUrl);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new TeachersWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Scrollbars stay visible here, unlike the about screen's WebView.
        webView.setScrollbarFadingEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setInitialScale(1);

        // Counts presses and releases, so a tap or a drag counts twice toward the fourth touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moves, cancels and other actions are not counted and are passed on unhandled.
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                tapCount++;
                // Example: a tap counts 1 on press and 2 on release, a second tap counts 3 and 4,
                // so the fetch starts on that second release and again at 8, 12 and so on.
                if (tapCount % 4 == 0) {
                    // This is where you open ad
                    new AdFetchTask().execute();
                }
                // Returning false on every path leaves the WebView to handle its own scrolling and
                // clicks.
                return false;
            }
        });
    }


    /**
     * Only calls the defaults, but setting it keeps link navigation inside the WebView.
     */
    public class TeachersWebViewClient extends WebViewClient {

        public TeachersWebViewClient() {

        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
