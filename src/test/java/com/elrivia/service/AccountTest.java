/*
 * Drives the app's account screens under Robolectric (logout, sign-up and its OTP, password reset,
 * the registration form, profile editing, contact us, and the patient and PDF pages) and checks
 * what each one leaves behind. Each test builds real activities from intents, types into their
 * fields, taps their controls and reads the toasts, snackbars and started intents they produce.
 * The app's AppSettings store is the shared state: the flows write it and the assertions read it
 * back. Direct calls through RestClient and raw HTTP confirm what the server recorded. Sign-in
 * must come before logout or profile editing, and register before a reset or a completed
 * registration, because those need an existing account.
 */
package com.elrivia.service;

import static com.elrivia.service.SignInTest.started;
import static com.elrivia.service.SignInTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.fragment.DoctorProfileFragment;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.modal.order.Consultation;
import com.elrivia.service.ui.home.PdfViewActivity;
import com.elrivia.service.ui.home.UserProfileActivity;
import com.elrivia.service.ui.login.CompleteRegisterActivity;
import com.elrivia.service.ui.login.LoginActivity;
import com.elrivia.service.ui.login.OtpActivity;
import com.elrivia.service.ui.login.PasswordActivity;
import com.elrivia.service.ui.login.ReseatPasswordActivity;
import com.elrivia.service.ui.login.SelectSpecilityActivity;
import com.elrivia.service.ui.login.SignUpActivity;
import com.elrivia.service.ui.login.SplashScreenActivity;
import com.elrivia.service.ui.login.ThankuActivity;
import com.elrivia.service.ui.setting.ContactUsActivity;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.URL_Class;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Logout, sign up, reset password, the profile form, contact us and the patient and PDF pages. */
public class AccountTest extends StandInTest {

    /**
     * The application Robolectric runs the activities in; the settings below read the same store
     * that the screens write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app);

    @Test
    public void logoutFromTheDrawerEndsTheSessionThereAndOfflineOnlyHere() throws Exception {
        // Signs in first so there is a live session token to check after logout.
        String token = signInThroughTheScreens();
        SplashScreenActivity splash = logoutFromDrawer();
        // The splash shown after logout must lead on to the login screen, not the dashboard.
        next(splash, LoginActivity.class);
        assertNull(settings.getToken());
        assertEquals("no", settings.getString("CONDOCTOC_LOGIN_STATE"));
        // The server now rejects the old token with 401, so logout ended the session there and not
        // only on the device.
        assertEquals(401, RestClient.getService().getspecialities(token).execute().code());

        token = signInThroughTheScreens();
        // With no active network the app treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        logoutFromDrawer();
        // Offline, logout still clears the token locally but never reaches the server, so the old
        // token keeps getting 200 below.
        assertEquals("No internet connection", toast());
        assertNull(settings.getToken());
        assertEquals(200, RestClient.getService().getspecialities(token).execute().code());
    }

    @Test
    public void signUpValidatesRegistersWhitelistsAndItsOtpScreenVerifies() throws Exception {
        // The number passed in arrives as the mobileNo extra; the screen shows it after the
        // country code and a space.
        SignUpActivity up = signUpScreen("9800000055");
        assertEquals("+91 9800000055", ((TextView) up.findViewById(R.id.txt_mobile)).getText().toString());
        // Each call fills in one more field than the one before, so the validation order shows:
        // name, empty email, malformed email, empty password, then a five-character password that
        // is too short.
        assertEquals("Please enter your name", signUp(up, "", "", ""));
        assertEquals("Please enter your email", signUp(up, "Ravi Menon", "", ""));
        assertEquals("Please enter a valid email", signUp(up, "Ravi Menon", "ravi@", ""));
        assertEquals("Please enter your password", signUp(up, "Ravi Menon", "ravi@clinic.example", ""));
        assertEquals("Password is too short", signUp(up, "Ravi Menon", "ravi@clinic.example", "abc12"));
        // With all fields valid, this submit registers and moves on to the OTP screen.
        signUp(up, "Ravi Menon", "ravi@clinic.example", "Ravi@123");
        OtpActivity otp = next(up, OtpActivity.class);
        assertEquals("ravi@clinic.example", otp.getIntent().getStringExtra("email"));
        // The phone is already saved in the person detail before any OTP is entered.
        assertEquals("9800000055", settings.getPersonDetail().getPhone());
        // Joins the background thread named WSAddWhitelistNo, waiting up to 15 seconds each, so
        // the whitelist request has finished before the check below.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("WSAddWhitelistNo")) t.join(15000);
        // Posting the same number again is refused as already whitelisted, which shows that
        // sign-up whitelisted it.
        assertTrue(post(URL_Class.WHITELIST_NUMBER, "{\"phone\":\"9800000055\"}").contains("Number already whitelisted"));
        // The OTP for this email is read from what was printed; entering it logs in and sets the
        // login state to yes.
        assertEquals("Login successful", SignInTest.typeOtp(otp, printedOtp("ravi@clinic.example")));
        assertEquals("yes", settings.getString("CONDOCTOC_LOGIN_STATE"));
        // A freshly registered doctor goes to the consent screen after the OTP.
        assertEquals(DoctorConsentActivity.class.getName(), started(otp).getComponent().getClassName());

        // Signing up with the email of the doctor seeded for sign-in skips the OTP and opens the
        // dashboard directly.
        SignUpActivity again = signUpScreen("9800000001");
        signUp(again, "Asha Rao", SignInTest.EMAIL, "Doctor@123");
        assertEquals(MainActivity.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void resetPasswordChecksItsFieldsAndTheNewPasswordSignsIn() throws Exception {
        // Creates the account whose password is reset; its printed OTP is passed in as the otp
        // extra below.
        register("9800000066", "Meera Shah", "meera@clinic.example");
        Intent intent = new Intent(app, ReseatPasswordActivity.class).putExtra("country", "+91")
                .putExtra("mobileNo", "9800000066").putExtra("otp", printedOtp("meera@clinic.example"));
        ReseatPasswordActivity reset = Robolectric.buildActivity(ReseatPasswordActivity.class, intent).setup().get();
        // The fields are checked in order: empty, too short, then a mismatch with the
        // confirmation.
        assertEquals("Please enter your password", submit(reset, R.id.edt_password, ""));
        assertEquals("Password is too short", submit(reset, R.id.edt_password, "abc12"));
        ((EditText) reset.findViewById(R.id.edt_cpassword)).setText("Second@12");
        // The confirmation differs from the password only by its last character, so the length
        // check passes and only the match check fails.
        assertEquals("Passwords do not match", submit(reset, R.id.edt_password, "Second@123"));
        // Typing the same value into the confirmation and submitting succeeds.
        submit(reset, R.id.edt_cpassword, "Second@123");
        // Success finishes the reset screen.
        waitFor(reset::isFinishing);

        Intent login = new Intent(app, PasswordActivity.class).putExtra("email", "meera@clinic.example");
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, login).setup().get();
        // Signing in with the new password moves on to the OTP step, so the server took the
        // change.
        submit(password, R.id.edt_password, "Second@123");
        next(password, OtpActivity.class);
    }

    @Test
    public void completeRegistrationAsksForEachFieldPicksSpecialitiesAndImagesAndIsSaved() throws Exception {
        // Registers first so the form has a signed-up account to complete.
        register("9800000077", "Kiran Rao", "kiran@clinic.example");
        ActivityController<CompleteRegisterActivity> turned = Robolectric.buildActivity(CompleteRegisterActivity.class).setup();
        // Recreating models a screen rotation; exactly one fragment afterwards shows the activity
        // does not add a second form when it is rebuilt.
        turned.recreate();
        assertEquals("one form after a turn of the screen", 1, turned.get().getSupportFragmentManager().getFragments().size());
        CompleteRegisterActivity host = Robolectric.buildActivity(CompleteRegisterActivity.class).setup().get();
        // Three parallel arrays: before field i is filled, submitting must show message i. The
        // email field appears twice. At i = 1 it gets a value with no domain, so the submit at i =
        // 2 shows the valid-email message, and it then gets a full address.
        int[] fields = {R.id.activity_register_etName, R.id.activity_register_etEmail, R.id.activity_register_etEmail,
                R.id.activity_register_etExpYear, R.id.activity_register_etQualification, R.id.activity_register_etDesignation,
                R.id.activity_register_etAdd, R.id.activity_register_etCity, R.id.activity_register_etMedicinRegistratiionId};
        String[] values = {"Kiran Rao", "kiran", "kiran@clinic.example", "7", "MBBS", "Physician", "City Clinic", "Pune", "MMC-7"};
        int[] messages = {R.string.val_enter_name, R.string.val_enter_email, R.string.val_enter_valid_email, R.string.val_enter_exp,
                R.string.val_enter_qualification, R.string.val_enter_designation, R.string.val_enter_clinic_name_address,
                R.string.val_enter_city, R.string.val_enter_medicle_registration_id};
        ((EditText) host.findViewById(R.id.activity_register_etName)).setText("");
        ((EditText) host.findViewById(R.id.activity_register_etEmail)).setText("");
        // After each snackbar the field is filled, so the next submit fails on the next field in
        // order.
        for (int i = 0; i < fields.length; i++) {
            assertSnackbar(host, messages[i]);
            ((EditText) host.findViewById(fields[i])).setText(values[i]);
        }
        // With every text field filled, the speciality choice is the next thing checked.
        assertSnackbar(host, R.string.val_enter_speciality);
        host.findViewById(R.id.fragment_patient_tvSelectSpecialList).performClick();
        // The picker's intent is kept so its result can be delivered back to the form under the
        // same request.
        Intent pick = shadowOf(host).getNextStartedActivity();
        SelectSpecilityActivity select = Robolectric.buildActivity(SelectSpecilityActivity.class, pick).setup().get();
        RecyclerView list = select.findViewById(R.id.fragment_player_list_rvList);
        // Waits for five specialities and at least three laid-out rows, since rows 0 and 2 are
        // tapped.
        waitFor(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() > 2);
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        // Lets the taps' selection handling run before submitting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        select.findViewById(R.id.txt_submit).performClick();
        // Feeds the picker's result into the form. Rows 0 and 2 appear as two names joined by a
        // comma and a space, and are saved later as ids 1 and 3.
        shadowOf(host).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("General Medicine, Pulmonology",
                ((TextView) host.findViewById(R.id.fragment_patient_tvSelectSpecialList)).getText().toString());

        // With these granted, tapping an image opens the chooser at once instead of a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Images are checked in this order, each paired with the message at the same index.
        int[] images = {R.id.activity_register_iv_signature, R.id.activity_register_iv_degree, R.id.activity_register_iv_id_proof,
                R.id.activity_register_iv_registration_certificate, R.id.fragment_profile_iv_profileImage};
        int[] imageMessages = {R.string.val_select_signature_img, R.string.val_select_degree_img, R.string.val_select_id_proof_img,
                R.string.val_select_reg_Cir_img, R.string.val_select_profile_img};
        // A real 8×8 PNG is written to the cache, so the form has an image it can decode.
        Uri picked = Uri.fromFile(pngFile());
        for (int i = 0; i < images.length; i++) {
            assertSnackbar(host, imageMessages[i]);
            ImageView view = host.findViewById(images[i]);
            view.performClick();
            Intent chooser = shadowOf(host).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // Returns the file as the chooser's result, as a user's pick would.
            shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            // The view now holds a decoded bitmap.
            assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        }
        // Every check now passes, so submit saves the form and leads to the thank-you screen.
        host.findViewById(R.id.activity_register_rlSubmit).performClick();
        next(host, ThankuActivity.class);
        UserModal saved = settings.getPersonDetail();
        // The two specialities picked are stored as their ids, joined by a comma and a space.
        assertEquals("1, 3", saved.getSpecialityId());
        // Each stored image URL must answer 200 with a JPEG content type, so each upload reached
        // the server.
        for (String url : new String[]{saved.getSignatureUrl(), saved.getDegreeUrl(), saved.getIdProofUrl(),
                saved.getRegistrationCertificateUrl(), saved.getProfileImageUrl()}) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, c.getResponseCode());
            assertEquals("image/jpeg", c.getContentType());
        }
    }

    @Test
    public void editProfileShowsTheStoredProfileAndSavesAChange() throws Exception {
        // Signing in stores a complete profile for the form to load.
        signInThroughTheScreens();
        AppCompatActivity host = profilePage();
        // The form shows the city and speciality of the stored profile.
        assertEquals("Pune", ((EditText) host.findViewById(R.id.activity_register_etCity)).getText().toString());
        assertEquals("Pulmonology", ((TextView) host.findViewById(R.id.fragment_patient_tvSelectSpecialList)).getText().toString());
        ((EditText) host.findViewById(R.id.activity_register_etCity)).setText("Nashik");
        // Clears earlier toasts so the one read next comes from this submit.
        ShadowToast.reset();
        host.findViewById(R.id.activity_register_rlSubmit).performClick();
        assertEquals("Profile Successfully updated", newToast(null));
        // A fresh form loads the changed city back, so the save reached the stored profile.
        assertEquals("Nashik", ((EditText) profilePage().findViewById(R.id.activity_register_etCity)).getText().toString());

        // The user leaves the form before the profile arrives: the reply finds no screen and is dropped.
        ActivityController<AppCompatActivity> left = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // Builds the same edit-mode page as profilePage but destroys its host straight away,
        // before the profile request is answered.
        DoctorProfileFragment page = DoctorProfileFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("pageNo", 4);
        page.setArguments(args);
        left.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        left.pause().stop().destroy();
        // A fixed three-second wait through waitFor gives the late reply time to arrive and be
        // handled with no screen left.
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void contactUsOpensTheDialerForEachNumberAndAMailForTheAddress() throws Exception {
        // Rebuilding after a rotation must still leave a single page fragment.
        ActivityController<ContactUsActivity> turned = Robolectric.buildActivity(ContactUsActivity.class).setup();
        turned.recreate();
        assertEquals("one page after a turn of the screen", 1, turned.get().getSupportFragmentManager().getFragments().size());
        ContactUsActivity contact = turned.get();
        contact.findViewById(R.id.txt_contact2).performClick();
        // Tapping a number first asks for CALL_PHONE.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(contact).getLastRequestedPermission().requestedPermissions[0]);
        // The dialer needs no permission: denied or allowed, it opens with the number tapped.
        AppointmentsTest.answerPermissions(contact, false);
        // Uri.decode undoes the encoding of the space between the country code and the number.
        assertEquals("tel:+91 5550100002", Uri.decode(started(contact).getDataString()));
        contact.findViewById(R.id.txt_contact3).performClick();
        AppointmentsTest.answerPermissions(contact, true);
        assertEquals("tel:+91 5550100003", Uri.decode(started(contact).getDataString()));
        // Once the permission has been answered, each tap opens the dialer straight away. The
        // expected number is the shared prefix plus i + 1, so contact1 ends in 1 and contact3 ends
        // in 3.
        int[] numbers = {R.id.txt_contact1, R.id.txt_contact2, R.id.txt_contact3};
        for (int i = 0; i < 3; i++) {
            contact.findViewById(numbers[i]).performClick();
            Intent dial = started(contact);
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+91 555010000" + (i + 1), Uri.decode(dial.getDataString()));
        }
        // The email row opens a mail composer addressed by a mailto URI.
        contact.findViewById(R.id.fragment_help_rlEmailUs).performClick();
        Intent mail = started(contact);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@contact.example", mail.getDataString());
    }

    @Test
    public void patientProfileAndPdfPagesShowWhatTheyAreGiven() throws Exception {
        // Gson builds the consultation that the profile page receives; the empty profileImageUrl
        // covers a patient with no photo.
        Consultation consultation = new Gson().fromJson("{\"patientName\":\"Sunita Devi\",\"patientAge\":\"38\","
                + "\"gender\":\"1\",\"patient\":{\"profileImageUrl\":\"\"}}", Consultation.class);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("data", consultation)).setup().get();
        assertEquals("Sunita Devi", ((TextView) profile.findViewById(R.id.txt_hometitle)).getText().toString());
        assertEquals("Sunita Devi", ((TextView) profile.findViewById(R.id.fragment_user_profile_tv_userName)).getText().toString());
        // Age and gender are joined as age, slash, space, gender; the gender code 1 shows as
        // Female.
        assertEquals("38/ Female", ((TextView) profile.findViewById(R.id.fragment_user_profile_tv_age)).getText().toString());

        String pdf = "https://reports.example/patientreport/NK1001_sputum.pdf";
        PdfViewActivity page = Robolectric.buildActivity(PdfViewActivity.class,
                new Intent(app, PdfViewActivity.class).putExtra("pdf", pdf)).setup().get();
        assertEquals("PDF", ((TextView) page.findViewById(R.id.txt_hometitle)).getText().toString());
        // The web view loads an embedded online viewer, with the PDF's address URL-encoded as its
        // url parameter.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + URLEncoder.encode(pdf, "UTF-8"),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Signs in as the seeded doctor through the password and OTP screens; returns the token saved. */
    private String signInThroughTheScreens() throws Exception {
        // The password and OTP screens come from SignInTest's helpers, so sign-in here follows the
        // same path as there.
        PasswordActivity password = SignInTest.passwordScreen();
        OtpActivity otp = SignInTest.rightPassword(password);
        // The OTP is the one printed for the seeded doctor's email.
        assertEquals("Login successful", SignInTest.typeOtp(otp, printedOtp(SignInTest.EMAIL)));
        started(otp);
        // This is the token that sign-in saved; the logout test uses it to query the server
        // directly.
        return settings.getToken();
    }

    /** Signs up a new doctor whose OTP is then printed, and leaves the OTP screen unopened. */
    private void register(String mobile, String name, String email) throws Exception {
        SignUpActivity up = signUpScreen(mobile);
        signUp(up, name, email, "First@123");
        // Sign-up ends on the OTP screen and the OTP is not entered here; the reset test passes
        // the printed one as an extra instead.
        assertEquals(OtpActivity.class.getName(), started(up).getComponent().getClassName());
    }

    /** Opens the drawer of the dashboard, taps Logout (item 6), confirms, and returns the splash that follows. */
    private SplashScreenActivity logoutFromDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the menu lays out the drawer, so its children can be tapped.
        main.findViewById(R.id.img_menu).performClick();
        ListView drawer = main.findViewById(R.id.navigation_drawer);
        // getChildAt(6) needs the drawer to have laid out at least seven rows.
        drawer.performItemClick(drawer.getChildAt(6), 6, 6);
        // Clears toasts here so a toast read after the confirmation comes from the logout itself.
        ShadowToast.reset();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation must show the app's are-you-sure message.
        assertEquals(app.getString(R.string.msg_are_you_sure), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming leads to the splash screen, which the caller follows further.
        return next(main, SplashScreenActivity.class);
    }

    private SignUpActivity signUpScreen(String mobile) {
        // The country and mobileNo extras are what the sign-up screen shows and registers.
        Intent intent = new Intent(app, SignUpActivity.class).putExtra("country", "+91").putExtra("mobileNo", mobile);
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    private static String signUp(SignUpActivity up, String name, String email, String password) {
        ((EditText) up.findViewById(R.id.edt_name)).setText(name);
        ((EditText) up.findViewById(R.id.edt_email)).setText(email);
        // submit types the password, taps submit and returns the message shown; empty strings
        // leave a field blank for the validation checks.
        return submit(up, R.id.edt_password, password);
    }

    /** The profile form in edit mode (page 4), hosted by an activity of the app, once the stand-in's profile is shown. */
    private AppCompatActivity profilePage() throws InterruptedException {
        // A plain AppCompatActivity is enough to host the fragment.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DoctorProfileFragment page = DoctorProfileFragment.newInstance();
        Bundle args = new Bundle();
        // Page 4 selects the edit mode of the form.
        args.putInt("pageNo", 4);
        page.setArguments(args);
        // commitNow creates the views at once, so they can be looked up below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        EditText experience = host.findViewById(R.id.activity_register_etExpYear);
        // The experience field fills only when the profile reply arrives, so a non-empty value
        // means the form is loaded.
        waitFor(() -> experience.getText().length() > 0);
        return host;
    }

    /** Taps submit on the profile form, waits for the snackbar with the message and lets it time out. */
    private static void assertSnackbar(Activity host, int message) throws InterruptedException {
        host.findViewById(R.id.activity_register_rlSubmit).performClick();
        String expected = host.getString(message);
        // Holds the latest snackbar text seen, so a failed wait can name it.
        String[] last = new String[1];
        try {
            waitFor(() -> expected.equals(last[0] = lastSnackbar(host.findViewById(android.R.id.content))));
        } catch (AssertionError e) {
            // Replaces waitFor's failure with one that shows both the expected text and the last
            // text seen.
            throw new AssertionError("expected snackbar \"" + expected + "\", last was \"" + last[0] + "\"");
        }
        // Lets the snackbar time out, so the next call does not read this one again.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    private static String lastSnackbar(ViewGroup content) {
        String text = null;
        // Searches each direct child of the content view; the last one holding snackbar text wins,
        // and null means none is shown.
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView t = content.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (t != null) text = t.getText().toString();
        }
        return text;
    }

    private File pngFile() throws Exception {
        File file = new File(app.getCacheDir(), "picked.png");
        // A new RGB image starts all black; ImageIO writes it as PNG, replacing any earlier file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static String post(String url, String json) throws Exception {
        // Posts JSON straight to the server, outside the app.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // On an error status getInputStream throws, failing the caller; otherwise the body is
        // returned as UTF-8 text.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
