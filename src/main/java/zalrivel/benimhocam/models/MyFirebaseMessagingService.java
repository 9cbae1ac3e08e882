/*
 * Turns incoming Firebase data messages into a system notification that opens MainActivity.
 * onMessageReceived reads the teacher name and message text from the payload, then looks up a
 * stored preference keyed by that teacher name. The notification is shown when the preference is
 * unset or empty, or equals "acik"; any other stored value suppresses it. The three fields keep
 * the last message's values between calls.
 */
package zalrivel.benimhocam.models;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.activity.MainActivity;
import zalrivel.benimhocam.utils.AppUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private String teacherName = "";
    private String notificationSetting = "";
    private String message = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            teacherName = remoteMessage.getData().get("hoca_ismi");
            message = remoteMessage.getData().get("message");
            // getPreference returns null when nothing is stored under this teacher's key, and
            // TextUtils.isEmpty treats that like an empty string, so a teacher with no saved
            // setting gets notifications by default.
            notificationSetting = AppUtils.getPreference(teacherName, getApplicationContext());
            if (TextUtils.isEmpty(notificationSetting)){
                showNotification(message);
            }
            else if (notificationSetting.equals("acik")){
                showNotification(message);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showNotification(String message){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // that is updated in place instead of a new one being created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
