/*
 * Shows a teacher's profile: the name and picture passed in the intent, a résumé page in a
 * WebView, and buttons for up to three social links. The page name is the hoca_url extra with
 * spaces removed and the listed Turkish letters mapped to ASCII. That name goes after a fixed base
 * URL, followed by .html. The position extra, parsed as an int, selects three consecutive entries
 * of the hocalar_sosyal_medya array. Entries equal to yok hide their row, and the rest are opened
 * by the matching button. A progress bar covers the WebView until HocaWebViewClient reports that
 * the page has finished.
 */
package zalrivel.benimhocam.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.utils.AppUtils;

public class HocaDetayActivity extends Activity implements View.OnClickListener{

    private WebView webView;
    private TextView tvHocaIsmi;
    private ImageView img_hoca;
    private ProgressBar progressBar;

    /**
     * position arrives as a string and is parsed with Integer.valueOf everywhere it is used, so it
     * must be numeric.
     */
    private String position = "", hoca_ismi="", hoca_url ="";
    private int hoca_resmi = 0;

    private String baseUrl = "http://apphost.example/BenimHocam/Ozgecmisler/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b12_hocalarimiz_detay);

        tvHocaIsmi = (TextView) findViewById(R.id.hoca_ismi);

        webView = (WebView) findViewById(R.id.ozgecmis_wb);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        img_hoca = (ImageView) findViewById(R.id.hoca_resim);


        position = getIntent().getExtras().getString("position");
        hoca_ismi = getIntent().getExtras().getString("hoca_ismi");
        hoca_url = getIntent().getExtras().getString("hoca_url");
        // hoca_resmi is a drawable resource id, applied as the image's background.
        hoca_resmi = getIntent().getExtras().getInt("hoca_resmi");

        tvHocaIsmi.setText(hoca_ismi);
        img_hoca.setBackgroundResource(hoca_resmi);

        loadProfilePage(baseUrl+transliterate(hoca_url)+".html");

        hideMissingSocialLinks();
    }

    /**
     * Drops every space and maps each listed Turkish letter to its ASCII form; for example, Küçük
     * Ağaç becomes KucukAgac. Characters not in the list pass through unchanged.
     */
    private String transliterate(String keyword){
        return keyword.replace(" ","")
                .replace("ü","u")
                .replace("ı","i")
                .replace("ç","c")
                .replace("ö","o")
                .replace("ş","s")
                .replace("ğ","g")
                .replace("Ü","U")
                .replace("Ç","C")
                .replace("Ö","O")
                .replace("İ","I")
                .replace("Ş","S");
    }
    private void hideMissingSocialLinks(){
        // The social array stores three entries per teacher, in the order of the facebook, twitter
        // and instagram rows, so teacher 2 uses indices 6, 7 and 8.
        int position = Integer.valueOf(this.position);
        for (int i=0; i<3; i++){
            if (getResources().getStringArray(R.array.hocalar_sosyal_medya)[position*3+i].equals("yok")){
                switch (i){
                    case 0: findViewById(R.id.fb_layout).setVisibility(View.GONE);break;
                    case 1: findViewById(R.id.tw_layout).setVisibility(View.GONE);break;
                    case 2: findViewById(R.id.inst_layout).setVisibility(View.GONE);break;
                }
            }
        }
    }

    private void loadProfilePage(String url){
        // The WebView stays hidden behind the progress bar until onPageFinished swaps the two.
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // Sets the encoding used for pages that do not declare their own.
        webView.getSettings().setDefaultTextEncodingName("windows-1254");
        webView.loadUrl(url);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        HocaWebViewClient hocaWC = new HocaWebViewClient();
        webView.setWebViewClient(hocaWC);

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
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Uses the same three-per-teacher layout as hideMissingSocialLinks: offsets 0, 1 and 2 for
        // the three buttons.
        int position = Integer.valueOf(this.position);
        switch (view.getId()){
            case R.id.btn_fb:
                AppUtils.openUrl(this,getResources().getStringArray(R.array.hocalar_sosyal_medya)[position*3]);
                break;
            case R.id.btn_tw:
                AppUtils.openUrl(this,getResources().getStringArray(R.array.hocalar_sosyal_medya)[position*3+1]);
                break;
            case R.id.btn_inst:
                AppUtils.openUrl(this,getResources().getStringArray(R.array.hocalar_sosyal_medya)[position*3+2]);
                break;
        }
    }

    /* WEB VIEW */

    private class HocaWebViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Once loading ends, the spinner is removed and the page is revealed.
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest
                request, WebResourceResponse errorResponse) {
            // HTTP error responses are logged here, and nothing else is done with them.
            Log.e("Hata", errorResponse.toString());
        }
    }
}
