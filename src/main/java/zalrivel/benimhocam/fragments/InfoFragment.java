/*
 * Displays a category's short info items one at a time, as text or as an image. Controls step
 * through the items, save or unsave the current one as a card, share it, and fetch new items from
 * the server. Items live in three parallel lists, infoTexts, teacherNames and infoImages, which
 * are read and written at the same index, and currentIndex points into them. On creation, the
 * saved card texts and the category's locally stored items are loaded, shuffled together, and the
 * first item is shown. FetchInfosTask later appends and stores locally the server items the lists
 * lack. Card state is matched by info text alone, through savedInfos.
 */
package zalrivel.benimhocam.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.database.CardsDatabase;
import zalrivel.benimhocam.database.CurrentInfoDatabase;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

public class InfoFragment extends Fragment {

    private TextView infoText;
    private TextView teacherText;
    private ImageView addCardButton;
    private ImageView removeCardButton;
    private ImageView reloadButton;
    private ImageView shareButton;
    private ImageView nextButton;
    private ImageView infoImage;
    private ImageView previousButton;
    private ScrollView infoScroll;
    private String categoryName = "";
    /**
     * Parallel to teacherNames and infoImages: entry i of each describes the same item.
     */
    private ArrayList<String> infoTexts = new ArrayList<String>();
    private ArrayList<String> teacherNames = new ArrayList<String>();
    private ArrayList<String> infoImages = new ArrayList<String>();
    /**
     * Texts of items saved as cards, kept in step with CardsDatabase by the add and remove
     * handlers.
     */
    private ArrayList<String> savedInfos = new ArrayList<String>();
    /**
     * Index of the item on screen; the next and previous handlers wrap it around the list ends.
     */
    private int currentIndex = 0;
    /**
     * Created by showProgress and dismissed when FetchInfosTask finishes.
     */
    private MaterialDialog progressDialog;
    private JsonParser apiClient = new JsonParser();
    private String statusKey = "success";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.d2_bilgiler, container, false);

        // The root must be focusable and hold focus for the key listener below to receive the back
        // key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // Views are bound before loadArguments, since loading ends by drawing the first item into
        // them.
        bindViews(rootView);
        loadArguments();
        setButtonListeners();

        // Back key returns to the category menu
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            CategoryMenuFragment categoryMenu = new CategoryMenuFragment();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, categoryMenu);
                            transaction.addToBackStack(null);
                            transaction.commit();
                            // Consumes the back press so the system does not also act on it.
                            return true;
                    }
                }
                // Key-up events and other keys are left to default handling.
                return false;
            }
        });

        loadAdView(rootView);

        return rootView;
    }

    private void setButtonListeners() {

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trace with 3 items: index 2 becomes 3, which equals the size and wraps to 0.
                currentIndex += 1;

                // The ad counter advances on every press, whether or not the index wraps.
                updateCounter();
                if (infoTexts.size() == currentIndex) {
                    currentIndex = 0;
                    showCurrentInfo();
                } else {
                    showCurrentInfo();
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIndex -= 1;

                updateCounter();
                // Stepping back from 0 gives -1, which wraps to the last item, for example 2 when
                // there are three items.
                if (currentIndex < 0) {
                    currentIndex = infoTexts.size() - 1;
                }
                showCurrentInfo();
            }
        });

        addCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CardsDatabase cardsDb = new CardsDatabase(getActivity());
                try {
                    cardsDb.open();
                    // All three lists are read at currentIndex; with no items loaded, get throws,
                    // the catch logs it and no card is added.
                    cardsDb.insertCard(infoTexts.get(currentIndex), teacherNames.get(currentIndex), infoImages.get(currentIndex));
                    Toast.makeText(getContext(), getString(R.string.kart_eklendi), Toast.LENGTH_SHORT).show();
                    // Recorded in memory too, so updateCardButtons treats this text as saved
                    // without rereading the database.
                    savedInfos.add(infoTexts.get(currentIndex));
                    addCardButton.setVisibility(View.GONE);
                    removeCardButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the database on success and on failure alike.
                    cardsDb.close();
                }
            }
        });

        removeCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no items there is nothing to remove, so only a hint toast is shown.
                if (infoTexts.size() == 0) {
                    String noInfoMsg = getString(R.string.kart_ekleyebilirsiniz);
                    Toast.makeText(getActivity(), noInfoMsg, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        CardsDatabase cardsDb = new CardsDatabase(getActivity());
                        cardsDb.open();
                        // Cards are deleted by their text, the same value they are saved and
                        // compared by.
                        cardsDb.deleteTitle(infoTexts.get(currentIndex));
                        cardsDb.close();
                        Toast.makeText(getContext(), getString(R.string.kart_cikarildi), Toast.LENGTH_SHORT).show();
                        // savedInfos drops the same text, so the buttons swap back to add.
                        int removeIndex = savedInfos.indexOf(infoTexts.get(currentIndex));
                        savedInfos.remove(removeIndex);
                        addCardButton.setVisibility(View.VISIBLE);
                        removeCardButton.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // Shares the current item's text under a fixed header, followed by the store
                    // link; for image items, that text is the location Picasso loads.
                    String shareBody = "Benim Hocam Mobil - Güncel Bilgiler" + "\n" + infoTexts.get(currentIndex) + "\n\n" + "Bu uygulamayı sende denemelisin" + getString(R.string.play_url);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    // createChooser lets the user pick the receiving app; any failure is only
                    // logged.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.birini_secin)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // Fetches for the current category; the task appends to the lists rather than
                    // rebuilding them.
                    new FetchInfosTask().execute(categoryName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void loadSavedInfos() {

        // Rebuilt from the cards database on each call, so the in-memory list starts in step with
        // it.
        savedInfos.clear();
        CardsDatabase cardsDb = new CardsDatabase(getContext());
        cardsDb.open();
        Cursor cursor = cardsDb.queryAll();
        getActivity().startManagingCursor(cursor);
        cursor.moveToFirst();
        // The if skips the loop on an empty cursor, since moveToFirst then returns false.
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                String infoName = cursor.getString(cursor.getColumnIndex("bilgi_adi"));
                savedInfos.add(infoName);
                cursor.moveToNext();
            }
        }
        getActivity().stopManagingCursor(cursor);
        cursor.close();
        cardsDb.close();
    }

    private void loadInfos() {

        // All three lists are cleared together to keep their indexes aligned.
        infoTexts.clear();
        teacherNames.clear();
        infoImages.clear();

        String infoName = "";
        String teacherName = "";
        String infoImage = "";

        CurrentInfoDatabase infoDb = new CurrentInfoDatabase(getContext());
        infoDb.open();
        Cursor cursor = infoDb.queryByCategory(categoryName);
        getActivity().startManagingCursor(cursor);
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                infoName = cursor.getString(cursor.getColumnIndex("bilgi_adi"));
                teacherName = cursor.getString(cursor.getColumnIndex("ekleyen_hoca"));
                infoImage = cursor.getString(cursor.getColumnIndex("image"));
                infoTexts.add(infoName);
                teacherNames.add(teacherName);
                infoImages.add(infoImage);
                cursor.moveToNext();
            }
        }
        getActivity().stopManagingCursor(cursor);
        cursor.close();
        infoDb.close();

        // Shuffled as a whole; showCurrentInfo then draws whatever now sits at currentIndex, which
        // is 0 on first load.
        shuffleInfos(infoTexts, teacherNames, infoImages);
        showCurrentInfo();
    }

    private void showCurrentInfo() {
        // Nothing is drawn when the lists are empty, and the views keep whatever they showed
        // before.
        if (infoTexts.size() != 0) {
            updateCardButtons();
            // The value "resimsiz" in the image list selects text mode; any other value hides the
            // text and has Picasso load the item's text entry as an image.
            if(infoImages.get(currentIndex).equals("resimsiz")){
                infoScroll.setVisibility(View.VISIBLE);
                infoImage.setVisibility(View.GONE);
                infoText.setText(infoTexts.get(currentIndex));
            }else{
                infoScroll.setVisibility(View.GONE);
                infoImage.setVisibility(View.VISIBLE);
                Picasso.with(getContext()).load(infoTexts.get(currentIndex)).into(infoImage);
            }
            // The contributing teacher is shown in both modes.
            teacherText.setText(teacherNames.get(currentIndex));
        }
    }

    private void updateCardButtons() {

        // -1 means the current text is not a saved card, so only the add button shows.
        int index = savedInfos.indexOf(infoTexts.get(currentIndex));
        if (index == -1) {
            addCardButton.setVisibility(View.VISIBLE);
            removeCardButton.setVisibility(View.GONE);
        } else {
            addCardButton.setVisibility(View.GONE);
            removeCardButton.setVisibility(View.VISIBLE);
        }
    }

    class FetchInfosTask extends AsyncTask<String, Void, String> {
        /**
         * The user cannot dismiss this progress dialog; it stays up until onPostExecute.
         */
        protected void onPreExecute() {
            showProgress(false);
        }

        protected String doInBackground(String... args) {

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("get_index", "gbilgi"));
            params.add(new BasicNameValuePair("kategori_adi", categoryName));
            JSONObject json = apiClient.makeRequest(StringConstants.apiUrl, "GET", params);
            if (json == null) return null;

            try {
                int success = json.getInt(statusKey);
                String infoName = "";
                String teacherName = "";
                String infoImage = "";
                int indexOfInfo = 0;
                if (success == 1) {
                    JSONArray jsonArray = json.getJSONArray(StringConstants.resultArrayKey);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);
                        infoName = c.getString("guncel_bilgi");
                        teacherName = c.getString("ekleyen_hoca");
                        infoImage = c.getString("image");
                        // Deduplicated by text: an item whose text is already in infoTexts is
                        // skipped, including a repeat later in the same reply, because the first
                        // copy was just appended.
                        indexOfInfo = infoTexts.indexOf(infoName);
                        // Only infos not yet known are stored locally
                        if (indexOfInfo == -1) {
                            // Each new item opens and closes the database for its own insert.
                            CurrentInfoDatabase infoDb = new CurrentInfoDatabase(getContext());
                            infoDb.open();
                            infoDb.insertInfo(infoName, teacherName, categoryName, infoImage);
                            // New items go to the end of the lists, after the shuffled ones, and
                            // appear once navigation reaches them.
                            infoTexts.add(infoName);
                            teacherNames.add(teacherName);
                            infoImages.add(infoImage);
                            infoDb.close();
                        }
                    }
                } else {
                    // A status other than 1 stores nothing but still returns categoryName, so
                    // onPostExecute takes the success branch.
                    Log.e("Kayit", "Kayit Yok");
                }
            } catch (JSONException e) {
                // A JSON error can arrive after some items were already stored and appended; those
                // stay.
                e.printStackTrace();
                return null;
            }
            // Not null, so onPostExecute knows the reply was read.
            return categoryName;
        }

        protected void onPostExecute(String result) {
            // Dismissed first, so the dialog is closed on both paths.
            progressDialog.dismiss();
            // null means the request failed or the reply was malformed, so not all was stored.
            if (result == null)
                Toast.makeText(getContext(), "İnternet Bağlantınızı Kontrol Ediniz", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getContext(), R.string.guncellendi, Toast.LENGTH_SHORT).show();
        }
    }

    // Every 75th navigation resets the counter and shows an interstitial ad
    private void updateCounter() {

        // The counter is kept as a string preference and must parse as an integer; for example,
        // stored "73" becomes "74", while stored "74" reaches 75, is reset to "0" and an
        // interstitial ad is requested.
        String storedCounterValue = AppUtils.getPreference("guncelSayacBH", getActivity());
        int currentCounterValue = Integer.valueOf(storedCounterValue) + 1;
        if (currentCounterValue == 75) {
            AppUtils.setPreference("guncelSayacBH", "0", getActivity());
            AppUtils.loadInterstitialAd(getActivity());
        } else {
            AppUtils.setPreference("guncelSayacBH", String.valueOf(currentCounterValue), getActivity());
        }
    }

    private void loadArguments() {

        Bundle bundle = getArguments();
        // Without arguments, categoryName stays empty, nothing is loaded and the lists stay empty.
        if (bundle != null) {
            categoryName = bundle.getString("kategori_adi");
            // Saved cards load first, so the showCurrentInfo call at the end of loadInfos picks
            // the right card button.
            loadSavedInfos();
            loadInfos();
        }
    }

    private void bindViews(View rootView) {
        addCardButton = (ImageView) rootView.findViewById(R.id.img_kartlarima_ekle);
        removeCardButton = (ImageView) rootView.findViewById(R.id.img_kartlarimdan_cikar);
        shareButton = (ImageView) rootView.findViewById(R.id.img_share);
        nextButton = (ImageView) rootView.findViewById(R.id.img_siradaki);
        previousButton = (ImageView) rootView.findViewById(R.id.img_onceki);
        infoImage = (ImageView)rootView.findViewById(R.id.img_guncel_bilgiler);
        reloadButton = (ImageView) rootView.findViewById(R.id.img_reload);
        infoText = (TextView) rootView.findViewById(R.id.text_guncel_bilgiler);
        teacherText = (TextView) rootView.findViewById(R.id.text_ekleyen_hoca);
        infoScroll = (ScrollView)rootView.findViewById(R.id.guncel_scroll);
    }

    // Shuffles the three parallel lists with the same permutation
    private void shuffleInfos(ArrayList<String> infos, ArrayList<String> teachers, ArrayList<String> images) {

        Random rnd = new Random();
        for (int i = 0; i < infos.size(); i++) {
            // index is drawn from i to size-1, the Fisher-Yates step that gives each ordering an
            // equal chance; with 3 items, at i = 0 it is 0, 1 or 2, and at i = 2 it can only be 2.
            int index = i + rnd.nextInt(infos.size() - i);
            // Row i is saved from all three lists before any is overwritten; then row index moves
            // to i and the saved row moves to index.
            String swappedInfo = infos.get(i);
            String swappedTeacher = teachers.get(i);
            String swappedImage = images.get(i);
            infos.set(i, infos.get(index));
            teachers.set(i, teachers.get(index));
            images.set(i, images.get(index));
            infos.set(index, swappedInfo);
            teachers.set(index, swappedTeacher);
            images.set(index, swappedImage);
        }
    }

    private void showProgress(boolean cancelable) {

        // FetchInfosTask passes false, which blocks back presses and outside taps; progress(true,
        // 0) shows an indeterminate spinner.
        progressDialog = new MaterialDialog.Builder(getContext()).title("Yükleniyor").content("Yükleniyor").progress(true, 0).cancelable(cancelable).show();
    }

    private void loadAdView(View view) {
        // Loads an ad into the layout's adView with a default request.
        AdView mAdView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

}
