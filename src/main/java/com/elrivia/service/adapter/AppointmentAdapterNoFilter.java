/*
 * RecyclerView adapter for the same appointment rows without search. It shows the caller's list
 * object itself instead of a copy, and addRecord swaps in a new list and redraws every row. Each
 * row uses the adapter as its click listener with the model as view tag, and approve and cancel
 * taps reach the host fragment with the position the row had when it was bound.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.PendingAppointmentFragment;
import com.elrivia.service.modal.AppointmentModal;
import com.elrivia.service.utils.Utils;

import java.util.List;

public class AppointmentAdapterNoFilter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
    /**
     * The caller's list itself; changes made elsewhere show only after a notify call, and
     * getItemCount needs it to be non-null.
     */
    private List<AppointmentModal> appointmentList;
    private OnItemClickListener onItemClickListener;
     private PendingAppointmentFragment  hostFragment;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public AppointmentAdapterNoFilter(PendingAppointmentFragment hostFragment,List<AppointmentModal> items) {
        this.appointmentList = items;
        this.hostFragment = hostFragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_appointment, parent, false);
            v.setOnClickListener(this);
            return new ViewHolderData(v);

    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolderData mHolder = (ViewHolderData) holder;
            // bindData gets the bind-time position, which the approve and cancel handlers keep.
            AppointmentModal item = appointmentList.get(position);
            mHolder.bindData(item,position);

    }
   public  void addRecord(List<AppointmentModal> appointmentList){
        // Keeps the new reference, and notifyDataSetChanged redraws every row.
        this.appointmentList = appointmentList;
       notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return appointmentList.size();
    }
    @Override
    public void onClick(final View v) {
        // Same 200 ms delayed delivery as the filtering adapter, reading the model from the view
        // tag when the runnable runs.
        if (onItemClickListener != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemClickListener.onItemClick(v, (AppointmentModal) v.getTag());
                }
            }, 200);
        }
    }
    private class ViewHolderData extends RecyclerView.ViewHolder {


        private CustomTextView tvID, tvName, tvApprov,tvCancel,tvDate,tvQuery,tvSpecialis,tvCountry;
        private ViewHolderData(final View itemView) {
            super(itemView);

            tvID=itemView.findViewById(R.id.tvID);
            tvName=itemView.findViewById(R.id.tvName);
            tvApprov=itemView.findViewById(R.id.tvApprove);
            tvCancel=itemView.findViewById(R.id.tvCancel);
            tvDate=itemView.findViewById(R.id.tvDate);
            tvQuery=itemView.findViewById(R.id.tvQuery);
            tvSpecialis=itemView.findViewById(R.id.tvSpecialis);
            tvCountry=itemView.findViewById(R.id.tvCountry);
        }
        private void bindData(final AppointmentModal item, int position) {
            // Values are concatenated directly, so a null field shows as the text "null".
            tvID.setText("Patient ID : " + item.getPatientID());
            tvName.setText("Index Case : " + item.getPatientName());
            tvDate.setText("Appointment Time : " + Utils.getFormattedDateTo(item.getAppointmentTime()));



            itemView.setTag(item);
            tvSpecialis.setText("");
            tvCountry.setText("Mobile No : " + item.getMobile());
            tvApprov.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one captured at bind, so it is only current until rows above
                    // are added or removed without a rebind.
                    hostFragment.approve(item,position);
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hostFragment.cancelRequest(item,position);
                }
            });
        }


    }
    public interface OnItemClickListener {
        void onItemClick(View view, AppointmentModal item);
    }
}
