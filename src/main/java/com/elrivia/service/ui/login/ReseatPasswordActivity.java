/*
 * Password reset screen. It takes country, mobileNo and otp from intent extras and asks for a new
 * password and its confirmation. After local checks it sends the password, the otp and the fixed
 * value "1" with the user auth to the reset endpoint through Retrofit. A statusCode of "1" closes
 * the screen. Other codes show the server message, HTTP errors show a server-error dialog, and
 * network failures are passed to ApiError.
 */
package com.elrivia.service.ui.login;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elrivia.service.R;
import com.elrivia.service.apisupport.ApiError;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.login.UserData;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReseatPasswordActivity extends PermissionActivity {

    private EditText edt_password, edt_cpassword;

    String country, mobileNo, password, cpassword, otp;
    private Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseat_password);

        edt_password = findViewById(R.id.edt_password);
        edt_cpassword = findViewById(R.id.edt_cpassword);
        findViewById(R.id.welcome_rl_login).setOnClickListener(view -> handleResetClick());
        findViewById(R.id.img_back).setOnClickListener(view -> {
            finish();
        });

        ClickTabListener();
    }

    @Override
    public void ClickTabListener() {
        // Only otp from these extras is sent in the request below.
        country = getIntent().getStringExtra("country");
        mobileNo = getIntent().getStringExtra("mobileNo");
        otp = getIntent().getStringExtra("otp");
    }

    @Override
    public void ClickTabListener(Button bBack, Button bNext) {

    }

    private void handleResetClick() {
        if(!checkValidField()) {
            return;
        }

        // The dialog is created before the call, and every callback path dismisses it.
        mProgressDialog = Utils.callTransparentDialog(this);
        serviceReseatPassword();
    }

    private boolean checkValidField() {

        boolean value = true;
        password = edt_password.getText().toString().trim();
        cpassword = edt_cpassword.getText().toString().trim();

        // The checks run in order: empty, then at least 6 characters, then a match. Both fields
        // are trimmed, so "abc123 " and "abc123" count as equal.
        if (password.isEmpty()) {
            value = false;
            Toast.makeText(this, "" + getString(R.string.empty_password), Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6) {
            value = false;
            Toast.makeText(this, "" + getString(R.string.valid_password), Toast.LENGTH_SHORT).show();
        } else if (!password.equals(cpassword)) {
            value = false;
            Toast.makeText(this, "" + getString(R.string.password_match), Toast.LENGTH_SHORT).show();
        }
        return value;
    }

    // region Service for Reseat Password
    private void serviceReseatPassword() {
        // enqueue runs the call in the background. On Android, Retrofit delivers the callbacks on
        // the main thread, so they can touch the UI directly.
        Call<UserData> responseCall = RestClient.getService().reseatPassword(getUserAuth(), password, otp,"1");
        responseCall.enqueue(new Callback<UserData>() {
            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {
                if (response.isSuccessful()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    UserData userData = response.body();

                    // statusCode is compared with "1" ignoring case. Success just finishes,
                    // returning to the previous screen.
                    if (userData.statusCode.equalsIgnoreCase("1")) {
                        finish();
                    } else {
                        Toast.makeText(ReseatPasswordActivity.this, "" + userData.messages, Toast.LENGTH_SHORT).show();

                    }
                } else {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();

                    // A non-2xx HTTP reply shows the generic server-error message and the body is
                    // not read.
                    Utils.showMessageDialog(ReseatPasswordActivity.this, "", ApiError.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // A cancelled call closes the dialog without reporting anything. Other failures
                // are logged and handed to ApiError with this activity.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    new ApiError(ReseatPasswordActivity.this, t);
                }
            }
        });
    }
    // endregion
}
