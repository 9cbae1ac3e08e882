/*
 * Shows a complaint screen with one image button that opens a mail composer. It also replaces the
 * back key's default handling with a switch to a fresh HomeFragment2. onCreateView gives the root
 * view focus right after inflating it, so its key listener can catch the back press. A new mail
 * intent is built on each tap.
 */
package zalrivel.benimhocam.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zalrivel.benimhocam.R;

public class ComplaintFragment extends Fragment {

    private ImageView complaintButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.e0_sikayet, container, false);

        // A view gets key events only while it has focus. Without these two calls the back
        // listener below would never run, and the system's default back handling would apply.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of a back press is consumed. The key-up and every other
                // key return false and keep their default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        // A new home instance is created on each back press instead of popping the
                        // stack, and the replace is itself pushed onto the back stack.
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

        this.complaintButton = (ImageView) rootView.findViewById(R.id.img_sikayet);
        this.complaintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle mail.
                // The subject line is the app_name string.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@app.example", null));
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, ComplaintFragment.this.getString(R.string.app_name));
                startActivity(Intent.createChooser(mailIntent, "Gönder..."));
            }
        });

        return rootView;
    }
}
