/*
 * Edits the special instruction of the prescription passed in under "MyClass" and forwards it to
 * FollowUpActivity with the "from_chat" flag and the "review_data" extra as received. All setup is
 * done in onCreate, so both ClickTabListener overrides are left empty.
 */
package com.elrivia.service.ui.perscreption;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrivia.service.R;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.modal.perscreption.ReviewData;
import com.elrivia.service.support.PermissionActivity;

public class InstructionActivity extends PermissionActivity {

    private EditText et_special_instruction;
    private TextView txt_hometitle;
    private MainPrescription prescription;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        txt_hometitle = findViewById(R.id.txt_hometitle);
        et_special_instruction = findViewById(R.id.et_special_instruction);
        Button btn_next = findViewById(R.id.btn_next);
        Button btn_back = findViewById(R.id.btn_back);
        View img_back = findViewById(R.id.img_back);
        txt_hometitle.setText("Instruction");

        // The passed prescription must be present, because its instruction is read straight away
        // to fill the field.
        this.prescription = (MainPrescription) getIntent().getSerializableExtra("MyClass");
        et_special_instruction.setText(prescription.str_special_instruction);

        btn_back.setOnClickListener(v -> finish());
        img_back.setOnClickListener(v -> finish());
        btn_next.setOnClickListener(v -> {
            // The field replaces the stored instruction, so clearing it removes the instruction.
            prescription.str_special_instruction = et_special_instruction.getText().toString().trim();

            // Review data is read from the incoming intent on each tap and passed on as is, so it
            // is null when none was given.
            ReviewData reviewData = (ReviewData) getIntent().getSerializableExtra("review_data");

            Intent intent = new Intent(InstructionActivity.this, FollowUpActivity.class).putExtra("from_chat", getIntent().getStringExtra("from_chat")).putExtra("review_data", reviewData).putExtra("MyClass", prescription);
            startActivity(intent);
        });

    }

    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {
    }

    @Override
    public void ClickTabListener() {
    }

}
