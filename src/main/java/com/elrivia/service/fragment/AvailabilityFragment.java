/*
 * Shows ten time slots that the user can toggle on or off, loads which slots the server already
 * holds for the user, and submits the current choice back. onCreateView binds the views.
 * clickListener then sets up the callback, settings and listeners and sends the first load.
 * postEffort registers a local broadcast receiver, which onDestroyView removes. Every request goes
 * through API_Get with this fragment as the callback, and result() dispatches on the tag: the load
 * reply sets the slot flags and backgrounds, and the save reply shows the server's message. The
 * ten status fields are the shared state read and written by the slot clicks, the loaded data and
 * the submit handler.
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
import com.elrivia.service.customecomponent.CustomTextView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh listener, adapter click listener and network callback, so the
 * reply to every request below arrives in result().
 */
public class AvailabilityFragment extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener, API_Result {
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView rvList;
    /**
     * tv_slot1 to tv_slot10 match, one to one and in order, the status fields below and the slot
     * ids 1 to 10 used in both requests; tv_submit sends the current set.
     */
    CustomTextView tv_slot1,tv_slot2,tv_slot3,tv_slot4,tv_slot5,tv_slot6,tv_slot7,tv_slot8,
            tv_slot9,tv_slot10,tv_submit;
    private Dialog mProgressDialog;
    /**
     * Set to this in clickListener and passed to every API_Get call as the receiver of the
     * response, so it must be assigned before any request is sent.
     */
    API_Result api_result;
    private long mLastClickTime = 0;
    AppSettings appSettings;
    UserModal userModal;
    private MedicalHistoryAdapter listAdapter;
    private List<AppointmentModal> appointmentList = new ArrayList<>();
    private String consultation_id = "";
    // Slot state: 1 = selected, 2 = not selected
    int staus1=1,staus2=1,staus3=1,staus4=1,staus5=1,staus6=1,staus7=1,staus8=1,staus9=1,status10=1;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the user
     * id is read from stored settings rather than from arguments.
     */
    public AvailabilityFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflation and does nothing here, so the view setup below does all the work.
        preEffort();
        View view = inflater.inflate(R.layout.fragment_availability, container, false);


        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        tv_slot1 = view.findViewById(R.id.tv_slot1);
        tv_slot2 = view.findViewById(R.id.tv_slot2);
        tv_slot3 = view.findViewById(R.id.tv_slot3);
        tv_slot4 = view.findViewById(R.id.tv_slot4);
        tv_slot5 = view.findViewById(R.id.tv_slot5);
        tv_slot6 = view.findViewById(R.id.tv_slot6);
        tv_slot7 = view.findViewById(R.id.tv_slot7);
        tv_slot8 = view.findViewById(R.id.tv_slot8);
        tv_slot9 = view.findViewById(R.id.tv_slot9);
        tv_slot10 = view.findViewById(R.id.tv_slot10);
        tv_submit = view.findViewById(R.id.tv_submit);
        // Must come after the findViewById calls, because it attaches listeners to these views and
        // may send a request whose result() updates them.
        clickListener();

        // Registers the broadcast receiver. onDestroyView() unregisters the same instance, so the
        // two calls must stay paired.
        postEffort();

        return view;
    }

    @Override
    public void postEffort() {
        // This is registered only after clickListener has run, so api_result and the refresh
        // layout are already set when the first broadcast triggers a reload.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification,
                new IntentFilter("receiverNotification"));

    }

    @Override
    public void clickListener() {
        // Must be assigned before the first load below, because get_method receives api_result as
        // the object to call back.
        api_result = this;
        appSettings = new AppSettings(getActivity());
        userModal = appSettings.getPersonDetail();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // When offline, no load is sent and every flag keeps its initial value of 1 until a later
        // refresh succeeds.
        if (NetworkConnection.connectionChecking(getActivity())){
            // Creates the dialog that result() dismisses when the reply arrives; the dialog is
            // only created when a request is actually sent.
            mProgressDialog = Utils.callTransparentDialog(getActivity());
            String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
            // The last argument of get_method must match a case label in result();
            // DOCTOR_TIME_AVAILABILITY routes the reply to showSavedSlots.
            String url[] = {URL_Class.mURL + URL_Class.DOCTOR_TIME_AVAILABILITY+"&opid=" + user_id};

            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(),
                    "DOCTOR_TIME_AVAILABILITY");
        }

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a comma-separated list of the ids whose flag is 1, always in ascending
                // order from 1 to 10 whatever the click order. For example, with slots 1, 3 and 10
                // selected, the checks produce "1,3,10". Each length check keeps a comma from
                // leading the list.
                String timeid="";
                if (staus1==1){
                    if (timeid.length()==0){
                        timeid = "1";
                    }else {
                        timeid = timeid+",1";
                    }
                }

                if (staus2==1){
                    if (timeid.length()==0){
                        timeid = "2";
                    }else {
                        timeid = timeid+",2";
                    }
                }

                if (staus3==1){
                    if (timeid.length()==0){
                        timeid = "3";
                    }else {
                        timeid = timeid+",3";
                    }
                }

                if (staus4==1){
                    if (timeid.length()==0){
                        timeid = "4";
                    }else {
                        timeid = timeid+",4";
                    }
                }

                if (staus5==1){
                    if (timeid.length()==0){
                        timeid = "5";
                    }else {
                        timeid = timeid+",5";
                    }
                }

                if (staus6==1){
                    if (timeid.length()==0){
                        timeid = "6";
                    }else {
                        timeid = timeid+",6";
                    }
                }
                if (staus7==1){
                    if (timeid.length()==0){
                        timeid = "7";
                    }else {
                        timeid = timeid+",7";
                    }
                }
                if (staus8==1){
                    if (timeid.length()==0){
                        timeid = "8";
                    }else {
                        timeid = timeid+",8";
                    }
                }
                if (staus9==1){
                    if (timeid.length()==0){
                        timeid = "9";
                    }else {
                        timeid = timeid+",9";
                    }
                }

                // Slot 10 is the only two-digit id, and it is appended as "10" like the others.
                if (status10==1){
                    if (timeid.length()==0){
                        timeid = "10";
                    }else {
                        timeid = timeid+",10";
                    }
                }


                // When offline, the click does nothing: it creates no dialog, sends no request and
                // shows no message.
                if (NetworkConnection.connectionChecking(getActivity())){
                    mProgressDialog = Utils.callTransparentDialog(getActivity());
                    String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
                    // The list is placed into the query as built, commas included. When no slot is
                    // selected, the timeid parameter is sent with no value.
                    String url[] = {URL_Class.mURL + URL_Class.DOCTOR_TIME_AVAILABILITY_SELECT+"&opid=" + user_id+"&timeid="+timeid};

                    // Tagged DOCTOR_TIME_AVAILABILITY_SELECT so result() passes the reply to
                    // onSlotsSaved.
                    new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(),
                            "DOCTOR_TIME_AVAILABILITY_SELECT");
                }


            }
        });


        // Each slot listener flips its flag between 1 and 2 and swaps the background to match.
        // Nothing is sent per click; the server only learns the state when submit is pressed.
        tv_slot1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (staus1==1){
                    tv_slot1.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus1=2;
                }else {
                    tv_slot1.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus1=1;
                }

            }
        });

        tv_slot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (staus2==1){
                    tv_slot2.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus2=2;
                }else {
                    tv_slot2.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus2=1;
                }
            }
        });

        tv_slot3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staus3==1){
                    tv_slot3.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus3=2;
                }else {
                    tv_slot3.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus3=1;
                }
            }
        });

        tv_slot4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staus4==1){
                    tv_slot4.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus4=2;
                }else {
                    tv_slot4.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus4=1;
                }
            }
        });

        tv_slot5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staus5==1){
                    tv_slot5.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus5=2;
                }else {
                    tv_slot5.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus5=1;
                }
            }
        });

        tv_slot6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staus6==1){
                    tv_slot6.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus6=2;
                }else {
                    tv_slot6.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus6=1;
                }
            }
        });

        tv_slot7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staus7==1){
                    tv_slot7.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus7=2;
                }else {
                    tv_slot7.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus7=1;
                }
            }
        });

        tv_slot8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staus8==1){
                    tv_slot8.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus8=2;
                }else {
                    tv_slot8.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus8=1;
                }
            }
        });

        tv_slot9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (staus9==1){
                    tv_slot9.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus9=2;
                }else {
                    tv_slot9.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus9=1;
                }
            }
        });

        // Same toggle as the other slots, but backed by status10.
        tv_slot10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status10==1){
                    tv_slot10.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    status10=2;
                }else {
                    tv_slot10.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    status10=1;
                }
            }
        });


    }


    public String getHTML() {
        return "<iframe width=\"427\" height=\"240\" src=\"https://www.youtube.com/embed/sen_wh9x540\" title=\"An efforts of National TB Elimination Programme towards End TB by 2025\" frameborder=\"0\" allow=\"accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture; web-share\" allowfullscreen></iframe>";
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
     * Any local broadcast with action "receiverNotification" reloads the saved slots and shows a
     * progress dialog.
     */
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPendingList();
            Utils.Log("----Broadcast---Family", " Call notification Receiver");

        }
    };

    /**
     * Runs the same reload and log line as the broadcast receiver, for code that holds a reference
     * to this fragment.
     */
    public void refress() {

        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");

    }

    /**
     * Called on a swipe pull. The spinner stops either in result() once the reply arrives, or at
     * once in getPendingList when offline.
     */
    @Override
    public void onRefresh() {

        getPendingList();
    }


    /**
     * Shared by the receiver, refress and onRefresh. It sends the same load request that
     * clickListener sends on creation.
     */
    private void getPendingList() {

        // Nothing is requested when offline, and a pull ends. The progress dialog is created only
        // when a request is actually sent.
        if (NetworkConnection.connectionChecking(getActivity())) {
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            // The user id is read again on every reload, so a changed stored id takes effect on
            // the next refresh.
            String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
            // The same request as the first load, so result() sets the slots from it.
            String url[] = {URL_Class.mURL + URL_Class.DOCTOR_TIME_AVAILABILITY + "&opid=" + user_id};

            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(),
                    "DOCTOR_TIME_AVAILABILITY");
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(View v, Speciality viewModel) {

    }

    @Override
    public void onDestroyView() {
        // Removes the receiver registered in postEffort(). Without this, broadcasts would keep
        // reaching a fragment with no view, and a view made again would register it twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }


    /**
     * Opens the dialer with the appointment's mobile number filled in. ACTION_DIAL leaves the user
     * to confirm the call, so no call permission is needed.
     */
    public void approve(AppointmentModal appointmentModal, int position) {

        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + appointmentModal.getMobile()));
        startActivity(phoneIntent);


    }


    /**
     * Holds the list position of the last appointment sent as done; appointmentDone sets it before
     * the request goes out.
     */
    int donePosition = 0;

    /**
     * Sends the done request tagged APPOINTMENT_DONE. result() has no case for that tag, so its
     * reply only dismisses the dialog and stops the refresh spinner.
     */
    public void appointmentDone(AppointmentModal appointmentModal, int position) {
        donePosition = position;
        if (NetworkConnection.connectionChecking(getActivity())) {

            mProgressDialog = Utils.callTransparentDialog(getActivity());
            // The appointment id from the model is appended directly to the query string as
            // appointment_id.
            String url[] = {URL_Class.mURL + URL_Class.APPOINTMENT_DONE + "&appointment_id=" + appointmentModal.getAppointmentID()};

            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(),
                    "APPOINTMENT_DONE");
        }


    }


    /**
     * Called by API_Get with the response array and the tag given when the request was made; only
     * the first element of the array is read.
     */
    @Override
    public void result(String[] result, String methodName) {

        // The dialog and spinner are cleared before the null check, so a failed or unmatched reply
        // still releases the screen.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        mSwipeRefreshLayout.setRefreshing(false);

        // A null array or a null first element skips all parsing, which leaves the slot flags and
        // backgrounds as they were.
        if (result != null && result[0] != null) {
            // A tag with no matching case falls through the switch with no further effect.
            switch (methodName) {

                case "DOCTOR_TIME_AVAILABILITY": {
                    showSavedSlots(result[0]);
                    break;
                }

                case "DOCTOR_TIME_AVAILABILITY_SELECT": {
                    onSlotsSaved(result[0]);
                    break;
                }



            }
        }

    }

    /**
     * Parses the save reply. Both branches show the server's response_text, so the user sees the
     * server's wording whether response is "1" or not. If either key is missing, getString throws,
     * the trace is printed and no toast appears.
     */
    private void onSlotsSaved(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");

            if (response.equalsIgnoreCase("1")){
                Toast.makeText(getActivity(),""+response_text,Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getActivity(),""+response_text,Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Rebuilds every flag and background from the server's comma-separated time_id, so slots
     * toggled locally but not yet submitted are overwritten. For example, a time_id of "2,5"
     * becomes "2,5,". Slots 2 and 5 are then marked selected with flag 1, and the other eight get
     * flag 2.
     */
    private void showSavedSlots(String data) {

        try {
            JSONObject jsonObject = new JSONObject(data);
            // If the response or time_id key is missing, an exception is thrown here before any
            // slot changes, and the catch only prints the trace.
            String response = jsonObject.getString("response");
            // Trailing comma lets each slot id be matched as "<id>,"
            String time_id = jsonObject.getString("time_id")+",";

            // The comparison with "1" ignores case. Any other value leaves every slot untouched
            // and shows a generic error toast.
            if (response.equalsIgnoreCase("1")){

                // Each of the ten checks is independent and sets the background and the flag
                // together, so what the user sees and what submit sends stay the same.
                if (time_id.contains("1,")){
                    tv_slot1.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus1 = 1;
                }else {
                    tv_slot1.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus1 = 2;
                }


                if (time_id.contains("2,")){
                    tv_slot2.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus2 = 1;
                }else {
                    tv_slot2.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus2 = 2;
                }

                if (time_id.contains("3,")){
                    tv_slot3.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus3 = 1;
                }else {
                    tv_slot3.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus3 = 2;
                }

                if (time_id.contains("4,")){
                    tv_slot4.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus4 = 1;
                }else {
                    tv_slot4.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus4 = 2;
                }

                if (time_id.contains("5,")){
                    tv_slot5.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus5 = 1;
                }else {
                    tv_slot5.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus5 = 2;
                }

                if (time_id.contains("6,")){
                    tv_slot6.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus6 = 1;
                }else {
                    tv_slot6.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus6 = 2;
                }

                if (time_id.contains("7,")){
                    tv_slot7.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus7 = 1;
                }else {
                    tv_slot7.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus7 = 2;
                }

                if (time_id.contains("8,")){
                    tv_slot8.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus8 = 1;
                }else {
                    tv_slot8.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus8 = 2;
                }

                if (time_id.contains("9,")){
                    tv_slot9.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    staus9 = 1;
                }else {
                    tv_slot9.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    staus9 = 2;
                }

                // The two-digit id is matched as "10," in the same way as the single digits.
                if (time_id.contains("10,")){
                    tv_slot10.setBackground(getActivity().getDrawable(R.drawable.availability_selected));
                    status10 = 1;
                }else {
                    tv_slot10.setBackground(getActivity().getDrawable(R.drawable.availability_not_selected));
                    status10 = 2;
                }




            }else {
                Toast.makeText(getActivity(),"Error",Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
