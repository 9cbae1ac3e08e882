/*
 * Shows a voting screen with one image button that opens the link held in the play_url string. It
 * turns the back key into a replace with a new HomeFragment2. The root view takes focus right
 * after inflating so that its key listener receives the back press.
 */
package zalrivel.benimhocam.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zalrivel.benimhocam.R;
import zalrivel.benimhocam.utils.AppUtils;

public class VoteFragment extends Fragment {

    private ImageView voteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.c3_oyver, container, false);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of back is consumed and returns true. Other keys and the
                // key-up return false and keep their default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        // The home screen is rebuilt as a new instance, and the replace is pushed
                        // onto the back stack, so each back press here adds one more stack entry.
                        HomeFragment2 homeFragment2 = new HomeFragment2();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.frame, homeFragment2);
                        ft.addToBackStack(null);
                        ft.commit();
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
                // AppUtils.openUrl is given the string resource as it stands. A new lookup is done
                // on each tap.
                AppUtils.openUrl(getActivity(), getString(R.string.play_url));
            }
        });

        return rootView;

    }
}
