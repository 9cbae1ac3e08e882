/*
 * Runs a first-launch introduction: a ViewPager of slides with a row of dot indicators and skip
 * and next buttons, and leaves for SplashScreen once the user skips or passes the last slide.
 * Whether the intro runs at all depends on the first-launch flag kept by IntroSession. On later
 * launches onCreate goes straight to the splash screen. While the intro is shown, it seeds
 * notification preferences for every name in the hoca_isimleri array. It also starts one
 * background HTTP task per lesson, which stores that lesson's playlist total in LessonDatabase.
 */
package zalrivel.benimhocam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.database.LessonDatabase;
import zalrivel.benimhocam.database.NotificationDatabase;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.StringConstants;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TanitimActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private Button skipButton, nextButton;
    /**
     * Holds the first-launch flag; openSplash clears it, so the intro stops appearing only after
     * the user leaves it through skip or next.
     */
    private IntroSession introSession;
    /**
     * Each PlaylistCountTask reassigns this field to a new LessonDatabase before inserting its
     * row.
     */
    private LessonDatabase playlistDatabase;

    /**
     * Each entry is one page, so its length sets the page count, the dot count and the index of
     * the last page.
     */
    private int[] layoutIds;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            // On the last page the next button is relabelled and skip is hidden; with four pages
            // this happens at position 3.
            if (position == layoutIds.length - 1) {
                nextButton.setText(getString(R.string.anladim));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.ileri));
                skipButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Base64-decodes the input and DES-decrypts it into a String. If any of the caught crypto or
     * encoding exceptions occurs, the original input is returned unchanged.
     */
    public static String decrypt(String str) {
        SecretKey key = null;
        String decryptedValue = str;
        try {
            DESKeySpec keySpec = new DESKeySpec(String.valueOf(R.string.app_name).getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            key = keyFactory.generateSecret(keySpec);
            byte[] encrypedPwdBytes = Base64.decode(str, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypValue = cipher.doFinal(encrypedPwdBytes);
            decryptedValue = new String(decrypValue);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return decryptedValue;
    }

    /**
     * Writes into the app's default SharedPreferences. commit() writes synchronously before
     * returning, so the value is stored before the next call.
     */
    private void savePreference(String keyPref, String valuePref, Context contextPref) {
        SharedPreferences defaultPreferences = PreferenceManager
                .getDefaultSharedPreferences(contextPref);
        SharedPreferences.Editor editor = defaultPreferences.edit();
        editor.putString(keyPref, valuePref);
        editor.commit();
    }

    /**
     * Rebuilds every dot from scratch on each page change rather than recolouring the existing
     * ones.
     */
    private void updateDots(int currentPage) {
        TextView[] dots = new TextView[layoutIds.length];

        // Both colour arrays are indexed by the current page, so each needs at least one entry per
        // slide.
        int[] colorsActive = getResources().getIntArray(R.array.array_aktif_noktalar);
        int[] colorsInactive = getResources().getIntArray(R.array.array_inaktif_noktalar);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dots[i].setText(Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY));
            } else {
                dots[i].setText(Html.fromHtml("&#8226;"));
            }
            dots[i].setTextSize(35);
            // Every dot first takes the inactive colour for the current page. For example, on page
            // 2 of 4, all four dots get inactive[2], and then dot 2 alone is switched to
            // active[2].
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // Guards against an empty layoutIds, where no dot exists to index.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    /**
     * Returns an index that may lie past the last page; the next button checks this before using
     * it.
     */
    private int getPositionOffset(int offset) {
        return viewPager.getCurrentItem() + offset;
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.Noktalar);
        skipButton = (Button) findViewById(R.id.btn_gec);
        nextButton = (Button) findViewById(R.id.btn_ileri);

        // All four pages inflate the same layout; the pages differ only in the image that
        // instantiateItem picks by position.
        layoutIds = new int[]{
                R.layout.a1_tanitim_slide1,
                R.layout.a1_tanitim_slide1,
                R.layout.a1_tanitim_slide1,
                R.layout.a1_tanitim_slide1
        };
        // Needs layoutIds to be assigned first, because updateDots sizes the dots from it.
        updateDots(0);
        setTransparentStatusBar();
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter();
        viewPager.setAdapter(introPagerAdapter);
    }

    private void openSplash() {
        introSession.setFirstLaunch(false);
        // finish() removes this activity from the back stack, so back from the splash screen does
        // not return to the intro.
        startActivity(new Intent(TanitimActivity.this, SplashScreen.class));
        finish();
    }

    /**
     * Creates each page on demand from layoutIds and the intro_resimleri image array, using the
     * same position for both.
     */
    private class IntroPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        IntroPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layoutIds[position], container, false);
            ImageView introImg = (ImageView) view.findViewById(R.id.intro_img);

            try {
                TypedArray introImages = getResources().obtainTypedArray(R.array.intro_resimleri);
                // Falls back to -1 when the typed array has no resource at this position. The id
                // is read before recycle(), so recycling does not affect the value used below.
                int resourceId = introImages.getResourceId(position, -1);
                introImages.recycle();
                introImg.setBackgroundResource(resourceId);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return layoutIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page View itself as its key, so an identity check is
            // enough here.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        introSession = new IntroSession(this);
        // Not a first launch: openSplash already starts SplashScreen and finishes this activity,
        // so none of the intro setup below runs.
        if (!introSession.isFirstLaunch()) {
            openSplash();
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();
                // Lets the layout extend under the status bar; setTransparentStatusBar, called
                // from initViews, makes that bar see-through.
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }
            setContentView(R.layout.a0_activity_tanitim);
            initViews();
            viewPager.addOnPageChangeListener(pageChangeListener);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSplash();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves one page forward. From the last page, for example 3 + 1 = 4, which is
                    // not below 4 pages, so it leaves for the splash screen instead.
                    int next = getPositionOffset(1);
                    if (next < layoutIds.length) {
                        viewPager.setCurrentItem(next);
                    } else {
                        openSplash();
                    }
                }
            });
            // These seeding steps run every time the intro is shown, not only after it is
            // completed, because the first-launch flag is cleared only in openSplash.
            savePreference("ReklamSayaci", "0", this);
            saveTeacherList();
            loadPlaylists();
        }
    }

    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void startManagingCursor(Cursor c) {
        // On Honeycomb and later this override does nothing, so cursors passed in are not managed
        // by the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.startManagingCursor(c);
        }
    }

    //İlk açılışta bildirimlere yönelik tercih değerleri veritabanına kaydedilir
    private void saveTeacherList() {
        // Opens one NotificationDatabase connection for the whole loop and closes it after all
        // inserts.
        NotificationDatabase dbSwitch;
        dbSwitch = new NotificationDatabase(getApplicationContext());
        dbSwitch.open();
        for (int i = 0; i < getResources().getStringArray(R.array.hoca_isimleri).length; i++) {
            // Each name gets a database row and a SharedPreferences entry under the same key, both
            // set to "acik".
            dbSwitch.insertNotification(getResources().getStringArray(R.array.hoca_isimleri)[i], "acik");
            savePreference(getResources().getStringArray(R.array.hoca_isimleri)[i], "acik", getApplicationContext());
        }
        dbSwitch.close();

        // Both counters are reset to "0" through AppUtils rather than through savePreference.
        AppUtils.setPreference("anaSayacBH", "0", getApplicationContext());
        AppUtils.setPreference("guncelSayacBH", "0", getApplicationContext());
    }

    //Playlistlerin toplam video sayısı veritabanında tutuluyor.

    private void loadPlaylists() {
        // The loop count comes from ders_resimleri, while ders_isimleri and playlistler are read
        // at the same index i, so both must be at least as long as ders_resimleri.
        for (int i = 0; i < getResources().getIntArray(R.array.ders_resimleri).length; i++) {
            String lessonName = getResources().getStringArray(R.array.ders_isimleri)[i];
            Log.e("Size", String.valueOf(getResources().getStringArray(R.array.playlistler).length));
            // Starts one independent task per lesson; their database inserts may finish in any
            // order.
            new PlaylistCountTask().execute(new String[]{getResources().getStringArray(R.array.playlistler)[i], lessonName});
        }
    }

    /**
     * Raw AsyncTask: it takes a {playlistId, lessonName} pair and returns the total as a String,
     * or null.
     */
    class PlaylistCountTask extends AsyncTask {

        protected String fetchPlaylistCount(String... lists) {
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
            String playlistCount = null;

            try {
                StringBuilder url = new StringBuilder();
                // The request URL is StringConstants.stringEight followed by the playlistId and
                // key query parameters.
                url.append(StringConstants.stringEight).append("&playlistId=").append(lists[0]).append("&key=").append(getString(R.string.youtube_api));
                HttpGet get = new HttpGet(url.toString());
                HttpResponse response = client.execute(get);
                String result = EntityUtils.toString(response.getEntity());

                JSONObject json = new JSONObject(result);
                // Reads pageInfo.totalResults from the response JSON. A missing field throws a
                // JSONException, which takes the catch path.
                JSONObject pageInfo = new JSONObject(json.getString("pageInfo"));
                String totalResults = pageInfo.getString("totalResults");
                playlistCount = totalResults;

                playlistDatabase =new LessonDatabase(getApplicationContext());
                playlistDatabase.open();
                // The two "0" arguments are passed fixed; only the last argument carries the
                // fetched total.
                playlistDatabase.insertLesson(lists[1], "0", "0", totalResults);
                playlistDatabase.close();
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
                Log.e("Hata", e.toString());

                playlistDatabase =new LessonDatabase(getApplicationContext());
                playlistDatabase.open();
                playlistDatabase.insertLesson(lists[1], "0", "0", "bilinmiyor");
                playlistDatabase.close();

                client.getConnectionManager().shutdown();
                playlistCount = null;
            }
            return playlistCount;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // execute was given a String[], which the varargs call passes through as the array
            // itself, so this cast succeeds.
            return fetchPlaylistCount((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Receives either the total string or null after a failure. onCountFetched is an empty
            // hook on the UI thread.
            onCountFetched((String) result);
        }

        protected void onCountFetched(String result) {

        }
    }
}
