/*
 * Presents a menu of category buttons that open either locally stored info or freshly downloaded
 * info for the chosen category. A tap stores the category key in selectedCategory and calls
 * loadCategory: if CurrentInfoDatabase has nothing for it, LoadInfoTask fetches items from the API
 * off the main thread, inserts the non-empty ones and then opens the category; otherwise the
 * category opens at once. showCategoryFragment checks the database again and shows a warning
 * instead when it is still empty. Another button opens the user's cards only when CardsDatabase
 * has any, one composes a feedback email, and back replaces the frame with HomeFragment2.
 */
package zalrivel.benimhocam.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.database.CardsDatabase;
import zalrivel.benimhocam.database.CurrentInfoDatabase;
import zalrivel.benimhocam.utils.JsonParser;
import zalrivel.benimhocam.utils.StringConstants;

public class CategoryMenuFragment extends android.support.v4.app.Fragment {

    // Variables
    private String selectedCategory = "";
    /**
     * Created by showProgress and dismissed by LoadInfoTask.showResult; each showProgress call
     * replaces the reference.
     */
    private com.afollestad.materialdialogs.MaterialDialog progressDialog;
    /**
     * Name of the JSON field whose value 1 marks a response that carries a result array.
     */
    private String successKey = "success";
    private JsonParser jsonParser = new JsonParser();

    // Views' components
    private ImageView genelKulturButton;
    private ImageView guncelOlaylarButton;
    private ImageView tarihButton;
    private ImageView edebiyatButton;
    private ImageView vatandaslikButton;
    private ImageView cografyaButton;
    private ImageView ydsButton;
    private ImageView kartlarimButton;
    private ImageView guncelGonderButton;

    private void sendFeedbackEmail(){
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Güncel Bilgi");
        startActivity(Intent.createChooser(emailIntent, "Gönder..."));
    }

    /**
     * Must run after bindViews, since every listener is set on a field bindViews fills in; before
     * that the fields are null.
     */
    private void bindClickListeners(){
        genelKulturButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is passed both as the database category and as the kategori_adi request
                // parameter, so it has to match on both sides.
                selectedCategory = "genel_kultur";
                loadCategory(selectedCategory);
            }
        });

        guncelOlaylarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategory = "guncel_olaylar";
                loadCategory(selectedCategory);
            }
        });

        tarihButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategory = "tarih";
                loadCategory(selectedCategory);
            }
        });

        edebiyatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategory = "edebiyat";
                loadCategory(selectedCategory);
            }
        });

        vatandaslikButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategory = "vatandaslik";
                loadCategory(selectedCategory);
            }
        });

        cografyaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategory = "cografya";
                loadCategory(selectedCategory);
            }
        });

        ydsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCategory = "yds";
                loadCategory(selectedCategory);
            }
        });

        kartlarimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The database is opened only to check for cards and is closed on both branches
                // before any navigation happens.
                CardsDatabase database = new CardsDatabase(getContext());
                database.open();
                if (database.isEmpty()) {
                    database.close();
                    // If it's empty, show warning
                    Toast.makeText(getContext(), "Henüz Kart Eklemediniz.", Toast.LENGTH_SHORT).show();
                } else {
                    database.close();
                    // Open the user's cards
                    InfoFragment2 fragment = new InfoFragment2();
                    FragmentTransaction fm = getFragmentManager().beginTransaction();
                    fm.replace(R.id.frame, fragment);
                    fm.addToBackStack(null);
                    fm.commit();
                }
            }
        });

        guncelGonderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();
            }
        });
    }

    /**
     * Each lookup returns null if the id is missing from the inflated layout, and
     * bindClickListeners would then fail on that field.
     */
    private void bindViews(View view){
        genelKulturButton = (ImageView) view.findViewById(R.id.img_genel_kultur);
        guncelOlaylarButton = (ImageView) view.findViewById(R.id.img_guncel_olaylar);
        tarihButton = (ImageView) view.findViewById(R.id.img_tarih);
        edebiyatButton = (ImageView) view.findViewById(R.id.img_edebiyat);
        vatandaslikButton = (ImageView) view.findViewById(R.id.img_vatandaslik);
        cografyaButton = (ImageView) view.findViewById(R.id.img_cografya);
        ydsButton = (ImageView) view.findViewById(R.id.img_yds);
        kartlarimButton = (ImageView) view.findViewById(R.id.img_kartlarim);
        guncelGonderButton = (ImageView) view.findViewById(R.id.img_guncel_gonder);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id that bindViews looks up.
        View rootView = inflater.inflate(R.layout.d1_guncel_menu, container, false);

        // Focus on the root view is needed for the back-key listener set below to receive key
        // events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        bindViews(rootView);

        bindClickListeners();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        FragmentTransaction fm = getFragmentManager().beginTransaction();
                        fm.replace(R.id.frame, new HomeFragment2());
                        fm.addToBackStack(null);
                        fm.commit();

                        // Consuming ACTION_DOWN of back stops the activity from also handling it;
                        // other keys and actions return false.
                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * progress(true, 0) gives an indeterminate spinner; LoadInfoTask passes false, so the user
     * cannot dismiss it while the download runs.
     */
    private void showProgress(boolean cancelable){
        progressDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(getContext())
                .title("Yükleniyor")
                .content("Yükleniyor")
                .progress(true, 0)
                .cancelable(cancelable)
                .show();
    }

    /**
     * Chooses between downloading and opening directly. Example: the first tap on a category with
     * no stored rows starts LoadInfoTask; once rows exist, later taps skip the network and open
     * the category straight away.
     */
    private void loadCategory(String category){
        CurrentInfoDatabase database = new CurrentInfoDatabase(getContext());

        database.open();
        // The database is closed before the task starts, since the task opens its own connection
        // for each item it stores.
        if (database.isCategoryEmpty(category)) {
            try {
                database.close();
                new LoadInfoTask().execute(category);
            } catch (Exception e) {
                // Failures while starting the download are ignored
            }
        } else {
            database.close();
            showCategoryFragment(category);
        }
    }

    /**
     * Checks the database again rather than trusting the caller, because after a download the
     * category can still be empty. Example: the server answers with success 0, nothing is
     * inserted, and the kart_yok warning is shown instead of a fragment.
     */
    private void showCategoryFragment(String category){
        CurrentInfoDatabase database = new CurrentInfoDatabase(getContext());
        database.open();
        if (database.isCategoryEmpty(category)) {
            database.close();
            // If it's empty, show warning
            Toast.makeText(getContext(), getString(R.string.kart_yok), Toast.LENGTH_SHORT).show();
        } else {
            database.close();
            // Open the category's info
            android.support.v4.app.Fragment fragment = new InfoFragment();
            FragmentTransaction fm = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            // InfoFragment receives the category under the kategori_adi key in its arguments.
            bundle.putString("kategori_adi", category);
            fragment.setArguments(bundle);
            fm.replace(R.id.frame, fragment);
            fm.addToBackStack(null);
            fm.commit();
        }
    }






    /**
     * Takes the category key as args[0]; the result string is always null and only signals
     * completion.
     */
    class LoadInfoTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is showing before the
            // request starts.
            showProgress(false);
        }

        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<>();

            // get_index selects the kind of data the API returns, and kategori_adi narrows it to
            // the category.
            params.add(new BasicNameValuePair("get_index", "gbilgi"));
            params.add(new BasicNameValuePair("kategori_adi", args[0]));

            // getting JSON Object.
            JSONObject json = jsonParser.makeRequest(StringConstants.apiUrl, "GET", params);
            // With no JSON response nothing is stored, and onPostExecute still runs, which leads
            // to the empty-category warning.
            if (json == null) return null;
            try {
                // A missing success field throws JSONException, which the catch below logs, ending
                // the parse.
                int success = json.getInt(successKey);
                if (success == 1) {
                    // Getting Array of info items
                    JSONArray jArray = json.getJSONArray(StringConstants.resultArrayKey);

                    // looping through all info items
                    for (int i = 0; i < jArray.length(); i++) {
                        // getString throws if any of the three fields is missing, which leaves the
                        // loop through the catch; rows already inserted stay. Example: if the
                        // third item lacks image, the first two are kept.
                        JSONObject c = jArray.getJSONObject(i);

                        // Storing each json item in variable
                        String guncel_bilgi = c.getString("guncel_bilgi");
                        String ekleyen_hoca = c.getString("ekleyen_hoca");
                        String image = c.getString("image");
                        // The category comes from the task argument, not from selectedCategory, so
                        // rows are stored under the category the task was started for.
                        String category = args[0];

                        // A connection is opened and closed for every item, so the database is
                        // never left open if a later item throws.
                        CurrentInfoDatabase database = new CurrentInfoDatabase(getContext());

                        database.open();
                        // Only non-empty info is stored in the database
                        if (!TextUtils.isEmpty(guncel_bilgi)) {
                            database.insertInfo(guncel_bilgi, ekleyen_hoca, category, image);
                        }
                        database.close();
                    }
                } else {
                    // no record found
                    Log.e("Kayit", "Kayit Yok");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The parsed items are in the database, not in the returned value.
            return null;
        }

        protected void showResult(String result) {
            progressDialog.dismiss();
            // Opens whatever selectedCategory holds now, after the dialog is gone.
            showCategoryFragment(selectedCategory);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread once doInBackground returns, which is why the dialog and
            // fragment work happen here.
            showResult(result);
        }
    }
}
