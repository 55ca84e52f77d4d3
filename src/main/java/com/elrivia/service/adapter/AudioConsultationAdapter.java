package com.elrivia.service.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.AudioConsultationFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Completed appointments with search. Unlike the other appointment adapters it keeps the host's
 * list itself (no copy): with no search text the rows are that list, so the host's clear() and
 * remove() plus a notify call change what is shown. A search shows a new list of the matches.
 */
public class AudioConsultationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private final AudioConsultationFragment hostFragment;
    private List<AppointmentModal> originalList;
    private List<AppointmentModal> filteredList;

    public AudioConsultationAdapter(AudioConsultationFragment hostFragment, List<AppointmentModal> items, String user_id) {
        this.hostFragment = hostFragment;
        this.originalList = items;
        this.filteredList = items;
    }

    /**
     * Shows the given list as it is and drops any search.
     */
    public void addRecord(List<AppointmentModal> newItems) {
        originalList = newItems;
        filteredList = newItems;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_appointment_completed, parent, false);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderData) holder).bindData(filteredList.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence cs) {
                // Trimmed, case-insensitive substring match on name, mobile or patient ID. A blank
                // query gives back the host's list itself.
                String q = (cs == null) ? "" : cs.toString().trim().toLowerCase();
                List<AppointmentModal> out;
                if (q.isEmpty()) {
                    out = originalList;
                } else {
                    out = new ArrayList<>();
                    for (AppointmentModal it : originalList) {
                        if (safe(it.getPatientName()).contains(q) || safe(it.getMobile()).contains(q) || safe(it.getPatientID()).contains(q)) {
                            out.add(it);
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
                filteredList = (List<AppointmentModal>) results.values;
                notifyDataSetChanged();
            }

            private String safe(String s) {
                return s == null ? "" : s.toLowerCase();
            }
        };
    }

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final CustomTextView tvID, tvName, tvDate, tvCountry, tvStatus, tvDone;

        private ViewHolderData(View itemView) {
            super(itemView);
            tvID = itemView.findViewById(R.id.tvID);
            tvName = itemView.findViewById(R.id.tvName);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvCountry = itemView.findViewById(R.id.tvCountry);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDone = itemView.findViewById(R.id.tvCancel);
        }

        private void bindData(final AppointmentModal item) {
            tvID.setText(String.format("Patient ID : %s", nullSafe(item.getPatientID())));
            tvName.setText(String.format("Index Case : %s", nullSafe(item.getPatientName())));

            // As on the approved list, only the part before "Patient Age" is the time.
            String apt_time = nullSafe(item.getAppointmentTime());
            int index = apt_time.indexOf("Patient Age");
            if (index != -1) {
                apt_time = apt_time.substring(0, index).trim();
            }
            tvDate.setText(String.format("Appointment Time : %s", Utils.getDate(apt_time)));
            tvCountry.setText(String.format("Mobile No : %s", nullSafe(item.getMobile())));

            String status = item.getStatus() != null ? item.getStatus() : "Completed";
            tvStatus.setText(status);
            Utils.setStatusStyle(tvStatus, status);

            tvDone.setOnClickListener(v -> {
                // The position is read at click time; NO_POSITION means the row is going away.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                hostFragment.appointmentDone(item, pos);
            });
        }

        private String nullSafe(String v) {
            return v == null ? "" : v;
        }
    }
}
