/*
 * Robolectric tests cover the first-run intro, the splash hand-off, the main drawer, the share
 * chooser, the exit dialog on Back and the app-open counter. The intro test walks the four pager
 * pages and then checks what the intro seeded: notification switches in NotificationDatabase and
 * the default preferences, the two counters, and one LessonDatabase row per lesson whose video
 * count must match the stub's video lines. Every test points the app at the stub server first; one
 * test swaps the playlist URL for an unreachable base and calls TestApp.startStub again in a
 * finally block. The helpers drive the drawer's closing slide by hand and poll the lesson database
 * until the intro's background downloads finish.
 */
package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.activity.SplashScreen;
import zalrivel.benimhocam.activity.TanitimActivity;
import zalrivel.benimhocam.activity.VideoActivity;
import zalrivel.benimhocam.database.LessonDatabase;
import zalrivel.benimhocam.database.NotificationDatabase;
import zalrivel.benimhocam.fragments.AboutFragment;
import zalrivel.benimhocam.fragments.ComplaintFragment;
import zalrivel.benimhocam.fragments.CourseListFragment;
import zalrivel.benimhocam.fragments.HomeFragment;
import zalrivel.benimhocam.fragments.HomeFragment2;
import zalrivel.benimhocam.fragments.LessonListFragment;
import zalrivel.benimhocam.fragments.OtherAppsFragment;
import zalrivel.benimhocam.fragments.PrivacyFragment;
import zalrivel.benimhocam.fragments.TeachersFragment;
import zalrivel.benimhocam.fragments.VoteFragment;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.StringConstants;

/** Intro, splash, main drawer, share, exit dialog and the open counter. */
@RunWith(RobolectricTestRunner.class)
public class IntroAndMenuTest {

    @Before
    public void pointAtStub() {
        // Runs before each test so that every request goes to the stub.
        TestApp.startStub();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void introPagesSeedsAndOpensSplashThenMain() throws Exception {
        // The package's launcher intent, so the intro starts as it would from the home screen.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage("zalrivel.benimhocam");
        TanitimActivity intro = Robolectric.buildActivity(TanitimActivity.class, launcher).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
        LinearLayout dots = (LinearLayout) intro.findViewById(R.id.Noktalar);
        Button skip = (Button) intro.findViewById(R.id.btn_gec);
        Button next = (Button) intro.findViewById(R.id.btn_ileri);
        // Only the dot of the current page may carry this first active color.
        int active = intro.getResources().getIntArray(R.array.array_aktif_noktalar)[0];
        // On the last page the button reads anladim and skip is hidden; pressing it there ends the
        // intro.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(4, dots.getChildCount());
            for (int i = 0; i < 4; i++) {
                assertEquals(i == page, ((TextView) dots.getChildAt(i)).getCurrentTextColor() == active);
            }
            assertEquals(intro.getString(page == 3 ? R.string.anladim : R.string.ileri), next.getText().toString());
            assertEquals(page == 3, skip.getVisibility() != View.VISIBLE);
            next.performClick();
        }
        Intent splash = shadowOf(intro).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // IlkAcilis would read true if it were missing, so false proves the intro wrote it.
        assertFalse(app().getSharedPreferences("zalrivel.benimhocam-tanitim", 0).getBoolean("IlkAcilis", true));

        // Seeding: teachers "acik" in the database and the preferences, counters "0", one lesson row each.
        String[] teachers = app().getResources().getStringArray(R.array.hoca_isimleri);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        NotificationDatabase switches = new NotificationDatabase(app()).open();
        Cursor c = switches.queryAll();
        assertEquals(teachers.length, c.getCount());
        // Rows come back in hoca_isimleri order; column 1 holds the name and column 2 the state.
        for (int i = 0; c.moveToNext(); i++) {
            assertEquals(teachers[i], c.getString(1));
            assertEquals("acik", c.getString(2));
            assertEquals("acik", prefs.getString(teachers[i], null));
        }
        switches.close();
        assertEquals("0", prefs.getString("anaSayacBH", null));
        assertEquals("0", prefs.getString("guncelSayacBH", null));
        Map<String, String> counts = awaitLessonCounts();
        String[] lessons = app().getResources().getStringArray(R.array.ders_isimleri);
        String[] playlists = app().getResources().getStringArray(R.array.playlistler);
        for (int i = 0; i < lessons.length; i++) {
            // The stored count is text and must equal the number of video lines for the lesson's
            // playlist.
            assertEquals(String.valueOf(videosInStub(playlists[i])), counts.get(lessons[i]));
        }

        // The splash is built with the very intent the intro sent and must forward to
        // MainActivity.
        SplashScreen splashScreen = Robolectric.buildActivity(SplashScreen.class, splash).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splashScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introStoresBilinmiyorWhenThePlaylistRequestFails() throws Exception {
        // With the playlist request failing, each lesson row stores "bilinmiyor" instead of a
        // number.
        StringConstants.stringEight = TestApp.unreachableBase() + "youtube/v3/playlistItems?part=snippet&";
        try {
            Robolectric.buildActivity(TanitimActivity.class).setup();
            Map<String, String> counts = awaitLessonCounts();
            for (String lesson : app().getResources().getStringArray(R.array.ders_isimleri)) {
                assertEquals("bilinmiyor", counts.get(lesson));
            }
        } finally {
            // Restores the stub URLs even when an assertion above fails.
            TestApp.startStub();
        }
    }

    @Test
    public void drawerEntriesShowTheirScreensAndHomeRestartsMain() throws Exception {
        MainActivity main = TestApp.launch();
        // Launching MainActivity subscribes to the BenimHocam topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("BenimHocam"));
        TextView header = (TextView) MainActivity.navigationView.getHeaderView(0).findViewById(R.id.txtIsim);
        assertEquals(main.getString(R.string.app_name), header.getText().toString());

        // titles[0] belongs to the home entry, so entry i's title is titles[i + 1].
        String[] titles = main.getResources().getStringArray(R.array.navigation_basliklari);
        int[] entries = {R.id.nav_video_dersler, R.id.nav_ders_notlari, R.id.nav_hocalarimiz, R.id.nav_bildirim,
                R.id.nav_hakkimizda, R.id.nav_gizlilik, R.id.nav_oyver, R.id.nav_istek, R.id.nav_diger_uygulamalarimiz};
        Class<?>[] screens = {LessonListFragment.class, CourseListFragment.class, TeachersFragment.class, HomeFragment.class,
                AboutFragment.class, PrivacyFragment.class, VoteFragment.class, ComplaintFragment.class, OtherAppsFragment.class};
        for (int i = 0; i < entries.length; i++) {
            Fragment shown = chooseEntry(main, entries[i]);
            assertEquals(screens[i], shown.getClass());
            assertEquals(titles[i + 1], main.getSupportActionBar().getTitle());
            // Only the first four entries are checked for a checked state; item 0 is home, so
            // entry i is menu item i + 1.
            if (i < 4) {
                assertTrue(MainActivity.navigationView.getMenu().getItem(i + 1).isChecked());
            }
        }
        // The home entry starts MainActivity again instead of swapping a fragment.
        MainActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_ana_sayfa, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOffersTheAppTextFromMainAndVideoScreens() {
        MainActivity main = TestApp.launch();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_share));
        assertShareChooser(shadowOf(main).getNextStartedActivity());

        // VideoActivity reads these three extras; an empty note is enough for its menu to appear.
        Intent video = new Intent(main, VideoActivity.class)
                .putExtra("videoIsmi", "Video").putExtra("videoLinki", "vid1").putExtra("videoNotu", "");
        VideoActivity videoActivity = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        shadowOf(videoActivity).clickMenuItem(R.id.action_share);
        assertShareChooser(shadowOf(videoActivity).getNextStartedActivity());
    }

    @Test
    public void backShowsTheExitDialogUnlessTheDrawerIsOpen() {
        MainActivity main = TestApp.launch();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened without animation; Back then closes the drawer and no dialog appears.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        settleDrawer(main);
        assertNull(ShadowDialog.getLatestDialog());

        Dialog dialog = backToExitDialog(main);
        // The exit dialog is stretched to fill the window in both directions.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        // Cancel only dismisses the dialog; the activity keeps running.
        dialog.findViewById(R.id.img_iptal).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        dialog = backToExitDialog(main);
        dialog.findViewById(R.id.img_oyver).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.play_url), store.getDataString());

        backToExitDialog(main).findViewById(R.id.img_cikis_yap).performClick();
        // The exit button finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyTenthOpenResetsTheCounterAndLoadsAnInterstitial() {
        // Cleared so a non-null value later proves that the tenth open loaded the ad.
        AppUtils.interstitialAd = null;
        MainActivity main = TestApp.launch();
        // The launch is open 1; eight more creates bring the counter to "9", and the tenth create
        // resets it to "0".
        for (int open = 2; open <= 9; open++) {
            Robolectric.buildActivity(MainActivity.class, main.getIntent()).create();
        }
        assertEquals("9", AppUtils.getPreference("anaSayacBH", app()));
        assertNull(AppUtils.interstitialAd);
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).create();
        assertEquals("0", AppUtils.getPreference("anaSayacBH", app()));
        assertNotNull(AppUtils.interstitialAd);
    }

    /** Opens the drawer, taps the entry and returns the fragment then in the frame. */
    static Fragment chooseEntry(MainActivity main, int entryId) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // performIdentifierAction returns true when the item was handled.
        assertTrue(MainActivity.navigationView.getMenu().performIdentifierAction(entryId, 0));
        settleDrawer(main);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Runs the drawer's closing slide to its end (nothing draws here, so its scroll is driven by hand). */
    private static void settleDrawer(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Up to 100 rounds of 20 ms, two seconds of looper time in all, each advancing the clock
        // and calling computeScroll to move the slide; the loop stops as soon as the drawer is
        // closed.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Runs what is left on the main looper so the chosen screen is in place.
        TestApp.idle();
    }

    private static Dialog backToExitDialog(MainActivity main) {
        main.onBackPressed();
        // Each Back press with the drawer closed is expected to show a new dialog, which is taken
        // as the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void assertShareChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app().getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app().getString(R.string.paylas_icerik), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Waits for the intro's one LessonDatabase row per lesson; returns lesson name → video count. */
    private static Map<String, String> awaitLessonCounts() throws Exception {
        final int lessons = app().getResources().getStringArray(R.array.ders_isimleri).length;
        final Map<String, String> counts = new HashMap<>();
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                LessonDatabase db = new LessonDatabase(app()).open();
                Cursor c = db.queryAll();
                // Cleared on each poll so only the rows of the latest query remain; column 1 is
                // the lesson name and column 4 the video count.
                counts.clear();
                while (c.moveToNext()) {
                    counts.put(c.getString(1), c.getString(4));
                }
                int rows = c.getCount();
                db.close();
                // The database is closed before the poll reports whether every lesson has its row.
                return rows == lessons;
            }
        });
        // Two lessons with the same name would collapse into one map key and fail here.
        assertEquals(lessons, counts.size());
        return counts;
    }

    private static int videosInStub(String playlist) throws Exception {
        int n = 0;
        for (String line : Files.readAllLines(Paths.get("stubs/stubserver/stubdata.tsv"), StandardCharsets.UTF_8)) {
            // The tab after the playlist id keeps one id from matching a longer id that begins
            // with it.
            if (line.startsWith("video\t" + playlist + "\t")) {
                n++;
            }
        }
        return n;
    }
}
