/*
 * Shows three contact numbers and an email row. Tapping a number opens the dialer with that
 * number, and tapping the email row opens a mail app through a fixed mailto address. A number
 * tapped while CALL_PHONE is not granted is held in numberToDial, carried across re-creation in
 * the saved state, and dialed when onRequestPermissionsResult gets the answer.
 */
package com.elrivia.service.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.support.SupportFragment;

public class ContactUsFragment extends SupportFragment {
    private long mLastClickTime = 0;
    private static int MAX_CLICK_INTERVAL = 3000;
    private CustomTextView txtContact1, txtContact2, txtContact3;
    private RelativeLayout rlEmailUs;
    /**
     * Set only on the path that asks for permission, and read when the answer comes back.
     */
    private String numberToDial;

    public ContactUsFragment() {
    }

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        // A number tapped before the screen was made again is still waiting for the permission answer.
        if (savedInstanceState != null) numberToDial = savedInstanceState.getString("numberToDial");
        View view = inflater.inflate(R.layout.fragment_contactus, container, false);
        this.txtContact1 = view.findViewById(R.id.txt_contact1);
        this.txtContact2 = view.findViewById(R.id.txt_contact2);
        this.txtContact3 = view.findViewById(R.id.txt_contact3);
        this.rlEmailUs = view.findViewById(R.id.fragment_help_rlEmailUs);
        
        // Click listeners
        this.txtContact1.setOnClickListener(v -> callPhone(getString(R.string.contact_phone1)));
        // Each number is read from its string resource when the row is tapped, not when the view
        // is made.
        this.txtContact2.setOnClickListener(v -> callPhone(getString(R.string.contact_phone2)));
        this.txtContact3.setOnClickListener(v -> callPhone(getString(R.string.contact_phone3)));
        this.rlEmailUs.setOnClickListener(v -> sendEmail());

        clickListener();
        postEffort();
        return view;
    }

    @Override
    public void postEffort() {
    }

    @Override
    public void clickListener() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when no permission request is pending; a null number is stored as null.
        outState.putString("numberToDial", numberToDial);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void preEffort() {
    }


    /**
     * ACTION_SENDTO with a mailto URI limits the handlers to mail apps. If none is installed, the
     * exception is only logged and the user sees nothing.
     */
    private void sendEmail() {
        String mailto = "mailto:help@contact.example";

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailto));

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void callPhone(String number) {
        // Without an attached activity, a tap does nothing.
        if (getActivity() != null) {
            // With CALL_PHONE granted the dialer opens at once. Otherwise the tapped number is kept
            // and this fragment asks for it with code 1; the dialer opens on the answer.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
                startActivity(intent);
            } else {
                numberToDial = number;
                // Calling the fragment's own requestPermissions sends the answer to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // ACTION_DIAL needs no permission, so the dialer opens with the tapped number whether
            // the user allowed or denied it.
            if (grantResults.length > 0) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", numberToDial, null));
                startActivity(intent);
            }
        }
    }
}
