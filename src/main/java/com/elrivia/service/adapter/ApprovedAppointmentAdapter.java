/*
 * Shows approved appointments in a RecyclerView and turns row taps into actions. It keeps a full
 * list and a separate list of the rows on screen. addRecord replaces both lists, and
 * removeAtFilteredPosition removes one row from both, matching by appointment ID. getFilter
 * narrows the on-screen list by name, mobile or patient ID. Each bound row sends approve and done
 * taps to the host fragment, opens a contact selection screen with the appointment's details, or
 * asks a remote click-to-call service on a background thread to connect the operator's stored
 * mobile with the patient's. Whole-row taps reach the registered listener after a 200 ms delay.
 */
package com.elrivia.service.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.ContactSelectionActivity;
import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.ApprovedAppointmentFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.AppSettings;
import com.elrivia.service.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is its own row click listener. It is set on every inflated row, so onClick receives
 * any row tap and reads the bound appointment from the row's tag.
 */
public class ApprovedAppointmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, Filterable {

    /**
     * Receives approve and done actions from each row's buttons, together with the row's current
     * position.
     */
    private final ApprovedAppointmentFragment hostFragment;
    /**
     * Null until set. Row taps are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Every loaded appointment. Searches read a copy of it, and removals keep it in step with the
     * on-screen list by matching the ID.
     */
    private final List<AppointmentModal> originalList = new ArrayList<>();
    /**
     * The rows actually shown. getItemCount, the notify calls and the button positions all index
     * this list, not originalList.
     */
    private List<AppointmentModal> filteredList = new ArrayList<>();
    /**
     * Passed on unchanged to the contact selection screen.
     */
    private String user_id;

    /**
     * A null items leaves both lists empty. The on-screen list is its own copy, so removing a row
     * from it does not also remove an entry from originalList by index.
     */
    public ApprovedAppointmentAdapter(ApprovedAppointmentFragment hostFragment, List<AppointmentModal> items, String user_id) {
        this.hostFragment = hostFragment;
        this.user_id = user_id;
        if (items != null) {
            originalList.addAll(items);
            filteredList = new ArrayList<>(items);
        }
    }

    /**
     * Called with the tapped row view and the appointment stored in that view's tag.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, AppointmentModal item);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Replaces the whole data set and drops any active search result, so afterwards the on-screen
     * list equals the full list until the next filter run. A null argument clears both lists.
     */
    public void addRecord(List<AppointmentModal> newItems) {
        originalList.clear();
        if (newItems != null) {
            originalList.addAll(newItems);
        }
        filteredList = new ArrayList<>(originalList);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored. The on-screen row is removed with an animated notify,
     * and its entry in originalList is found by ID rather than position, because the two lists
     * differ while a search is active. Example: with [B, D] shown out of [A, B, C, D], position 1
     * removes D from the on-screen list and index 3 from the full list.
     */
    public void removeAtFilteredPosition(int position) {
        if (position < 0 || position >= filteredList.size()) return;

        AppointmentModal target = filteredList.get(position);
        filteredList.remove(position);
        notifyItemRemoved(position);

        // If the ID is null or not found, originalList keeps the entry, and it shows again after
        // the next empty-query search.
        int idx = indexOfById(originalList, target.getAppointmentID());
        if (idx != -1) {
            originalList.remove(idx);
        }
    }
    /**
     * Scans the list in order and returns the first index whose ID equals the given one, or -1.
     * Duplicate IDs resolve to the earliest entry.
     */
    private int indexOfById(List<AppointmentModal> list, String appointmentId) {
        if (appointmentId == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (appointmentId.equals(list.get(i).getAppointmentID())) return i;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the ID, so a row's ID changes when rows above it are removed or
        // filtered out.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_appointment_approved, parent, false);
        // All rows share this adapter as their click listener, which is why bindData stores the
        // item in the row's tag.
        v.setOnClickListener(this);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The two handlers below capture this item. Each rebind installs new handlers with the
        // newly bound item.
        final AppointmentModal item = filteredList.get(position);
            ((ViewHolderData) holder).bindData(filteredList.get(position));

        ((ViewHolderData) holder).hhContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ContactSelectionActivity.class);
                String fullAptInfo = item.getAppointmentTime();
                String apt_time = fullAptInfo;

                // The time field may carry patient details after "Patient Age". Only the text
                // before it is sent as appointment_time, while index_info gets the whole string.
                // Example: "X Patient Age Y" sends "X". A null time is passed on as null.
                int index = apt_time == null ? -1 : apt_time.indexOf("Patient Age");
                if (index != -1) {
                    apt_time = apt_time.substring(0, index).trim();
                }

                // The patient ID is trimmed before it is sent. A null ID stays null.
                String pId = item.getPatientID();
                if (pId != null) {
                    pId = pId.trim();
                }

                intent.putExtra("ref_nikshay_id", pId);
                intent.putExtra("appointment_id", item.getAppointmentID());
                intent.putExtra("appointment_time", apt_time);
                intent.putExtra("user_id", user_id);
                // The visit number and patient name are passed exactly as read from the
                // appointment, without trimming.
                intent.putExtra("visit_no", item.getVisitNo());
                intent.putExtra("index_name", item.getPatientName());
                intent.putExtra("index_info", fullAptInfo); // The original full string

                v.getContext().startActivity(intent);

            }
        });

        ((ViewHolderData) holder).tvCallUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The operator's mobile is read from app settings on every tap, so a changed
                // setting applies to the next call.
                AppSettings appSettings = new AppSettings(v.getContext());
                String op_mobile = appSettings.getString("OP_MOBILE");

                // This toast shows right away, before the call request has even started.
                Toast.makeText(v.getContext(), "Mobile: "+item.getMobile(), Toast.LENGTH_LONG).show();

// API call
                String callUrl = "https://ivrs.example/clickToCall.php?token=YOUR_CALL_API_TOKEN"
                        + "&caller=" + op_mobile   // Operator's mobile
                        + "&agent=" + item.getMobile()                    // Patient's mobile
                        + "&did=0000000000";         // Caller ID

                // Network I/O may not run on Android's main thread, so the request runs on a new
                // thread. Its outcome is shown back on the UI thread through the hosting Activity.
                new Thread(() -> {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(callUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        // The connect and read steps each time out after 10 seconds. A timeout
                        // ends in the outer catch, which shows an error toast.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);

                        int responseCode = conn.getResponseCode();

                        StringBuilder response = new StringBuilder();
                        try {
                            // Codes 200–299 are read from the input stream and all other codes
                            // from the error stream, so a server error body still gets logged. If
                            // the body cannot be read, the response text stays empty.
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(responseCode >= 200 && responseCode < 300
                                            ? conn.getInputStream()
                                            : conn.getErrorStream()));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                            reader.close();
                        } catch (Exception e) {
                            // ignore read errors silently
                        }

                        String responseText = response.toString();
                        Log.d("CALL_API", "Response Code: " + responseCode);
                        Log.d("CALL_API", "Response: " + responseText);

                        ((Activity) v.getContext()).runOnUiThread(() -> {
                            // Only an exact 200 reports success. Any other 2xx code is logged with
                            // its body but shown as a failed call.
                            if (responseCode == 200) {
                                Toast.makeText(v.getContext(), "Call initiated successfully", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(v.getContext(), "Call failed. Code: " + responseCode, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        // Catches URL, connection and timeout failures. The exception message is
                        // then shown as a toast on the UI thread.
                        Log.e("CALL_API", "Error", e);
                        ((Activity) v.getContext()).runOnUiThread(() ->
                                Toast.makeText(v.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show());
                    } finally {
                        // Runs whether the request succeeded or threw, so the connection is
                        // released in both cases.
                        if (conn != null) conn.disconnect();
                    }
                }).start();
            }
        });

    }

    @Override
    public int getItemCount() {
        // Counts only the rows on screen, so the count shrinks while a search is active.
        return filteredList.size();
    }


    @Override
    public void onClick(final View v) {
        if (onItemClickListener != null) {
            // Runs the listener 200 ms later on the looper of the calling thread, which is the
            // main thread for click events. It passes the appointment from the tag set in
            // bindData.
            new Handler().postDelayed(() -> onItemClickListener.onItemClick(v, (AppointmentModal) v.getTag()), 200);
        }
    }

    /* ----------------------------------------------------------------------- */
    /*  Filterable / search                                                    */
    /* ----------------------------------------------------------------------- */

    @Override
    public Filter getFilter() {
        // Copied on the thread that starts the search: the filter reads the copy on a worker
        // thread, while addRecord and removals change originalList on the main thread.
        final List<AppointmentModal> records = new ArrayList<>(originalList);
        return new Filter() {
            // Runs on a worker thread. It only reads that copy and builds a new list, and
            // publishResults swaps it in on the main thread.
            @Override
            protected FilterResults performFiltering(CharSequence cs) {
                // The query is trimmed and lower-cased, and a null or blank query returns every
                // record. Example: " tb12 " becomes "tb12", which matches the patient ID "TB123".
                final String q = (cs == null) ? "" : cs.toString().trim().toLowerCase();

                List<AppointmentModal> out = new ArrayList<>();

                if (q.isEmpty()) {
                    out.addAll(records);
                } else {
                    for (AppointmentModal item : records) {
                        String name   = safe(item.getPatientName());
                        String mobile = safe(item.getMobile());
                        String pid    = safe(item.getPatientID()); // <-- search by Patient ID

                        // A record matches if any of the three fields contains the query. safe
                        // lower-cases each field, so the match ignores case, and a null field
                        // never matches a non-empty query.
                        if (name.contains(q) || mobile.contains(q) || pid.contains(q)) {
                            out.add(item);
                        }
                    }
                }

                FilterResults fr = new FilterResults();
                fr.values = out;
                fr.count = out.size();
                return fr;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //noinspection unchecked
                filteredList = (results.values == null) ? new ArrayList<AppointmentModal>()
                        : (List<AppointmentModal>) results.values;
                // Redraws every row, since the new result may differ anywhere in the list.
                notifyDataSetChanged();
            }

            // Treats null as empty so that contains never throws.
            private String safe(String s) {
                return s == null ? "" : s.toLowerCase();
            }
        };
    }

    /* ----------------------------------------------------------------------- */
    /*  ViewHolder                                                             */
    /* ----------------------------------------------------------------------- */

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final CustomTextView tvID;
        private final CustomTextView tvName;
        private final CustomTextView tvApprov;
        private final CustomTextView tvCancel;
        private final CustomTextView tvDate;
        private final CustomTextView tvQuery;
        private final CustomTextView tvSpecialis;
        private final CustomTextView tvCountry;
        /**
         * Not private, so that onBindViewHolder can attach the contact and call handlers to it.
         */
        CustomTextView hhContact;
        CustomTextView tvCallUrl;
        private final CustomTextView tvStatus;
        private final CustomTextView tvMedicine;
        private final CustomTextView tvFirstDose;

        private ViewHolderData(View itemView) {
            super(itemView);
            tvID = itemView.findViewById(R.id.tvID);
            tvName = itemView.findViewById(R.id.tvName);
            tvApprov = itemView.findViewById(R.id.tvApprove);
            tvCancel = itemView.findViewById(R.id.tvCancel);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvQuery = itemView.findViewById(R.id.tvQuery);
            tvSpecialis = itemView.findViewById(R.id.tvSpecialis);
            tvCountry = itemView.findViewById(R.id.tvCountry);
            hhContact = itemView.findViewById(R.id.hhContact);
            tvCallUrl = itemView.findViewById(R.id.tvCallUrl);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvMedicine = itemView.findViewById(R.id.tvMedicine);
            tvFirstDose = itemView.findViewById(R.id.tvFirstDose);
        }

        private void bindData(final AppointmentModal item) {
            // nullSafe shows a missing field as empty text. Without it, String.format would print
            // the word "null".
            tvID.setText(String.format("Patient ID : %s", nullSafe(item.getPatientID())));
            tvName.setText(String.format("Index Case : %s", nullSafe(item.getPatientName())));

            // Show only the part before "Patient Age"
            String apt_time = nullSafe(item.getAppointmentTime());
            int index = apt_time.indexOf("Patient Age");
            if (index != -1) {
                apt_time = apt_time.substring(0, index).trim();
            }
            tvDate.setText(String.format("Appointment Time : %s", Utils.getDate(apt_time)));

            tvCountry.setText(String.format("Mobile No : %s", nullSafe(item.getMobile())));
            tvSpecialis.setText("");

            // Status
            String status = item.getStatus() != null ? item.getStatus() : "Approved";
            tvStatus.setText(status);
            Utils.setStatusStyle(tvStatus, status);

            // Medicine name
            if (item.getMedicineName() != null && !item.getMedicineName().isEmpty()) {
                // Rows are recycled, so both branches set the visibility. Otherwise a medicine
                // line from an earlier row could stay visible, or stay hidden.
                tvMedicine.setVisibility(View.VISIBLE);
                tvMedicine.setText(String.format("Medicine: %s", item.getMedicineName()));
            } else {
                tvMedicine.setVisibility(View.GONE);
            }

            // First dose date
            if (item.getAlarmDatetime() != null && !item.getAlarmDatetime().isEmpty()) {
                tvFirstDose.setVisibility(View.VISIBLE);
                tvFirstDose.setText(String.format("1st Dose: %s", formatFirstDoseDate(item.getAlarmDatetime())));
            } else {
                tvFirstDose.setVisibility(View.GONE);
            }

            // The adapter's onClick passes this tag to the item click listener.
            itemView.setTag(item);

            tvApprov.setOnClickListener(v -> {
                // The position is read when the button is tapped, not when the row is bound, so it
                // stays correct after rows above are removed. NO_POSITION means the row is being
                // removed or is not laid out yet, and the tap is dropped.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                hostFragment.approve(item, pos);
            });

            tvCancel.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                hostFragment.appointmentDone(item, pos);
            });
        }

        private String nullSafe(String v) {
            return v == null ? "" : v;
        }
    }

    // Format first dose datetime: "2026-05-02 10:30:00" → "02-May-2026 10:30 AM"
    private String formatFirstDoseDate(String dateStr) {
        // Null or empty input gives an empty string.
        if (dateStr == null || dateStr.isEmpty()) return "";
        try {
            // Both formats use the device locale, so the month abbreviation follows the device
            // language.
            java.text.SimpleDateFormat inputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            java.text.SimpleDateFormat outputFormat = new java.text.SimpleDateFormat("dd-MMM-yyyy hh:mm a", java.util.Locale.getDefault());
            java.util.Date date = inputFormat.parse(dateStr);
            if (date != null) return outputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Text that fails to parse is returned unchanged and shown as is.
        return dateStr;
    }

}
