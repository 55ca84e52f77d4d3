/*
 * Hosts the doctor-profile fragment as a registration screen titled "Registration", with the back
 * arrow closing the activity. On first creation it builds the fragment, hands it the argument
 * "pageNo" = 3, and adds it to the R.id.fContainer view.
 */
package com.elrivia.service.ui.login;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.elrivia.service.R;
import com.elrivia.service.fragment.DoctorProfileFragment;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.ActivityUtils;

public class CompleteRegisterActivity extends PermissionActivity {

    private TextView txt_hometitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_register);

        txt_hometitle = findViewById(R.id.txt_hometitle);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        // Sets the title, so it must run after txt_hometitle has been looked up.
        ClickTabListener();

        DoctorProfileFragment fragment = DoctorProfileFragment.newInstance();
        Bundle args = new Bundle();
        // The int 3 is autoboxed to an Integer and stored as a Serializable under "pageNo", which
        // the fragment can read from its arguments.
        args.putSerializable("pageNo", 3);
        fragment.setArguments(args);
        // After a recreation the fragment manager has put the earlier fragment back.
        if (savedInstanceState == null) ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), fragment, R.id.fContainer);
    }

    @Override
    public void ClickTabListener() {
        txt_hometitle.setText("Registration");
    }

    @Override
    public void ClickTabListener(Button bBack, Button bNext) {

    }
}
