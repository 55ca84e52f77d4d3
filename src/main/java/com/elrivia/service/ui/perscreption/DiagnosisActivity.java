/*
 * Collects the diagnosis step of a prescription: the diagnosis, a description, and whether drugs
 * are involved with an optional drugs description. The screen either starts a new prescription or
 * fills in a prescription passed in under "MyClass" when "from_select" is true. When "from_chat"
 * is the string "true", a patient header is filled from the passed review data, and that data is
 * forwarded. Pressing next checks the fields in order, writes them into the prescription and opens
 * MedicineActivity with the prescription and the chat flag.
 */
package com.elrivia.service.ui.perscreption;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomEdittext;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.modal.perscreption.ReviewData;
import com.elrivia.service.support.PermissionActivity;

import java.util.Objects;

public class DiagnosisActivity extends PermissionActivity {

    /**
     * Holds "1" when the drugs option is chosen and "0" otherwise; it starts as "0" to match the
     * hidden drugs field for a new prescription.
     */
    String drugsType = "0";
    private ReviewData reviewData;
    private Button btn_back;
    private RadioGroup radioGroup;
    private RadioButton rdYes, rdNo;
    private Button btn_next;
    private MainPrescription prescription;
    private CustomEdittext et_diagnosis, et_description, et_drugs;
    private TextView txt_hometitle, txt_name, txt_age, txt_sex;
    private CardView card_header;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis);
        txt_hometitle = findViewById(R.id.txt_hometitle);
        et_description = findViewById(R.id.et_description);
        et_diagnosis = findViewById(R.id.et_diagnosis);
        et_drugs = findViewById(R.id.et_drugs);
        radioGroup = findViewById(R.id.radioGroup);
        rdYes = findViewById(R.id.rdYes);
        rdNo = findViewById(R.id.rdno);
        card_header = findViewById(R.id.card_header);
        txt_sex = findViewById(R.id.txt_sex);
        txt_age = findViewById(R.id.txt_age);
        txt_name = findViewById(R.id.txt_name);
        btn_next = findViewById(R.id.btn_next);
        btn_back = findViewById(R.id.btn_back);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        // Setup runs only after every view is looked up, because ClickTabListener reads and
        // changes these fields.
        ClickTabListener();
    }

    @Override
    public void ClickTabListener() {
        txt_hometitle.setText("Diagnosis");

        // The flag must equal "true" exactly; any other value, or no extra, leaves reviewData null
        // and hides the header below.
        if (getIntent().getStringExtra("from_chat") != null && getIntent().getStringExtra("from_chat").equals("true")) {
            reviewData = (ReviewData) getIntent().getSerializableExtra("review_data");
        }
        // The drugs field starts hidden and is shown only when the stored or chosen drugs type is
        // "1".
        et_drugs.setVisibility(View.GONE);
        // When editing, the passed prescription must be present and have a non-null drugs_Type,
        // because both are dereferenced directly.
        if (getIntent().getBooleanExtra("from_select", false)) {
            prescription = (MainPrescription) getIntent().getSerializableExtra("MyClass");
            et_diagnosis.setText(prescription.str_diagnosis);
            et_drugs.setText(prescription.drugs_description);
            // The radio listener is attached only further down, so this branch sets drugsType and
            // the field visibility itself instead of relying on setChecked to trigger them.
            if (prescription.drugs_Type.equalsIgnoreCase("1")) {
                rdYes.setChecked(true);
                drugsType = prescription.drugs_Type;
                et_drugs.setVisibility(View.VISIBLE);
            } else {

                drugsType = prescription.drugs_Type;
                rdNo.setChecked(true);
                et_drugs.setVisibility(View.GONE);
            }
            et_description.setText(prescription.str_description);
        } else {
            // A new, empty prescription is created here so that the next handler always has an
            // object to fill.
            this.prescription = new MainPrescription();
        }
        // Keeps drugsType and the drugs field visibility in step with the radio group after the
        // initial state.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rdYes) {
                drugsType = "1";
                et_drugs.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.rdno) {
                drugsType = "0";
                et_drugs.setVisibility(View.GONE);
            }
        });
        // Uses the same "true" test as the earlier read, so reviewData is non-null inside this
        // branch whenever the extra held review data.
        if (getIntent().getStringExtra("from_chat") != null && getIntent().getStringExtra("from_chat").equals("true")) {
            card_header.setVisibility(View.VISIBLE);

            if (reviewData.pat_name != null) {
                txt_name.setText(reviewData.pat_name);
            }
            if (reviewData.pat_age != null) {
                txt_age.setText(reviewData.pat_age);
            }
            if (reviewData.pat_sex != null) {

                // Sex is coded as "0" for Male; any other non-null value is shown as Female.
                if (reviewData.pat_sex.equalsIgnoreCase("0")) {
                    txt_sex.setText("Male");
                } else {
                    txt_sex.setText("Female");
                }
            }

        } else {
            card_header.setVisibility(View.GONE);

        }
        btn_back.setOnClickListener(v -> finish());
        btn_next.setOnClickListener(v -> {
            // Only the first failing check shows an error, in this order: diagnosis, then
            // description, then the drugs text, which is required only when drugsType is "1".
            if (Objects.requireNonNull(et_diagnosis.getText()).toString().trim().equals("")) {
                et_diagnosis.setError(getString(R.string.enter_diagnosis));
            } else if (Objects.requireNonNull(et_description.getText()).toString().trim().equals("")) {
                et_description.setError(getString(R.string.enter_description));
            } else if (drugsType.equalsIgnoreCase("1") && Objects.requireNonNull(et_drugs.getText()).toString().trim().equals("")) {
                et_drugs.setError(getString(R.string.enter_description));
            } else {
                prescription.str_diagnosis = et_diagnosis.getText().toString().trim();
                prescription.str_description = et_description.getText().toString().trim();
                // The drugs text is copied even when the drugs type is "0", so text typed before
                // switching to No is kept in the prescription.
                prescription.drugs_description = et_drugs.getText().toString().trim();
                prescription.drugs_Type = drugsType;
                // The chat flag is passed on as received, which may be null, so later screens
                // apply the same "true" test.
                Intent intent = new Intent(DiagnosisActivity.this, MedicineActivity.class).putExtra("MyClass", prescription).putExtra("from_chat", getIntent().getStringExtra("from_chat"));
                if (getIntent().getStringExtra("from_chat") != null && getIntent().getStringExtra("from_chat").equals("true")) {
                    intent.putExtra("review_data", reviewData);
                }
                startActivity(intent);
            }
        });

    }

    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {
    }
}
