/*
 * Drives the lesson-notes flow under Robolectric: the course list reached from the home screen, a
 * course's video notes, a note's detail page and the test opened from it. Each test starts from
 * launchSeeded, which launches MainActivity and waits until the lesson table holds four rows. The
 * test then walks the screens through the helpers at the bottom, which click views and wait
 * through TestApp until rows, dialogs or started intents appear. Results are checked both on
 * screen and in storage, with lesson rows read through LessonDatabase and video rows through
 * VideoDatabase. Tests that swap the static StringConstants.stringEight or apiUrl to make fetches
 * fail put the original back in a finally block, so later tests see the real value.
 */
package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import zalrivel.benimhocam.activity.DersNotuDetay;
import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.activity.TestActivity;
import zalrivel.benimhocam.activity.VideoActivity;
import zalrivel.benimhocam.database.LessonDatabase;
import zalrivel.benimhocam.database.VideoDatabase;
import zalrivel.benimhocam.fragments.CourseListFragment;
import zalrivel.benimhocam.fragments.HomeFragment2;
import zalrivel.benimhocam.fragments.LessonNotesFragment;
import zalrivel.benimhocam.utils.StringConstants;

/** Lesson notes: the course list, a course's video notes, a note's detail and the video's test. */
@RunWith(RobolectricTestRunner.class)
public class LessonNotesTest {

    @Before
    public void pointAtStub() {
        TestApp.startStub();
    }

    @Test
    public void courseListShowsStoredCountsGoesBackHomeOpensTheAdAndOpensTheTappedCourse() throws Exception {
        MainActivity main = launchSeeded();
        RecyclerView cards = openCourseList(main);
        assertEquals(4, cards.getChildCount());
        // A card reads video count, watched count and success, so 13 0 0 is the first course with
        // 13 videos, none watched and no success yet, as stored during launchSeeded.
        assertEquals("13 0 0", counts(cards.getChildAt(0)));
        assertEquals("4 0 0", counts(cards.getChildAt(1)));
        assertEquals("3 0 0", counts(cards.getChildAt(3)));

        // every fourth touch of the banner opens the home-page ad link
        View banner = shown(main).getView().findViewById(R.id.gif_wb);
        // Nothing is started before any of the four touches, so the first three open nothing and
        // only the fourth leads to the ad, which awaitStarted then waits for.
        for (int i = 0; i < 4; i++) {
            assertNull(shadowOf(main).peekNextStartedActivity());
            banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            TestApp.idle();
        }
        Intent ad = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, ad.getAction());
        assertEquals("http://127.0.0.1/reklam/ana_sayfa.html", ad.getDataString());
        // a scroll counts as its press and release, not as each move, so it fetches no ad alone
        int move = MotionEvent.ACTION_MOVE;
        // One DOWN, six MOVEs and one UP are eight events, more than the four touches that opened
        // the ad above, so counting each move would start another activity.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, move, move, move, move, move, move, MotionEvent.ACTION_UP}) {
            banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        // awaitTasks lets any background work these events started run out before the check that
        // nothing was opened.
        TestApp.awaitTasks();
        assertNull(shadowOf(main).peekNextStartedActivity());

        TestApp.pressBack(main);
        assertTrue(shown(main) instanceof HomeFragment2);

        // The list is opened again after going back, and the card references from before are not
        // reused.
        cards = openCourseList(main);
        cards.getChildAt(1).findViewById(R.id.ders_layout).performClick();
        TestApp.idle();
        Fragment notes = shown(main);
        assertTrue(notes instanceof LessonNotesFragment);
        // Card 1 is Türkçe; its fragment gets the course name and its playlist id as the arguments
        // dersin_adi and playlistID.
        assertEquals("Türkçe", notes.getArguments().getString("dersin_adi"));
        assertEquals("PLturkce02", notes.getArguments().getString("playlistID"));
        // The test ends only once the notes list has rows.
        TestApp.awaitRows(notes.getView(), R.id.recycler_view);
    }

    @Test
    public void courseListFetchesCoursesWithoutRowsStoresThemAndStoresBilinmiyorWhenTheFetchFails() throws Exception {
        MainActivity main = launchSeeded();
        // The original value is kept so the finally block can restore it for the steps and tests
        // after this one.
        String playlistItems = StringConstants.stringEight;
        try {
            // no rows yet and the playlist API failing (a bad page token answers 400)
            deleteLessonRows(main);
            // The token is appended to the request prefix, so every course's count request carries
            // it.
            StringConstants.stringEight = playlistItems + "pageToken=bad&";
            RecyclerView cards = openCourseList(main);
            for (int i = 0; i < 4; i++) {
                // A failed count shows as bilinmiyor with 0 watched and 0 success on all four
                // cards, and is stored the same way in card order.
                assertEquals("bilinmiyor 0 0", counts(cards.getChildAt(i)));
            }
            assertEquals(Arrays.asList("Matematik bilinmiyor 0 0", "Türkçe bilinmiyor 0 0", "Tarih bilinmiyor 0 0",
                    "Coğrafya bilinmiyor 0 0"), lessonRows(main));
        } finally {
            StringConstants.stringEight = playlistItems;
        }
        // Going home makes openCourseList below go through the home button again, giving a fresh
        // list.
        TestApp.pressBack(main);

        // no rows yet, the API answering: each card gets its own course's count and picture
        deleteLessonRows(main);
        RecyclerView cards = openCourseList(main);
        assertEquals("13 0 0", counts(cards.getChildAt(0)));
        assertEquals("4 0 0", counts(cards.getChildAt(1)));
        assertEquals("3 0 0", counts(cards.getChildAt(2)));
        // Entry i of ders_not_resimleri pairs with card i, so a picture on the wrong card fails
        // here; -1 is only the default when an entry holds no resource.
        TypedArray pictures = main.getResources().obtainTypedArray(R.array.ders_not_resimleri);
        for (int i = 0; i < 4; i++) {
            assertEquals(pictures.getResourceId(i, -1),
                    shadowOf(cards.getChildAt(i).findViewById(R.id.ders_layout).getBackground()).getCreatedFromResId());
        }
        // The fetched counts are stored in the same course order the cards show, including
        // Coğrafya's 3, which the card text checks above leave out.
        assertEquals(Arrays.asList("Matematik 13 0 0", "Türkçe 4 0 0", "Tarih 3 0 0", "Coğrafya 3 0 0"), lessonRows(main));
        cards.getChildAt(3).findViewById(R.id.ders_layout).performClick();
        TestApp.idle();
        assertEquals("Coğrafya", shown(main).getArguments().getString("dersin_adi"));
        TestApp.awaitRows(shown(main).getView(), R.id.recycler_view);
    }

    @Test
    public void videoNotesShowStoredAndFetchedVideosTenAPageOpenANoteWriteTheCourseAndGoBack() throws Exception {
        MainActivity main = launchSeeded();
        // as a failed first count leaves it
        LessonDatabase lessons = new LessonDatabase(main).open();
        // Matematik's stored count is set to bilinmiyor, and the notes screen must still list its
        // videos and later store the real count, 13, as checked below.
        lessons.updateVideoCount("Matematik", "bilinmiyor");
        lessons.close();

        RecyclerView rows = openNotes(main, 0);
        // Eleven children are the ten notes of the first page plus the load card at index 10,
        // which shows its LoadCard and hides AnaCard.
        assertEquals(11, rows.getChildCount());
        assertEquals("Sayılar ve Basamak Kavramı", noteTitle(rows.getChildAt(0)));
        // A video with no test result shows 0.
        assertEquals("0", ((TextView) rows.getChildAt(0).findViewById(R.id.basari_orani)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(10).findViewById(R.id.LoadCard).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(10).findViewById(R.id.AnaCard).getVisibility());
        final ImageView readMark = (ImageView) rows.getChildAt(0).findViewById(R.id.okunma_durumu);
        final ImageView teacher = (ImageView) rows.getChildAt(0).findViewById(R.id.hoca_resmi);
        // idleUntil repeats the check, so the clock moves 250 ms on each try until both drawables
        // are set.
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // the image loader hands its results over after a short delay
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return readMark.getDrawable() != null && teacher.getDrawable() != null;
            }
        });
        // The bitmaps are identified by the resource they were decoded from: yazi_okunmadi for
        // this row's read mark, hoca_1 for its teacher picture.
        assertEquals(R.drawable.yazi_okunmadi, shadowOf(((BitmapDrawable) readMark.getDrawable()).getBitmap()).getCreatedFromResId());
        assertEquals(R.drawable.hoca_1, shadowOf(((BitmapDrawable) teacher.getDrawable()).getBitmap()).getCreatedFromResId());

        rows = TestApp.awaitRows(shown(main).getView(), R.id.recycler_view);
        // The load card fetches the next page; rows is looked up again afterwards instead of
        // reusing the old reference.
        rows.getChildAt(10).findViewById(R.id.LoadCard).performClick();
        rows = TestApp.awaitRows(shown(main).getView(), R.id.recycler_view);
        // Twelve notes and no load card: the course count is 13, and the entry titled Deleted
        // video is left out both on screen and in the video table.
        assertEquals(12, rows.getChildCount());
        for (int i = 0; i < 12; i++) {
            assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.AnaCard).getVisibility());
            assertFalse(noteTitle(rows.getChildAt(i)).equals("Deleted video"));
        }
        assertEquals(12, videoRowCount(main, "Matematik"));
        // The course keeps the playlist total 13, replacing bilinmiyor, not the 12 stored rows.
        assertEquals("Matematik 13 0 0", lessonRows(main).get(0));

        // Tapping row 1 starts DersNotuDetay with that video's title and id as the extras
        // videoIsmi and videoLinki.
        rows.getChildAt(1).findViewById(R.id.AnaCard).performClick();
        Intent note = shadowOf(main).getNextStartedActivity();
        assertEquals(DersNotuDetay.class.getName(), note.getComponent().getClassName());
        assertEquals("Bölünebilme Kuralları", note.getStringExtra("videoIsmi"));
        assertEquals("mtB8wZc2Rn4", note.getStringExtra("videoLinki"));

        // Back from the notes fragment returns to the course list, not to home.
        TestApp.pressBack(main);
        assertTrue(shown(main) instanceof CourseListFragment);

        // a test result stored for one video: shown on its row, averaged into the course
        VideoDatabase videos = new VideoDatabase(main).open();
        // A rate of 60 on one of Matematik's 12 stored videos averages to 60 / 12 = 5 for the
        // course, expected on the lesson row and on the course card.
        videos.updateSuccessRate("mtB8wZc2Rn4", "60");
        videos.close();
        rows = openNotes(main, 0);
        // The row for that video shows its stored 60, and the video table still holds 12 rows, so
        // reopening adds no duplicates.
        assertEquals("60", ((TextView) rows.getChildAt(1).findViewById(R.id.basari_orani)).getText().toString());
        assertEquals(12, videoRowCount(main, "Matematik"));
        assertEquals("Matematik 13 0 5", lessonRows(main).get(0));
        TestApp.pressBack(main);
        assertEquals("13 0 5", counts(TestApp.awaitRows(shown(main).getView(), R.id.recycler_view).getChildAt(0)));
    }

    /** Offline: the warning, and the course keeps its stored count and success. */
    @Test
    public void videoNotesOfflineWarnAndKeepTheCoursesStoredCountAndSuccess() throws Exception {
        MainActivity main = launchSeeded();
        VideoDatabase videos = new VideoDatabase(main).open();
        // One stored video with success 60 and the course's success of 60 are the values an
        // offline open must leave alone.
        videos.insertVideo("Matematik", "mtK3aQx7Lp0", "Sayılar ve Basamak Kavramı", "", "60", "izlenmedi", "okunmadi");
        videos.close();
        LessonDatabase lessons = new LessonDatabase(main).open();
        lessons.updateSuccessRate("Matematik", "60");
        lessons.close();
        RecyclerView cards = openCourseList(main);
        String playlistItems = StringConstants.stringEight;
        // unreachableBase makes playlist requests go to an address that does not answer, so the
        // notes fetch fails as it would with no connection.
        StringConstants.stringEight = TestApp.unreachableBase() + "youtube/v3/playlistItems?part=snippet&";
        try {
            cards.getChildAt(0).findViewById(R.id.ders_layout).performClick();
            // awaitLoaded runs inside try, so the static field is restored even if the wait
            // throws.
            awaitLoaded(main);
        } finally {
            StringConstants.stringEight = playlistItems;
        }
        assertEquals("İnternet bağlantınızı kontrol ediniz.", ShadowToast.getTextOfLatestToast());
        // Count 13 from the first launch and the seeded 60 stay as they were after the failed
        // open.
        assertEquals("Matematik 13 0 60", lessonRows(main).get(0));
    }

    /** A later page failing ends the loading: the page that came, and the warning. */
    @Test
    public void videoNotesShowTheFetchedPageAndWarnWhenALaterPageFails() throws Exception {
        final MainActivity main = launchSeeded();
        RecyclerView cards = openCourseList(main);
        CountDownLatch firstPage = new CountDownLatch(1), laterPages = new CountDownLatch(1);
        String playlistItems = StringConstants.stringEight;
        try {
            // The first latch holds background tasks started by the click until it counts down, so
            // the first page cannot arrive before the second latch is in place.
            TestApp.holdTasks(firstPage);
            cards.getChildAt(0).findViewById(R.id.ders_layout).performClick();
            TestApp.idle();
            TestApp.holdTasks(laterPages);
            firstPage.countDown();
            // Five stored Matematik rows mark the first page as saved; the request address is
            // changed only after that.
            TestApp.idleUntil(() -> videoRowCount(main, "Matematik") == 5);
            // The address changes while later pages are still held back, so the next page request
            // goes to the unreachable base.
            StringConstants.stringEight = TestApp.unreachableBase() + "youtube/v3/playlistItems?part=snippet&";
            laterPages.countDown();
            awaitLoaded(main);
        } finally {
            // Counting down again here frees held tasks if an assertion threw earlier; a countDown
            // on a latch already at zero does nothing.
            firstPage.countDown();
            laterPages.countDown();
            StringConstants.stringEight = playlistItems;
        }
        assertEquals("İnternet bağlantınızı kontrol ediniz.", ShadowToast.getTextOfLatestToast());
        // Five children are left in the list, the page that arrived before the failure.
        assertEquals(5, TestApp.awaitRows(shown(main).getView(), R.id.recycler_view).getChildCount());
    }

    @Test
    public void noteDetailShowsEditsSavesTheNoteAndOpensTheTest() throws Exception {
        // Row 1 of Matematik's notes, Bölünebilme Kuralları, gives the intent that both detail
        // builds below reuse.
        Intent intent = noteIntent(launchSeeded(), 1);
        DersNotuDetay detail = Robolectric.buildActivity(DersNotuDetay.class, intent).setup().get();
        TextView shownNote = (TextView) detail.findViewById(R.id.text_ders_notu);
        EditText editor = (EditText) detail.findViewById(R.id.video_notu);
        assertEquals("Bölünebilme Kuralları", ((TextView) detail.findViewById(R.id.ders_ismi)).getText().toString());
        // With no saved note, the text shows the ders_notu_duzenle prompt and the editor stays
        // hidden.
        assertEquals(detail.getString(R.string.ders_notu_duzenle), shownNote.getText().toString());
        assertEquals(View.GONE, editor.getVisibility());

        // duzenle swaps the shown text for the editor; img_kaydet saves, shows the toast and swaps
        // back.
        detail.findViewById(R.id.duzenle).performClick();
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(View.GONE, shownNote.getVisibility());
        editor.setText("3 ile bölünebilme: rakamlar toplamı");
        detail.findViewById(R.id.img_kaydet).performClick();
        assertEquals("Notunuz Kaydedildi", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shownNote.getVisibility());

        // A new activity built from the same intent shows the saved note, so the note was stored,
        // not only kept in the old view.
        detail = Robolectric.buildActivity(DersNotuDetay.class, intent).setup().get();
        assertEquals("3 ile bölünebilme: rakamlar toplamı", ((TextView) detail.findViewById(R.id.text_ders_notu)).getText().toString());

        // test_coz finishes the detail page and starts TestActivity with the video's id and title
        // and where set to ders, which sends the test back to the note when it ends.
        detail.findViewById(R.id.test_coz).performClick();
        assertTrue(detail.isFinishing());
        Intent test = shadowOf(detail).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("mtB8wZc2Rn4", test.getStringExtra("videoLinki"));
        assertEquals("Bölünebilme Kuralları", test.getStringExtra("videoIsmi"));
        assertEquals("ders", test.getStringExtra("where"));
    }

    @Test
    public void testMarksAnswersShowsSolutionsScoresStoresThePercentAndReturnsToTheNote() throws Exception {
        MainActivity main = launchSeeded();
        // Row 0 of Matematik's notes is video mtK3aQx7Lp0, whose stored rate is checked at the
        // end.
        DersNotuDetay detail = Robolectric.buildActivity(DersNotuDetay.class, noteIntent(main, 0)).setup().get();
        detail.findViewById(R.id.test_coz).performClick();
        final TestActivity test = Robolectric.buildActivity(TestActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        final TextView question = (TextView) test.findViewById(R.id.soru_text);
        // The questions arrive after the activity is set up, so the test waits for the first
        // question text.
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return question.getText().length() > 0;
            }
        });
        // The question text is prefixed with its number and the total, 1/3, and a newline.
        assertEquals("1/3:\nÜç basamaklı en büyük doğal sayı kaçtır?", question.getText().toString());
        assertEquals("999", ((TextView) test.findViewById(R.id.text_d)).getText().toString());

        // a wrong choice, tapped twice within the delay and counted once: marked, then after a second wrong and right coloured
        test.findViewById(R.id.btn_a).performClick();
        // answer advances one second, past the delay, after which the chosen button turns
        // colorYanlis and the right one, d, colorDogru.
        answer(test, R.id.btn_a);
        assertEquals(color(test, R.color.colorYanlis), background(test, R.id.btn_a));
        assertEquals(color(test, R.color.colorDogru), background(test, R.id.btn_d));
        test.findViewById(R.id.cozumu_gor).performClick();
        assertEquals(View.VISIBLE, test.findViewById(R.id.cozum_layout).getVisibility());
        assertEquals("Üç basamaklı en büyük sayı, her basamağı 9 olan 999 sayısıdır.",
                ((TextView) test.findViewById(R.id.cozum_text)).getText().toString());

        // an image question, answered right
        test.findViewById(R.id.siradaki_soru).performClick();
        assertEquals(View.VISIBLE, test.findViewById(R.id.soru_image).getVisibility());
        // An image question shows soru_image and hides the scrollable text view scView.
        assertEquals(View.GONE, test.findViewById(R.id.scView).getVisibility());
        // Moving to the next question resets button a to colorPrimary.
        assertEquals(color(test, R.color.colorPrimary), background(test, R.id.btn_a));
        answer(test, R.id.btn_c);
        assertEquals(color(test, R.color.colorDogru), background(test, R.id.btn_c));
        test.findViewById(R.id.cozumu_gor).performClick();
        // This question's solution is an image, so the solution text is empty and cozum_image is
        // shown.
        assertEquals("", ((TextView) test.findViewById(R.id.cozum_text)).getText().toString());
        assertEquals(View.VISIBLE, test.findViewById(R.id.cozum_image).getVisibility());

        // a text question without a solution
        test.findViewById(R.id.siradaki_soru).performClick();
        // The 3/3 prefix shows the counter moved with each next.
        assertTrue(question.getText().toString().startsWith("3/3:\n"));
        answer(test, R.id.btn_a);
        test.findViewById(R.id.cozumu_gor).performClick();
        // A question without a solution shows the cozum_yok text.
        assertEquals(test.getString(R.string.cozum_yok), ((TextView) test.findViewById(R.id.cozum_text)).getText().toString());

        // Next after the last question opens the result dialog: 2 right of 3 gives 66, the
        // fraction of 66.67 dropped, and the same 66 is stored as the video's rate.
        test.findViewById(R.id.siradaki_soru).performClick();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Doğru sayınız: 2\nYanlış sayınız: 1\nKonu başarınız: %66", shadowOf(result).getMessage().toString());
        assertEquals("66", videoRate(main, "mtK3aQx7Lp0"));
        // Confirming with where set to ders starts DersNotuDetay for the same video and finishes
        // the test.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent back = shadowOf(test).getNextStartedActivity();
        assertEquals(DersNotuDetay.class.getName(), back.getComponent().getClassName());
        assertEquals("mtK3aQx7Lp0", back.getStringExtra("videoLinki"));
        assertTrue(test.isFinishing());
    }

    @Test
    public void testWithoutQuestionsShowsTestYokAndBackAsksFirstThenReturnsWhereTheTestWasOpened() throws Exception {
        // a video with no test, opened from the video screen
        TestActivity test = openTest("mtH5eYv9Ts1");
        assertEquals(test.getString(R.string.test_yok), ((TextView) test.findViewById(R.id.soru_text)).getText().toString());
        // With no questions, test_yok is both the question text and the message of the dialog
        // shown.
        assertEquals(test.getString(R.string.test_yok), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        test.onBackPressed();
        confirm("Çıkmak istediğinize emin misiniz?");
        assertTrue(test.isFinishing());

        // back during a test: asked first, then the result, then back to the video screen
        test = openTest("mtB8wZc2Rn4");
        test.onBackPressed();
        confirm("Çıkmak istediğinize emin misiniz?");
        // During a running test, confirming the exit shows the result dialog instead of finishing;
        // with nothing answered it reads 0 right, 0 wrong and %0.
        assertFalse(test.isFinishing());
        confirm("Doğru sayınız: 0\nYanlış sayınız: 0\nKonu başarınız: %0");
        // With where set to video, the test returns to VideoActivity, passing back the video id
        // and the note text it was given.
        Intent back = shadowOf(test).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("mtB8wZc2Rn4", back.getStringExtra("videoLinki"));
        assertEquals("not", back.getStringExtra("videoNotu"));
        assertTrue(test.isFinishing());

        // a reply that is no JSON shows test yok, not the test loaded before
        String api = StringConstants.apiUrl;
        // Only api.php is replaced in the address, so the request goes to yok.php on the same
        // host, and the finally block puts the static field back.
        StringConstants.apiUrl = api.replace("api.php", "yok.php");
        try {
            test = openTest("mtK3aQx7Lp0");
            assertEquals(test.getString(R.string.test_yok), ((TextView) test.findViewById(R.id.soru_text)).getText().toString());
        } finally {
            StringConstants.apiUrl = api;
        }
    }

    // ---- helpers ----

    private static MainActivity launchSeeded() throws Exception {
        // a finger on the screen, as on a phone: clickable cards then take no key focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The launch runs in touch mode, as set just above.
        final MainActivity main = TestApp.launch();
        // the first launch stores each course's video count
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Four lesson rows means the counts of all four courses have been stored.
                return lessonRows(main).size() == 4;
            }
        });
        return main;
    }

    /**
     * Peeks without taking until an intent is queued, then takes it, so the next get returns the
     * one started after it.
     */
    private static Intent awaitStarted(final Activity activity) throws Exception {
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The notes of the course on card {@code card}: its rows once they are there. */
    private static RecyclerView openNotes(MainActivity main, int card) throws Exception {
        // openCourseList keeps the list when it is already shown, so openNotes works from home and
        // after going back from a course's notes.
        openCourseList(main).getChildAt(card).findViewById(R.id.ders_layout).performClick();
        TestApp.idle();
        assertTrue(shown(main) instanceof LessonNotesFragment);
        return TestApp.awaitRows(shown(main).getView(), R.id.recycler_view);
    }

    /** What a tap on row {@code row} of the first course's notes opens. */
    private static Intent noteIntent(MainActivity main, int row) throws Exception {
        // The intent is taken off the queue, so a later getNextStartedActivity sees only what
        // starts afterwards.
        openNotes(main, 0).getChildAt(row).findViewById(R.id.AnaCard).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The test as the video screen opens it. */
    private static TestActivity openTest(String videoId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class);
        intent.putExtra("videoIsmi", "video");
        intent.putExtra("videoLinki", videoId);
        intent.putExtra("videoNotu", "not");
        intent.putExtra("where", "video");
        final TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        // Question text is set both for a loaded test and for test_yok, so this wait ends in
        // either case.
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) test.findViewById(R.id.soru_text)).getText().length() > 0;
            }
        });
        return test;
    }

    /**
     * Checks the colorSecim highlight right after the click, then moves the main looper on one
     * second so the delayed marking runs.
     */
    private static void answer(TestActivity test, int button) {
        test.findViewById(button).performClick();
        assertEquals(color(test, R.color.colorSecim), background(test, button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Checks the message of the newest dialog, presses its positive button and idles so whatever
     * the button starts has run.
     */
    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static int color(Activity activity, int colorId) {
        return activity.getResources().getColor(colorId);
    }

    private static int background(Activity activity, int viewId) {
        // Expects the button background to be a ColorDrawable; any other drawable throws a
        // ClassCastException here.
        return ((ColorDrawable) activity.findViewById(viewId).getBackground()).getColor();
    }

    private static String noteTitle(View row) {
        return ((TextView) row.findViewById(R.id.ders_notu_ismi)).getText().toString();
    }

    /**
     * Opens the lesson database file by name and empties its table directly, without
     * LessonDatabase, so the next course list finds no rows.
     */
    private static void deleteLessonRows(MainActivity main) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("DBilgileriBenimHocam").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        db.delete("DBilgileriTableBenimHocam", null, null);
        db.close();
    }

    private static int videoRowCount(MainActivity main, String course) {
        VideoDatabase db = new VideoDatabase(main).open();
        // The count is the number of rows in the cursor returned for the course.
        int count = db.queryByLesson(course).getCount();
        db.close();
        return count;
    }

    private static String videoRate(MainActivity main, String videoId) {
        VideoDatabase db = new VideoDatabase(main).open();
        Cursor c = db.queryByLink(videoId);
        // The cursor is read where queryByLink leaves it, with no move beforehand, so the value
        // comes from the row it points at.
        String rate = c.getString(c.getColumnIndex("basari_orani"));
        db.close();
        return rate;
    }

    /** Waits until the shown video notes' progress circle is gone. */
    private static void awaitLoaded(final MainActivity main) throws Exception {
        // The progress circle goes away both when a page arrives and when the fetch fails, so both
        // failure tests wait on it.
        TestApp.idleUntil(() -> shown(main).getView().findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private static Fragment shown(MainActivity main) {
        // Returns whatever fragment sits in the frame container now, so callers call it again
        // after each screen change.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Home screen's lesson-notes button, then the four course cards once the list shows them. */
    private static RecyclerView openCourseList(MainActivity main) throws Exception {
        // The home button is clicked only when the list is not already shown, so callers may be on
        // home or on the list.
        if (!(shown(main) instanceof CourseListFragment)) {
            shown(main).getView().findViewById(R.id.img_ders_notu).performClick();
            TestApp.idle();
        }
        assertTrue(shown(main) instanceof CourseListFragment);
        final RecyclerView cards = (RecyclerView) shown(main).getView().findViewById(R.id.recycler_view);
        TestApp.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for all four adapter items and at least one laid-out child before handing
                // back the rows.
                return cards.getAdapter().getItemCount() == 4 && cards.getChildCount() > 0;
            }
        });
        return TestApp.awaitRows(shown(main).getView(), R.id.recycler_view);
    }

    private static String counts(View card) {
        return ((TextView) card.findViewById(R.id.video_sayisi)).getText() + " "
                + ((TextView) card.findViewById(R.id.izlenen_video_sayisi)).getText() + " "
                + ((TextView) card.findViewById(R.id.basari_orani)).getText();
    }

    /** The lesson table as "name video-count watched success" lines, in row order. */
    private static List<String> lessonRows(MainActivity main) {
        LessonDatabase db = new LessonDatabase(main);
        db.open();
        Cursor c = db.queryAll();
        List<String> rows = new ArrayList<>();
        // Rows come in table order, which the tests expect to be Matematik, Türkçe, Tarih,
        // Coğrafya.
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("ders_adi")) + " " + c.getString(c.getColumnIndex("video_sayisi"))
                    + " " + c.getString(c.getColumnIndex("izlenme_sayisi")) + " " + c.getString(c.getColumnIndex("basari_orani")));
        }
        db.close();
        return rows;
    }
}
