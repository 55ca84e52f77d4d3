/*
 * Lets the user pick one or more specialities from a list fetched from the server, and returns the
 * choice to the calling screen as an activity result. onCreate wires the back and submit buttons.
 * ClickTabListener then reads the incoming comma-separated "specialistId" extra, sets up the
 * adapter and starts getspecialities. The network callback builds the row models, marks those
 * whose id is preselected, and seeds specilityIdList and specilityName with them. onItemClick
 * toggles entries in those two lists, and submit returns both as comma-space strings under
 * "specialityId" and "specialityName".
 */
package com.elrivia.service.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.adapter.SpecialistAdapter;
import com.elrivia.service.apisupport.ApiError;
import com.elrivia.service.apisupport.RestClient;
import com.elrivia.service.modal.login.SpecialityData;
import com.elrivia.service.modal.login.SpecialityModal;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.support.PermissionActivity;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectSpecilityActivity extends PermissionActivity implements SpecialistAdapter.OnItemClickListener {


    private RecyclerView rvSpecialityList;
    private SpecialistAdapter specialistAdapter;
    private Dialog mProgressDialog;
    /**
     * Backing list given to the adapter when it is built; this class passes fetched rows to the
     * adapter through addRecord and never adds them to this field.
     */
    private ArrayList<SpecialityModal> specialityList = new ArrayList<>();
    private TextView txt_hometitle;
    AppSettings appSettings;
    UserModal userModal;
    List<SpecialityModal> fetchedSpecialities;
    String specialistId = "";
    /**
     * specilityIdList and specilityName are kept parallel, since each selection adds the id and
     * the title together and each deselection removes both. preselectedIds holds the raw pieces of
     * the split extra, which may carry a leading space.
     */
    List<String> specilityIdList, preselectedIds, specilityName;

    /**
     * Time of the last accepted submit tap, taken from elapsedRealtime so that wall-clock changes
     * do not affect the guard.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_specility);

        txt_hometitle = findViewById(R.id.txt_hometitle);
        rvSpecialityList = findViewById(R.id.fragment_player_list_rvList);
        View img_back = findViewById(R.id.img_back);

        View txt_submit = findViewById(R.id.txt_submit);

        img_back.setOnClickListener(view -> finish());

        txt_submit.setOnClickListener(v -> {

            // Preventing multiple clicks, using threshold of 1.5 seconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                return;
            }
            // Example: a tap at 10,000 ms is accepted and stored; a second tap at 11,200 ms is
            // only 1,200 ms later and is ignored; a tap at 11,600 ms passes.
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent mIntent = new Intent();
            // List.toString gives "[3, 7]", and cutting the first and last characters yields "3,
            // 7"; an empty list "[]" yields an empty string. This comma-space format is what the
            // preselected-id matching in onResponse has to handle when the value is passed back
            // in.
            mIntent.putExtra("specialityId", specilityIdList.toString().substring(1, specilityIdList.toString().length() - 1));
            mIntent.putExtra("specialityName", specilityName.toString().substring(1, specilityName.toString().length() - 1));
            // The back button path calls finish without setResult, so the caller gets the default
            // canceled result there.
            setResult(RESULT_OK, mIntent);
            finish();
        });
        ClickTabListener();
    }

    @Override
    public void ClickTabListener() {
        // May be null when the caller sends no extra, so both later uses check for null and empty
        // first.
        specialistId = getIntent().getStringExtra("specialistId");
        appSettings = new AppSettings(SelectSpecilityActivity.this);
        userModal = appSettings.getPersonDetail();
        txt_hometitle.setText("Select Speciality");
        rvSpecialityList.setLayoutManager(new LinearLayoutManager(this));

        specilityIdList = new ArrayList<>();
        specilityName = new ArrayList<>();
        preselectedIds = new ArrayList<>();

        if (specialistId != null && !specialistId.isEmpty()) {
            // The split is on commas only, so "3, 7" gives "3" and " 7". Arrays.asList returns a
            // fixed-size list, which is fine because the list is only read afterwards.
            preselectedIds = Arrays.asList(specialistId.split(","));
        }
        specialistAdapter = new SpecialistAdapter(SelectSpecilityActivity.this, specialityList);
        specialistAdapter.setOnItemClickListener(this);
        rvSpecialityList.setAdapter(specialistAdapter);

        // Created before the request because every callback path calls mProgressDialog.isShowing()
        // and would fail if the field were still null.
        mProgressDialog = Utils.callTransparentDialog(this);

        getspecialities();
    }

    private void getspecialities() {
        // getUserAuth comes from the parent activity. The call is enqueued asynchronously, and on
        // Android Retrofit delivers the callbacks on the main thread, so they can touch views
        // directly.
        Call<SpecialityData> responseCall = RestClient.getService().getspecialities(getUserAuth());
        responseCall.enqueue(new Callback<SpecialityData>() {
            @Override
            public void onResponse(Call<SpecialityData> call, Response<SpecialityData> response) {

                if (response.isSuccessful()) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    SpecialityData apiResponse = response.body();
                    // An HTTP success is not enough: the body's messages field must also read
                    // "success" (in any case), and any other text is shown as a toast.
                    if (apiResponse.messages.equalsIgnoreCase("success")) {


                        fetchedSpecialities = new ArrayList<>();
                        if (specialistId != null && !specialistId.isEmpty()) {
                            for (int i = 0; i < apiResponse.getData().getSpecialities().size(); i++) {
                                // The second contains check, with a leading space, matches ids
                                // that followed ", " in the incoming string. Example: "3, 7"
                                // splits into "3" and " 7"; a row with id "7" fails the first
                                // check but matches " 7", so it is marked selected.
                                if (!preselectedIds.contains(apiResponse.getData().getSpecialities().get(i).getId()) && !preselectedIds.contains(" " + apiResponse.getData().getSpecialities().get(i).getId())) {
                                    fetchedSpecialities.add(new SpecialityModal(apiResponse.getData().getSpecialities().get(i).getId(), apiResponse.getData().getSpecialities().get(i).getTitle(),
                                            apiResponse.getData().getSpecialities().get(i).getIconUrl(), false));
                                } else {
                                    fetchedSpecialities.add(new SpecialityModal(apiResponse.getData().getSpecialities().get(i).getId(), apiResponse.getData().getSpecialities().get(i).getTitle(),
                                            apiResponse.getData().getSpecialities().get(i).getIconUrl(), true));
                                    // Seeding both lists here means a submit with no taps returns
                                    // the preselected items, and a tap on such a row removes it
                                    // instead of adding it a second time.
                                    specilityName.add(apiResponse.getData().getSpecialities().get(i).getTitle());
                                    specilityIdList.add(apiResponse.getData().getSpecialities().get(i).getId());
                                }
                            }
                        } else {
                            for (int i = 0; i < apiResponse.getData().getSpecialities().size(); i++) {
                                fetchedSpecialities.add(new SpecialityModal(apiResponse.getData().getSpecialities().get(i).getId(), apiResponse.getData().getSpecialities().get(i).getTitle(),
                                        apiResponse.getData().getSpecialities().get(i).getIconUrl(), false));
                            }
                        }

                        specialistAdapter.addRecord(fetchedSpecialities);
                    } else {
                        Utils.Log("err", "responce");
                        Utils.showToast(SelectSpecilityActivity.this, apiResponse.messages);
                    }
                } else {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Utils.showMessageDialog(SelectSpecilityActivity.this, "", ApiError.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Call<SpecialityData> call, Throwable t) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // A canceled call is not reported; any other failure is printed and handed to
                // ApiError.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    new ApiError(SelectSpecilityActivity.this, t);
                }
            }
        });
    }

    @Override
    public void onItemClick(View view, SpecialityModal viewModel) {

        // Selection toggles on whether the id is already in specilityIdList, so the returned
        // strings follow the order of selection. remove(Object) drops the first equal entry, by
        // title in one list and by id in the other.
        if (specilityIdList.contains(viewModel.getId())) {
            specilityName.remove(viewModel.getTitle());
            specilityIdList.remove(viewModel.getId());
        } else {
            specilityName.add(viewModel.getTitle());
            specilityIdList.add(viewModel.getId());
        }
    }

    /**
     * Required by the parent type; this screen uses only the no-argument ClickTabListener.
     */
    @Override
    public void ClickTabListener(Button btn_next, Button btn_back) {

    }

}
