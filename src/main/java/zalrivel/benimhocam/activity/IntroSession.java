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

    void setFirstLaunch(boolean IlkAcilis) {
        this.editor.putBoolean("IlkAcilis", IlkAcilis);
        this.editor.commit();
    }

    boolean isFirstLaunch() {
        return this.prefs.getBoolean("IlkAcilis", true);
    }
}
