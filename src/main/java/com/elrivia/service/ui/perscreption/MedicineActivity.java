/*
 * Shows the medicines of a prescription passed in through the intent, lets the user add or edit
 * each one in a dialog, and forwards the updated prescription to TestActivity. The working list
 * array_medicine is shared by the RecyclerView adapter, the dialog's save handler and
 * remove_medicine, so each change to it is followed by notifyDataSetChanged. When the "from_chat"
 * extra is "true", review data from the intent is kept, shown as a patient header in the dialog
 * and passed on with the prescription. onCreate must run before add_medicine, because it creates
 * the adapter and reads reviewData.
 */
package com.elrivia.service.ui.perscreption;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.adapter.AutocompleteAdapter;
import com.elrivia.service.adapter.MedicinelistAdapter;
import com.elrivia.service.db.DatabaseHelper;
import com.elrivia.service.modal.medicine.MedicineModal;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.modal.perscreption.Medicine;
import com.elrivia.service.modal.perscreption.MedicineDetailsModel;
import com.elrivia.service.modal.perscreption.ReviewData;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the autocomplete listener, but those callbacks are empty; suggestion picks are
 * handled by the item click listener set on the medicine field inside add_medicine.
 */
public class MedicineActivity extends PermissionActivity implements AutocompleteAdapter.OnItemClickListener {
    private RecyclerView rvMedicineList;
    private TextView txt_hometitle;
    private MedicinelistAdapter medicineAdapter;
    private CardView card_add_medicine;
    /**
     * Working copy of the prescription's medicines; the adapter is built over this same list
     * object, so mutations show up once the adapter is notified.
     */
    private ArrayList<MedicineDetailsModel> array_medicine = new ArrayList<>();
    private Button btn_next;
    private MainPrescription prescription;
    /**
     * Reset to a new object each time the dialog opens and replaced by the chosen suggestion; the
     * saved entry is built from the text fields, not from this object.
     */
    MedicineModal medicineModal;
    /**
     * Set only when "from_chat" is "true", otherwise null; every read of it is guarded by that
     * same check.
     */
    private ReviewData reviewData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine);
        txt_hometitle = findViewById(R.id.txt_hometitle);
        rvMedicineList = findViewById(R.id.fragment_player_list_rvList);
        card_add_medicine = findViewById(R.id.card_add_medicine);
        btn_next = findViewById(R.id.btn_next);

        Button btn_back = findViewById(R.id.btn_back);

        View img_back = findViewById(R.id.img_back);
        txt_hometitle.setText("Medicine");

        // The "MyClass" extra must hold a MainPrescription; its medicines are copied into the
        // local list so edits reach the prescription only when Next is pressed.
        prescription = (MainPrescription) getIntent().getSerializableExtra("MyClass");
        array_medicine.addAll(prescription.array_medicine);

        // The intent must carry a "from_chat" string extra, because it is compared with equals
        // here, in the Next handler and in add_medicine.
        if (getIntent().getStringExtra("from_chat").equals("true")){
            reviewData = (ReviewData)getIntent().getSerializableExtra("review_data");

        }

        rvMedicineList.setLayoutManager(new LinearLayoutManager(this));
        medicineAdapter = new MedicinelistAdapter(this, array_medicine);
        rvMedicineList.setAdapter(medicineAdapter);



        // Passing -1 opens the dialog in add mode.
        card_add_medicine.setOnClickListener(view -> add_medicine(-1));

        btn_back.setOnClickListener(view -> {
            finish();
        });

        img_back.setOnClickListener(view -> {
            finish();

        });
        btn_next.setOnClickListener(view -> {
            // Writes the edited list back before forwarding; since the list object itself is
            // assigned, later edits made on return to this screen also reach the prescription.
            prescription.array_medicine = array_medicine;
            // "from_chat" is forwarded unchanged so the next screen takes the same branch, and
            // review data is added only in that case.
            Intent intent=new Intent(this, TestActivity.class).putExtra("MyClass", prescription).putExtra("from_chat",getIntent().getStringExtra("from_chat"));
            if (getIntent().getStringExtra("from_chat").equals("true")) {
                intent.putExtra("review_data", reviewData);
            }
                 startActivity(intent);
        });
    }

    /**
     * index is -1 for a new medicine, otherwise an index into array_medicine. That index must be in
     * range, because it is used for both get and set.
     */
    public void add_medicine(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialog = LayoutInflater.from(this).inflate(R.layout.dialogue_add_medicine, null);
        final AppCompatAutoCompleteTextView et_medicine = dialog.findViewById(R.id.et_medicine);
        final EditText et_instruction = dialog.findViewById(R.id.et_instruction);
        final AppCompatSpinner spinner_dosage = dialog.findViewById(R.id.spinner_dosage);
        final RadioButton radio_before = dialog.findViewById(R.id.radio_before);
        final RadioButton radio_noRelation = dialog.findViewById(R.id.radio_noRelation);
        final RadioButton radio_after = dialog.findViewById(R.id.radio_after);
        final LinearLayout li_header = dialog.findViewById(R.id.li_header);
        final RadioButton radio_tab = dialog.findViewById(R.id.radio_tab);
        final RadioButton radio_cap = dialog.findViewById(R.id.radio_cap);
        final RadioButton radio_syrp = dialog.findViewById(R.id.radio_syrp);
        final RadioButton radio_gel = dialog.findViewById(R.id.radio_gel);
        final RadioButton radio_sachet = dialog.findViewById(R.id.radio_sachet);
        final RadioGroup rgMedType = dialog.findViewById(R.id.rgMedType);
        final EditText et_typesyrp = dialog.findViewById(R.id.et_typesyrp);


        final RadioButton radio_days = dialog.findViewById(R.id.radio_days);
        final RadioButton radio_week = dialog.findViewById(R.id.radio_week);
        final EditText et_noofdays = dialog.findViewById(R.id.et_noofdays);
        final EditText et_typeData = dialog.findViewById(R.id.et_typeData);
        // A fresh model per dialog keeps a suggestion picked in an earlier dialog from carrying
        // over.
        medicineModal = new MedicineModal();
        builder.setView(dialog);
        final AlertDialog sheetDialog = builder.create();
        // ADJUST_RESIZE lets the dialog shrink when the soft keyboard opens so the lower fields
        // stay reachable.
        sheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        et_medicine.setAdapter(new AutocompleteAdapter(this, R.layout.list_item, 1, this));
        et_medicine.setOnItemClickListener((adapterView, view, position, id) -> {
            // The position indexes the adapter's shared static result list, which must still hold
            // the suggestions currently shown.
            medicineModal = AutocompleteAdapter.resultList.get(position);
            et_medicine.setText(medicineModal.getMedicineName());
            if (position != -1)
                et_instruction.setText(medicineModal.getSalt());
        });

        // The quantity field is shown only when the checked button's label is "syrup", ignoring
        // case; switching to any other type clears it so a stale quantity is not saved.
        rgMedType.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            RadioButton rb = dialog.findViewById(checkedId);
            if (rb.getText().toString().equalsIgnoreCase("syrup")) {
                et_typesyrp.setVisibility(View.VISIBLE);
            } else {
                et_typesyrp.setVisibility(View.GONE);
                et_typesyrp.setText("");
            }
        });


        spinner_dosage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 3 is treated as the free-text dose option; edit mode selects 3 for
                // custom doses and the save handler expects that entry's label to be "Type
                // yourself".
                if (position == 3) {
                    et_typeData.setVisibility(View.VISIBLE);
                } else
                    et_typeData.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (getIntent().getStringExtra("from_chat").equals("true")) {
            li_header.setVisibility(View.VISIBLE);
            TextView txt_name = dialog.findViewById(R.id.txt_name);
            TextView txt_age = dialog.findViewById(R.id.txt_age);
            TextView txt_sex = dialog.findViewById(R.id.txt_sex);
            txt_name.setText(reviewData.pat_name);
            txt_age.setText(reviewData.pat_age);
            // A pat_sex of "0" is shown as Male and any other value as Female.
            txt_sex.setText(reviewData.pat_sex.equalsIgnoreCase("0")?"Male":"Female");


        }else li_header.setVisibility(View.GONE);
        final Button btn_add = dialog.findViewById(R.id.btn_add);
        final Button btn_cancel = dialog.findViewById(R.id.btn_cancel);


        // Loads every stored medicine; the names list is used at save time to decide whether the
        // entered brand name is new to the local database.
        DatabaseHelper helpler = new DatabaseHelper(getApplicationContext());
        final ArrayList<Medicine> full_arr_medicine = helpler.getAllDataMedicine();
        ArrayList<String> arr_medicine = new ArrayList<>();
        final ArrayList<String> arr_med_detail = new ArrayList<>();
        for (Medicine med : full_arr_medicine) {
            arr_medicine.add(med.MEDICINE_C_NAME);
            arr_med_detail.add(med.MEDICINE_C_COM);
        }
        // Edit mode: fills every field from the existing entry, so index must be valid here.
        if (index != -1) {
            MedicineDetailsModel m = array_medicine.get(index);
            et_medicine.setText(m.med_name);
            et_instruction.setText(m.med_detail);
            List<String> doseLabels = Arrays.asList(getResources().getStringArray(R.array.medicine_dos));
            et_noofdays.setText(m.med_noofdays);
            // Only these three labels map to fixed spinner entries; any other dose is treated as
            // typed text, e.g. "Every 6 hours" selects position 3 and appears in the free-text
            // field.
            if (m.med_dos.equalsIgnoreCase("Once a Day") || m.med_dos.equalsIgnoreCase("Twice a Day") || m.med_dos.equalsIgnoreCase("Three Times a Day")) {

                // Case-insensitive search over the dose labels with no early exit, so the last
                // match sets the selection.
                for (int i = 0; i < doseLabels.size(); i++) if (doseLabels.get(i).equalsIgnoreCase(m.med_dos)) spinner_dosage.setSelection(i);
                et_typeData.setText("");
                et_typeData.setVisibility(View.GONE);
            } else {
                spinner_dosage.setSelection(3);
                et_typeData.setText(m.med_dos);
                et_typeData.setVisibility(View.VISIBLE);
            }

            // A null type, "false" or "tab" all mean tablet; any value that matches none of the
            // known types falls to the syrup branch with the stored syrup quantity shown.
            if (m.med_issyrup == null) {
                radio_tab.setChecked(true);
                et_typesyrp.setVisibility(View.GONE);
            } else if (m.med_issyrup.equalsIgnoreCase("false") || m.med_issyrup.equalsIgnoreCase("tab")) {
                radio_tab.setChecked(true);
                et_typesyrp.setVisibility(View.GONE);
            } else if (m.med_issyrup.equalsIgnoreCase("cap")) {
                radio_cap.setChecked(true);
                et_typesyrp.setVisibility(View.GONE);
            } else if(m.med_issyrup.equalsIgnoreCase("Gel/Ointment")){
                radio_gel.setChecked(true);
                et_typesyrp.setVisibility(View.GONE);
            }
            else if(m.med_issyrup.equalsIgnoreCase("Sachet")){
                radio_sachet.setChecked(true);
                et_typesyrp.setVisibility(View.GONE);
            }
            else {
                radio_syrp.setChecked(true);
                et_typesyrp.setText(m.med_syrpvalue);
                et_typesyrp.setVisibility(View.VISIBLE);
            }
            // Exact, case-sensitive match against the radio label; any other value, including a
            // differently cased one, selects week. med_daytype must not be null.
            if (m.med_daytype.equals(radio_days.getText().toString())) {
                radio_days.setChecked(true);
                radio_week.setChecked(false);
            } else {
                radio_days.setChecked(false);
                radio_week.setChecked(true);
            }

            // Same matching as above: before and no-relation must match their labels exactly, and
            // everything else selects after.
            if (m.med_instruction.equals(radio_before.getText().toString())) {
                radio_before.setChecked(true);
                radio_after.setChecked(false);
                radio_noRelation.setChecked(false);
            } else if (m.med_instruction.equals(radio_noRelation.getText().toString())){
                radio_before.setChecked(false);
                radio_after.setChecked(false);
                radio_noRelation.setChecked(true);
            } else {
                radio_before.setChecked(false);
                radio_after.setChecked(true);
                radio_noRelation.setChecked(false);
            }
            // The confirm button reads as save when an existing entry is being edited.
            btn_add.setText(R.string.save);
        }


        btn_add.setOnClickListener(view -> {
            // Checks name, then composition, then days; the first empty one gets an error and the
            // dialog stays open without saving.
            if (et_medicine.getText().toString().equals("")) {
                et_medicine.setError("Enter Brand Name");
                return;
            } else if (et_instruction.getText().toString().equals("")) {
                et_instruction.setError("Enter Composition");
                return;
            } else if (et_noofdays.getText().toString().equals("")) {
                et_noofdays.setError("Enter number of days or week");
                return;
            } else {
                String	med_dos;
                String	med_instruction;
                String	med_daytype;
                String	med_issyrup;
                String	med_name=et_medicine.getText().toString();
                String	med_detail=et_instruction.getText().toString();
                        med_dos=spinner_dosage.getSelectedItem().toString();
                String    med_noofdays=et_noofdays.getText().toString();
                // The syrup quantity is read before the type branches below clear the field, so
                // the value saved is whatever the field held at the time of the click.
                String    syrpValue=et_typesyrp.getText().toString();
                        // A custom dose replaces the spinner label with the typed text; an empty
                        // typed dose blocks the save.
                        if (med_dos.equalsIgnoreCase("Type yourself")) {
                            if (et_typeData.getText().toString().equals("")) {
                                et_typeData.setError(getString(R.string.enter_dose));
                                return;
                            } else
                                med_dos = et_typeData.getText().toString();
                        }
                // After-meal is the fallback when neither before nor no-relation is checked.
                if (radio_before.isChecked())
                    med_instruction = radio_before.getText().toString();
                else if(radio_noRelation.isChecked())
                    med_instruction = radio_noRelation.getText().toString();
                    else med_instruction = radio_after.getText().toString();


                if (radio_days.isChecked()) med_daytype = radio_days.getText().toString();
                else med_daytype = radio_week.getText().toString();


                // The stored type is the checked button's label; syrup is the fallback when none
                // of the other four is checked.
                if (radio_tab.isChecked()){
                    med_issyrup = radio_tab.getText().toString();
                    et_typesyrp.setVisibility(View.GONE);
                    et_typesyrp.setText("");
                }else if (radio_cap.isChecked()){
                    med_issyrup = radio_cap.getText().toString();
                    et_typesyrp.setVisibility(View.GONE);
                    et_typesyrp.setText("");
                }else if(radio_gel.isChecked()){
                    med_issyrup = radio_gel.getText().toString();
                    et_typesyrp.setVisibility(View.GONE);
                    et_typesyrp.setText("");
                }else if(radio_sachet.isChecked()){
                    med_issyrup = radio_sachet.getText().toString();
                    et_typesyrp.setVisibility(View.GONE);
                    et_typesyrp.setText("");
                }
                else{
                    med_issyrup = radio_syrp.getText().toString();
                    et_typesyrp.setVisibility(View.VISIBLE);
                }

                MedicineDetailsModel model = new MedicineDetailsModel("","",med_name,med_detail,med_dos,med_instruction,med_daytype,med_noofdays,med_issyrup,syrpValue);

               // -1 appends a new entry; any other index replaces the entry at that position.
               if( index==-1) {
                   array_medicine.add(model);
               }
               else array_medicine.set(index,model);
                medicineAdapter.notifyDataSetChanged();
                // Inserts into the local database only when the name is not among the loaded
                // names, using exact, case-sensitive matching; e.g. "Paracetamol" is inserted even
                // if "paracetamol" is stored.
                if (arr_medicine.indexOf(med_name) == -1 && !med_name.equals("") && !med_detail.equals("")) {
                    helpler.insertDataMEDICINE(med_name, med_detail);
                }
                // Hides the keyboard before dismissing so it does not stay open over the list.
                Utils.hideSoftKeyboard(this);
                sheetDialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(view -> sheetDialog.dismiss());
        sheetDialog.show();
    }
    /**
     * index must be a valid index into array_medicine.
     */
    public void remove_medicine(int index){
        // Removing shifts later indices down by one, so the whole list is refreshed rather than a
        // single row.
        array_medicine.remove(index);
        medicineAdapter.notifyDataSetChanged();
    }

    /**
     * Left empty; a picked suggestion is handled by the listener set on the medicine field in
     * add_medicine.
     */
    @Override
    public void onItemClick(MedicineModal item, int position, int clicktype) {

    }

    /**
     * Empty implementation required by the listener interface.
     */
    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {

    }

    /**
     * Empty implementation required by the listener interface.
     */
    @Override
    public void ClickTabListener() {

    }
}
