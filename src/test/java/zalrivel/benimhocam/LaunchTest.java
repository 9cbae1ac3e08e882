/*
 * Runs the app's first launch from start to end under Robolectric: the intro pager, then the main
 * screen with its home fragment, title, drawer and announcements, then a second build of the
 * intro. TestApp.startStub runs before the test, and TestApp.launch and awaitRows bring up
 * MainActivity and wait for the home list to fill. The second intro build runs in the same test,
 * after the first launch, and is expected to finish at once and hand over to SplashScreen.
 */
package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.activity.SplashScreen;
import zalrivel.benimhocam.activity.TanitimActivity;
import zalrivel.benimhocam.fragments.HomeFragment2;

/** The app starts as a phone starts it, from its launcher, and shows the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void pointAtStub() {
        TestApp.startStub();
    }

    @Test
    public void firstLaunchShowsIntroThenMainScreenAndLaterLaunchesSkipIt() throws Exception {
        TanitimActivity intro = Robolectric.buildActivity(TanitimActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
        // Four pages in the pager and four dots in the Noktalar row, one dot per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) intro.findViewById(R.id.Noktalar)).getChildCount());

        MainActivity main = TestApp.launch();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(shown instanceof HomeFragment2);
        String[] titles = main.getResources().getStringArray(R.array.navigation_basliklari);
        // The action bar title must equal the first entry of navigation_basliklari, the entry
        // matching the home fragment shown at launch.
        assertEquals(titles[0], main.getSupportActionBar().getTitle());

        // What the main screen shows, with the home announcements from the stub.
        RecyclerView rows = TestApp.awaitRows(shown.getView(), R.id.duyurular_rv);
        // navigationView is read as a static field of MainActivity, so the menu comes from
        // whatever value that field holds now.
        Menu drawer = MainActivity.navigationView.getMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            entries.add(drawer.getItem(i).getTitle().toString());
        }
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        System.out.println("Drawer: " + entries);
        List<String> shownAnnouncements = new ArrayList<>();
        // getChildCount counts only the rows laid out, so the comparison below expects every
        // announcement to fit on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shownAnnouncements.add(((TextView) rows.getChildAt(i).findViewById(R.id.hoca_duyurusu)).getText().toString());
            System.out.println("Announcement: " + shownAnnouncements.get(i));
        }
        // The stub's data file keeps announcements oldest first; the home screen shows them newest first.
        List<String> stored = new ArrayList<>();
        // The path is resolved against the working directory the tests run in.
        for (String line : Files.readAllLines(Paths.get("stubs/stubserver/stubdata.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("duyuru\t")) {
                // Field index 2 of a line starting with duyuru and a tab is the announcement text;
                // lines of other kinds are skipped.
                stored.add(line.split("\t")[2]);
            }
        }
        Collections.reverse(stored);
        assertEquals(stored, shownAnnouncements);

        TanitimActivity again = Robolectric.buildActivity(TanitimActivity.class).setup().get();
        // The second build finishes itself at once, and its next started activity is SplashScreen.
        assertTrue(again.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
