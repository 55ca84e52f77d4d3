/*
 * Binds a list of medicines into numbered, read-only review rows. The adapter keeps the caller's
 * list by reference and reads it on every bind, so whoever owns the list must call a notify method
 * after changing it. bindData builds each row from four things: the medicine name, its form (with
 * the syrup quantity when there is one), its detail text, and a dose line joining dose,
 * instruction, day count and day unit.
 */
package com.elrivia.service.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.modal.perscreption.MedicineDetailsModel;

import java.util.ArrayList;

/**
 * The read-only medicine list of the prescription review: one numbered row a medicine with its
 * form, composition, dose, food instruction and duration.
 */
public class MedicineReviewlistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself, not a copy; its size is the row count.
     */
    private final ArrayList<MedicineDetailsModel> medicineList;

    public MedicineReviewlistAdapter(ArrayList<MedicineDetailsModel> medicineList) {
        this.medicineList = medicineList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_medicine_review, parent, false);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderData) holder).bindData(medicineList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return medicineList.size();
    }

    /**
     * Static, so it holds no adapter reference; the row position comes in as an argument from
     * onBindViewHolder.
     */
    private static class ViewHolderData extends RecyclerView.ViewHolder {
        private final TextView txt_medicine_name, txt_medicine_detail, txt_medicine_dose;

        private ViewHolderData(View itemView) {
            super(itemView);
            txt_medicine_name = itemView.findViewById(R.id.txt_medicine_name);
            txt_medicine_detail = itemView.findViewById(R.id.txt_medicine_detail);
            txt_medicine_dose = itemView.findViewById(R.id.txt_medicine_dose);
        }

        private void bindData(MedicineDetailsModel item, int position) {
            // A medicine saved without a form counts as a tablet, as in the medicine dialog.
            String form = item.med_issyrup == null ? "Tab" : item.med_issyrup;
            // The quantity is added only when present. For example, form "Syrup" with value "10
            // ml" gives "Syrup 10 ml", while a null or empty value leaves "Syrup".
            if (item.med_syrpvalue != null && !item.med_syrpvalue.isEmpty()) {
                form = form + " " + item.med_syrpvalue;
            }
            // Positions are zero-based, so the first row reads e.g. "1. Paracetamol (Tab)".
            txt_medicine_name.setText(String.format("%s. %s (%s)", position + 1, item.med_name, form));
            txt_medicine_detail.setText(item.med_detail);
            // Example: dose "Twice a Day", instruction "After Food", 5 and "Days" give "Twice a
            // Day | After Food | 5 Days".
            txt_medicine_dose.setText(String.format("%s | %s | %s %s", item.med_dos, item.med_instruction, item.med_noofdays, item.med_daytype));
        }
    }
}
