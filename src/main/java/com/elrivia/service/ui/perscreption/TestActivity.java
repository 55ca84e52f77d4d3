/*
 * Shows and edits the lab-test list of a prescription passed in the intent under "MyClass", then
 * forwards the prescription to InstructionActivity. onCreate sets the layout, then findViews, then
 * ClickTabListener, which copies the prescription's tests into arrray_lab_test, binds that list to
 * the RecyclerView adapter and loads suggestion names from DatabaseHelper into the autocomplete
 * field. The add button appends a LabTestModel and stores names not seen before, remove_test
 * deletes by position, and the next button writes the edited list back into the prescription and
 * passes it on.
 */
package com.elrivia.service.ui.perscreption;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.adapter.LabTestlistAdapter;
import com.elrivia.service.db.DatabaseHelper;
import com.elrivia.service.modal.perscreption.LabTestModel;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.modal.perscreption.ReviewData;
import com.elrivia.service.support.PermissionActivity;

import java.util.ArrayList;

public class TestActivity extends PermissionActivity {

    private TextView txt_hometitle;
    private LabTestlistAdapter labTestAdapter;
    private MainPrescription prescription;
    /**
     * Working copy shown by labTestAdapter; every change to it must be followed by
     * notifyDataSetChanged for the list to redraw.
     */
    private ArrayList<LabTestModel> arrray_lab_test = new ArrayList<LabTestModel>();
    private AppCompatAutoCompleteTextView et_add_lab_test;
    private DatabaseHelper helpler;
    /**
     * Replaced in ClickTabListener by the names from getAllDataLab, and the ArrayAdapter is built
     * over that same list object.
     */
    private ArrayList<String> list_lab_test = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Must run before ClickTabListener, which writes to txt_hometitle.
        findViews();
        ClickTabListener();
    }

    private void findViews() {
        txt_hometitle = findViewById(R.id.txt_hometitle);
        findViewById(R.id.img_back).setOnClickListener(view -> finish());
    }


    @Override
    public void ClickTabListener() {
        txt_hometitle.setText("Lab Test");
        // The intent must carry a MainPrescription under "MyClass"; if it does not, the next line
        // throws NullPointerException.
        prescription = (MainPrescription) getIntent().getSerializableExtra("MyClass");
        arrray_lab_test.addAll(prescription.array_lab_test);
        RecyclerView rvLabTests = findViewById(R.id.fragment_player_list_rvList);
        et_add_lab_test = findViewById(R.id.et_add_lab_test);

        Button btn_next = findViewById(R.id.btn_next);
        Button btn_add = findViewById(R.id.btn_add);
        rvLabTests.setLayoutManager(new LinearLayoutManager(this));
        helpler = new DatabaseHelper(getApplicationContext());
        list_lab_test = helpler.getAllDataLab();
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, list_lab_test);
        et_add_lab_test.setAdapter(adapter);
        labTestAdapter = new LabTestlistAdapter(arrray_lab_test, TestActivity.this, 2);
        rvLabTests.setAdapter(labTestAdapter);
        Button btn_back = findViewById(R.id.btn_back);

        btn_back.setOnClickListener(view -> finish());


        btn_next.setOnClickListener(view -> {
            // Stores the working list itself, including any adds and removes made on this screen.
            prescription.array_lab_test = arrray_lab_test;
            ReviewData reviewData = (ReviewData) getIntent().getSerializableExtra("review_data");
            startActivity(new Intent(TestActivity.this, InstructionActivity.class)
                    .putExtra("from_chat", getIntent().getStringExtra("from_chat"))
                    .putExtra("review_data", reviewData)
                    .putExtra("MyClass", prescription));
        });

        btn_add.setOnClickListener(view -> {

            String lab_test_name = et_add_lab_test.getText().toString().trim();
            // Input is trimmed first, so a name of only spaces also shows the toast and adds
            // nothing.
            if (lab_test_name.equals("")) {
                Toast.makeText(this, "Add Lab Test", Toast.LENGTH_SHORT).show();
                return;
            }
            LabTestModel model = new LabTestModel("", "", lab_test_name);
            arrray_lab_test.add(model);
            et_add_lab_test.setText("");
            labTestAdapter.notifyDataSetChanged();

            // Remember new test names for future suggestions
            if (list_lab_test.indexOf(lab_test_name) == -1) {
                // The check is an exact, case-sensitive match: with "CBC" already in the list,
                // "cbc" is inserted again, while a second "CBC" is not.
                helpler.insertDataLAB(lab_test_name);
                list_lab_test.add(lab_test_name);
            }

        });

    }

    /**
     * position must be a valid position in arrray_lab_test, or remove() throws
     * IndexOutOfBoundsException.
     */
    public void remove_test(int position) {
        arrray_lab_test.remove(position);
        labTestAdapter.notifyDataSetChanged();

    }

    /**
     * Empty override; this screen wires its buttons in the no-argument version instead.
     */
    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {

    }

}
