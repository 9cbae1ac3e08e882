package zalrivel.benimhocam;

import java.io.File;

import stubserver.StubServer;
import zalrivel.benimhocam.utils.StringConstants;

/** Starts the stand-in server once for the test JVM and points the app's server settings at it. */
public final class StubBackend {
    private static StubServer server;

    public static synchronized StubServer start() {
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

    private StubBackend() {
    }
}
