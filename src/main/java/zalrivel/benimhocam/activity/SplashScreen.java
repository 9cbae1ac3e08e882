package zalrivel.benimhocam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened after the intro; it only passes on to MainActivity.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
