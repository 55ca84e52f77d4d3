/*
 * Lists appointment records as payment rows showing patient ID, patient name, a visit date built
 * by Utils.getDate from the appointment time, and a second labelled line that also shows the
 * patient ID. The adapter shows the caller's list object itself, and addRecord swaps in a new list
 * and redraws all rows. Tapping a row reaches the OnItemClickListener 200 ms later with the record
 * stored in the view tag.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.Payment2Fragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.List;

public class Payment2Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * Held by reference, not copied; it must be non-null whenever getItemCount is called, and
     * caller edits show only after a notify call.
     */
    private List<AppointmentModal> appointmentList;
    private OnItemClickListener onItemClickListener;
    private Payment2Fragment hostFragment;

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public Payment2Adapter(Payment2Fragment hostFragment, List<AppointmentModal> appointmentList) {
        this.appointmentList = appointmentList;
        this.hostFragment = hostFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_payment2, viewGroup, false);
        // This adapter is the click listener for every row and finds the row's record through the
        // tag set in bindData.
        view.setOnClickListener(this);
        return new ViewHolderData(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the default view type is used, which keeps the ViewHolderData cast in
        // onBindViewHolder valid.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ViewHolderData holderData = (ViewHolderData) holder;
        AppointmentModal data = appointmentList.get(position);
        holderData.bindData(data, position);
    }


    public void addRecord(List<AppointmentModal> appointmentList) {
        // Replaces the list wholesale and rebinds every row.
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
            // Posted to the looper of the thread that handled the tap; the tag is read when the
            // runnable fires 200 ms later.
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

            // The values are formatted without a null check, so a missing field appears as the
            // text null.
            tvID.setText(String.format("Patient ID : %s", appointmentModal.getPatientID()));
            tvName.setText(String.format("Patient Name : %s", appointmentModal.getPatientName()));
            // Uses Utils.getDate rather than the formatter used by the appointment adapters for
            // the same appointment time.
            tvDate.setText(String.format("Visit Date : %s", Utils.getDate(appointmentModal.getAppointmentTime())));
            // The tag is set on every bind so that a recycled row gives onClick the record it
            // currently shows.
            itemView.setTag(appointmentModal);
            tvSpecialis.setText("");
            // The Nikshay ID line is filled from getPatientID, the same value shown on the Patient
            // ID line.
            tvCountry.setText(String.format("Nikshay ID : %s", appointmentModal.getPatientID()));


            tvApprov.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

    }


}
