/*
 * Shows a pull-to-refresh, searchable list of pending prescription appointments loaded from the
 * server, and lets the user open a report, start a prescription or pick a prescription image.
 * onCreateView finds the views and calls clickListener, which wires the adapter and sends the
 * first request. getPendingList runs on every reload (first load, swipe, local broadcast or
 * refress) and sends a GET tagged "PRESCRIPTION". result() dismisses the progress dialog and
 * routes the response by tag to showPrescriptions, which refills the shared appointmentList and
 * hands it to the adapter. A separate image path runs openBottomView, then onActivityResult, and
 * leaves the picked image as Base64 text in image_data.
 */
package com.elrivia.service.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.ContactTestActivity;
import com.elrivia.service.R;
import com.elrivia.service.adapter.PendingFeatureAdapter;
import com.elrivia.service.adapter.PendingPrescriptionAdapter;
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
import com.elrivia.service.utils.Utility;
import com.elrivia.service.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingPrescriptionFragment extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener, API_Result {

    private long mLastClickTime = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private PendingPrescriptionAdapter listAdapter;
    private RecyclerView rvList;
    /**
     * This same list object is passed to the adapter's constructor, and showPrescriptions clears
     * and refills it in place rather than assigning a new list.
     */
    private List<AppointmentModal> appointmentList = new ArrayList<>();
    private String consultation_id = "";
    private EditText etSearch;
    API_Result api_result;
    UserModal userModal;
    AppSettings appSettings;
    /**
     * result() calls isShowing() on this without a null check, so getPendingList must assign it
     * before any response comes back.
     */
    private Dialog mProgressDialog;
    BottomSheetDialog dialog;
    /**
     * openBottomView creates this temp file and onActivityResult writes the picked image into it,
     * so the picker has to be launched through openBottomView.
     */
    File imageFile;
    private ImageView iv_presciption_image;
    /**
     * Index of the row that onPrescriptionSaved removes once the server reports success; it must
     * be a valid index into appointmentList at that moment.
     */
    int donePosition = 0;
    /**
     * Both image fields are filled only by onActivityResult: the temp file's name and its JPEG
     * bytes as Base64 text.
     */
    String image_name = "";
    String image_data = "";
    /**
     * onRequestPermissionsResult handles all three request codes the same way.
     */
    private final int STORAGE_PERMISSION_REQUEST_CODE_CAMERA = 0;
    private final int STORAGE_PERMISSION_REQUEST_CODE_GALLERY = 1;
    private final int MY_CAMERA_REQUEST_CODE = 100;

    /**
     * The order matters: clickListener reads mSwipeRefreshLayout, rvList and etSearch, so it must
     * run after the findViewById calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_prescription_list, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        etSearch = view.findViewById(R.id.etSearch);
        clickListener();
        postEffort();
        return view;
    }

    @Override
    public void postEffort() {
        // The receiver listens for the local action "receiverNotification" and reloads the list.
        // It is unregistered in onDestroyView, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification, new IntentFilter("receiverNotification"));
    }

    @Override
    public void clickListener() {
        // api_result and the adapter must be set before getPendingList runs, because the request
        // hands api_result back as its callback and showPrescriptions() fills this adapter.
        api_result = this;
        appSettings = new AppSettings(getActivity());
        userModal = appSettings.getPersonDetail();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives this fragment and the shared list.
        listAdapter = new PendingPrescriptionAdapter(this, appointmentList);
        rvList.setAdapter(listAdapter);
        // A fresh load is sent each time the view is created, not only the first time.
        getPendingList();
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listAdapter != null) {
                    // Each keystroke filters the adapter again with the whole current text of the
                    // search box.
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
     * Any local broadcast with this action reloads the list the same way a swipe does, but with no
     * spinner involved.
     */
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPendingList();
            Utils.Log("----Broadcast---Family", " Call notification Receiver");
        }
    };

    /**
     * Public reload hook that follows the same path as the broadcast receiver and writes the same
     * log line.
     */
    public void refress() {
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");
    }

    /**
     * The spinner started by the swipe is stopped by showPrescriptions, by result() on a null
     * response, or by getPendingList when offline.
     */
    @Override
    public void onRefresh() {
        getPendingList();
    }


    private void getPendingList() {
        if (NetworkConnection.connectionChecking(getActivity())) {
            // The dialog is only opened when a request is actually sent. result() dismisses
            // mProgressDialog, so every request path has to set it first.
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
            // The user id is concatenated onto the query as it is; for example, an id of 42 makes
            // the URL end with "&user_id=42".
            String[] url = new String[]{URL_Class.mURL + URL_Class.PENDING_PRESCRIPTION_LIST + "&user_id=" + user_id};
            // The "PRESCRIPTION" tag is what result() switches on to route the response to
            // showPrescriptions().
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "PRESCRIPTION");
        } else {
            // No request is sent, so a pull's spinner stops here.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(View view, Speciality viewModel) {

    }

    @Override
    public void onDestroyView() {
        // This matches the registration made in postEffort; without it the receiver would outlive
        // the fragment's view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }

    /**
     * Called with a row's appointment; position is not read. A null or empty report, or the
     * literal text "null", counts as missing and shows a toast. A value such as "files/r.pdf" gets
     * the host prefix added, while anything starting with "http", https included, is opened
     * unchanged in a viewing app.
     */
    public void viewReport(AppointmentModal item, int position) {
        String reportUrl = item.getReport();
        if (reportUrl != null && !reportUrl.isEmpty() && !reportUrl.equalsIgnoreCase("null")) {
            // Relative report paths are resolved against the report host
            if (!reportUrl.startsWith("http")) {
                reportUrl = "https://reports.example/" + reportUrl;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(reportUrl));
            startActivity(browserIntent);
        } else {
            Toast.makeText(getActivity(), "Report not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens ContactTestActivity with four extras taken from the row; position is not read. The
     * appointment time is cut at "Patient Age": "10:30 AM Patient Age 40" becomes "10:30 AM".
     * Without that marker the full text is sent, and a null time is sent as null. The patient ID
     * is trimmed and sent under the key "ref_nikshay_id".
     */
    public void prescribe(AppointmentModal item, int position) {
        Intent intent = new Intent(getActivity(), ContactTestActivity.class);
        String apt_time = item.getAppointmentTime();
        if (apt_time != null) {
            int index = apt_time.indexOf("Patient Age");
            if (index != -1) {
                apt_time = apt_time.substring(0, index).trim();
            }
        }

        String pId = item.getPatientID();
        if (pId != null) {
            pId = pId.trim();
        }
        intent.putExtra("ref_nikshay_id", pId);
        intent.putExtra("appointment_id", item.getAppointmentID());
        intent.putExtra("appointment_time", apt_time);
        intent.putExtra("visit_no", item.getVisitNo());
        startActivity(intent);
    }

    /**
     * If every permission is already granted, requestCallback gets the full list as granted and an
     * empty denied list, and PermissionX is skipped. That path calls requestCallback without a
     * null check, so callers must pass one. Otherwise PermissionX asks the user, and its result is
     * passed on only when requestCallback is non-null.
     */
    private void requestPermissionIfNeeded(List<String> permissions, RequestCallback requestCallback) {

        boolean hasAllPermissions = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                hasAllPermissions = false;
            }
        }
        if (hasAllPermissions) {
            requestCallback.onResult(true, permissions, new ArrayList<>());
        } else {
            // A permission-specific explanation is used when only one permission was requested or
            // only one was denied, choosing camera before microphone. When two or more are denied
            // out of several requested, the combined camera-and-microphone text is used.
            PermissionX.init(this).permissions(permissions).onExplainRequestReason((scope, deniedList) -> {
                String message = "";
                if (permissions.size() == 1) {
                    if (deniedList.contains(Manifest.permission.CAMERA)) {
                        message = getString(R.string.permission_explain_camera);
                    } else if (deniedList.contains(Manifest.permission.RECORD_AUDIO)) {
                        message = getString(R.string.permission_explain_mic);
                    }
                } else if (deniedList.size() == 1) {
                    if (deniedList.contains(Manifest.permission.CAMERA)) {
                        message = getString(R.string.permission_explain_camera);
                    } else if (deniedList.contains(Manifest.permission.RECORD_AUDIO)) {
                        message = getString(R.string.permission_explain_mic);
                    }
                } else {
                    message = getString(R.string.permission_explain_camera_mic);
                }
                scope.showRequestReasonDialog(deniedList, message, getString(R.string.ok));
            }).onForwardToSettings(((scope, deniedList) -> {
                String message = "";
                if (permissions.size() == 1) {
                    if (deniedList.contains(Manifest.permission.CAMERA)) {
                        message = getString(R.string.settings_camera);
                    } else if (deniedList.contains(Manifest.permission.RECORD_AUDIO)) {
                        message = getString(R.string.settings_mic);
                    }
                } else if (deniedList.size() == 1) {
                    if (deniedList.contains(Manifest.permission.CAMERA)) {
                        message = getString(R.string.settings_camera);
                    } else if (deniedList.contains(Manifest.permission.RECORD_AUDIO)) {
                        message = getString(R.string.settings_mic);
                    }
                } else {
                    message = getString(R.string.settings_camera_mic);
                }
                scope.showForwardToSettingsDialog(deniedList, message, getString(R.string.settings), getString(R.string.cancel));
            })).request(new RequestCallback() {
                @Override
                public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                    if (requestCallback != null) {
                        requestCallback.onResult(allGranted, grantedList, deniedList);
                    }
                }
            });
        }
    }

    /**
     * Each call makes a new temp file and replaces imageFile. The picker starts with request code
     * 1002 only when external storage is mounted; otherwise nothing happens and no message is
     * shown.
     */
    private void openBottomView() {
        String state = Environment.getExternalStorageState();
        imageFile = Utility.createTempImageFile(getActivity()).getAbsoluteFile();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            //start the activity to choose image from camera or gallery
            Intent intent = ImagePicker.getPickImageIntent(getActivity(), imageFile);
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * For request code 1002, the picked bitmap is written to imageFile as JPEG at quality 100,
     * decoded again from that file, and recompressed at quality 90 into a byte buffer. The buffer
     * becomes Base64 text, which Base64.DEFAULT breaks into lines. Any exception is only printed,
     * so image_data and image_name keep their earlier values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1002) {
            // A null bitmap, for example when the user cancels, leaves every image field
            // unchanged.
            Bitmap bitmap = ImagePicker.getImageFromResult(getActivity(), resultCode, data);
            if (bitmap != null) {
                if (!imageFile.exists())
                    imageFile.mkdirs();
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    Bitmap bm = BitmapFactory.decodeFile(String.valueOf(imageFile));
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                    image_data = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
                    image_name = imageFile.getName();
                    if (iv_presciption_image != null) {
                        // The preview is shown only when an image view has been assigned.
                        iv_presciption_image.setImageBitmap(bm);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE_CAMERA:
            case STORAGE_PERMISSION_REQUEST_CODE_GALLERY:
            case MY_CAMERA_REQUEST_CODE:
                // Only the first grant result is checked: [GRANTED, DENIED] still opens the
                // picker, and an empty array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openBottomView();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.cant_load_image), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The source tag chooses the handler, and an unknown tag is ignored after the dialog is
     * dismissed.
     */
    @Override
    public void result(String[] data, String source) {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Only the first response string is used. A null response still dismisses the dialog and
        // stops a pull's spinner, but changes nothing else.
        if (data != null && data[0] != null) {
            switch (source) {
                case "PRESCRIPTION":
                    showPrescriptions(data[0]);
                    break;
                case "SAVE_PRESCRIPTION":
                    onPrescriptionSaved(data[0]);
                    break;
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Success is when "response" equals "1", ignoring case. The bottom sheet in dialog is then
     * closed and the donePosition row is removed, so dialog must be non-null. A missing "response"
     * or "response_text" key throws a JSONException, which is printed, and no toast appears.
     */
    private void onPrescriptionSaved(String data) {
        try {

            JSONObject jsonObject = new JSONObject(data);
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");
            if (response.equalsIgnoreCase("1")) {
                dialog.dismiss();
                // The size check only covers an empty list; a donePosition at or past the end
                // would still throw.
                if (appointmentList.size() > 0) {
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

    /**
     * During a swipe refresh the list is emptied before parsing, so a response with zero items
     * leaves the screen empty and shows "ERROR". Without a swipe, an empty array keeps the old
     * rows and only shows the toast.
     */
    private void showPrescriptions(String data) {
        try {
            if (mSwipeRefreshLayout.isRefreshing()) {
                appointmentList.clear();
                listAdapter.addRecord(appointmentList);
                mSwipeRefreshLayout.setRefreshing(false);
            }
            JSONArray jsonArray = new JSONObject(data).getJSONArray("appointment_list");
            if (jsonArray.length() > 0) {
                appointmentList.clear();
                // A row missing any required key throws and stops the whole parse. The rows added
                // before it stay in appointmentList, but addRecord is not called for them.
                for (int i = 0, count = jsonArray.length(); i < count; i++) {
                    String patient_id = jsonArray.getJSONObject(i).getString("Patient_ID");
                    String patient_name = jsonArray.getJSONObject(i).getString("Patient_Name");
                    String mobile = jsonArray.getJSONObject(i).getString("Mobile");
                    String appointment_time = jsonArray.getJSONObject(i).getString("Appointment_Time");
                    String appointment_id = jsonArray.getJSONObject(i).getString("Appointment_ID");
                    String report = jsonArray.getJSONObject(i).getString("report");
                    // Only these two keys are optional; their defaults are an empty visit number
                    // and the status "Pending".
                    String visit_no = jsonArray.getJSONObject(i).optString("visit_no", "");
                    String status = jsonArray.getJSONObject(i).optString("status", "Pending");

                    AppointmentModal appointmentModal = new AppointmentModal(patient_id, patient_name, mobile, appointment_time, appointment_id, report, "", visit_no, status);
                    appointmentList.add(appointmentModal);
                }
                // The same list object the adapter already holds is passed back in after
                // refilling.
                listAdapter.addRecord(appointmentList);
            } else {
                Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
