package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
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
        StubBackend.start();
    }

    /** Starts the launcher activity and follows each started activity until MainActivity shows. */
    static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalrivel.benimhocam");
        assertEquals(TanitimActivity.class.getName(), launcher.getComponent().getClassName());
        TanitimActivity intro = Robolectric.buildActivity(TanitimActivity.class, launcher).setup().get();
        if (!intro.isFinishing()) {
            intro.findViewById(R.id.btn_gec).performClick();
        }
        Intent splash = shadowOf(intro).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        SplashScreen splashScreen = Robolectric.buildActivity(SplashScreen.class, splash).setup().get();
        Intent main = shadowOf(splashScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the background tasks of the screen until the list shows rows (at most 10 s). */
    static RecyclerView awaitRows(View root, int listId) throws InterruptedException {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, 1080, 4000);
                return list;
            }
        }
        throw new AssertionError("no rows");
    }

    @Test
    public void firstLaunchShowsIntroThenMainScreenAndLaterLaunchesSkipIt() throws Exception {
        TanitimActivity intro = Robolectric.buildActivity(TanitimActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) intro.findViewById(R.id.Noktalar)).getChildCount());

        MainActivity main = launch();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(shown instanceof HomeFragment2);
        String[] titles = main.getResources().getStringArray(R.array.navigation_basliklari);
        assertEquals(titles[0], main.getSupportActionBar().getTitle());

        // What the main screen shows, with the home announcements from the stub.
        RecyclerView rows = awaitRows(shown.getView(), R.id.duyurular_rv);
        Menu drawer = MainActivity.navigationView.getMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            entries.add(drawer.getItem(i).getTitle().toString());
        }
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        System.out.println("Drawer: " + entries);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Announcement: " + ((TextView) rows.getChildAt(i).findViewById(R.id.hoca_duyurusu)).getText());
        }

        TanitimActivity again = Robolectric.buildActivity(TanitimActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
