/*
 * Stores a single first-launch flag in a private shared-preferences file; isFirstLaunch reads true
 * until setFirstLaunch writes a value.
 */
package zalrivel.benimhocam.activity;

import android.content.Context;
import android.content.SharedPreferences;

class IntroSession {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    IntroSession(Context context) {
        this.prefs = context.getSharedPreferences("zalrivel.benimhocam-tanitim", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    void setFirstLaunch(boolean firstLaunch) {
        this.editor.putBoolean("IlkAcilis", firstLaunch);
        // commit writes to storage synchronously on the calling thread.
        this.editor.commit();
    }

    boolean isFirstLaunch() {
        return this.prefs.getBoolean("IlkAcilis", true);
    }
}
