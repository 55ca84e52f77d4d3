/*
 * Shows, for one visit of a household, each contact's prescribed tests and uploaded files, and
 * lets the user submit that visit. onCreate reads the intent extras and then starts two requests
 * in sequence. The mandatory-visit list is fetched first and the household members second, so the
 * submit gate in populateTable can already see that list. populateTable draws one card per member
 * with a table of test rows, and every row that has a file appends a ReportData entry to
 * allReports. The viewer opens that list at the entry's index. Final submit posts the visit and
 * returns to MainActivity.
 */
package com.elrivia.service;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import com.elrivia.service.apisupport.ApiResponse;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.MandatoryVisitsResponse;
import com.elrivia.service.modal.MemberModel;
import com.elrivia.service.modal.ReportData;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberSummaryActivity extends AppCompatActivity {

    /**
     * Values come from intent extras and any of them may be null. refNikshayId and appointmentTime
     * go into the members request, and appointmentId, appointmentTime and visitNo are sent by
     * final submit with null turned into an empty string.
     */
    private String refNikshayId, appointmentId, appointmentTime,focusPid,visitNo;
    private String indexName, indexInfo;
    private LinearLayout llSummaryContainer;
    private ScrollView svSummary;
    private Button btnFinalSubmit, btnBack;
    private TextView tvWarning;
    /**
     * Holds the one progress dialog currently showing. fetchSummaryData creates it and only the
     * members callbacks dismiss it; performFinalSubmit replaces it, and onDestroy dismisses
     * whichever is current.
     */
    private Dialog mProgressDialog;
    /**
     * Stays empty unless the mandatory-visits request succeeds with a non-null list. While it is
     * empty the submit gate in populateTable never applies and submit stays enabled.
     */
    private List<String> mandatoryVisits = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_summary);

        refNikshayId = getIntent().getStringExtra("ref_nikshay_id");
        // Trimmed once here, so every request that sends it uses the trimmed value.
        if (refNikshayId != null) refNikshayId = refNikshayId.trim();

        appointmentId = getIntent().getStringExtra("appointment_id");
        appointmentTime = getIntent().getStringExtra("appointment_time");
        focusPid = getIntent().getStringExtra("focus_pid");
        visitNo = getIntent().getStringExtra("visit_no");
        indexName = getIntent().getStringExtra("index_name");
        indexInfo = getIntent().getStringExtra("index_info");

        llSummaryContainer = findViewById(R.id.llSummaryContainer);
        svSummary = findViewById(R.id.svSummary);
        btnFinalSubmit = findViewById(R.id.btnFinalSubmit);
        btnBack = findViewById(R.id.btnBack);
        tvWarning = findViewById(R.id.tvWarning);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Back");
        }

        btnFinalSubmit.setOnClickListener(v -> performFinalSubmit());
        btnBack.setOnClickListener(v -> finish());

        // Started only after every view is looked up and listener attached, because the callbacks
        // fill llSummaryContainer and change btnFinalSubmit and tvWarning.
        fetchSummaryData();
    }

    /**
     * Chains the two loads. Whether the mandatory-visits call succeeds, returns an unusable body
     * or fails, it always goes on to fetchMembersData. The members table therefore still appears,
     * with the default empty list in the bad cases. The token is read once here and passed along.
     */
    private void fetchSummaryData() {
        mProgressDialog = Utils.callTransparentDialog(MemberSummaryActivity.this);
        String token = AppSettings.getInstance(MemberSummaryActivity.this).getToken();

        RestClient.getService().getMandatoryVisits().enqueue(new Callback<MandatoryVisitsResponse>() {
            @Override
            public void onResponse(Call<MandatoryVisitsResponse> call, Response<MandatoryVisitsResponse> response) {
                // A body or list that is null keeps the previous value instead of replacing it
                // with null, so contains() in populateTable cannot throw.
                if (response.isSuccessful() && response.body() != null && response.body().mandatoryVisits != null) {
                    mandatoryVisits = response.body().mandatoryVisits;
                }
                fetchMembersData(token);
            }
            @Override
            public void onFailure(Call<MandatoryVisitsResponse> call, Throwable t) {
                fetchMembersData(token);
            }
        });
    }

    /**
     * Loads the household members for refNikshayId at appointmentTime. Both callbacks dismiss the
     * progress dialog opened by fetchSummaryData. A non-success response only shows a toast and
     * leaves the container unchanged, which is empty on the first load.
     */
    private void fetchMembersData(String token) {
        RestClient.getService().getHouseholdMembers(token, refNikshayId, appointmentTime).enqueue(new Callback<List<MemberModel>>() {
            @Override
            public void onResponse(Call<List<MemberModel>> call, Response<List<MemberModel>> response) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    populateTable(response.body());
                } else {
                    Toast.makeText(MemberSummaryActivity.this, "Failed to fetch contacts summary", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<List<MemberModel>> call, Throwable t) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                Toast.makeText(MemberSummaryActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ordered list of viewer entries for the whole summary, rebuilt on each populateTable. Click
     * listeners capture positions in it, so entries are only ever appended while the table is
     * built and never reordered.
     */
    private ArrayList<ReportData> allReports = new ArrayList<>();
    private void populateTable(List<MemberModel> members) {
        // Both are cleared together so a repeated call neither duplicates cards nor leaves indices
        // that point at entries from an earlier build.
        llSummaryContainer.removeAllViews();
        allReports.clear();

        // Summary title
        TextView tvTitle = new TextView(this);
        String titleText = "Contacts Summary";
        if (visitNo != null && !visitNo.isEmpty()) {
            titleText += " (Visit No. " + visitNo + ")";
        }
        tvTitle.setText(titleText);
        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tvTitle.setTextSize(22);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(Color.parseColor("#212529"));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleLp.setMargins(0, 15, 0, 10);
        tvTitle.setLayoutParams(titleLp);
        llSummaryContainer.addView(tvTitle);

        if (indexName != null && !indexName.isEmpty()) {
            TextView tvIndex = new TextView(this);
            String info = indexInfo != null ? indexInfo : "";
            String ageGender = "";
            // Keeps the text from "Patient Age" onward, deletes that label and turns the gender
            // label into a slash. For example, "Patient Age : 45 Gender : Male" becomes " (45 /
            // Male)". Without that label the header shows the name alone.
            int ageIdx = info.indexOf("Patient Age");
            if (ageIdx != -1) {
                String part = info.substring(ageIdx).replace("Patient Age :", "").replace("Gender :","/").trim();
                ageGender = " (" + part + ")";
            }
            tvIndex.setText("Index Case: " + indexName + ageGender);
            tvIndex.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tvIndex.setTextSize(16);
            tvIndex.setTextColor(Color.DKGRAY);
            tvIndex.setPadding(0, 0, 0, 20);
            llSummaryContainer.addView(tvIndex);
        }

        // Starts true, so an empty member list, or one whose members all lack a pid, passes the
        // mandatory-visit gate.
        boolean allMembersHaveFiles = true;

        for (MemberModel m : members) {
            // A member without a pid gets no card and does not count toward the file check either.
            if (m.pid == null) continue;

            boolean memberHasFile = false;
            if (m.history != null) {
                // A member counts as having a file when any visit in its history has any of these
                // twelve file fields accepted by isValidFile. Result fields such as cytb or igra
                // do not count, only the file fields.
                for (MemberModel visit : m.history) {
                    if (isValidFile(visit.prescriptionFile) || isValidFile(visit.prescriptionReportFile) ||
                            isValidFile(visit.chestXrayImage) || isValidFile(visit.chestXrayReport) ||
                            isValidFile(visit.cytbReport) || isValidFile(visit.igraReport) || isValidFile(visit.tstReport) ||
                            isValidFile(visit.lftReport) || isValidFile(visit.kftReport) || isValidFile(visit.bloodSugarReport) ||
                            isValidFile(visit.cbcReport) || isValidFile(visit.otherTestReport)) {
                        memberHasFile = true;
                        break;
                    }
                }
            }
            if (!memberHasFile) allMembersHaveFiles = false;

            // Wrap each member in a CardView
            CardView card = new CardView(this);
            card.setUseCompatPadding(true);
            card.setCardElevation(6f);
            card.setRadius(12f);
            // equals on the member's non-null pid; a null focusPid simply gives false, so no card
            // is highlighted.
            if (m.pid.equals(focusPid)) {
                card.setCardBackgroundColor(Color.parseColor("#E8F0FE")); // Light Blue Highlight
            }
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            cardLp.setMargins(10, 10, 10, 20);
            card.setLayoutParams(cardLp);

            LinearLayout llInner = new LinearLayout(this);
            llInner.setOrientation(LinearLayout.VERTICAL);
            llInner.setPadding(15, 15, 15, 15);

            String fullName = (m.patientName != null ? m.patientName : "") + " " + (m.lastName != null ? m.lastName : "");
            String genderDisp = "";
            // genderName wins when present. Otherwise the raw code maps "0" or "male" to Male and
            // "1" or "female" to Female, in any case, and any other code is shown as is. A missing
            // age is shown as "0".
            if (m.genderName != null && !m.genderName.isEmpty()) {
                genderDisp = m.genderName;
            } else if (m.gender != null && !m.gender.isEmpty()) {
                if (m.gender.equalsIgnoreCase("0") || m.gender.equalsIgnoreCase("male")) {
                    genderDisp = "Male";
                } else if (m.gender.equalsIgnoreCase("1") || m.gender.equalsIgnoreCase("female")) {
                    genderDisp = "Female";
                } else {
                    genderDisp = m.gender;
                }
            }
            String ageGender = " (" + (m.age != null ? m.age : "0") + " Yrs / " + genderDisp + ")";

            TextView tvMember = new TextView(this);
            tvMember.setText(fullName.trim() + ageGender + " [PID: " + m.pid + "]");
            tvMember.setTextSize(18);
            tvMember.setTextColor(Color.parseColor("#002080"));
            tvMember.setBackgroundColor(Color.parseColor("#eeeeee"));
            tvMember.setTypeface(null, Typeface.BOLD);
            tvMember.setPadding(20, 15, 20, 15);
            llInner.addView(tvMember);

            TableLayout table = new TableLayout(this);
            table.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            TableRow header = new TableRow(this);
            header.setBackgroundColor(Color.parseColor("#eeeeee"));
            header.setPadding(5, 10, 5, 10);
            // Header weights 2:1:1:1 match the weights createSummaryRow gives its four cells.
            // Because createTextView sets a width of 0, the columns of header and rows line up by
            // weight.
            header.addView(createTextView("Test Name", true, 2, Gravity.START, Color.BLACK));
            header.addView(createTextView("Pres. Dt", true, 1, Gravity.CENTER, Color.BLACK));
            header.addView(createTextView("Report", true, 1, Gravity.CENTER, Color.BLACK));
            header.addView(createTextView("Up. Dt", true, 1, Gravity.CENTER, Color.BLACK));
            table.addView(header);

            // Each history entry is itself a MemberModel holding one visit's tests. Rows, and so
            // allReports entries, are added in history order.
            if (m.history != null && !m.history.isEmpty()) {
                for (MemberModel visit : m.history) {
                    addMemberVisitRowsToTable(table, visit, m);
                }
            } else {
                table.addView(createNoTestRow());
            }

            llInner.addView(table);
            card.addView(llInner);
            // The pid tag is what findViewWithTag looks for when scrolling to the focused member
            // below.
            card.setTag(m.pid); // 🔥 for scroll target
            llSummaryContainer.addView(card);
        }

        // For mandatory visits, final submit requires at least one file per contact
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

        if (focusPid != null) {
            // Posted so it runs after the new cards are laid out; before layout getTop would still
            // be 0. It scrolls to the card's top within llSummaryContainer.
            svSummary.post(() -> {
                View focusedView = llSummaryContainer.findViewWithTag(focusPid);
                if (focusedView != null) {
                    svSummary.smoothScrollTo(0, focusedView.getTop());
                }
            });
        }
    }

    /**
     * Adds rows in a fixed order, because that order decides the allReports indices. Prescription
     * gets a row if either of its files is valid. Chest X-ray gets two rows if it has result text
     * or a valid image or report. Each other test gets a row only when its result field is
     * non-empty; its report file alone does not add a row.
     */
    private void addMemberVisitRowsToTable(TableLayout table, MemberModel visit, MemberModel contact) {
        if (isValidFile(visit.prescriptionFile) || isValidFile(visit.prescriptionReportFile)) {
            table.addView(createSummaryRow("Physical Prescription", visit.prescriptionUploadDate, visit.prescriptionFile, visit.prescriptionReportFile, visit.prescriptionReportDate, true, contact));
        }
        if ((visit.chestXray != null && !visit.chestXray.isEmpty()) || isValidFile(visit.chestXrayImage) || isValidFile(visit.chestXrayReport)) {
            // The image is passed as both the clickable file and the report file. The download
            // icon then finds the entry this row just added, and the image row shows the image
            // date in both date columns.
            table.addView(createSummaryRow("Chest X-ray Image", visit.chestXrayImageDate, visit.chestXrayImage, visit.chestXrayImage, visit.chestXrayImageDate, true, contact));
            table.addView(createSummaryRow("Chest X-ray Report", visit.chestXrayDate, null, visit.chestXrayReport, visit.chestXrayReportDate, false, contact));
        }

        // Each row holds the display name, result, prescribed date, report file and report date.
        // The result at position 1 only decides whether the row is shown.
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
            if (test[1] != null && !test[1].isEmpty()) {
                table.addView(createSummaryRow(test[0], test[2], null, test[3], test[4], false, contact));
            }
        }
    }

    /**
     * Trims, then rejects empty values and the strings "null", "0" and "SKIP" in any case. For
     * example, " skip " gives false and "a.pdf" gives true.
     */
    private boolean isValidFile(String file) {
        if (file == null) return false;
        String f = file.trim();
        return !f.isEmpty() && !f.equalsIgnoreCase("null") && !f.equalsIgnoreCase("0") && !f.equalsIgnoreCase("SKIP");
    }

    /**
     * The row's main file is the clickable file when valid, otherwise the report file. Only when a
     * main file exists does the row add a ReportData entry. The test name becomes a blue
     * underlined link only when isClickableText is set and the clickable file itself is valid.
     */
    private TableRow createSummaryRow(String testName, String presDate, String clickableFile, String reportFile, String reportDate, boolean isClickableText, MemberModel contact) {
        TableRow row = new TableRow(this);
        row.setPadding(5, 12, 5, 12);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTest = createTextView(testName, false, 2, Gravity.START, Color.BLACK);
        String mainFile = null;
        if (isValidFile(clickableFile)) {
            mainFile = clickableFile;
        } else if (isValidFile(reportFile) && !reportFile.equals("SKIP")) {
            mainFile = reportFile;
        }

        if (mainFile != null) {
            String cName = (contact.patientName != null ? contact.patientName : "") + " " + (contact.lastName != null ? contact.lastName : "");
            // Unlike the card header, this contact line uses genderName only and does not fall
            // back to the gender code.
            String cAgeGender = "(" + (contact.age != null ? contact.age : "0") + " Yrs / " + (contact.genderName != null ? contact.genderName : "") + ")";
            String contactInfo = cName.trim() + " " + cAgeGender + " [PID: " + contact.pid + "]";

            String idxInfoStr = "";
            if (indexName != null) {
                String iAgeGender = "";
                if (indexInfo != null) {
                    int ageIdx = indexInfo.indexOf("Patient Age");
                    if (ageIdx != -1) iAgeGender = " (" + indexInfo.substring(ageIdx).replace("Patient Age :", "").replace("Gender :", "/").trim() + ")";
                }
                idxInfoStr = "Index Case: " + indexName + iAgeGender;
            }

            String testMeta = "Test Name: " + testName + " (Prescribed: " + (presDate != null ? presDate : "NA") + ")";
            String uploadMeta = "Uploaded on: " + (reportDate != null ? reportDate : "NA");
            // A file name containing "patientreport" or a slash is appended to the base as is; any
            // other name gets "patientreport/" in front. For example, "a.pdf" becomes base +
            // "patientreport/a.pdf", while "x/a.pdf" becomes base + "x/a.pdf".
            String finalUrl = "https://reports.example/" + (mainFile.contains("patientreport") || mainFile.contains("/") ? mainFile : "patientreport/" + mainFile);

            ReportData report = new ReportData(finalUrl, idxInfoStr, contactInfo, testMeta, uploadMeta, contact.pid);
            allReports.add(report);
            // Captured now, since later rows and the report icon below append more entries.
            final int reportIndex = allReports.size() - 1;

            if (isClickableText && isValidFile(clickableFile)) {
                tvTest.setTextColor(Color.BLUE);
                tvTest.setPaintFlags(tvTest.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tvTest.setOnClickListener(v -> launchViewer(reportIndex));
            }
        }

        row.addView(tvTest);
        row.addView(createTextView(formatSummaryDate(presDate), false, 1, Gravity.CENTER, Color.BLACK));

        View reportView;
        // A valid report file shows a download icon. The exact uppercase string "SKIP" leaves the
        // cell blank, and any other value, including "skip" in lower case, shows a red cross.
        if (isValidFile(reportFile)) {
            ImageView ivReport = new ImageView(this);
            ivReport.setImageResource(R.drawable.ic_baseline_download_24);
            ivReport.setColorFilter(Color.parseColor("#198754"));
            ivReport.setPadding(10, 5, 10, 5);
            // Set layout weight manually
            TableRow.LayoutParams lp = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            ivReport.setLayoutParams(lp);
            ivReport.setMinimumWidth(60);
            ivReport.setMinimumHeight(60);
            ivReport.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            // Built with the same rule as the viewer entry above, so the icon finds that entry. The
            // search takes the first entry with that URL, so a file already listed earlier in the
            // summary opens at that earlier position.
            String reportUrlMatch = "https://reports.example/" + (reportFile.contains("patientreport") || reportFile.contains("/") ? reportFile : "patientreport/" + reportFile);
            int matchedIdx = -1;
            for(int i=0; i<allReports.size(); i++) {
                if(allReports.get(i).url.equals(reportUrlMatch)) {
                    matchedIdx = i;
                    break;
                }
            }
            // A report that is not the row's main file (a prescription with its own report) gets its own
            // entry next to the row's, so its icon opens it.
            if (matchedIdx == -1) {
                // Reached only when the main file was the clickable file, since a report-file main
                // would already have matched its own URL. The last entry is therefore the one this
                // row added, and its details are copied for the report.
                ReportData main = allReports.get(allReports.size() - 1);
                allReports.add(new ReportData(reportUrlMatch, main.indexInfo, main.contactInfo, main.testInfo, main.uploadInfo, main.contactPid));
                matchedIdx = allReports.size() - 1;
            }
            final int finalMatchedIdx = matchedIdx;
            ivReport.setOnClickListener(v -> {
                if (finalMatchedIdx != -1) {
                    launchViewer(finalMatchedIdx);
                }
            });
            reportView = ivReport;
        } else {
            if ("SKIP".equals(reportFile)) {
                reportView = createTextView("", false, 1, Gravity.CENTER, Color.BLACK);
            } else {
                reportView = createTextView("✖", true, 1, Gravity.CENTER, Color.RED);
            }
        }
        row.addView(reportView);

        // Same formatting as the prescribed-date column; an empty or missing date shows as an
        // empty cell.
        row.addView(createTextView(formatSummaryDate(reportDate), false, 1, Gravity.CENTER, Color.BLACK));
        return row;
    }

    /**
     * The viewer gets the whole list and a start position, so it can move between all reports of
     * the summary, not just the one tapped.
     */
    private void launchViewer(int index) {
        Intent intent = new Intent(this, ReportViewerActivity.class);
        intent.putExtra("report_list", allReports);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Used for a member whose history is null or empty, so the card still shows a table under its
     * header.
     */
    private TableRow createNoTestRow() {
        TableRow row = new TableRow(this);
        row.setPadding(5, 15, 5, 15);
        TextView tv = createTextView("No Test Records Found", false, 4, Gravity.CENTER, Color.GRAY);
        row.addView(tv);
        return row;
    }

    /**
     * Width 0 with a weight makes the cells of a row share its width in proportion, which keeps
     * header and rows aligned.
     */
    private TextView createTextView(String text, boolean isBold, int weight, int gravity, int textColor) {
        TextView tv = new TextView(this);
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
     * Converts a date to dd-MM-yy. A non-empty result from Utils.getDate is parsed as dd-MM-yyyy;
     * otherwise the raw value is parsed as yyyy-MM-dd. DateFormat.parse reads from the start and
     * ignores trailing text. Any parse error returns the input unchanged, and null or empty input
     * gives an empty string.
     */
    private String formatSummaryDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return "";
        String result = Utils.getDate(dateStr);
        try {
            Date date;
            if (result != null && !result.isEmpty()) {
                date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(result);
            } else {
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateStr);
            }
            return new SimpleDateFormat("dd-MM-yy", Locale.US).format(date);
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Sends the visit for final submission with token and user id from AppSettings. Success is
     * judged by the HTTP status alone, not by the ApiResponse body. On success it opens
     * MainActivity with showApproved set, clearing activities above an existing MainActivity, and
     * finishes this screen; a failure only shows a toast.
     */
    private void performFinalSubmit() {
        mProgressDialog = Utils.callTransparentDialog(MemberSummaryActivity.this);
        String token = AppSettings.getInstance(MemberSummaryActivity.this).getToken();
        String userId = AppSettings.getInstance(MemberSummaryActivity.this).getString("user_id");
        String appId = appointmentId != null ? appointmentId : "";
        String appTime = appointmentTime != null ? appointmentTime : "";
        String vNo = visitNo != null ? visitNo : "";

        RestClient.getService().finalSubmit(token, refNikshayId, userId, appId, appTime, vNo).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                if (response.isSuccessful()) {
                    Toast.makeText(MemberSummaryActivity.this, "All records submitted successfully", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(MemberSummaryActivity.this, MainActivity.class);
                    intent.putExtra("showApproved", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(MemberSummaryActivity.this, "Final submission failed", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                Toast.makeText(MemberSummaryActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity goes away so a request still running does not leave its
        // dialog attached to a destroyed window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        super.onDestroy();
    }
}
