/*
 * Shows completed appointments as a list that can be narrowed by a text search over patient name,
 * mobile number and patient ID. originalList holds every record the adapter was given, and
 * filteredList is what the RecyclerView actually displays. addRecord resets both lists, the filter
 * rebuilds filteredList from a snapshot of originalList, and removeAtFilteredPosition deletes from
 * both. Row taps reach the OnItemClickListener 200 ms later with the record kept in the view tag,
 * while the prescription and report buttons call back into the host fragment with the holder's
 * current position.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.CompletedPrescriptionFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * RecyclerView.Adapter with Filterable search support.
 * Uses hostFragment (CompletedPrescriptionFragment) for callbacks.
 */
public class CompletedPrescriptionAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, Filterable {

    private final CompletedPrescriptionFragment hostFragment;
    /**
     * Full set of records, kept in the adapter's own list so that structural changes the caller
     * makes to its list do not reach it; every new search starts from this list.
     */
    private final List<AppointmentModal> originalList = new ArrayList<>();
    /**
     * Rows currently displayed; every position used in this adapter (binding, ids, removal)
     * indexes into this list, not originalList.
     */
    private List<AppointmentModal> filteredList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View itemView, AppointmentModal item);
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.onItemClickListener = l;
    }

    public CompletedPrescriptionAdapter(CompletedPrescriptionFragment host, List<AppointmentModal> initialList) {
        this.hostFragment = host;
        if (initialList != null) {
            this.originalList.addAll(initialList);
            this.filteredList = new ArrayList<>(initialList);
        }
        // Set in the constructor because RecyclerView refuses to switch stable-id mode once the
        // adapter has registered observers; getItemId supplies the ids.
        setHasStableIds(true);
    }

    // --- public helpers ---
    public void addRecord(List<AppointmentModal> newItems) {
        originalList.clear();
        if (newItems != null) originalList.addAll(newItems);
        // A fresh copy, so the two lists never share one object and removing from one leaves the
        // other alone. Any active search is dropped: the new records show unfiltered until the
        // filter runs again.
        filteredList = new ArrayList<>(originalList);
        notifyDataSetChanged();
    }

    /**
     * Remove an item from both `filteredList` (visible) and `originalList` (source of truth)
     * Accepts the position within filteredList (pos) so UI updates are accurate.
     */
    public void removeAtFilteredPosition(int pos) {
        // Out-of-range positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0 || pos >= filteredList.size()) return;
        AppointmentModal toRemove = filteredList.get(pos);

        // Remove from filtered list & notify
        filteredList.remove(pos);
        // Only the single removal is announced, so the row animates out instead of the whole list
        // rebinding.
        notifyItemRemoved(pos);

        // Remove from original list (by appointment id if possible)
        int origIndex = indexOfById(originalList, toRemove.getAppointmentID());
        // Matching by id is needed because, while a search is active, the item's index in
        // originalList generally differs from pos; if the id is null or not found, originalList
        // keeps the record.
        if (origIndex != -1) {
            originalList.remove(origIndex);
        }
    }

    private int indexOfById(List<AppointmentModal> list, String appointmentId) {
        // A null id never matches; otherwise the first record with an equal id wins, e.g. ids
        // ["A7","B2","B2"] searched for "B2" give 1.
        if (appointmentId == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            String id = list.get(i).getAppointmentID();
            if (appointmentId.equals(id)) return i;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // filteredList is the adapter's data
        String id = filteredList.get(position).getAppointmentID();
        // Objects.hash of one value is 31 plus its hashCode, so a record without an id falls back
        // to its position (position 3 gives 34), while an id gives the same value wherever the row
        // moves.
        return id == null ? Objects.hash(position) : Objects.hash(id);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_prescription_completed, parent, false);
        // One listener, this adapter, serves every row; onClick finds the row's record through the
        // tag set in bindData.
        v.setOnClickListener(this);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolderData h = (ViewHolderData) holder;
        AppointmentModal item = filteredList.get(position);
        h.bindData(item);
    }

    @Override
    public int getItemCount() { return filteredList.size(); }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null) {
            // The tag is read when the delayed runnable runs, so the callback gets whatever record
            // the view is bound to 200 ms after the tap.
            new Handler().postDelayed(() -> onItemClickListener.onItemClick(v, (AppointmentModal) v.getTag()), 200);
        }
    }

    @Override
    public Filter getFilter() {
        // Copied on the thread that starts the search: the filter reads the copy on a worker
        // thread, while addRecord and removals change originalList on the main thread.
        final List<AppointmentModal> records = new ArrayList<>(originalList);
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null counts as an empty query; trimming and lowercasing let " RA " match the
                // name "Ravi", because safe() lowercases the fields as well.
                String query = (constraint == null) ? "" : constraint.toString().trim().toLowerCase();
                List<AppointmentModal> result = new ArrayList<>();
                // An empty query keeps every record of the snapshot, in its original order.
                if (query.isEmpty()) {
                    result.addAll(records);
                } else {
                    for (AppointmentModal item : records) {
                        String name = safe(item.getPatientName());
                        String mobile = safe(item.getMobile());
                        String pid = safe(item.getPatientID());
                        // Plain substring test on any of the three fields: the query "12" keeps a
                        // record whose mobile number or patient ID contains 12 anywhere.
                        if (name.contains(query) || mobile.contains(query) || pid.contains(query)) {
                            result.add(item);
                        }
                    }
                }
                FilterResults fr = new FilterResults();
                fr.values = result;
                fr.count = result.size();
                return fr;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; the result list becomes filteredList directly, and a
                // null value gives an empty list so getItemCount still works.
                filteredList = (results.values == null) ? new ArrayList<>() : (List<AppointmentModal>) results.values;
                notifyDataSetChanged();
            }

            private String safe(@Nullable String s) { return s == null ? "" : s.toLowerCase(); }
        };
    }

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final CustomTextView tvID, tvName, tvApprov, tvCancel, tvDate, tvQuery, tvSpecialis, tvCountry, tvStatus;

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
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }

        /**
         * Turns null into an empty string so that String.format does not print the word null.
         */
        private String ns(@Nullable String s) { return s == null ? "" : s; }

        private void bindData(@NonNull AppointmentModal item) {
            tvID.setText(String.format("Patient ID : %s", ns(item.getPatientID())));
            tvName.setText(String.format("Index Case : %s", ns(item.getPatientName())));
            tvDate.setText(String.format("Appointment Time : %s", Utils.getFormattedDateTo(ns(item.getAppointmentTime()))));
            tvCountry.setText(String.format("Mobile No : %s", ns(item.getMobile())));
            tvSpecialis.setText("");

            // A record with no status is shown and styled as Completed.
            String status = item.getStatus() != null ? item.getStatus() : "Completed";
            tvStatus.setText(status);
            Utils.setStatusStyle(tvStatus,status);
            // onClick hands this tag to the row listener, so it is set on every bind to keep
            // recycled views pointing at their current record.
            itemView.setTag(item);

            // Pass the current adapter position rather than the one at bind time
            if (item.getPrescription() != null && !item.getPrescription().trim().isEmpty()) {
                tvApprov.setVisibility(View.VISIBLE);
                tvApprov.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    hostFragment.prescribe(item, pos);
                });
            } else {
                tvApprov.setVisibility(View.INVISIBLE);
                // INVISIBLE keeps the button's space in the row; the listener is cleared because a
                // recycled holder would otherwise keep the previous record's callback.
                tvApprov.setOnClickListener(null);
            }

            // The report button follows the same rule as the prescription button: it is shown only
            // for a non-blank report and calls viewReport with the live position.
            if (item.getReport() != null && !item.getReport().trim().isEmpty()) {
                tvCancel.setVisibility(View.VISIBLE);
                tvCancel.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    hostFragment.viewReport(item, pos);
                });
            } else {
                tvCancel.setVisibility(View.INVISIBLE);
                tvCancel.setOnClickListener(null);
            }
        }
    }
}
