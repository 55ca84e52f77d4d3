/*
 * Shows pending-prescription appointments from a list it holds by reference, one row each, with no
 * search. Binding writes patient ID, name, appointment time and mobile, stores the item in the row
 * tag, and wires the approve and report views to the host fragment's prescribe and viewReport with
 * the position captured at bind time. Taps on the row itself reach an optional listener 200 ms
 * later through that tag.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.PendingPrescriptionFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.List;

public class PendingPrescriptionAdapterNoFilter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private PendingPrescriptionFragment hostFragment;
    private OnItemClickListener onItemClickListener;
    /**
     * Kept as given, not copied; addRecord replaces the reference and redraws all rows.
     */
    private List<AppointmentModal> appointmentList;

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    public PendingPrescriptionAdapterNoFilter(PendingPrescriptionFragment hostFragment, List<AppointmentModal> appointmentList) {
        this.appointmentList = appointmentList;
        this.hostFragment = hostFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_prescription_pending, parent, false);
        v.setOnClickListener(this);
        return new ViewHolderData(v);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1, int position) {
        final ViewHolderData holder = ((ViewHolderData) holder1);
        final AppointmentModal item = appointmentList.get(position);
        holder.bindData(item, position);
    }


    public void addRecord(List<AppointmentModal> appointmentList) {
        this.appointmentList = appointmentList;
        notifyDataSetChanged();
    }


    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder1) {
    }


    @Override
    public int getItemCount() {
        return appointmentList.size();
    }


    private class ViewHolderData extends RecyclerView.ViewHolder {
        private CustomTextView tvName, tvDate, tvQuery, tvSpecialis, tvApprov, tvCancel, tvCountry, tvID;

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


        /**
         * The button listeners carry this bind-time position until the holder is bound again.
         */
        private void bindData(final AppointmentModal item, final int position) {
            // Values go into String.format unchecked, so a null field prints as the text "null".
            tvID.setText(String.format("Patient ID : %s", item.getPatientID()));
            tvName.setText(String.format("Index Case : %s", item.getPatientName()));
            tvDate.setText(String.format("Appointment Time : %s", Utils.getFormattedDateTo(item.getAppointmentTime())));
            itemView.setTag(item);
            tvSpecialis.setText("");
            tvCountry.setText(String.format("Mobile No : %s", item.getMobile()));
            tvApprov.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hostFragment.prescribe(item, position);
                }
            });

            // Only a null or empty report hides the button; whitespace-only text still counts as a
            // report.
            if (item.getReport() != null && !item.getReport().equalsIgnoreCase("")) {
                tvCancel.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space so the row layout does not shift.
                tvCancel.setVisibility(View.INVISIBLE);
            }

            // Set on every bind so the listener refers to the item just bound, not one from before
            // the holder was recycled.
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hostFragment.viewReport(item, position);
                }
            });

        }
    }

    /**
     * Posts through a Handler on the tapping thread, so the listener runs 200 ms after the tap
     * with the row's tagged item.
     */
    @Override
    public void onClick(final View v) {
        if (onItemClickListener != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemClickListener.onItemClick(v, (AppointmentModal) v.getTag());
                }
            }, 200);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, AppointmentModal viewModel);
    }

}
