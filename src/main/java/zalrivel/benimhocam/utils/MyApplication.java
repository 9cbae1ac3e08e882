/*
 * Stores the running Application in a static field during onCreate, so getInstance returns null
 * before that point.
 */
package zalrivel.benimhocam.utils;

import android.app.Application;

public class MyApplication extends Application {

    private static MyApplication instance;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
