/*
 * First login step: the user types an email, it is trimmed and checked, and only a valid address
 * is passed on to PasswordActivity under the extra "email". Invalid input shows a toast and keeps
 * the user on this screen. The validator also writes the trimmed text into the email field that
 * the click handler sends, so the check must run before the intent is built.
 */
package com.elrivia.service.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elrivia.service.R;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.Utils;

public class LoginActivity extends PermissionActivity {

    private Dialog mProgressDialog;
    private EditText edt_email;
    String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edt_email = findViewById(R.id.edt_email);
        findViewById(R.id.welcome_rl_login).setOnClickListener(view -> {
            if (checkValidField()) {
                Intent intent = new Intent(LoginActivity.this, PasswordActivity.class);
                intent.putExtra("email", email);
                startActivity(intent);
            }
        });

        ClickTabListener();
    }

    @Override
    public void ClickTabListener() {

    }

    @Override
    public void ClickTabListener(Button bBack, Button bNext) {

    }

    /**
     * The empty check comes before the format check, so exactly one toast appears for bad input.
     * Every call re-reads the box, so a stale value from an earlier click is never forwarded.
     */
    private boolean checkValidField() {
        email = edt_email.getText().toString().trim();
        boolean value = true;
        if (email.isEmpty()) {
            value = false;
            Toast.makeText(this, "" + getString(R.string.empty_email), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isValidEmail(email)) {
            value = false;
            Toast.makeText(this, "" + getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
        }

        return value;
    }
}
