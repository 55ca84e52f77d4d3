/*
 * Password step of the login flow. It takes the email from LoginActivity and requests a push token
 * in onStart. On login it sends the email, a hash of the password with a time-based nonce, the
 * nonce itself and the token. The reply comes back through result(). On "1" it saves op_mobile and
 * opens OtpActivity with temp_loginid and opid for the OTP step, and this screen stays underneath
 * it.
 */
package com.elrivia.service.ui.login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivia.service.R;
import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.NetworkConnection;
import com.elrivia.service.utils.SecurityUtils;
import com.elrivia.service.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends PermissionActivity implements API_Result {

    private EditText edt_password;
    private TextView txt_mobile;

    /**
     * email comes from the "email" extra. password is set by checkValidField just before the
     * request is built.
     */
    String email, password;
    private Dialog mProgressDialog;
    API_Result api_result;
    AppSettings appSettings;
    /**
     * fcm_token starts empty and is filled later by the token request in onStart. A login sent
     * before that request succeeds carries "".
     */
    String country, regid = "", fcm_token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        edt_password = findViewById(R.id.edt_password);
        txt_mobile = findViewById(R.id.txt_mobile);
        findViewById(R.id.welcome_rl_login).setOnClickListener(view -> handleLoginClick());
        findViewById(R.id.txt_forgot).setOnClickListener(view -> handleForgotClick());
        ClickTabListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, so the token is fetched again each
        // time. fcm_token is overwritten only by a non-empty token.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    if (!TextUtils.isEmpty(token)) {
                        Log.e("FCM_TOKEN_DEBUG", "CURRENT_DEVICE_TOKEN received");
                        fcm_token = token;
                    } else {
                        Log.w("ContentValues", "token should not be null...");
                    }
                })
                .addOnFailureListener(e -> {
                })
                .addOnCanceledListener(() -> {
                })
                .addOnCompleteListener(task -> Log.v("ContentValues", "Token request complete : " + task.isSuccessful()));
    }

    @Override
    public void ClickTabListener() {
        api_result = this;
        email = getIntent().getStringExtra("email");
        txt_mobile.setText(email);

        appSettings = new AppSettings(PasswordActivity.this);
    }

    @Override
    public void ClickTabListener(Button bBack, Button bNext) {

    }

    private void handleForgotClick() {
    }

    private void handleLoginClick() {
        // Validation also stores the trimmed password that is hashed below.
        if (!checkValidField()) return;

        boolean isNetConnected = NetworkConnection.connectionChecking(getApplicationContext());
        if (isNetConnected) {
            mProgressDialog = Utils.callTransparentDialog(this);

            // The nonce is the current time in milliseconds as a string. The same string feeds the
            // hash and is sent in the body next to it.
            String nonce = String.valueOf(System.currentTimeMillis());
            String finalPassword = SecurityUtils.sha256WithNonce(password, nonce);

            JSONObject json_data = new JSONObject();
            try {
                json_data.put("action", "login");
                json_data.put("loginid", email);
                json_data.put("Login_password", finalPassword);
                json_data.put("nonce", nonce);
                json_data.put("token", fcm_token);

                String[] strings = {"https://api.service.example//api/doctorapi.php"};
                // The "Login" tag routes the reply to handleLoginResponse in result().
                new API_Get().get_method(strings, api_result, json_data.toString(), JSON_Names.KEY_POST_TYPE, true, getBaseContext(), "Login");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkValidField() {

        boolean value = true;
        // The password is trimmed before the checks. "abc" fails the minimum of 4 characters and
        // gets the valid_password toast, while an empty box gets empty_password instead.
        password = edt_password.getText().toString().trim();
        if (password.isEmpty()) {
            value = false;
            Toast.makeText(this, "" + getString(R.string.empty_password), Toast.LENGTH_SHORT).show();
        } else if (password.length() < 4) {
            value = false;
            Toast.makeText(PasswordActivity.this, "" + getString(R.string.valid_password), Toast.LENGTH_SHORT).show();

        }
        return value;
    }

    /**
     * If sign-in fails it tries to create the account, and a successful creation calls this method
     * again. The back-and-forth ends once sign-in succeeds or creation fails.
     */
    private void loginToFirebase(String emailId) {
        // Authenticate with Firebase
        FirebaseAuth.getInstance().signInWithEmailAndPassword(emailId, emailId)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            createUser(emailId);
                        }
                    }
                });
    }

    private void createUser(String emailId) {

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(emailId, emailId)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            loginToFirebase(emailId);
                        }
                    }
                });
    }

    // region Result Show Login
    @Override
    public void result(String[] responce, String Source) {

        // The dialog is closed before any routing, so it closes whatever the response.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        if (responce != null && responce[0] != null) {
            switch (Source) {
                case "Login":
                    handleLoginResponse(responce[0]);
                    break;
                case "ProductDetailWishListAdd":
                    break;
            }
        }
    }

    // endregion

    // region Set Data in Login
    private void handleLoginResponse(String responce) {

        try {
            JSONObject jsonObject = new JSONObject(responce);
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            Log.d("LOGIN_RESPONSE",response);
            Log.d("response_chk", response_text);
            // temp_loginid, opid and op_mobile are all read before anything is saved, so a missing
            // key throws before OP_MOBILE is stored or the OTP screen opens.
            if (response.equalsIgnoreCase("1")) {

                String temp_loginid = jsonObject.getString("temp_loginid");
                String opid = jsonObject.getString("opid");
                String op_mobile = jsonObject.getString("op_mobile");

                appSettings.saveString("OP_MOBILE", op_mobile);
                Log.d("OP_MOBILE_SAVE", "saved");
                Toast.makeText(PasswordActivity.this, "" + response_text, Toast.LENGTH_SHORT).show();

                // OtpActivity reads the extras "email", "temp_loginid" and "opid". This activity
                // is not finished, so Back from the OTP screen returns here.
                Intent intent = new Intent(getApplicationContext(), OtpActivity.class);
                intent.putExtra("email", email);
                intent.putExtra("temp_loginid", temp_loginid);
                intent.putExtra("opid", opid);
                intent.putExtra("op_mobile",op_mobile);
                startActivity(intent);

            } else {
                Toast.makeText(PasswordActivity.this, "" + response_text, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region Broadcast Receiver
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the "token" extra of a received broadcast into regid. This is separate from
            // fcm_token, which is the token the login request sends.
            regid = intent.getStringExtra("token");
        }
    };
    // endregion

}
