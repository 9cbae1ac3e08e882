/*
 * Robolectric tests of the video lessons flow against the stub server. They cover the home
 * screen's announcements, shortcuts and banner, the lesson list with its video counts in
 * LessonDatabase, a lesson's tabs with playlist paging into VideoDatabase and the announcements
 * tab, and VideoActivity. Expected values are read with stub() straight from
 * stubs/stubserver/stubdata.tsv, the file TestApp.startStub gives the server, so the checks follow
 * the data. Network timing is steered with TestApp.holdTasks, a latch-blocked task that later
 * tasks queue behind, together with idleUntil and awaitTasks. Failures are made by pointing
 * StringConstants URLs at a closed port and restoring them in finally. The helpers at the end
 * navigate between screens, read rows and wait for images.
 */
package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import zalrivel.benimhocam.activity.DersNotuDetay;
import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.activity.TestActivity;
import zalrivel.benimhocam.activity.VideoActivity;
import zalrivel.benimhocam.database.LessonDatabase;
import zalrivel.benimhocam.database.NotificationDatabase;
import zalrivel.benimhocam.database.VideoDatabase;
import zalrivel.benimhocam.fragments.AnnouncementFragment;
import zalrivel.benimhocam.fragments.CategoryMenuFragment;
import zalrivel.benimhocam.fragments.CourseListFragment;
import zalrivel.benimhocam.fragments.HomeFragment2;
import zalrivel.benimhocam.fragments.LessonListFragment;
import zalrivel.benimhocam.fragments.LessonTabsFragment;
import zalrivel.benimhocam.fragments.PlaylistFragment;
import zalrivel.benimhocam.utils.StringConstants;

/** Home screen, video lessons list, lesson tabs (playlist, announcements) and video detail, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class VideoLessonsTest {

    @Before
    public void pointAtStub() {
        // Runs before every test, so it also puts back StringConstants URLs a previous test
        // changed without restoring, such as the playlist URL set in the "bilinmiyor" test.
        TestApp.startStub();
    }

    @Test
    public void homeShowsAnnouncementsWithTeacherImagesAndOpensItsShortcutsAndBannerAd() throws Exception {
        MainActivity main = TestApp.launch();
        RecyclerView rows = TestApp.awaitRows(frame(main).getView(), R.id.duyurular_rv);
        List<String[]> newestFirst = stub("duyuru");
        // The stub lists announcements in file order; the screen is expected to show them newest
        // first, that is, in reverse. Column 1 holds the teacher and column 2 the text.
        Collections.reverse(newestFirst);
        assertEquals(newestFirst.size(), rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(newestFirst.get(i)[2], text(rows.getChildAt(i), R.id.hoca_duyurusu));
            // The expected picture is the teacher's drawable, found by the name's position in
            // hoca_isimleri.
            awaitImage(rows.getChildAt(i), R.id.hoca_resmi, teacherImage(main, newestFirst.get(i)[1]));
        }

        String[] titles = main.getResources().getStringArray(R.array.navigation_basliklari);
        int[] shortcuts = {R.id.img_video_ders, R.id.img_ders_notu, R.id.img_guncel_bilgiler};
        Class<?>[] opened = {LessonListFragment.class, CourseListFragment.class, CategoryMenuFragment.class};
        // The first two shortcuts take their titles from navigation_basliklari at indexes 1 and 2;
        // the third has a fixed title.
        String[] shownTitles = {titles[1], titles[2], "Güncel Bilgiler"};
        for (int i = 0; i < 3; i++) {
            frame(main).getView().findViewById(shortcuts[i]).performClick();
            TestApp.idle();
            assertTrue(opened[i].isInstance(frame(main)));
            assertEquals(shownTitles[i], main.getSupportActionBar().getTitle());
            if (i < 2) {
                // Only the first two shortcuts have a drawer item to check, at menu index i + 1.
                assertTrue(MainActivity.navigationView.getMenu().getItem(i + 1).isChecked());
            }
            // Popping returns the frame to the home screen before the next shortcut is looked up
            // there.
            main.getSupportFragmentManager().popBackStackImmediate();
        }

        String[] social = main.getResources().getStringArray(R.array.benim_hocam_sosyal);
        int[] socialImages = {R.id.img_facebook, R.id.img_twitter, R.id.img_instagram};
        for (int i = 0; i < 3; i++) {
            frame(main).getView().findViewById(socialImages[i]).performClick();
            // Each image opens the link at the same index of benim_hocam_sosyal.
            assertEquals(social[i], shadowOf(main).getNextStartedActivity().getDataString());
        }
        // The home banner's ad is the link in column 2 of the reklam line whose column 1 is
        // ana_sayfa.
        assertEquals(stub("reklam", "ana_sayfa").get(0)[2], bannerAd(main));

        // A scroll counts as its press and release, not as each move, so it starts no fetch alone.
        int move = MotionEvent.ACTION_MOVE;
        touchBanner(main, MotionEvent.ACTION_DOWN, move, move, move, move, move, move, MotionEvent.ACTION_UP);
        TestApp.awaitTasks();
        // No intent after the tasks finish shows the scroll alone started no ad.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** No connection: the home list shows, empty, and the banner's ad opens no empty link. */
    @Test
    public void homeWithoutConnectionShowsAnEmptyListAndOpensNoAd() throws Exception {
        String api = StringConstants.apiUrl;
        // The API URL points at a port where nothing listens, so the home screen's request fails
        // at once.
        StringConstants.apiUrl = TestApp.unreachableBase() + "api.php";
        try {
            MainActivity main = TestApp.launch();
            final RecyclerView rows = (RecyclerView) frame(main).getView().findViewById(R.id.duyurular_rv);
            // An adapter is still set after the failed fetch, and it holds no rows.
            TestApp.idleUntil(() -> rows.getAdapter() != null);
            assertEquals(0, rows.getAdapter().getItemCount());
            // With activity checks on, starting an intent that no activity resolves throws, so an
            // attempt to open an empty link fails the test instead of only being recorded.
            shadowOf(main.getApplication()).checkActivities(true);
            touchBanner(main, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
            TestApp.awaitTasks();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            // Restored even on failure, since apiUrl is static and later tests read it.
            StringConstants.apiUrl = api;
        }
    }

    @Test
    public void lessonListShowsEachLessonsStoredCountsOpensTheTappedLessonAndItsBannerAd() throws Exception {
        MainActivity main = TestApp.launch();
        // Waits for the four lesson rows the first launch stores, so the list reads stored counts
        // and does not fetch them.
        awaitLessonRows(main, 4);
        LessonListFragment list = openLessonList(main);
        RecyclerView cards = TestApp.awaitRows(list.getView(), R.id.recycler_view);
        // Pairs of lesson name and shown count; card order follows these pairs.
        assertCards(cards, "Matematik", "13", "Türkçe", "4", "Tarih", "3", "Coğrafya", "3");
        assertEquals("0", text(cards.getChildAt(0), R.id.izlenen_video_sayisi));
        // Nothing has been watched yet, so both the watched count and the success rate show "0".
        assertEquals("0", text(cards.getChildAt(0), R.id.basari_orani));
        assertEquals(stub("reklam", "video_dersler").get(0)[2], bannerAd(main));

        // Card 1 is Türkçe, whose playlist id and name travel as fragment arguments.
        cards.getChildAt(1).performClick();
        TestApp.idle();
        Fragment tabs = frame(main);
        assertTrue(tabs instanceof LessonTabsFragment);
        assertEquals("PLturkce02", tabs.getArguments().getString("playlistID"));
        assertEquals("Türkçe", tabs.getArguments().getString("dersin_adi"));
    }

    /** Opened before the first launch stored the counts: the list fetches them, each into its own lesson's card. */
    @Test
    public void lessonListFetchesMissingCountsIntoTheirOwnCards() throws Exception {
        // Each lesson's count must land on its own card even though the counts are fetched after
        // the list is shown.
        assertCards(lessonListOnSlowFirstLaunch(), "Matematik", "13", "Türkçe", "4", "Tarih", "3", "Coğrafya", "3");
    }

    @Test
    public void lessonListShowsAndStoresBilinmiyorWhenTheCountCannotBeFetched() throws Exception {
        // Count requests go to the API endpoint with an empty query; the test expects no count to
        // be read from that response, so each card shows "bilinmiyor". The URL is not restored
        // here, but the next @Before resets it.
        StringConstants.stringEight = TestApp.startStub().apiUrl() + "?";
        RecyclerView cards = lessonListOnSlowFirstLaunch();
        // Both the first launch's rows and the list's own rows get "bilinmiyor", so the table ends
        // up with eight rows.
        assertCards(cards, "Matematik", "bilinmiyor", "Türkçe", "bilinmiyor", "Tarih", "bilinmiyor", "Coğrafya", "bilinmiyor");
        // After the first launch's four rows come the four the list stored.
        assertEquals(Arrays.asList("Matematik=bilinmiyor", "Türkçe=bilinmiyor", "Tarih=bilinmiyor", "Coğrafya=bilinmiyor"),
                lessonRows(cards.getContext()).subList(4, 8));
    }

    @Test
    public void playlistTabReadsEveryPageStoresNewVideosOnceAndWritesTheLessonStats() throws Exception {
        MainActivity main = TestApp.launch();
        awaitLessonRows(main, 4);
        LessonTabsFragment tabs = openLesson(main, 0);
        TabLayout tabLayout = (TabLayout) tabs.getView().findViewById(R.id.tabs);
        assertEquals(main.getString(R.string.tab_1), tabLayout.getTabAt(0).getText());
        assertEquals(main.getString(R.string.tab_2), tabLayout.getTabAt(1).getText());

        List<String> titles = new ArrayList<>();
        for (String[] video : stub("video", "PLmatematik01")) {
            // Titles are column 3 of the playlist's video lines; entries titled "Deleted video"
            // are skipped, as the screen is expected to drop them.
            if (!video[3].equals("Deleted video")) {
                titles.add(video[3]);
            }
        }
        RecyclerView rows = playlistRows(tabs);
        // Eleven rows: the first ten videos and a row holding the load card.
        assertEquals(11, rows.getChildCount());
        assertEquals(titles.subList(0, 10), rowTitles(rows, 10));
        assertEquals(View.VISIBLE, rows.getChildAt(10).findViewById(R.id.LoadCard).getVisibility());
        // The load card reads the remaining pages; afterwards every title shows, in stub order.
        rows.getChildAt(10).findViewById(R.id.LoadCard).performClick();
        rows = playlistRows(tabs);
        assertEquals(titles, rowTitles(rows, rows.getChildCount()));
        assertEquals("0", text(rows.getChildAt(0), R.id.basari_orani));

        // Marked watched in the video detail opened from the thumbnail, given a test result as TestActivity
        // stores it, then the lesson opened again.
        Intent video = thumbnailIntent(main, rows, 0);
        // The thumbnail's intent is reused to build the detail screen, whose watched button marks
        // this video.
        VideoActivity detail = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        detail.findViewById(R.id.izleme_durumu).performClick();
        VideoDatabase videos = new VideoDatabase(main).open();
        // The success rate is written straight into VideoDatabase, the way TestActivity stores a
        // test result.
        videos.updateSuccessRate(video.getStringExtra("videoLinki"), "60");
        main.getSupportFragmentManager().popBackStackImmediate();
        // Reopening the lesson rereads the database, so the new rate and watched mark show on row
        // 0.
        rows = playlistRows(openLesson(main, 0));
        assertEquals("60", text(rows.getChildAt(0), R.id.basari_orani));
        awaitImage(rows.getChildAt(0), R.id.izlenme_durumu, R.drawable.yazi_izlendi);
        awaitImage(rows.getChildAt(1), R.id.izlenme_durumu, R.drawable.yazi_izlenmedi);

        // Each non-deleted video is stored once, even though the tab was read twice.
        assertEquals(titles.size(), videos.queryByLesson("Matematik").getCount());
        videos.close();
        LessonDatabase lessons = new LessonDatabase(main).open();
        Cursor lesson = lessons.queryAll();
        lesson.moveToFirst();
        assertEquals("Matematik", lesson.getString(lesson.getColumnIndex("ders_adi")));
        assertEquals("1", lesson.getString(lesson.getColumnIndex("izlenme_sayisi")));
        // The lesson rate is the one rate of 60 divided by the video count in integer division;
        // for example, 13 videos give 60 / 13 = 4.
        assertEquals(String.valueOf(60 / titles.size()), lesson.getString(lesson.getColumnIndex("basari_orani")));
        assertEquals("13", lesson.getString(lesson.getColumnIndex("video_sayisi")));
        lessons.close();
    }

    /** Back on a lesson's tabs: the same list, its pending counts shown once, no growing back stack. */
    @Test
    public void backOnTheLessonTabsReturnsToTheListItCameFrom() throws Exception {
        // Touch mode is set before launch, so the key events reach the screen as they would on a
        // touch device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        final MainActivity main = TestApp.launch();
        awaitLessonRows(main, 4);
        // Tarih and Coğrafya uncounted, their fetches held until back on the list
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("DBilgileriBenimHocam").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Keeps only the first two lesson rows, so the list has to fetch the remaining two counts.
        db.delete("DBilgileriTableBenimHocam", "rowid > 2", null);
        db.close();
        // Holds background tasks, so the count fetches queued by opening the list wait until the
        // latch is released.
        CountDownLatch network = TestApp.holdTasks(new CountDownLatch(1));
        LessonListFragment list;
        try {
            list = openLessonList(main);
            openLesson(main, 0);
            TestApp.pressBack(main);
        } finally {
            // Released in finally, so a failure cannot leave the shared task queue blocked for
            // later tests.
            network.countDown();
        }
        // Only the list remains on the back stack: Back removed the tabs' entry and added none.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        // The same fragment instance as before is shown, not a new list.
        assertEquals(list, frame(main));
        final RecyclerView cards = (RecyclerView) list.getView().findViewById(R.id.recycler_view);
        // Waits until four rows have been added to the two kept ones, and the list has at least
        // four cards.
        TestApp.idleUntil(() -> lessonRows(main).size() == 6 && cards.getAdapter().getItemCount() >= 4);
        // Exactly four cards, each with its own count, so a count fetched while the list was away
        // is not shown twice.
        assertCards(TestApp.awaitRows(list.getView(), R.id.recycler_view), "Matematik", "13", "Türkçe", "4", "Tarih", "3", "Coğrafya", "3");
        TestApp.pressBack(main);
        // A second Back leaves the list for the home screen.
        assertTrue(frame(main) instanceof HomeFragment2);
    }

    /** Offline, a drop after page 1, Back while loading, then a stored video no longer in the playlist. */
    @Test
    public void playlistTabEndsOnNetworkFailuresAndCountsOnlyThePlaylistsVideosInTheStats() throws Exception {
        final MainActivity main = TestApp.launch();
        awaitLessonRows(main, 4);
        // Saved so the finally block and the steps between can restore the working playlist URL.
        String playlistApi = StringConstants.stringEight;
        final VideoDatabase videos = new VideoDatabase(main).open();
        CountDownLatch network = null;
        try {
            StringConstants.stringEight = TestApp.unreachableBase() + "youtube/v3/playlistItems?";
            // Lesson 3 is opened with no playlist server reachable; its first child fragment is
            // the playlist tab.
            final View offline = ((Fragment) openLesson(main, 3).getChildFragmentManager().getFragments().get(0)).getView();
            // The progress view hides once the failed read ends.
            TestApp.idleUntil(() -> offline.findViewById(R.id.progress).getVisibility() == View.GONE);
            main.getSupportFragmentManager().popBackStackImmediate();
            StringConstants.stringEight = playlistApi;
            // A stored Matematik video that the playlist does not contain, marked watched with
            // rate 90; the stats at the end must ignore it.
            videos.insertVideo("Matematik", "mtEski00", "Eski", "", "90", "izlendi", "okunmadi");

            // Page 1 is read, then the network drops.
            network = TestApp.holdTasks(new CountDownLatch(1));
            // The tab's page-1 request queues behind the held task.
            LessonTabsFragment tabs = openLesson(main, 0);
            final CountDownLatch firstPage = new CountDownLatch(1);
            // This task queues after the page-1 request, so once it runs that request has already
            // run in the background.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... none) {
                    firstPage.countDown();
                    return null;
                }
            }.execute();
            network.countDown();
            firstPage.await();
            // Pages after the first go to a dead port, simulating a dropped connection.
            StringConstants.stringEight = TestApp.unreachableBase() + "youtube/v3/playlistItems?";
            // The rows already read stay shown after the drop.
            assertEquals(6, playlistRows(tabs).getChildCount());
        } finally {
            // network is still null if something failed before holdTasks ran.
            if (network != null) {
                network.countDown();
            }
            StringConstants.stringEight = playlistApi;
        }
        main.getSupportFragmentManager().popBackStackImmediate();
        // Back before the first page arrives: the pages are still read and stored.
        network = TestApp.holdTasks(new CountDownLatch(1));
        openLesson(main, 0);
        main.getSupportFragmentManager().popBackStackImmediate();
        network.countDown();
        // All 13 Matematik videos end up stored even though their screen has closed.
        TestApp.idleUntil(() -> videos.queryByLesson("Matematik").getCount() == 13);

        playlistRows(openLesson(main, 0));
        Cursor lesson = new LessonDatabase(main).open().queryAll();
        lesson.moveToFirst();
        // Nothing in the playlist is watched, so the stored watched count and rate are both 0 even
        // though the extra stored video is watched with 90.
        assertEquals("0/0", lesson.getString(lesson.getColumnIndex("izlenme_sayisi")) + "/" + lesson.getString(lesson.getColumnIndex("basari_orani")));
    }

    @Test
    public void announcementsTabShowsTheTeachersNewestFirstAndSavesTheSwitch() throws Exception {
        MainActivity main = TestApp.launch();
        awaitLessonRows(main, 4);
        // Lesson 0's announcements tab shows Ayşe Çelik's announcements in this data.
        AnnouncementFragment tab = announcements(openLesson(main, 0));
        RecyclerView rows = TestApp.awaitRows(tab.getView(), R.id.recycler_view);
        List<String[]> own = stub("duyuru", "Ayşe Çelik");
        Collections.reverse(own);
        assertEquals(own.size(), rows.getChildCount());
        for (int i = 0; i < own.size(); i++) {
            assertEquals(own.get(i)[2], text(rows.getChildAt(i), R.id.hoca_duyurusu));
        }

        Switch notify = (Switch) tab.getView().findViewById(R.id.bildirim_sw);
        // Without a stored state the switch starts checked.
        assertTrue(notify.isChecked());
        notify.performClick();
        NotificationDatabase switches = new NotificationDatabase(main).open();
        Cursor state = switches.queryByTeacher("Ayşe Çelik");
        assertEquals("kapali", state.getString(state.getColumnIndex("switch_durumu")));
        switches.close();
        // The click writes "kapali" both to the switch_durumu column and to the default
        // preferences under the teacher's name.
        assertEquals("kapali", PreferenceManager.getDefaultSharedPreferences(main).getString("Ayşe Çelik", null));

        main.getSupportFragmentManager().popBackStackImmediate();
        // A fresh tabs fragment reads the saved state back.
        assertFalse(((Switch) announcements(openLesson(main, 0)).getView().findViewById(R.id.bildirim_sw)).isChecked());
        main.getSupportFragmentManager().popBackStackImmediate();
        rows = TestApp.awaitRows(announcements(openLesson(main, 3)).getView(), R.id.recycler_view);
        assertEquals(1, rows.getChildCount());
        // Lesson 3 has no announcements, so the list holds a single placeholder row.
        assertEquals("Henüz Duyuru Yok", text(rows.getChildAt(0), R.id.hoca_duyurusu));
    }

    @Test
    public void videoDetailCuesTheVideoKeepsWatchedMarkAndNoteAndOpensNotesAndTest() throws Exception {
        MainActivity main = TestApp.launch();
        awaitLessonRows(main, 4);
        // Lesson 1 is Türkçe; row 0 is its first playlist video.
        Intent intent = thumbnailIntent(main, playlistRows(openLesson(main, 1)), 0);
        assertEquals("Sözcükte Anlam", intent.getStringExtra("videoIsmi"));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The player is cued with the video id from the intent's videoLinki.
        assertEquals("trS4cVb7Nm2", ((YouTubePlayerView) video.findViewById(R.id.youtube_view)).getVideoId());
        // ic_izledim shows the unwatched state; one click turns it into ic_izledim_ok.
        assertEquals(R.drawable.ic_izledim, shadowOf(video.findViewById(R.id.izleme_durumu).getBackground()).getCreatedFromResId());
        video.findViewById(R.id.izleme_durumu).performClick();
        video.findViewById(R.id.img_duzenle).performClick();
        ((EditText) video.findViewById(R.id.video_notu)).setText("Eş anlamlılar önemli");
        video.findViewById(R.id.img_kaydet).performClick();
        // Saving the edited note shows the saved toast.
        assertEquals(main.getString(R.string.not_kaydedildi), ShadowToast.getTextOfLatestToast());

        // A new instance has no memory of the old one, so the mark and the note shown here come
        // from storage.
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertEquals(R.drawable.ic_izledim_ok, shadowOf(video.findViewById(R.id.izleme_durumu).getBackground()).getCreatedFromResId());
        assertEquals("Eş anlamlılar önemli", ((TextView) video.findViewById(R.id.text_ders_notu)).getText().toString());
        video.findViewById(R.id.izleme_durumu).performClick();
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // A second click undoes the watched mark, and the undo is also stored.
        assertEquals(R.drawable.ic_izledim, shadowOf(video.findViewById(R.id.izleme_durumu).getBackground()).getCreatedFromResId());

        video.findViewById(R.id.ders_notu).performClick();
        Intent notes = shadowOf(video).getNextStartedActivity();
        assertEquals(DersNotuDetay.class.getName(), notes.getComponent().getClassName());
        assertEquals("trS4cVb7Nm2", notes.getStringExtra("videoLinki"));
        video.findViewById(R.id.test_coz).performClick();
        Intent test = shadowOf(video).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        // The test screen is told it was opened from a video, along with the same video id.
        assertEquals("video", test.getStringExtra("where"));
        assertEquals("trS4cVb7Nm2", test.getStringExtra("videoLinki"));
        // Starting the test also finishes the video screen.
        assertTrue(video.isFinishing());
    }

    // --- helpers ---

    private static Fragment frame(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Data lines of the stub's file of one kind whose first columns equal the given values. */
    private static List<String[]> stub(String kind, String... first) throws Exception {
        // Every call rereads the whole file and splits each line on tabs.
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/stubserver/stubdata.tsv"), StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            // Keeps lines whose column 0 is kind and whose next columns equal the given values;
            // for example, stub("reklam", "ana_sayfa") keeps lines starting reklam, ana_sayfa. A
            // line with too few columns makes subList throw.
            if (cols[0].equals(kind) && Arrays.asList(cols).subList(1, 1 + first.length).equals(Arrays.asList(first))) {
                found.add(cols);
            }
        }
        return found;
    }

    private static int teacherImage(MainActivity main, String teacher) {
        Resources res = main.getResources();
        TypedArray images = res.obtainTypedArray(R.array.hoca_resimleri);
        // hoca_isimleri and hoca_resimleri are read as parallel arrays: the name's index picks the
        // drawable.
        int image = images.getResourceId(Arrays.asList(res.getStringArray(R.array.hoca_isimleri)).indexOf(teacher), -1);
        // The TypedArray is recycled once its resource id has been read.
        images.recycle();
        return image;
    }

    /**
     * Waits until the image view shows the picture (loaded by Picasso) of the given drawable; Picasso hands
     * its results on after a 200 ms batch delay on the looper clock, so the clock is moved on meanwhile.
     */
    private static void awaitImage(View row, int id, final int drawable) throws Exception {
        final ImageView image = (ImageView) row.findViewById(id);
        TestApp.idleUntil(() -> {
            // Each round moves the looper clock on 200 ms, so delayed image deliveries come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The bitmap's source resource id identifies the picture, so the wrong teacher's image
            // fails the wait.
            return image.getDrawable() instanceof BitmapDrawable
                    && shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() == drawable;
        });
    }

    /** Four touches on the screen's gif_wb banner; returns the link the app then opens. */
    private static String bannerAd(final MainActivity main) throws Exception {
        // Two taps, the count at which a banner is expected to open its ad.
        touchBanner(main, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        final Intent[] opened = new Intent[1];
        // The read happens inside the condition, so the first intent seen is kept and the wait
        // ends.
        TestApp.idleUntil(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        return opened[0].getDataString();
    }

    private static void touchBanner(MainActivity main, int... actions) {
        View banner = frame(main).getView().findViewById(R.id.gif_wb);
        // Every event gets the same timestamp; only the action differs.
        long now = SystemClock.uptimeMillis();
        for (int action : actions) {
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        }
    }

    /**
     * Rows as "name=count" strings in cursor order; the helper opens and closes its own database
     * each call.
     */
    private static List<String> lessonRows(Context context) {
        LessonDatabase db = new LessonDatabase(context).open();
        Cursor rows = db.queryAll();
        List<String> found = new ArrayList<>();
        while (rows.moveToNext()) {
            found.add(rows.getString(rows.getColumnIndex("ders_adi")) + "=" + rows.getString(rows.getColumnIndex("video_sayisi")));
        }
        db.close();
        return found;
    }

    /** Waits for the lesson rows the first launch stores. */
    private static void awaitLessonRows(final MainActivity main, final int count) throws Exception {
        TestApp.idleUntil(() -> lessonRows(main).size() == count);
    }

    /** A first launch on a slow network: the lesson list is opened before the app's background tasks run. */
    private static RecyclerView lessonListOnSlowFirstLaunch() throws Exception {
        // Blocks background tasks so the list opens before any launch or count work has run.
        CountDownLatch network = TestApp.holdTasks(new CountDownLatch(1));
        final View list;
        try {
            list = openLessonList(TestApp.launch()).getView();
            // With nothing fetched yet, the list starts empty.
            assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        } finally {
            // Released in finally, so the queue never stays blocked.
            network.countDown();
        }
        // The cards come in as the counts are fetched, and the list shows them by itself.
        final RecyclerView cards = (RecyclerView) list.findViewById(R.id.recycler_view);
        // Waits for all four items and for at least one laid-out child, before awaitRows lays out
        // the rest.
        TestApp.idleUntil(() -> cards.getAdapter().getItemCount() == 4 && cards.getChildCount() > 0);
        return TestApp.awaitRows(list, R.id.recycler_view);
    }

    private static LessonListFragment openLessonList(MainActivity main) {
        // Goes through the home shortcut, so the frame must be the home screen; the cast fails if
        // the click opened anything else.
        frame(main).getView().findViewById(R.id.img_video_ders).performClick();
        TestApp.idle();
        return (LessonListFragment) frame(main);
    }

    /** Opens the lesson list from the home screen and taps the lesson's card. */
    private static LessonTabsFragment openLesson(MainActivity main, int lesson) throws Exception {
        // Reuses the list if it is already in the frame, as after popping the tabs.
        if (!(frame(main) instanceof LessonListFragment)) {
            openLessonList(main);
        }
        // Waits for the cards before tapping, since the card at this index must already exist.
        TestApp.awaitRows(frame(main).getView(), R.id.recycler_view).getChildAt(lesson).performClick();
        TestApp.idle();
        return (LessonTabsFragment) frame(main);
    }

    /**
     * Takes name and count pairs: "Matematik", "13" means card 0's background is the
     * ders_resimleri entry at Matematik's index in ders_isimleri and its count text is "13"; the
     * card count must be half the arguments.
     */
    private static void assertCards(RecyclerView cards, String... lessonAndCount) {
        TypedArray images = cards.getResources().obtainTypedArray(R.array.ders_resimleri);
        List<String> lessons = Arrays.asList(cards.getResources().getStringArray(R.array.ders_isimleri));
        assertEquals(lessonAndCount.length / 2, cards.getChildCount());
        for (int i = 0; i < cards.getChildCount(); i++) {
            int lesson = lessons.indexOf(lessonAndCount[2 * i]);
            assertEquals(images.getResourceId(lesson, -1), shadowOf(cards.getChildAt(i).getBackground()).getCreatedFromResId());
            assertEquals(lessonAndCount[2 * i + 1], text(cards.getChildAt(i), R.id.video_sayisi));
        }
        images.recycle();
    }

    private static RecyclerView playlistRows(LessonTabsFragment tabs) throws Exception {
        // The playlist is child fragment 0 of the tabs; announcements is child fragment 1.
        PlaylistFragment playlist = (PlaylistFragment) tabs.getChildFragmentManager().getFragments().get(0);
        return TestApp.awaitRows(playlist.getView(), R.id.recycler_view);
    }

    /** Selects the announcements tab and returns its fragment. */
    private static AnnouncementFragment announcements(LessonTabsFragment tabs) {
        ((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        TestApp.idle();
        ViewPager pager = (ViewPager) tabs.getView().findViewById(R.id.viewpager);
        // The announcements page must now be the pager's current item before its fragment is
        // taken.
        assertEquals(1, pager.getCurrentItem());
        return (AnnouncementFragment) tabs.getChildFragmentManager().getFragments().get(1);
    }

    /**
     * Reads the titles of the first count rows, which must already be laid out.
     */
    private static List<String> rowTitles(RecyclerView rows, int count) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add(text(rows.getChildAt(i), R.id.video_ismi));
        }
        return titles;
    }

    /** Taps the row's thumbnail and returns the VideoActivity intent it starts. */
    private static Intent thumbnailIntent(MainActivity main, RecyclerView rows, int row) {
        // A tap on the thumbnail, not on the whole row, starts the video screen.
        rows.getChildAt(row).findViewById(R.id.video_resmi).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        // The title shown in the row must travel to VideoActivity as the videoIsmi extra.
        assertEquals(text(rows.getChildAt(row), R.id.video_ismi), started.getStringExtra("videoIsmi"));
        return started;
    }
}
