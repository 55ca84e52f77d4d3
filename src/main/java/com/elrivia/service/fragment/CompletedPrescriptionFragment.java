/*
 * Shows a user's completed prescriptions in a searchable, pull-to-refresh list, and gives callers
 * viewReport and prescribe to act on one row. Loads run through getPendingList, which sends a GET
 * whose reply comes back to result(). The reply's source tag routes it either to
 * showPrescriptions, which rebuilds appointmentList in place and hands it to the adapter, or to
 * onPrescriptionSaved, which removes the row at donePosition. The first view creation, a swipe,
 * refress() and a local broadcast all start the same load. A separate image-pick path writes a
 * picked photo into imageFile, then keeps it as Base64 text in image_data with its file name in
 * image_name.
 */
package com.elrivia.service.fragment;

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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elrivia.service.R;
import com.elrivia.service.ReportHistoryActivity;
import com.elrivia.service.adapter.CompletedPrescriptionAdapter;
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

/**
 * Acts as its own API_Result, so every API_Get reply started here, whatever its source tag, comes
 * back into result() on this fragment.
 */
public class CompletedPrescriptionFragment extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener, PendingFeatureAdapter.OnItemClickListener, API_Result {

    private long mLastClickTime = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView rvList;
    private CompletedPrescriptionAdapter listAdapter;
    private EditText etSearch;

    BottomSheetDialog dialog;
    /**
     * Set to this fragment in clickListener before the first load; getPendingList passes it to
     * API_Get so that replies reach result().
     */
    API_Result api_result;
    UserModal userModal;
    AppSettings appSettings;

    /**
     * A new temp file is taken by openBottomView for each pick, and onActivityResult writes the
     * picked bitmap into it, so it must be set before result code 1002 returns.
     */
    File imageFile;
    private ImageView iv_presciption_image;
    /**
     * Shared state: getPendingList shows it, or reuses the one already shown, and result()
     * dismisses it at the start of every reply.
     */
    private Dialog mProgressDialog;
    /**
     * The adapter gets this same list instance at creation and again through addRecord.
     * showPrescriptions clears and refills it in place, and onPrescriptionSaved removes rows from
     * it by index.
     */
    private List<AppointmentModal> appointmentList = new ArrayList<>();

    private String consultation_id = "";
    /**
     * Starts at 0; a successful save reply removes the row at this index.
     */
    int donePosition = 0;

    /**
     * Filled together by onActivityResult: the temp file's name, and the picked image as JPEG at
     * quality 90 in Base64 text.
     */
    String image_name = "";
    String image_data = "";

    /**
     * All three request codes get the same handling in onRequestPermissionsResult.
     */
    private final int STORAGE_PERMISSION_REQUEST_CODE_CAMERA = 0;
    private final int STORAGE_PERMISSION_REQUEST_CODE_GALLERY = 1;
    private final int MY_CAMERA_REQUEST_CODE = 100;

    public CompletedPrescriptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_prescription_list, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        etSearch = view.findViewById(R.id.etSearch);
        iv_presciption_image = view.findViewById(R.id.iv_presciption_image);

        // Runs after the views are found, because it wires the refresh layout, the list and the
        // search box, and it starts the first load.
        clickListener();
        postEffort();
        return view;
    }

    @Override
    public void postEffort() {
        // Paired with the unregister in onDestroyView. The action string must match whatever sender
        // broadcasts "receiverNotification".
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverNotification, new IntentFilter("receiverNotification"));
    }

    @Override
    public void clickListener() {
        api_result = this;
        appSettings = new AppSettings(getActivity());
        userModal = appSettings.getPersonDetail();
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter takes this fragment and the backing list; search text is filtered through
        // its getFilter() further down.
        listAdapter = new CompletedPrescriptionAdapter(this,appointmentList);
        rvList.setAdapter(listAdapter);

        // The first load runs only after the adapter is attached, because showPrescriptions() calls
        // addRecord on it.
        getPendingList();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change using the box's full current text, so clearing the box
                // sends an empty string through the same filter.
                if (listAdapter != null) {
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
     * Does the same reload as the broadcast receiver and logs under the same tag, for code that
     * holds this fragment directly.
     */
    public void refress() {
        getPendingList();
        Utils.Log("----Broadcast---Family", " Call notification Receiver");

    }


    @Override
    public void onRefresh() {
        // The spinner stays on until result() or showPrescriptions stops it, or getPendingList
        // finds no connection.
        getPendingList();
    }

    /**
     * When offline, no dialog is shown, no request is made and a pull ends. A successful call
     * replies with source "PRESCRIPTION", which routes to showPrescriptions().
     */
    private void getPendingList() {
        if (NetworkConnection.connectionChecking(getActivity())) {
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            // The id is read from the AppSettings singleton, not from the userModal loaded in
            // clickListener.
            String user_id = AppSettings.getInstance(getActivity()).getString("user_id");

            String[] url = new String[1];
            // Builds a one-element URL array. With user_id "42" the URL is mURL +
            // COMPLETED_PRESCRIPTION_LIST + "&user_id=42", and an empty id still sends
            // "&user_id=".
            url[0] = URL_Class.mURL + URL_Class.COMPLETED_PRESCRIPTION_LIST + "&user_id=" +user_id;
            new API_Get().get_method(url, api_result, "", JSON_Names.KEY_GET_TYPE, true, getActivity().getBaseContext(), "PRESCRIPTION");
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Row clicks that come through the PendingFeatureAdapter listener do nothing here.
     */
    @Override
    public void onItemClick(View view, Speciality viewModel) {
    }

    @Override
    public void onDestroyView() {
        // Removes the same receiver instance that postEffort registered, so a later broadcast no
        // longer starts a load after the view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }

    /**
     * Any intent with the matching action reloads the whole list; its extras are not read.
     */
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPendingList();
            Utils.Log("----Broadcast---Family", " Call notification Receiver");
        }
    };

    public void viewReport(AppointmentModal item, int position) {
        String reportUrl = item.getReport();
        // Null, empty and the literal text "null" all count as no report. A value that does not
        // start with "http" gets BASE_URL in front, so "uploads/r1.pdf" becomes BASE_URL +
        // "uploads/r1.pdf". Items built by showPrescriptions already have relative paths prefixed,
        // so they pass through unchanged.
        if (reportUrl != null && !reportUrl.isEmpty() && !reportUrl.equalsIgnoreCase("null")) {
            if (!reportUrl.startsWith("http")) {
                reportUrl = URL_Class.BASE_URL + reportUrl;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(reportUrl));
            startActivity(browserIntent);
        } else {
            Toast.makeText(getActivity(), "Report not available", Toast.LENGTH_SHORT).show();
        }
    }

    

    public void prescribe(AppointmentModal item, int position) {
        Intent intent = new Intent(getActivity(), ReportHistoryActivity.class);
        String apt_time = item.getAppointmentTime();
        if (apt_time != null) {
            // Everything from "Patient Age" onward is cut and the rest trimmed, so "10:30 AM
            // Patient Age: 34" becomes "10:30 AM". A time without that text passes on untrimmed.
            int index = apt_time.indexOf("Patient Age");
            if (index != -1) {
                apt_time = apt_time.substring(0, index).trim();
            }
        }
        
        // Pass the trimmed patient ID along with the appointment details
        String pId = item.getPatientID();
        if (pId != null)
            pId = pId.trim();
        // The same trimmed id goes under both ref_nikshay_id and focus_pid; a null id is put as
        // null under both keys.
        intent.putExtra("ref_nikshay_id", pId);
        intent.putExtra("appointment_id", item.getAppointmentID());
        intent.putExtra("appointment_time", apt_time);
        intent.putExtra("focus_pid", pId);
        startActivity(intent);
    }

    /**
     * First checks each permission itself. If all are already granted, the callback runs at once
     * with the full list as granted and an empty denied list, and PermissionX is not used.
     * Otherwise PermissionX asks, shows its explanation or settings dialog as needed, and passes
     * its result on.
     */
    private void requestPermissionIfNeeded(List<String> permissions, RequestCallback requestCallback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            int perm = ContextCompat.checkSelfPermission(requireActivity(), permission);
            if (perm != PackageManager.PERMISSION_GRANTED) allGranted = false;
        }

        if (allGranted) {
            requestCallback.onResult(true, permissions, new ArrayList<>());
            return;
        }

        PermissionX.init(this)
                .permissions(permissions)
                .onExplainRequestReason((scope, deniedList) -> {
                    String message = "";
                    // With one permission requested, or only one denied, the text names the camera
                    // or the microphone; with more denied it names both. A lone denied permission
                    // that is neither of those leaves the text empty.
                    if (permissions.size() == 1) {
                        if (deniedList.contains(android.Manifest.permission.CAMERA))
                            message = getString(R.string.permission_explain_camera);
                        else if (deniedList.contains(android.Manifest.permission.RECORD_AUDIO))
                            message = getString(R.string.permission_explain_mic);
                    } else if (deniedList.size() == 1) {
                        if (deniedList.contains(android.Manifest.permission.CAMERA))
                            message = getString(R.string.permission_explain_camera);
                        else if (deniedList.contains(android.Manifest.permission.RECORD_AUDIO))
                            message = getString(R.string.permission_explain_mic);
                    } else {
                        message = getString(R.string.permission_explain_camera_mic);
                    }
                    scope.showRequestReasonDialog(deniedList, message, getString(R.string.ok));
                })
                .onForwardToSettings((scope, deniedList) -> {
                    String message = "";
                    // Picks the text the same way as the explanation dialog, but from the settings
                    // strings.
                    if (permissions.size() == 1) {
                        if (deniedList.contains(android.Manifest.permission.CAMERA))
                            message = getString(R.string.settings_camera);
                        else if (deniedList.contains(android.Manifest.permission.RECORD_AUDIO))
                            message = getString(R.string.settings_mic);
                    } else if (deniedList.size() == 1) {
                        if (deniedList.contains(android.Manifest.permission.CAMERA))
                            message = getString(R.string.settings_camera);
                        else if (deniedList.contains(android.Manifest.permission.RECORD_AUDIO))
                            message = getString(R.string.settings_mic);
                    } else {
                        message = getString(R.string.settings_camera_mic);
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
        String state = Environment.getExternalStorageState();
        // A new temp file path is taken on every call, even when storage is not mounted and no
        // picker opens.
        imageFile = Utility.createTempImageFile(getActivity()).getAbsoluteFile();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            Intent chooseImageIntent = ImagePicker.getPickImageIntent(getActivity(), imageFile);
            // Code 1002 is the value onActivityResult checks for to handle the picker's reply.
            startActivityForResult(chooseImageIntent, 1002);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {

            // ImagePicker builds the bitmap from the result code and intent; a null bitmap ends
            // handling with no message.
            Bitmap bitmap = ImagePicker.getImageFromResult(getActivity(), resultCode, data);
            if (bitmap != null) {
                if (!imageFile.exists())
                    imageFile.mkdirs();
                try {
                    // Writes the bitmap into imageFile as JPEG at quality 100. It then decodes
                    // that file again and recompresses it at 90 for the text kept in image_data;
                    // the preview shows the decoded copy.
                    FileOutputStream fOut = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    Bitmap bm = BitmapFactory.decodeFile(String.valueOf(imageFile));
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, bao);
                    // Base64.DEFAULT wraps the output with line breaks, so image_data holds
                    // multi-line text.
                    image_data = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
                    image_name = imageFile.getName();
                    iv_presciption_image.setImageBitmap(bm);

                } catch (Exception e) {
                    // Any failure while writing, decoding or encoding is only logged. Since the
                    // assignments come last, image_data and image_name keep their earlier values.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the picker only when the first permission in the answer was granted; otherwise it
        // shows a toast.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE_CAMERA:
            case STORAGE_PERMISSION_REQUEST_CODE_GALLERY:
            case MY_CAMERA_REQUEST_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    openBottomView();
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.cant_load_image), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void result(String[] data, String source) {
        // The dialog is dismissed before anything else, whatever the source or outcome.
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        // A null array or a null first element ends handling without any message, and a pull ends.
        if (data == null || data[0] == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // A source tag other than these two is ignored once the dialog is dismissed.
        switch (source) {
            case "PRESCRIPTION":
                showPrescriptions(data[0]);
                break;

            case "SAVE_PRESCRIPTION":
                onPrescriptionSaved(data[0]);
                break;
        }
    }

    private void onPrescriptionSaved(String data) {
        // A reply missing "response" or "response_text" throws JSONException, which is only
        // logged, so no toast appears.
        try {
            JSONObject jsonObject = new JSONObject(data);
            String response = jsonObject.getString("response");
            String response_text = jsonObject.getString("response_text");

            // Only "1", compared without regard to case, counts as success; both branches show
            // response_text as the toast.
            if (response.equalsIgnoreCase("1")) {
                dialog.dismiss();

                // Removes a row only when the list is not empty, and donePosition must be a valid
                // index. For example, with one row and donePosition 0 that row is removed, and the
                // adapter is told so it can animate it out.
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

    private void showPrescriptions(String data) {
        try {

            // During a swipe refresh the rows are cleared and pushed to the adapter before parsing
            // starts, so a failed or empty reply leaves an empty list instead of stale rows. The
            // spinner stops here.
            if (mSwipeRefreshLayout.isRefreshing()) {
                appointmentList.clear();
                listAdapter.addRecord(appointmentList);
                mSwipeRefreshLayout.setRefreshing(false);
            }
            
            JSONObject jsonObject = new JSONObject(data);
            
            // A reply without "appointment_list" leaves the current rows untouched, apart from the
            // clear done during a swipe refresh.
            if (!jsonObject.has("appointment_list")) {
                Toast.makeText(getActivity(), "No data found", Toast.LENGTH_SHORT).show();
                return;
            }

            JSONArray jsonArray = jsonObject.getJSONArray("appointment_list");
            // An empty array keeps the current rows and shows only a toast; a non-empty array
            // replaces every row.
            if (jsonArray.length() > 0) {
                appointmentList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject appointment = jsonArray.getJSONObject(i);

                    String patient_id = appointment.optString("Patient_ID");
                    String patient_name = appointment.optString("Patient_Name");
                    String mobile = appointment.optString("Mobile");
                    String appointment_time = appointment.optString("Appointment_Time");
                    String appointment_id = appointment.optString("Appointment_ID");
                    String report = appointment.optString("report");
                    String prescription = appointment.optString("prescription");
                    String visit_no = appointment.optString("visit_no");
                    // optString gives "" for a missing key and the text "null" for a JSON null,
                    // which is why the path checks below test both. Only status has its own
                    // default, "Completed".
                    String status = appointment.optString("status", "Completed");

                    // Add base URL to report and prescription paths if they're relative
                    if (report != null && !report.isEmpty() && !report.equalsIgnoreCase("null") && !report.startsWith("http")) {
                        report = URL_Class.BASE_URL + report;
                    }
                    // For example, "files/p.pdf" becomes BASE_URL + "files/p.pdf". Values starting
                    // with "http", empty values and "null" stay as given.
                    if (prescription != null && !prescription.isEmpty() && !prescription.equalsIgnoreCase("null") && !prescription.startsWith("http")) {
                        prescription = URL_Class.BASE_URL + prescription;
                    }

                    AppointmentModal appointmentModal = new AppointmentModal(patient_id, patient_name, mobile, appointment_time, appointment_id, report, prescription, visit_no, status);
                    appointmentList.add(appointmentModal);

                }
                // Hands the adapter the same list instance it already holds.
                listAdapter.addRecord(appointmentList);
            } else {
                Toast.makeText(getActivity(), "No completed prescriptions found", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // Bad JSON, or an array entry that is not an object, ends up here. Rows parsed before
            // that point stay in appointmentList, but addRecord has not been called with them.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Error parsing data", Toast.LENGTH_SHORT).show();
        }
    }
}
