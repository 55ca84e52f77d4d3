/*
 * Lets the user add a household contact, or edit one passed in the launching intent, and posts it
 * to the server. onCreate reads the intent extras, binds views and listeners in initUI, then
 * fetches the risk-factor and symptom options; only when that response arrives are the option
 * arrays filled and, in edit mode, the form pre-filled, because pre-filling matches saved codes
 * against the loaded arrays. Choices are kept as index lists into the option arrays, shown as
 * names and turned back into comma-joined codes on save. The fetch and the save share the progress
 * dialog field, and each dismisses it in both callbacks.
 */
package com.elrivia.service;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elrivia.service.apisupport.ApiResponse;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.MemberModel;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddContactActivity extends AppCompatActivity {

    private EditText etName, etLastName, etAge;
    private RadioGroup rgGender;
    private TextView tvSelectedRisk, tvSelectedSymptoms, tvSelectedMaritalStatus;
    private View btnSelectRisk, btnSelectSymptoms, btnSelectMaritalStatus;
    private Button btnSave;

    /**
     * Reassigned by each request; the callbacks dismiss whichever dialog the field holds at that
     * moment.
     */
    private Dialog mProgressDialog;
    private String refNikshayId;
    /**
     * Non-null puts the screen in edit mode, which changes the title, button text, toast messages
     * and the pid sent on save.
     */
    private MemberModel editMember;

    // Dynamic Data from API
    private String[] riskOptions = {}, riskCodes = {};
    /**
     * Runs parallel to riskOptions and riskCodes with the same length; the multi-select dialog
     * changes it in place.
     */
    private boolean[] riskChecked = {};
    /**
     * Indexes into the risk arrays in the order they were ticked; this order sets both the label
     * text and the code order on save.
     */
    private final List<Integer> selectedRiskIndexes = new ArrayList<>();

    private String[] symptomOptions = {}, symptomCodes = {};
    private boolean[] symptomChecked = {};
    private final List<Integer> selectedSymptomIndexes = new ArrayList<>();

    /**
     * Parallel to maritalCodes: the label at index i goes with the code at index i, so "Married"
     * maps to "2".
     */
    private String[] maritalOptions = {"Single", "Married", "Divorced", "Widowed"};
    private String[] maritalCodes = {"1", "2", "3", "4"};
    /**
     * Stays empty until a status is picked or pre-filled, and is sent as it is when nothing is
     * chosen.
     */
    private String selectedMaritalCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        refNikshayId = getIntent().getStringExtra("ref_nikshay_id");
        editMember = (MemberModel) getIntent().getSerializableExtra("edit_member");

        initUI();
        // Runs after initUI because the response handler may pre-fill views that initUI binds.
        fetchOptionsFromDB(); // Fetch Risks & Symptoms dynamically
    }

    private void fetchOptionsFromDB() {
        mProgressDialog = Utils.callTransparentDialog(this);
        String token = AppSettings.getInstance(this).getToken();
        
        RestClient.getService().getOptions(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Dismissed first, so the dialog closes whether the payload parses or not.
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = response.body();
                    
                    // Parse Risk Factors
                    JsonArray risks = data.getAsJsonArray("risk_factors");
                    // The arrays are replaced at the response size; the click listeners read these
                    // fields when clicked, so they get the new arrays rather than the empty ones
                    // from construction.
                    riskOptions = new String[risks.size()];
                    riskCodes = new String[risks.size()];
                    riskChecked = new boolean[risks.size()];
                    for(int i=0; i<risks.size(); i++) {
                        JsonObject option = risks.get(i).getAsJsonObject();
                        // Each entry must carry option_name and value: the name is shown in the
                        // dialog and the value is the code sent to the server.
                        riskOptions[i] = option.get("option_name").getAsString();
                        riskCodes[i] = option.get("value").getAsString();
                    }
                    
                    // Parse Symptoms
                    JsonArray symptoms = data.getAsJsonArray("symptoms");
                    symptomOptions = new String[symptoms.size()];
                    symptomCodes = new String[symptoms.size()];
                    symptomChecked = new boolean[symptoms.size()];
                    for(int i=0; i<symptoms.size(); i++) {
                        JsonObject option = symptoms.get(i).getAsJsonObject();
                        symptomOptions[i] = option.get("option_name").getAsString();
                        symptomCodes[i] = option.get("value").getAsString();
                    }
                    
                    // If in edit mode, pre-fill data
                    if (editMember != null) preFillData();
                    
                } else {
                    // The option arrays stay empty, so the risk and symptom buttons keep showing
                    // the loading toast.
                    Toast.makeText(AddContactActivity.this, "Failed to load options from DB", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                Toast.makeText(AddContactActivity.this, "Network Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void preFillData() {
        etName.setText(editMember.patientName);
        etLastName.setText(editMember.lastName);
        etAge.setText(editMember.age);
        // Uses the same codes validateAndSave sends, "1" male and "2" female; any other value
        // leaves no radio button checked.
        if ("1".equals(editMember.gender)) rgGender.check(R.id.rbMale);
        else if ("2".equals(editMember.gender)) rgGender.check(R.id.rbFemale);

        // A linear search; a code not in maritalCodes leaves selectedMaritalCode empty and the
        // label unchanged.
        if (editMember.marital_status != null) {
            for (int i = 0; i < maritalCodes.length; i++) {
                if (maritalCodes[i].equals(editMember.marital_status)) {
                    selectedMaritalCode = maritalCodes[i];
                    tvSelectedMaritalStatus.setText(maritalOptions[i]);
                    break;
                }
            }
        }

        // Match Multi-Select Factors by Code
        if (editMember.riskFactorCodes != null) {
            // Each saved code is trimmed and looked up in riskCodes. With "3, 7" and riskCodes
            // ["1","3","7"], "3" matches index 1 and " 7" becomes "7" at index 2, giving indexes
            // [1,2]; codes not found are skipped.
            String[] savedRisks = editMember.riskFactorCodes.split(",");
            for (String saved : savedRisks) {
                for (int i = 0; i < riskCodes.length; i++) {
                    if (riskCodes[i].equals(saved.trim())) {
                        riskChecked[i] = true;
                        selectedRiskIndexes.add(i);
                        break;
                    }
                }
            }
            // Refreshes the label from the indexes just matched; with no matches it shows "None
            // Selected".
            updateDisplay(selectedRiskIndexes, riskOptions, tvSelectedRisk);
        }

        if (editMember.symptomsCodes != null) {
            String[] savedSymptoms = editMember.symptomsCodes.split(",");
            for (String saved : savedSymptoms) {
                for (int i = 0; i < symptomCodes.length; i++) {
                    if (symptomCodes[i].equals(saved.trim())) {
                        symptomChecked[i] = true;
                        selectedSymptomIndexes.add(i);
                        break;
                    }
                }
            }
            updateDisplay(selectedSymptomIndexes, symptomOptions, tvSelectedSymptoms);
        }
        btnSave.setText("Update Contact");
    }

    /**
     * Joins the option names at the given indexes with ", " in list order. Indexes [2,0] over
     * options [A,B,C] give "C, A", and an empty list gives "None Selected".
     */
    private void updateDisplay(List<Integer> indexes, String[] options, TextView tv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indexes.size(); i++) {
            sb.append(options[indexes.get(i)]);
            if (i < indexes.size() - 1) sb.append(", ");
        }
        tv.setText(sb.length() > 0 ? sb.toString() : "None Selected");
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // editMember has already been read in onCreate, so the title reflects the mode.
            getSupportActionBar().setTitle(editMember != null ? "Edit Household Contact" : "Add Household Contact");
        }

        etName = findViewById(R.id.etName);
        etLastName = findViewById(R.id.etLastName);
        etAge = findViewById(R.id.etAge);
        rgGender = findViewById(R.id.rgGender);
        tvSelectedRisk = findViewById(R.id.tvSelectedRisk);
        tvSelectedSymptoms = findViewById(R.id.tvSelectedSymptoms);
        tvSelectedMaritalStatus = findViewById(R.id.tvSelectedMaritalStatus);
        btnSelectRisk = findViewById(R.id.btnSelectRisk);
        btnSelectSymptoms = findViewById(R.id.btnSelectSymptoms);
        btnSelectMaritalStatus = findViewById(R.id.btnSelectMaritalStatus);
        btnSave = findViewById(R.id.btnSaveContact);

        // The lambdas read the fields at click time, so they pass whatever arrays the fetch put in
        // place.
        btnSelectRisk.setOnClickListener(v -> showMultiSelectDialog("Select Risk Factors", riskOptions, riskChecked, selectedRiskIndexes, tvSelectedRisk));
        btnSelectSymptoms.setOnClickListener(v -> showMultiSelectDialog("Select Symptoms", symptomOptions, symptomChecked, selectedSymptomIndexes, tvSelectedSymptoms));
        btnSelectMaritalStatus.setOnClickListener(v -> showSingleSelectDialog("Marital Status", maritalOptions, maritalCodes));
        btnSave.setOnClickListener(v -> validateAndSave());
    }

    /**
     * Tapping an item closes the dialog and sets the code and label at once; whatever title and
     * arrays are passed, the choice is stored in the marital fields.
     */
    private void showSingleSelectDialog(String title, String[] options, String[] codes) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(options, (dialog, which) -> {
            selectedMaritalCode = codes[which];
            tvSelectedMaritalStatus.setText(options[which]);
        });
        builder.show();
    }

    private void showMultiSelectDialog(String title, String[] options, boolean[] checkedItems, List<Integer> selectedIndexes, TextView displayView) {
        // Empty arrays mean the options have not loaded, or failed to load, so no dialog is built.
        if (options == null || options.length == 0) {
            Toast.makeText(this, "Loading options, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        // The checked array and the index list are changed as each item is toggled, so they
        // already hold the choice before OK or Cancel. OK only refreshes the label; Cancel or back
        // puts back what they held when the dialog opened.
        boolean[] checkedBefore = checkedItems.clone();
        // Copied so the cancel listener can put the list back as it was when the dialog opened.
        List<Integer> indexesBefore = new ArrayList<>(selectedIndexes);
        builder.setMultiChoiceItems(options, checkedItems, (dialog, which, isChecked) -> {
            // The contains check stops an index from being added twice if the same item is
            // reported checked again.
            if (isChecked) { if (!selectedIndexes.contains(which)) selectedIndexes.add(which); } 
            else selectedIndexes.remove(Integer.valueOf(which));
        });
        // Builds the same text as updateDisplay, from the list already changed by the item
        // listener.
        builder.setPositiveButton("OK", (dialog, which) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < selectedIndexes.size(); i++) {
                sb.append(options[selectedIndexes.get(i)]);
                if (i < selectedIndexes.size() - 1) sb.append(", ");
            }
            displayView.setText(sb.length() > 0 ? sb.toString() : "None Selected");
        });
        // Calling cancel() rather than dismiss() is what fires the cancel listener below.
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.setOnCancelListener(dialog -> {
            // Copies into the same array object the field holds, so the restored ticks appear the
            // next time this dialog opens.
            System.arraycopy(checkedBefore, 0, checkedItems, 0, checkedItems.length);
            selectedIndexes.clear();
            selectedIndexes.addAll(indexesBefore);
        });
        builder.show();
    }

    /**
     * Only first name, age and gender are required; last name, marital status, risks and symptoms
     * may be empty.
     */
    private void validateAndSave() {
        String name = etName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String age = etAge.getText().toString().trim();
        int selectedGenderId = rgGender.getCheckedRadioButtonId();

        if (name.isEmpty()) { Toast.makeText(this, "Please enter first name", Toast.LENGTH_SHORT).show(); return; }
        if (age.isEmpty()) { Toast.makeText(this, "Please enter age", Toast.LENGTH_SHORT).show(); return; }
        // -1 is what RadioGroup returns when no button is checked.
        if (selectedGenderId == -1) { Toast.makeText(this, "Please select gender", Toast.LENGTH_SHORT).show(); return; }

        // Maps by button text: "Male" in any case gives "1", and any other checked button gives
        // "2".
        String gender = ((RadioButton) findViewById(selectedGenderId)).getText().toString().equalsIgnoreCase("Male") ? "1" : "2";

        // Send CODES instead of Names
        StringBuilder risks = new StringBuilder();
        // Codes are joined with "," and no space, in selection order; indexes [2,0] over codes
        // ["10","20","30"] give "30,10". preFillData trims each part when reading them back.
        for (int i = 0; i < selectedRiskIndexes.size(); i++) {
            risks.append(riskCodes[selectedRiskIndexes.get(i)]);
            if (i < selectedRiskIndexes.size() - 1) risks.append(",");
        }

        StringBuilder symptoms = new StringBuilder();
        for (int i = 0; i < selectedSymptomIndexes.size(); i++) {
            symptoms.append(symptomCodes[selectedSymptomIndexes.get(i)]);
            if (i < selectedSymptomIndexes.size() - 1) symptoms.append(",");
        }

        saveToServer(name, lastName, age, gender, selectedMaritalCode, risks.toString(), symptoms.toString());
    }

    private void saveToServer(String name, String lastName, String age, String gender, String marital, String risks, String symptoms) {
        mProgressDialog = Utils.callTransparentDialog(this);
        String token = AppSettings.getInstance(this).getToken();
        // Empty when adding and the edited member's pid when updating; both cases go through the
        // same endpoint call.
        String pid = editMember != null ? editMember.pid : "";

        RestClient.getService().addHouseholdMember(token, pid, refNikshayId, name, lastName, age, gender, marital, risks, symptoms)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                        // Success is judged by the HTTP status alone; the response body is not
                        // read.
                        if (response.isSuccessful()) {
                            String msg = editMember != null ? "Contact updated successfully" : "Contact added successfully";
                            Toast.makeText(AddContactActivity.this, msg, Toast.LENGTH_SHORT).show();
                            // setResult comes before finish so the launching screen receives
                            // RESULT_OK.
                            setResult(RESULT_OK); finish();
                        } else {
                            // The form stays open with its input, so the user can try again.
                            String msg = editMember != null ? "Failed to update contact" : "Failed to add contact";
                            Toast.makeText(AddContactActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
                        Toast.makeText(AddContactActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
     */
    @Override
    public boolean onSupportNavigateUp() { finish(); return true; }
}
