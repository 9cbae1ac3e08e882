package zalrivel.benimhocam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;
import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.activity.SplashScreen;
import zalrivel.benimhocam.activity.TanitimActivity;
import zalrivel.benimhocam.utils.StringConstants;

/** Test helpers: the stand-in server with the app's settings pointed at it, and the app's start. */
public final class TestApp {
    private static StubServer server;

    /** Starts the stand-in server once for the test JVM and points the app's server settings at it. */
    public static synchronized StubServer startStub() {
        if (server == null) {
            server = StubServer.start(0, new File("stubs/stubserver/stubdata.tsv"));
        }
        String base = "http://127.0.0.1:" + server.port() + "/BenimHocam/";
        StringConstants.apiUrl = server.apiUrl();
        StringConstants.stringEight = server.playlistItemsUrl();
        StringConstants.gifUrl = base + "banner.gif";
        StringConstants.headerImage = base + "header.png";
        StringConstants.aboutPageUrl = base + "hakkimizda.html";
        StringConstants.privacyUrl = base + "gizlilik.html";
        return server;
    }

    /** Starts the launcher activity and follows each started activity until MainActivity shows. */
    public static MainActivity launch() {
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
        idle();
        return activity;
    }

    /** Back as the phone sends it: to the activity, which hands it to the focused view first. */
    public static void pressBack(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** A base URL on this machine where nothing listens, so that requests to it fail at once. */
    public static String unreachableBase() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Runs the looper until the tasks started so far have finished: a task queued after them has posted. */
    public static void awaitTasks() throws Exception {
        final boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }

            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        idleUntil(() -> done[0]);
    }

    /** Queues a task that waits for the latch; the tasks queued after it wait too. */
    public static CountDownLatch holdTasks(final CountDownLatch latch) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        return latch;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks finish (at most 10 s). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    /** Waits until the list has an adapter with rows, then lays it out so that its rows exist. */
    public static RecyclerView awaitRows(View root, int listId) throws Exception {
        final RecyclerView list = (RecyclerView) root.findViewById(listId);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private TestApp() {
    }
}
