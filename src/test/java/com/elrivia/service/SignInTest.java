/*
 * Drives the app's sign-in path screen by screen under Robolectric. The splash routes by saved
 * settings, the email screen opens the password screen, the right password opens the OTP screen,
 * and a valid code opens consent and then the dashboard. Each following screen is built from the
 * intent the previous one started, through next() and started(), so the extras and saved settings
 * it reads are the ones the app itself produced. The OTP comes from what the API server prints to
 * standard output, read through printedOtp(). One test restarts the server with seed files and
 * restarts it unseeded in its finally block, so later tests see the default data.
 */
package com.elrivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.ui.login.LoginActivity;
import com.elrivia.service.ui.login.OtpActivity;
import com.elrivia.service.ui.login.PasswordActivity;
import com.elrivia.service.ui.login.SplashScreenActivity;
import com.elrivia.service.utils.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import standin.ApiStandIn;

/** Start, the email, password and OTP steps, resend and consent, against the API stand-in. */
public class SignInTest extends StandInTest {

    /**
     * Hides the base class's EMAIL with the same value, so the helpers of both classes type the
     * same address.
     */
    static final String EMAIL = "doctor@clinic.example";
    /**
     * The consent PDF address: the WebView test expects it appended, unencoded, to the viewer
     * address, and the download request must carry it unchanged.
     */
    static final String PDF = "https://consent-portal.example//api/doctor_consent.pdf";

    /**
     * Reads and writes the same settings the app's screens use, through the test application, so a
     * screen built after saveString sees the value just saved.
     */
    private final AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());

    @Test
    public void startFindsNothingUntrustedAndRoutesBySavedState() throws Exception {
        // With nothing saved the splash opens the email screen; each later call builds a fresh
        // splash, so it reads the state saved just before it.
        assertEquals(LoginActivity.class.getName(), routeFromSplash());
        settings.saveString("CONDOCTOC_LOGIN_STATE", "yes");
        assertEquals(DoctorConsentActivity.class.getName(), routeFromSplash());
        settings.saveString("accept_reject", "accept");
        assertEquals(MainActivity.class.getName(), routeFromSplash());
        // The untrusted-device case shows a toast, so no toast here means the device checks
        // passed.
        assertNull(toast());
    }

    @Test
    public void anUntrustedDeviceGoesNoFurtherThanTheSplash() throws Exception {
        // A Frida server on its default port of this machine; the app exits 1.5 s later, so the clock stops short of that.
        try (ServerSocket frida = new ServerSocket(27042, 1, InetAddress.getByName("127.0.0.1"))) {
            // The security toast is shown during setup, so toast() can read it without waiting.
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            assertEquals("Security Alert: This device is not trusted.", toast());
            Thread.sleep(2000);
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            // The splash goes no further: no login or dashboard intent was started.
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndOnlyANonCriticalOneCanWait() throws Exception {
        try {
            // Seeds the server to report a newer version; the finally block restores the unseeded
            // server even when an assertion fails.
            restartStandIn("src/test/resources/standin/newer-version.json");
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // null: any dialog counts the first time.
            AlertDialog dialog = updateDialog(null);
            assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertTrue(shadowOf(dialog).isCancelable());
            // Later dismisses the dialog and lets the splash route on as usual, here to the email
            // screen, since nothing is saved.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            next(splash, LoginActivity.class);

            restartStandIn("src/test/resources/standin/critical-version.json");
            splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // ShadowDialog still reports the first dialog, so it is passed in to make the wait
            // hold out for the new one.
            AlertDialog critical = updateDialog(dialog);
            // A critical update hides Later and cannot be cancelled, so Update Now is the only way
            // on.
            assertEquals(View.GONE, critical.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            assertFalse(shadowOf(critical).isCancelable());
            critical.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Update Now opens the APK address outside the app and finishes the splash instead of
            // routing.
            Intent update = started(splash);
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            assertEquals("https://api.service.example/download/app-release.apk", update.getDataString());
            assertTrue(splash.isFinishing());
        } finally {
            restartStandIn(null);
        }
    }

    @Test
    public void emailStepChecksTheAddressAndOpensThePasswordScreenWithIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty field and an address without @ are both refused with a toast shown at once,
        // before any screen opens.
        assertEquals("Please enter your email", submit(login, R.id.edt_email, ""));
        assertEquals("Please enter a valid email", submit(login, R.id.edt_email, "doctor.clinic.example"));
        // A valid address shows no toast; the password screen it starts receives the address and
        // shows it in txt_mobile.
        submit(login, R.id.edt_email, EMAIL);
        PasswordActivity password = next(login, PasswordActivity.class);
        assertEquals(EMAIL, ((TextView) password.findViewById(R.id.txt_mobile)).getText().toString());
    }

    @Test
    public void passwordStepShowsItsMessagesAndTheRightOneOpensTheOtpScreen() throws Exception {
        PasswordActivity password = passwordScreen();
        // Empty and three-character passwords are refused at once. The wrong password's message
        // comes back from the server, so it is waited for with newToast rather than read straight
        // away.
        assertEquals("Please enter your password", submit(password, R.id.edt_password, ""));
        assertEquals("Password is too short", submit(password, R.id.edt_password, "abc"));
        submit(password, R.id.edt_password, "Wrong@123");
        assertEquals("Invalid email or password", newToast(null));
        OtpActivity otp = rightPassword(password);
        // The right password stores the account's mobile number and hands the email, the opid and
        // a non-empty temp_loginid to the OTP screen.
        assertEquals("9800000001", settings.getString("OP_MOBILE"));
        assertEquals(EMAIL, otp.getIntent().getStringExtra("email"));
        assertEquals("101", otp.getIntent().getStringExtra("opid"));
        assertFalse(otp.getIntent().getStringExtra("temp_loginid").isEmpty());
        // No log line may carry the mobile number or the temp_loginid that this sign-in produced.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("9800000001") || item.msg.contains(otp.getIntent().getStringExtra("temp_loginid")));
        }
    }

    @Test
    public void firstLoginOtpOpensConsentAndAcceptingOpensTheDashboard() throws Exception {
        OtpActivity otp = rightPassword(passwordScreen());
        EditText[] pins = pins(otp);
        // Each OTP box masks what it holds: two characters become two asterisks.
        assertEquals("**", pins[0].getTransformationMethod().getTransformation("7a", pins[0]).toString());
        pins[0].requestFocus();
        pins[0].setText("4");
        assertTrue(pins[1].hasFocus());
        // A lone digit in the first box is refused as too short when the button is tapped.
        assertEquals("Please enter valid 6-digit OTP", submit(otp, R.id.edt_pin1, "4"));
        // Filling the sixth box submits, and the # fails the alphanumeric check.
        assertEquals("OTP must be alphanumeric", typeOtp(otp, "12#456"));
        String code = printedOtp(EMAIL);
        // Adds one to the first digit, modulo 10, so the code always differs from the real one:
        // 305812 gives 405812, and 905812 gives 005812.
        assertEquals("Invalid OTP", typeOtp(otp, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1)));
        typeOtp(otp, code);
        DoctorConsentActivity consent = next(otp, DoctorConsentActivity.class);
        // A valid code saves the login state, user id 101 and a token, and starts consent because
        // no consent answer is saved yet.
        assertEquals("yes", settings.getString("CONDOCTOC_LOGIN_STATE"));
        assertEquals("101", settings.getString("user_id"));
        assertNotNull(settings.getToken());

        // Clears the login toast; otherwise newToast(null) would return it instead of waiting for
        // the consent toast.
        ShadowToast.reset();
        consent.findViewById(R.id.tv_accept).performClick();
        assertEquals("Consent accepted", newToast(null));
        assertEquals("accept", settings.getString("accept_reject"));
        MainActivity main = next(consent, MainActivity.class);
        RecyclerView pending = main.findViewById(R.id.fragment_player_list_rvList);
        // The list fills from the server in the background. Waiting for two items and a laid-out
        // child means getChildAt(0) is not null.
        waitFor(() -> pending.getAdapter().getItemCount() == 2 && pending.getChildCount() > 0);
        assertEquals("Index Case : Ramesh Kumar", ((TextView) pending.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void resendMakesANewOtpAndTheOldOneNoLongerPasses() throws Exception {
        OtpActivity otp = rightPassword(passwordScreen());
        // Reading a code clears the captured output, so each later printedOtp sees only codes
        // printed after it.
        String old = printedOtp(EMAIL), fresh;
        // A resend may draw the same six digits again, so the loop repeats until the code changes
        // and the old-code check below can fail.
        do {
            ShadowToast.reset();
            otp.findViewById(R.id.txt_resend).performClick();
            assertEquals("OTP resent to your registered mobile number", newToast(null));
            fresh = printedOtp(EMAIL);
        } while (fresh.equals(old));
        assertEquals("Invalid OTP", typeOtp(otp, old));
        assertEquals("Login successful", typeOtp(otp, fresh));
        assertEquals("yes", settings.getString("CONDOCTOC_LOGIN_STATE"));
    }

    @Test
    public void consentShowsThePdfQueuesItsDownloadAndRejectClosesTheApp() throws Exception {
        // Builds the consent screen directly, with the user id a sign-in would have saved.
        settings.saveString("user_id", "101");
        DoctorConsentActivity consent = Robolectric.buildActivity(DoctorConsentActivity.class).setup().get();
        WebView webView = consent.findViewById(R.id.webview);
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + PDF, shadowOf(webView).getLastLoadedUrl());
        // Fetches the PDF itself from the server. ISO-8859-1 maps each of the first 4 bytes to one
        // character, so they must read as the PDF signature.
        try (InputStream in = new URL(PDF).openStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), "ISO-8859-1"));
        }

        consent.findViewById(R.id.iv_download).performClick();
        assertEquals("Download completed!", newToast(null));
        DownloadManager downloads = (DownloadManager) consent.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download is queued exactly once through DownloadManager, with the PDF address.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(PDF, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        consent.findViewById(R.id.tv_reject).performClick();
        // Toasts were not reset after the download toast, so it is named here to make the wait
        // hold out for the next one.
        assertEquals("Consent rejected", newToast("Download completed!"));
        assertEquals("reject", settings.getString("accept_reject"));
        // Reject saves "reject" and finishes the screen instead of starting another.
        assertTrue(consent.isFinishing());
    }

    /**
     * Sets or clears the seed property while the server is down, so the next start runs with it;
     * null clears it.
     */
    private static void restartStandIn(String seed) throws Exception {
        ApiStandIn.stop();
        if (seed == null) System.clearProperty("standin.seed");
        else System.setProperty("standin.seed", seed);
        ApiStandIn.start();
    }

    /**
     * Builds a fresh splash, waits for the screen it starts, checks that the splash finishes, and
     * returns the started class name.
     */
    private static String routeFromSplash() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        String next = started(splash).getComponent().getClassName();
        assertTrue(splash.isFinishing());
        return next;
    }

    /**
     * Waits for a shown dialog other than before, then checks that it is the update dialog with an
     * Update Now button.
     */
    private static AlertDialog updateDialog(AlertDialog before) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update Available", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    /**
     * getNextStartedActivity hands each intent out only once, so the lambda keeps the intent it
     * finds in a one-element array; a lambda cannot reassign a captured local.
     */
    static Intent started(Activity from) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The password screen as the email screen opens it, with EMAIL as its email extra.
     */
    static PasswordActivity passwordScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class).putExtra("email", EMAIL);
        return Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
    }

    /**
     * Resets toasts so the check below reads the toast from this sign-in, not one left by an
     * earlier step.
     */
    static OtpActivity rightPassword(PasswordActivity password) throws InterruptedException {
        ShadowToast.reset();
        submit(password, R.id.edt_password, "Doctor@123");
        OtpActivity otp = next(password, OtpActivity.class);
        assertEquals("OTP sent to your registered mobile number", toast());
        return otp;
    }

    /** Types the text into the field, taps the screen's button and returns the toast it shows at once. */
    static String submit(Activity screen, int field, String text) {
        // Clears earlier toasts, so a tap that shows no toast at once returns null, as the
        // server-checked wrong password does.
        ShadowToast.reset();
        ((EditText) screen.findViewById(field)).setText(text);
        // welcome_rl_login is the submit button on the email, password and OTP screens alike.
        screen.findViewById(R.id.welcome_rl_login).performClick();
        return toast();
    }

    static EditText[] pins(Activity otp) {
        // Order matters: index i of the result is the box for the i-th OTP character.
        int[] ids = {R.id.edt_pin1, R.id.edt_pin2, R.id.edt_pin3, R.id.edt_pin4, R.id.edt_pin5, R.id.edt_pin6};
        EditText[] pins = new EditText[6];
        for (int i = 0; i < 6; i++) pins[i] = otp.findViewById(ids[i]);
        return pins;
    }

    /** Types one character a box (the sixth submits) and returns the toast that follows. */
    static String typeOtp(Activity otp, String code) throws InterruptedException {
        ShadowToast.reset();
        EditText[] pins = pins(otp);
        // Each setText fires that box's watcher. The code must have at least 6 characters, and any
        // past the sixth are ignored.
        for (int i = 0; i < 6; i++) pins[i].setText(code.substring(i, i + 1));
        return newToast(null);
    }
}
