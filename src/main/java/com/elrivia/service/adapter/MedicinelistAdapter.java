package com.elrivia.service.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.modal.perscreption.MedicineDetailsModel;
import com.elrivia.service.ui.perscreption.MedicineActivity;

import java.util.ArrayList;

/**
 * The editable medicine list of MedicineActivity. Edit opens the host's medicine dialog for the
 * row and delete removes it. The list is kept by reference, so the host's changes show after it
 * calls notifyDataSetChanged().
 */
public class MedicinelistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final MedicineActivity mContext;
    private final ArrayList<MedicineDetailsModel> medicineList;

    public MedicinelistAdapter(MedicineActivity mContext, ArrayList<MedicineDetailsModel> medicineList) {
        this.mContext = mContext;
        this.medicineList = medicineList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.row_medicine, parent, false);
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

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final TextView txt_medicine_name, txt_medicine_detail, txt_medicine_dose;
        private final ImageView img_edit, img_delete;

        private ViewHolderData(View itemView) {
            super(itemView);
            txt_medicine_name = itemView.findViewById(R.id.txt_medicine_name);
            txt_medicine_detail = itemView.findViewById(R.id.txt_medicine_detail);
            txt_medicine_dose = itemView.findViewById(R.id.txt_medicine_dose);
            img_edit = itemView.findViewById(R.id.img_edit);
            img_delete = itemView.findViewById(R.id.img_delete);
        }

        private void bindData(MedicineDetailsModel item, int position) {
            // Example: "1. Paracetamol (Tab)", "Paracetamol 500 mg",
            // "Twice a Day | After Food | 5 Days".
            txt_medicine_name.setText(String.format("%s. %s (%s)", position + 1, item.med_name, medicineForm(item)));
            txt_medicine_detail.setText(item.med_detail);
            txt_medicine_dose.setText(String.format("%s | %s | %s %s", item.med_dos, item.med_instruction, item.med_noofdays, item.med_daytype));

            // Positions are read at click time, so they are right after earlier removals.
            img_edit.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                mContext.add_medicine(pos);
            });
            img_delete.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                mContext.remove_medicine(pos);
            });
        }
    }

    /**
     * The form with its syrup quantity when there is one, e.g. "Syrup 10 ml". A medicine saved
     * without a form counts as a tablet, as in the medicine dialog.
     */
    private static String medicineForm(MedicineDetailsModel item) {
        String form = item.med_issyrup == null ? "Tab" : item.med_issyrup;
        if (item.med_syrpvalue != null && !item.med_syrpvalue.isEmpty()) {
            form = form + " " + item.med_syrpvalue;
        }
        return form;
    }
}
