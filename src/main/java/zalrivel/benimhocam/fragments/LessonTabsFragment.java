/*
 * Shows one lesson as two tabs, a PlaylistFragment and an AnnouncementFragment. Both tabs receive
 * the playlist id and lesson name from this fragment's own arguments. onCreateView reads those
 * arguments before setupViewPager builds the pager, then links the TabLayout to the pager and
 * loads a banner ad. The back key, pressed on either the root view or the tab strip, pops the back
 * stack.
 */
package zalrivel.benimhocam.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import zalrivel.benimhocam.R;

public class LessonTabsFragment extends Fragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String playlistId = "";
    private String lessonName = "";

    /**
     * Both tabs share one Bundle built from playlistId and lessonName, so those fields must be set
     * before this runs. The order of the addFragment calls puts the playlist at position 0 and
     * announcements at position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());

        PlaylistFragment tab1 = new PlaylistFragment();
        AnnouncementFragment tab2 = new AnnouncementFragment();
        Bundle bundle = new Bundle();
        bundle.putString("playlistID", playlistId);
        bundle.putString("dersin_adi", lessonName);
        tab1.setArguments(bundle);
        tab2.setArguments(bundle);

        adapter.addFragment(tab1, getString(R.string.tab_1));
        adapter.addFragment(tab2, getString(R.string.tab_2));
        viewPager.setAdapter(adapter);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    private void setupAdView(View view) {
        AdView adView = (AdView) view.findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    /**
     * Pager adapter holding the tab fragments and their titles.
     */
    class TabsPagerAdapter extends FragmentPagerAdapter {
        /**
         * fragments and titles are parallel lists: addFragment appends to both, so the title at
         * position k belongs to the fragment at position k.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed on notifyDataSetChanged,
            // so it rebuilds its pages instead of keeping the old ones.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its fragment manager holds no fragment for
            // that position yet.
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b0_video_ders, parent, false);

        // Back key returns to the lesson list
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // The lesson list opened this screen with a back stack entry; popping it
                        // shows that list again instead of stacking a new one.
                        getFragmentManager().popBackStack();
                        return true;
                    }
                }
                return false;
            }
        });

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // getArguments returns null when no bundle was set, so the opener must pass one with
        // playlistID and dersin_adi.
        playlistId = getArguments().getString("playlistID");
        lessonName = getArguments().getString("dersin_adi");
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Called after the pager has its adapter, so the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Back key returns to the lesson list
        tabLayout.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        getFragmentManager().popBackStack();
                        return true;
                    }
                }
                return false;
            }
        });

        // Builds a default ad request and loads it into the adView in this layout.
        setupAdView(view);

        return view;
    }
}
