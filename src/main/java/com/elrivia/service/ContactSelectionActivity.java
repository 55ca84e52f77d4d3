/*
 * Shows the household contacts of one index case, identified by the Nikshay ID passed in the
 * launching intent, as cards built in code. Each onResume triggers fetchContacts, whose Retrofit
 * callback either fills the header and cards through populateContacts or clears them. Every card
 * and button copies the same intent extras (Nikshay ID, appointment id and time, visit number) to
 * AddContactActivity, ContactTestActivity or ReportHistoryActivity, so the next screen works on
 * the same case. A read_only extra hides every control that adds, edits or tests contacts, leaving
 * only the list and the report history.
 */
package com.elrivia.service;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.MemberModel;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactSelectionActivity extends AppCompatActivity {

    private TextView tvIndexName, tvNikshayId;
    private LinearLayout llContactsContainer;
    private Button btnContinue, btnAddContact;
    /**
     * All four are read once from the launching intent's extras in onCreate and copied unchanged
     * into each outgoing intent; any missing extra stays null and is forwarded as null.
     */
    private String refNikshayId, appointmentId, appointmentTime, visitNo;
    private Dialog mProgressDialog;
    /**
     * Set once from the read_only extra; initUI and populateContacts check it to hide controls,
     * and onResponse checks it before showing Continue.
     */
    private boolean isReadOnly = false;

    /**
     * Request code for both the add and the edit launch of AddContactActivity; the result is never
     * inspected, because returning from that screen resumes this one and onResume reloads the
     * list.
     */
    private static final int ADD_CONTACT_REQUEST = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selection);

        // The extras are read before initUI because initUI uses isReadOnly and refNikshayId
        // straight away.
        refNikshayId = getIntent().getStringExtra("ref_nikshay_id");
        appointmentId = getIntent().getStringExtra("appointment_id");
        appointmentTime = getIntent().getStringExtra("appointment_time");
        visitNo = getIntent().getStringExtra("visit_no");
        isReadOnly = getIntent().getBooleanExtra("read_only", false);

        initUI();
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Only read-only mode replaces the title; otherwise the title set elsewhere for this
            // activity stays.
            if (isReadOnly) {
                getSupportActionBar().setTitle("Contact List (View Only)");
            }
        }

        tvIndexName = findViewById(R.id.tvIndexName);
        tvNikshayId = findViewById(R.id.tvNikshayId);
        llContactsContainer = findViewById(R.id.llContactsContainer);
        btnContinue = findViewById(R.id.btnContinue);
        btnAddContact = findViewById(R.id.btnAddContact);

        // In read-only mode both buttons are hidden before any data arrives, and onResponse never
        // shows Continue again.
        if (isReadOnly) {
            btnAddContact.setVisibility(View.GONE);
            btnContinue.setVisibility(View.GONE);
        }

        // String.format writes "null" here when the ref_nikshay_id extra is absent.
        tvNikshayId.setText(String.format("Nikshay ID: %s", refNikshayId));

        btnAddContact.setOnClickListener(v -> {
            Intent intent = new Intent(this, AddContactActivity.class);
            intent.putExtra("ref_nikshay_id", refNikshayId);
            startActivityForResult(intent, ADD_CONTACT_REQUEST);
        });

        btnContinue.setOnClickListener(v -> {
            Intent intent = new Intent(this, ContactTestActivity.class);
            intent.putExtra("ref_nikshay_id", refNikshayId);
            intent.putExtra("appointment_id", appointmentId);
            intent.putExtra("appointment_time", appointmentTime);
            intent.putExtra("visit_no", visitNo);
            // Index name and info come straight from this activity's own launching intent, not
            // from the loaded member list.
            intent.putExtra("index_name", getIntent().getStringExtra("index_name"));
            intent.putExtra("index_info", getIntent().getStringExtra("index_info"));
            startActivity(intent);
            // Finishing takes this screen off the back stack, so leaving the test screen does not
            // return to the selection list.
            finish();
        });
    }

    private void fetchContacts() {
        // The dialog is shown before the request and dismissed in both callbacks; Retrofit
        // delivers these callbacks on the main thread, so they can touch views directly.
        mProgressDialog = Utils.callTransparentDialog(this);
        String token = AppSettings.getInstance(this).getToken();

        RestClient.getService().getHouseholdMembers(token, refNikshayId, appointmentTime).enqueue(new Callback<List<MemberModel>>() {
            @Override
            public void onResponse(Call<List<MemberModel>> call, Response<List<MemberModel>> response) {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // An empty list is handled like a failed response: the cards are cleared and
                // Continue is hidden until a later load succeeds.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    // The header takes the index description from the first member only;
                    // indexFullInfo on later members is ignored.
                    MemberModel first = response.body().get(0);
                    tvIndexName.setText(first.indexFullInfo != null ? first.indexFullInfo : "Unknown Index Case");
                    populateContacts(response.body());
                    if (!isReadOnly) btnContinue.setVisibility(View.VISIBLE);
                } else {
                    tvIndexName.setText("No household contacts found.");
                    llContactsContainer.removeAllViews();
                    btnContinue.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<MemberModel>> call, Throwable t) {
                // A network failure only shows a toast; the cards and Continue keep whatever the
                // previous load left.
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                Toast.makeText(ContactSelectionActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void populateContacts(List<MemberModel> contacts) {
        // Clearing first stops cards from piling up, since this runs after every successful load
        // and each onResume starts one.
        llContactsContainer.removeAllViews();

        for (int i = 0; i < contacts.size(); i++) {
            // memberIndex is the position in the full server list, counted before members without
            // a pid are skipped; with [A (pid null), B], B's card still passes start_index 1 to
            // ContactTestActivity.
            final int memberIndex = i;
            MemberModel m = contacts.get(i);

            // Members without a pid get no card.
            if (m.pid == null) continue;

            // 1. CARD CONTAINER
            CardView card = new CardView(this);
            card.setUseCompatPadding(true);
            // The radius, elevation, margin and padding values here are raw pixels, not dp, so
            // card spacing changes with screen density.
            card.setRadius(8);
            card.setCardElevation(4);

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(0, 0, 0, 6);
            card.setLayoutParams(cardParams);

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(20, 12, 20, 12);

            // -- HEADER SECTION (Name + Reports + Edit) --
            RelativeLayout rlHeader = new RelativeLayout(this);
            rlHeader.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Null name parts become empty strings and the later trim drops the spare space:
            // patientName "A" with lastName null gives "A ", shown as "A".
            String fullName = (m.patientName != null ? m.patientName : "") + " " + (m.lastName != null ? m.lastName : "");
            
            // Extract and format date if available
            String contactAddedStr = "";
            if (m.contactAddedDate != null && !m.contactAddedDate.isEmpty()) {
                // When Utils.getDate returns null or empty, the stored string is shown as it is,
                // so a non-empty date always appears in parentheses.
                String d = Utils.getDate(m.contactAddedDate);
                if (d == null || d.isEmpty()) d = m.contactAddedDate;
                contactAddedStr = " (" + d + ")";
            }

            TextView tvName = new TextView(this);
            int nameId = View.generateViewId();
            tvName.setId(nameId);
            // Name "A", a contact date shown as D and pid 7 produce the label "A (D) [PID: 7]".
            tvName.setText(fullName.trim() + contactAddedStr + " [PID: " + m.pid + "]");
            tvName.setTextSize(18);
            tvName.setTextColor(Color.BLACK);
            tvName.setTypeface(null, Typeface.BOLD);
            
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            // RelativeLayout keeps one anchor per rule, so the LEFT_OF rule added again once the
            // button group has its id replaces this one.
            nameParams.addRule(RelativeLayout.LEFT_OF, 1002);
            tvName.setLayoutParams(nameParams);
            rlHeader.addView(tvName);

            // Buttons Group (Edit + View Report)
            LinearLayout llBtnHeader = new LinearLayout(this);
            int headerBtnsId = View.generateViewId();
            llBtnHeader.setId(headerBtnsId);
            llBtnHeader.setOrientation(LinearLayout.HORIZONTAL);
            RelativeLayout.LayoutParams btnHeaderLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnHeaderLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            btnHeaderLp.addRule(RelativeLayout.CENTER_VERTICAL);
            llBtnHeader.setLayoutParams(btnHeaderLp);

            // Edit Button
            ImageButton btnEditContact = new ImageButton(this);
            btnEditContact.setImageResource(android.R.drawable.ic_menu_edit);
            btnEditContact.setBackgroundColor(Color.TRANSPARENT);
            // 35 by 35 raw pixels, with padding cleared so the icon fills the button.
            LinearLayout.LayoutParams editBtnLp = new LinearLayout.LayoutParams(35, 35);
            btnEditContact.setLayoutParams(editBtnLp);
            btnEditContact.setPadding(0,0,0,0);
            // The lambda captures this iteration's m, so each card edits its own member; putExtra
            // accepts the model only because MemberModel is Serializable or Parcelable.
            btnEditContact.setOnClickListener(v -> {
                Intent intent = new Intent(this, AddContactActivity.class);
                intent.putExtra("ref_nikshay_id", refNikshayId);
                intent.putExtra("edit_member", m);
                startActivityForResult(intent, ADD_CONTACT_REQUEST);
            });
            // Edit is hidden in read-only mode, while Previous reports stays available in both
            // modes.
            if (isReadOnly) btnEditContact.setVisibility(View.GONE);
            llBtnHeader.addView(btnEditContact);

            // View Report Button
            TextView tvReportsHeader = new TextView(this);
            tvReportsHeader.setText("Previous reports");
            tvReportsHeader.setTextColor(Color.WHITE);
            tvReportsHeader.setTextSize(12);
            tvReportsHeader.setPadding(15, 5, 15, 5);
            tvReportsHeader.setTypeface(null, Typeface.BOLD);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor("#002080"));
            gd.setCornerRadius(10);
            tvReportsHeader.setBackground(gd);
            LinearLayout.LayoutParams reportsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            reportsLp.setMarginStart(10);
            tvReportsHeader.setLayoutParams(reportsLp);
            tvReportsHeader.setOnClickListener(v -> {
                Intent intent = new Intent(this, ReportHistoryActivity.class);
                intent.putExtra("ref_nikshay_id", refNikshayId);
                intent.putExtra("appointment_id", appointmentId);
                intent.putExtra("appointment_time", appointmentTime);
                // Passes this card's pid as focus_pid along with the case and appointment extras.
                intent.putExtra("focus_pid", m.pid);
                startActivity(intent);
            });
            llBtnHeader.addView(tvReportsHeader);

            rlHeader.addView(llBtnHeader);
            
            // Keep the name left of the generated button group id
            nameParams.addRule(RelativeLayout.LEFT_OF, headerBtnsId);
            // The same params object is set again so the view picks up the changed rule.
            tvName.setLayoutParams(nameParams);

            ll.addView(rlHeader);

            // -- DETAILS SECTION --
            TextView tvDetails = new TextView(this);
            // A missing age shows as 0 and a missing gender as blank, giving "0 Yrs / ".
            tvDetails.setText(String.format("%s Yrs / %s",
                    m.age != null ? m.age : "0",
                    m.genderName != null ? m.genderName : ""));
            tvDetails.setTextSize(15);
            tvDetails.setTextColor(Color.GRAY);
            tvDetails.setPadding(0, 2, 0, 0);
            ll.addView(tvDetails);

            // The risk, symptom, medicine and dose lines are added only when their field is
            // non-empty, so card heights vary.
            if (m.riskFactor != null && !m.riskFactor.isEmpty()) {
                TextView tvRisk = new TextView(this);
                tvRisk.setText(String.format("Risk Factor: %s", m.riskFactor));
                tvRisk.setTextSize(14);
                tvRisk.setTextColor(Color.parseColor("#E74C3C"));
                tvRisk.setPadding(0, 4, 0, 0);
                ll.addView(tvRisk);
            }

            // Symptoms, shown below Risk Factor
            if (m.symptoms != null && !m.symptoms.isEmpty()) {
                String sympAddedStr = "";
                if (m.symptomsAddedDate != null && !m.symptomsAddedDate.isEmpty()) {
                    // Same fallback as the contact date: when Utils.getDate gives null or empty,
                    // the raw symptoms date is shown.
                    String d = Utils.getDate(m.symptomsAddedDate);
                    if (d == null || d.isEmpty()) d = m.symptomsAddedDate;
                    sympAddedStr = " (" + d + ")";
                }
                TextView tvSymptoms = new TextView(this);
                tvSymptoms.setText(String.format("Symptoms: %s%s", m.symptoms, sympAddedStr));
                tvSymptoms.setTextSize(14);
                tvSymptoms.setTextColor(Color.parseColor("#002080"));
                tvSymptoms.setPadding(0, 4, 0, 0);
                ll.addView(tvSymptoms);
            }

            // Medicine Name & Medicine Dose First Date
            if (m.medicineName != null && !m.medicineName.isEmpty()) {
                TextView tvMed = new TextView(this);
                tvMed.setText(String.format("Medicine: %s", m.medicineName));
                tvMed.setTextSize(14);
                tvMed.setTextColor(Color.parseColor("#27AE60"));
                tvMed.setPadding(0, 4, 0, 0);
                ll.addView(tvMed);
            }
            if (m.alarmDatetime != null && !m.alarmDatetime.isEmpty()) {
                TextView tvDose = new TextView(this);
                String formattedDate = m.alarmDatetime;
                try {
                    // Converts a 24-hour "yyyy-MM-dd HH:mm:ss" value to day, month name and year
                    // with a 12-hour clock, so hour 14 shows as 02 PM; if parsing throws, the raw
                    // string is kept.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.getDefault());
                    Date date = inputFormat.parse(m.alarmDatetime);
                    if (date != null) formattedDate = outputFormat.format(date);
                } catch (Exception e) {
                }
                tvDose.setText(String.format("1st Dose: %s", formattedDate));
                tvDose.setTextSize(14);
                tvDose.setTextColor(Color.parseColor("#8E44AD"));
                tvDose.setPadding(0, 4, 0, 0);
                ll.addView(tvDose);
            }

            // -- BUTTONS SECTION --
            LinearLayout llBtns = new LinearLayout(this);
            llBtns.setOrientation(LinearLayout.HORIZONTAL);
            llBtns.setPadding(0, 8, 0, 0);
            llBtns.setGravity(Gravity.END);

            Button btnTestForm = new Button(this, null, com.google.android.material.R.attr.materialButtonStyle);
            btnTestForm.setText("Test Form");
            btnTestForm.setTextSize(14);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnTestForm.setLayoutParams(btnLp);
            // Unlike Continue, this does not finish, so returning from the test form resumes this
            // list and reloads it; start_index carries memberIndex and from_selection is set to
            // true.
            btnTestForm.setOnClickListener(v -> {
                Intent intent = new Intent(this, ContactTestActivity.class);
                intent.putExtra("ref_nikshay_id", refNikshayId);
                intent.putExtra("appointment_id", appointmentId);
                intent.putExtra("appointment_time", appointmentTime);
                intent.putExtra("visit_no", visitNo);
                intent.putExtra("start_index", memberIndex);
                intent.putExtra("from_selection", true);
                startActivity(intent);
            });
            // Read-only mode hides the whole button row, not just the Test Form button.
            if (isReadOnly) llBtns.setVisibility(View.GONE);
            llBtns.addView(btnTestForm);

            ll.addView(llBtns);

            card.addView(ll);
            llContactsContainer.addView(card);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume is what refreshes the list after a contact is added, edited or
        // tested.
        fetchContacts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh is handled by onResume
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing and returning true handles the toolbar Up arrow without depending on a
        // declared parent activity.
        finish();
        return true;
    }
}
