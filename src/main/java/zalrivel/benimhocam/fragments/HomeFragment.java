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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.adapters.TeacherAdapter;
import zalrivel.benimhocam.database.NotificationDatabase;
import zalrivel.benimhocam.models.LessonInfo;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

/**
 * Shows the teacher list with each teacher's notification switch, plus a WebView banner whose taps
 * fetch an ad link.
 */
public class HomeFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArrayList<String> switchStates = new ArrayList<>();

    /**
     * Stays empty until an AdFetchTask finds at least one ad item.
     */
    private String adLink = "";

    View rootView;
    private String successKey = "success";
    private JsonParser apiClient = new JsonParser();
    /**
     * Counts the presses and releases on the banner for the life of this fragment; it is never
     * reset.
     */
    private int tapCount = 0;

    //---Listeyi oluştur---
    private List<LessonInfo> buildTeacherList(){

        List<LessonInfo> data = new ArrayList<>();
        // Names and switch states are matched to images purely by index i, so all three lists must
        // stay in the same order.
        TypedArray a = getContext().getResources().obtainTypedArray(R.array.hoca_resimleri);
        if (a.length()!=0){
            for (int i = 0; i < a.length(); i++) {
                try {
                    // If there are fewer switch rows or names than images, the missing teachers
                    // are skipped rather than shown.
                    data.add(new LessonInfo(getResources().getStringArray(R.array.hoca_isimleri)[i], switchStates.get(i) ,a.getResourceId(i, -1)));
                }
                catch (IndexOutOfBoundsException f){
                    f.printStackTrace();
                }
            }
        }
        a.recycle();
        return data;
    }

    /**
     * Adds to switchStates without clearing it, so running this twice would double the list and
     * shift indices.
     */
    private void loadSwitchStates(){
        NotificationDatabase entry = new NotificationDatabase(getContext());
        entry.open();
        Cursor c;
        c = entry.queryAll();
        getActivity().startManagingCursor(c);
        c.moveToFirst();
        // The earlier moveToFirst call is redundant; this one both positions the cursor and tells
        // whether any row exists.
        if (c.moveToFirst()){
            do {
                String switchDurum =  c.getString(c.getColumnIndex(NotificationDatabase.KEY_SWITCH_DURUMU_PREV));
                switchStates.add(switchDurum);

            } while (c.moveToNext());
        }
        // The states are read, so the cursor is handed back and closed before its database.
        getActivity().stopManagingCursor(c);
        c.close();
        entry.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.b9_bildirim, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.requestFocus();

        // Needs rootView, so it must stay after the inflate above.
        setupAdView();
        recyclerView.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    switch( keyCode ) {
                        case KeyEvent.KEYCODE_BACK:
                            // handle back button
                            HomeFragment2 fragment = new HomeFragment2();
                            // Back on the list replaces the frame with HomeFragment2 and adds it
                            // to the back stack.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.frame, fragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                            return true;
                    }
                }

                return false;
            }
        } );
        //---Bildirim açma ve kapama işlemini bellekten al---
        loadSwitchStates();
        //---Listeyi al---
        List<LessonInfo> data = buildTeacherList();

        //---LayoutManager Ayarla---
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);

        //---Adapter Ayarla---
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        TeacherAdapter adapter = new TeacherAdapter(getActivity(), data);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    public void setupAdView(){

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

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the WebView still handle the touch normally. A scroll sends
                // many move events; counting them would start a fetch, and open the ad, several
                // times in one gesture.
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                tapCount++;
                // every fourth press or release fetches and opens the ad link
                if (tapCount % 4 == 0) {
                    new HomeFragment.AdFetchTask().execute();
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public class AdWebViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    class AdFetchTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Building Parameters
            List<NameValuePair> paramsList = new ArrayList<>();
            paramsList.add(new BasicNameValuePair("get_index", "greklam"));
            paramsList.add(new BasicNameValuePair("reklam_yeri", "hocalarimiz"));

            // Only a link found by this request is opened.
            adLink = "";
            // fetching the ad details with a GET request
            JSONObject json = apiClient.makeRequest(
                    StringConstants.apiUrl, "GET", paramsList);
            if (json == null) return null;

            // json success tag
            try {
                int success = json.getInt(successKey);

                if (success == 1) {
                    JSONArray adItems = json
                            .getJSONArray(StringConstants.resultArrayKey); // JSON Array

                    // the last item's link is kept
                    for (int i = 0; i < adItems.length(); i++) {
                        JSONObject c = adItems.getJSONObject(i);

                        // Storing each json item in variable

                        adLink = c.getString("reklam_linki");
                    }
                } else {
                    Log.e("Kayit", "Kayit Yok");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showAd(String result) {
            // Opens adLink rather than the argument, which is always null because doInBackground
            // returns null; adLink is empty when the fetch failed or found no link, and nothing is
            // opened then.
            AppUtils.openUrl(getActivity(), adLink);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread after the fetch.
            showAd((String) result);
        }

    }
}
