/*
 * Static helpers shared across the app: string preferences in the default SharedPreferences, a
 * single interstitial ad kept in a static field, and opening a link in an outside app.
 * loadInterstitialAd replaces the stored ad and shows it as soon as loading finishes, while
 * showInterstitialAd acts on whatever ad the field holds at that moment.
 */
package zalrivel.benimhocam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class AppUtils {

    /**
     * Shared by both ad methods: it is null until the first load, and each load overwrites it.
     */
    public static InterstitialAd interstitialAd;

    public static String getPreference(String key, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null, not an empty string, for a key that was never set.
        return preferences.getString(key, null);
    }

    public static void setPreference(String key, String value, Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the calling thread waits until the value is stored.
        editor.commit();
    }

    public static void loadInterstitialAd(Activity activity){
        try {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest request = new AdRequest.Builder().build();
            interstitialAd.loadAd(request);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showInterstitialAd();
                }
            });
        }catch (Exception e){}
    }

    public static void showInterstitialAd(){
        try{
            // Exceptions here, such as a null field before any load, are swallowed, so an early
            // call does nothing.
            interstitialAd.show();
        }catch (Exception e){}
    }

    public static void openUrl(Activity activity, String url){
        // An empty link, as an ad fetch that found none leaves, matches no app to open it.
        if (url.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }
}
