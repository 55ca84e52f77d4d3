/*
 * Shows pending consultations as one inflated row each and reports taps on a row to an optional
 * listener. The fragment passes the list in the constructor, and addRecord later swaps in a new
 * list and redraws every row. Each bind writes the patient summary, description, creation date,
 * speciality, country and payment status, then stores the Consultation in the row's tag. The
 * shared onClick reads that tag back and hands the listener the consultation's Speciality after a
 * 200 ms delay.
 */
package com.elrivia.service.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.customecomponent.CustomTextView;
import com.elrivia.service.fragment.PendingAppointmentFragment;
import com.elrivia.service.modal.order.Consultation;
import com.elrivia.service.modal.order.Speciality;
import com.elrivia.service.utils.Utils;

import java.util.List;

/**
 * The adapter itself is the click listener for every row view, so one onClick serves all rows and
 * tells them apart only by the view's tag.
 */
public class PendingFeatureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private PendingAppointmentFragment hostFragment;
    private OnItemClickListener onItemClickListener;
    /**
     * Kept by reference, not copied, so getItemCount and binding read whatever list the caller
     * last passed.
     */
    private List<Consultation> consultationList;

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    public PendingFeatureAdapter(PendingAppointmentFragment hostFragment, List<Consultation> consultationList) {
        this.consultationList = consultationList;
        this.hostFragment = hostFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_paitientlistfeatured, parent, false);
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
        final Consultation consultation = consultationList.get(position);
        holder.bindData(consultation, position);
    }


    /**
     * Replaces the list reference wholesale and redraws all rows; no per-item change events are
     * sent.
     */
    public void addRecord(List<Consultation> consultationList) {
        this.consultationList = consultationList;
        notifyDataSetChanged();
    }


    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder1) {
    }


    @Override
    public int getItemCount() {
        return consultationList.size();
    }


    private class ViewHolderData extends RecyclerView.ViewHolder {
        private CustomTextView tvName, tvDate, tvQuery, tvSpecialis, tvApprov, tvCancel, tvCountry, tvStatus;


        private ViewHolderData(View itemView) {
            super(itemView);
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
         * Gender, speciality, patient and phone are dereferenced without checks, so each must be
         * non-null.
         */
        private void bindData(final Consultation consultation, final int position) {
            String gender;
            // Any gender value other than "0" (case-insensitive) shows as female.
            if (consultation.getGender().equalsIgnoreCase("0")) {
                gender = "male";
            } else {
                gender = "female";
            }
            // For name A, gender "0" and age 34 this reads "Request from : A (male ,34)".
            tvName.setText(String.format("Request from : %s", consultation.getPatientName()) + "" + " (" + gender + " ," + consultation.getPatientAge() + ")");
            tvQuery.setText(String.format("%s", consultation.getDescription()));
            tvDate.setText(String.format("%s", Utils.getFormattedDateTo(consultation.getCreatedAt())));
            // onClick reads this tag back, so it is set on every bind to keep a recycled row
            // pointing at its current consultation.
            itemView.setTag(consultation);
            tvSpecialis.setText(consultation.getSpeciality().getTitle());

            // Only phone numbers with the "+91" prefix count as India; any other value gets the
            // other-country label.
            if (consultation.getPatient().getPhone().startsWith("+91")) {
                tvCountry.setText("(From: India)");
            } else {
                tvCountry.setText("(From: Other country)");
            }


            String status = consultation.getPaymentStatus();
            tvStatus.setText(status);
            Utils.setStatusStyle(tvStatus, status);


            tvApprov.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }
    }

    /**
     * The Handler made here posts to the thread that handled the tap, so the listener runs there
     * 200 ms later; taps before a listener is set are dropped.
     */
    @Override
    public void onClick(final View v) {
        if (onItemClickListener != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemClickListener.onItemClick(v, ((Consultation) v.getTag()).getSpeciality());
                }
            }, 200);


        }
    }

    /**
     * The callback gets the tapped row view and the consultation's speciality, not the
     * consultation itself.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, Speciality viewModel);
    }

}
