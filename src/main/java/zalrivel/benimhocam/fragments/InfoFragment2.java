/*
 * Shows the info cards saved in CardsDatabase one at a time, with next, previous, remove and share
 * buttons and a banner ad. bindViews finds the views and then calls loadCards, which copies each
 * row into three parallel lists and shows the card at currentIndex. The listeners set up
 * afterwards move currentIndex and redraw through showCurrent. Each next or previous tap also
 * advances a stored counter that loads an interstitial ad on every twentieth step. The back key
 * replaces the frame with a new CategoryMenuFragment.
 */
package zalrivel.benimhocam.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.database.CardsDatabase;
import zalrivel.benimhocam.utils.AppUtils;

import java.util.ArrayList;

public class InfoFragment2 extends Fragment{

    /**
     * titles, teachers and images are parallel lists built one row at a time. A removal must drop
     * the same index from all three to keep them aligned.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> teachers = new ArrayList<>();
    private ArrayList<String> images = new ArrayList<>();
    private TextView infoText, teacherText;
    private ScrollView scrollView;
    private ImageView addButton, removeButton, shareButton, reloadButton, nextButton, prevButton, currentInfoImage;
    /**
     * Index of the shown card. The listeners keep it between 0 and size - 1 while cards exist, and
     * removal sets it to -1 just before moving to the next card.
     */
    private int currentIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.d2_bilgiler, container, false);

        // Focus is what lets the root view's key listener receive the back press.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        bindViews(rootView);

        setupListeners();

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        CategoryMenuFragment fragment = new CategoryMenuFragment();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.frame, fragment);
                        ft.addToBackStack(null);
                        ft.commit();
                        return true;
                    }
                }
                return false;
            }
        });

        loadAds(rootView);

        return rootView;
    }

    private void loadCards(){
        titles.clear();
        teachers.clear();
        images.clear();
        CardsDatabase dbAdapter = new CardsDatabase(getContext());
        dbAdapter.open();
        Cursor cursor = dbAdapter.queryAll();
        getActivity().startManagingCursor(cursor);
        cursor.moveToFirst();
        // moveToFirst returns false for an empty table, so the lists stay empty and showCurrent
        // draws nothing.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Columns are found by name: bilgi_adi for the title, ekleyen_hoca for the
                // teacher, and image for the picture field.
                String title = cursor.getString(cursor.getColumnIndex("bilgi_adi"));
                String teacher = cursor.getString(cursor.getColumnIndex("ekleyen_hoca"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                titles.add(title);
                teachers.add(teacher);
                images.add(image);
                cursor.moveToNext();
            }
        }

        // Read in full, so the cursor is closed here rather than left managed after its database
        // is closed.
        getActivity().stopManagingCursor(cursor);
        cursor.close();
        dbAdapter.close();
        // Called from bindViews after every view is bound, so showCurrent can use them. On a fresh
        // fragment currentIndex is 0, so the first row is shown.
        showCurrent();
    }

    /**
     * A picture field of "resimsiz" shows the title as text in the scroll view. Any other value
     * hands the title string to Picasso as the image address and shows the image instead. The
     * teacher line is set in both cases. Empty lists leave the views as inflated.
     */
    private void showCurrent(){
        // Get from favorites list:
        if( titles.size() != 0 ) {
            if( images.get(currentIndex).equals("resimsiz")){
                scrollView.setVisibility(View.VISIBLE);
                currentInfoImage.setVisibility(View.GONE);
                infoText.setText(titles.get(currentIndex));
            }
            else{
                scrollView.setVisibility(View.GONE);
                currentInfoImage.setVisibility(View.VISIBLE);
                String imageUrl = titles.get(currentIndex);
                Picasso.with(getContext()).load(imageUrl).into(currentInfoImage);
            }
            teacherText.setText(teachers.get(currentIndex));
        }
    }

    private void incrementCounter(){
        // The counter is stored as a string preference and parsed on each step. A stored "19"
        // becomes 20, is reset to "0", and loads the interstitial. A stored "5" is saved back as
        // "6". Because the value is stored, the count carries across fragment instances.
        int currentCount = Integer.valueOf(AppUtils.getPreference("guncelSayacBH",getActivity()));
        currentCount++;
        if( currentCount == 20){
            AppUtils.setPreference("guncelSayacBH", "0", getActivity());
            AppUtils.loadInterstitialAd(getActivity());
        }
        else{
            AppUtils.setPreference("guncelSayacBH", String.valueOf(currentCount), getActivity());
        }
    }

    private void setupListeners(){
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIndex++;

                incrementCounter();

                // Wraps forward: with 3 cards, index 2 becomes 3, which equals the size, so it
                // goes back to 0.
                if( titles.size() == currentIndex){
                    currentIndex = 0;
                    showCurrent();
                }
                else
                    showCurrent();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIndex--;

                incrementCounter();

                // Wraps backward: index 0 becomes -1 and is set to size - 1. With no cards this
                // gives -1 again, and showCurrent draws nothing.
                if( currentIndex < 0) {
                    currentIndex = titles.size() - 1;
                }
                showCurrent();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( titles.size() == 0)
                    Toast.makeText(getActivity(), getString(R.string.kart_ekleyebilirsiniz), Toast.LENGTH_SHORT).show();
                else {
                    CardsDatabase dbAdapter = new CardsDatabase(getActivity());
                    dbAdapter.open();

                    // The card to delete is picked by its title string.
                    String cardName = titles.get(currentIndex);
                    dbAdapter.deleteTitle(cardName);

                    dbAdapter.close();

                    Toast.makeText(InfoFragment2.this.getContext(), getString(R.string.kart_cikarildi), Toast.LENGTH_SHORT).show();
                    titles.remove(currentIndex);
                    teachers.remove(currentIndex);
                    images.remove(currentIndex);
                    if( titles.size() == 0){
                        shareButton.setVisibility(View.INVISIBLE);
                        removeButton.setVisibility(View.INVISIBLE);
                        scrollView.setVisibility(View.VISIBLE);
                        currentInfoImage.setVisibility(View.GONE);
                        infoText.setText(getString(R.string.kart_ekleyebilirsiniz));
                        teacherText.setText("");
                    }
                    // Setting -1 and then clicking next makes the index 0, so the first remaining
                    // card is shown. This click also counts toward the interstitial counter.
                    // Removing card 2 of 4 therefore shows card 0, not the card that moved into
                    // slot 2. With no cards left, showCurrent draws nothing, and the placeholder
                    // text set above stays.
                    currentIndex = -1;
                    nextButton.performClick();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( titles.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.kart_ekleyebilirsiniz), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Creating intent:
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String playUrl = getString(R.string.play_url);
                    // Shares the current card's title text, with the play_url string appended at
                    // the end.
                    String sharedText = "Benim Hocam Mobil - Güncel Bilgiler\n" + titles.get(currentIndex) + "\n\nBu uygulamayı sende denemelisin" + playUrl;
                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    startActivity(Intent.createChooser(intent, getString(R.string.birini_secin)));
                } catch (Exception e) {
                    // Any failure while building or starting the share is only logged.
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindViews(View rootView){
        addButton = (ImageView) rootView.findViewById(R.id.img_kartlarima_ekle);
        removeButton = (ImageView) rootView.findViewById(R.id.img_kartlarimdan_cikar);
        shareButton = (ImageView) rootView.findViewById(R.id.img_share);
        nextButton = (ImageView) rootView.findViewById(R.id.img_siradaki);
        prevButton = (ImageView) rootView.findViewById(R.id.img_onceki);
        currentInfoImage = (ImageView) rootView.findViewById(R.id.img_guncel_bilgiler);
        reloadButton = (ImageView) rootView.findViewById(R.id.img_reload);
        infoText = (TextView) rootView.findViewById(R.id.text_guncel_bilgiler);
        teacherText = (TextView) rootView.findViewById(R.id.text_ekleyen_hoca);
        scrollView = (ScrollView) rootView.findViewById(R.id.guncel_scroll);

        // On this screen cards can only be removed: the reload and add buttons are hidden, and
        // remove is shown.
        reloadButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.VISIBLE);

        // loadCards needs every view above to be bound, so it must stay after these lookups.
        loadCards();
    }

    private void loadAds(View rootView){
        // Loads the banner with a default ad request.
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
