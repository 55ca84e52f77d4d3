/*
 * Lists the user's prescriptions fetched from the server and opens DiagnosisActivity either to add
 * a new one or to work from an existing one. onCreate binds the views and wires the back and add
 * buttons. ClickTabListener() then reads the intent, sets up the RecyclerView and calls
 * getPrescription(). That request's callback turns each PrescriptionModal into a MainPrescription,
 * parses its medicine and lab-test JSON strings into lists and comma-joined summaries, and
 * installs a new PrescriptionAdapter over the rows. reviewData, chosen from the intent, is
 * forwarded to DiagnosisActivity by both the add button and on_select_click.
 */
package com.elrivia.service.ui.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.adapter.PrescriptionAdapter;
import com.elrivia.service.apisupport.ApiError;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.perscreption.FinalClass;
import com.elrivia.service.modal.perscreption.LabTestModel;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.modal.perscreption.MedicineDetailsModel;
import com.elrivia.service.modal.perscreption.PercerptionData;
import com.elrivia.service.modal.perscreption.PrescriptionModal;
import com.elrivia.service.modal.perscreption.ReviewData;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.ui.perscreption.DiagnosisActivity;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrescriptionActivity extends PermissionActivity {

    private TextView txt_hometitle, txt_no_prescription;
    private RecyclerView rvPrescriptions;

    /**
     * Rows shown by the adapter; they are rebuilt from scratch on every successful fetch, not
     * appended to.
     */
    private ArrayList<MainPrescription> prescriptionRows = new ArrayList<>();
    /**
     * Raw prescriptions from the last successful response; each one is mapped to exactly one row.
     */
    private List<PrescriptionModal> prescriptionModalList = new ArrayList<>();
    private Dialog mProgressDialog;
    private CardView add_new_prescription;
    /**
     * Either the ReviewData passed in by a chat screen or an empty instance; it is sent to
     * DiagnosisActivity on both entry paths.
     */
    private ReviewData reviewData;
    int pageNo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription);


        txt_hometitle = findViewById(R.id.txt_hometitle);
        txt_no_prescription = findViewById(R.id.txt_no_prescription);
        rvPrescriptions = findViewById(R.id.fragment_player_list_rvList);
        add_new_prescription = findViewById(R.id.card_add_medicine);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        add_new_prescription.setOnClickListener(v -> {
            // Starts a new prescription: no from_select or MyClass extras are sent, and from_chat
            // is passed through unchanged.
            startActivity(new Intent(this, DiagnosisActivity.class).putExtra("review_data", reviewData).putExtra("from_chat", getIntent().getStringExtra("from_chat")));
        });
        ClickTabListener();
    }

    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {


    }

    @Override
    public void ClickTabListener() {
        txt_hometitle.setText("Prescriptions");

        // The intent must carry from_chat as a string; only the exact value true takes the review
        // data from the intent.
        if (getIntent().getStringExtra("from_chat").equals("true")) {
            reviewData = (ReviewData) getIntent().getSerializableExtra("review_data");
        } else {
            reviewData = new ReviewData();

        }
        // A static flag set outside this class; it is cleared first so the next visit does not
        // close at once, and RESULT_OK goes back to the caller.
        if (FinalClass.is_close_prescription) {
            FinalClass.is_close_prescription = false;
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        final RecyclerView.ItemAnimator itemAnimator = rvPrescriptions.getItemAnimator();
        // With change animations off, item updates redraw in place instead of cross-fading.
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        rvPrescriptions.setLayoutManager(layoutManager);
        // The dialog is assigned before the request, so both callbacks can dismiss it; each
        // callback checks for null and isShowing first.
        mProgressDialog = Utils.callTransparentDialog(this);
        getPrescription();


    }

    /**
     * Opens DiagnosisActivity for an existing row: from_select is true and the row travels as the
     * MyClass extra, together with the same reviewData and from_chat values the add button sends.
     */
    public void on_select_click(MainPrescription data) {
        startActivity(new Intent(getApplicationContext(), DiagnosisActivity.class).putExtra("review_data", reviewData).putExtra("from_select", true).putExtra("from_chat", getIntent().getStringExtra("from_chat")).putExtra("MyClass", data));
    }

    private void getPrescription() {
        // The request carries an empty parameter map; the user is identified only by
        // getUserAuth().
        HashMap<String, Object> param = new HashMap<>();
        Call<PercerptionData> responseCall = RestClient.getService().getPerscerption(getUserAuth(), param);
        responseCall.enqueue(new Callback<PercerptionData>() {
            @Override
            public void onResponse(Call<PercerptionData> call, Response<PercerptionData> response) {
                // Only a 2xx response reaches this branch, and the dialog is closed before the
                // body is read.
                if (response.isSuccessful()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    PercerptionData apiResponse = response.body();

                    // The server's messages text decides success and is compared without regard to
                    // case; any other text is shown as a toast and the current list is left as it
                    // was.
                    if (apiResponse.messages.equalsIgnoreCase("success")) {

                        prescriptionRows = new ArrayList<>();
                        prescriptionModalList = new ArrayList<>();
                        // The empty list created just above is replaced by the list from the
                        // response.
                        prescriptionModalList = apiResponse.getData().getPrescription();

                        for (int i = 0; i < prescriptionModalList.size(); i++) {

                            MainPrescription pre = new MainPrescription();
                            pre.M_ID = prescriptionModalList.get(i).getId();
                            pre.str_diagnosis = prescriptionModalList.get(i).getDiagnosis();
                            pre.str_description = prescriptionModalList.get(i).getDescription();
                            pre.str_special_instruction = prescriptionModalList.get(i).getSpecialInstruction();
                            pre.str_follow_up = prescriptionModalList.get(i).getFollowUp();
                            pre.drugs_description = prescriptionModalList.get(i).getDrugAllergies();
                            pre.drugs_Type = prescriptionModalList.get(i).getIsDrugAllergies();

                            // Each name is appended with a trailing comma, and the last comma is
                            // trimmed below: for example, Paracetamol and Cetirizine give
                            // Paracetamol,Cetirizine, which then becomes Paracetamol,Cetirizine.
                            String str_full_medicine = "";
                            String str_full_lab_test = "";
                            // Medicines and lab tests are parsed in separate try blocks, so bad
                            // medicine JSON does not stop the lab tests from loading. Entries
                            // added before a parse error stay in the row and in its summary.
                            try {
                                JSONArray jsonArr = new JSONArray(prescriptionModalList.get(i).getMedicine());
                                for (int j = 0; j < jsonArr.length(); j++) {
                                    JSONObject jsonObj = jsonArr.getJSONObject(j);

                                    // Entries without syrup data are stored as tablets
                                    if (jsonObj.has("med_issyrup")) {
                                        // Syrup entries keep the server's med_issyrup and
                                        // med_syrpvalue as the last two values.
                                        pre.array_medicine.add(new MedicineDetailsModel("1", "1", jsonObj.getString("med_name"),
                                                jsonObj.getString("med_detail")
                                                , jsonObj.getString("med_dos")
                                                , jsonObj.getString("med_instruction")
                                                , jsonObj.getString("med_daytype")
                                                , jsonObj.getString("med_noofdays")
                                                , jsonObj.getString("med_issyrup")
                                                , jsonObj.getString("med_syrpvalue")));


                                    } else {
                                        // Without med_issyrup, the type becomes Tab and the syrup
                                        // value is empty.
                                        pre.array_medicine.add(new MedicineDetailsModel("1", "1", jsonObj.getString("med_name"),
                                                jsonObj.getString("med_detail")
                                                , jsonObj.getString("med_dos")
                                                , jsonObj.getString("med_instruction")
                                                , jsonObj.getString("med_daytype")
                                                , jsonObj.getString("med_noofdays")
                                                , "Tab"
                                                , ""));
                                    }
                                    str_full_medicine = String.format("%s%s,", str_full_medicine, jsonObj.getString("med_name"));


                                }
                            } catch (Exception e) {
                            }
                            try {
                                JSONArray jsonArrTest = new JSONArray(prescriptionModalList.get(i).getLabTest());

                                for (int j = 0; j < jsonArrTest.length(); j++) {
                                    JSONObject jsonObj = jsonArrTest.getJSONObject(j);
                                    pre.array_lab_test.add(new LabTestModel("1", "1", jsonObj.getString("test_name")));
                                    str_full_lab_test = String.format("%s%s,", str_full_lab_test, jsonObj.getString("test_name"));
                                }
                            } catch (Exception e) {
                            }
                            // The summary is trimmed and stored only when at least one name was
                            // added; otherwise the row's summary field is left untouched.
                            if (str_full_medicine.length() > 0) {
                                pre.str_full_medicine = str_full_medicine.substring(0, str_full_medicine.length() - 1);
                            }
                            if (str_full_lab_test.length() > 0) {
                                pre.str_full_lab_test = str_full_lab_test.substring(0, str_full_lab_test.length() - 1);
                            }
                            prescriptionRows.add(pre);
                        }

                        // A new adapter is built on each successful fetch, so the list then shows
                        // only the latest rows.
                        PrescriptionAdapter prescriptionAdapter = new PrescriptionAdapter(PrescriptionActivity.this, prescriptionRows);
                        rvPrescriptions.setAdapter(prescriptionAdapter);


                    } else {


                        Utils.showToast(PrescriptionActivity.this, apiResponse.messages);
                    }

                } else {

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // A non-2xx status gets a generic server-error dialog, and the response body
                    // is not read.
                    Utils.showMessageDialog(PrescriptionActivity.this, "", ApiError.SERVER_ERROR);


                }
            }

            @Override
            public void onFailure(Call<PercerptionData> call, Throwable t) {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // A cancelled call is dropped without a message; any other failure is logged and
                // passed to ApiError.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    new ApiError(PrescriptionActivity.this, t);
                }
            }
        });


    }
}
