/*
 * Shows the signed-in user's prescription appointments in a pull-to-refresh list and opens a
 * report or a prescribe screen for an item. getPendingList() sends a GET tagged "PRESCRIPTION".
 * result() then routes each reply by its tag: showPrescriptions() refills appointmentList, the
 * list the adapter shares, and onPrescriptionSaved() removes the entry at donePosition. A reload
 * is started by a pull, by refress(), or by a local broadcast registered in postEffort() and
 * removed in onDestroyView(). A separate image path runs openBottomView(), then
 * onActivityResult(), and keeps the picked picture as a JPEG Base64 string in image_data.
 */
package com.elrivia.service.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.ContactTestActivity;
import com.elrivia.service.PDFViewer;
import com.elrivia.service.R;
import com.elrivia.service.adapter.Prescription2Adapter;
import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.modal.login.UserModal;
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

public class PrescriptionFragment extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener, API_Result {
    /**
     * Holds this fragment, set in clickListener(), and is passed to API_Get so that every reply
     * comes back through result().
     */
    API_Result api_result;
    AppSettings appSettings;
    BottomSheetDialog dialog;
    /**
     * The temp file is created anew by each openBottomView() call, and onActivityResult() writes
     * the picked image into it, so that call must come before the picker result arrives.
     */
    File imageFile;
    private ImageView iv_presciption_image;
    private Dialog mProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Prescription2Adapter listAdapter;
    private RecyclerView rvList;
    UserModal userModal;
    private long mLastClickTime = 0;
    private List<AppointmentModal> appointmentList = new ArrayList<>();
    private String consultation_id = "";
    /**
     * The index that onPrescriptionSaved() removes from appointmentList and from the adapter after
     * a successful save.
     */
    int donePosition = 0;
    /**
     * image_name and image_data are filled by onActivityResult(): the temp file's name, and the
     * picture re-encoded as a JPEG at quality 90 and Base64-encoded.
     */
    String image_name = "";
    String image_data = "";
    /**
     * All three request codes are handled alike in onRequestPermissionsResult(): a grant opens the
     * image picker.
     */
    private final int STORAGE_PERMISSION_REQUEST_CODE_CAMERA = 0;
    private final int STORAGE_PERMISSION_REQUEST_CODE_GALLERY = 1;
    private final int MY_CAMERA_REQUEST_CODE = 100;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The views are looked up before clickListener(), because it wires the refresh listener
        // and the adapter to them and then starts the first load.
        preEffort();
        View view = inflater.inflate(R.layout.fragment_pataintlist_list,
                container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        clickListener();
        postEffort();

        return view;
    }

    @Override
    public void preEffort() {
    }

    @Override
    public void postEffort() {
        // Any local broadcast with the action "receiverNotification" reloads the list; the
        // receiver is removed again in onDestroyView().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification,
                new IntentFilter("receiverNotification"));
    }

    @Override
    public void clickListener() {
        api_result = this;
        // The stored person details are read once per view creation; the request URL still reads
        // "user_id" from settings separately.
        appSettings = new AppSettings(getActivity());
        userModal = appSettings.getPersonDetail();

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);

        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is given the same list object that showPrescriptions() and
        // onPrescriptionSaved() change.
        listAdapter = new Prescription2Adapter(this, appointmentList);
        rvList.setAdapter(listAdapter);

        //Make call for getting all prescriptions
        getPendingList();
    }

    // Broadcast receiver that reloads the list when a notification arrives
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // getPendingList() opens the dialog, which result() dismisses when the reload replies.
            getPendingList();
            Utils.Log("----Broadcast---Family", " Call notification Receiver");
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Public reload with the same effect as the broadcast receiver: it reruns getPendingList() and
     * logs the call.
     */
    public void refress() {
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");
    }

    @Override
    public void onRefresh() {
        // Runs when the user pulls the list; showPrescriptions() sees the spinner still on and
        // clears the old entries before refilling.
        getPendingList();
    }

    // Get Pending List hit
    private void getPendingList() {
        // With no connection, no request is sent, no dialog is opened and a pull's spinner stops.
        if (NetworkConnection.connectionChecking(getActivity())) {
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            // The id comes from the "user_id" settings key and is appended as a query parameter
            // with "&".
            String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
            String url[] = {URL_Class.mURL + URL_Class.PRESCRIPTION_LIST + "&user_id=" + user_id};
            // The tag "PRESCRIPTION" routes the reply to showPrescriptions() in result().
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "PRESCRIPTION");
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with postEffort(), so a broadcast can't reload a list whose
        // views are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }

    /**
     * Opens the item's report in PDFViewer. An empty report, a null one or the literal text "null"
     * gives a toast instead. A relative path gets BASE_URL in front, for example "files/r.pdf"
     * becomes BASE_URL + "files/r.pdf". A value starting with "http", "https" included, is used as
     * is.
     */
    public void viewReport(AppointmentModal item, int position) {
        String reportUrl = item.getReport();
        if (reportUrl == null || reportUrl.isEmpty() || reportUrl.equalsIgnoreCase("null")) {
            Toast.makeText(getActivity(), "Report not available", Toast.LENGTH_SHORT).show();
            return;
        }
        // Ensure full URL
        if (!reportUrl.startsWith("http")) {
            reportUrl = URL_Class.BASE_URL + reportUrl;
        }
        Intent intent = new Intent(getActivity(), PDFViewer.class);
        intent.putExtra("url", reportUrl);
        startActivity(intent);
    }

    /**
     * Starts ContactTestActivity for the appointment. The time text is cut before any "Patient
     * Age" part, so "10:30 AM Patient Age: 40" is sent as "10:30 AM". The patient id is trimmed
     * and passed under "ref_nikshay_id".
     */
    public void prescribe(AppointmentModal appointmentModal, int position) {
        Intent intent = new Intent(getActivity(), ContactTestActivity.class);
        String apt_time = appointmentModal.getAppointmentTime();
        if (apt_time != null) {
            int index = apt_time.indexOf("Patient Age");
            if (index != -1) {
                apt_time = apt_time.substring(0, index).trim();
            }
        }

        String pId = appointmentModal.getPatientID();
        if (pId != null) {
            pId = pId.trim();
        }

        intent.putExtra("ref_nikshay_id", pId);
        intent.putExtra("appointment_id", appointmentModal.getAppointmentID());
        intent.putExtra("appointment_time", apt_time);
        intent.putExtra("visit_no", appointmentModal.getVisitNo());
        startActivity(intent);
    }

    /**
     * When every listed permission is already granted, the callback runs at once with true, the
     * full list as granted and an empty denied list, and no dialog is shown. Otherwise PermissionX
     * asks, and its result is passed on to the given callback.
     */
    private void requestPermissionIfNeeded(List<String> permissions, RequestCallback requestCallback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(requireActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            requestCallback.onResult(true, permissions, new ArrayList<String>());
            return;
        }

        PermissionX.init(this).permissions(permissions)
                .onExplainRequestReason((scope, deniedList) -> {
                    // The reason text is picked as follows. With one permission requested, it
                    // depends on which one was denied. With several requested, a single denial
                    // gets that permission's text and more denials get the combined camera-and-mic
                    // text. Any other permission leaves the message empty.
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
                    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                        if (requestCallback != null) {
                            requestCallback.onResult(allGranted, grantedList, deniedList);
                        }
                    }
                });
    }

    private void openBottomView() {
        // The temp file is created before the storage check, so one is made even when external
        // storage isn't mounted, and then no picker is started.
        String state = Environment.getExternalStorageState();
        imageFile = Utility.createTempImageFile(getActivity()).getAbsoluteFile();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Intent chooseImageIntent = ImagePicker.getPickImageIntent(getActivity(), imageFile);
            // Request code 1002 is the one onActivityResult() checks for.
            startActivityForResult(chooseImageIntent, 1002);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code is handled; a cancelled or empty pick yields a null
        // bitmap and nothing changes.
        if (requestCode == 1002) {
            Bitmap imageBitmap = ImagePicker.getImageFromResult(getActivity(), resultCode, data);
            if (imageBitmap != null) {
                if (!imageFile.exists())
                    imageFile.mkdirs();
                try {
                    // The bitmap is first written to imageFile at quality 100, then decoded back
                    // from that file and compressed again at quality 90 into memory; the bytes
                    // sent are the quality-90 ones.
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    final Bitmap bm = BitmapFactory.decodeFile(String.valueOf(imageFile));
                    ByteArrayOutputStream baoss = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, baoss);
                    final byte[] imageBytes = baoss.toByteArray();

                    // Base64.DEFAULT puts line breaks into the encoded text.
                    image_data = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                    image_name = imageFile.getName();

                    // The preview is updated only when the image view exists.
                    if (iv_presciption_image != null) {
                        iv_presciption_image.setImageBitmap(bm);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE_GALLERY:
            case STORAGE_PERMISSION_REQUEST_CODE_CAMERA:
            case MY_CAMERA_REQUEST_CODE:
                // The first grant result decides for the whole request; on denial a toast says the
                // image can't be loaded.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openBottomView();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.cant_load_image), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // Result frm response
    @Override
    public void result(String[] output, String methodName) {
        // The dialog is dismissed before the checks, so it closes even for a null or unmatched
        // reply; a null reply also stops a pull's spinner.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        // output[0] holds the reply body; a tag other than the two below is ignored, and that
        // leaves the spinner as it is.
        if (output != null && output[0] != null) {
            switch (methodName) {
                case "PRESCRIPTION":
                    showPrescriptions(output[0]);
                    break;
                case "SAVE_PRESCRIPTION":
                    onPrescriptionSaved(output[0]);
                    break;
            }

        } else {
            // A missing reply stops the pull spinner, so a failed request doesn't leave it
            // spinning.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    // Handle the save prescription response
    private void onPrescriptionSaved(String response) {
        // A "response" of "1" means the save succeeded. Both outcomes toast "response_text". If
        // either key is missing, a JSONException is thrown, it is only printed, and no toast is
        // shown.
        try {
            JSONObject jsonObject = new JSONObject(response);
            String response_pscription = jsonObject.getString("response");
            String response_pscription_text = jsonObject.getString("response_text");
            if (response_pscription.equalsIgnoreCase("1")) {
                //Update List....................................................................
                dialog.dismiss();
                // The size check keeps remove() from being called on an empty list.
                if (appointmentList.size() > 0) {
                    // remove the completed item from the list
                    appointmentList.remove(donePosition);
                    listAdapter.notifyItemRemoved(donePosition);
                }

                Toast.makeText(getActivity(), "" + response_pscription_text, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "" + response_pscription_text, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Set Pending List...............................................
    private void showPrescriptions(String response) {
        // During a pull, the old entries are cleared and the spinner stopped before parsing. A
        // non-empty "appointment_list" then clears the list again and refills it. An empty one
        // shows an "ERROR" toast and leaves the list as it was, which is empty after a pull.
        try {
            if (mSwipeRefreshLayout.isRefreshing()) {
                appointmentList.clear();
                listAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
            JSONObject jsonObject = new JSONObject(response);
            JSONArray dataArray = jsonObject.getJSONArray("appointment_list");
            if (dataArray.length() > 0) {
                appointmentList.clear();
                String patient_id = "";
                String patient_name = "";
                String mobile = "";
                String appointment_time = "";
                String appointment_id = "";
                String report = "";
                String visit_no = "";
                String status = "";
                for (int i = 0; i < dataArray.length(); i++) {
                    // The five keys read with getString() must be present. A missing one throws,
                    // which ends the loop and skips addRecord(), so only the entries parsed so far
                    // stay in the list.
                    patient_id = dataArray.getJSONObject(i).getString("Patient_ID");
                    patient_name = dataArray.getJSONObject(i).getString("Patient_Name");
                    mobile = dataArray.getJSONObject(i).getString("Mobile");
                    appointment_time = dataArray.getJSONObject(i).getString("Appointment_Time");
                    appointment_id = dataArray.getJSONObject(i).getString("Appointment_ID");
                    // The optional keys default to "" for report and visit_no and to "Pending" for
                    // status.
                    report = dataArray.getJSONObject(i).optString("report", "");
                    visit_no = dataArray.getJSONObject(i).optString("visit_no", "");
                    status = dataArray.getJSONObject(i).optString("status", "Pending");
                    
                    // Prepend base URL if it's a relative path
                    if (report != null && !report.isEmpty() && !report.equalsIgnoreCase("null") && !report.startsWith("http")) {
                        report = URL_Class.BASE_URL + report;
                    }

                    AppointmentModal appointment = new AppointmentModal(patient_id, patient_name,
                            mobile, appointment_time, appointment_id, report, "", visit_no, status);
                    appointmentList.add(appointment);

                }

                // The adapter receives the same list object it was built with in clickListener().
                listAdapter.addRecord(appointmentList);
            } else {
                Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
