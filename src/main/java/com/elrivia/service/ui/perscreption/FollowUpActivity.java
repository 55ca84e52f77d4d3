/*
 * Sets the follow-up period of the prescription passed in under "MyClass", using a spinner of
 * preset labels or a free-text entry at position 8. The stored value picks the initial spinner
 * position, and the text editor is shown only while position 8 is selected. Pressing next writes
 * the chosen value back and opens ReviewActivity with the prescription, the "from_chat" flag and
 * the "review_data" extra as received.
 */
package com.elrivia.service.ui.perscreption;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrivia.service.R;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.modal.perscreption.ReviewData;
import com.elrivia.service.support.PermissionActivity;

import java.util.Arrays;
import java.util.List;

public class FollowUpActivity extends PermissionActivity {

    Button btn_next, btn_back;
    private TextView txt_hometitle;
    private Spinner spr_follow_up;
    private MainPrescription prescription;
    private EditText et_typeData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_up);
        txt_hometitle = findViewById(R.id.txt_hometitle);
        spr_follow_up = findViewById(R.id.spr_follow_up);
        et_typeData = findViewById(R.id.et_typeData);
        btn_next = findViewById(R.id.btn_next);
        btn_back = findViewById(R.id.btn_back);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        ClickTabListener();
    }

    @Override
    public void ClickTabListener() {
        txt_hometitle.setText("Follow up");
        // The passed prescription and its str_follow_up must be non-null, because both are
        // dereferenced directly below.
        this.prescription = (MainPrescription) getIntent().getSerializableExtra("MyClass");
        List<String> followUpLabels = Arrays.asList(getResources().getStringArray(R.array.followUp));

        // A stored value that matches one of these seven preset labels, ignoring case, is selected
        // by its position in the followUp array; the empty value selects position 0; any other
        // text selects position 8 and is copied into the editor.
        if (prescription.str_follow_up.equalsIgnoreCase("Two days") || prescription.str_follow_up.equalsIgnoreCase("Three days") || prescription.str_follow_up.equalsIgnoreCase("1 Week") || prescription.str_follow_up.equalsIgnoreCase("10 days") || prescription.str_follow_up.equalsIgnoreCase("2 Week") || prescription.str_follow_up.equalsIgnoreCase("3 Week") || prescription.str_follow_up.equalsIgnoreCase("2 months")) {
            spr_follow_up.setSelection(followUpLabels.indexOf(prescription.str_follow_up));
        } else {
            if (prescription.str_follow_up.isEmpty()) {
                spr_follow_up.setSelection(0);

            } else {
                // Custom text goes into the "Type YourSelf" entry
                spr_follow_up.setSelection(8);
                et_typeData.setText(prescription.str_follow_up);
            }
        }
        spr_follow_up.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // Position 8 is the only one that shows the free-text editor; every other position
                // hides it.
                if (position == 8) {
                    et_typeData.setVisibility(View.VISIBLE);
                } else {
                    et_typeData.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });

        btn_back.setOnClickListener(v -> finish());
        btn_next.setOnClickListener(v -> {
            // If the selected label is empty, str_follow_up is left as it was, so a stored value
            // is passed on unchanged.
            if (!spr_follow_up.getSelectedItem().toString().equals("")) {
                // The free-text case is recognised by the label text, ignoring case, rather than
                // by position; an empty entry shows an error and the return keeps the user on this
                // screen.
                if (spr_follow_up.getSelectedItem().toString().equalsIgnoreCase("Type YourSelf")) {
                    if (et_typeData.getText().toString().trim().isEmpty()) {
                        et_typeData.setError("Please enter follow up instruction");
                        return;
                    }
                    prescription.str_follow_up = et_typeData.getText().toString().trim();
                } else {
                    prescription.str_follow_up = spr_follow_up.getSelectedItem().toString();
                }
            }
            // Review data is forwarded exactly as received and may be null when the screen was not
            // opened from a chat.
            ReviewData reviewData = (ReviewData) getIntent().getSerializableExtra("review_data");

            Intent intent = new Intent(FollowUpActivity.this, ReviewActivity.class).putExtra("review_data", reviewData).putExtra("from_chat", getIntent().getStringExtra("from_chat")).putExtra("MyClass", prescription);
            startActivity(intent);

        });

    }

    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {
    }

}
