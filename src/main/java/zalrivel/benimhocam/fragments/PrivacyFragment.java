/*
 * Loads the privacy page from StringConstants.privacyUrl into a WebView set up for large text in a
 * single column, and routes the back key to HomeFragment2. The root view holds focus so its key
 * listener sees the back press, which replaces the frame's content with a new HomeFragment2 and
 * adds the step to the back stack. PrivacyWebViewClient keeps page loads inside the WebView and
 * logs load and HTTP errors.
 */
package zalrivel.benimhocam.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.utils.StringConstants;

public class PrivacyFragment extends Fragment {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.c2_gizlilik, container, false);

        webView = (WebView) rootView.findViewById(R.id.gizlilik_wb);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Back key returns to the home screen
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            HomeFragment2 home = new HomeFragment2();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, home);
                            transaction.addToBackStack(null);
                            transaction.commit();
                            return true;
                    }
                }
                return false;
            }
        });

        loadPage(webView, StringConstants.privacyUrl);

        return rootView;
    }

    /**
     * The settings below are applied right after loadUrl is called; wide viewport with overview
     * mode lays the page out at its own width and starts zoomed out to fit it on screen.
     */
    private void loadPage(WebView webView, String url) {
        webView.loadUrl(url);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // With a WebViewClient set, links the user follows open inside this WebView instead of in
        // another app.
        webView.setWebViewClient(new PrivacyFragment.PrivacyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
        webView.setScrollbarFadingEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setInitialScale(1);
    }

    private class PrivacyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Logs the error code, then keeps the default handling.
            Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error responses are only logged, as the response's toString.
            Log.e("Hata", errorResponse.toString());
        }
    }
}
