/*
 * Keeps a master list of appointments and a visible, filtered list, and shows the visible one as
 * pending-prescription rows. Search goes through getFilter, which matches patient name, mobile and
 * patient ID against the typed text on a worker thread and then swaps the visible list in.
 * addRecord resets both lists, and removeAtFilteredPosition drops one row from both, finding it in
 * the master list by appointment ID. Row taps reach an optional listener after a delay, while the
 * approve and report views call the host fragment with the item and its visible position.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.PendingPrescriptionFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PendingPrescriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, Filterable {

    public interface OnItemClickListener {
        void onItemClick(View view, AppointmentModal viewModel);
    }

    private final PendingPrescriptionFragment hostFragment;

    // data
    private final List<AppointmentModal> originalList = new ArrayList<>();
    /**
     * Always what the RecyclerView shows; every position in this adapter indexes this list, not
     * originalList.
     */
    private List<AppointmentModal> filteredList = new ArrayList<>();

    private OnItemClickListener onItemClickListener;

    /**
     * Both lists get their own copies, so later changes to the caller's list do not show; a null
     * list leaves both empty.
     */
    public PendingPrescriptionAdapter(PendingPrescriptionFragment hostFragment, List<AppointmentModal> list) {
        this.hostFragment = hostFragment;
        if (list != null) {
            this.originalList.addAll(list);
            this.filteredList = new ArrayList<>(list);
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        this.onItemClickListener = l;
    }

    /**
     * Also clears any active search: the visible list becomes a full copy of the new data until
     * the filter is run again.
     */
    public void addRecord(List<AppointmentModal> newData) {
        originalList.clear();
        if (newData != null) originalList.addAll(newData);
        filteredList = new ArrayList<>(originalList);
        notifyDataSetChanged();
    }

    /** Removes the item at the VISIBLE position (use this when you act on “position” in holder). */
    public void removeAtFilteredPosition(int pos) {
        // Out-of-range positions are ignored.
        if (pos < 0 || pos >= filteredList.size()) return;
        AppointmentModal removed = filteredList.get(pos);
        filteredList.remove(pos);
        // Only this row animates out; rows below shift up, e.g. removing position 2 of 5 makes the
        // old position 3 the new 2.
        notifyItemRemoved(pos);

        // also remove from original by id
        int idx = indexOfById(originalList, removed.getAppointmentID());
        if (idx != -1) originalList.remove(idx);
    }

    private int indexOfById(List<AppointmentModal> list, String id) {
        // A null id never matches, so an item without an appointment ID stays in originalList.
        if (id == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.get(i).getAppointmentID())) return i;
        }
        return -1;
    }

    /**
     * The id is the position itself, so it follows the slot, not the appointment.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_prescription_pending, parent, false);
        v.setOnClickListener(this);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1, int position) {
        ((ViewHolderData) holder1).bindData(filteredList.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * The Handler posts to the tapping thread, and the listener gets the row's tagged
     * AppointmentModal 200 ms later; with no listener set the tap does nothing.
     */
    @Override
    public void onClick(final View v) {
        if (onItemClickListener != null) {
            new Handler().postDelayed(() -> {
                onItemClickListener.onItemClick(v, (AppointmentModal) v.getTag());
            }, 200);
        }
    }

    // searchable
    @Override
    public Filter getFilter() {
        // Copied on the thread that starts the search: the filter reads the copy on a worker
        // thread, while addRecord and removals change originalList on the main thread.
        final List<AppointmentModal> records = new ArrayList<>(originalList);
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Input is trimmed and lowercased, e.g. "  AB12 " becomes "ab12"; a null or blank
                // query returns every record.
                String q = (constraint == null) ? "" : constraint.toString().trim().toLowerCase();
                List<AppointmentModal> results = new ArrayList<>();

                if (q.isEmpty()) {
                    results.addAll(records);
                } else {
                    for (AppointmentModal it : records) {
                        // safe lowercases each field, so matching is case-insensitive on both
                        // sides, and a null field never matches a non-empty query.
                        String name = safe(it.getPatientName());
                        String mobile = safe(it.getMobile());
                        String pid = safe(it.getPatientID());

                        // A substring hit in any one field is enough; query "987" keeps an item
                        // whose mobile is "9876543210".
                        if (name.contains(q) || mobile.contains(q) || pid.contains(q)) {
                            results.add(it);
                        }
                    }
                }

                FilterResults fr = new FilterResults();
                fr.values = results;
                fr.count = results.size();
                return fr;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; the result list becomes the visible list directly, and
                // a null value counts as no matches.
                filteredList = (results.values == null) ? new ArrayList<>()
                        : (List<AppointmentModal>) results.values;
                notifyDataSetChanged();
            }

            private String safe(String s) {
                return s == null ? "" : s.toLowerCase();
            }
        };
    }

    // VH
    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final CustomTextView tvID, tvName, tvDate, tvQuery, tvSpecialis, tvApprov, tvCancel, tvCountry, tvStatus;

        private ViewHolderData(View itemView) {
            super(itemView);
            tvID        = itemView.findViewById(R.id.tvID);
            tvName      = itemView.findViewById(R.id.tvName);
            tvApprov    = itemView.findViewById(R.id.tvApprove);
            tvCancel    = itemView.findViewById(R.id.tvCancel);
            tvDate      = itemView.findViewById(R.id.tvDate);
            tvQuery     = itemView.findViewById(R.id.tvQuery);
            tvSpecialis = itemView.findViewById(R.id.tvSpecialis);
            tvCountry   = itemView.findViewById(R.id.tvCountry);
            tvStatus    = itemView.findViewById(R.id.tvStatus);
        }

        /**
         * Null fields show as empty text through ns, and a null status shows as "Pending".
         */
        private void bindData(final AppointmentModal item) {
            tvID.setText(String.format("Patient ID : %s", ns(item.getPatientID())));
            tvName.setText(String.format("Index Case : %s", ns(item.getPatientName())));
            tvDate.setText(String.format("Appointment Time : %s",
                    Utils.getFormattedDateTo(ns(item.getAppointmentTime()))));

            tvCountry.setText(String.format("Mobile No : %s", ns(item.getMobile())));
            tvSpecialis.setText("");

            String status = item.getStatus() != null ? item.getStatus() : "Pending";
            tvStatus.setText(status);
            Utils.setStatusStyle(tvStatus, status);

            itemView.setTag(item);

            // The position is read at tap time, so it matches the current visible row after
            // earlier removals; NO_POSITION means the row has left the adapter and the tap is
            // ignored.
            tvApprov.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                hostFragment.prescribe(item, pos);
            });

            // A report counts only if it has non-whitespace text; "  " hides the button.
            if (item.getReport() != null && !item.getReport().trim().isEmpty()) {
                tvCancel.setVisibility(View.VISIBLE);
                tvCancel.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    hostFragment.viewReport(item, pos);
                });
            } else {
                // INVISIBLE keeps the button's space in the row, and the listener is cleared so a
                // recycled holder cannot open the previous item's report.
                tvCancel.setVisibility(View.INVISIBLE);
                tvCancel.setOnClickListener(null);
            }
        }

        private String ns(String v) { return v == null ? "" : v; }
    }
}
