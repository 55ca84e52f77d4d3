/*
 * Feeds a RecyclerView of appointments with a text search. originalList holds the full data set
 * and filteredList what is shown; addRecord replaces both, removeAtFilteredPosition drops one row
 * from both, and the Filter rebuilds filteredList from a snapshot of originalList. Each row shows
 * patient details and status, stores its model as the view tag for the delayed row click, and
 * hands approve and cancel taps to the host fragment with the row's current position.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.PendingAppointmentFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AppointmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, Filterable {
    /**
     * What the RecyclerView shows; positions in notify calls and those passed to the host fragment
     * index this list, not originalList.
     */
    private List<AppointmentModal> filteredList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private final PendingAppointmentFragment hostFragment;
    /**
     * Full unfiltered data; final, so only its contents change.
     */
    private final List<AppointmentModal> originalList = new ArrayList<>();

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Both lists are new ArrayLists, so later changes to the caller's list object are not seen;
     * with null items both stay empty.
     */
    public AppointmentAdapter(PendingAppointmentFragment hostFragment, List<AppointmentModal> items) {
        this.hostFragment = hostFragment;
        if (items != null) {
            originalList.addAll(items);
            this.filteredList = new ArrayList<>(items);
        }
    }
    /**
     * Any active search is dropped: filteredList becomes a full copy and stays unfiltered until
     * the filter runs again.
     */
    public void addRecord(List<AppointmentModal> newItems) {
        originalList.clear();
        if (newItems != null) originalList.addAll(newItems);
        filteredList = new ArrayList<>(originalList);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored. The model is found in originalList by appointment ID,
     * not by position, because filtered position 0 may be original index 5; with a null or
     * unmatched ID only the shown row goes, and the record comes back on the next filter.
     */
    public void removeAtFilteredPosition(int position) {
        if (position < 0 || position >= filteredList.size()) return;

        // Temel olarak modeli al
        AppointmentModal item = filteredList.get(position);

        // Adaptörün internal listesini güncelle
        filteredList.remove(position);
        notifyItemRemoved(position);

        // Ana listeden de sil
        int idx = indexOfById(originalList, item.getAppointmentID());
        if (idx != -1) {
            originalList.remove(idx);
        }
    }
    /**
     * Linear scan returning the first match, or -1 for a null ID or no match.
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
        return position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_appointment, parent, false);
        // The adapter is the click listener of every row; onClick reads the model from the view
        // tag set in bindData.
        v.setOnClickListener(this);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderData) holder).bindData(filteredList.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public void onClick(final View v) {
        if (onItemClickListener != null) {
            // Handler() uses the current thread's looper, so the click arrives about 200 ms later
            // on the main thread; the tag is read then, giving whatever item the view holds at
            // that moment.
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
            protected FilterResults performFiltering(CharSequence cs) {
                // Case-insensitive substring match: the query is trimmed and lowercased, as are
                // name, mobile and patient ID, so " 42 " matches patient ID "P1042".
                String q = (cs == null) ? "" : cs.toString().trim().toLowerCase();
                List<AppointmentModal> out = new ArrayList<>();

                // An empty query returns the whole snapshot.
                if (q.isEmpty()) {
                    out.addAll(records);
                } else {
                    for (AppointmentModal it : records) {
                        String name   = safe(it.getPatientName());
                        String mobile = safe(it.getMobile());
                        String pid    = safe(it.getPatientID());
                        if (name.contains(q) || mobile.contains(q) || pid.contains(q)) {
                            out.add(it);
                        }
                    }
                }

                FilterResults fr = new FilterResults();
                fr.values = out;
                fr.count  = out.size();
                return fr;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread; null values show an empty list.
                filteredList = (results.values == null) ? new ArrayList<>() : (List<AppointmentModal>) results.values;
                notifyDataSetChanged();
            }

            private String safe(String s) {
                return s == null ? "" : s.toLowerCase();
            }
        };
    }

    public interface OnItemClickListener {
        void onItemClick(View view, AppointmentModal item);
    }

    private class ViewHolderData extends RecyclerView.ViewHolder {
        final CustomTextView tvID, tvName, tvApprov, tvCancel, tvDate, tvQuery, tvSpecialis, tvCountry, tvStatus;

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

        private void bindData(final AppointmentModal item) {
            tvID.setText(String.format("Patient ID : %s", nullSafe(item.getPatientID())));
            tvName.setText(String.format("Index Case : %s", nullSafe(item.getPatientName())));
            tvDate.setText(String.format("Appointment Time : %s", Utils.getFormattedDateTo(nullSafe(item.getAppointmentTime()))));
            tvCountry.setText(String.format("Mobile No : %s", nullSafe(item.getMobile())));
            tvSpecialis.setText("");

            // Durum bilgisini ata
            String status = (item.getStatus() != null) ? item.getStatus() : "Pending";
            tvStatus.setText(status);

            Utils.setStatusStyle(tvStatus, status);

            itemView.setTag(item);

            tvApprov.setOnClickListener(v -> {
                // The position is read at tap time, not at bind, so it stays right after earlier
                // rows are removed; NO_POSITION means the row is leaving the list and the tap is
                // ignored.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                hostFragment.approve(item, pos);
            });

            tvCancel.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                hostFragment.cancelRequest(item, pos);
            });
        }

        private String nullSafe(String v) {
            return v == null ? "" : v;
        }
    }
}
