/*
 * Entry screen that gates startup in three stages: device and connection checks, a server version
 * check, then routing by saved state. onCreate calls enforceSecurity and calls checkVersion only
 * if it returns true. The version reply arrives in result, which either shows an update dialog or
 * runs splashwork after 500 ms. splashwork repeats a root check, then chooses LoginActivity,
 * DoctorConsentActivity or MainActivity from two AppSettings values.
 */
package com.elrivia.service.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elrivia.service.DoctorConsentActivity;
import com.elrivia.service.MainActivity;
import com.elrivia.service.R;
import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.security.FridaDetector;
import com.elrivia.service.security.LsposedDetector;
import com.elrivia.service.security.MagiskDetector;
import com.elrivia.service.security.NativeSecurity;
import com.elrivia.service.security.RootDetector;
import com.elrivia.service.security.SslRuntimeValidator;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.RootDetectionUtil;
import com.elrivia.service.utils.URL_Class;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity implements API_Result {

    AppSettings appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Enforce security BEFORE launching main flow. If any check fails the app
        // shows a toast and then exits. Using finishAffinity() and
        // System.exit(0) ensures no further activities or app code can be started.
        if (enforceSecurity()) {
            checkVersion();
        }
    }

    private void checkVersion() {
        String[] check_version_URL = new String[1];
        check_version_URL[0] = URL_Class.CHECK_VERSION_URL;
        // This activity is passed both as the context and as the API_Result callback, and the
        // "CHECK_VERSION" tag lets result recognise this reply.
        new API_Get().get_method(check_version_URL, this, null, JSON_Names.KEY_GET_TYPE, false, this, "CHECK_VERSION");
    }

    @Override
    public void result(String[] details, String tag) {
        // Replies with any other tag are ignored, so nothing navigates for them.
        if ("CHECK_VERSION".equals(tag)) {
            if (details != null && details[0] != null) {
                try {
                    JSONObject response = new JSONObject(details[0]);
                    // Response carries "version_code" and "is_critical"; installed version code is 10
                    int latestVersionCode = response.optInt("version_code", 10);
                    boolean isCritical = response.optBoolean("is_critical", false);

                    if (latestVersionCode > 10) {
                        showUpdateDialog(isCritical);
                        return; // Stop flow if update is available
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON is printed and treated like no update, so the
                    // flow still continues below.
                    e.printStackTrace();
                }
            }
            // Proceed if no update or error
            new Handler(Looper.getMainLooper()).postDelayed(this::splashwork, 500);
        }
    }

    private void showUpdateDialog(boolean isCritical) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Available");
        builder.setMessage("A newer version of the app is available. Please update to continue.");
        builder.setPositiveButton("Update Now", (dialog, which) -> {
            // Opens the download address through ACTION_VIEW; for a critical update this screen
            // then closes, so the app cannot be entered.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_Class.APK_DOWNLOAD_URL));
            startActivity(intent);
            if (isCritical)
                finish();
        });

        // Only a non-critical update offers "Later", and both Later and a cancel resume the normal
        // flow through splashwork.
        if (!isCritical) {
            builder.setNegativeButton("Later", (dialog, which) -> {
                splashwork();
            });
            // Back or an outside tap is taken as "Later".
            builder.setOnCancelListener(dialog -> splashwork());
        }

        // A critical dialog cannot be dismissed with back or an outside tap, so "Update Now" is
        // its only action.
        builder.setCancelable(!isCritical);
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void splashwork() {

        // This is a second root check, using RootDetectionUtil rather than the RootDetector in
        // enforceSecurity. On a hit, the exit is posted 1500 ms later so the toast can be seen
        // first.
        if (RootDetectionUtil.isDeviceRooted()) {

            Toast.makeText(this,
                    "Security Alert: This app cannot run on rooted or modified devices.",
                    Toast.LENGTH_LONG).show();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finishAffinity();
                System.exit(0);
            }, 1500);

            return;
        }
        // Initialize sharedPreference
        appSettings = new AppSettings(this);
        // Routing: login state "yes" with consent "accept" opens MainActivity, login state "yes"
        // with any other consent opens DoctorConsentActivity, and anything else opens
        // LoginActivity. Both comparisons ignore case and put the constant first, so a null stored
        // value simply fails to match.
        String loginstate = appSettings.getString("CONDOCTOC_LOGIN_STATE");
        String consentState = appSettings.getString("accept_reject");

        if ("yes".equalsIgnoreCase(loginstate)) {
            if ("accept".equalsIgnoreCase(consentState)) {
                Intent intent_next = new Intent(SplashScreenActivity.this, MainActivity.class);
                intent_next.putExtra("pageType", "1");
                startActivity(intent_next);
                overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
                finish();
            } else {
                Intent intent_next = new Intent(SplashScreenActivity.this, DoctorConsentActivity.class);
                intent_next.putExtra("pageType", "1");
                startActivity(intent_next);
                overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
                finish();
            }
        } else {
            Intent intent_next = new Intent(SplashScreenActivity.this, LoginActivity.class);
            startActivity(intent_next);
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
            finish();
        }
    }

    /**
     * Perform security checks in order: Native tamper -> Root -> Magisk -> Frida -> Lsposed -> SSL
     * If a security check triggers, we show a toast (or nothing) and then call finishAffinity() and System.exit(0).
     */
    private boolean enforceSecurity() {
        // 1) Native tamper check
        if (NativeSecurity.isTampered()) {
            // Tamper detected -> force exit
            finishAffinity();
            // finishAffinity closes this task's activities before the process ends, and this path
            // shows no message.
            System.exit(0);
            return false;
        }

        // 2) Root detection
        if (RootDetector.isRooted()) {
            Toast.makeText(this,
                    "Security Alert: This device is not trusted.",
                    Toast.LENGTH_LONG).show();

            // The exit is posted 1500 ms later so the long toast can appear. The method returns
            // false at once, so onCreate skips checkVersion in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finishAffinity();
                System.exit(0);
            }, 1500);

            return false;
        }


        // 3) Magisk detection
        if (MagiskDetector.isMagiskPresent()) {
            // Magisk, Frida and Lsposed hits follow the same pattern as the root check: a toast,
            // an exit delayed by 1500 ms, and an immediate false return.
            Toast.makeText(this,
                    "Security Alert: This device is not trusted.",
                    Toast.LENGTH_LONG).show();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finishAffinity();
                System.exit(0);
            }, 1500);

            return false;
        }


        // 4) Frida detection
        if (FridaDetector.isFridaPresent()) {
            Toast.makeText(this,
                    "Security Alert: This device is not trusted.",
                    Toast.LENGTH_LONG).show();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finishAffinity();
                System.exit(0);
            }, 1500);
            return false;
        }

        // 5) Lsposed detection
        if (LsposedDetector.isLsposedPresent()) {
            Toast.makeText(this,
                    "Security Alert: This device is not trusted.",
                    Toast.LENGTH_LONG).show();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finishAffinity();
                System.exit(0);
            }, 1500);
            return false;
        }

        // 6) SSL validator (silent). May throw SecurityException.
        try {
            // validateSilently signals a failure either by returning false or by throwing
            // SecurityException, and the two cases are handled differently below.
            boolean ok = SslRuntimeValidator.validateSilently();
            if (!ok) {
                // SSL invalid/tampered -> show message and exit
                Toast.makeText(this, "Secure connection required. Please disable proxy/VPN.", Toast.LENGTH_LONG).show();
                // Unlike the other failures, this path only finishes this activity and does not
                // call System.exit.
                finish();
                return false;
            }
        } catch (SecurityException se) {
            // Ensure app is closed.
            finishAffinity();
            // A thrown SecurityException exits at once with no toast, the same way as the tamper
            // check.
            System.exit(0);
            return false;
        }

        // All checks passed; allow app to continue.
        return true;
    }
}
