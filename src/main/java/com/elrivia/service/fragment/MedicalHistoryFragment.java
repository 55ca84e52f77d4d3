/*
 * Shows a pull-to-refresh list of completed appointments for the stored user, and lets a row dial
 * the patient or mark the appointment done. onCreateView() finds the views, clickListener() wires
 * the list and starts the first load, and postEffort() registers a local receiver so that outside
 * events reload the list. Every request goes through API_Get with this fragment as the callback.
 * result() then dispatches on each request's tag, sending list replies to showAppointments() and
 * done replies to onAppointmentDone(). appointmentList backs the adapter and both handlers edit
 * it, while donePosition carries the clicked row across the done request.
 */
package com.elrivia.service.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.R;
import com.elrivia.service.adapter.MedicalHistoryAdapter;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalHistoryFragment extends SupportFragment implements
        SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener, API_Result {
    private long mLastClickTime = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView rvList;

    private MedicalHistoryAdapter listAdapter;
    private List<AppointmentModal> appointmentList = new ArrayList<>();
    private Dialog mProgressDialog;
    API_Result api_result;
    AppSettings appSettings;
    UserModal userModal;
    private String consultation_id = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        preEffort();
        View view = inflater.inflate(R.layout.fragment_pataintlist_list, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        // clickListener() must run after both views are found because it configures them, and it
        // also sends the first request.
        clickListener();
        // postEffort() registers the broadcast receiver. onDestroyView() unregisters it, so the two
        // calls must stay paired.
        postEffort();

        return view;
    }


    @Override
    public void postEffort() {

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification, new IntentFilter("receiverNotification"));

    }

    @Override
    public void clickListener() {

        // Requests are handed api_result, so pointing it at this fragment is what makes replies
        // arrive in result(). It has to be set before getPendingList() runs at the end of this
        // method.
        api_result = this;
        appSettings = new AppSettings(getActivity());
        userModal = appSettings.getPersonDetail();

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is built on appointmentList, the list that showAppointments() and
        // onAppointmentDone() later change in place.
        listAdapter = new MedicalHistoryAdapter(this, appointmentList);

        rvList.setAdapter(listAdapter);

        // This is the first load. With no connection it only stops a spinner that is not running,
        // so the list stays empty until a pull or a broadcast.
        getPendingList();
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
     * Any local broadcast with the action "receiverNotification" reloads the list.
     * Payment2Fragment registers for the same action, so one broadcast reloads both while both
     * views exist.
     */
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPendingList();
            Utils.Log("----Broadcast---Family", " Call notification Receiver");
        }
    };
    /**
     * Public entry for reloading from outside; it does the same as the receiver without needing a
     * broadcast.
     */
    public void refress(){
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");
    }

    @Override
    public void onRefresh() {

        // No dialog is shown here because the swipe spinner already signals progress.
        // showAppointments() clears the old rows when it sees the spinner active.
        getPendingList();
    }

    /**
     * Without a connection no request is sent and no dialog is shown, and a pull's spinner stops.
     */
    private void getPendingList() {
        if(NetworkConnection.connectionChecking(getActivity())){
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            String user_id=AppSettings.getInstance(getActivity()).getString("user_id");
            // One URL only, since result() reads just data[0]. For a stored user_id of 42 the URL
            // ends in "&user_id=42".
            String url[]={
                    URL_Class.mURL+URL_Class.COMPLETED_APPOINTMENT_LIST+"&user_id="+user_id,
            };
            // The tag "MEDICAL_HISTORY" is what result() matches to pass the reply to
            // showAppointments().
            new API_Get().get_method(url,api_result,"", JSON_Names.KEY_GET_TYPE,true,
                    getActivity().getBaseContext(),"MEDICAL_HISTORY");
        }else{
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }



    @Override
    public void onItemClick(View view, Speciality viewModel) {

    }

    @Override
    public void onDestroyView() {

        // After this call, broadcasts no longer reach this fragment, so no reload touches views
        // that are being torn down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }
    /**
     * Opens the dialer with the row's mobile number filled in. ACTION_DIAL does not place the call
     * itself, and position is not used.
     */
    public void approve(AppointmentModal item,int position){
        Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+item.getMobile()));
        startActivity(intent);
    }
    /**
     * Remembers which row appointmentDone() was called for, so onAppointmentDone() can remove that
     * row once the server replies.
     */
    int donePosition=0;
    public void appointmentDone(AppointmentModal item,int position){
        // Stored before the connection check, so it changes even when no request goes out.
        donePosition=position;
        if(NetworkConnection.connectionChecking(getActivity())){
            mProgressDialog = Utils.callTransparentDialog(getActivity());
            String url[]={
                    URL_Class.mURL+URL_Class.APPOINTMENT_DONE+"&appointment_id="+item.getAppointmentID(),
            };
            // The tag "APPOINTMENT_DONE" routes the reply to onAppointmentDone().
            new API_Get().get_method(url,api_result,"", JSON_Names.KEY_GET_TYPE,true,
                    getActivity().getBaseContext(),"APPOINTMENT_DONE");
        }
    }

    /**
     * The dialog is dismissed before anything else, so it closes even when the reply is null or
     * unrecognised. A null array only stops a pull's spinner; a null first element or an unknown
     * tag is ignored.
     */
    @Override
    public void result(String[] data, String source) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }


        if (data != null) {
            if (data[0] != null) {
                // source is the tag given when the request was sent. Any other tag falls through
                // with no action.
                switch (source) {
                    case "MEDICAL_HISTORY":
                        showAppointments(data[0]);
                        break;
                    case "APPOINTMENT_DONE":
                        onAppointmentDone(data[0]);
                        break;
                }
            }
        }else{
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onAppointmentDone(String data) {
        try{
            JSONObject jsonObject = new JSONObject(data);
            // getString throws when response or response_text is missing, which ends in the catch
            // with no toast and no row removed.
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");

            // Only "1", with case ignored, counts as success and removes the row. In both branches
            // the server's response_text is shown.
            if(response.equalsIgnoreCase("1")){
                // This guard stops remove() from being called past the end of the list, which a
                // reload with fewer rows can leave donePosition pointing at.
                if(donePosition<appointmentList.size()) {
                    appointmentList.remove(donePosition);
                    listAdapter.notifyItemRemoved(donePosition);
                }
                Toast.makeText(getActivity(),""+response_text,Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(),""+response_text,Toast.LENGTH_SHORT).show();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void showAppointments(String data) {
        try{
            // Only a pull clears the old rows up front. A pull whose reply has no rows therefore
            // ends with an empty list, while a first-load or broadcast reply with no rows leaves
            // the old rows in place.
            if (mSwipeRefreshLayout.isRefreshing()){
                appointmentList.clear();
                listAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("appointment_list");
            if(jsonArray.length() > 0)
            {
                // Cleared again because non-pull reloads arrive here with the old rows still
                // present. Without this, each reload would append a second copy of every row.
                appointmentList.clear();
                for(int i = 0; i < jsonArray.length(); i++)
                {

                    // These five getString keys are required. A missing one throws JSONException,
                    // parsing stops in the catch, and addRecord() is not called for that reply.
                    String patient_id = jsonArray.getJSONObject(i).getString("Patient_ID");
                    String patient_name = jsonArray.getJSONObject(i).getString("Patient_Name");
                    String mobile = jsonArray.getJSONObject(i).getString("Mobile");
                    String appointment_time = jsonArray.getJSONObject(i).getString("Appointment_Time");
                    String appointment_id = jsonArray.getJSONObject(i).getString("Appointment_ID");
                    // visit_no is optional and becomes an empty string when absent. The two empty
                    // arguments before it are fields this reply does not supply.
                    String visit_no = jsonArray.getJSONObject(i).optString("visit_no","");
                    AppointmentModal appointmentModal = new AppointmentModal(patient_id,patient_name,mobile,appointment_time,appointment_id,"","",visit_no);
                    appointmentList.add(appointmentModal);
                }
                listAdapter.addRecord(appointmentList);
            }else{
                // Reached for an empty array such as {"appointment_list":[]}. A reply without that
                // key throws instead and shows no toast.
                Toast.makeText(getActivity(),"ERROR",Toast.LENGTH_SHORT).show();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
