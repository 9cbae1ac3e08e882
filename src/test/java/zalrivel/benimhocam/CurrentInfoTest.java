/*
 * Robolectric tests drive the current-info screens of MainActivity against a stub server and take
 * the expected infos straight from stubs/stubserver/stubdata.tsv. Each test starts from the
 * category menu opened in the @Before method, then taps views of the fragment in R.id.frame and
 * checks toasts, started intents, database rows and the guncelSayacBH preference. The helpers
 * shown, view, text and click always look inside the current fragment, and click idles the main
 * looper after each tap, so an assertion sees the state after that tap's work has run. Database
 * checks open CurrentInfoDatabase or CardsDatabase directly and close them again.
 */
package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.database.CardsDatabase;
import zalrivel.benimhocam.database.CurrentInfoDatabase;
import zalrivel.benimhocam.fragments.CategoryMenuFragment;
import zalrivel.benimhocam.fragments.HomeFragment2;
import zalrivel.benimhocam.fragments.InfoFragment;
import zalrivel.benimhocam.fragments.InfoFragment2;
import zalrivel.benimhocam.utils.AppUtils;

/** Current info: the category menu, browsing a category's infos, cards, share, reload, and my cards. */
@RunWith(RobolectricTestRunner.class)
public class CurrentInfoTest {

    /**
     * A freshly launched activity for each test.
     */
    private MainActivity main;

    @Before
    public void openMenuFromHome() {
        // The stub is started before the launch so that the app's requests reach it.
        TestApp.startStub();
        main = TestApp.launch();
        assertTrue(shown() instanceof HomeFragment2);
        click(R.id.img_guncel_bilgiler);
        assertTrue(shown() instanceof CategoryMenuFragment);
        assertEquals("Güncel Bilgiler", main.getSupportActionBar().getTitle());
    }

    @Test
    public void categoriesDownloadOnceOpenStoredAtOnceAndOfferCardsAndMail() throws Exception {
        // No card is stored yet, so a toast appears instead of a screen.
        click(R.id.img_kartlarim);
        assertEquals("Henüz Kart Eklemediniz.", ShadowToast.getTextOfLatestToast());

        click(R.id.img_guncel_gonder);
        // The send button starts a chooser that wraps a mailto SENDTO intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // A category the stub has nothing for: the download stores nothing and a toast says so.
        click(R.id.img_yds);
        // The download runs in the background, so the test polls until the toast appears.
        TestApp.idleUntil(() -> main.getString(R.string.kart_yok).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof CategoryMenuFragment);

        // A category with nothing stored is downloaded under a progress dialog, stored, then shown.
        view(R.id.img_tarih).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof MaterialDialog && progress.isShowing());
        TestApp.idleUntil(() -> shown() instanceof InfoFragment);
        // The dialog is dismissed once the infos are stored and shown.
        assertFalse(progress.isShowing());
        assertEquals("tarih", shown().getArguments().getString("kategori_adi"));
        // Every stub line of the category is stored, one row each.
        assertEquals(stubInfos("tarih").size(), storedInfos("tarih"));

        // A stored category opens at once, without a download.
        TestApp.pressBack(main);
        assertTrue(shown() instanceof CategoryMenuFragment);
        click(R.id.img_tarih);
        assertTrue(shown() instanceof InfoFragment);
        // The latest dialog is still the earlier one, which shows that no new progress dialog and
        // so no download took place.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(stubInfos("tarih").size(), storedInfos("tarih"));

        TestApp.pressBack(main);
        CardsDatabase cards = new CardsDatabase(main).open();
        // One stored card is enough for my cards to open InfoFragment2 instead of the toast.
        cards.insertCard("Kart", "Zeynep Kaya", "resimsiz");
        cards.close();
        click(R.id.img_kartlarim);
        assertTrue(shown() instanceof InfoFragment2);

        TestApp.pressBack(main);
        // Two backs: from my cards to the menu, then from the menu to home.
        TestApp.pressBack(main);
        assertTrue(shown() instanceof HomeFragment2);
    }

    @Test
    public void browsingShowsEveryInfoOfTheCategoryWrapsAroundAndCountsSteps() throws Exception {
        openCategory(R.id.img_genel_kultur);
        List<String> expected = stubInfos("genel_kultur");
        String first = current();
        List<String> seen = new ArrayList<>();
        // Exactly size() next taps visit each info once; the set comparison checks that all of
        // them were reached without checking their order.
        for (int i = 0; i < expected.size(); i++) {
            seen.add(current());
            click(R.id.img_siradaki);
        }
        assertEquals(new HashSet<>(expected), new HashSet<>(seen));
        // After size() steps the display has wrapped back to the first info.
        assertEquals(first, current());
        // Previous from the first info goes to the last one seen.
        click(R.id.img_onceki);
        assertEquals(seen.get(expected.size() - 1), current());
        // Each next or previous tap adds one to the counter: size() next taps plus one previous
        // tap, so 3 infos would give "4".
        assertEquals(String.valueOf(expected.size() + 1), AppUtils.getPreference("guncelSayacBH", main));

        // The 75th step loads an interstitial and starts the count again.
        AppUtils.setPreference("guncelSayacBH", "73", main);
        // Cleared so that a non-null value afterwards proves a load happened in this step.
        AppUtils.interstitialAd = null;
        // 73 becomes 74 here with no ad; the next tap reaches 75, loads the ad and writes "0".
        click(R.id.img_siradaki);
        assertNull(AppUtils.interstitialAd);
        click(R.id.img_siradaki);
        assertNotNull(AppUtils.interstitialAd);
        assertEquals("0", AppUtils.getPreference("guncelSayacBH", main));

        TestApp.pressBack(main);
        assertTrue(shown() instanceof CategoryMenuFragment);
    }

    @Test
    public void infoIsSavedAsCardRemovedSharedAndReloaded() throws Exception {
        // One info of the category is already known: the category opens with it alone.
        String[] known = stubInfo("cografya", 0);
        CurrentInfoDatabase infos = new CurrentInfoDatabase(main).open();
        infos.insertInfo(known[4], known[2], "cografya", known[3]);
        infos.close();
        // With one info already stored the category opens at once, showing only that info.
        click(R.id.img_cografya);
        assertTrue(shown() instanceof InfoFragment);
        assertEquals(known[4], text(R.id.text_guncel_bilgiler));

        // Adding and then removing a card swaps which of the two card buttons is visible, and the
        // database holds the text once and then not at all.
        click(R.id.img_kartlarima_ekle);
        assertEquals(main.getString(R.string.kart_eklendi), ShadowToast.getTextOfLatestToast());
        assertEquals(1, cardCount(known[4]));
        assertEquals(View.GONE, view(R.id.img_kartlarima_ekle).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.img_kartlarimdan_cikar).getVisibility());
        click(R.id.img_kartlarimdan_cikar);
        assertEquals(main.getString(R.string.kart_cikarildi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, cardCount(known[4]));
        assertEquals(View.VISIBLE, view(R.id.img_kartlarima_ekle).getVisibility());
        assertEquals(View.GONE, view(R.id.img_kartlarimdan_cikar).getVisibility());

        click(R.id.img_share);
        // The share chooser's inner text holds both the info and the store link.
        String shared = shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains(known[4]) && shared.contains(main.getString(R.string.play_url)));

        // Reload stores only the infos not yet known.
        click(R.id.img_reload);
        // The reload is asynchronous, so the test waits for the guncellendi toast.
        TestApp.idleUntil(() -> main.getString(R.string.guncellendi).equals(ShadowToast.getTextOfLatestToast()));
        // The stored count equals the stub's count, so the info already known was not stored
        // twice.
        assertEquals(stubInfos("cografya").size(), storedInfos("cografya"));
    }

    @Test
    public void myCardsBrowseRemoveShareAndCountSteps() throws Exception {
        CardsDatabase cards = new CardsDatabase(main).open();
        // Three cards from the first three tarih infos, in stub order.
        for (int i = 0; i < 3; i++) {
            String[] info = stubInfo("tarih", i);
            cards.insertCard(info[4], info[2], info[3]);
        }
        cards.close();
        click(R.id.img_kartlarim);
        assertTrue(shown() instanceof InfoFragment2);
        List<String> expected = stubInfos("tarih");
        // Cards show in insertion order, and previous from the first card wraps to the third.
        assertEquals(expected.get(0), current());
        click(R.id.img_siradaki);
        assertEquals(expected.get(1), current());
        click(R.id.img_onceki);
        click(R.id.img_onceki);
        assertEquals(expected.get(2), current());
        click(R.id.img_siradaki);
        assertEquals(expected.get(0), current());

        click(R.id.img_share);
        String shared = shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains(stubInfo("tarih", 0)[4]) && shared.contains(main.getString(R.string.play_url)));

        // The 20th step loads an interstitial and starts the count again.
        assertEquals("4", AppUtils.getPreference("guncelSayacBH", main));
        // 18 becomes 19 on next with no ad; previous then reaches 20, so both directions count
        // towards the interstitial.
        AppUtils.setPreference("guncelSayacBH", "18", main);
        AppUtils.interstitialAd = null;
        click(R.id.img_siradaki);
        assertNull(AppUtils.interstitialAd);
        click(R.id.img_onceki);
        assertNotNull(AppUtils.interstitialAd);
        assertEquals("0", AppUtils.getPreference("guncelSayacBH", main));

        // Removing the current card (the first, after next then previous) shows the following
        // card.
        click(R.id.img_kartlarimdan_cikar);
        assertEquals(main.getString(R.string.kart_cikarildi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, cardCount(stubInfo("tarih", 0)[4]));
        assertEquals(expected.get(1), current());
        click(R.id.img_kartlarimdan_cikar);
        click(R.id.img_kartlarimdan_cikar);
        // With the last card removed, a hint text is shown in the text view, and share and remove
        // are hidden.
        assertEquals(main.getString(R.string.kart_ekleyebilirsiniz), text(R.id.text_guncel_bilgiler));
        assertEquals(View.VISIBLE, view(R.id.guncel_scroll).getVisibility());
        assertTrue(view(R.id.img_share).getVisibility() != View.VISIBLE
                && view(R.id.img_kartlarimdan_cikar).getVisibility() != View.VISIBLE);
        assertTrue(new CardsDatabase(main).open().isEmpty());
    }

    @Test
    public void cardsOfAVersionOneDatabaseShowAsTextAfterTheUpgrade() {
        main.deleteDatabase("KartlarimDbBenimHocam");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(main.getDatabasePath("KartlarimDbBenimHocam"), null);
        v1.execSQL("create table KartlarimTableBenimHocam (id integer primary key autoincrement, "
                + "bilgi_adi text not null, ekleyen_hoca text not null)");
        ContentValues card = new ContentValues();
        card.put("bilgi_adi", "Eski kart");
        card.put("ekleyen_hoca", "Ali Demir");
        v1.insert("KartlarimTableBenimHocam", null, card);
        v1.setVersion(1);
        v1.close();
        click(R.id.img_kartlarim);
        assertEquals("Eski kart | Ali Demir", current());
    }

    private Fragment shown() {
        // Runs a just-committed replace so the frame holds the new fragment.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Lets the tap's posted work, and any short background work, finish before the next
        // assertion.
        TestApp.idle();
    }

    private void openCategory(int button) throws Exception {
        click(button);
        // Opening a category may download first, so the test waits for the info screen.
        TestApp.idleUntil(() -> shown() instanceof InfoFragment);
    }

    /** What the screen shows: the text info or the image, with the adding teacher. */
    private String current() {
        // The text and the image view are checked to be mutually exclusive, so a screen showing
        // both fails the test.
        String teacher = text(R.id.text_ekleyen_hoca);
        if (view(R.id.guncel_scroll).getVisibility() == View.VISIBLE) {
            assertEquals(View.GONE, view(R.id.img_guncel_bilgiler).getVisibility());
            return text(R.id.text_guncel_bilgiler) + " | " + teacher;
        }
        assertEquals(View.VISIBLE, view(R.id.img_guncel_bilgiler).getVisibility());
        return "image | " + teacher;
    }

    /** The stub's infos of a category in file order, as current() shows them. */
    private static List<String> stubInfos(String category) throws Exception {
        List<String> infos = new ArrayList<>();
        for (int i = 0; stubInfo(category, i) != null; i++) {
            String[] info = stubInfo(category, i);
            // "resimsiz" marks a text info; any other image value is compared only as "image".
            infos.add(("resimsiz".equals(info[3]) ? info[4] : "image") + " | " + info[2]);
        }
        return infos;
    }

    /** The i-th `bilgi` line of the category: kind, category, teacher, image, info. */
    private static String[] stubInfo(String category, int index) throws Exception {
        int i = 0;
        // The file is read again on each call; the trailing tab in the prefix keeps one category
        // name from matching a longer one that starts with it.
        for (String line : Files.readAllLines(Paths.get("stubs/stubserver/stubdata.tsv"), StandardCharsets.UTF_8)) {
            // i counts only matching lines and is compared before it is incremented, so index 0
            // returns the first match.
            if (line.startsWith("bilgi\t" + category + "\t") && i++ == index) {
                return line.split("\t");
            }
        }
        // Past the last match null is returned, which ends the loop in stubInfos.
        return null;
    }

    private int storedInfos(String category) {
        CurrentInfoDatabase infos = new CurrentInfoDatabase(main).open();
        Cursor cursor = infos.queryByCategory(category);
        // The number of stored rows for the category.
        int count = cursor.getCount();
        infos.close();
        return count;
    }

    private int cardCount(String text) {
        CardsDatabase cards = new CardsDatabase(main).open();
        int count = 0;
        for (Cursor c = cards.queryAll(); c.moveToNext(); ) {
            // Counts exact matches of the card text, so a card stored twice would give 2.
            count += text.equals(c.getString(c.getColumnIndex("bilgi_adi"))) ? 1 : 0;
        }
        cards.close();
        return count;
    }
}
