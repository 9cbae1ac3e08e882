/*
 * Hosts the app's navigation drawer and swaps the content fragment in the frame container to match
 * the chosen menu item. selectedIndex and currentTag together describe the current page. The index
 * picks the fragment, the toolbar title from navigation_basliklari and the checked menu item,
 * while the tag finds an already attached fragment. onCreate builds the views, header and drawer
 * listener in that order. It shows the home page only on a fresh start and counts app opens so
 * that an interstitial ad appears every tenth time. Back closes the drawer first; otherwise an
 * exit dialog offers quitting, rating or cancelling.
 */
package zalrivel.benimhocam.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.fragments.AboutFragment;
import zalrivel.benimhocam.fragments.ComplaintFragment;
import zalrivel.benimhocam.fragments.CourseListFragment;
import zalrivel.benimhocam.fragments.HomeFragment;
import zalrivel.benimhocam.fragments.HomeFragment2;
import zalrivel.benimhocam.fragments.LessonListFragment;
import zalrivel.benimhocam.fragments.OtherAppsFragment;
import zalrivel.benimhocam.fragments.PrivacyFragment;
import zalrivel.benimhocam.fragments.TeachersFragment;
import zalrivel.benimhocam.fragments.VoteFragment;
import zalrivel.benimhocam.utils.AppUtils;
import zalrivel.benimhocam.utils.StringConstants;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Handler handler;
    /**
     * The field is static, so it is reachable without this instance, and initViews reassigns it on
     * every creation.
     */
    public static NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ImageView headerBackground;
    private TextView headerName;

    /**
     * selectedIndex must stay in step with the order of the drawer menu and of
     * navigation_basliklari, because both are read by this index.
     */
    private int selectedIndex = 0;
    private String navTitles[];
    private final String defaultTag = "anasayfa";
    /**
     * This is the tag of the page being shown. It is set before the fragment is created so that
     * the transaction attaches the fragment under it.
     */
    private String currentTag = defaultTag;

    // tags used to attach the fragments
    private final String lessonsTag = "video_dersler", notesTag = "ders_notlari", teachersTag ="hocalarimiz",
            notificationsTag="bildirim", aboutTag ="hakkimizda", privacyTag = "gizlilik",
            rateTag = "oyver", requestTag ="istek", otherAppsTag = "diger";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a5_activity_main);

        initViews();
        loadHeader();
        setupNavigation();

        // After recreation the fragment manager restores the attached fragment, so only a fresh
        // start creates the home page here.
        if (savedInstanceState == null) {
            selectedIndex = 0;
            currentTag = defaultTag;
            showCurrentFragment();
        }
        // This runs on every creation, including recreation after a configuration change, so those
        // also count as opens.
        countAppOpens();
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share) {
                // Opens a chooser for any app that accepts plain text, with the app name as the
                // subject. Any failure is only printed, and the item still counts as handled.
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = getString(R.string.paylas_icerik);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.birini_secin)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Initializing the views
     */
    private void initViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to be the support action bar before setupNavigation hands it to the
        // drawer toggle and before any title is set on it.
        setSupportActionBar(toolbar);

        // The handler is created on the main thread, so runnables posted to it in
        // showCurrentFragment run there.
        handler = new Handler();
        drawerLayout= (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Navigation view header
        View navHeader = navigationView.getHeaderView(0);
        headerName = (TextView) navHeader.findViewById(R.id.txtIsim);
        headerBackground = (ImageView) navHeader.findViewById(R.id.img_header_bg);

        // load nav menu titles
        navTitles= getResources().getStringArray(R.array.navigation_basliklari);
        // Subscribes this install to the BenimHocam messaging topic so that topic messages reach
        // it.
        FirebaseMessaging.getInstance().subscribeToTopic("BenimHocam");

        // Requests the instance registration token, and the returned value is not kept here.
        FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Loading nav header
     */
    private void loadHeader(){
        headerName.setText(getString(R.string.app_name));

        // Glide loads the header image asynchronously with a cross-fade and caches it on disk for
        // later opens.
        Glide.with(this).load(StringConstants.headerImage)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(headerBackground);
    }

    /**
     * Showing the fragment according to menu item selection
     */
    private void showCurrentFragment(){
        // The menu check and the title are updated even when the chosen page is already on screen.
        checkMenuItem();

        setTitleForSelection();

        // if user select the current navigation menu again, don't do anything
        // just close the navigation drawer
        Fragment tagged = getSupportFragmentManager().findFragmentByTag(currentTag);
        if (tagged!=null && tagged.isAdded()){
            drawerLayout.closeDrawers();
            return;
        }

        // The replacement is posted to the handler, so it runs on a later pass of the main looper,
        // after closeDrawers below has started. createFragment reads selectedIndex when the
        // runnable runs, not when it is posted.
        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                Fragment fragment = createFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, currentTag);
                // commitAllowingStateLoss lets the commit go through even after the activity state
                // was saved, at the cost of this change not being in that saved state.
                fragmentTransaction.commitAllowingStateLoss();
            }
        };

        // add the mPendingRunnable to the message queue
        handler.post(mPendingRunnable);

        // close the navigation drawer
        drawerLayout.closeDrawers();

        // refresh the toolbar
        invalidateOptionsMenu();
    }

    /**
     * Creating fragment from the current selection
     *
     * @return object of type fragment
     */
    private Fragment createFragment() {
        Fragment fragment;

        // Unknown values fall back to the home page, as index 0 does.
        switch (selectedIndex) {
            case 0:
                // home fragment
                fragment = new HomeFragment2();
                return fragment;

            case 1:
                // lesson fragment
                fragment = new LessonListFragment();
                return fragment;

            case 2:
                // course fragment
                fragment = new CourseListFragment();
                return fragment;

            case 3:
                // teachers fragment
                fragment = new TeachersFragment();
                return fragment;

            // The notification page uses HomeFragment, while index 0 and the fallback use
            // HomeFragment2.
            case 4:
                // notification fragment
                fragment = new HomeFragment();
                return fragment;
            case 5:
                // about us fragment
                fragment = new AboutFragment();
                return fragment;
            case 6:
                // privacy fragment
                fragment = new PrivacyFragment();
                return fragment;
            case 7:
                // vote fragment
                fragment = new VoteFragment();
                return fragment;
            case 8:
                // request fragment
                fragment = new ComplaintFragment();
                return fragment;
            case 9:
                // other apps fragment
                fragment = new OtherAppsFragment();
                return fragment;

            default:
                fragment = new HomeFragment2();
                return fragment;
        }
    }

    /**
     * Getting the title from selectedIndex index/string.xml and setting it to the
     * toolbar
     */
    private void setTitleForSelection() {
        try {
            // navTitles needs an entry for every index in use. The catch only covers the case
            // where getSupportActionBar returns null.
            getSupportActionBar().setTitle(navTitles[selectedIndex]);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Check the menu item from the selected index
     */
    private void checkMenuItem(){
        // getItem works by position, so the drawer menu must list its items in the same order as
        // the indices in createFragment.
        navigationView.getMenu().getItem(selectedIndex).setChecked(true);
    }

    private void setupNavigation() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // set the selected index by using selected menu item
                // to show the fragment
                switch (menuItem.getItemId()) {
                    case R.id.nav_ana_sayfa:
                        selectedIndex = 0;
                        currentTag = defaultTag;

                        // Home starts a new MainActivity instead of swapping the fragment. The new
                        // instance shows home from its own fresh onCreate, which also counts as
                        // another app open.
                        Intent refresh = new Intent(MainActivity.this, MainActivity.class);
                        startActivity(refresh);

                        return true;
                    // Items 1 to 4 only set the index and tag here. They then reach the shared
                    // checked-state toggle and showCurrentFragment below.
                    case R.id.nav_video_dersler:
                        selectedIndex = 1;
                        currentTag = lessonsTag;
                        break;
                    case R.id.nav_ders_notlari:
                        selectedIndex = 2;
                        currentTag = notesTag;
                        break;
                    case R.id.nav_hocalarimiz:
                        selectedIndex = 3;
                        currentTag = teachersTag;
                        break;
                    case R.id.nav_bildirim:
                        selectedIndex = 4;
                        currentTag = notificationsTag;
                        break;
                    case R.id.nav_hakkimizda:
                        selectedIndex = 5;
                        currentTag = aboutTag;

                        // Items 5 to 9 replace the fragment at once, without the handler post or
                        // the already-attached check. They then return before the checked-state
                        // toggle below.
                        Fragment about_fragment = new AboutFragment();
                        FragmentTransaction about_trans = getSupportFragmentManager().beginTransaction();
                        about_trans.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        about_trans.replace(R.id.frame, about_fragment, currentTag);
                        about_trans.commitAllowingStateLoss();
                        setTitleForSelection();

                        // close the navigation drawer
                        //noinspection ConstantConditions
                        drawerLayout.closeDrawers();
                        return true;

                    case R.id.nav_gizlilik:
                        selectedIndex = 6;
                        currentTag = privacyTag;

                        Fragment privacy_fragment = new PrivacyFragment();
                        FragmentTransaction privacy_trans = getSupportFragmentManager().beginTransaction();
                        privacy_trans.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        privacy_trans.replace(R.id.frame, privacy_fragment, currentTag);
                        privacy_trans.commitAllowingStateLoss();
                        setTitleForSelection();

                        // close the navigation drawer
                        //noinspection ConstantConditions
                        drawerLayout.closeDrawers();
                        return true;

                    case R.id.nav_oyver:
                        selectedIndex = 7;
                        currentTag = rateTag;

                        Fragment vote_fragment = new VoteFragment();
                        FragmentTransaction vote_trans = getSupportFragmentManager().beginTransaction();
                        vote_trans.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        vote_trans.replace(R.id.frame, vote_fragment, currentTag);
                        vote_trans.commitAllowingStateLoss();
                        setTitleForSelection();

                        // close the navigation drawer
                        //noinspection ConstantConditions
                        drawerLayout.closeDrawers();
                        return true;

                    case R.id.nav_istek:
                        selectedIndex = 8;
                        currentTag = requestTag;
                        Fragment request_fragment = new ComplaintFragment();
                        FragmentTransaction request_trans = getSupportFragmentManager().beginTransaction();
                        request_trans.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        request_trans.replace(R.id.frame, request_fragment, currentTag);
                        request_trans.commitAllowingStateLoss();
                        setTitleForSelection();

                        // close the navigation drawer
                        //noinspection ConstantConditions
                        drawerLayout.closeDrawers();
                        return true;

                    case R.id.nav_diger_uygulamalarimiz:
                        selectedIndex = 9;
                        currentTag = otherAppsTag;
                        Fragment other_apps_fragment = new OtherAppsFragment();
                        FragmentTransaction other_apps_trans = getSupportFragmentManager().beginTransaction();
                        other_apps_trans.setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                        other_apps_trans.replace(R.id.frame, other_apps_fragment, currentTag);
                        other_apps_trans.commitAllowingStateLoss();
                        setTitleForSelection();

                        // close the navigation drawer
                        //noinspection ConstantConditions
                        drawerLayout.closeDrawers();
                        return true;

                    default:
                        // An unknown item resets only the index, and currentTag keeps its previous
                        // value.
                        selectedIndex = 0;
                }

                //Checking if the item is in checked state or not, if not make it in checked state
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }

                showCurrentFragment();
                return true;
            }
        });
        // The toggle ties the toolbar's drawer button to the drawer, and its two overrides only
        // call through.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        //Setting the actionbarToggle to drawer layout
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        //calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    private void countAppOpens(){
        // The counter is kept as a string preference and must parse as an integer. Example: a
        // stored 9 becomes 10, is reset to 0 and the ad loads, while a stored 3 is saved back as
        // 4, so the ad shows on every tenth open.
        int counter = Integer.valueOf(AppUtils.getPreference("anaSayacBH", getApplicationContext()));
        counter++;
        if (counter==10){
            AppUtils.setPreference("anaSayacBH", "0", getApplicationContext());
            AppUtils.loadInterstitialAd(this);
        }else {
            AppUtils.setPreference("anaSayacBH", String.valueOf(counter), getApplicationContext());
        }
    }

    private void showExitDialog(){
        try {
            final Dialog dialog = new Dialog(this);
            // The layout is set on the window after the content is added; the dialog fills the
            // screen and cannot be cancelled by touching outside it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.a00_cikis_alert);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final ImageView img_evet = (ImageView) dialog.findViewById(R.id.img_cikis_yap);
            final ImageView img_oyver = (ImageView) dialog.findViewById(R.id.img_oyver);
            final ImageView img_iptal = (ImageView) dialog.findViewById(R.id.img_iptal);


            img_evet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // finishAffinity closes this activity and the ones below it in the task
                        // that share its affinity. Where the platform lacks the method, the
                        // NoSuchMethodError is caught and a message is shown instead. The dialog
                        // is dismissed in both cases.
                        finishAffinity();
                    } catch (NoSuchMethodError e) {
                        Toast.makeText(MainActivity.this, getString(R.string.surum_desteklemiyor), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });

            img_oyver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the store page from the play_url string with a plain view intent, then
                    // closes the dialog.
                    String playUrl = getString(R.string.play_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(playUrl));
                    startActivity(intent);
                    dialog.dismiss();

                }
            });

            img_iptal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Returning true consumes every key while the dialog is shown. Only back has an
            // effect, which is to dismiss the dialog.
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }

                    return true;
                }
            });

            dialog.show();

        }catch (Exception e){
            // A failure while building the dialog is only logged, so in that case back shows
            // nothing.
            Log.e("Hata", e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. The exit dialog appears only when the drawer is
        // already closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
                showExitDialog();
        }
    }

    @Override
    public void startManagingCursor(Cursor c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            super.startManagingCursor(c);
    }
}
