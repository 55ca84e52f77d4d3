/*
 * OTP step of the login flow. It reads temp_loginid, email and opid handed over by
 * PasswordActivity and collects a six-character code from six one-character boxes whose display is
 * masked. Pressing backspace in an empty box moves focus back to the previous box. Typing into the
 * last box, or tapping the login button, joins the boxes and sends a verify request, and "Resend"
 * sends a resend request. Both requests come back through result(), which routes on the source
 * tag. A successful verify stores the app token and login state, then opens either the main screen
 * or the consent screen.
 */
package com.elrivia.service.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivia.service.DoctorConsentActivity;
import com.elrivia.service.MainActivity;
import com.elrivia.service.R;
import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.AsteriskPasswordTransformationMethod;
import com.elrivia.service.utils.GenericTextWatcher;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.Methods;
import com.elrivia.service.utils.NetworkConnection;
import com.elrivia.service.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends PermissionActivity implements API_Result {

    private TextView txt_mobile;

    /**
     * temp_loginid, email and opid are filled from intent extras in ClickTabListener. otp is
     * rebuilt from the boxes on each call to checkValidField and is the value that
     * serviceOtpVerify sends.
     */
    String opid, temp_loginid, country, email, otp;
    private EditText edt_pin1, edt_pin2, edt_pin3, edt_pin4, edt_pin5, edt_pin6;
    int pageNo;
    /**
     * Set to this activity in ClickTabListener and handed to API_Get as the callback, so it must
     * be assigned before any request is sent. onCreate does this before any click can happen.
     */
    API_Result api_result;
    /**
     * Holds the progress dialog of the latest request, and result() dismisses it when the response
     * arrives.
     */
    private Dialog mProgressDialog;
    AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        txt_mobile = findViewById(R.id.txt_mobile);
        edt_pin1 = findViewById(R.id.edt_pin1);
        edt_pin2 = findViewById(R.id.edt_pin2);
        edt_pin3 = findViewById(R.id.edt_pin3);
        edt_pin4 = findViewById(R.id.edt_pin4);
        edt_pin5 = findViewById(R.id.edt_pin5);
        edt_pin6 = findViewById(R.id.edt_pin6);
        findViewById(R.id.img_back).setOnClickListener(view -> {
            finish();
        });

        findViewById(R.id.txt_resend).setOnClickListener(view -> serviceResendOtp());
        findViewById(R.id.welcome_rl_login).setOnClickListener(view -> {
            if (checkValidField()) {
                serviceOtpVerify();
            }
        });

        // Does the real setup: reading extras, creating AppSettings and attaching the watchers and
        // key listeners. It relies on the views found above.
        ClickTabListener();
    }

    @Override
    public void ClickTabListener() {
        api_result = this;
        temp_loginid = getIntent().getStringExtra("temp_loginid");
        email = getIntent().getStringExtra("email");
        opid = getIntent().getStringExtra("opid");


        appSettings = new AppSettings(OtpActivity.this);
        String message = getString(R.string.a_six_digit);
        txt_mobile.setText(message);

        // Each box gets its own GenericTextWatcher, built with that box first and then all six
        // boxes in order.
        edt_pin1.addTextChangedListener(new GenericTextWatcher(edt_pin1, edt_pin1, edt_pin2, edt_pin3, edt_pin4, edt_pin5, edt_pin6));
        edt_pin2.addTextChangedListener(new GenericTextWatcher(edt_pin2, edt_pin1, edt_pin2, edt_pin3, edt_pin4, edt_pin5, edt_pin6));
        edt_pin3.addTextChangedListener(new GenericTextWatcher(edt_pin3, edt_pin1, edt_pin2, edt_pin3, edt_pin4, edt_pin5, edt_pin6));
        edt_pin4.addTextChangedListener(new GenericTextWatcher(edt_pin4, edt_pin1, edt_pin2, edt_pin3, edt_pin4, edt_pin5, edt_pin6));
        edt_pin5.addTextChangedListener(new GenericTextWatcher(edt_pin5, edt_pin1, edt_pin2, edt_pin3, edt_pin4, edt_pin5, edt_pin6));
        edt_pin6.addTextChangedListener(new GenericTextWatcher(edt_pin6, edt_pin1, edt_pin2, edt_pin3, edt_pin4, edt_pin5, edt_pin6));

        // Submit automatically once the last digit is entered
        edt_pin6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable edt) {
                // A length of 1 means the last box now holds a character. checkValidField still
                // checks the joined code, so an earlier empty box stops the submit with a toast.
                if (edt.length() == 1) {
                    if (checkValidField())
                        serviceOtpVerify();
                }
            }
        });

        // The transformation only changes what is drawn. getText() still returns the typed
        // characters, which checkValidField joins.
        edt_pin1.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        edt_pin2.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        edt_pin3.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        edt_pin4.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        edt_pin5.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        edt_pin6.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        // The first box has no earlier box to return to, so its listener only returns false and
        // lets every key go to the default handling.
        edt_pin1.setOnKeyListener((v, keyCode, event) -> false);

        edt_pin2.setOnKeyListener((v, keyCode, event) -> {
            // Backspace on a box that is already empty moves focus to the previous box. Returning
            // false lets the system still apply its own handling of the key.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (edt_pin2.getText().toString().length() == 0) {
                    edt_pin1.requestFocus();
                    edt_pin2.setText("");
                }
            }
            return false;
        });

        edt_pin3.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (edt_pin3.getText().toString().length() == 0) {
                    edt_pin2.requestFocus();
                    edt_pin3.setText("");
                }
            }
            return false;
        });

        edt_pin4.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (edt_pin4.getText().toString().length() == 0) {
                    edt_pin3.requestFocus();
                    edt_pin4.setText("");
                }
            }
            return false;
        });

        edt_pin5.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (edt_pin5.getText().toString().length() == 0) {
                    edt_pin4.requestFocus();
                    edt_pin5.setText("");
                }
            }
            return false;
        });

        edt_pin6.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (edt_pin6.getText().toString().length() == 0) {
                    edt_pin5.requestFocus();
                    edt_pin6.setText("");
                }
            }
            return false;

        });
    }

    @Override
    public void ClickTabListener(Button bBack, Button bNext) {

    }

    // region Check Validation
    private boolean checkValidField() {
        // Each box is trimmed before joining. For example "1", "2", "", "4", "5", "6" gives
        // "12456", whose length of 5 triggers the first toast.
        otp = edt_pin1.getText().toString().trim() + edt_pin2.getText().toString().trim() + edt_pin3.getText().toString().trim() +
                edt_pin4.getText().toString().trim() + edt_pin5.getText().toString().trim() + edt_pin6.getText().toString().trim();

        if (otp.length() != 6) {
            Toast.makeText(this, "Please enter valid 6-digit OTP", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only reached when the length is exactly 6, so this catches six characters that include
        // something else. "12#456" is rejected here, while "12a45B" passes because letters are
        // allowed.
        if (!otp.matches("^[a-zA-Z0-9]{6}$")) {
            Toast.makeText(this, "OTP must be alphanumeric", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    // endregion

    // region Service for Otp Verify
    private void serviceOtpVerify() {
        // Without a connection the method returns silently, with no dialog and no request.
        boolean isNetConnected = NetworkConnection.connectionChecking(getApplicationContext());
        if (isNetConnected) {
            mProgressDialog = Utils.callTransparentDialog(this);
            try {
                JSONObject json_data = new JSONObject();
                // The body carries the verify action, the login id and opid from the previous
                // screen, and the joined otp. The tag "VERIFY_OTP" is what result() switches on.
                json_data.put("action", "verify_otp");
                json_data.put("temp_loginid", temp_loginid);
                json_data.put("opid", opid);
                json_data.put("otp", otp);

                String[] strings = {"https://api.service.example//api/doctorapi.php"};
                new API_Get().get_method(strings, api_result, json_data.toString(), JSON_Names.KEY_POST_TYPE, true, getBaseContext(), "VERIFY_OTP");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    // endregion

    // region Service for Resend Otp
    private void serviceResendOtp() {
        boolean isNetConnected = NetworkConnection.connectionChecking(getApplicationContext());
        if (isNetConnected) {
            mProgressDialog = Utils.callTransparentDialog(this);
            try {
                JSONObject json_data = new JSONObject();
                // The resend body has the same ids but no otp, and it is tagged "RESEND_OTP".
                json_data.put("action", "resent_otp");
                json_data.put("temp_loginid", temp_loginid);
                json_data.put("opid", opid);

                String[] strings = {"https://api.service.example//api/doctorapi.php"};
                new API_Get().get_method(strings, api_result, json_data.toString(), JSON_Names.KEY_POST_TYPE, true, getBaseContext(), "RESEND_OTP");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // endregion

    // region Result Show OTP Verify
    @Override
    public void result(String[] responce, String Source) {

        // The dialog is dismissed before the response is inspected, so it also closes for a null
        // response.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        // Only the first array element is used. A source tag that matches neither case is ignored.
        if (responce != null && responce[0] != null) {
            switch (Source) {
                case "VERIFY_OTP":
                    handleVerifyOtpResponse(responce[0]);
                    break;
                case "RESEND_OTP":
                    handleResendOtpResponse(responce[0]);
                    break;
            }
        }
    }

    // endregion

    // region Set Data in OTP Verify
    private void handleVerifyOtpResponse(String responce) {
        try {
            JSONObject jsonObject = new JSONObject(responce);
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            // Success is the string "1", in any letter case. All four fields are read before
            // anything is saved, so a missing key throws JSONException before any of the saves and
            // no navigation happens.
            if (response.equalsIgnoreCase("1")) {

                String user_id = jsonObject.getString("user_id");
                String user_name = jsonObject.getString("user_name");
                String accept_reject = jsonObject.getString("accept_reject");
                String app_token = jsonObject.getString("app_token");
                Methods.saveAppToken(OtpActivity.this, app_token);
                Toast.makeText(OtpActivity.this, "" + response_text, Toast.LENGTH_SHORT).show();

                // The login state and user values are stored for both outcomes below.
                // accept_reject itself is saved only in the accept branch.
                appSettings.saveString("CONDOCTOC_LOGIN_STATE", "yes");
                appSettings.saveString("user_id", user_id);
                appSettings.saveString("user_name", user_name);

                // Compared ignoring case against "accept". Any other value, including an empty
                // one, leads to the consent screen.
                if ("accept".equalsIgnoreCase(accept_reject)) {
                    appSettings.saveString("accept_reject", accept_reject);
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("isOpenChat", false);
                    // These flags start MainActivity in a cleared task, so Back cannot return to
                    // the login screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
                    finish();
                } else {
                    // Here only this activity finishes, so the activities under it in the task
                    // stay on the back stack.
                    Intent intent = new Intent(getApplicationContext(), DoctorConsentActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
                    finish();
                }

            } else {
                // On failure the server's response_text is shown and the entered boxes are left as
                // they are.
                Toast.makeText(OtpActivity.this, "" + response_text, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region Set Data in resend OTP
    private void handleResendOtpResponse(String responce) {
        try {
            JSONObject jsonObject = new JSONObject(responce);
            // The value is discarded, but getString still throws if "response" is missing, which
            // skips the toast.
            jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            Toast.makeText(this, "" + response_text, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // endregion
}
