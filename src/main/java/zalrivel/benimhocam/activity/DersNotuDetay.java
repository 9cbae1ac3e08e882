/*
 * Shows one lesson video's saved note and lets the user edit it, save it, or go on to the test for
 * that video. onCreate reads the video link and name from the launching intent. It then loads
 * every row of the video table into parallel lists and finds this video's note by the link's
 * index. The note first appears read-only in a TextView. The edit button swaps in the EditText,
 * and save writes the text to the database and swaps back. The test button passes the same link
 * and name on to TestActivity.
 */
package zalrivel.benimhocam.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.database.VideoDatabase;

import java.util.ArrayList;

public class DersNotuDetay extends Activity implements View.OnClickListener{

    private TextView tvDersNotu, tvDersIsmi;
    private EditText etDersNotu;
    private String videoLinki ="", videoIsmi="";

    /**
     * The four lists are parallel: index i in each list holds one column of the same table row, in
     * cursor order.
     */
    private ArrayList<String> arrayIslenmisVideo = new ArrayList<>();
    private ArrayList<String> arrayBasariOrani = new ArrayList<>();
    private ArrayList<String> arrayOkuma_durumu = new ArrayList<>();
    private ArrayList<String> arrayDersNotu = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b8_ders_notu_detay);

        etDersNotu = (EditText) findViewById(R.id.video_notu);
        tvDersNotu = (TextView) findViewById(R.id.text_ders_notu);
        tvDersIsmi = (TextView) findViewById(R.id.ders_ismi);

        // Both extras must be present. The link is the key used below to find this video's row.
        videoLinki = getIntent().getExtras().getString("videoLinki");
        videoIsmi = getIntent().getExtras().getString("videoIsmi");

        tvDersIsmi.setText(videoIsmi);

        initDatabase();

        // The link must match a stored video_linki. Otherwise position is -1 and the list lookup
        // below throws.
        int position = arrayIslenmisVideo.indexOf(videoLinki);

        // An empty note shows a prompt string instead, and the EditText stays empty so editing
        // starts blank.
        if (arrayDersNotu.get(position).equals("")){
            tvDersNotu.setText(getString(R.string.ders_notu_duzenle));
        }else {
            etDersNotu.setText(arrayDersNotu.get(position));
            tvDersNotu.setText(arrayDersNotu.get(position));
        }

        // The screen starts in read mode, and the edit button reverses these two visibilities.
        etDersNotu.setVisibility(View.GONE);
        tvDersNotu.setVisibility(View.VISIBLE);

        loadAd();
    }

    @Override
    public void startManagingCursor(Cursor c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            super.startManagingCursor(c);
    }

    private void initDatabase(){
        arrayIslenmisVideo.clear();
        arrayBasariOrani.clear();
        arrayOkuma_durumu.clear();
        VideoDatabase myDatabase = new VideoDatabase(this);
        String basari, durum, link,notu;
        myDatabase.open();
        Cursor c = myDatabase.queryAll();
        startManagingCursor(c);
        c.moveToFirst();
        // moveToFirst returns false on an empty table, which leaves all the lists empty.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                link = c.getString(c.getColumnIndex("video_linki"));
                basari =c.getString(c.getColumnIndex("basari_orani"));
                durum =c.getString(c.getColumnIndex("okunma_durumu"));
                notu =c.getString(c.getColumnIndex("video_notu"));

                arrayIslenmisVideo.add(link);
                arrayBasariOrani.add(basari);
                arrayOkuma_durumu.add(durum);
                arrayDersNotu.add(notu);
                c.moveToNext();
            }
        }
        c.close();
        myDatabase.close();
    }

    private void loadAd(){
        /* Reklam Ayarları */

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_kaydet:
                VideoDatabase myDatabase = new VideoDatabase(getApplicationContext());
                myDatabase.open();
                // Stores the EditText text against this video's link. The read-only view then
                // shows the same text, so no reload is needed.
                myDatabase.updateNote(videoLinki,etDersNotu.getText().toString());
                myDatabase.close();

                Toast.makeText(this, "Notunuz Kaydedildi", Toast.LENGTH_SHORT).show();
                tvDersNotu.setText(etDersNotu.getText().toString());
                etDersNotu.setVisibility(View.GONE);
                tvDersNotu.setVisibility(View.VISIBLE);
                break;
            case R.id.duzenle:
                etDersNotu.setVisibility(View.VISIBLE);
                tvDersNotu.setVisibility(View.GONE);
                break;
            case R.id.test_coz:
                // The activity is finished before the test starts, so leaving the test does not
                // come back to this screen.
                finish();
                Intent intent = new Intent(DersNotuDetay.this ,TestActivity.class);

                // intent a gonderilecek bilgi
                intent.putExtra("videoLinki", videoLinki);
                intent.putExtra("videoIsmi", videoIsmi);
                intent.putExtra("where", "ders");
                startActivity(intent);
                break;
        }
    }
}
