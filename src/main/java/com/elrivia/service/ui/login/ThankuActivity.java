/*
 * Shows a fixed "Thank You" screen whose only action is the back button, which closes it.
 */
package com.elrivia.service.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrivia.service.R;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.AppSettings;

public class ThankuActivity extends PermissionActivity {


    private TextView txt_hometitle;
    AppSettings appSettings;
    UserModal userModal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thanku);
        txt_hometitle = findViewById(R.id.txt_hometitle);
        View img_back = findViewById(R.id.img_back);
        // Runs after txt_hometitle has been looked up, since the title is set on that view.
        ClickTabListener();
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void ClickTabListener() {
        txt_hometitle.setText("Thank You");
    }

    /**
     * Required by the parent type; it has no body on this screen.
     */
    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {

    }

}
