/*
 * Exercises the report screens: the history of previous reports, the report viewer, the household
 * contacts summary and the final submit review. Each test signs in as a doctor, then opens a
 * screen with ContactsTest.start, passing extras as key, value pairs, and waits for the server
 * data to show as texts. Links are checked through the intents they start: open clicks a view and
 * requires a ReportViewerActivity, and reports reads its "report_list" extra. Submitting is
 * allowed only when each member has files for the visit, and a successful submit leads to
 * MainActivity.
 */
package com.elrivia.service;

import static com.elrivia.service.ContactsTest.all;
import static com.elrivia.service.ContactsTest.ancestor;
import static com.elrivia.service.ContactsTest.dialogTexts;
import static com.elrivia.service.ContactsTest.start;
import static com.elrivia.service.ContactsTest.texts;
import static com.elrivia.service.ContactsTest.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;

import androidx.cardview.widget.CardView;

import com.elrivia.service.modal.ReportData;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The report jobs: previous reports, the report viewer, the contacts summary and the final review. */
public class ReportsTest extends StandInTest {

    /**
     * Extras for visit 1 of household NK1003, in key, value order. Two screens in one test share
     * them so both load the same visit.
     */
    static final Object[] NK1003_VISIT1 = {"ref_nikshay_id", "NK1003", "appointment_id", "5000", "appointment_time",
            "2025-05-12 10:00:00", "visit_no", "1", "index_name", "Arjun Singh",
            "index_info", "2025-05-12 10:00:00 Patient Age : 52 Gender : Male"};

    @Before
    public void signInFirst() throws Exception {
        // Reuses the doctor sign-in of ContactsTest, so the doctor endpoints answer.
        ContactsTest.signInAsDoctor();
    }

    @Test
    public void historyFocusesTheMemberAndOpensItsFiles() throws Exception {
        // focus_pid picks the member whose card is highlighted in the history.
        ReportHistoryActivity history = start(ReportHistoryActivity.class, "ref_nikshay_id", "NK1003", "appointment_id", "5003",
                "appointment_time", "2025-06-09 09:45:00", "focus_pid", "7002").get();
        // Waiting for the last member ensures every card, including the focused one, is drawn.
        waitFor(() -> texts(history).contains("3. Baldev Singh (78 Yrs / Male) [PID: 7003]"));
        CardView focused = (CardView) ancestor(withText(history, "2. Rohan Singh (16 Yrs / Male) [PID: 7002]"), CardView.class);
        // Only the focused member's card gets this background colour.
        assertEquals(0xFFE8F0FE, focused.getCardBackgroundColor().getDefaultColor());
        Intent viewer = open(history, withText(history, "Physical Prescription"));
        // The tapped report is the first of the list the viewer receives.
        assertEquals(0, viewer.getIntExtra("index", -1));
        List<ReportData> reports = reports(viewer);
        assertEquals("https://reports.example/patient_prescription/Prescription_NK1003_1715500000000.pdf", reports.get(0).url);
        assertEquals("Contact: Kavita Singh (48 Yrs / Female) [PID: 7001]", reports.get(0).contactInfo);
        // The list spans the reports of all members, not just the tapped one.
        assertEquals(5, reports.size());
        // Each report URL must answer through call; the URL is the failure message.
        for (ReportData r : reports) assertNotNull(r.url, call(r.url, null));
    }

    @Test
    public void viewerStepsThroughReportsAndContacts() throws Exception {
        ReportHistoryActivity history = start(ReportHistoryActivity.class, "ref_nikshay_id", "NK1003",
                "appointment_time", "2025-06-09 09:45:00").get();
        waitFor(() -> texts(history).contains("Physical Prescription"));
        withText(history, "Physical Prescription").performClick();
        ReportViewerActivity viewer = next(history, ReportViewerActivity.class);
        WebView web = viewer.findViewById(R.id.webview);
        // PDFs are loaded through an embedded document viewer, with the file URL encoded and
        // appended.
        assertEquals("https://docs.google.com/viewer?embedded=true&url="
                + Uri.encode("https://reports.example/patient_prescription/Prescription_NK1003_1715500000000.pdf"), shadowOf(web).getLastLoadedUrl());
        assertEquals("Contact : Kavita Singh (48 Yrs/Female) [PID: 7001]", text(viewer, R.id.tvContactInfo));
        assertEquals("Uploaded on: 12/05/2025", text(viewer, R.id.tvUploadInfo));
        // On the first report the Previous button reads Exit.
        assertEquals("Exit", text(viewer, R.id.btnPrevReport));
        while (text(viewer, R.id.btnNextReport).equals("Next Report")) viewer.findViewById(R.id.btnNextReport).performClick();
        assertEquals("Next Contact", text(viewer, R.id.btnNextReport));
        // Moving to the next contact shows a dialog naming the new member, and Previous turns into
        // Previous Contact.
        viewer.findViewById(R.id.btnNextReport).performClick();
        assertTrue(dialogTexts().containsAll(List.of("Contact Changed",
                "You are now reviewing reports for:\n\nBaldev Singh (78 Yrs / Male) [PID: 7003]", "Continue")));
        assertEquals("Previous Contact", text(viewer, R.id.btnPrevReport));
        // Next on the last report of the last contact closes the viewer.
        viewer.findViewById(R.id.btnNextReport).performClick();
        assertTrue(viewer.isFinishing());

        String image = "https://reports.example/patientreport/7001_chest_xray.jpg";
        // Opened with a single image URL rather than a list, the viewer wraps the image in HTML
        // loaded with that URL as base. With nothing to step to, Next reads Exit.
        ReportViewerActivity one = start(ReportViewerActivity.class, "url", image, "contact_info", "Contact: Kavita Singh",
                "test_info", "Test Name: Chest X-ray Image").get();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) one.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        assertEquals(image, page.baseUrl);
        assertTrue(page.data, page.data.contains("<img src=\"" + image + "\""));
        assertEquals("Exit", text(one, R.id.btnNextReport));
    }

    @Test
    public void summaryOfAHouseholdWithoutMembersSubmits() throws Exception {
        ContactTestActivity form = start(ContactTestActivity.class, "ref_nikshay_id", "NK1002", "appointment_id", "5002",
                "appointment_time", "2025-06-10 11:15:00", "visit_no", "2", "index_name", "Sunita Devi",
                "index_info", "2025-06-10 11:15:00 Patient Age : 38 Gender : Female").get();
        // A household with no members shows this line instead of a contact form.
        waitFor(() -> text(form, R.id.tvContactName).equals("No household contacts registered."));
        form.findViewById(R.id.btnFinish).performClick();
        MemberSummaryActivity summary = next(form, MemberSummaryActivity.class);
        waitFor(() -> texts(summary).contains("Contacts Summary (Visit No. 2)"));
        assertTrue(texts(summary).contains("Index Case: Sunita Devi (38 / Female)"));
        // With no members there are no files to require, so submit stays enabled and no warning
        // shows.
        assertTrue(summary.findViewById(R.id.btnFinalSubmit).isEnabled());
        assertEquals(View.GONE, summary.findViewById(R.id.tvWarning).getVisibility());
        summary.findViewById(R.id.btnFinalSubmit).performClick();
        assertEquals("All records submitted successfully", newToast(null));
        Intent home = shadowOf(summary).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // After a submit, the home screen is asked to show the approved list.
        assertTrue(home.getBooleanExtra("showApproved", false));
        // Confirms through the server that the visit now appears among completed prescriptions.
        assertTrue(call("https://api.service.example/api/doctorapi.php?action=completed_prescription_list&user_id=101", null)
                .contains("\"Patient_ID\":\"NK1002\""));
    }

    @Test
    public void mandatoryVisitWithAMemberWithoutFilesBlocksSubmit() throws Exception {
        String warning = "Final Submission disabled. Each contact must have at least one prescription/report for Visit 1";
        MemberSummaryActivity summary = start(MemberSummaryActivity.class, NK1003_VISIT1).get();
        waitFor(() -> texts(summary).contains("Chest X-ray Report"));
        // A member without any file on visit 1 disables submit and shows the warning.
        assertFalse(summary.findViewById(R.id.btnFinalSubmit).isEnabled());
        assertEquals(warning, text(summary, R.id.tvWarning));
        // The download icon of a prescription that has its own report opens that report.
        View icon = all(ancestor(withText(summary, "Physical Prescription"), TableRow.class), v -> v.getClass() == ImageView.class).get(0);
        Intent viewer = open(summary, icon);
        assertEquals("https://reports.example/patientreport/7001_prescription_report.pdf",
                reports(viewer).get(viewer.getIntExtra("index", -1)).url);

        // The final review applies the same rule to the same visit.
        FinalSubmitActivity review = start(FinalSubmitActivity.class, NK1003_VISIT1).get();
        waitFor(() -> texts(review).contains("TST"));
        assertFalse(review.findViewById(R.id.btnFinalSubmit).isEnabled());
        assertEquals(warning, text(review, R.id.tvWarning));
    }

    @Test
    public void finalReviewEditsAMemberAndSubmits() throws Exception {
        // The controller is kept so the screen can be paused and resumed after the edit.
        ActivityController<FinalSubmitActivity> control = start(FinalSubmitActivity.class, "ref_nikshay_id", "NK1004",
                "appointment_id", "5004", "appointment_time", "2025-06-09 12:00:00", "visit_no", "3",
                "index_name", "Meena Patil", "index_info", "2025-06-09 12:00:00 Patient Age : 29 Gender : Female");
        FinalSubmitActivity review = control.get();
        waitFor(() -> texts(review).contains("Prakash Patil (33 Yrs / Male) [PID: 7006]"));
        assertTrue(texts(review).containsAll(List.of("Test Summary : Contact (Visit No. 3)", "Index Case: Meena Patil (29 / Female)", "CBC")));
        assertTrue(review.findViewById(R.id.btnFinalSubmit).isEnabled());
        // Download writes the household PDF to Downloads and opens it through a content URI from
        // the app's file provider.
        shadowOf(review).clickMenuItem(R.id.action_download);
        assertEquals("Household Summary PDF Downloaded", toast());
        Intent pdf = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content://" + review.getPackageName() + ".provider/downloads/Household_Summary_NK1004.pdf", pdf.getData().toString());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Household_Summary_NK1004.pdf");
        // The bytes read through the content resolver match the file in Downloads, and they start
        // as a PDF.
        try (InputStream in = review.getContentResolver().openInputStream(pdf.getData())) {
            byte[] bytes = in.readAllBytes();
            assertArrayEquals(Files.readAllBytes(file.toPath()), bytes);
            assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
        withText(review, "Previous reports").performClick();
        Intent reports = shadowOf(review).getNextStartedActivity();
        assertEquals(ReportHistoryActivity.class.getName(), reports.getComponent().getClassName());
        // Previous reports opens the history focused on this member.
        assertEquals("7006", reports.getStringExtra("focus_pid"));

        // The first ImageButton on the screen is the member's edit button; it opens the contact
        // form in edit mode.
        all(review.getWindow().getDecorView(), v -> v.getClass() == ImageButton.class)
                .get(0).performClick();
        ContactTestActivity form = next(review, ContactTestActivity.class);
        waitFor(() -> text(form, R.id.tvContactName).startsWith("Name: Prakash Patil"));
        assertEquals("Save & Return", text(form, R.id.btnFinish));
        // Attaches a PDF so the member gains a new file before Save & Return.
        ContactsTest.pickPdf(form, "review");
        form.findViewById(R.id.btnFinish).performClick();
        waitFor(form::isFinishing);

        // Pausing and resuming makes the review reload, which brings in the file just added.
        control.pause().resume();
        waitFor(() -> texts(review).contains("Physical Prescription"));
        List<ReportData> files = reports(open(review, withText(review, "Physical Prescription")));
        // The new file comes second among this member's reports, and it must be served like the
        // others.
        assertEquals("https://app-server.example/patientreport/7006_cbc.pdf", files.get(1).url);
        for (ReportData r : files) assertNotNull(r.url, call(r.url, null));

        // Submit shows a toast and opens MainActivity on tab position 1 with both lists loaded.
        review.findViewById(R.id.btnFinalSubmit).performClick();
        MainActivity home = next(review, MainActivity.class);
        assertEquals("All records submitted successfully", toast());
        waitFor(() -> texts(home).contains("Approved Appointments") && texts(home).contains("Household Contacts"));
        assertEquals(1, ((TabLayout) home.findViewById(R.id.fragment_home_tlHome)).getSelectedTabPosition());
    }

    /** Clicks the link and returns the viewer it starts. */
    private static Intent open(Activity screen, View link) {
        link.performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReportViewerActivity.class.getName(), viewer.getComponent().getClassName());
        return viewer;
    }

    /**
     * Intent extras are untyped Serializable values, hence the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static List<ReportData> reports(Intent viewer) {
        return (List<ReportData>) viewer.getSerializableExtra("report_list");
    }
}
