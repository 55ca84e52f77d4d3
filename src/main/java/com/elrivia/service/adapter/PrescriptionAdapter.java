/*
 * Lists saved prescriptions, one row each. A row shows the diagnosis and, when present, a line of
 * joined medicine names and a line of joined lab test names. The list is kept by reference, and
 * the host activity is kept typed so that a tap can pass the row's prescription to its
 * on_select_click. bindData sets every text and visibility on each bind, which keeps a recycled
 * row from showing an earlier prescription's lines.
 */
package com.elrivia.service.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.modal.perscreption.MainPrescription;
import com.elrivia.service.ui.home.PrescriptionActivity;

import java.util.ArrayList;

/**
 * The doctor's saved prescriptions: diagnosis, medicine names and lab test names of each. A tap
 * opens the prescription in the wizard through the host.
 */
public class PrescriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final PrescriptionActivity mContext;
    /**
     * Kept by reference; the host must call a notify method after changing it.
     */
    private final ArrayList<MainPrescription> prescriptionList;

    public PrescriptionAdapter(PrescriptionActivity mContext, ArrayList<MainPrescription> prescriptionList) {
        this.mContext = mContext;
        this.prescriptionList = prescriptionList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.row_prescription, parent, false);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderData) holder).bindData(prescriptionList.get(position));
    }

    @Override
    public int getItemCount() {
        return prescriptionList.size();
    }

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final TextView txt_diagnosis, txt_medicines, txt_lab_test;

        private ViewHolderData(View itemView) {
            super(itemView);
            txt_diagnosis = itemView.findViewById(R.id.txt_diagnosis);
            txt_medicines = itemView.findViewById(R.id.txt_medicines);
            txt_lab_test = itemView.findViewById(R.id.txt_lab_test);
        }

        private void bindData(final MainPrescription item) {
            txt_diagnosis.setText(item.str_diagnosis);
            // The joined names are "" when the prescription has none, and the line is hidden.
            showLine(txt_medicines, "Medicines : %s", item.str_full_medicine);
            showLine(txt_lab_test, "Lab Tests : %s", item.str_full_lab_test);
            // The listener captures the item rather than a position, so the tap stays tied to this
            // prescription even if rows shift before it.
            itemView.setOnClickListener(v -> mContext.on_select_click(item));
        }

        /**
         * Either hides the view or shows the value inside the format, and both branches set
         * visibility because a recycled row may carry the other state. For example, "Crocin, Dolo"
         * gives "Medicines : Crocin, Dolo", and an empty value hides the line.
         */
        private void showLine(TextView view, String format, String value) {
            if (value.isEmpty()) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(String.format(format, value));
            }
        }
    }
}
