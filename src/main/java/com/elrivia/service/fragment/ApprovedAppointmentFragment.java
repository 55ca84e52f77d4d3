/*
 * Shows the signed-in user's approved appointments in a searchable, pull-to-refresh list, and lets
 * the user mark one done or start an audio or video call for it. Every server request goes through
 * API_Get with a string tag, and result() uses that tag to route each reply to the handler that
 * fills the list, removes a row, opens the dialer or confirms the call. The fields donePosition
 * and mobile carry the row chosen in approve or appointmentDone over to those reply handlers, so a
 * newer action overwrites them. A Zego engine lives from onCreate to onDestroy. A local broadcast
 * receiver, registered with each view and dropped in onDestroyView, reloads the list when asked.
 */
package com.elrivia.service.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.R;
import com.elrivia.service.adapter.ApprovedAppointmentAdapter;
import com.elrivia.service.adapter.PendingFeatureAdapter;
import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.modal.order.Speciality;
import com.elrivia.service.support.SupportFragment;
import com.elrivia.service.ui.home.CallPageActivity1;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.NetworkConnection;
import com.elrivia.service.utils.URL_Class;
import com.elrivia.service.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.entity.ZegoEngineProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own refresh listener, adapter click listener and API callback; clickListener sets
 * api_result to this, and every request passes it so that replies arrive in result().
 */
public class ApprovedAppointmentFragment extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener, API_Result {

    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView rvList;
    TextView tvPatiant;
    EditText etSearch;
    BottomSheetDialog dialog;
    private long mLastClickTime = 0;
    private ApprovedAppointmentAdapter listAdapter;
    API_Result api_result;
    /**
     * The same list instance is given to the adapter in clickListener and passed again to
     * addRecord after each parse; showAppointments clears and refills it in place.
     */
    private List<AppointmentModal> appointmentList = new ArrayList<>();
    private String consultation_id = "";
    UserModal userModal;
    private Dialog mProgressDialog;
    AppSettings appSettings;
    File storage_path;
    /**
     * Adapter position of the row that the last approve, appointmentDone or call request was
     * started for; onAppointmentDone removes the row at this index once the server confirms.
     */
    int donePosition = 0;
    String user_id = "";
    /**
     * Patient number taken from the row in approve; onAudioCallSent fills the dialer with it after
     * the server accepts the audio call.
     */
    String mobile = "";

    // 1. Obtain the appID of your project
    private long appID = 0L;
    // 2. Obtain the AppSign for the appID
    private String appSign = "YOUR_APP_SIGN";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The engine is created here, before any view exists, and destroyed in onDestroy, so it
        // spans the whole fragment life and not each view.
        super.onCreate(savedInstanceState);
        // 3. Create ZegoExpressEngine
        createEngine();
    }

    void createEngine() {
        // Create the config class object
        ZegoEngineProfile profile = new ZegoEngineProfile();
        // Fill in the appID you got from CYVALIN Admin Console
        profile.appID = appID;
        // Fill in the appSign you got from CYVALIN Admin Console
        profile.appSign = appSign;
        profile.scenario = ZegoScenario.DEFAULT;
        // requireActivity() succeeds here because onCreate runs once the fragment is attached to
        // its activity.
        profile.application = requireActivity().getApplication();
        // Create ZegoExpressEngine
        ZegoExpressEngine.createEngine(profile, null);
    }

    private void destroyEngine() {
        // Releases the engine made in createEngine; onDestroy calls this after the superclass
        // call.
        ZegoExpressEngine.destroyEngine(null);
    }

    // Six-digit random id that never starts with 0
    private static String generateUserID() {
        // Example: draws 0, 7, 0, 3, 9, 1, 5 give 703915, because the first 0 is skipped and later
        // zeros are kept.
        StringBuilder stringBuilder = new StringBuilder();
        Random random = new Random();
        while (stringBuilder.length() < 6) {
            int number = random.nextInt(10);
            // A zero is discarded only for the first place, so the loop may draw more than six
            // times, but it always ends with six digits whose first is 1 to 9.
            if (stringBuilder.length() == 0 && number == 0) {
                continue;
            }
            stringBuilder.append(number);
        }
        return stringBuilder.toString();
    }

    private void requestPermissionIfNeeded(List<String> permissions, RequestCallback requestCallback) {
        // Check if permissions are granted
        boolean isAllGranted = true;
        // Checks every permission without stopping early; one missing grant is enough to send the
        // request through PermissionX below.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
            }
        }

        // If permissions are granted, proceed with the requested action
        if (isAllGranted) {
            // When nothing is missing, the caller's callback runs at once with the full list as
            // granted and an empty denied list, and no dialog appears.
            requestCallback.onResult(true, permissions, new ArrayList<>());
            return;
        }

        // Request permissions
        PermissionX.init(this)
                .permissions(permissions)
                .onExplainRequestReason((scope, deniedList) -> {
                    // Picks the rationale text from what was asked and what was denied. A single
                    // asked or single denied permission gets its own camera or mic text, and two
                    // or more denied get the combined one. Example: with CAMERA and RECORD_AUDIO
                    // asked and only RECORD_AUDIO denied, the mic text is shown. A denied
                    // permission that is neither camera nor mic leaves the message empty.
                    String message = "";
                    if (permissions.size() == 1) {
                        if (deniedList.contains(Manifest.permission.CAMERA)) {
                            message = getString(R.string.permission_explain_camera);
                        } else if (deniedList.contains(Manifest.permission.RECORD_AUDIO)) {
                            message = getString(R.string.permission_explain_mic);
                        }
                    } else {
                        if (deniedList.size() == 1) {
                            if (deniedList.contains(Manifest.permission.CAMERA)) {
                                message = getString(R.string.permission_explain_camera);
                            } else if (deniedList.contains(Manifest.permission.RECORD_AUDIO)) {
                                message = getString(R.string.permission_explain_mic);
                            }
                        } else {
                            message = getString(R.string.permission_explain_camera_mic);
                        }
                    }
                    scope.showRequestReasonDialog(deniedList, message, getString(R.string.ok));
                })
                .onForwardToSettings((scope, deniedList) -> {
                    // Makes the same choice as the rationale above, but with the settings texts
                    // shown when PermissionX forwards the user to the app settings.
                    String message = "";
                    if (permissions.size() == 1) {
                        if (deniedList.contains(Manifest.permission.CAMERA)) {
                            message = getString(R.string.settings_camera);
                        } else if (deniedList.contains(Manifest.permission.RECORD_AUDIO)) {
                            message = getString(R.string.settings_mic);
                        }
                    } else {
                        if (deniedList.size() == 1) {
                            if (deniedList.contains(Manifest.permission.CAMERA)) {
                                message = getString(R.string.settings_camera);
                            } else if (deniedList.contains(Manifest.permission.RECORD_AUDIO)) {
                                message = getString(R.string.settings_mic);
                            }
                        } else {
                            message = getString(R.string.settings_camera_mic);
                        }
                    }
                    scope.showForwardToSettingsDialog(deniedList, message, getString(R.string.settings), getString(R.string.cancel));
                })
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        // Hands PermissionX's final granted and denied lists to the caller's
                        // callback.
                        if (requestCallback != null) {
                            requestCallback.onResult(allGranted, grantedList, deniedList);
                        }
                    }
                });
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // preEffort does nothing here. The views are looked up before clickListener, which uses
        // them, and postEffort registers the receiver last.
        preEffort();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_appointment_list, container, false);

        //bind data
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        tvPatiant = view.findViewById(R.id.tvPatient);
        etSearch = view.findViewById(R.id.etSearch);

        clickListener();

        postEffort();
        return view;
    }

    /**
     * Any local broadcast with the action receiverNotification reloads the whole list from the
     * server; the intent's extras are not read.
     */
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPendingList();
            Utils.Log("----Broadcast---Family", " Call notification Receiver");
        }
    };

    @Override
    public void postEffort() {
        // Registration is paired with the unregister call in onDestroyView.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiverNotification, new IntentFilter("receiverNotification"));
    }

    @Override
    public void clickListener() {
        storage_path = new File(requireActivity().getFilesDir(), "images");
        // Every request passes api_result, so it must be set before getPendingList runs below.
        api_result = this;
        appSettings = new AppSettings(requireActivity());
        userModal = appSettings.getPersonDetail();
        //set on refress listner
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);


        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));

        //showing heading....
        tvPatiant.setVisibility(View.VISIBLE);
        tvPatiant.setText("Approved Appointments");

        // The adapter gets the user ID as read now; getPendingList reads it again for each
        // request.
        user_id = AppSettings.getInstance(getActivity()).getString("user_id");

        //connect adapter....
        listAdapter = new ApprovedAppointmentAdapter(this, appointmentList, user_id);
        // The adapter exists before the first load, so showAppointments can always call addRecord
        // on it.
        rvList.setAdapter(listAdapter);


        //api calling...............get List....
        getPendingList();

        // Each keystroke passes the full current text to the adapter's filter; no server request
        // is made.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filter your list from your input
                if (listAdapter != null)
                    listAdapter.getFilter().filter(s);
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
     * Does the same reload and log as the broadcast receiver.
     */
    public void refress(){
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped later, either in showAppointments or in result when the reply is
        // empty.
        getPendingList();
    }

    //network calling....
    private void getPendingList() {

        // When offline, no request is sent and only the pull-to-refresh spinner is stopped; the
        // list stays as it is.
        if (NetworkConnection.connectionChecking(getActivity())) {
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);

            user_id = AppSettings.getInstance(getActivity()).getString("user_id");

            /***************  Api calling....   ************/
            String[] url = {URL_Class.mURL + URL_Class.APPROVED_APPOINTMENT_LIST + "&user_id=" + user_id};
            // The tag APPROVED_APPOINTMENT must match its case in result() for the reply to reach
            // showAppointments.
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "APPROVED_APPOINTMENT");
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onItemClick(View v, Speciality viewmodel) {

    }

    @Override
    public void onDestroyView() {
        // Unregisters what onCreateView registered, so a view made again registers it once.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Engine teardown follows the superclass onDestroy and pairs with createEngine in
        // onCreate.
        destroyEngine();
    }

    /**
     * Opens a bottom sheet to choose the call type for one row. The row's position and mobile
     * number are stored first so that the reply handlers can use them.
     */
    public void approve(AppointmentModal appointmentModal, int position) {
        View inflator = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_sheet_call, null);
        dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(inflator);
        TextView tv_audio = inflator.findViewById(R.id.tv_audio);
        TextView tv_video = inflator.findViewById(R.id.tv_video);
        donePosition = position;
        mobile = appointmentModal.getMobile();
        tv_audio.setOnClickListener(view -> {
            dialog.dismiss();
            // Audio goes straight to the server request with no runtime permission asked; the call
            // itself is placed later through the phone dialer.
            doctorPatientAudioCall(appointmentModal, position);
        });
        tv_video.setOnClickListener(v -> {
            // Video needs both camera and microphone; nothing below runs until the permission
            // result comes back.
            dialog.dismiss();
            // Request camera and microphone permissions
            requestPermissionIfNeeded(Arrays.asList(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            ), new RequestCallback() {
                @Override
                public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                    if (allGranted) {
                        // The server is told of the call and the call screen opens at once,
                        // without waiting for the DOCTOR_CALL reply. The room ID is the
                        // appointment ID, and each time the caller gets a fresh random user ID,
                        // for example 703915 with the name user_703915.
                        doctorPatientCall(appointmentModal, position);
                        Toast.makeText(getActivity(), "All permissions have been granted.", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), CallPageActivity1.class);
                        String userID = generateUserID();
                        intent.putExtra("userID", userID);
                        intent.putExtra("userName", "user_" + userID);
                        intent.putExtra("roomID", appointmentModal.getAppointmentID());
                        startActivity(intent);
                    } else {
                        // If any permission is refused, no request is sent and no call screen
                        // opens.
                        Toast.makeText(getActivity(), "Some permissions have not been granted.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        });
        dialog.show();
    }

    public void appointmentDone(AppointmentModal appointmentModal, int position) {
        donePosition = position;
        // When offline nothing happens: no request is sent, no message is shown and the row stays.
        if (NetworkConnection.connectionChecking(getActivity())) {
            mProgressDialog = Utils.callTransparentDialog(getActivity());

            /***************  Api calling....   ************/
            String[] url = {URL_Class.mURL + URL_Class.APPOINTMENT_DONE + "&appointment_id=" + appointmentModal.getAppointmentID()};
            // The APPOINTMENT_DONE reply is handled in onAppointmentDone, which removes the row at
            // donePosition.
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "APPOINTMENT_DONE");
        }
    }

    public void doctorPatientAudioCall(AppointmentModal appointmentModal, int position) {
        donePosition = position;
        if (NetworkConnection.connectionChecking(getActivity())) {
            mProgressDialog = Utils.callTransparentDialog(getActivity());

            /***************  Api calling....   ************/
            user_id = AppSettings.getInstance(getActivity()).getString("user_id");
            // Unlike the list and done requests, this URL starts from URL_Class.DOCTOR_AUDIO_CALL
            // alone, with the appointment ID appended straight after it. The doctor is the current
            // user and the patient is the row's patient.
            String[] url = {URL_Class.DOCTOR_AUDIO_CALL + appointmentModal.getAppointmentID() +"&doctor_id=" + user_id +"&patient_id=" + appointmentModal.getPatientID()};
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "DOCTOR_AUDIO_CALL");
        }
    }

    public void doctorPatientCall(AppointmentModal appointmentModal, int position) {
        donePosition = position;
        if (NetworkConnection.connectionChecking(getActivity())) {
            mProgressDialog = Utils.callTransparentDialog(getActivity());

            /***************  Api calling....   ************/
            String[] url = {URL_Class.DOCTOR_CALL + appointmentModal.getAppointmentID()};
            // Only the appointment ID goes into this URL, appended directly to
            // URL_Class.DOCTOR_CALL; onVideoCallSent does not read the reply body.
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "DOCTOR_CALL");
        }
    }

    //result.....................
    @Override
    public void result(String[] response, String methodName) {

        // Every reply first closes the loading dialog, whichever request it answers.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // A missing reply, or a missing first entry, only stops the refresh spinner and shows no
        // message; a tag with no case falls through the switch and does nothing.
        if (response != null && response[0] != null) {
            switch (methodName) {
                case "APPROVED_APPOINTMENT":
                    showAppointments(response[0]);
                    break;
                case "APPOINTMENT_DONE":
                    onAppointmentDone(response[0]);
                    break;
                case "DOCTOR_CALL":
                    onVideoCallSent(response[0]);
                    break;
                case "DOCTOR_AUDIO_CALL":
                    onAudioCallSent(response[0]);
                    break;
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void onAudioCallSent(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Both keys must exist; a missing one throws JSONException, which is caught and
            // printed, so nothing is shown.
            String RESPONSE = jsonObject.getString("response");
            String RESPONSE_TEXT = jsonObject.getString("response_text");
            Log.d("API_RESPONSEXXX", RESPONSE_TEXT);
            // Success is the string 1, compared ignoring case. ACTION_DIAL only opens the dialer
            // with the number filled in, and the user still places the call.
            if (RESPONSE.equalsIgnoreCase("1")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                startActivity(intent);


                Toast.makeText(getActivity(), "" + RESPONSE_TEXT, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "" + RESPONSE_TEXT, Toast.LENGTH_SHORT).show();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onVideoCallSent(String response) {
        try {
            // Shows a fixed message whatever the server returned; the response is not parsed.
            Toast.makeText(requireActivity(), "Call made", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAppointmentDone(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String RESPONSE = jsonObject.getString("response");
            String RESPONSE_TEXT = jsonObject.getString("response_text");

            // On success the row is removed. On any other code the server's text is shown and the
            // list is left unchanged.
            if (RESPONSE.equalsIgnoreCase("1")) {
                // The guard only prevents removing from an empty list. donePosition is an index
                // into the rows shown, so the adapter removes it, search or not.
                if (appointmentList.size() > 0) {
                    listAdapter.removeAtFilteredPosition(donePosition);
                }
                Toast.makeText(getActivity(), "" + RESPONSE_TEXT, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "" + RESPONSE_TEXT, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAppointments(String response) {
        try {
            // A pull-to-refresh load clears the list before parsing and stops the spinner, whether
            // or not the reply has rows.
            if (mSwipeRefreshLayout.isRefreshing()) {
                appointmentList.clear();
                mSwipeRefreshLayout.setRefreshing(false);
            }

            JSONObject jsonObject = new JSONObject(response);

            // optJSONArray returns null for a key that is missing or not an array, and the check
            // below treats that the same as an empty list.
            JSONArray array_json = jsonObject.optJSONArray("appointment_list");

            if (array_json != null && array_json.length() > 0) {
                appointmentList.clear();


                for (int i = 0; i < array_json.length(); i++) {

                    // The five fields read with getString are required. One missing key throws
                    // JSONException, the loop ends, and addRecord is not called for this reply.
                    String patient_id = array_json.getJSONObject(i).getString("Patient_ID");
                    String patient_name = array_json.getJSONObject(i).getString("Patient_Name");
                    // This local mobile shadows the field of the same name, so a reload does not
                    // change the number set in approve.
                    String mobile = array_json.getJSONObject(i).getString("Mobile");
                    String appointment_time = array_json.getJSONObject(i).getString("Appointment_Time");
                    String appointment_id = array_json.getJSONObject(i).getString("Appointment_ID");
                    String visit_no = array_json.getJSONObject(i).optString("visit_no", "");
                    // A row without a status defaults to Approved; visit number, medicine and
                    // alarm default to empty.
                    String status = array_json.getJSONObject(i).optString("status", "Approved");
                    String medicine_name = array_json.getJSONObject(i).optString("medicine_name", "");
                    String alarm_datetime = array_json.getJSONObject(i).optString("alarm_datetime", "");


                    // The sixth and seventh constructor arguments are always passed empty here.
                    AppointmentModal appointmentModal = new AppointmentModal(
                            patient_id, patient_name, mobile, appointment_time, appointment_id, "", "", visit_no, status, medicine_name, alarm_datetime
                    );

                    appointmentList.add(appointmentModal);
                }

                // The whole refilled list goes to the adapter in one call, after every row has
                // been parsed.
                listAdapter.addRecord(appointmentList);
            } else {
                // An empty or absent array empties the shown list and tells the user that no data
                // was found.
                appointmentList.clear();
                listAdapter.addRecord(appointmentList);
                Toast.makeText(getActivity(), "No data found", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
