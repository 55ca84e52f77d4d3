/*
 * Lists viewable and downloadable resources for the signed-in user, fetched by a POST with op_type
 * 4 and the stored user_id, and opens or downloads them on request. onCreateView finds the views,
 * clickListener wires the pull-to-refresh, builds the adapter over resourceList and starts the
 * first load, and postEffort then registers a local broadcast receiver that reloads the list.
 * Replies come back through result(), tagged by the caller: list replies go to showResources,
 * while access-log replies are dropped. approve and downloadPdf each log the access before opening
 * or downloading the file.
 */
package com.elrivia.service.fragment;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.elrivia.service.ReportViewerActivity;
import com.elrivia.service.adapter.CommunicationAdapter;
import com.elrivia.service.apisupport.API_Get;
import com.elrivia.service.interfaces.API_Result;
import com.elrivia.service.modal.CommunicationModal;
import com.elrivia.service.modal.login.UserModal;
import com.elrivia.service.modal.order.Speciality;
import com.elrivia.service.support.SupportFragment;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.JSON_Names;
import com.elrivia.service.utils.NetworkConnection;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationFragment extends SupportFragment implements SwipeRefreshLayout.OnRefreshListener,CommunicationAdapter.OnItemClickListener, API_Result {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView rvList;

    private CommunicationAdapter listAdapter;
    /**
     * Starts empty, so the adapter shows no rows until the first reply is parsed.
     */
    private List<CommunicationModal> resourceList = new ArrayList<>();
    /**
     * Created by Utils.callTransparentDialog and reused across loads; result() dismisses it for
     * every reply except access logs.
     */
    private Dialog mProgressDialog;
    API_Result api_result;
    AppSettings appSettings;
    private TextView tvPatiant;
    UserModal userModal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preEffort();
        View view = inflater.inflate(R.layout.fragment_communication, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        rvList = view.findViewById(R.id.fragment_player_list_rvList);
        tvPatiant=view.findViewById(R.id.ivPatient);
        // clickListener must run after the views are found, since it reads mSwipeRefreshLayout,
        // rvList and tvPatiant.
        clickListener();
        postEffort();
        return view;
    }

    @Override
    public void postEffort() {
        // The action name must match the sender's. This registration is paired with the unregister
        // in onDestroyView.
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
        tvPatiant.setVisibility(View.GONE);

        // The adapter gets the same list object that showResources() clears and refills.
        listAdapter = new CommunicationAdapter(this,resourceList);
        rvList.setAdapter(listAdapter);

        // The first load runs here, before postEffort registers the broadcast receiver.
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

    @Override
    public void onRefresh() {
        getPendingList();
    }
    /**
     * Sends nothing when there is no connection, and a pull ends.
     */
    private void getPendingList() {
        if (NetworkConnection.connectionChecking(getActivity())) {
            // A reload that starts while another is out keeps the dialog already shown.
            mProgressDialog = Utils.callTransparentDialog(getActivity(), mProgressDialog);
            JSONObject jsonObject = new JSONObject();
            try {
                // Read through AppSettings.getInstance rather than the appSettings field set in
                // clickListener.
                String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
                // The tag "PENDING_APPOINTMENT" must match the check in result() for the response
                // to reach showResources().
                jsonObject.put("op_type", "4");
                jsonObject.put("user_id", user_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String[] url = new String[]{"https://clinic.example//api/communication_list.php"};
            new API_Get().get_method(url, api_result, jsonObject.toString(), JSON_Names.KEY_POST_TYPE, true, getActivity().getBaseContext(), "PENDING_APPOINTMENT");
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }



    @Override
    public void onItemClick(View view, Speciality viewModel) {
    }


    @Override
    public void onDestroyView() {
        // Without this, a broadcast arriving after the view is destroyed would still run
        // getPendingList.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverNotification);
        super.onDestroyView();
    }


    /**
     * Logs the access first, then picks the viewer by the row's type: "pdf", in any letter case,
     * opens ReportViewerActivity with the link as the "url" extra; any other type is handed to an
     * app that can view the link, and a failure to start one shows a toast. The type was filled in
     * by showResources when the server sent none.
     */
    public void approve(CommunicationModal modal, int Position) {
        logFileAccess(modal.getId());
        if (modal.getType().equalsIgnoreCase("pdf")) {
            Intent intent = new Intent(getActivity(), ReportViewerActivity.class);
            intent.putExtra("url", modal.getYoutubeurl());
            startActivity(intent);
        } else {
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(modal.getYoutubeurl()));
                startActivity(myIntent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Unable to open link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void logFileAccess(String id) {
        // Skips logging when offline; the file still opens or downloads, because both callers
        // carry on after this returns.
        if (!NetworkConnection.connectionChecking(getActivity())) return;

        JSONObject jsonObject = new JSONObject();
        try {
            String user_id = AppSettings.getInstance(getActivity()).getString("user_id");
            jsonObject.put("op_type", "4");
            jsonObject.put("user_id", user_id);
            // Differs from the list request only by this file_id field.
            jsonObject.put("file_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Background call, sent without a progress dialog.
        String[] url = new String[]{"https://clinic.example//api/communication_list.php"};
        new API_Get().get_method(url, api_result, jsonObject.toString(), JSON_Names.KEY_POST_TYPE, false, getActivity().getBaseContext(), "LOG_ACCESS");
    }

    public void downloadPdf(CommunicationModal modal) {
        logFileAccess(modal.getId());
        // The access is logged before this check, so a row with an empty link is still logged but
        // nothing is downloaded.
        if (modal.getYoutubeurl() == null || modal.getYoutubeurl().isEmpty()) return;

        android.widget.Toast.makeText(getActivity(), "Starting download...", android.widget.Toast.LENGTH_SHORT).show();

        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(android.net.Uri.parse(modal.getYoutubeurl()));
        request.setTitle(modal.getHeading());
        request.setDescription("Downloading medical resource...");
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is the heading plus ".pdf", e.g. heading "Diet Plan" saves as
        // Downloads/Diet Plan.pdf, whatever the link's real type.
        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, modal.getHeading() + ".pdf");

        android.app.DownloadManager manager = (android.app.DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // getSystemService may return null; then the request is dropped after the start toast has
        // already shown.
        if (manager != null) {
            manager.enqueue(request);
        }
    }




    @Override
    public void result(String[] result, String from) {
        // Returns before touching the dialog so that a background log reply cannot close the
        // progress dialog of a list load still running.
        if (from.equals("LOG_ACCESS")) return; // Ignore log response

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // A null result or null first element leaves the list unchanged, but the dialog has
        // already been dismissed and a pull ends.
        if (result != null && result[0] != null) {
            // Only the list tag is handled; any other tag is ignored once the dialog is closed.
            if (from.equals("PENDING_APPOINTMENT")) {
                showResources(result[0]);
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showResources(String result) {
        try {
            // The pull indicator is stopped before parsing, so even malformed JSON ends the pull.
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            JSONObject jsonObject = new JSONObject(result);
            // getJSONArray throws if "communication_list" is absent, and the catch then leaves the
            // current rows in place, since they are not yet cleared.
            JSONArray jsonArray = jsonObject.getJSONArray("communication_list");
         // Cleared on every successful parse of the array, so an empty array leaves an empty list
         // plus the toast below.
         resourceList.clear();
         listAdapter.notifyDataSetChanged();
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            String id = jsonObject1.optString("id", "");
                            // getString throws if "heading" or "youtubeurl" is missing. The catch
                            // then abandons the remaining rows and shows the rows added so far.
                            String heading = jsonObject1.getString("heading");
                            String youtubeurl = jsonObject1.getString("youtubeurl");
                            String thubnail = jsonObject1.optString("thubnail", "");
                            String type = jsonObject1.optString("type", "");

                            // Determine type if not provided by backend
                            if (type.isEmpty()) {
                                if (youtubeurl.toLowerCase().endsWith(".pdf")) {
                                    type = "pdf";
                                } else {
                                    type = "video";
                                }
                            }

                            // Any link starting with "http", which covers "https", is kept as is;
                            // a bare name such as "guide.pdf" gets the server prefix.
                            if (!youtubeurl.startsWith("http")) {
                                // Relative names are prefixed with the server's file path
                                youtubeurl = "https://clinic.example/crm/pdf/" + youtubeurl;
                            }

                            CommunicationModal resource = new CommunicationModal(id, heading, youtubeurl, thubnail, type);
                            resourceList.add(resource);
                     }
        // Hands the filled list, which is the adapter's own list, to addRecord once all rows are
        // parsed.
        listAdapter.addRecord(resourceList);
            } else {
                Toast.makeText(getActivity(), "No resources found", Toast.LENGTH_SHORT).show();

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Any local broadcast with action "receiverNotification" triggers a full reload, with its
     * progress dialog, delivered on the main thread.
     */
    private BroadcastReceiver receiverNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getPendingList();
        }
    };

}
