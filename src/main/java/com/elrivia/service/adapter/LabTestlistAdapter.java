package com.elrivia.service.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.modal.perscreption.LabTestModel;
import com.elrivia.service.ui.perscreption.TestActivity;

import java.util.ArrayList;

/**
 * Lab tests of a prescription, numbered. type 1 is the read-only review list; type 2 is the
 * editable list of TestActivity, whose rows carry a delete button. The list is kept by reference,
 * so the host's additions and removals show after it calls notifyDataSetChanged().
 */
public class LabTestlistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<LabTestModel> labTestList;
    private final Context mContext;
    private final int type;

    public LabTestlistAdapter(ArrayList<LabTestModel> labTestList, Context mContext, int type) {
        this.labTestList = labTestList;
        this.mContext = mContext;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.row_lab_test, parent, false);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderData) holder).bindData(labTestList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return labTestList.size();
    }

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final TextView txt_test_name;
        private final ImageView img_delete;

        private ViewHolderData(View itemView) {
            super(itemView);
            txt_test_name = itemView.findViewById(R.id.txt_test_name);
            img_delete = itemView.findViewById(R.id.img_delete);
        }

        private void bindData(LabTestModel item, int position) {
            // Example: the second test "CBC" shows as "2. CBC".
            txt_test_name.setText(String.format("%s. %s", position + 1, item.test_name));
            if (type == 2) {
                img_delete.setVisibility(View.VISIBLE);
                img_delete.setOnClickListener(v -> {
                    // The position is read at click time, so it is right after earlier removals.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    ((TestActivity) mContext).remove_test(pos);
                });
            } else {
                img_delete.setVisibility(View.GONE);
            }
        }
    }
}
