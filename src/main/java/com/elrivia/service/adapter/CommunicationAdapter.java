package com.elrivia.service.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elrivia.service.R;
import com.elrivia.service.fragment.CommunicationFragment;
import com.elrivia.service.modal.CommunicationModal;
import com.elrivia.service.modal.order.Speciality;

import java.util.List;

/**
 * Communication resources (PDFs and video links): heading, kind and thumbnail. A tap on the row
 * opens the resource through the host; PDFs also get a download button. The list is kept by
 * reference, and addRecord swaps in the one it is given.
 */
public class CommunicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final CommunicationFragment hostFragment;
    private List<CommunicationModal> resourceList;

    public CommunicationAdapter(CommunicationFragment hostFragment, List<CommunicationModal> resourceList) {
        this.hostFragment = hostFragment;
        this.resourceList = resourceList;
    }

    /**
     * The host passes the same list object it refills, so the reference is swapped, never cleared
     * and refilled, and every row is redrawn.
     */
    public void addRecord(List<CommunicationModal> resourceList) {
        this.resourceList = resourceList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_communication, parent, false);
        return new ViewHolderData(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderData) holder).bindData(resourceList.get(position));
    }

    @Override
    public int getItemCount() {
        return resourceList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Speciality speciality);
    }

    private class ViewHolderData extends RecyclerView.ViewHolder {
        private final ImageView img_thumbnail;
        private final TextView txt_heading, txt_type, txt_download;

        private ViewHolderData(View itemView) {
            super(itemView);
            img_thumbnail = itemView.findViewById(R.id.img_thumbnail);
            txt_heading = itemView.findViewById(R.id.txt_heading);
            txt_type = itemView.findViewById(R.id.txt_type);
            txt_download = itemView.findViewById(R.id.txt_download);
        }

        private void bindData(final CommunicationModal item) {
            txt_heading.setText(item.getHeading());
            boolean isPdf = item.getType().equalsIgnoreCase("pdf");
            txt_type.setText(isPdf ? "PDF" : "Video");

            // Rows without a thumbnail show none.
            if (item.getThubnail().isEmpty()) {
                img_thumbnail.setVisibility(View.GONE);
            } else {
                img_thumbnail.setVisibility(View.VISIBLE);
                Glide.with(img_thumbnail.getContext()).load(item.getThubnail()).centerCrop().into(img_thumbnail);
            }

            itemView.setOnClickListener(v -> {
                // The position is read at click time; NO_POSITION means the row is going away.
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                hostFragment.approve(item, pos);
            });

            if (isPdf) {
                txt_download.setVisibility(View.VISIBLE);
                txt_download.setOnClickListener(v -> hostFragment.downloadPdf(item));
            } else {
                txt_download.setVisibility(View.GONE);
            }
        }
    }
}
