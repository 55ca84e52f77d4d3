/*
 * Shows completed appointments in the same row layout as the searchable variant, but without any
 * filtering. The adapter displays the caller's list object directly, and addRecord swaps in a new
 * list and redraws everything. Row taps reach the OnItemClickListener 200 ms later with the record
 * from the view tag. The prescription and report buttons call the host fragment with the position
 * the row had when it was bound.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.CompletedPrescriptionFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.List;

public class CompletedPrescriptionAdapterNoFilter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Held by reference, not copied, so edits the caller makes to this list show only after a
     * notify call; it must be non-null whenever the RecyclerView asks for getItemCount.
     */
    private List<AppointmentModal> appointmentList;
    private OnItemClickListener onItemClickListener;
    private CompletedPrescriptionFragment hostFragment;

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public CompletedPrescriptionAdapterNoFilter(CompletedPrescriptionFragment hostFragment, List<AppointmentModal> appointmentList) {
        this.appointmentList = appointmentList;
        this.hostFragment = hostFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_prescription_completed, viewGroup, false);
        // Every row shares this adapter as its click listener; onClick recovers the record from
        // the view tag set in bindData.
        view.setOnClickListener(this);
        return new ViewHolderData(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row gets the default view type, which is what lets onBindViewHolder cast to
        // ViewHolderData.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ViewHolderData holderData = (ViewHolderData) holder;
        AppointmentModal data = appointmentList.get(position);
        holderData.bindData(data, position);
    }


    public void addRecord(List<AppointmentModal> appointmentList) {
        // Replaces the list outright, so positions handed out earlier may no longer refer to the
        // same records.
        this.appointmentList = appointmentList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return appointmentList.size();
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
    }

    @Override
    public void onClick(final View view) {
        if (onItemClickListener != null) {
            final Handler handler = new Handler();
            // The Handler posts to the looper of the thread that handled the tap, and the tag is
            // read when the runnable fires 200 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemClickListener.onItemClick(view, (AppointmentModal) view.getTag());
                }
            }, 200);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, AppointmentModal item);
    }

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private CustomTextView tvID, tvName,tvApprov,tvCancel,
                tvDate, tvQuery, tvSpecialis, tvCountry;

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
        }

        private void bindData(final AppointmentModal appointmentModal, final int position) {

            // The fields go into String.format without a null check, so a missing value appears as
            // the text null.
            tvID.setText(String.format("Patient ID : %s", appointmentModal.getPatientID()));
            tvName.setText(String.format("Index Case : %s", appointmentModal.getPatientName()));
            tvDate.setText(String.format("Appointment Time : %s", Utils.getFormattedDateTo(appointmentModal.getAppointmentTime())));
            itemView.setTag(appointmentModal);
            tvSpecialis.setText("");
            tvCountry.setText(String.format("Mobile No : %s", appointmentModal.getMobile()));

            // Shown only for a non-empty prescription, and INVISIBLE keeps its space. The click
            // listener is attached in both cases, but an invisible view receives no taps.
            if (appointmentModal.getPrescription() != null && !appointmentModal.getPrescription().equalsIgnoreCase("")) {
                tvApprov.setVisibility(View.VISIBLE);
            } else {
                tvApprov.setVisibility(View.INVISIBLE);
            }
            tvApprov.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the value captured when the row was bound, not re-read at click
                    // time.
                    hostFragment.prescribe(appointmentModal,position);

                }
            });

            // The report button uses the same visibility rule and passes the bind-time position to
            // viewReport.
            if (appointmentModal.getReport() != null && !appointmentModal.getReport().equalsIgnoreCase("")) {
                tvCancel.setVisibility(View.VISIBLE);
            } else {
                tvCancel.setVisibility(View.INVISIBLE);
            }
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   hostFragment.viewReport(appointmentModal,position);

                }
            });
        }

    }


}
