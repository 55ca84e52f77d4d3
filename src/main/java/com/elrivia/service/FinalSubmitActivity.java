/*
 * Shows a final review of one appointment's contact records, lets the user open each contact's
 * edit or report-history screen, and sends the final submission. Each time the screen resumes it
 * first fetches the mandatory visit numbers. Whether or not that succeeds, it then fetches the
 * review records, and populateTable rebuilds every card from them and decides whether submitting
 * is allowed. Each table row that has a viewable file adds a ReportData to allReports, and the
 * row's position in that list is what launchViewer sends to the viewer. The cached currentMembers
 * list also feeds the options-menu export, which draws a household summary PDF into the public
 * Downloads folder and opens it.
 */
package com.elrivia.service;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.elrivia.service.apisupport.ApiResponse;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.MandatoryVisitsResponse;
import com.elrivia.service.modal.MemberModel;
import com.elrivia.service.modal.ReportData;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FinalSubmitActivity extends AppCompatActivity {

    /**
     * Read once from the launching intent in onCreate and forwarded unchanged to the edit screen,
     * the report-history screen and the submit call; any missing extra is null.
     */
    private String refNikshayId, appointmentId, appointmentTime, visitNo, indexName, indexInfo;
    private LinearLayout llSummaryContainer;
    private Button btnFinalSubmit, btnBack;
    private TextView tvWarning;
    private Dialog mProgressDialog;
    /**
     * Visit numbers, compared as strings, for which every contact must have a file before
     * submitting. It is replaced only when the mandatory-visits call returns a non-null list, so
     * it starts empty and no visit is mandatory until one arrives.
     */
    private List<String> mandatoryVisits = new ArrayList<>();
    /**
     * Copy of the last successful review response, read only by the PDF export; an error response
     * or a failed call leaves it as it was.
     */
    private List<MemberModel> currentMembers = new ArrayList<>();
    /**
     * Rebuilt on every populateTable call; each entry's position is the index a clickable row
     * passes to the viewer, so it must be cleared before any row is created.
     */
    private ArrayList<com.elrivia.service.modal.ReportData> allReports = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_submit);

        refNikshayId = getIntent().getStringExtra("ref_nikshay_id");
        appointmentId = getIntent().getStringExtra("appointment_id");
        appointmentTime = getIntent().getStringExtra("appointment_time");
        visitNo = getIntent().getStringExtra("visit_no");
        indexName = getIntent().getStringExtra("index_name");
        indexInfo = getIntent().getStringExtra("index_info");

        llSummaryContainer = findViewById(R.id.llSummaryContainer);
        btnFinalSubmit = findViewById(R.id.btnFinalSubmit);
        btnBack = findViewById(R.id.btnBack);
        tvWarning = findViewById(R.id.tvWarning);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Final Review");
        }

        btnFinalSubmit.setOnClickListener(v -> performFinalSubmit());
        btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the cards whenever the activity returns to
        // the foreground, for example after the edit screen opened from a card finishes.
        fetchSummaryData();
    }

    private void fetchSummaryData() {
        // This dialog is dismissed only in fetchReviewData's callbacks, so the two requests must
        // stay chained for it to close.
        mProgressDialog = Utils.callTransparentDialog(this);
        String finalToken = AppSettings.getInstance(this).getToken();
        RestClient.getService().getMandatoryVisits().enqueue(new Callback<MandatoryVisitsResponse>() {
            @Override
            public void onResponse(Call<MandatoryVisitsResponse> call, Response<MandatoryVisitsResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().mandatoryVisits != null) {
                    // A failed or empty response keeps the earlier list, so the mandatory check
                    // falls back to whatever was last loaded.
                    mandatoryVisits = response.body().mandatoryVisits;
                }
                fetchReviewData(finalToken);
            }
            @Override
            public void onFailure(Call<MandatoryVisitsResponse> call, Throwable t) {
                // A failure to load mandatory visits does not block the review; the records are
                // still fetched.
                fetchReviewData(finalToken);
            }
        });
    }

    private void fetchReviewData(String token) {
        // Fetches the records of the current appointment only
        RestClient.getService().getFinalReviewData(token, refNikshayId, appointmentId).enqueue(new Callback<List<MemberModel>>() {
            @Override
            public void onResponse(Call<List<MemberModel>> call, Response<List<MemberModel>> response) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();

                if (response.isSuccessful() && response.body() != null) {
                    // Clearing before addAll keeps currentMembers equal to the newest body rather
                    // than accumulating across resumes.
                    currentMembers.clear();
                    currentMembers.addAll(response.body());
                    populateTable(response.body());
                } else {
                    Toast.makeText(FinalSubmitActivity.this, "No records found for current visit", Toast.LENGTH_SHORT).show();
                    // An empty list draws no cards and leaves allMembersHaveFiles true, so after
                    // an error response the submit button ends up enabled.
                    populateTable(new ArrayList<>());
                }
            }

            @Override
            public void onFailure(Call<List<MemberModel>> call, Throwable t) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                // The table is not rebuilt on failure, so the cards from any earlier load stay on
                // screen.
                Toast.makeText(FinalSubmitActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Builds the whole summary from scratch: a title, an optional index-case line, one card per
     * contact with a header and a test table, and finally the submit button state. Rows created
     * through createSummaryRow fill allReports as a side effect.
     */
    private void populateTable(List<MemberModel> members) {
        // Both the views and the report list are reset together so that report indexes restart at
        // 0 and match the rows now drawn.
        llSummaryContainer.removeAllViews();
        allReports.clear();

        // Visit Title
        TextView tvTitle = new TextView(this);
        String visitTitle = "Test Summary : Contact";
        // With visitNo "2" the title reads "Test Summary : Contact (Visit No. 2)"; a null or empty
        // visitNo leaves the bare title.
        if (visitNo != null && !visitNo.isEmpty()) {
            visitTitle += " (Visit No. " + visitNo + ")";
        }
        tvTitle.setText(visitTitle);
        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tvTitle.setTextSize(22);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(Color.parseColor("#212529"));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, 15, 0, 10);
        tvTitle.setLayoutParams(titleLp);
        llSummaryContainer.addView(tvTitle);

        // Index Case Context Info
        if (indexName != null && !indexName.isEmpty()) {
            TextView tvIndex = new TextView(this);
            String displayInfo = (indexInfo != null) ? indexInfo : "";
            String ageSexLabel = "";
            // Takes everything from "Patient Age" onward and strips the labels. "Patient Age : 45
            // Gender : Male" becomes " 45 / Male" after the two replaces, then "45 / Male" after
            // trim, and is shown as " (45 / Male)". If the marker is absent, only the name is
            // shown.
            int ageIdx = displayInfo.indexOf("Patient Age");
            if (ageIdx != -1) {
                String iAgeGender = displayInfo.substring(ageIdx).replace("Patient Age :", "").replace("Gender :", "/").trim();
                ageSexLabel = " (" + iAgeGender + ")";
            }

            tvIndex.setText("Index Case: " + indexName + ageSexLabel);
            tvIndex.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvIndex.setTextSize(16);
            tvIndex.setTextColor(Color.DKGRAY);
            tvIndex.setPadding(0, 0, 0, 20);
            llSummaryContainer.addView(tvIndex);
        }

        // Starts true and turns false at the first drawn contact with none of the twelve file
        // fields valid; contacts skipped for a null pid do not count.
        boolean allMembersHaveFiles = true;

        for (int i=0; i < members.size(); i++) {
            MemberModel m = members.get(i);
            // A skipped contact still uses up an index, so memberIndex is the position in the full
            // response list, not among the drawn cards.
            if (m.pid == null) continue; // Skip members without a PID

            boolean memberHasFile = isValidFile(m.prescriptionFile) || isValidFile(m.prescriptionReportFile) ||
                    isValidFile(m.chestXrayImage) || isValidFile(m.chestXrayReport) ||
                    isValidFile(m.cytbReport) || isValidFile(m.igraReport) || isValidFile(m.tstReport) ||
                    isValidFile(m.lftReport) || isValidFile(m.kftReport) || isValidFile(m.bloodSugarReport) ||
                    isValidFile(m.cbcReport) || isValidFile(m.otherTestReport);

            if (!memberHasFile) allMembersHaveFiles = false;

            // Effectively final copy of i so the edit button's lambda can capture it.
            final int memberIndex = i;
            // Card Wrap
            CardView card = new CardView(this);
            card.setUseCompatPadding(true);
            card.setCardElevation(6);
            card.setRadius(12);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.setMargins(0, 10, 0, 20);
            card.setLayoutParams(cardLp);

            LinearLayout llInner = new LinearLayout(this);
            llInner.setOrientation(LinearLayout.VERTICAL);
            llInner.setPadding(15, 15, 15, 15);

            // RelativeLayout for the header row to handle justified nesting
            RelativeLayout rlHeader = new RelativeLayout(this);
            rlHeader.setBackgroundColor(Color.parseColor("#eeeeee"));
            rlHeader.setPadding(20, 5, 5, 5);

            // --- Member Name / Edit Button ---
            String fullName = (m.patientName != null ? m.patientName : "") + " " + (m.lastName != null ? m.lastName : "");

            // Prefers genderName. Otherwise it maps the code "0" or "male" to Male and "1" or
            // "female" to Female, in any case, and shows any other value as it is.
            String genderDisplay = "";
            if (m.genderName != null && !m.genderName.isEmpty()) {
                genderDisplay = m.genderName;
            } else if (m.gender != null && !m.gender.isEmpty()) {
                if (m.gender.equalsIgnoreCase("0") || m.gender.equalsIgnoreCase("male")) genderDisplay = "Male";
                else if (m.gender.equalsIgnoreCase("1") || m.gender.equalsIgnoreCase("female")) genderDisplay = "Female";
                else genderDisplay = m.gender;
            }

            // A missing age is shown as "0 Yrs".
            String ageGenderStr = " (" + (m.age != null ? m.age : "0") + " Yrs / " + genderDisplay + ")";

            TextView tvMember = new TextView(this);
            tvMember.setText(fullName.trim() + ageGenderStr + " [PID: " + m.pid + "]");
            tvMember.setTextSize(16);
            tvMember.setTextColor(Color.parseColor("#002080"));
            tvMember.setTypeface(null, Typeface.BOLD);

            // Edit Button (Extreme Right)
            int editId = View.generateViewId();
            RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLp.addRule(RelativeLayout.ALIGN_PARENT_START);
            textLp.addRule(RelativeLayout.CENTER_VERTICAL);
            textLp.addRule(RelativeLayout.LEFT_OF, editId); // Will be defined below
            tvMember.setLayoutParams(textLp);
            rlHeader.addView(tvMember);

            ImageButton btnEdit = new ImageButton(this);
            btnEdit.setId(editId);
            btnEdit.setImageResource(android.R.drawable.ic_menu_edit);
            btnEdit.setColorFilter(Color.parseColor("#002080"));
            btnEdit.setBackgroundColor(Color.TRANSPARENT);
            // RelativeLayout.LayoutParams sizes are in pixels, so the edit icon is 35 by 35 px
            // whatever the screen density.
            RelativeLayout.LayoutParams editLp = new RelativeLayout.LayoutParams(35, 35);
            editLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            editLp.addRule(RelativeLayout.CENTER_VERTICAL);
            btnEdit.setLayoutParams(editLp);
            btnEdit.setOnClickListener(v -> {
                Intent intent = new Intent(FinalSubmitActivity.this, ContactTestActivity.class);
                intent.putExtra("ref_nikshay_id", refNikshayId);
                intent.putExtra("appointment_id", appointmentId);
                intent.putExtra("appointment_time", appointmentTime);
                intent.putExtra("visit_no", visitNo);
                // Tells the edit screen which record in the response list to open first;
                // from_summary marks that it was launched from this review.
                intent.putExtra("start_index", memberIndex);
                intent.putExtra("from_summary", true);
                intent.putExtra("index_name", indexName);
                intent.putExtra("index_info", indexInfo);
                startActivity(intent);
            });
            rlHeader.addView(btnEdit);

            // Report History Button (left of the edit button)
            int reportBtnId = View.generateViewId();
            TextView tvReports = new TextView(this);
            tvReports.setId(reportBtnId);
            tvReports.setText("Previous reports");
            tvReports.setTextColor(Color.WHITE);
            tvReports.setTextSize(12);
            tvReports.setPadding(15, 5, 15, 5);
            tvReports.setTypeface(null, Typeface.BOLD);
            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setColor(Color.parseColor("#002080"));
            gd.setCornerRadius(10);
            tvReports.setBackground(gd);
            
            RelativeLayout.LayoutParams reportLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reportLp.addRule(RelativeLayout.LEFT_OF, editId);
            reportLp.addRule(RelativeLayout.CENTER_VERTICAL);
            reportLp.setMarginEnd(15);
            tvReports.setLayoutParams(reportLp);
            // The lambda captures this iteration's m, so each button asks for its own contact's
            // history.
            tvReports.setOnClickListener(v -> {
                Intent intent = new Intent(FinalSubmitActivity.this, ReportHistoryActivity.class);
                intent.putExtra("ref_nikshay_id", refNikshayId);
                intent.putExtra("appointment_id", appointmentId);
                intent.putExtra("appointment_time", appointmentTime);
                intent.putExtra("focus_pid", m.pid); // Ask for this specific member
                intent.putExtra("index_name", indexName);
                intent.putExtra("index_info", indexInfo);
                startActivity(intent);
            });
            rlHeader.addView(tvReports);
            
            // Adjust alignment for text to end at the report button
            textLp.addRule(RelativeLayout.LEFT_OF, reportBtnId);
            tvMember.setLayoutParams(textLp);

            llInner.addView(rlHeader);

            // Table for Reports
            TableLayout table = new TableLayout(this);
            table.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Table Header
            TableRow header = new TableRow(this);
            header.setBackgroundColor(Color.parseColor("#eeeeee"));
            header.setPadding(5, 10, 5, 10);

            header.addView(createTextView("Test Name", true, 3, Gravity.START, Color.BLACK));
            header.addView(createTextView("Date", true, 1, Gravity.CENTER, Color.BLACK));
            table.addView(header);

            // Rows
            boolean hasTests = false;
            // The prescription row appears when either the prescription file or its report file is
            // valid; only the first is clickable.
            if (isValidFile(m.prescriptionFile) || isValidFile(m.prescriptionReportFile)) {
                table.addView(createSummaryRow("Physical Prescription", m.prescriptionUploadDate, m.prescriptionFile, m.prescriptionReportFile, m.prescriptionReportDate, true, m));
                hasTests = true;
            }

            // Shown when an X-ray value is recorded or either file exists. The date prefers the
            // image date, checked with isValidFile so that "0" or "null" fall back to
            // chestXrayDate. Only the image is handed over as a file, so a report alone neither
            // opens the viewer nor enters allReports.
            if ((m.chestXray != null && !m.chestXray.isEmpty()) || isValidFile(m.chestXrayImage) || isValidFile(m.chestXrayReport)) {
                String dToShow = isValidFile(m.chestXrayImageDate) ? m.chestXrayImageDate : m.chestXrayDate;
                table.addView(createSummaryRow("Chest X-ray", dToShow, m.chestXrayImage, null, null, true, m));
                hasTests = true;
            }

            // Each entry is {label, prescribed value, prescribed date, report file, report date},
            // the column order that the loop and createSummaryRow read.
            String[][] otherTests = {
                    {"CyTB", m.cytb, m.cytbDate, m.cytbReport, m.cytbReportDate},
                    {"IGRA", m.igra, m.igraDate, m.igraReport, m.igraReportDate},
                    {"TST", m.tst, m.tstDate, m.tstReport, m.tstReportDate},
                    {"LFT", m.lft, m.lftDate, m.lftReport, m.lftReportDate},
                    {"KFT", m.kft, m.kftDate, m.kftReport, m.kftReportDate},
                    {"Blood Sugar", m.bloodSugar, m.bloodSugarDate, m.bloodSugarReport, m.bloodSugarReportDate},
                    {"CBC", m.cbc, m.cbcDate, m.cbcReport, m.cbcReportDate},
                    {"Other Test", m.otherTest, m.otherTestDate, m.otherTestReport, m.otherTestReportDate}
            };

            for (String[] test : otherTests) {
                // These rows appear whenever a prescribed value is present, even without a file.
                // They are never clickable, but a valid report file still adds an entry to
                // allReports.
                if ((test[1] != null && !test[1].isEmpty())) {
                    table.addView(createSummaryRow(test[0], test[2], null, test[3], test[4], false, m));
                    hasTests = true;
                }
            }

            // A card with none of the rows above gets a single placeholder row with weight 4,
            // spanning both columns.
            if (!hasTests) {
                TableRow noDataRow = new TableRow(this);
                noDataRow.addView(createTextView("No Tests Prescribed for this contact in this visit", false, 4, Gravity.CENTER, Color.LTGRAY));
                table.addView(noDataRow);
            }

            llInner.addView(table);

            card.addView(llInner);
            llSummaryContainer.addView(card);
        }

        // Validation Logic
        if (visitNo != null && mandatoryVisits.contains(visitNo)) {
            if (!allMembersHaveFiles) {
                btnFinalSubmit.setEnabled(false);
                btnFinalSubmit.setAlpha(0.5f);
                tvWarning.setVisibility(View.VISIBLE);
                tvWarning.setText("Final Submission disabled. Each contact must have at least one prescription/report for Visit " + visitNo);
            } else {
                btnFinalSubmit.setEnabled(true);
                btnFinalSubmit.setAlpha(1.0f);
                tvWarning.setVisibility(View.GONE);
            }
        } else {
            btnFinalSubmit.setEnabled(true);
            btnFinalSubmit.setAlpha(1.0f);
            tvWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a row with the test name (weight 3) and the formatted prescribed date (weight 1).
     * When a file is available it also records a ReportData for the viewer, and it may make the
     * name clickable.
     */
    private android.widget.TableRow createSummaryRow(String testName, String presDate, String clickableFile, String reportFile, String reportDate, boolean isClickableText, MemberModel contact) {
        TableRow row = new TableRow(this);
        row.setPadding(5, 12, 5, 12);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        TextView tvTest = createTextView(testName, false, 3, Gravity.START, Color.BLACK);
        
        // Prefers the clickable file, otherwise the report file. A prescription with only
        // prescriptionReportFile set uses that report.
        String mainFile = isValidFile(clickableFile) ? clickableFile : (isValidFile(reportFile) && !reportFile.equals("SKIP") ? reportFile : null);
        
        if (mainFile != null) {
            // Context for the report viewer
            String cName = (contact.patientName != null ? contact.patientName : "") + " " + (contact.lastName != null ? contact.lastName : "");
            // Unlike the card header, this uses genderName only, with no fallback to the gender
            // code.
            String cAgeGender = "(" + (contact.age != null ? contact.age : "0") + " Yrs / " + (contact.genderName != null ? contact.genderName : "") + ")";
            String contactInfo = cName.trim() + " " + cAgeGender + " [PID: " + contact.pid + "]";

            String idxInfoStr = "";
            if (indexName != null) {
                String iAgeGender = "";
                if (indexInfo != null) {
                    int ageIdx = indexInfo.indexOf("Patient Age");
                    if (ageIdx != -1) {
                        iAgeGender = " (" + indexInfo.substring(ageIdx).replace("Patient Age :", "").replace("Gender :", "/").trim() + ")";
                    }
                }
                idxInfoStr = "Index Case: " + indexName + iAgeGender;
            }

            String testMeta = "Test Name: " + testName + " (Date: " + (presDate != null ? presDate : "NA") + ")";
            // Uses the upload date from reportDate when present, otherwise the prescribed date,
            // otherwise "NA".
            String uploadMeta = "Uploaded on: " + (reportDate != null ? reportDate : (presDate != null ? presDate : "NA"));

            String finalUrl = "https://app-server.example/";
            // A name that already contains "patientreport" or any slash is appended as a path; a
            // bare name such as "a.pdf" gets "patientreport/a.pdf" after the base.
            if (mainFile.contains("patientreport") || mainFile.contains("/")) {
                finalUrl += mainFile;
            } else {
                finalUrl += "patientreport/" + mainFile;
            }

            ReportData report = new ReportData(finalUrl, idxInfoStr, contactInfo, testMeta, uploadMeta, contact.pid);
            allReports.add(report);
            // The report is added whether or not the row becomes clickable, so reportIndex is this
            // report's position among every file-bearing row built so far.
            final int reportIndex = allReports.size() - 1;

            // Only rows whose own clickable file is valid react to taps; a row that found only a
            // report file stays plain text, though its report is in the list.
            if (isClickableText && isValidFile(clickableFile)) {
                tvTest.setTextColor(Color.BLUE);
                tvTest.setPaintFlags(tvTest.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
                tvTest.setOnClickListener(v -> launchViewer(reportIndex));
            }
        }
        
        row.addView(tvTest);
        // The date column always shows the prescribed date, not the report date.
        row.addView(createTextView(formatDate(presDate), false, 1, Gravity.CENTER, Color.BLACK));
        return row;
    }

    private void launchViewer(int index) {
        Intent intent = new Intent(this, ReportViewerActivity.class);
        // An ArrayList goes through the Serializable overload of putExtra, carrying the whole list
        // so the viewer gets every report plus the starting position.
        intent.putExtra("report_list", allReports);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Treats null, blank, and after trimming "null", "0" or "SKIP" in any letter case as absent.
     * It is also used on dates and prescribed values, not only on file names.
     */
    private boolean isValidFile(String file) {
        if (file == null) return false;
        String f = file.trim();
        return !f.isEmpty() && !f.equalsIgnoreCase("null") && !f.equalsIgnoreCase("0") && !f.equalsIgnoreCase("SKIP");
    }

    private TextView createTextView(String text, boolean isBold, int weight, int gravity, int textColor) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(textColor);
        if (isBold) tv.setTypeface(null, Typeface.BOLD);
        // Zero width with a weight lets the TableRow share its width by weight, giving 3 to 1
        // between the name and date columns.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        tv.setLayoutParams(lp);
        tv.setGravity(gravity);
        tv.setPadding(10, 5, 10, 5);
        return tv;
    }

    /**
     * Returns "NA" for null or empty input. Otherwise the date is shown as dd-MM-yy, and any parse
     * failure returns the input unchanged.
     */
    private String formatDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "NA";

        String result = Utils.getDate(dateStr);
        try {
            java.util.Date date;
            // Utils.getDate's result is parsed as dd-MM-yyyy; when it returns nothing, the raw
            // string is parsed as yyyy-MM-dd instead. Either way the century is dropped on output.
            if (result != null && !result.isEmpty()) {
                date = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US).parse(result);
            } else {
                // Try parsing original dateStr if Utils.getDate failed
                date = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(dateStr);
            }
            return new java.text.SimpleDateFormat("dd-MM-yy", java.util.Locale.US).format(date);
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Sends the submission with the stored token and the user id from settings. Only a successful
     * HTTP response leaves this screen; otherwise a toast is shown and the button stays for
     * another attempt.
     */
    private void performFinalSubmit() {
        mProgressDialog = Utils.callTransparentDialog(this);
        String finalToken = AppSettings.getInstance(this).getToken();
        String userId = AppSettings.getInstance(this).getString("user_id");

        RestClient.getService().finalSubmit(finalToken, refNikshayId, userId, appointmentId, appointmentTime, visitNo).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                if (response.isSuccessful()) {
                    Toast.makeText(FinalSubmitActivity.this, "All records submitted successfully", Toast.LENGTH_LONG).show();
                    
                    Intent intent = new Intent(FinalSubmitActivity.this, MainActivity.class);
                    intent.putExtra("showApproved", true);
                    // CLEAR_TOP removes any activities stacked above an existing MainActivity in
                    // the task, and finish() drops this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(FinalSubmitActivity.this, "Final submission failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                Toast.makeText(FinalSubmitActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Supplies the download action that onOptionsItemSelected maps to the PDF export.
        getMenuInflater().inflate(R.menu.menu_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_download) {
            generateHouseholdPDF();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws a fixed-layout summary with a y cursor in points, breaking to a new page before a
     * contact when y passes 700. It writes the file into Downloads and opens it through a content
     * URI.
     */
    private void generateHouseholdPDF() {
        if (currentMembers.isEmpty()) {
            Toast.makeText(this, "No data to generate PDF", Toast.LENGTH_SHORT).show();
            return;
        }

        PdfDocument document = new PdfDocument();
        // 595 by 842 points is the A4 page size.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        android.graphics.Canvas canvas = page.getCanvas();
        android.graphics.Paint paint = new android.graphics.Paint();

        int x = 40, y = 50;
        paint.setTextSize(20);
        paint.setFakeBoldText(true);
        paint.setColor(Color.parseColor("#04AA86"));
        canvas.drawText("TB CARE - Household Visit Summary", x, y, paint);
        y += 10;
        // Ending the rule at x 555 leaves the same 40-point margin as the text start.
        canvas.drawLine(x, y, 555, y, paint);
        y += 30;

        paint.setColor(Color.BLACK);
        paint.setTextSize(12);
        paint.setFakeBoldText(false);
        canvas.drawText("Nikshay ID: " + refNikshayId, x, y, paint);
        // Right-aligned by hand at x 450 on the same baseline as the ID line.
        canvas.drawText("Date: " + new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(new java.util.Date()), 450, y, paint);
        y += 20;
        canvas.drawText("Appointment ID: " + appointmentId, x, y, paint);
        y += 20;
        canvas.drawText("Visit No: " + (visitNo != null ? visitNo : "N/A"), x, y, paint);
        y += 30;

        paint.setFakeBoldText(true);
        paint.setTextSize(14);
        canvas.drawText("INDEX CASE DETAILS:", x, y, paint);
        y += 20;
        paint.setFakeBoldText(false);
        paint.setTextSize(12);
        canvas.drawText("Name: " + (indexName != null ? indexName : "N/A"), x, y, paint);
        y += 40;

        paint.setFakeBoldText(true);
        paint.setTextSize(14);
        paint.setColor(Color.parseColor("#04AA86"));
        canvas.drawText("CONTACTS SCREENING SUMMARY:", x, y, paint);
        y += 25;

        paint.setColor(Color.BLACK);
        paint.setTextSize(11);
        for (MemberModel m : currentMembers) {
            // A contact block advances y by at most 127 (15+20+15+12+20+15+15+15) and draws its
            // lowest text at y+82 and its separator at y+107. Starting at y 700 or below, it
            // therefore stays above 842.
            if (y > 700) {
                document.finishPage(page);
                pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
                page = document.startPage(pageInfo);
                canvas = page.getCanvas();
                y = 50;
            }

            paint.setFakeBoldText(true);
            paint.setTextSize(12);
            String memberHead = m.patientName + " " + (m.lastName != null ? m.lastName : "") + " (" + m.age + "y/" + m.genderName + ")";
            canvas.drawText(memberHead, x, y, paint);
            y += 15;
            
            paint.setFakeBoldText(false);
            paint.setTextSize(10);
            canvas.drawText("PID: " + m.pid, x, y, paint);
            y += 20;

            paint.setFakeBoldText(true);
            canvas.drawText("Tests Prescribed:", x + 10, y, paint);
            paint.setFakeBoldText(false);
            y += 15;

            // The prescription is listed by its file, the other tests by their prescribed values,
            // with each kept only when isValidFile accepts it; "Other" is drawn separately below.
            String tests = "";
            if (isValidFile(m.prescriptionFile)) tests += "Prescription, ";
            if (isValidFile(m.chestXray)) tests += "Chest X-ray, ";
            if (isValidFile(m.cytb)) tests += "CyTB, ";
            if (isValidFile(m.igra)) tests += "IGRA, ";
            if (isValidFile(m.tst)) tests += "TST, ";
            if (isValidFile(m.lft)) tests += "LFT, ";
            if (isValidFile(m.kft)) tests += "KFT, ";
            if (isValidFile(m.bloodSugar)) tests += "Blood Sugar, ";
            if (isValidFile(m.cbc)) tests += "CBC, ";
            
            if (tests.isEmpty()) tests = "None reported";
            else tests = tests.substring(0, tests.length() - 2);

            // If tests list is long, wrap it
            if (tests.length() > 80) {
                canvas.drawText(tests.substring(0, 80), x + 20, y, paint);
                y += 12;
                canvas.drawText(tests.substring(80), x + 20, y, paint);
            } else {
                canvas.drawText(tests, x + 20, y, paint);
            }
            y += 20;

            if (m.otherTest != null && !m.otherTest.isEmpty()) {
                canvas.drawText("Other: " + m.otherTest, x + 10, y, paint);
                y += 15;
            }

            y += 15;
            // The separator is drawn 5 points above the cursor, between the two 15-point steps
            // that space the contacts.
            canvas.drawLine(x, y - 5, 555, y - 5, paint);
            y += 15;
        }

        paint.setTextSize(10);
        paint.setColor(Color.GRAY);
        // Drawn at a fixed y of 800 on whichever page is open at this point, which is the last
        // one.
        canvas.drawText("Generated by ConsultByDoctor App - Official Medical Record", x, 800, paint);

        document.finishPage(page);
        
        // Uses the shared public Downloads folder, with the file named from refNikshayId, so a
        // repeated export of the same ID writes over the earlier file.
        File downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        String fileName = "Household_Summary_" + refNikshayId + ".pdf";
        File file = new File(downloadsDir, fileName);
        try {
            // Resolving the canonical parent catches a name that would leave Downloads, for
            // example an ID containing "/" or "..". That raises the IOException and shows the
            // failure toast instead of writing.
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(downloadsDir.getCanonicalFile())) {
                throw new java.io.IOException("Invalid file name");
            }
            // try-with-resources closes the stream before the toast and viewer run, so the file is
            // complete when opened.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                document.writeTo(out);
            }
            Toast.makeText(this, "Household Summary PDF Downloaded", Toast.LENGTH_LONG).show();
            
            // The authority is the package name plus ".provider" and must match a FileProvider
            // registered under that name for the URI to be built.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Grants the receiving PDF app temporary read access to the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (java.io.IOException e) {
            Toast.makeText(this, "PDF Generation Failed", Toast.LENGTH_SHORT).show();
        } finally {
            // Closing in finally releases the document on success, on the IOException path and on
            // the early name check.
            document.close();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow simply finishes, like the back button.
        finish();
        return true;
    }
}
