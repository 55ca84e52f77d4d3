/*
 * Shows a "Contact Us" screen: onCreate sets the layout, makes the back arrow finish the activity,
 * sets the title through ClickTabListener and places a ContactUsFragment into fContainer on first
 * creation only. The fragment gets its "pageNo" value through its arguments Bundle.
 */
package com.elrivia.service.ui.setting;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.elrivia.service.R;
import com.elrivia.service.fragment.ContactUsFragment;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.ActivityUtils;

public class ContactUsActivity extends PermissionActivity {

    private TextView txt_hometitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        txt_hometitle =  findViewById(R.id.txt_hometitle);
        findViewById(R.id.img_back).setOnClickListener(view -> finish());
        ClickTabListener();
        ContactUsFragment fragment = ContactUsFragment.newInstance();
        Bundle bundle = new Bundle();
        // Stored as a Serializable String "3", not an int, so it must be read back as a String.
        bundle.putSerializable("pageNo", "3");
        fragment.setArguments(bundle);
        // After a recreation the fragment manager has put the earlier fragment back.
        if (savedInstanceState == null) ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), fragment, R.id.fContainer);
    }

    @Override
    public void ClickTabListener() {

        txt_hometitle.setText("Contact Us");
    }

    /**
     * Empty override; this screen has no next or back buttons to wire.
     */
    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {

    }
}
