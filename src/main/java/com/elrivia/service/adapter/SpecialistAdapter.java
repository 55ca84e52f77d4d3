/*
 * Shows specialities as ticked or unticked rows and lets the user toggle them. The selection lives
 * on each SpecialityModal, not in the adapter. bindData restores the tick from isSelected, and a
 * tap writes the new state back to the item before updating the box. The optional listener is then
 * told of each toggle, and addRecord replaces the list and redraws every row.
 */
package com.elrivia.service.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrivia.service.R;
import com.elrivia.service.modal.login.SpecialityModal;

import java.util.ArrayList;
import java.util.List;

/**
 * Speciality picker rows: a title and a tick. A tap flips the row's tick and then tells the
 * listener, which keeps the chosen ids and names.
 */
public class SpecialistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    /**
     * Not final so that addRecord can point it at a new list; the list is never copied.
     */
    private List<SpecialityModal> specialityList;
    /**
     * May stay null; taps still toggle the item when no listener is set.
     */
    private OnItemClickListener onItemClickListener;

    public SpecialistAdapter(Context mContext, ArrayList<SpecialityModal> specialityList) {
        this.mContext = mContext;
        this.specialityList = specialityList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Swaps in the new list reference and redraws every row.
     */
    public void addRecord(List<SpecialityModal> specialityList) {
        this.specialityList = specialityList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.row_speciality, parent, false);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderData) holder).bindData(specialityList.get(position));
    }

    @Override
    public int getItemCount() {
        return specialityList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, SpecialityModal item);
    }

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final TextView txt_title;
        private final CheckBox cb_speciality;

        private ViewHolderData(View itemView) {
            super(itemView);
            txt_title = itemView.findViewById(R.id.txt_title);
            cb_speciality = itemView.findViewById(R.id.cb_speciality);
        }

        private void bindData(final SpecialityModal item) {
            txt_title.setText(item.getTitle());
            // Set on every bind because a recycled row reuses a checkbox last set for another
            // speciality.
            cb_speciality.setChecked(item.isSelected());
            // The tick is not clickable itself, so the whole row is the one toggle.
            itemView.setOnClickListener(v -> {
                // The item is flipped first so the box and the listener both see the new state.
                // For example, an unselected row becomes selected before onItemClick runs.
                item.setSelected(!item.isSelected());
                cb_speciality.setChecked(item.isSelected());
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, item);
                }
            });
        }
    }
}
