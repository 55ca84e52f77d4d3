/*
 * A simpler approved-appointment adapter with no search. It shows the single list the caller gives
 * it and sends the row buttons to the host fragment. addRecord swaps in a new list reference and
 * redraws everything. Row taps reach the listener 200 ms later, with the appointment stored in the
 * row's tag.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.ApprovedAppointmentFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.List;

public class ApprovedAppointmentAdapterNoFilter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /**
     * Held by reference, not copied, and must be non-null whenever getItemCount runs.
     */
    private List<AppointmentModal> appointmentList;
    private OnItemClickListener onItemClickListener;
    private ApprovedAppointmentFragment hostFragment;


    public interface OnItemClickListener {
        void onItemClick(View view, AppointmentModal item);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public ApprovedAppointmentAdapterNoFilter(ApprovedAppointmentFragment hostFragment, List<AppointmentModal> appointmentList) {
        this.appointmentList = appointmentList;
        this.hostFragment = hostFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_appointment_approved, parent, false);
        // The adapter is the click listener for every row and reads the tapped item from the row's
        // tag.
        v.setOnClickListener(this);
        return new ViewHolderData(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default type, since every row uses the same layout.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderData) holder).bindData(appointmentList.get(position), position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }

    public void addRecord(List<AppointmentModal> appointmentList) {
        // Stores the caller's list reference and redraws all rows, with no diffing.
        this.appointmentList = appointmentList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return appointmentList.size();
    }


    @Override
    public void onClick(final View v) {
        if (onItemClickListener != null) {
            // Runs 200 ms after the tap, on the looper of the thread that received the click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemClickListener.onItemClick(v, (AppointmentModal) v.getTag());
                }
            }, 200);
        }
    }


    private class ViewHolderData extends RecyclerView.ViewHolder {
        private CustomTextView tvID;
        private CustomTextView tvName;
        private CustomTextView tvApprov;
        private CustomTextView tvCancel;
        private CustomTextView tvDate;
        private CustomTextView tvQuery;
        private CustomTextView tvSpecialis;
        private CustomTextView tvCountry;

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

        private void bindData(final AppointmentModal item, final int position) {
            // Fields are formatted as they are, so a null value prints as the text "null".
            tvID.setText(String.format("Patient ID : %s", item.getPatientID()));
            tvName.setText(String.format("Index Case : %s", item.getPatientName()));
            // The whole time string goes to Utils.getFormattedDateTo, with no trimming at "Patient
            // Age".
            tvDate.setText(String.format("Appointment Time : %s", Utils.getFormattedDateTo(item.getAppointmentTime())));

            itemView.setTag(item);
            tvSpecialis.setText("");
            tvCountry.setText(String.format("Mobile No : %s", item.getMobile()));
            // The position passed here is the one captured at bind time.
            tvApprov.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    hostFragment.approve(item, position);
                }
            });

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hostFragment.appointmentDone(item,position);
                }
            });
        }
    }

}
