/*
 * Shows an about screen: it inflates a layout, loads a fixed page into a WebView that is styled to
 * fit the screen, and wires three image buttons to open a page, compose an email and open another
 * page. The back key on the root view replaces the frame container with a new HomeFragment2 and
 * pushes that onto the back stack instead of popping back. The inner WebViewClient logs load
 * errors, and because a client is set, links on the page load inside the WebView.
 */
package zalrivel.benimhocam.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ImageView;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.StringConstants;

public class AboutFragment extends android.support.v4.app.Fragment {

    // Views' references
    private WebView webView;
    private ImageView facebookButton;
    private ImageView emailButton;
    private ImageView websiteButton;

    /**
     * The load starts before the settings are applied, and the settings are set on the same
     * WebView right after. setInitialScale(1) asks for the smallest zoom, so with overview mode
     * and a wide viewport the page opens zoomed out to fit the view's width.
     */
    private void configureWebView(WebView webView, String url){
        webView.loadUrl(url);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new AboutWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
        webView.setScrollbarFadingEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setInitialScale(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.c0_hakkimizda, container, false);

        // The root view has to be focusable in touch mode and hold focus, or it never receives key
        // events and the back listener below would not run.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one back press navigates once; the matching
                // ACTION_UP falls through to return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Go to home fragment
                        HomeFragment2 fragment = new HomeFragment2();
                        FragmentTransaction frameMng = getFragmentManager().beginTransaction();
                        frameMng.replace(R.id.frame, fragment);
                        // Each back press adds another entry, so pressing back repeatedly stacks
                        // new home fragments rather than unwinding.
                        frameMng.addToBackStack(null);
                        frameMng.commit();
                        // Returning true consumes the key, so the activity's default back handling
                        // does not also run.
                        return true;
                    }
                }
                return false;
            }
        });

        // Getting view references
        webView = (WebView) rootView.findViewById(R.id.web_genel);
        facebookButton = (ImageView) rootView.findViewById(R.id.btn_fb);
        emailButton = (ImageView) rootView.findViewById(R.id.btn_email);
        websiteButton = (ImageView) rootView.findViewById(R.id.btn_www);

        configureWebView(webView, StringConstants.aboutPageUrl);

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(getActivity(), "https://www.facebook.com/pg/examplepage/");
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email,
                // and the chooser asks the user every time.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","contact@app.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Benim Hocam");
                startActivity(Intent.createChooser(emailIntent, "Gönder..."));
            }
        });

        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(getActivity(), "http://www.site.example/");
            }
        });

        return rootView;
    }

    private class AboutWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // This is the older error callback that takes an integer code; the code is logged and
            // the default handling still runs.
            Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Called for HTTP error statuses on page resources; the response is only logged, and
            // the page keeps whatever it loaded.
            Log.e("Hata", errorResponse.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
