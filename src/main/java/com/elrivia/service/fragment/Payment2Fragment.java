/*
 * Shows the same completed-appointment list as MedicalHistoryFragment, but through
 * Payment2Adapter, under a visible "Payment History" header, with the list request tagged
 * "PAYMENT". The first load starts in clickListener(), and later loads come from a pull, refress()
 * or a local "receiverNotification" broadcast. Each request names this fragment as the callback,
 * and result() dispatches on the tag. List replies rebuild appointmentList in showAppointments(),
 * while done replies drop the row saved in donePosition via onAppointmentDone().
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.R;
import com.elrivia.service.adapter.Payment2Adapter;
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

public class Payment2Fragment extends SupportFragment implements
        SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener, API_Result {
    private long mLastClickTime = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView rvList;

    private Payment2Adapter listAdapter;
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
        // tvPatient is made visible and titled here. MedicalHistoryFragment inflates the same
        // layout without touching this view.
        view.findViewById(R.id.tvPatient).setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(R.id.tvPatient)).setText("Payment History");
        // Must follow the two findViewById calls above, since clickListener() configures both
        // views and then sends the first request.
        clickListener();
        // Registers the broadcast receiver. The matching unregister happens in onDestroyView().
        postEffort();

        return view;
    }


    @Override
    public void postEffort() {

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification, new IntentFilter("receiverNotification"));

    }

    @Override
    public void clickListener() {

        // Each request below is given api_result, so setting it to this fragment is what routes
        // replies into result(). It has to happen before getPendingList() at the end of this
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
        // The adapter shares this list instance, so changes in showAppointments() and
        // onAppointmentDone() show up through it.
        listAdapter = new Payment2Adapter(this, appointmentList);

        rvList.setAdapter(listAdapter);

        // First load. Offline, it just stops an idle spinner, leaving the list empty until a pull
        // or broadcast arrives.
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
     * Reloads on every local broadcast with action "receiverNotification", the same action
     * MedicalHistoryFragment listens for. One broadcast therefore refreshes both fragments whose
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
     * Lets other code trigger the same reload the receiver performs, without sending a broadcast.
     */
    public void refress(){
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");
    }

    @Override
    public void onRefresh() {

        // The swipe spinner stands in for the progress dialog. showAppointments() wipes the rows
        // first when it sees refreshing is active.
        getPendingList();
    }

    /**
     * When the connection check fails, nothing is requested, no dialog appears and a pull's
     * spinner stops.
     */
    private void getPendingList() {
        if(NetworkConnection.connectionChecking(getActivity())){
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            String user_id=AppSettings.getInstance(getActivity()).getString("user_id");
            // Holds a single URL because result() reads only data[0]. With user_id "42" stored,
            // the URL ends in "&user_id=42".
            String url[]={
                    URL_Class.mURL+URL_Class.COMPLETED_APPOINTMENT_LIST+"&user_id="+user_id,
            };
            // The endpoint matches MedicalHistoryFragment's; only the tag "PAYMENT" differs, and
            // result() uses it to pick showAppointments().
            new API_Get().get_method(url,api_result,"", JSON_Names.KEY_GET_TYPE,true,
                    getActivity().getBaseContext(),"PAYMENT");
        }else{
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }



    @Override
    public void onItemClick(View view, Speciality viewModel) {

    }

    @Override
    public void onDestroyView() {

        // Once unregistered, broadcasts stop triggering reloads against this fragment's views.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }
    public void approve(AppointmentModal item,int position){
        // ACTION_DIAL shows the dialer with "tel:" plus the row's mobile number and leaves the
        // call to the user. The position argument is ignored.
        Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+item.getMobile()));
        startActivity(intent);
    }
    /**
     * Position of the row from the latest appointmentDone() call, read when the reply reaches
     * onAppointmentDone().
     */
    int donePosition=0;
    public void appointmentDone(AppointmentModal item,int position){
        // Set before the connection check, so an offline tap still overwrites the saved position.
        donePosition=position;
        if(NetworkConnection.connectionChecking(getActivity())){
            mProgressDialog = Utils.callTransparentDialog(getActivity());
            String url[]={
                    URL_Class.mURL+URL_Class.APPOINTMENT_DONE+"&appointment_id="+item.getAppointmentID(),
            };
            // Tagged "APPOINTMENT_DONE", which result() matches to call onAppointmentDone().
            new API_Get().get_method(url,api_result,"", JSON_Names.KEY_GET_TYPE,true,
                    getActivity().getBaseContext(),"APPOINTMENT_DONE");
        }
    }

    /**
     * The dialog is closed first on every reply. Null data then only stops a pull's spinner; a
     * null first entry or an unmatched tag does nothing more.
     */
    @Override
    public void result(String[] data, String source) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }


        if (data != null) {
            if (data[0] != null) {
                // source carries the tag of the request that produced this reply. Unmatched tags
                // are ignored.
                switch (source) {
                    case "PAYMENT":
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
            // A missing response or response_text key throws JSONException, so the catch runs, no
            // row is removed and no toast appears.
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");

            // The row is removed only when response equals "1", with case ignored. Both outcomes
            // toast the server's response_text.
            if(response.equalsIgnoreCase("1")){
                // Skips removal when donePosition is past the end of the list (a reload with fewer
                // rows, or an empty list), where remove() would throw.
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
            // A pull empties the list before parsing, so a pull reply with zero rows leaves it
            // empty. A first-load or broadcast reply with zero rows keeps the previous rows.
            if (mSwipeRefreshLayout.isRefreshing()){
                appointmentList.clear();
                listAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("appointment_list");
            if(jsonArray.length() > 0)
            {
                // Needed for non-pull reloads, which still hold the previous rows. Skipping it
                // would leave every earlier row duplicated after each reload.
                appointmentList.clear();
                for(int i = 0; i < jsonArray.length(); i++)
                {

                    // Patient_ID, Patient_Name, Mobile, Appointment_Time and Appointment_ID must
                    // all be present. Any absent key throws, jumps to the catch, and skips
                    // addRecord() for this reply.
                    String patient_id = jsonArray.getJSONObject(i).getString("Patient_ID");
                    String patient_name = jsonArray.getJSONObject(i).getString("Patient_Name");
                    String mobile = jsonArray.getJSONObject(i).getString("Mobile");
                    String appointment_time = jsonArray.getJSONObject(i).getString("Appointment_Time");
                    String appointment_id = jsonArray.getJSONObject(i).getString("Appointment_ID");
                    // optString returns "" when visit_no is absent. The two empty strings passed
                    // before it are fields this reply does not carry.
                    String visit_no = jsonArray.getJSONObject(i).optString("visit_no","");
                    AppointmentModal appointmentModal = new AppointmentModal(patient_id,patient_name,mobile,appointment_time,appointment_id,"","",visit_no);
                    appointmentList.add(appointmentModal);
                }
                listAdapter.addRecord(appointmentList);
            }else{
                // Shown when the array has no entries, for example {"appointment_list":[]}. A
                // reply lacking the key throws instead, with no toast.
                Toast.makeText(getActivity(),"ERROR",Toast.LENGTH_SHORT).show();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
