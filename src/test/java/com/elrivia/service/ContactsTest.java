/*
 * Drives the household-contact screens under Robolectric. ContactSelectionActivity lists the
 * members of an index case, AddContactActivity adds and edits a member, ContactTestActivity steps
 * through each member's tests with speech input, PDF uploads and cropped photo pages, and
 * CropActivity is started with no image. Before each test the user is signed in, the FileProvider
 * is rebuilt and the camera, microphone and image permissions are granted. Each test starts
 * screens through start() with name/value extras, clicks views, and answers the intents a screen
 * starts through the shadow activity's receiveResult. The static helpers at the end find dialog
 * items, buttons and texts by walking the visible view tree.
 */
package com.elrivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Methods;
import com.elrivia.service.utils.SecurityUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The household contact jobs: the list, adding and editing a contact, the test form and the crop screen. */
@Config(shadows = ContactsTest.ShadowFileImageDecoder.class)
public class ContactsTest extends StandInTest {

    /**
     * Robolectric's image decoder (legacy graphics) reads files only through the call of Android 14 and
     * earlier; Android 15 passes the length as well. This reads the file for it, so ImageView.setImageURI works.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 35)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        /**
         * Replaces the native constructor that takes a descriptor and a length. The length is not
         * used: the descriptor is read from its current position to the end of the stream.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
                throws IOException {
            // The whole image is held in memory. The images these tests decode are the small JPEGs
            // that jpeg() writes.
            byte[] data = new FileInputStream(fd).readAllBytes();
            // Passes the bytes, from offset 0 to data.length, to the byte-array constructor
            // inherited from ShadowImageDecoder, so a file source decodes the same way as an
            // in-memory one.
            return nCreate(data, 0, data.length, preferAnimation, src);
        }
    }

    /** The extras of the household-contacts link of NK1003's approved appointment (ApprovedAppointmentAdapter). */
    static final Object[] NK1003 = {"ref_nikshay_id", "NK1003", "appointment_id", "5003", "appointment_time", "2025-06-09 09:45:00",
            "user_id", "101", "visit_no", "2", "index_name", "Arjun Singh",
            "index_info", "2025-06-09 09:45:00 Patient Age : 52 Gender : Male"};

    /**
     * Runs before every test, so each test starts signed in, with a fresh FileProvider and the
     * permissions that signInAsDoctor grants.
     */
    @Before
    public void signInFirst() throws Exception {
        signInAsDoctor();
    }

    /**
     * Checks three loads of the member list: a known index case, an ID with no members, and a load
     * that the server first refuses because of a bad token and that succeeds once the token is
     * restored.
     */
    @Test
    public void contactListShowsEachMemberOrNone() throws Exception {
        // setup() has already created, started and resumed the activity, so the list load is under
        // way when get() returns.
        ContactSelectionActivity list = start(ContactSelectionActivity.class, NK1003).get();
        // The list fills in after an asynchronous load, so the test waits for the last member's
        // heading before it reads any text.
        waitFor(() -> texts(list).contains("Baldev Singh (12-05-2025) [PID: 7003]"));
        // Takes one snapshot of the visible texts, so every check below reads the same screen.
        List<String> t = texts(list);
        // The expected heading joins index_name with the age 52 and the gender from index_info and
        // with the ID from ref_nikshay_id.
        assertEquals("Arjun Singh (52 Yrs / Male) [Nikshay ID: NK1003]", text(list, R.id.tvIndexName));
        // containsAll checks only that each line is present. It does not check the order, or which
        // member's card a line sits on.
        assertTrue(t.containsAll(Arrays.asList("Kavita Singh (12-05-2025) [PID: 7001]", "48 Yrs / Female",
                "Risk Factor: Diabetes, Smoking", "Symptoms: Fever (12-05-2025)", "16 Yrs / Male",
                "Medicine: Isoniazid 100 mg", "1st Dose: 13-May-2025 08:00 AM")));

        // This start has no appointment_id, user or index details, and the ID has no members. The
        // empty message must still appear, in the heading view.
        ContactSelectionActivity none = start(ContactSelectionActivity.class, "ref_nikshay_id", "NK9999", "appointment_time", "2025-06-09 09:45:00").get();
        waitFor(() -> "No household contacts found.".equals(text(none, R.id.tvIndexName)));
        // When there are no members, Continue is removed from the layout (GONE), not just hidden.
        assertEquals(View.GONE, none.findViewById(R.id.btnContinue).getVisibility());

        // A load the server refuses hides Continue; the next one that finds the members shows it again.
        Application app = RuntimeEnvironment.getApplication();
        // Keeps the valid token so it can be put back after the refused load.
        String token = AppSettings.getInstance(app).getToken();
        // A token the server does not accept makes the next member load fail.
        Methods.saveAppToken(app, "expired");
        ActivityController<ContactSelectionActivity> againCtl = start(ContactSelectionActivity.class, NK1003);
        // A refused load shows the same message as a list with no members.
        waitFor(() -> "No household contacts found.".equals(text(againCtl.get(), R.id.tvIndexName)));
        Methods.saveAppToken(app, token);
        // Pausing and resuming the same activity must reload the list, because no new activity is
        // started here.
        againCtl.pause().resume();
        waitFor(() -> texts(againCtl.get()).contains("Baldev Singh (12-05-2025) [PID: 7003]"));
        // Continue must come back once a later load finds members.
        assertEquals(View.VISIBLE, againCtl.get().findViewById(R.id.btnContinue).getVisibility());
    }

    /**
     * Adds a member through the form, checks that the list shows it, then edits the member's age
     * and checks that the list shows the change.
     */
    @Test
    public void addContactThenEditIt() throws Exception {
        ActivityController<ContactSelectionActivity> listCtl = start(ContactSelectionActivity.class, "ref_nikshay_id", "NK1006",
                "appointment_time", "2025-06-03 16:30:00");
        ContactSelectionActivity list = listCtl.get();
        // The index case already has a 50-year-old male member; waiting for that line shows the
        // list has loaded before Add is pressed.
        waitFor(() -> texts(list).contains("50 Yrs / Male"));
        list.findViewById(R.id.btnAddContact).performClick();
        AddContactActivity add = next(list, AddContactActivity.class);
        Button save = add.findViewById(R.id.btnSaveContact);
        // Each press of Save checks the first field that is still missing: an empty form fails on
        // first name, then on age, then on gender.
        save.performClick();
        assertEquals("Please enter first name", toast());
        ((EditText) add.findViewById(R.id.etName)).setText("Radha");
        save.performClick();
        assertEquals("Please enter age", toast());
        ((EditText) add.findViewById(R.id.etAge)).setText("12");
        save.performClick();
        assertEquals("Please select gender", toast());
        ((EditText) add.findViewById(R.id.etLastName)).setText("Iyer");
        // A radio button is clicked, not just set, so the form's click handling records the
        // gender.
        add.findViewById(R.id.rbFemale).performClick();
        add.findViewById(R.id.btnSelectRisk).performClick();
        // Ticks one risk factor in the multi-choice dialog. The positive button below keeps it.
        choose("Malnutrition");
        button(AlertDialog.BUTTON_POSITIVE);
        // Cancel takes back what was ticked since the dialog opened.
        add.findViewById(R.id.btnSelectRisk).performClick();
        choose("Diabetes");
        // Cancel drops Diabetes, which was ticked after the dialog opened. Only Malnutrition
        // remains, as the list shows later.
        button(AlertDialog.BUTTON_NEGATIVE);
        add.findViewById(R.id.btnSelectSymptoms).performClick();
        choose("Weight loss");
        choose("Fever");
        button(AlertDialog.BUTTON_POSITIVE);
        add.findViewById(R.id.btnSelectMaritalStatus).performClick();
        // Marital status takes effect on the tap alone; no dialog button is pressed.
        choose("Single");
        // The expected text lists the two symptoms separated by a comma, with Weight loss first.
        assertEquals("Weight loss, Fever", text(add, R.id.tvSelectedSymptoms));
        save.performClick();
        assertEquals("Contact added successfully", newToast("Please select gender"));
        // The add screen ends with RESULT_OK after a successful save.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Resuming the list reloads it, so the new member should appear.
        listCtl.pause().resume();
        waitFor(() -> texts(list).contains("Risk Factor: Malnutrition"));
        assertTrue(texts(list).contains("12 Yrs / Female"));
        // Only the prefix is matched, because the date in parentheses after the symptoms is not
        // fixed by this test.
        assertTrue(texts(list).stream().anyMatch(t -> t.startsWith("Symptoms: Weight loss, Fever (")));
        // The new member's card is found by climbing from its risk line, which only this member
        // has, up to the enclosing CardView.
        View card = ancestor(withText(list, "Risk Factor: Malnutrition"), CardView.class);
        // Clicks the first visible ImageButton on that card, which opens the member in edit mode.
        all(card, v -> v instanceof ImageButton).get(0).performClick();
        AddContactActivity edit = next(list, AddContactActivity.class);
        // The edit form fills in asynchronously. The save button's label changing to Update
        // Contact shows that the member has been loaded.
        waitFor(() -> "Update Contact".equals(text(edit, R.id.btnSaveContact)));
        assertEquals("Edit Household Contact", edit.getSupportActionBar().getTitle().toString());
        // Each value saved earlier must come back into the same field: name, gender, marital
        // status and risk factor.
        assertEquals("Radha", text(edit, R.id.etName));
        assertTrue(((CompoundButton) edit.findViewById(R.id.rbFemale)).isChecked());
        assertEquals("Single", text(edit, R.id.tvSelectedMaritalStatus));
        assertEquals("Malnutrition", text(edit, R.id.tvSelectedRisk));
        ((EditText) edit.findViewById(R.id.etAge)).setText("13");
        edit.findViewById(R.id.btnSaveContact).performClick();
        // newToast is given the previous toast's text, so the add screen's earlier message is not
        // read as the answer to this update.
        assertEquals("Contact updated successfully", newToast("Contact added successfully"));
        listCtl.pause().resume();
        waitFor(() -> texts(list).contains("13 Yrs / Female"));
        // The edit must replace the age line on the same card, not add a second member.
        assertFalse(texts(list).contains("12 Yrs / Female"));
    }

    /**
     * Walks the test form through all three members of NK1003, goes back one step, finishes on the
     * review screen, and then reopens the form to see that the answers were saved.
     */
    @Test
    public void testFormStepsThroughMembersSavesAndFinishes() throws Exception {
        // NK1003's extras have no start_index, and the form opens on the first member.
        ContactTestActivity form = start(ContactTestActivity.class, NK1003).get();
        waitFor(() -> text(form, R.id.tvContactName).equals("Name: Kavita Singh (48 Yrs / Female) [PID: 7001]"));
        assertEquals(View.GONE, form.findViewById(R.id.btnPrevious).getVisibility());
        // Which of IGRA and CyTB can be ticked depends on the member: this member can tick both,
        // the 16-year-old only IGRA, and the 12-year-old in the next test neither.
        assertTrue(form.findViewById(R.id.cbIGRA).isEnabled() && form.findViewById(R.id.cbCyTB).isEnabled());
        form.findViewById(R.id.cbChestXray).performClick();
        form.findViewById(R.id.cbIGRA).performClick();
        ((EditText) form.findViewById(R.id.etOtherTest)).setText("Sputum");
        // The end icon of the Other Test field starts speech recognition for a result.
        form.findViewById(R.id.text_input_end_icon).performClick();
        Intent speech = shadowOf(form).getNextStartedActivityForResult().intent;
        // The same speech intent is also queued as a plain started activity (pickPdf checks this),
        // so it is removed from that queue too.
        shadowOf(form).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // The recognized text is appended after a space to what was already typed: "Sputum" plus
        // "smear" gives "Sputum smear".
        shadowOf(form).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("smear"))));
        assertEquals("Sputum smear", text(form, R.id.etOtherTest));

        // Save & Next saves the current member and then moves to the next one.
        form.findViewById(R.id.btnSaveNext).performClick();
        waitFor(() -> text(form, R.id.tvContactName).startsWith("Name: Rohan Singh (16 Yrs / Male)"));
        assertEquals("Saved successfully", toast());
        // A member with no risk factors shows None.
        assertEquals("Risk Factor: None", text(form, R.id.tvContactRisk));
        assertTrue(form.findViewById(R.id.cbIGRA).isEnabled());
        assertFalse(form.findViewById(R.id.cbCyTB).isEnabled());
        // A test box that cannot be ticked is also dimmed to alpha 0.5.
        assertEquals(0.5f, form.findViewById(R.id.cbCyTB).getAlpha(), 0f);
        // Going back restores the first member's saved ticks, so IGRA is still checked.
        form.findViewById(R.id.btnPrevious).performClick();
        assertTrue(((CheckBox) form.findViewById(R.id.cbIGRA)).isChecked());
        // Moving forward again returns to the second member, without the first member being
        // changed.
        form.findViewById(R.id.btnSaveNext).performClick();
        waitFor(() -> text(form, R.id.tvContactName).startsWith("Name: Rohan"));
        form.findViewById(R.id.cbTST).performClick();
        form.findViewById(R.id.btnSaveNext).performClick();
        waitFor(() -> text(form, R.id.tvContactName).startsWith("Name: Baldev Singh (78 Yrs / Male)"));
        // On the last member Save & Next is removed and Finish takes its place.
        assertEquals(View.GONE, form.findViewById(R.id.btnSaveNext).getVisibility());
        assertEquals("Finish", text(form, R.id.btnFinish));
        form.findViewById(R.id.cbCyTB).performClick();
        form.findViewById(R.id.btnFinish).performClick();
        // Finish saves, opens the review screen with the intent's extras carried over, and closes
        // the form.
        FinalSubmitActivity review = next(form, FinalSubmitActivity.class);
        assertTrue(form.isFinishing());
        assertEquals("Arjun Singh", review.getIntent().getStringExtra("index_name"));
        waitFor(() -> texts(review).contains("Baldev Singh (78 Yrs / Male) [PID: 7003]"));
        // The review lists every test ticked across the three members, with the free-text entry
        // shown as Other Test.
        assertTrue(texts(review).containsAll(Arrays.asList("Chest X-ray", "IGRA", "Other Test", "TST", "CyTB")));

        // A new form for the same appointment must load the first member's saved answers: Chest
        // X-ray ticked, TST not ticked, and the dictated text kept.
        ContactTestActivity again = start(ContactTestActivity.class, NK1003).get();
        waitFor(() -> text(again, R.id.tvContactName).startsWith("Name: Kavita"));
        assertTrue(((CheckBox) again.findViewById(R.id.cbChestXray)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cbTST)).isChecked());
        assertEquals("Sputum smear", text(again, R.id.etOtherTest));
    }

    @Test
    public void testFormUploadsPickedPdfAndShowsIt() throws Exception {
        // start() stores start_index as an int and from_selection as a boolean, so the form reads
        // them with their own types. With from_selection set, the last button becomes Save &
        // Return.
        Object[] aman = {"ref_nikshay_id", "NK1001", "appointment_id", "5001", "appointment_time", "2025-06-10 10:30:00",
                "visit_no", "1", "start_index", 1, "from_selection", true};
        ContactTestActivity form = start(ContactTestActivity.class, aman).get();
        waitFor(() -> text(form, R.id.tvContactName).startsWith("Name: Aman Kumar (12 Yrs / Male)"));
        // For this 12-year-old member neither IGRA nor CyTB can be ticked.
        assertFalse(form.findViewById(R.id.cbIGRA).isEnabled() || form.findViewById(R.id.cbCyTB).isEnabled());
        assertEquals("Save & Return", text(form, R.id.btnFinish));
        pickPdf(form, "first");
        // After a PDF is picked, the upload button's label offers to replace it.
        assertEquals("PDF Selected (Replace?)", text(form, R.id.btnUploadPrescription));
        // Remove clears the picked file: the label goes back and the preview is hidden.
        form.findViewById(R.id.tvRemovePhoto).performClick();
        assertEquals("Capture Prescription", text(form, R.id.btnUploadPrescription));
        assertEquals(View.GONE, form.findViewById(R.id.ivPrescriptionPreview).getVisibility());
        // Keeps the bytes of the second pick, which is the file the save should upload.
        byte[] pdf = pickPdf(form, "second");
        form.findViewById(R.id.cbChestXray).performClick();
        form.findViewById(R.id.btnFinish).performClick();
        // With from_selection set, Finish saves and closes the form, with no review screen. The
        // save runs asynchronously, so the test waits.
        waitFor(form::isFinishing);
        assertEquals("Saved successfully", toast());

        ContactTestActivity again = start(ContactTestActivity.class, aman).get();
        // A reopened form shows the View link only after the saved record has loaded.
        waitFor(() -> again.findViewById(R.id.tvViewPrescription).getVisibility() == View.VISIBLE);
        assertEquals("Replace Prescription", text(again, R.id.btnUploadPrescription));
        again.findViewById(R.id.tvViewPrescription).performClick();
        // The view link opens ReportViewerActivity, with the member and the test name passed as
        // display strings.
        Intent view = shadowOf(again).getNextStartedActivity();
        assertEquals(ReportViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("Contact: Aman Kumar (12 Yrs / Male) [PID: 7005]", view.getStringExtra("contact_info"));
        assertEquals("Test Name: Physical Prescription", view.getStringExtra("test_info"));
        String url = view.getStringExtra("url");
        // The URL is passed as the assertion message, so a failure shows the value that was
        // received.
        assertTrue(url, url.startsWith("https://records.clinic-portal.example/") && url.endsWith(".pdf"));
        // The fetched body must equal the second PDF byte for byte. ISO-8859-1 maps each byte to
        // exactly one char, so comparing the strings compares the bytes.
        assertEquals(new String(pdf, StandardCharsets.ISO_8859_1), call(url, null));
    }

    /**
     * Pages from the gallery and the camera (they answer as their apps would), each cropped in the cropper's own activity;
     * the pages are merged into one PDF, uploaded with the save.
     */
    @Test
    public void testFormCapturesPagesThroughTheCropper() throws Exception {
        // These extras have no start_index, and this appointment has a single member.
        Object[] prakash = {"ref_nikshay_id", "NK1004", "appointment_id", "5004", "appointment_time", "2025-06-09 12:00:00",
                "visit_no", "3", "from_selection", true};
        ContactTestActivity first = start(ContactTestActivity.class, prakash).get();
        waitFor(() -> text(first, R.id.tvContactName).startsWith("Name: Prakash Patil"));
        first.findViewById(R.id.btnUploadPrescription).performClick();
        choose("Take Photo");
        // A camera request that is cancelled adds no page.
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        first.findViewById(R.id.btnUploadPrescription).performClick();
        choose("Take Photo");
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // This time the camera returns OK but the cropper that follows is cancelled, so still no
        // page is kept.
        shadowOf(first).receiveResult(shadowOf(first).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Finishing here saves without a prescription, so the reopened form below still offers a
        // capture.
        first.findViewById(R.id.btnFinish).performClick();
        waitFor(first::isFinishing);
        ContactTestActivity form = start(ContactTestActivity.class, prakash).get();
        waitFor(() -> text(form, R.id.tvContactName).startsWith("Name: Prakash Patil"));
        assertEquals("a photo not taken or not cropped is not uploaded", "Take Photo / Choose File", text(form, R.id.btnUploadPrescription));
        // Page 1 comes from the gallery and page 2 from the camera. Both go through the cropper
        // and both are counted.
        for (int page = 1; page <= 2; page++) {
            Uri source;
            if (page == 1) {
                form.findViewById(R.id.btnUploadPrescription).performClick();
                choose("Choose from Gallery");
                Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
                assertEquals(Intent.ACTION_PICK, pick.getAction());
                // The gallery's answer is a content URI from the app's own FileProvider, for a
                // JPEG under the external Pictures folder.
                source = FileProvider.getUriForFile(form, form.getPackageName() + ".provider",
                        jpeg(new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "gallery.jpg")));
                shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(source));
            } else {
                // The positive button of the page-captured dialog asks for another page and goes
                // straight to the camera.
                button(AlertDialog.BUTTON_POSITIVE);
                Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
                // EXTRA_OUTPUT is the provider URI that the camera app is expected to write to.
                // The authority check shows that it comes from the app's own provider.
                source = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                assertEquals(form.getPackageName() + ".provider", source.getAuthority());
                // Writes the photo into that URI, as a camera app would, before reporting OK with
                // no data.
                try (OutputStream photo = form.getContentResolver().openOutputStream(source)) {
                    Files.copy(jpeg(new File(form.getCacheDir(), "photo.jpg")).toPath(), photo);
                }
                shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
            }
            // An accepted image, from the gallery or the camera, is passed on to the cropper.
            Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
            // The cropper is built from the exact intent the form started, so it runs with the
            // form's source and options.
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
            CropImageView image = cropper.findViewById(R.id.cropImageView);
            // The cropper loads the image in the background. The whole-image rectangle is set once
            // loading is done.
            waitFor(() -> image.getWholeImageRect() != null);
            assertEquals(source, image.getImageUri());
            shadowOf(cropper).clickMenuItem(R.id.crop_image_menu_crop);
            waitFor(cropper::isFinishing);
            // Returns the cropper's own result code and intent to the form, in the way the
            // platform would deliver them.
            shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
            assertTrue(dialogTexts().contains("Page Captured Successfully"));
        }
        // The label counts the pages kept, here 2.
        assertEquals("Captured 2 Images (Add More?)", text(form, R.id.btnUploadPrescription));
        assertEquals("❌ Clear 2 captured images", text(form, R.id.tvRemovePhoto));
        // The negative button on the last page-captured dialog stops adding pages.
        button(AlertDialog.BUTTON_NEGATIVE);
        form.findViewById(R.id.btnFinish).performClick();
        waitFor(form::isFinishing);
        assertEquals("Saved successfully", toast());

        ContactTestActivity again = start(ContactTestActivity.class, prakash).get();
        waitFor(() -> again.findViewById(R.id.tvViewPrescription).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.tvViewPrescription).performClick();
        String pdf = call(shadowOf(again).getNextStartedActivity().getStringExtra("url"), null);
        // The uploaded file must be one PDF that holds both pages. In the page tree /Type /Pages
        // with /Count 2 means two pages.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Type /Pages") && pdf.contains("/Count 2"));
    }

    @Test
    public void cropScreenWithoutImageSaysSo() {
        // Started with no intent extras, so there is no image to crop.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
        assertEquals("No image found to crop", toast());
        assertTrue(crop.isFinishing());
        // The crop screen finishes with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    // region helpers shared with ReportsTest

    /** Signs in through the stand-in's own calls, as PasswordActivity and OtpActivity do, and keeps what OtpActivity keeps. */
    static void signInAsDoctor() throws Exception {
        // Runs before signIn, so every later getUriForFile uses roots from this test's
        // directories.
        resetFileProvider();
        // Grants the permissions up front, so no permission request interrupts the camera, speech
        // or gallery steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        signIn();
    }

    /** Starts the activity with the extras (name, value pairs), as Android would. */
    static <T extends Activity> ActivityController<T> start(Class<T> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras must come in name/value pairs. With an odd count, reading the value of the last
        // name goes past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            // Integer and Boolean are unboxed, so the extras are stored as int and boolean for
            // getIntExtra and getBooleanExtra. Any other value is cast to String, so another type
            // throws ClassCastException.
            if (v instanceof Integer) intent.putExtra((String) extras[i], (int) (Integer) v);
            else if (v instanceof Boolean) intent.putExtra((String) extras[i], (boolean) (Boolean) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        // setup() takes the activity through create, start, resume and visible before the
        // controller is returned.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * FileProvider keeps its roots in a static cache, which outlives the directories Robolectric makes for each
     * test; a fresh provider with fresh roots stands for the one the phone makes when the app starts. As on a phone, the
     * public folders (Download) lie under the storage root of the provider's external-path.
     */
    static void resetFileProvider() throws Exception {
        // Points the external storage root at the folder that holds the public directories, so
        // files there match the provider's external-path.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider's private static sCache is reached through reflection. Clearing it makes
        // the next getUriForFile build its roots again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Builds a provider from the manifest entry, with its metadata, so it reads the same path
        // configuration the app declares.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider(app.getPackageName() + ".provider", PackageManager.GET_META_DATA));
    }

    /** Answers the form's "Upload PDF File" with a PDF from the phone's Documents, as a document picker would. */
    static byte[] pickPdf(ContactTestActivity form, String text) throws Exception {
        form.findViewById(R.id.btnUploadPrescription).performClick();
        choose("Upload PDF File");
        // The picker's intent is queued both as a started-for-result activity and as a plain
        // started activity. Both queues are drained, and the check shows they hold the same
        // intent.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(pick, shadowOf(form).getNextStartedActivity());
        assertEquals("application/pdf", pick.getType());
        // The file is placed under the app's external Documents folder, which lies inside a root
        // of the provider.
        File file = new File(form.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "picked_" + text + ".pdf");
        // Writes a minimal file from the %PDF header to %%EOF. The text argument makes each pick's
        // bytes different, so the test can tell which one was uploaded.
        byte[] pdf = ("%PDF-1.4\n% " + text + " prescription\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
        Files.write(file.toPath(), pdf);
        Uri uri = FileProvider.getUriForFile(form, form.getPackageName() + ".provider", file);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Returns the bytes written, so the caller can compare them with what the server returns.
        return pdf;
    }

    static File jpeg(File file) throws IOException {
        // Writes a 60×80 RGB JPEG with the JDK's ImageIO. A new BufferedImage is all zeros, so the
        // picture is black.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(60, 80, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Clicks the item with that text in the list of the dialog that is showing. */
    static void choose(String item) {
        // The newest dialog must be an AlertDialog with a list; any other dialog fails on the
        // cast.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their string form, so an adapter of plain strings matches its
            // labels exactly.
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // getChildAt(i) is the view for item i only while the list is scrolled to the top.
                // The item click itself is sent by position.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // If no item has that text, the test fails with the name it looked for.
        throw new AssertionError("no item " + item);
    }

    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the work the click posted to the main looper, such as closing the dialog, before
        // the test goes on.
        ShadowLooper.idleMainLooper();
    }

    static List<String> dialogTexts() {
        // Reads the texts of the newest dialog's window, for messages that are shown outside the
        // activity's own views.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The texts of the shown text views, in screen order. */
    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Only visible TextViews are read, because all() skips any subtree that is not VISIBLE.
        for (View v : all(root, v -> v instanceof TextView)) out.add(((TextView) v).getText().toString());
        return out;
    }

    static View withText(Activity a, String text) {
        List<View> found = all(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
        assertFalse("no view with text " + text, found.isEmpty());
        // If several views have the text, the first in tree order is returned.
        return found.get(0);
    }

    /**
     * Walks the tree depth first, each parent before its children, so the results come in layout
     * order.
     */
    static List<View> all(View v, java.util.function.Predicate<View> keep) {
        List<View> out = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with its whole subtree, so nothing inside
        // a hidden container is ever matched.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (keep.test(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), keep));
        }
        return out;
    }

    static View ancestor(View v, Class<?> type) {
        while (!type.isInstance(v)) v = (View) v.getParent();
        return v;
    }
    // endregion
}
