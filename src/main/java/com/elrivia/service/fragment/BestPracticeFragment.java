/*
 * Shows a static best-practices screen whose three phone labels and one mail label all route to
 * this fragment's onClick, which picks the action by view id. Phone labels read their number from
 * string resources and go through callPhone, which opens the dialer only while the call-phone
 * permission is held. The mail label opens a mail composer through sendEmail.
 */
package com.elrivia.service.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.elrivia.service.R;
import com.elrivia.service.support.SupportFragment;

public class BestPracticeFragment extends SupportFragment implements View .OnClickListener{
    private View txtBottom1,txtBottom2,txtBottom3,txtBottomMail;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_best_practices_final, container, false);
        txtBottom1 =view.findViewById(R.id.txt_bottom1);
        txtBottom2 =view.findViewById(R.id.txt_bottom2);
        txtBottom3 =view.findViewById(R.id.txt_bottom3);
        txtBottomMail =view.findViewById(R.id.txt_bottom_mail);
        // Every label shares this fragment as its listener, so onClick must have a branch for each
        // id registered here; a click on an id with no branch does nothing.
        txtBottom1.setOnClickListener(this);
        txtBottom2.setOnClickListener(this);
        txtBottom3.setOnClickListener(this);
        txtBottomMail.setOnClickListener(this);
        clickListener();
        postEffort();
        return view;
    }
    @Override
    public void preEffort() {
    }

    @Override
    public void postEffort() {
    }

    @Override
    public void clickListener() {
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
    public void onClick(View v) {
        int id = v.getId();
        if (id==R.id.txt_bottom1) {
            callPhone(getString(R.string.contact_phone1));
        } else if (id==R.id.txt_bottom2) {
            callPhone(getString(R.string.contact_phone2));
        } else if (id==R.id.txt_bottom3) {
            callPhone(getString(R.string.contact_phone3));
        } else if (id==R.id.txt_bottom_mail) {
            sendEmail();
        }
    }
    private void sendEmail() {
        String mailto = "mailto:support@clinic.example";
        // ACTION_SENDTO with a mailto URI targets mail apps only; when none is installed the
        // exception is caught and logged, so the tap shows nothing.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailto));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    private void callPhone(String phone_num) {
        // Without an attached activity the tap is dropped. When the permission is missing, the
        // request below (code 1) is made and no dialer opens for this tap, so the user must tap
        // again after granting it.
        if (this.getActivity() != null) {
            int call_phone_permission = ActivityCompat.checkSelfPermission(this.getActivity(), android.Manifest.permission.CALL_PHONE);
            if (call_phone_permission == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone_num, null));
                startActivity(intent);
            } else {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{android.Manifest.permission.CALL_PHONE}, 1);
            }
        }
    }
}
