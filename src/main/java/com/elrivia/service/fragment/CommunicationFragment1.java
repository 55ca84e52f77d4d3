/*
 * Shows the signed-in user's completed appointments, fetched by a GET whose URL carries the stored
 * user_id, alongside three labels that each open a fixed video link. onCreateView finds the views,
 * clickListener wires refresh, the adapter and the play labels without starting a load, and
 * postEffort registers the broadcast receiver. Loads start from a pull or from a broadcast through
 * refress. Each reply comes back through result(), which routes it by tag to showAppointments for
 * the list or onAppointmentDone for a completion reply.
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
import android.widget.ImageView;
import android.widget.TextView;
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

public class CommunicationFragment1 extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener, API_Result {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView rvList;
    private ImageView image1,image2,image3;
    private long mLastClickTime = 0;
    private TextView  tv_play1, tv_play2, tv_play3 ;
    /**
     * Shared with MedicalHistoryAdapter and changed in place by showAppointments and
     * onAppointmentDone.
     */
    private List<AppointmentModal> appointmentList = new ArrayList<>();
    private MedicalHistoryAdapter listAdapter;
    private String consultation_id = "";
    private Dialog mProgressDialog;
    API_Result api_result;
    AppSettings appSettings;
    UserModal userModal;
    /**
     * Index of the row onAppointmentDone removes on success; initialised to 0.
     */
    int donePosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_communication1, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        tv_play1 = view.findViewById(R.id.tv_play1);
        tv_play2 =view.findViewById(R.id.tv_play2);
        tv_play3 =view.findViewById(R.id.tv_play3);
        image1 = view.findViewById(R.id.image1);
        image2 =view.findViewById(R.id.image2);
        image3 =view.findViewById(R.id.image3);


        // Unlike CommunicationFragment, setup here sends no request, so the list stays empty until
        // a pull or a broadcast.
        clickListener();

        postEffort();
        return view;
    }

    @Override
    public void postEffort() {
        // Uses the same action name as CommunicationFragment, so one broadcast reloads every
        // registered instance. Paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification, new IntentFilter("receiverNotification"));
    }

    @Override
    public void clickListener() {
        api_result = this;
        appSettings = new AppSettings(getActivity());
        userModal = appSettings.getPersonDetail();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The completed appointments show as the medical history does; its rows call no host.
        listAdapter = new MedicalHistoryAdapter(null, appointmentList);
        rvList.setAdapter(listAdapter);
        // Each play label opens one fixed video link through ACTION_VIEW, letting the system pick
        // a browser or video app.
        tv_play1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/embed/sen_wh9x540")));
            }
        });
        tv_play2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=BqE_VLZcFfc")));
            }
        });
        tv_play3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=bfGndp165J4")));
            }
        });
    }

    /**
     * Builds fixed iframe markup, 427 by 240, embedding the same video that the first play label
     * opens.
     */
    public String getHTML() {
        String frameVideo = "<iframe width=\"427\" height=\"240\" src=\"https://www.youtube.com/embed/sen_wh9x540\" title=\"An efforts of National TB Elimination Programme towards End TB by 2025\" frameborder=\"0\" allow=\"accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture; web-share\" allowfullscreen></iframe>";
        return frameVideo;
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
     * Called by the broadcast receiver. getPendingList opens the progress dialog when it sends the
     * request.
     */
    public void refress() {
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");
    }
    @Override
    public void onRefresh() {
        getPendingList();
    }
    private void getPendingList() {
        if (NetworkConnection.connectionChecking(getActivity())) {
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            // The user_id is appended as a query parameter, e.g. "&user_id=42" after the list
            // path, and the body argument below is empty for this GET.
            String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
            String[] url = new String[]{URL_Class.mURL + URL_Class.COMPLETED_APPOINTMENT_LIST + "&user_id=" + user_id};
            // The tag "MEDICAL_HISTORY" is what result() matches to reach showAppointments.
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "MEDICAL_HISTORY");
        } else {
            // Offline, nothing is sent and only the pull indicator is stopped.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(View view, Speciality viewModel) {
    }


    @Override
    public void onDestroyView() {
        // Unregisters the receiver from postEffort so a broadcast after the view is gone does not
        // start a load.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }

    public void approve(AppointmentModal modal, int Position) {
    }

    public void appointmentDone(AppointmentModal modal, int Position) {
    }

    @Override
    public void result(String[] result, String from) {
        // The dialog read here is the one getPendingList assigns from Utils.callTransparentDialog
        // just before it sends its request, the only request this class sends.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (result != null && result[0] != null) {
            // Unknown tags fall to default and are ignored, with the dialog already closed.
            switch (from) {
                case "MEDICAL_HISTORY":
                    showAppointments(result[0]);
                    break;
                case "APPOINTMENT_DONE":
                    onAppointmentDone(result[0]);
                    break;
                default:
                    break;
            }
        } else {
            // A null reply stops the pull indicator but keeps the rows already shown.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onAppointmentDone(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // getString throws if "response" or "response_text" is missing; the catch then logs it
            // and no toast is shown.
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            // "1" counts as success; both branches show the server's text, e.g. a reply with
            // response "0" only shows its response_text.
            if (response.equalsIgnoreCase("1")) {
                // The size check keeps remove() from throwing on an empty list, e.g. donePosition
                // 0 with no rows skips removal but still shows the toast.
                if (appointmentList.size() > 0) {
                    appointmentList.remove(donePosition);
                    // notifyItemRemoved updates just that row instead of rebinding the whole list.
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

    private void showAppointments(String result) {
        try {
            // On a pull the old rows are cleared before parsing, so if the reply fails to parse or
            // holds no rows the list stays empty.
            if (mSwipeRefreshLayout.isRefreshing()) {
                appointmentList.clear();
                listAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("appointment_list");
            if (jsonArray.length() > 0) {
                // Without a pull the old rows survive until here, so a broadcast reload that gets
                // an empty array keeps them and only shows the toast.
                appointmentList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString throws if any of these keys is missing. The catch below then
                    // abandons the remaining rows and shows the rows added so far.
                    String patientID = jsonArray.getJSONObject(i).getString("Patient_ID");
                    String patientName = jsonArray.getJSONObject(i).getString("Patient_Name");
                    String mobile = jsonArray.getJSONObject(i).getString("Mobile");
                    String Appointment_Time = jsonArray.getJSONObject(i).getString("Appointment_Time");
                    String Appointment_ID = jsonArray.getJSONObject(i).getString("Appointment_ID");
                    appointmentList.add(new AppointmentModal(patientID, patientName, mobile, Appointment_Time, Appointment_ID, ""));
                }
                // Gives the adapter its own filled list once every row has parsed.
                listAdapter.addRecord(appointmentList);
            } else {
                Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            // Rebinds so that rows added before the failure, or a list cleared by a pull, are
            // shown.
            listAdapter.notifyDataSetChanged();
        }
    }

    // Reloads the list when a local "receiverNotification" broadcast arrives
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refress();
        }
    };

}
