/*
 * Shows a single image that, when tapped, passes the diger_url string resource to
 * AppUtils.openUrl, and routes the back key to HomeFragment2. The root view takes focus in touch
 * mode so its key listener receives the back press. That listener replaces the frame's content
 * with a new HomeFragment2 and adds the step to the back stack.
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

public class OtherAppsFragment extends Fragment {

    private ImageView otherAppsImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.c4_diger_uygulamalar, container, false);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Back key returns to the home screen
        rootView.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode){
                        case KeyEvent.KEYCODE_BACK:
                            HomeFragment2 home = new HomeFragment2();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, home);
                            transaction.addToBackStack(null);
                            transaction.commit();
                            // Returning true stops the system's own back handling; other keys and
                            // key-up events fall through to false.
                            return true;
                    }
                }
                return false;
            }
        } );

        otherAppsImage = (ImageView)rootView.findViewById(R.id.img_diger);

        otherAppsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String moreAppsUrl = getString(R.string.diger_url);
                AppUtils.openUrl(getActivity(), moreAppsUrl);
            }
        });

        return rootView;
    }
}
