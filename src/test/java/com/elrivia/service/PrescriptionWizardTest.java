/*
 * Drives the saved prescription list and the wizard screens (diagnosis, medicines, lab tests,
 * instruction, follow-up, review) the way a user would, through Robolectric. Every test signs in
 * first, builds PrescriptionActivity with a string "from_chat" flag and optional ReviewData, and
 * waits for the list adapter. It then moves forward by clicking btn_next and taking the next
 * started screen with the inherited next helper. Each step's input travels forward to the review,
 * where Done either saves the prescription and reopens the list, or, in chat mode, writes a PDF
 * and finishes the list with RESULT_OK. Assertions depend on the saved prescriptions the server
 * returns, such as the first two rows.
 */
package com.elrivia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.db.DatabaseHelper;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.modal.perscreption.Medicine;
import com.elrivia.service.modal.perscreption.ReviewData;
import com.elrivia.service.ui.home.PrescriptionActivity;
import com.elrivia.service.ui.perscreption.DiagnosisActivity;
import com.elrivia.service.ui.perscreption.FollowUpActivity;
import com.elrivia.service.ui.perscreption.InstructionActivity;
import com.elrivia.service.ui.perscreption.MedicineActivity;
import com.elrivia.service.ui.perscreption.ReviewActivity;
import com.elrivia.service.ui.perscreption.TestActivity;
import com.elrivia.service.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved prescriptions (PrescriptionActivity) and the six-step wizard, against the stand-in. Windows
 * are shown as on a device (native graphics), so the brand-name drop-down opens and the review is drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrescriptionWizardTest extends StandInTest {

    /**
     * Runs before every test, so each one starts from a signed-in state.
     */
    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    /**
     * Runs the list screen through create, start and resume with the given extras. "from_chat" is
     * the string "true" or "false", not a boolean, and review_data is added only when the argument
     * is non-null. The method returns only once the adapter exists, so callers can read it without
     * a null check.
     */
    private static PrescriptionActivity prescriptions(String fromChat, ReviewData reviewData) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrescriptionActivity.class).putExtra("from_chat", fromChat);
        if (reviewData != null) intent.putExtra("review_data", reviewData);
        PrescriptionActivity activity = Robolectric.buildActivity(PrescriptionActivity.class, intent).setup().get();
        // waitFor polls until the condition holds; without it, getAdapter() in the caller could
        // still be null.
        waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    /**
     * The same view id is looked up on PrescriptionActivity, MedicineActivity and TestActivity, so
     * this one helper serves the prescription, medicine and lab test lists.
     */
    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.fragment_player_list_rvList);
    }

    /**
     * Reads each row's diagnosis in adapter order. It is called inside waitFor, so it must return
     * an empty list rather than throw while no reply has arrived.
     */
    private static List<String> diagnoses(PrescriptionActivity activity) {
        List<String> out = new ArrayList<>();
        // The list gets its adapter with the first reply; until then it shows nothing.
        if (list(activity).getAdapter() == null) return out;
        // row comes from the base class and gives the view bound at position i; the adapter is
        // looked up again on every pass.
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) out.add(text(row(list(activity), i), R.id.txt_diagnosis));
        return out;
    }

    /**
     * setText fires the field's TextWatchers like typing would, but sends no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns whatever setError put on the field, or null when it has none. The root can be an
     * activity decor view or a dialog decor view.
     */
    private static CharSequence error(View root, int id) {
        return ((EditText) root.findViewById(id)).getError();
    }

    /** The medicine dialog after a click, with the window focus a shown dialog has on a device. */
    private static Dialog medicineDialog(View opener) throws InterruptedException {
        // getLatestDialog below returns the most recently shown dialog, so the click has to come
        // first.
        opener.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The decor view has a view root only once the dialog is attached to a window.
        waitFor(() -> dialog.getWindow().getDecorView().getViewRootImpl() != null);
        // AutoCompleteTextView shows its filtered drop-down only when it has window focus, so
        // focus is given by hand. Without this step, isPopupShowing never becomes true.
        Shadow.<ShadowViewRootImpl>extract(dialog.getWindow().getDecorView().getViewRootImpl()).callWindowFocusChanged(true);
        waitFor(() -> dialog.getWindow().getDecorView().hasWindowFocus());
        return dialog;
    }

    /** Taps the row of the suggestion drop-down. */
    private static void pick(AutoCompleteTextView field, int position) {
        // mPopup is AutoCompleteTextView's private ListPopupWindow, read by reflection because no
        // public getter exposes its ListView.
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        // A real row view is built for the position so the item-click listener receives a view, as
        // it would from a tap. The position is also passed as the id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    @Test
    public void savedPrescriptionsListMedicinesAndLabTestsAndARowOpensForEditing() throws Exception {
        // "false" keeps the chat-only header and doctor block hidden on later screens.
        PrescriptionActivity activity = prescriptions("false", null);
        // Position 1 is the row under test, so the wait needs at least two rows.
        waitFor(() -> list(activity).getAdapter().getItemCount() >= 2);
        View second = row(list(activity), 1);
        assertEquals("TB preventive therapy", text(second, R.id.txt_diagnosis));
        assertEquals("Medicines : Isoniazid", text(second, R.id.txt_medicines));
        // This prescription has no lab tests, so the row hides that line instead of showing an
        // empty label.
        assertEquals(View.GONE, second.findViewById(R.id.txt_lab_test).getVisibility());

        // Tapping a row opens the diagnosis step with the whole prescription passed in the
        // "MyClass" extra.
        second.performClick();
        DiagnosisActivity diagnosis = next(activity, DiagnosisActivity.class);
        MainPrescription opened = (MainPrescription) diagnosis.getIntent().getSerializableExtra("MyClass");
        assertEquals("2", opened.M_ID);
        assertEquals("Tab", opened.array_medicine.get(0).med_issyrup);
        assertEquals("TB preventive therapy", ((EditText) diagnosis.findViewById(R.id.et_diagnosis)).getText().toString());
        // The saved drugs text selects the Yes radio and makes et_drugs visible, filled with that
        // text.
        assertTrue(((RadioButton) diagnosis.findViewById(R.id.rdYes)).isChecked());
        assertEquals(View.VISIBLE, diagnosis.findViewById(R.id.et_drugs).getVisibility());
        assertEquals("Sulfa drugs", ((EditText) diagnosis.findViewById(R.id.et_drugs)).getText().toString());
    }

    @Test
    public void wizardAddsANewPrescriptionThatTheListShows() throws Exception {
        PrescriptionActivity home = prescriptions("false", null);
        // card_add_medicine starts a new, empty prescription.
        home.findViewById(R.id.card_add_medicine).performClick();
        DiagnosisActivity diagnosis = next(home, DiagnosisActivity.class);
        assertEquals(View.GONE, diagnosis.findViewById(R.id.card_header).getVisibility());
        View root = diagnosis.getWindow().getDecorView();
        // Validation stops at the first empty field on each click: diagnosis, then description,
        // then drugs, and drugs only after Yes is chosen.
        diagnosis.findViewById(R.id.btn_next).performClick();
        assertEquals(diagnosis.getString(R.string.enter_diagnosis), error(root, R.id.et_diagnosis));
        type(diagnosis, R.id.et_diagnosis, "Latent TB infection");
        diagnosis.findViewById(R.id.btn_next).performClick();
        assertEquals(diagnosis.getString(R.string.enter_description), error(root, R.id.et_description));
        type(diagnosis, R.id.et_description, "Household contact");
        diagnosis.findViewById(R.id.rdYes).performClick();
        assertEquals(View.VISIBLE, diagnosis.findViewById(R.id.et_drugs).getVisibility());
        diagnosis.findViewById(R.id.btn_next).performClick();
        // The drugs field reuses the enter_description message rather than a message of its own.
        assertEquals(diagnosis.getString(R.string.enter_description), error(root, R.id.et_drugs));
        type(diagnosis, R.id.et_drugs, "Penicillin");
        diagnosis.findViewById(R.id.btn_next).performClick();
        MedicineActivity medicine = next(diagnosis, MedicineActivity.class);

        // Add with a brand-name suggestion from the stand-in; the dialog's messages come in order.
        Dialog dialog = medicineDialog(medicine.findViewById(R.id.card_add_medicine));
        View form = dialog.getWindow().getDecorView();
        // Checks in order: the brand name first, then the days, and the composition only for a
        // brand typed without a suggestion.
        form.findViewById(R.id.btn_add).performClick();
        assertEquals("Enter Brand Name", error(form, R.id.et_medicine));
        AutoCompleteTextView brand = form.findViewById(R.id.et_medicine);
        // The field must be focused for typing to start filtering, which runs asynchronously;
        // hence the wait on isPopupShowing below.
        brand.requestFocus();
        brand.setText("rifa");
        waitFor(brand::isPopupShowing);
        // Item 1 of the suggestions for "rifa" is expected to be this brand; picking it fills
        // et_instruction with its composition.
        assertEquals("Rifampicin 600", brand.getAdapter().getItem(1));
        pick(brand, 1);
        assertEquals("Rifampicin 600 mg", ((EditText) form.findViewById(R.id.et_instruction)).getText().toString());
        form.findViewById(R.id.btn_add).performClick();
        assertEquals("Enter number of days or week", error(form, R.id.et_noofdays));
        ((EditText) form.findViewById(R.id.et_noofdays)).setText("30");
        form.findViewById(R.id.btn_add).performClick();
        // A valid add dismisses the dialog and appends a row. Form "Tab" is the default when no
        // type radio is chosen.
        assertFalse(dialog.isShowing());
        RecyclerView medicines = list(medicine);
        assertEquals("1. Rifampicin 600 (Tab)", text(row(medicines, 0), R.id.txt_medicine_name));

        // Edit it into a syrup; add a typed brand, then delete it.
        form = medicineDialog(row(medicines, 0).findViewById(R.id.img_edit)).getWindow().getDecorView();
        // Opening from a row's edit icon reuses the same dialog with the button relabelled Save,
        // and saving replaces that row.
        assertEquals("Save", ((TextView) form.findViewById(R.id.btn_add)).getText().toString());
        form.findViewById(R.id.radio_syrp).performClick();
        ((EditText) form.findViewById(R.id.et_typesyrp)).setText("10 ml");
        form.findViewById(R.id.btn_add).performClick();
        assertEquals("1. Rifampicin 600 (Syrup 10 ml)", text(row(medicines, 0), R.id.txt_medicine_name));
        form = medicineDialog(medicine.findViewById(R.id.card_add_medicine)).getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.et_medicine)).setText("Pyridoxine 10");
        form.findViewById(R.id.btn_add).performClick();
        assertEquals("Enter Composition", error(form, R.id.et_instruction));
        ((EditText) form.findViewById(R.id.et_instruction)).setText("Pyridoxine 10 mg");
        ((EditText) form.findViewById(R.id.et_noofdays)).setText("6");
        form.findViewById(R.id.btn_add).performClick();
        assertEquals(2, medicines.getAdapter().getItemCount());
        row(medicines, 1).findViewById(R.id.img_delete).performClick();
        assertEquals(1, medicines.getAdapter().getItemCount());
        List<String> stored = new ArrayList<>();
        // Reads the local medicine table directly. Both brands stay stored even after the second
        // row is removed from the list, and they are in the order they were added.
        for (Medicine m : new DatabaseHelper(medicine).getAllDataMedicine()) stored.add(m.MEDICINE_C_NAME + " / " + m.MEDICINE_C_COM);
        assertEquals(List.of("Rifampicin 600 / Rifampicin 600 mg", "Pyridoxine 10 / Pyridoxine 10 mg"), stored);

        // Lab tests: an empty name, two added and one removed; Back drops them, and the names come back as suggestions.
        medicine.findViewById(R.id.btn_next).performClick();
        TestActivity tests = next(medicine, TestActivity.class);
        // An empty lab test name adds no row and only shows a toast.
        tests.findViewById(R.id.btn_add).performClick();
        assertEquals("Add Lab Test", toast());
        for (String name : new String[]{"CBC", "LFT"}) {
            type(tests, R.id.et_add_lab_test, name);
            tests.findViewById(R.id.btn_add).performClick();
        }
        // After the first row is deleted, numbering restarts, so LFT becomes "1.".
        row(list(tests), 0).findViewById(R.id.img_delete).performClick();
        assertEquals("1. LFT", text(row(list(tests), 0), R.id.txt_test_name));
        // Back drops the lab tests entered on this step. Coming forward again gives an empty list,
        // while both names remain as suggestions (2 entries).
        tests.findViewById(R.id.btn_back).performClick();
        medicine.findViewById(R.id.btn_next).performClick();
        tests = next(medicine, TestActivity.class);
        AutoCompleteTextView labName = tests.findViewById(R.id.et_add_lab_test);
        assertEquals(2, labName.getAdapter().getCount());
        assertEquals(0, list(tests).getAdapter().getItemCount());
        type(tests, R.id.et_add_lab_test, "Chest X-ray");
        tests.findViewById(R.id.btn_add).performClick();
        tests.findViewById(R.id.btn_next).performClick();

        InstructionActivity instruction = next(tests, InstructionActivity.class);
        type(instruction, R.id.et_special_instruction, "Take on an empty stomach");
        instruction.findViewById(R.id.btn_next).performClick();

        // Follow-up: "Type YourSelf" needs text; a preset is taken as it is.
        FollowUpActivity followUp = next(instruction, FollowUpActivity.class);
        Spinner presets = followUp.findViewById(R.id.spr_follow_up);
        assertEquals("Type YourSelf", presets.getAdapter().getItem(8));
        // Spinner selection callbacks arrive later, so the wait confirms that item 8 made
        // et_typeData visible before Next is tried.
        presets.setSelection(8);
        waitFor(() -> followUp.findViewById(R.id.et_typeData).getVisibility() == View.VISIBLE);
        followUp.findViewById(R.id.btn_next).performClick();
        assertEquals("Please enter follow up instruction", error(followUp.getWindow().getDecorView(), R.id.et_typeData));
        // Preset 4 hides the text field and is used as is; the review shows it as "10 days".
        presets.setSelection(4);
        waitFor(() -> followUp.findViewById(R.id.et_typeData).getVisibility() == View.GONE);
        followUp.findViewById(R.id.btn_next).performClick();

        ReviewActivity review = next(followUp, ReviewActivity.class);
        // The doctor block is shown only for a chat start.
        assertEquals(View.GONE, review.findViewById(R.id.li_doctor).getVisibility());
        // With Yes chosen, the drugs line reads "Yes (" + drugs + ")".
        assertEquals("Yes (Penicillin)", ((TextView) review.findViewById(R.id.txt_drugs)).getText().toString());
        assertEquals("1. Rifampicin 600 (Syrup 10 ml)", text(row(review.findViewById(R.id.list_medicine), 0), R.id.txt_medicine_name));
        assertEquals("1. Chest X-ray", text(row(review.findViewById(R.id.list_lab), 0), R.id.txt_test_name));
        assertEquals("Take on an empty stomach", ((TextView) review.findViewById(R.id.str_special_instruction)).getText().toString());
        assertEquals("10 days", ((TextView) review.findViewById(R.id.txt_follow_up)).getText().toString());
        review.findViewById(R.id.btn_done).performClick();
        // Done saves the prescription, shows a "success" toast and reopens the list, which reloads
        // until the new diagnosis appears.
        assertEquals("success", newToast("Add Lab Test"));
        PrescriptionActivity saved = next(review, PrescriptionActivity.class);
        waitFor(() -> diagnoses(saved).contains("Latent TB infection"));
    }

    @Test
    public void wizardSavesAnOpenedPrescriptionInPlace() throws Exception {
        PrescriptionActivity home = prescriptions("false", null);
        waitFor(() -> list(home).getAdapter().getItemCount() >= 2);
        // The row count before the edit, so the test can prove that saving replaced the row rather
        // than adding one.
        int before = list(home).getAdapter().getItemCount();
        assertEquals("Medicines : Rifampicin", text(row(list(home), 0), R.id.txt_medicines));
        assertEquals("Lab Tests : LFT,Sputum smear", text(row(list(home), 0), R.id.txt_lab_test));
        row(list(home), 0).performClick();
        DiagnosisActivity diagnosis = next(home, DiagnosisActivity.class);
        type(diagnosis, R.id.et_diagnosis, "Pulmonary tuberculosis, relapse");
        diagnosis.findViewById(R.id.btn_next).performClick();
        MedicineActivity medicine = next(diagnosis, MedicineActivity.class);
        // Saved medicines come back already numbered and show their stored form.
        assertEquals("1. Rifampicin (Cap)", text(row(list(medicine), 0), R.id.txt_medicine_name));
        medicine.findViewById(R.id.btn_next).performClick();
        TestActivity tests = next(medicine, TestActivity.class);
        // Each delete shifts the remaining test up to position 0, so deleting row 0 twice clears
        // both tests.
        row(list(tests), 0).findViewById(R.id.img_delete).performClick();
        row(list(tests), 0).findViewById(R.id.img_delete).performClick();
        tests.findViewById(R.id.btn_next).performClick();
        InstructionActivity instruction = next(tests, InstructionActivity.class);
        assertEquals("Take medicines on an empty stomach", ((EditText) instruction.findViewById(R.id.et_special_instruction)).getText().toString());
        // Clearing the instruction is allowed; the review then hides that section.
        type(instruction, R.id.et_special_instruction, "");
        instruction.findViewById(R.id.btn_next).performClick();
        FollowUpActivity followUp = next(instruction, FollowUpActivity.class);
        // The saved follow-up text is loaded into et_typeData for editing.
        assertEquals("After 2 weeks", ((EditText) followUp.findViewById(R.id.et_typeData)).getText().toString());
        followUp.findViewById(R.id.btn_next).performClick();

        ReviewActivity review = next(followUp, ReviewActivity.class);
        assertEquals(View.GONE, review.findViewById(R.id.txt_lab_test).getVisibility());
        // Drugs were not set to Yes, so the review shows "No" with no bracketed text.
        assertEquals("No", ((TextView) review.findViewById(R.id.txt_drugs)).getText().toString());
        assertEquals(View.GONE, review.findViewById(R.id.str_special_instruction).getVisibility());
        review.findViewById(R.id.btn_done).performClick();
        PrescriptionActivity saved = next(review, PrescriptionActivity.class);
        waitFor(() -> diagnoses(saved).contains("Pulmonary tuberculosis, relapse"));
        // The same count shows an update in place. The edited prescription stays at position 0,
        // now without lab tests.
        assertEquals(before, list(saved).getAdapter().getItemCount());
        assertEquals(View.GONE, row(list(saved), 0).findViewById(R.id.txt_lab_test).getVisibility());
    }

    @Test
    public void chatStartShowsDoctorAndPatientAndHandsBackThePdfOfTheReview() throws Exception {
        ReviewData data = new ReviewData();
        data.doctor_name = "Dr. Asha Rao";
        data.pat_name = "Ramesh Kumar";
        data.pat_age = "45";
        // The sex code "1" is expected to be shown as "Female" on both the diagnosis header and
        // the review.
        data.pat_sex = "1";
        data.pat_serial_number = "12";
        // "true" turns on chat mode, which shows the patient header and changes Done into PDF
        // output.
        PrescriptionActivity home = prescriptions("true", data);
        home.findViewById(R.id.card_add_medicine).performClick();
        DiagnosisActivity diagnosis = next(home, DiagnosisActivity.class);
        assertEquals(View.VISIBLE, diagnosis.findViewById(R.id.card_header).getVisibility());
        assertEquals("Female", ((TextView) diagnosis.findViewById(R.id.txt_sex)).getText().toString());
        type(diagnosis, R.id.et_diagnosis, "Pulmonary TB");
        type(diagnosis, R.id.et_description, "New case");
        diagnosis.findViewById(R.id.btn_next).performClick();
        MedicineActivity medicine = next(diagnosis, MedicineActivity.class);
        View form = medicineDialog(medicine.findViewById(R.id.card_add_medicine)).getWindow().getDecorView();
        assertEquals("Ramesh Kumar", ((TextView) form.findViewById(R.id.txt_name)).getText().toString());
        // Cancel closes the dialog without adding a medicine.
        form.findViewById(R.id.btn_cancel).performClick();
        Activity step = medicine;
        // The three middle steps are left empty; none of them blocks Next.
        for (Class<? extends Activity> type : List.of(TestActivity.class, InstructionActivity.class, FollowUpActivity.class)) {
            step.findViewById(R.id.btn_next).performClick();
            step = next(step, type);
        }
        step.findViewById(R.id.btn_next).performClick();
        ReviewActivity review = next(step, ReviewActivity.class);
        assertEquals("Dr. Asha Rao", ((TextView) review.findViewById(R.id.txt_doctor_name)).getText().toString());
        assertEquals("12", ((TextView) review.findViewById(R.id.txt_serial_no)).getText().toString());
        assertEquals("Female", ((TextView) review.findViewById(R.id.txt_sex)).getText().toString());
        // Empty sections are hidden on the review rather than shown blank.
        assertEquals(View.GONE, review.findViewById(R.id.txt_medicines).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.str_special_instruction).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.txt_follow_up).getVisibility());

        // In chat mode Done writes a PDF instead of saving, toasts when it is created, then
        // finishes the list screen with RESULT_OK.
        review.findViewById(R.id.btn_done).performClick();
        waitFor(() -> "PDF of Scroll is created!!!".equals(toast()));
        PrescriptionActivity closing = next(review, PrescriptionActivity.class);
        assertTrue(closing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(closing).getResultCode());
        // Utils.file_name holds the PDF's path; every PDF file starts with the bytes "%PDF".
        byte[] pdf = Files.readAllBytes(new File(Utils.file_name).toPath());
        assertEquals("%PDF", new String(pdf, 0, 4));
    }
}
