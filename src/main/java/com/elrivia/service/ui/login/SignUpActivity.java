/*
 * Collects a name, email and password for a phone number chosen on an earlier screen, and
 * registers the account with the server. ClickTabListener reads the country, mobileNo and pageNo
 * extras and shows the number. The login button runs checkValidField, which also copies the
 * trimmed inputs into fields; only then does it create the progress dialog and call
 * serviceRegister. The response's statusCode picks what happens next: "2" stores the login state,
 * token and user and opens MainActivity, "1" stores the token and user and opens OtpActivity, and
 * any other value shows the server message.
 */
package com.elrivia.service.ui.login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivia.service.MainActivity;
import com.elrivia.service.R;
import com.elrivia.service.apisupport.ApiError;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.exotecall.WSAddWhitelistNo;
import com.elrivia.service.modal.login.UserData;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends PermissionActivity {

    private EditText edt_name, edt_email, edt_password;
    private Dialog mProgressDialog;
    private TextView txt_mobile;
    /**
     * These are filled from the intent extras and by checkValidField, and serviceRegister reads
     * them, so validation must run before the request.
     */
    String name, email, password, mobileNo, country;
    int pageNo;
    AppSettings appSettings;
    /**
     * Starts empty and is replaced only when tokenReceiver fires; serviceRegister sends whatever
     * value it holds at that moment.
     */
    String regid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        edt_name = findViewById(R.id.edt_name);
        edt_email = findViewById(R.id.edt_email);
        edt_password = findViewById(R.id.edt_password);
        txt_mobile = findViewById(R.id.txt_mobile);
        View img_back = findViewById(R.id.img_back);
        View welcome_rl_login = findViewById(R.id.welcome_rl_login);
        img_back.setOnClickListener(view -> finish());

        welcome_rl_login.setOnClickListener(view -> {
            if (checkValidField()) {
                // A new dialog is made on each accepted tap, just before the request, because both
                // callbacks dismiss it.
                mProgressDialog = Utils.callTransparentDialog(this);
                serviceRegister();
            }
        });

        ClickTabListener();
    }

    @Override
    public void ClickTabListener() {

        appSettings = new AppSettings(SignUpActivity.this);

        country = getIntent().getStringExtra("country");
        mobileNo = getIntent().getStringExtra("mobileNo");
        pageNo = getIntent().getIntExtra("pageNo", 1);

        txt_mobile.setText(country + " " + mobileNo);


    }

    private void serviceRegister() {
        // The full phone number is country followed directly by mobileNo with no separator, and
        // country is also sent on its own; the two "1" arguments are fixed values.
        Call<UserData> responseCall = RestClient.getService().register(country + mobileNo, "1", "1", regid, password, country, email, name);
        responseCall.enqueue(new Callback<UserData>() {
            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {

                if (response.isSuccessful()) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    UserData apiResponse = response.body();

                    if (apiResponse.statusCode.equalsIgnoreCase("2")) {

                        new WSAddWhitelistNo(apiResponse.getData().getDoctor().getPhone());
                        // Only this branch saves CONDOCTOC_LOGIN_STATE as "yes", which
                        // SplashScreenActivity checks to skip the login screen on the next start.
                        appSettings.saveString("CONDOCTOC_LOGIN_STATE", "yes");
                        appSettings.saveString("CONDOCTOC_ACCESS_TOKEN", apiResponse.getData().getAuthToken());
                        appSettings.savePersonDetail(apiResponse.getData().getDoctor());
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        // Together these flags start MainActivity as the root of a fresh task,
                        // which removes this screen and everything beneath it from the back stack.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
                        finish();
                    } else if (apiResponse.statusCode.equalsIgnoreCase("1")) {
                        new WSAddWhitelistNo(apiResponse.getData().getDoctor().getPhone());
                        // The token is stored but the login state is not, so a restart at this
                        // point still routes to LoginActivity through the splash screen.
                        appSettings.saveString("CONDOCTOC_ACCESS_TOKEN", apiResponse.getData().getAuthToken());
                        appSettings.savePersonDetail(apiResponse.getData().getDoctor());
                        Intent i = new Intent(getApplicationContext(), OtpActivity.class);
                        i.putExtra("temp_loginid", apiResponse.getData().getAuthToken());
                        i.putExtra("email", email);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("opid", apiResponse.getData().getDoctor().getId());
                        // No finish() follows, but the NEW_TASK and CLEAR_TASK flags already
                        // remove this activity from the task.
                        startActivity(i);
                    } else {
                        Toast.makeText(SignUpActivity.this, "" + apiResponse.messages, Toast.LENGTH_SHORT).show();
                    }


                } else {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Utils.showMessageDialog(SignUpActivity.this, "", ApiError.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    new ApiError(SignUpActivity.this, t);
                }
            }
        });
    }

    private boolean checkValidField() {
        // The checks run in a fixed order and stop at the first failure, so each tap shows at most
        // one toast.
        boolean check = true;

        name = edt_name.getText().toString().trim();
        email = edt_email.getText().toString().trim();
        // The password is trimmed before the length check: "  abc12 " becomes "abc12", which has
        // five characters and is rejected as shorter than six.
        password = edt_password.getText().toString().trim();

        if (name.isEmpty()) {
            check = false;
            Toast.makeText(this, "" + getString(R.string.empty_name), Toast.LENGTH_SHORT).show();
        } else if (email.isEmpty()) {
            check = false;
            Toast.makeText(this, "" + getString(R.string.empty_email), Toast.LENGTH_SHORT).show();
        } else if (!Utils.isValidEmail(email)) {
            check = false;
            Toast.makeText(this, "" + getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
        } else if (password.isEmpty()) {
            check = false;
            Toast.makeText(this, "" + getString(R.string.empty_password), Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6) {
            check = false;
            Toast.makeText(this, "" + getString(R.string.valid_password), Toast.LENGTH_SHORT).show();
        }
        return check;
    }

    /**
     * Stores the "token" extra of a received broadcast as the registration id that serviceRegister
     * sends.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            regid = intent.getStringExtra("token");
        }
    };

    /**
     * Required by the parent type; it has no body on this screen.
     */
    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {

    }

}
