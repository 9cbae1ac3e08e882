/*
 * Sends the device's Firebase messaging token to a registration endpoint whenever the token is
 * refreshed. onTokenRefresh reads the current token and hands it to sendRegistrationToServer,
 * which posts it as the form field "token" using a new OkHttp client on each call.
 */
package zalrivel.benimhocam.models;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Endpoint that receives the form POST; a failed request is only logged, so the token is not
     * resent here until the next refresh.
     */
    private String registrationUrl = "https://api.example/app/registerToken.php";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        OkHttpClient client = new OkHttpClient();
        FormBody requestBody = new FormBody.Builder()
                .add("token", token)
                .build();

        Request request = new Request.Builder()
                .url(registrationUrl)
                .post(requestBody)
                .build();
        try {
            // Runs the call synchronously on the calling thread; the response is closed unread and
            // only an IOException is logged.
            client.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
