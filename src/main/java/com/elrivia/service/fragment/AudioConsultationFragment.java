/*
 * Shows the signed-in user's completed appointments in a searchable, pull-to-refresh list and lets
 * an item be marked done on the server. On view creation, clickListener wires the adapter to the
 * shared appointmentList and starts the first load, and postEffort subscribes to a local broadcast
 * that reloads it. Every request goes through API_Get with this fragment as callback, and result()
 * routes replies by their tag string to a parser. A picked image is written to a fixed file in app
 * storage.
 */
package com.elrivia.service.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.R;
import com.elrivia.service.adapter.AudioConsultationAdapter;
import com.elrivia.service.adapter.PendingFeatureAdapter;
import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.modal.order.Speciality;
import com.elrivia.service.support.SupportFragment;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.ImagePicker;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.NetworkConnection;
import com.elrivia.service.utils.URL_Class;
import com.elrivia.service.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own API_Result, so both requests report back through result() with a tag that tells
 * them apart.
 */
public class AudioConsultationFragment extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener,API_Result {

    SwipeRefreshLayout mSwipeRefreshLayout;
    private long mLastClickTime = 0;
    API_Result api_result;
    AppSettings appSettings;
    UserModal userModal;
    private Dialog mProgressDialog;
    RecyclerView rvList;
    private AudioConsultationAdapter listAdapter;
    private List<AppointmentModal> appointmentList = new ArrayList<>();
    TextView tvPatiant;
    EditText etSearch;
    private String consultation_id = "";
    BottomSheetDialog dialog;
    /**
     * Set when a done request is sent and read when its reply arrives; a second tap before the
     * first reply replaces it, so only the latest position is removed.
     */
    int donePosition=0;
    /**
     * Handed to the adapter once; getPendingList reads a fresh copy from settings on every load
     * instead.
     */
    String user_id="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_appointment_list, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        tvPatiant = view.findViewById(R.id.tvPatient);
        etSearch = view.findViewById(R.id.etSearch);
        // Must follow the findViewById calls, since it configures those views and starts loading
        // straight away.
        clickListener();
        postEffort();
        return view;
    }

    @Override
    public void postEffort() {
        // Listens for the local action "receiverNotification"; onDestroyView removes this
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification,
                new IntentFilter("receiverNotification"));
    }

    @Override
    public void clickListener() {
        // Assigned before getPendingList below, because that request passes api_result as its
        // callback.
        api_result = this;
        appSettings = new AppSettings(getActivity());
        userModal = appSettings.getPersonDetail();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        tvPatiant.setVisibility(View.VISIBLE);
        tvPatiant.setText("Completed Appointments");
        user_id = AppSettings.getInstance(getActivity()).getString("user_id");
        // The adapter holds this same list object, so edits to appointmentList show up after the
        // adapter is notified.
        listAdapter = new AudioConsultationAdapter(this, appointmentList, user_id);
        rvList.setAdapter(listAdapter);
        getPendingList();
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listAdapter != null) {
                    // Filters on every keystroke with the full current text, so deleting
                    // characters widens the match again.
                    listAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void preEffort() {

    }

    /**
     * Any matching local broadcast triggers a full reload of the list.
     */
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPendingList();
            Utils.Log("----Broadcast---Family", " Call notification Receiver");
        }
    };

    /**
     * Public entry for others to force the same reload the broadcast triggers.
     */
    public void refress() {
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");
    }

    @Override
    public void onRefresh() {
        // showAppointments() clears the list when it sees the refresh spinner running.
        getPendingList();
    }

    private void getPendingList() {
        // When offline, nothing is requested, the current list stays as it is and a pull ends.
        if (NetworkConnection.connectionChecking(getActivity())) {
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
            // For user_id "42", the request is the base URL plus the list path, ending in
            // "&user_id=42".
            String[] url = {URL_Class.mURL + URL_Class.COMPLETED_APPOINTMENT_LIST + "&user_id=" + user_id};
            // The tag "COMPLETED_APPOINTMENT" is what result() switches on to send the reply to
            // showAppointments.
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "COMPLETED_APPOINTMENT");
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(View view, Speciality viewModel) {

    }
    @Override
    public void onDestroyView() {
        // Removing the registration here keeps broadcasts from reloading a list whose views are
        // gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }

    public void approve(AppointmentModal item, int position) {

    }
    /**
     * Offline, this does nothing and shows no message; the item stays in the list.
     */
    public void appointmentDone(AppointmentModal item, int position) {
        donePosition=position;
        if (NetworkConnection.connectionChecking(getActivity())) {
            // Unlike getPendingList, this always asks for a new dialog rather than passing the
            // current one.
            mProgressDialog = Utils.callTransparentDialog(getActivity());
            String[] url = {URL_Class.mURL + URL_Class.APPOINTMENT_DONE + "&appointment_id=" + item.getAppointmentID()};
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "APPOINTMENT_DONE");
        }
    }
    @Override
    public void result(String[] data, String source) {
        // Runs for both tags, so whichever reply comes back closes the dialog.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        // A null reply only ends the pull spinner; the list keeps its old rows.
        if (data != null && data[0] != null) {
            // A tag not listed here is ignored after the dialog closes.
            switch (source) {
                case "COMPLETED_APPOINTMENT":
                    showAppointments(data[0]);
                    break;
                case "APPOINTMENT_DONE":
                    onAppointmentDone(data[0]);
                    break;
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    private void onAppointmentDone(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Both keys are required; if either is missing, the catch below swallows it and no
            // toast appears.
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            // Only "1", in any case, counts as success; any other value just shows the server's
            // text.
            if (response.equalsIgnoreCase("1")) {
                // The size check covers only an empty list; the removed row is whatever sits at
                // donePosition now.
                if (appointmentList.size()>0){
                    appointmentList.remove(donePosition);
                    listAdapter.notifyItemRemoved(donePosition);
                }
                Toast.makeText(getActivity(), "" + response_text, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "" + response_text, Toast.LENGTH_SHORT).show();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAppointments(String data) {
        try {
            // On a pull refresh the list is emptied before parsing, so a response that fails to
            // parse still leaves it empty.
            if (mSwipeRefreshLayout.isRefreshing()) {
                appointmentList.clear();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            JSONObject result = new JSONObject(data);
            JSONArray jsonArray = result.optJSONArray("appointment_list");
            // A missing or empty "appointment_list" both clear the rows and show "No data found".
            if (jsonArray != null && jsonArray.length() > 0) {
                appointmentList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // These five fields are required; one missing throws, ending the parse in the
                    // catch before addRecord runs.
                    String patient_id = jsonArray.getJSONObject(i).getString("Patient_ID");
                    String patient_name = jsonArray.getJSONObject(i).getString("Patient_Name");
                    String mobile = jsonArray.getJSONObject(i).getString("Mobile");
                    String appointment_time = jsonArray.getJSONObject(i).getString("Appointment_Time");
                    String appointment_id = jsonArray.getJSONObject(i).getString("Appointment_ID");
                   // visit_no is optional and becomes an empty string when absent.
                   String  visit_no = jsonArray.getJSONObject(i).optString("visit_no","");

  AppointmentModal appointmentModal = new AppointmentModal(patient_id, patient_name, mobile, appointment_time, appointment_id, "","",visit_no);
                    appointmentList.add(appointmentModal);
                }
                // Passes the same list the adapter already holds, now refilled, so it redraws the
                // new rows.
                listAdapter.addRecord(appointmentList);
            } else {
                appointmentList.clear();
                listAdapter.addRecord(appointmentList);
                Toast.makeText(getActivity(), "No data found", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Saves a picked image as a JPEG in the app's private storage
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the picker returns no bitmap, nothing is written.
        Bitmap bitmap = ImagePicker.getImageFromResult(getActivity(), resultCode, data);
        if (bitmap != null) {
            // One fixed name, so each saved image overwrites the previous one.
            String image = "abc.jpg";
            // The File parent/child form places this folder under the app's private files
            // directory.
            File storage_path = new File(requireActivity().getFilesDir(), "/doc/images/");

            // mkdirs creates both nested folders on the first save.
            if (!storage_path.exists()) {
                storage_path.mkdirs();
            }
            File imageFile = new File(storage_path, image);
            try {
                FileOutputStream out = new FileOutputStream(imageFile);
                // Quality 100 keeps the most JPEG detail at the largest file size.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
