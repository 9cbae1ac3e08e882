package zalrivel.benimhocam.fragments;

import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.w;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.utils.AppUtils;

/**
 * Screen with a single button that opens the app's store page so the user can rate it.
 */
public class VoteFragment extends l {

    private ImageView voteButton;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.c3_oyver, container, false);

        // Focus is required so the key listener receives Back.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back goes to a new home fragment added to the back stack instead of popping
                    // this one.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        HomeFragment2 homeFragment2 = new HomeFragment2();
                        w ft = k().a();
                        ft.a(R.id.frame, homeFragment2);
                        ft.a((String) null);
                        ft.b();
                        return true;
                    }
                }
                return false;
            }
        });

        this.voteButton = (ImageView) rootView.findViewById(R.id.img_oy_ver);
        this.voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(i(), a(R.string.play_url));
            }
        });

        return rootView;

    }
}
