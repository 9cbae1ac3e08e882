/*
 * Robolectric tests for the teachers list and HocaDetayActivity, the per-teacher notification
 * switches, the banner ad on those screens, MyFirebaseMessagingService notifications and
 * MyFirebaseInstanceIDService token registration. Screen tests start from TestApp.launch, reach
 * each screen through IntroAndMenuTest.chooseEntry, then read the intents the shadow records and
 * the state written to NotificationDatabase and the app's preferences. Background work is waited
 * for with TestApp.idleUntil or awaitTasks, both bounded at 10 s. The two services are built
 * directly with Robolectric and fed an intent, and their results are read from the shadow
 * NotificationManager or from the stub server's token count.
 */
package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import zalrivel.benimhocam.activity.HocaDetayActivity;
import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.database.NotificationDatabase;
import zalrivel.benimhocam.fragments.HomeFragment;
import zalrivel.benimhocam.fragments.HomeFragment2;
import zalrivel.benimhocam.fragments.TeachersFragment;
import zalrivel.benimhocam.models.MyFirebaseInstanceIDService;
import zalrivel.benimhocam.models.MyFirebaseMessagingService;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.StringConstants;

/** Teachers and their detail page, the notification settings, push messages and token registration. */
@RunWith(RobolectricTestRunner.class)
public class TeachersAndNotificationsTest {

    @Before
    public void pointAtStubUsedByTouch() {
        TestApp.startStub();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Waits until every row's image (loaded by Picasso) is set. */
    private static void awaitImages(final RecyclerView rows, final int imageId) throws Exception {
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (((ImageView) rows.getChildAt(i).findViewById(imageId)).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Starts the app, opens the teachers and taps the image in the given row. */
    private static Intent tapTeacher(MainActivity main, int row) throws Exception {
        Fragment teachers = IntroAndMenuTest.chooseEntry(main, R.id.nav_hocalarimiz);
        RecyclerView rows = TestApp.awaitRows(teachers.getView(), R.id.recycler_view);
        // The intent comes from the shadow's queue of started activities and is null if the click
        // started nothing.
        rows.getChildAt(row).findViewById(R.id.hoca_img).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void teachersShowOneImageEachOpenTheTeacherTheBannerAdAndGoBack() throws Exception {
        MainActivity main = TestApp.launch();
        Intent detail = tapTeacher(main, 2);
        Fragment teachers = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(teachers instanceof TeachersFragment);
        RecyclerView rows = (RecyclerView) teachers.getView().findViewById(R.id.recycler_view);
        // One row per entry of hocalarimiz_resimleri; awaitRows lays the list out 20000 px tall so
        // every row is a child view to count.
        assertEquals(main.getResources().obtainTypedArray(R.array.hocalarimiz_resimleri).length(), rows.getChildCount());
        awaitImages(rows, R.id.hoca_img);
        assertEquals(HocaDetayActivity.class.getName(), detail.getComponent().getClassName());
        // The row index travels as a string extra, "2" for row 2, next to the name at the same
        // index of hoca_isimleri.
        assertEquals("2", detail.getStringExtra("position"));
        assertEquals(main.getResources().getStringArray(R.array.hoca_isimleri)[2], detail.getStringExtra("hoca_ismi"));

        WebView banner = (WebView) teachers.getView().findViewById(R.id.gif_wb);
        // For i from 0 to 3 this sends DOWN, UP, DOWN, UP: two taps on the banner, after which a
        // view intent for the ad is expected.
        for (int i = 0; i < 4; i++) {
            long t = SystemClock.uptimeMillis();
            banner.dispatchTouchEvent(MotionEvent.obtain(t, t, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        }
        final MainActivity activity = main;
        final Intent[] ad = new Intent[1];
        // The ad link is only started after background work, so the looper is run until an intent
        // is recorded, failing after 10 s.
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                ad[0] = shadowOf(activity).getNextStartedActivity();
                return ad[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, ad[0].getAction());
        assertEquals("http://127.0.0.1/reklam/hocalarimiz.html", ad[0].getDataString());

        TestApp.pressBack(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment2);
        // The entry opens its screen again after Back.
        Fragment again = IntroAndMenuTest.chooseEntry(main, R.id.nav_hocalarimiz);
        assertTrue(again instanceof TeachersFragment);

        // Two drags (press, two moves, release) count as two taps: one ad, opened once.
        banner = (WebView) again.getView().findViewById(R.id.gif_wb);
        int down = MotionEvent.ACTION_DOWN, move = MotionEvent.ACTION_MOVE, up = MotionEvent.ACTION_UP;
        // A press and its release count once however many moves sit between them, so these eight
        // events make two taps, the same count as the four events above.
        for (int action : new int[] {down, move, move, up, down, move, move, up}) {
            long t = SystemClock.uptimeMillis();
            banner.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
        }
        // Returns once the tasks queued before it have posted, so the fetch started by the second
        // tap has finished.
        TestApp.awaitTasks();
        assertEquals("http://127.0.0.1/reklam/hocalarimiz.html", shadowOf(main).getNextStartedActivity().getDataString());
        // A second read that finds nothing shows the ad was started once, not once per tap or per
        // move.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void teacherDetailShowsNameImageProfilePageAndItsSocialLinks() throws Exception {
        // Row 1's intent is handed to buildActivity, so the detail screen gets the same position
        // and name extras the list sent.
        Intent detail = tapTeacher(TestApp.launch(), 1);
        HocaDetayActivity activity = Robolectric.buildActivity(HocaDetayActivity.class, detail).setup().get();
        assertEquals("Mehmet Yılmaz", ((TextView) activity.findViewById(R.id.hoca_ismi)).getText().toString());
        assertEquals(R.drawable.hoca_2, shadowOf(((ImageView) activity.findViewById(R.id.hoca_resim)).getBackground()).getCreatedFromResId());

        WebView profile = (WebView) activity.findViewById(R.id.ozgecmis_wb);
        // Only the end of the URL is compared, since the base in front of it depends on the server
        // the app is pointed at.
        assertTrue(shadowOf(profile).getLastLoadedUrl().endsWith("/BenimHocam/Ozgecmisler/MehmetYilmaz.html"));
        View progress = activity.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, profile.getVisibility());
        // The shadow WebView never finishes a load by itself, so onPageFinished is called by hand
        // with the loaded URL; the callback must then swap the progress and page visibility.
        shadowOf(profile).getWebViewClient().onPageFinished(profile, shadowOf(profile).getLastLoadedUrl());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, profile.getVisibility());

        // Mehmet Yılmaz has no twitter: facebook, twitter, instagram = link, "yok", link.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fb_layout).getVisibility());
        // The tw row is hidden because this teacher has no twitter entry.
        assertEquals(View.GONE, activity.findViewById(R.id.tw_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inst_layout).getVisibility());
        // Row 1's links sit at indexes 3 and 5: three entries per teacher in fb, tw, inst order,
        // with the hidden tw entry at 4.
        String[] links = activity.getResources().getStringArray(R.array.hocalar_sosyal_medya);
        activity.findViewById(R.id.btn_fb).performClick();
        assertEquals(links[3], shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.btn_inst).performClick();
        assertEquals(links[5], shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationSettingsShowAndSaveEachTeachersSwitch() throws Exception {
        MainActivity main = TestApp.launch();
        String[] names = main.getResources().getStringArray(R.array.hoca_isimleri);
        // The database is opened directly so teacher 3's switch is "kapali" before the screen
        // reads the states; every other row keeps the checked default.
        NotificationDatabase db = new NotificationDatabase(main).open();
        db.updateSwitchState(names[3], "kapali");
        Fragment settings = IntroAndMenuTest.chooseEntry(main, R.id.nav_bildirim);
        // This drawer entry puts HomeFragment in the frame, a different class from the
        // HomeFragment2 home screen.
        assertTrue(settings instanceof HomeFragment);
        RecyclerView rows = TestApp.awaitRows(settings.getView(), R.id.recycler_view);
        assertEquals(names.length, rows.getChildCount());
        awaitImages(rows, R.id.hoca_resmi);
        for (int i = 0; i < names.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.hoca_ismi)).getText().toString());
            // Rows follow the order of hoca_isimleri, and only row 3, set above, is unchecked.
            assertEquals(i != 3, ((Switch) row.findViewById(R.id.bildirim_sw)).isChecked());
        }

        ((Switch) rows.getChildAt(1).findViewById(R.id.bildirim_sw)).performClick();
        // One click on the checked row 1 writes "kapali" both to the preference keyed by the
        // teacher's name and to the KEY_SWITCH_DURUMU_PREV column.
        assertEquals("kapali", AppUtils.getPreference(names[1], main));
        Cursor c = db.queryByTeacher(names[1]);
        assertEquals("kapali", c.getString(c.getColumnIndex(NotificationDatabase.KEY_SWITCH_DURUMU_PREV)));
        ((Switch) rows.getChildAt(3).findViewById(R.id.bildirim_sw)).performClick();
        // Clicking the unchecked row 3 writes "acik" to the same two places.
        assertEquals("acik", AppUtils.getPreference(names[3], main));
        c = db.queryByTeacher(names[3]);
        assertEquals("acik", c.getString(c.getColumnIndex(NotificationDatabase.KEY_SWITCH_DURUMU_PREV)));
        db.close();

        TestApp.pressBack(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment2);
    }

    @Test
    public void notificationSettingsBannerCountsPressesAndReleasesAndSurvivesNoConnection() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment settings = IntroAndMenuTest.chooseEntry(main, R.id.nav_bildirim);
        TestApp.awaitRows(settings.getView(), R.id.recycler_view);
        // a scroll counts as its press and release, not as each move, so it fetches no ad alone
        int move = MotionEvent.ACTION_MOVE;
        // One DOWN, six MOVE and one UP make a single press and release.
        touch(settings, MotionEvent.ACTION_DOWN, move, move, move, move, move, move, MotionEvent.ACTION_UP);
        TestApp.awaitTasks();
        assertNull(shadowOf(main).getNextStartedActivity());
        // the next tap fetches it; with no connection nothing opens and the fetch ends without a crash
        String api = StringConstants.apiUrl;
        // apiUrl is a static field, saved here and restored in finally, so later tests in the same
        // JVM do not inherit the dead address.
        StringConstants.apiUrl = TestApp.unreachableBase() + "api.php";
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that no handler catches on any thread land in crash[0], so a failure in the
        // background fetch shows up as a non-null value instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            touch(settings, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
            TestApp.awaitTasks();
            assertNull(crash[0]);
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            // The handler is restored as well, so a later test's crashes are not swallowed into
            // this array.
            StringConstants.apiUrl = api;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * Every event has time 0 and point (10, 10); only the action differs.
     */
    private static void touch(Fragment screen, int... actions) {
        for (int action : actions) {
            screen.getView().findViewById(R.id.gif_wb).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
    }

    private static Notification push(String teacher, String message) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the notification at index 0, if there is one, the one this push
        // produced; null means none was posted.
        manager.cancelAll();
        Intent intent = new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("hoca_ismi", teacher).putExtra("message", message);
        // The service is started with a plain intent carrying hoca_ismi and message extras;
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessageNotifiesUnlessTheTeachersPreferenceIsOff() {
        Context app = RuntimeEnvironment.getApplication();
        // No preference is set for this teacher yet, and a notification is still expected.
        Notification shown = push("Ali Demir", "Yeni video yayında");
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
        assertEquals("Yeni video yayında", shadowOf(shown).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        AppUtils.setPreference("Ali Demir", "acik", app);
        assertEquals("Deneme sınavı", shadowOf(push("Ali Demir", "Deneme sınavı")).getContentText().toString());
        AppUtils.setPreference("Ali Demir", "kapali", app);
        // Only "kapali" stops the notification; "acik" lets it through, like the unset case above.
        assertNull(push("Ali Demir", "Deneme sınavı"));
    }

    @Test
    public void tokenRefreshPostsTheTokenToTheRegistrationUrl() throws Exception {
        StubServer stub = TestApp.startStub();
        // The server lives for the whole JVM, so its count is compared with the value before this
        // test rather than with a fixed number.
        int before = stub.tokenCount();
        ServiceController<MyFirebaseInstanceIDService> service =
                Robolectric.buildService(MyFirebaseInstanceIDService.class).create();
        // registrationUrl is a private field, set through reflection after create and before
        // startCommand so that the token goes to the stub; renaming the field breaks this lookup.
        Field url = MyFirebaseInstanceIDService.class.getDeclaredField("registrationUrl");
        url.setAccessible(true);
        url.set(service.get(), stub.registrationUrl());
        service.startCommand(0, 1);
        assertEquals(before + 1, stub.tokenCount());
    }
}
