/*
 * Shows the test and report history of one index case's contacts, one card per member, each
 * holding a table of tests. onCreate reads the intent extras and calls fetchSummaryData. That
 * method requests the household members asynchronously and, on success, hands them to
 * populateTable, which rebuilds the screen. Each visit in a member's history goes through
 * addMemberVisitRowsToTable and createSummaryRow. Every viewable file becomes a ReportData
 * appended to allReports, and its click listener keeps that list position so launchViewer can open
 * ReportViewerActivity at the right report.
 */
package com.elrivia.service;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.MemberModel;
import com.elrivia.service.modal.ReportData;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportHistoryActivity extends AppCompatActivity {
    private LinearLayout llSummaryContainer;
    private Dialog mProgressDialog;
    private String refNikshayId;
    private String appointmentTime;
    private String focusPid;
    private String indexName;
    private String indexInfo;
    private ScrollView svSummary;
    /**
     * Shared list filled while rows are built; click listeners capture positions in it, so it must
     * only be cleared together with rebuilding the rows that point into it.
     */
    private ArrayList<ReportData> allReports = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_history);
        refNikshayId = getIntent().getStringExtra("ref_nikshay_id");
        // Trimmed so surrounding whitespace from the caller is not sent with the request.
        if (refNikshayId != null) refNikshayId = refNikshayId.trim();
        appointmentTime = getIntent().getStringExtra("appointment_time");
        focusPid = getIntent().getStringExtra("focus_pid");
        indexName = getIntent().getStringExtra("index_name");
        indexInfo = getIntent().getStringExtra("index_info");
        llSummaryContainer = findViewById(R.id.llSummaryContainer);
        svSummary = findViewById(R.id.svSummary);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Back");
        }
        // Runs after the views are bound, because the response callback writes into
        // llSummaryContainer.
        fetchSummaryData();
    }

    private void fetchSummaryData() {
        // The dialog is shown before the request and dismissed in both callbacks, so it closes
        // whether the call succeeds, fails or errors.
        mProgressDialog = Utils.callTransparentDialog(this);
        String token = AppSettings.getInstance(this).getToken();
        // Arguments go in the order token, refNikshayId, appointmentTime; Retrofit on Android
        // delivers these callbacks on the main thread, so they may touch views directly.
        RestClient.getService().getHouseholdMembers(token, refNikshayId, appointmentTime).enqueue(new Callback<List<MemberModel>>() {
            @Override
            public void onResponse(Call<List<MemberModel>> call, Response<List<MemberModel>> response) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                // A non-2xx response or an empty body only shows a toast; the container keeps
                // whatever it showed before.
                if (response.isSuccessful() && response.body() != null) {
                    populateTable(response.body());
                } else {
                    Toast.makeText(ReportHistoryActivity.this, "Failed to fetch contact history", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<MemberModel>> call, Throwable t) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                Toast.makeText(ReportHistoryActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void populateTable(List<MemberModel> members) {
        // Both the views and allReports are reset, so a repeated call neither duplicates cards nor
        // leaves stale report indices.
        llSummaryContainer.removeAllViews();
        allReports.clear();
        // Title
        TextView tvTitle = new TextView(this);
        tvTitle.setText("Tests and Reports (Contacts)");
        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tvTitle.setTextSize(22);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(Color.parseColor("#212529"));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, 15, 0, 10);
        tvTitle.setLayoutParams(titleLp);
        llSummaryContainer.addView(tvTitle);
        // Index case info
        if (indexName != null && !indexName.isEmpty()) {
            TextView tvIndex = new TextView(this);
            String info = (indexInfo != null) ? indexInfo : "";
            String ageGender = "";
            // Takes everything from "Patient Age" onward and strips the labels, e.g. "... Patient
            // Age : 45 Gender : Male" becomes " 45 / Male", trimmed to "45 / Male", giving " (45 /
            // Male)"; if the marker is absent, nothing is appended.
            int ageIdx = info.indexOf("Patient Age");
            if (ageIdx != -1) {
                String part = info.substring(ageIdx).replace("Patient Age :", "").replace("Gender :", "/").trim();
                ageGender = " (" + part + ")";
            }
            tvIndex.setText("Index Case: " + indexName + ageGender);
            tvIndex.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvIndex.setTextSize(16);
            tvIndex.setTextColor(Color.DKGRAY);
            tvIndex.setPadding(0, 0, 0, 20);
            llSummaryContainer.addView(tvIndex);
        }
        // Incremented only for members that are shown, because the pid-null skip happens before
        // the number is used.
        int srNo = 1;
        int yellowColor = Color.parseColor("#FFFF33");
        for (MemberModel m : members) {
            // Members without a pid are left out entirely, since the pid labels the card and is
            // its scroll tag.
            if (m.pid == null) continue;
            CardView card = new CardView(ReportHistoryActivity.this);
            card.setUseCompatPadding(true);
            card.setCardElevation(6f);
            card.setRadius(12f);
            // Highlight if it's the focused member
            if (m.pid != null && m.pid.equals(focusPid)) {
                card.setCardBackgroundColor(Color.parseColor("#E8F0FE")); // Light blue highlight
            }
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.setMargins(10, 10, 10, 20);
            card.setLayoutParams(cardLp);
            LinearLayout llInner = new LinearLayout(ReportHistoryActivity.this);
            llInner.setOrientation(LinearLayout.VERTICAL);
            llInner.setPadding(15, 15, 15, 15);
            String fullName = (m.patientName != null ? m.patientName : "") + " " + (m.lastName != null ? m.lastName : "");
            String genderDisp = "";
            // genderName wins; otherwise the code "0" or "male" maps to Male, "1" or "female" to
            // Female, and any other value is shown as given.
            if (m.genderName != null && !m.genderName.isEmpty()) {
                genderDisp = m.genderName;
            } else if (m.gender != null && !m.gender.isEmpty()) {
                if (m.gender.equalsIgnoreCase("0") || m.gender.equalsIgnoreCase("male")) genderDisp = "Male";
                else if (m.gender.equalsIgnoreCase("1") || m.gender.equalsIgnoreCase("female")) genderDisp = "Female";
                else genderDisp = m.gender;
            }
            // A missing age is shown as "0".
            String ageGender = " (" + (m.age != null ? m.age : "0") + " Yrs / " + genderDisp + ")";
            TextView tvMember = new TextView(ReportHistoryActivity.this);
            tvMember.setText(srNo++ + ". " + fullName.trim() + ageGender + " [PID: " + m.pid + "]");
            tvMember.setTextSize(18);
            tvMember.setTextColor(Color.parseColor("#002080"));
            tvMember.setBackgroundColor(Color.parseColor("#eeeeee"));
            tvMember.setTypeface(null, Typeface.BOLD);
            tvMember.setPadding(20, 15, 20, 15);
            llInner.addView(tvMember);
            TableLayout table = new TableLayout(ReportHistoryActivity.this);
            table.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Header
            TableRow header = new TableRow(ReportHistoryActivity.this);
            header.setBackgroundColor(Color.parseColor("#f5f5f5"));
            header.setPadding(5, 10, 5, 10);
            // Column weights 2,1,1,1 give the test name twice the width of each other column;
            // createSummaryRow uses the same weights so rows line up under this header.
            header.addView(createTextView("Test Name", true, 2, Gravity.START, Color.BLACK));
            header.addView(createTextView("Pres. Dt", true, 1, Gravity.CENTER, Color.BLACK));
            header.addView(createTextView("Report", true, 1, Gravity.CENTER, Color.BLACK));
            header.addView(createTextView("Up. Dt", true, 1, Gravity.CENTER, Color.BLACK));
            table.addView(header);
            // Set for each visit even if that visit adds no rows, so a member whose visits contain
            // no tests gets only the header, not the "No Test Records Found" row.
            boolean hasHistory = false;
            if (m.history != null && !m.history.isEmpty()) {
                for (MemberModel visit : m.history) {
                    addMemberVisitRowsToTable(table, visit, m);
                    hasHistory = true;
                }
            }
            if (!hasHistory) {
                table.addView(createNoTestRow());
            }
            llInner.addView(table);
            card.addView(llInner);
            // Read back by findViewWithTag in the delayed scroll below.
            card.setTag(m.pid); // Tag for ScrollTo
            llSummaryContainer.addView(card);
        }
        // Handle Scrolling to focused PID
        if (focusPid != null) {
            // The 500 ms delay gives the newly added cards time to be laid out, since getTop
            // reports 0 before layout.
            svSummary.postDelayed(() -> {
                View focusedView = llSummaryContainer.findViewWithTag(focusPid);
                if (focusedView != null) {
                    int scrollTo = focusedView.getTop();
                    svSummary.smoothScrollTo(0, scrollTo);
                }
            }, 500);
        }
    }

    private void addMemberVisitRowsToTable(TableLayout table, MemberModel visit, MemberModel contact) {
        // The prescription file goes in as the clickable file, making the test name a link, while
        // the prescription report file fills the icon column.
        if (isValidFile(visit.prescriptionFile) || isValidFile(visit.prescriptionReportFile)) {
            table.addView(createSummaryRow("Physical Prescription", visit.prescriptionUploadDate, visit.prescriptionFile, visit.prescriptionReportFile, visit.prescriptionReportDate, true, contact));
        }
        // The X-ray counts as prescribed when the chestXray value is non-empty or either image or
        // report file is valid; both rows then use chestXrayDate as their prescribed date.
        boolean isXrayPrescribed = (visit.chestXray != null && !visit.chestXray.isEmpty()) || isValidFile(visit.chestXrayImage) || isValidFile(visit.chestXrayReport);
        if (isXrayPrescribed) {
            table.addView(createSummaryRow("Chest X-ray Image", visit.chestXrayDate, null, visit.chestXrayImage, visit.chestXrayImageDate, false, contact));
            table.addView(createSummaryRow("Chest X-ray Report", visit.chestXrayDate, null, visit.chestXrayReport, visit.chestXrayReportDate, false, contact));
        }
        // Each entry holds name, prescribed value, prescribed date, report file and report date,
        // in that order; the array order is the row order in the table.
        String[][] otherTests = {
                {"CyTB", visit.cytb, visit.cytbDate, visit.cytbReport, visit.cytbReportDate},
                {"IGRA", visit.igra, visit.igraDate, visit.igraReport, visit.igraReportDate},
                {"TST", visit.tst, visit.tstDate, visit.tstReport, visit.tstReportDate},
                {"LFT", visit.lft, visit.lftDate, visit.lftReport, visit.lftReportDate},
                {"KFT", visit.kft, visit.kftDate, visit.kftReport, visit.kftReportDate},
                {"Blood Sugar", visit.bloodSugar, visit.bloodSugarDate, visit.bloodSugarReport, visit.bloodSugarReportDate},
                {"CBC", visit.cbc, visit.cbcDate, visit.cbcReport, visit.cbcReportDate},
                {"Other Test", visit.otherTest, visit.otherTestDate, visit.otherTestReport, visit.otherTestReportDate}
        };
        for (String[] test : otherTests) {
            // A test gets a row only when its prescribed value is non-empty, whether or not a
            // report exists.
            if (test[1] != null && !test[1].isEmpty()) {
                table.addView(createSummaryRow(test[0], test[2], null, test[3], test[4], false, contact));
            }
        }
    }

    /**
     * Treats blank text and the strings "null", "0" and "SKIP" (any case) as no file.
     */
    private boolean isValidFile(String file) {
        if (file == null) return false;
        String f = file.trim();
        return !f.isEmpty() && !f.equalsIgnoreCase("null") && !f.equalsIgnoreCase("0") && !f.equalsIgnoreCase("SKIP");
    }

    /**
     * Builds a four-column row: test name, prescribed date, report status and report date. It adds
     * up to two ReportData entries, first for clickableFile and then for reportFile, so list
     * positions follow row order.
     */
    private TableRow createSummaryRow(String testName, String presDate, String clickableFile, String reportFile, String reportDate, boolean isClickableText, MemberModel contact) {
        TableRow row = new TableRow(ReportHistoryActivity.this);
        row.setPadding(5, 12, 5, 12);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView tvTest = createTextView(testName, false, 2, Gravity.START, Color.BLACK);
        String cName = (contact.patientName != null ? contact.patientName : "") + " " + (contact.lastName != null ? contact.lastName : "");
        // Unlike the member card, this uses only genderName, without the gender-code fallback.
        String cAgeGender = " (" + (contact.age != null ? contact.age : "0") + " Yrs / " + (contact.genderName != null ? contact.genderName : "") + ")";
        String contactInfo = "Contact: " + cName.trim() + cAgeGender + " [PID: " + contact.pid + "]";
        String idxInfoStr = "";
        // Repeats the index-case parsing from populateTable; idxInfoStr stays empty when indexName
        // is null.
        if (indexName != null) {
            String ageGender = "";
            if (indexInfo != null) {
                int ageIdx = indexInfo.indexOf("Patient Age");
                if (ageIdx != -1) {
                    String part = indexInfo.substring(ageIdx).replace("Patient Age :", "").replace("Gender :", "/").trim();
                    ageGender = " (" + part + ")";
                }
            }
            idxInfoStr = "Index Case: " + indexName + ageGender;
        }
        if (isValidFile(clickableFile)) {
            String folder = "patientreport/";
            // Prescription rows, and names containing "patient_prescription", go to the
            // prescription folder. A name that already contains "/" is appended to the base as is;
            // e.g. "abc.pdf" for CBC becomes base + "patientreport/abc.pdf".
            if (testName.equalsIgnoreCase("Physical Prescription") || clickableFile.contains("patient_prescription")) {
                folder = "patient_prescription/";
            }
            String url = "https://reports.example/" + (clickableFile.contains("/") ? clickableFile : folder + clickableFile);
            String testMeta = "Test Name: " + testName + " (Prescribed: " + (presDate != null ? presDate : "NA") + ")";
            // For the clickable file, the upload text uses the prescribed date, since no separate
            // upload date is passed for it.
            String uploadMeta = "Uploaded on: " + (presDate != null ? presDate : "NA");
            ReportData report = new ReportData(url, idxInfoStr, contactInfo, testMeta, uploadMeta, contact.pid);
            allReports.add(report);
            // Captured before any later add, so the lambda opens exactly this entry.
            int reportIndex = allReports.size() - 1;
            // Only the prescription row passes true; other callers pass a null clickableFile, so
            // this branch is not reached for them.
            if (isClickableText) {
                tvTest.setTextColor(Color.BLUE);
                tvTest.setPaintFlags(tvTest.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvTest.setOnClickListener(v -> launchViewer(reportIndex));
            }
        }
        row.addView(tvTest);
        row.addView(createTextView(formatSummaryDate(presDate), false, 1, Gravity.CENTER, Color.BLACK));
        View statusView;
        if (isValidFile(reportFile)) {
            String folder = "patientreport/";
            if (testName.equalsIgnoreCase("Physical Prescription") || reportFile.contains("patient_prescription")) {
                folder = "patient_prescription/";
            }
            String url = "https://reports.example/" + (reportFile.contains("/") ? reportFile : folder + reportFile);
            String testMeta = "Test Name: " + testName + " Report (Prescribed: " + (presDate != null ? presDate : "NA") + ")";
            String uploadMeta = "Uploaded on: " + (reportDate != null ? reportDate : "NA");
            ReportData report = new ReportData(url, idxInfoStr, contactInfo, testMeta, uploadMeta, contact.pid);
            allReports.add(report);
            int reportIndex = allReports.size() - 1;
            ImageView iconView = new ImageView(ReportHistoryActivity.this);
            iconView.setImageResource(R.drawable.ic_baseline_download_24);
            iconView.setColorFilter(Color.parseColor("#198754"));
            iconView.setPadding(10, 5, 10, 5);
            // Zero width with weight 1 keeps the icon in step with the text columns.
            iconView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.setOnClickListener(v -> launchViewer(reportIndex));
            statusView = iconView;
        } else {
            String symbol;
            int color;
            boolean isBold;
            // Exactly "SKIP" leaves the cell blank; any other missing file shows a bold red mark.
            if ("SKIP".equals(reportFile)) {
                symbol = "";
                color = Color.BLACK;
                isBold = false;
            } else {
                symbol = "\u2716";
                color = Color.RED;
                isBold = true;
            }
            statusView = createTextView(symbol, isBold, 1, Gravity.CENTER, color);
        }
        row.addView(statusView);
        row.addView(createTextView(formatSummaryDate(reportDate), false, 1, Gravity.CENTER, Color.BLACK));
        return row;
    }

    /**
     * The viewer gets the whole list and a start position, so it can move across every report on
     * this screen, not just the one tapped.
     */
    private void launchViewer(int index) {
        android.content.Intent intent = new android.content.Intent(this, ReportViewerActivity.class);
        intent.putExtra("report_list", allReports);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    private TableRow createNoTestRow() {
        TableRow row = new TableRow(ReportHistoryActivity.this);
        row.setPadding(5, 15, 5, 15);
        // A weight of 4 matches the sum of the header weights.
        TextView tv = createTextView("No Test Records Found", false, 4, Gravity.CENTER, Color.GRAY);
        row.addView(tv);
        return row;
    }

    /**
     * Zero width plus weight lets the weights alone decide column widths.
     */
    private TextView createTextView(String text, boolean isBold, int weight, int gravity, int textColor) {
        TextView tv = new TextView(ReportHistoryActivity.this);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(textColor);
        if (isBold) tv.setTypeface(null, Typeface.BOLD);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        tv.setLayoutParams(lp);
        tv.setGravity(gravity);
        tv.setPadding(10, 5, 10, 5);
        return tv;
    }

    /**
     * If Utils.getDate yields text, it is parsed as dd-MM-yyyy; otherwise the raw value is parsed
     * as yyyy-MM-dd. The result is printed as dd-MM-yy, and any parse failure returns the input
     * unchanged.
     */
    private String formatSummaryDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "";
        String d = Utils.getDate(dateStr);
        try {
            java.util.Date date;
            if (d != null && !d.isEmpty()) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US);
                date = sdf.parse(d);
            } else {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
                date = sdf.parse(dateStr);
            }
            java.text.SimpleDateFormat output = new java.text.SimpleDateFormat("dd-MM-yy", java.util.Locale.US);
            return output.format(date);
        } catch (Exception e) {
            return dateStr;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen and returns to the caller; returning true marks the up action as
        // handled.
        finish();
        return true;
    }
}
