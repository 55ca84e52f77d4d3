/*
 * Shows the user's pending appointments in a searchable, pull-to-refresh list and lets them
 * approve or cancel each one through server GET requests. Every request goes through API_Get with
 * this fragment as callback and a source tag, and result() routes the reply by that tag to the
 * list loader or to the approve or cancel handler. The list, its adapter, the shared progress
 * dialog, the cancel sheet and the two saved row positions are fields that carry state from a
 * request to its reply. Setup runs in onCreateView: clickListener builds the adapter and starts
 * the first load, then postEffort registers the reload broadcast that onDestroyView removes.
 */
package com.elrivia.service.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
import com.elrivia.service.adapter.AppointmentAdapter;
import com.elrivia.service.adapter.PendingFeatureAdapter;
import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.modal.order.Speciality;
import com.elrivia.service.support.SupportFragment;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.NetworkConnection;
import com.elrivia.service.utils.URL_Class;
import com.elrivia.service.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingAppointmentFragment extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener, API_Result {
    private long mLastClickTime = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView rvList;
    private List<AppointmentModal> appointmentList = new ArrayList<>();
    private AppointmentAdapter listAdapter;
    private String consultation_id = "";
    API_Result api_result;
    /**
     * Row indexes in the adapter's shown rows for the latest approve and the latest opened cancel
     * sheet; each call overwrites its field, so a reply removes the row of the most recent call.
     */
    int approvePosition=0, cancelPosition=0;
    AppSettings appSettings;
    /**
     * The cancel-reason sheet from the latest cancelRequest; onAppointmentCancelled dismisses it
     * on success.
     */
    BottomSheetDialog dialog;
    private TextView tvPatiant;
    private EditText etSearch;
    UserModal userModal;

    /**
     * Progress dialog of the latest request, shared by all three request types; result() dismisses
     * whatever it points to at that moment.
     */
    private Dialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View v = inflater.inflate(R.layout.fragment_appointment_list, container, false);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_container);
        rvList = v.findViewById(R.id.fragment_player_list_rvList);
        tvPatiant=v.findViewById(R.id.tvPatient);
        etSearch=v.findViewById(R.id.etSearch);
        // clickListener uses the views found just above and starts the first load, so it has to
        // run after them.
        clickListener();
        postEffort();
        return v;
    }

    @Override
    public void postEffort() {
        // Any local broadcast with the action "receiverNotification" triggers a reload. The
        // matching unregister happens in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification,
                new IntentFilter("receiverNotification"));
    }



    @Override
    public void clickListener() {
        // The fragment is its own API_Result, so every request made here reports back to result().
        api_result=this;
        appSettings=new AppSettings(getActivity());
        userModal=appSettings.getPersonDetail();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        tvPatiant.setVisibility(View.VISIBLE);
        tvPatiant.setText("Pending Appointments");
        // The adapter has to exist before the first load, since showAppointments() hands the
        // parsed rows to it via addRecord.
        listAdapter = new AppointmentAdapter(this, appointmentList);

        rvList.setAdapter(listAdapter);

        // The first load starts as soon as the adapter is attached, before postEffort registers
        // the reload receiver.
        getPendingList();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(listAdapter!=null) {
                    // Each keystroke re-filters with the whole current text; an Android Filter
                    // works off the main thread and publishes later, and its shown rows are what
                    // the saved positions index.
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
     * Runs the same reload as the broadcast receiver, callable from outside the fragment.
     */
    public void refress(){
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");
    }

    /**
     * Created with the fragment, so the same instance is the one registered in postEffort and
     * unregistered in onDestroyView.
     */
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPendingList();
            Utils.Log("----Broadcast---Family", " Call notification Receiver");
        }
    };

    @Override
    public void onRefresh() {
        // The spinner started by the pull is stopped by showAppointments, by result() on null
        // data, or at once when offline.
        getPendingList();
    }

    private void getPendingList() {
        // With no connection, no request is sent, no progress dialog is opened and a pull's
        // spinner stops.
        if (NetworkConnection.connectionChecking(getActivity())) {
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            String user_id = AppSettings.getInstance(getActivity()).
                    getString("user_id");
            String[] url = new String[1];
            // For example, user_id 42 gives mURL + PENDING_APPOINTMENT + "&user_id=42".
            url[0] = URL_Class.mURL + URL_Class.PENDING_APPOINTMENT + "&user_id=" + user_id;
            API_Get api_get = new API_Get();
            // The url travels as a one-element array, and the last argument is the source tag that
            // result() switches on.
            api_get.get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "PENDING_APPOINTMENT");
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void onItemClick(View view, Speciality viewModel) {

    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }

    public void approve(AppointmentModal item, int position) {
        // The row index is stored before the request so onAppointmentApproved() can remove that
        // same row once the server confirms.
        approvePosition=position;
        // Without a connection nothing is sent and no message shows, although approvePosition is
        // already set.
        if (NetworkConnection.connectionChecking(getActivity())) {
            mProgressDialog = Utils.callTransparentDialog(getActivity());
            String[] url = new String[1];
            url[0] = URL_Class.mURL+URL_Class.APPROVE_APPOINTMENT +"&appointment_id="+item.getAppointmentID();

            API_Get api_get = new API_Get();
            api_get.get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "APPROVE_APPOINTMENT");
        }
    }

    public void cancelRequest(AppointmentModal item, int position) {
        // Inflated with no parent because the bottom sheet takes the view as its content.
        final View inflator = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_sheet_cancel_appointment, null);
        dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(inflator);

        final EditText et_reason = inflator.findViewById(R.id.et_reason);

        TextView tv_submit=inflator.findViewById(R.id.tv_submit);
        // The index is captured when the sheet opens. onAppointmentCancelled() removes this row
        // only after a successful response.
        cancelPosition=position;
        tv_submit.setOnClickListener(view -> {

            // Trimming makes a reason of only spaces count as empty, so it gets the toast instead
            // of a request.
            String reason=et_reason.getText().toString().trim();
            if(reason.length()==0){
                Toast.makeText(getActivity(),"Write Something",Toast.LENGTH_SHORT).show();
            }else{
                // Offline, the tap does nothing and the sheet stays open.
                if (NetworkConnection.connectionChecking(getActivity())) {
                    mProgressDialog = Utils.callTransparentDialog(getActivity());
                    String[] url = new String[1];
                    // the free-text reason is encoded so it cannot add or break query parameters
                    url[0] = URL_Class.mURL+URL_Class.CANCEL_APPOINTMENT +"&appointment_id="+item.getAppointmentID()+"&reason="+Uri.encode(reason);

                    API_Get api_get = new API_Get();
                    api_get.get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "CANCEL_APPOINTMENT");

                }
            }


        });

        // The sheet stays open while the request runs; only a successful reply closes it.
        dialog.show();
    }

    @Override
    public void result(String[] data, String source) {
        // Closes the dialog opened by the most recent request. When data is null, a pull's spinner
        // stops; when data[0] is null, nothing else happens.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        if (data != null) {
            if (data[0] != null) {
                // A source tag other than these three is ignored once the dialog is closed.
                switch (source) {
                    case "PENDING_APPOINTMENT":
                        showAppointments(data[0]);
                        break;
                    case "APPROVE_APPOINTMENT":
                        onAppointmentApproved(data[0]);
                        break;
                    case "CANCEL_APPOINTMENT":
                        onAppointmentCancelled(data[0]);
                        break;

                }
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onAppointmentCancelled(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Both keys are required; if either is missing, getString throws, the catch only logs,
            // and neither the sheet nor the row changes.
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            // Only "1" counts as success; any other value, e.g. "0", shows the server's text and
            // leaves the sheet open for another try.
            if(response.equalsIgnoreCase("1")){
                dialog.dismiss();
                if(appointmentList.size()>0) {
                    // Removes by position in the rows on screen, the index captured when this
                    // sheet opened.
                    listAdapter.removeAtFilteredPosition(cancelPosition);
                }
                Toast.makeText(getActivity(),""+response_text,Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(),""+response_text,Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onAppointmentApproved(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing key throws here and is only logged, so no row is removed and no toast
            // shows.
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            // Only "1" is success; otherwise the server's text is shown and the row stays.
            if(response.equalsIgnoreCase("1")){
                // The size check only skips removal when the list is empty. approvePosition is
                // an index into the rows shown, so the adapter removes it, search or not.
                if(appointmentList.size()>0) {
                    listAdapter.removeAtFilteredPosition(approvePosition);
                }
                Toast.makeText(getActivity(),""+response_text,Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(),""+response_text,Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    private void showAppointments(String result) {
        try {
            // A reply to a pull clears the list and stops the spinner first, whatever the payload
            // holds.
            if (mSwipeRefreshLayout.isRefreshing()) {
                appointmentList.clear();

                mSwipeRefreshLayout.setRefreshing(false);

            }
            // optJSONArray gives null when the key is missing or not an array, which falls into
            // the empty branch just like an empty array.
            JSONArray jsonArray = new JSONObject(result).optJSONArray("appointment_list");
            if (jsonArray != null && jsonArray.length() > 0) {
                appointmentList.clear();
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    // These five keys are required: one missing in any row throws, the catch only
                    // logs and addRecord is not reached, though earlier rows are already in
                    // appointmentList.
                    String patient_id = jsonArray.getJSONObject(i).getString("Patient_ID");
                    String patient_name = jsonArray.getJSONObject(i).getString("Patient_Name");
                    String mobile = jsonArray.getJSONObject(i).getString("Mobile");
                    String appointment_time = jsonArray.getJSONObject(i).getString("Appointment_Time");
                    String appointment_id = jsonArray.getJSONObject(i).getString("Appointment_ID");
                    // visit_no and status are optional, defaulting to an empty string and
                    // "Pending".
                    String visit_no = jsonArray.getJSONObject(i).optString("visit_no","");
                    String status = jsonArray.getJSONObject(i).optString("status","Pending");

                    AppointmentModal appointmentModal = new AppointmentModal(patient_id, patient_name, mobile,
                            appointment_time, appointment_id,
                            "", "",visit_no,status);

                    appointmentList.add(appointmentModal);
                }
                // The adapter is handed the whole rebuilt list on each load, not only new rows.
                listAdapter.addRecord(appointmentList);
            } else {
                // An empty or missing array still passes an empty list to addRecord before the
                // toast.
                appointmentList.clear();
                listAdapter.addRecord(appointmentList);
                Toast.makeText(getActivity(), "No data found", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
