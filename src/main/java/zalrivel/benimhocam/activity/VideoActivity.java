/*
 * Shows one video in the YouTube player, identified by the link passed in the intent, along with
 * its watched flag and a personal note. Both the flag and the note are read from and written to
 * VideoDatabase rows matched by that link. onCreate binds the views, reads the intent extras and
 * then fills the screen; the player reports back through the two OnInitializedListener callbacks.
 * Click handlers open the lesson-note screen, hand over to the test, toggle the watched flag, or
 * edit and save the note.
 */
package zalrivel.benimhocam.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.database.VideoDatabase;

public class VideoActivity extends YouTubeBaseActivity implements View.OnClickListener, YouTubePlayer.OnInitializedListener {

    private TextView videoNameText, noteText;
    private ImageView watchStatusIcon;
    private EditText noteEdit;
    private YouTubePlayerView playerView;
    /**
     * Registered on the player once it is initialized; all its callbacks are empty.
     */
    private EmptyPlayerListener listener;
    private String videoName = "", videoLink = "", videoNote = "";
    /**
     * Mirrors the stored watch status and is flipped and persisted by a click on the status icon.
     */
    private boolean watched = false;

    private void findViews() {
        videoNameText = (TextView) findViewById(R.id.video_ismi);
        noteText = (TextView) findViewById(R.id.text_ders_notu);
        watchStatusIcon = (ImageView) findViewById(R.id.izleme_durumu);
        playerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        noteEdit = (EditText) findViewById(R.id.video_notu);

    }

    /**
     * The intent is expected to carry extras; the note extra is only a starting value that a
     * stored note replaces.
     */
    private void readIntentExtras() {
        videoName = getIntent().getExtras().getString("videoIsmi");
        videoLink = getIntent().getExtras().getString("videoLinki");
        videoNote = getIntent().getExtras().getString("videoNotu");
    }

    /**
     * Runs after findViews and readIntentExtras. The edit box first gets the intent's note, then
     * the stored note if one exists; an empty stored note shows an edit prompt instead. Each
     * loadNote call opens the database again. The editor starts hidden and the read-only text
     * layout visible.
     */
    private void setupViews() {
        videoNameText.setText(videoName);
        // This activity is the initialization listener, so the player answers through
        // onInitializationSuccess or onInitializationFailure.
        playerView.initialize(getString(R.string.youtube_api), this);
        listener = new EmptyPlayerListener();
        noteEdit.setText(videoNote);
        refreshWatchedState();
        if (loadNote().equals("")) {
            noteText.setText(getString(R.string.ders_notu_duzenle));
        } else {
            noteEdit.setText(loadNote());
            noteText.setText(loadNote());
        }
        noteEdit.setVisibility(View.GONE);
        findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Reads izlenme_durumu from every row for the link, and the last row decides: izlendi means
     * watched. With no rows, watched keeps its previous value, false on first use, and the icon
     * follows it.
     */
    private void refreshWatchedState() {
        VideoDatabase db = new VideoDatabase(getApplicationContext());
        db.open();
        Cursor cursor = db.queryByLink(videoLink);
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String izlenmeDurumu = cursor.getString(cursor.getColumnIndex("izlenme_durumu"));
                Log.e("izlenme_durumu", izlenmeDurumu);
                if (izlenmeDurumu.equals("izlendi")) {
                    watched = true;
                } else watched = false;
                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();
        if (watched) {
            watchStatusIcon.setBackgroundResource(R.drawable.ic_izledim_ok);
        } else {
            watchStatusIcon.setBackgroundResource(R.drawable.ic_izledim);
        }
    }

    /**
     * Returns the video_notu of the last row for the link, or an empty string when there is no
     * row.
     */
    private String loadNote() {
        String note = "";
        VideoDatabase db = new VideoDatabase(getApplicationContext());
        db.open();
        Cursor cursor = db.queryByLink(videoLink);
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                note = cursor.getString(cursor.getColumnIndex("video_notu"));
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return note;
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors show the library's error dialog with request code 1; other errors are
        // ignored.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Cueing only when not restored lets a restored player keep its state. cueVideo prepares
        // the video named by videoLink without starting playback.
        player.setPlayerStateChangeListener(listener);

        if (!wasRestored) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            player.cueVideo(videoLink);
        }
    }

    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return playerView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for request 1 whatever the result code is.
        if (requestCode == 1) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(getString(R.string.youtube_api), this);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.ders_notu:
                i = new Intent(VideoActivity.this, DersNotuDetay.class);
                i.putExtra("videoLinki", videoLink);
                i.putExtra("videoIsmi", videoName);
                startActivity(i);
                break;
            case R.id.test_coz:
                // This screen finishes before the test opens. The where value video makes the
                // test's result and back handling open a new video screen.
                finish();
                i = new Intent(VideoActivity.this, TestActivity.class);
                i.putExtra("videoLinki", videoLink);
                i.putExtra("videoIsmi", videoName);
                i.putExtra("videoNotu", videoNote);
                i.putExtra("where", "video");
                startActivity(i);
                break;
            // Flips the flag, the icon and the stored status together: izlendi when now watched,
            // izlenmedi otherwise.
            case R.id.izleme_durumu:
                VideoDatabase db = new VideoDatabase(VideoActivity.this);
                db.open();
                if (watched) {
                    findViewById(R.id.izleme_durumu).setBackgroundResource(R.drawable.ic_izledim);
                    watched = false;
                    db.updateWatchStatus(videoLink, "izlenmedi");
                    Log.e("izlenmeDurumu", "izlenmedi");
                } else {
                    findViewById(R.id.izleme_durumu).setBackgroundResource(R.drawable.ic_izledim_ok);
                    watched = true;
                    db.updateWatchStatus(videoLink, "izlendi");
                    Log.e("izlenmeDurumu", "izlendi");
                }
                db.close();
                break;
            case R.id.img_duzenle:
                noteEdit.setVisibility(View.VISIBLE);
                findViewById(R.id.text_layout).setVisibility(View.GONE);
                break;
            // Saves the edited text for this link and copies it into the read-only view.
            case R.id.img_kaydet:
                noteEdit.setVisibility(View.GONE);
                findViewById(R.id.text_layout).setVisibility(View.VISIBLE);
                noteText.setText(noteEdit.getText().toString());
                db = new VideoDatabase(getApplicationContext());
                db.open();
                db.updateNote(videoLink, noteEdit.getText().toString());
                db.close();
                Toast.makeText(VideoActivity.this, getString(R.string.not_kaydedildi), Toast.LENGTH_SHORT).show();
                break;
            // Any other view whose clicks reach this handler opens the main screen.
            default:
                i = new Intent(VideoActivity.this, MainActivity.class);
                startActivity(i);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b7_video_detay);
        findViews();
        readIntentExtras();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Shares a fixed plain-text message through the system chooser; any exception is
            // printed and ignored.
            case R.id.action_share:
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = getString(R.string.paylas_icerik);
                    String shareSub = getString(R.string.app_name);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.birini_secin)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // The base handler still runs for every item, including share.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cursor management is passed to the base class only before Honeycomb; on later versions this
     * does nothing, and this class closes its cursors by hand.
     */
    @Override
    public void startManagingCursor(Cursor c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            super.startManagingCursor(c);
    }

    /**
     * Fulfils the listener interface only; every callback is empty, so player events cause no
     * action here.
     */
    private final class EmptyPlayerListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onLoading() {
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
        }

        @Override
        public void onLoaded(String name) {

        }
    }
}
