/*
 * Robolectric tests that open five drawer screens of MainActivity (about, privacy, rate, request
 * and other apps) and check either the page each one loads into its WebView or the intent its
 * button starts. Each test then checks that Back puts HomeFragment2 back in the frame. Each test
 * gets a new activity from TestApp.launch after TestApp.startStub has set the StringConstants
 * URLs, so the loaded-URL checks compare against those values. Started intents are taken one by
 * one from the shadow's queue, so every click must be followed by its own read, in order.
 */
package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.fragments.HomeFragment2;
import zalrivel.benimhocam.utils.StringConstants;

/** The about, privacy, rate, request and other-apps screens of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private MainActivity main;

    @Before
    public void startApp() {
        TestApp.startStub();
        // startStub assigns the StringConstants URLs the page checks compare with, so it runs
        // before the activity is built.
        main = TestApp.launch();
    }

    @Test
    public void aboutLoadsItsPageAndOpensLinksAndMail() {
        Fragment about = IntroAndMenuTest.chooseEntry(main, R.id.nav_hakkimizda);
        WebView page = (WebView) about.getView().findViewById(R.id.web_genel);
        assertEquals(StringConstants.aboutPageUrl, shadowOf(page).getLastLoadedUrl());
        about.getView().findViewById(R.id.btn_fb).performClick();
        assertView(shadowOf(main).getNextStartedActivity(), "https://www.facebook.com/pg/examplepage/");
        about.getView().findViewById(R.id.btn_www).performClick();
        assertView(shadowOf(main).getNextStartedActivity(), "http://www.site.example/");
        about.getView().findViewById(R.id.btn_email).performClick();
        // The mail button starts a chooser, not the mail intent itself; the helper unwraps it so
        // its subject can be checked.
        Intent mail = assertMailChooser(shadowOf(main).getNextStartedActivity());
        assertEquals("Benim Hocam", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        backGoesHome();
    }

    @Test
    public void privacyLoadsItsPage() {
        Fragment privacy = IntroAndMenuTest.chooseEntry(main, R.id.nav_gizlilik);
        WebView page = (WebView) privacy.getView().findViewById(R.id.gizlilik_wb);
        assertEquals(StringConstants.privacyUrl, shadowOf(page).getLastLoadedUrl());
        backGoesHome();
    }

    @Test
    public void rateOpensTheStorePage() {
        IntroAndMenuTest.chooseEntry(main, R.id.nav_oyver).getView().findViewById(R.id.img_oy_ver).performClick();
        assertView(shadowOf(main).getNextStartedActivity(), main.getString(R.string.play_url));
        backGoesHome();
    }

    @Test
    public void requestOpensAMailWithTheAppName() {
        IntroAndMenuTest.chooseEntry(main, R.id.nav_istek).getView().findViewById(R.id.img_sikayet).performClick();
        Intent mail = assertMailChooser(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        backGoesHome();
    }

    @Test
    public void otherAppsOpensTheDeveloperPage() {
        IntroAndMenuTest.chooseEntry(main, R.id.nav_diger_uygulamalarimiz).getView().findViewById(R.id.img_diger).performClick();
        assertView(shadowOf(main).getNextStartedActivity(), main.getString(R.string.diger_url));
        backGoesHome();
    }

    /** The Back key goes to the screen's own key listener and puts the home screen in the frame. */
    private void backGoesHome() {
        // Only an ACTION_DOWN is sent, so the home screen must come back on the down event alone;
        // true means some handler consumed the key.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Runs the main looper so that pending work, such as a fragment transaction, is done
        // before the frame is read.
        TestApp.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment2);
    }

    /**
     * Requires a view intent with exactly this data string; if nothing was started the intent is
     * null and the check ends in a NullPointerException instead of an assertion message.
     */
    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static Intent assertMailChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped mail intent comes from EXTRA_INTENT and is returned so each caller can check
        // its own subject, which differs between the about and request screens.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@app.example", mail.getData().getSchemeSpecificPart());
        return mail;
    }
}
