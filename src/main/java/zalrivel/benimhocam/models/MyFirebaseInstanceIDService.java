package zalrivel.benimhocam.models;

import a.p;
import a.v;
import a.y;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private String registrationUrl = "https://api.example/app/registerToken.php";

    @Override
    public void onTokenRefresh() {
        // Reads the newly issued token and sends it on straight away, so the server never keeps a
        // stale one.
        String refreshedToken = FirebaseInstanceId.getInstance().d();
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        v client = new v();
        p requestBody = new p.a_2()
                .a("token", token)
                .a();

        y request = new y.a_2()
                .a(registrationUrl)
                .a(requestBody)
                .a();
        try {
            // Runs the call synchronously on the calling thread; the response is ignored and only
            // an IOException is logged.
            client.a(request).a();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
