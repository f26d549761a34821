/*
 * Binds a list of image folders to RecyclerView rows, each showing a cover picture taken from the
 * folder's first image path, the folder's image count and its name. onCreateViewHolder inflates
 * the row and sets GIF and thumbnail options once per holder. onBindViewHolder fills the row and
 * wires touch and click listeners. A tap hands the folder and its bound position to the
 * itemClickListener inherited from BaseRecyclerAdapter.
 */
package com.allaren.hairball.business.common.imagepicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.component.imageloader.video.VideoImageUtil;
import com.allaren.hairball.model.entity.ImageFolder;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.hairball.widget.TouchVisibilityListener;
import com.allaren.hairball.widget.image.AdoreImageView;

import java.util.List;

/**
 * 文件夹适配器adapter
 */
public class FolderAdapter extends BaseRecyclerAdapter {

    /**
     * Stored as passed in, not copied, so changes the caller makes show up after a notify call; a
     * null list would fail in getItemCount.
     */
    private List<ImageFolder> folders;

    public FolderAdapter(Context context, RecyclerView recyclerView, List<ImageFolder> folders) {
        super(context, recyclerView);
        this.folders = folders;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FolderViewHolder folderHolder = (FolderViewHolder) holder;
        // Returns early on an empty list, leaving the holder's views as they were.
        if (folders.size() == 0) {
            return;
        }
        final ImageFolder folder = folders.get(position);
        List<PublishMediaBean> images = folder.getImages();

        // The cover is set only when the folder has at least one entry; otherwise a reused holder
        // keeps the image it last displayed.
        if (images != null && images.size() > 0) {
            // The video check is keyed on the first entry, while the path comes from
            // getFirstImagePath, which then goes through VideoImageUtil.getVideoThumbnailUri
            // instead of being shown raw.
            if (images.get(0).isVideo()) {
                folderHolder.firstImage.displayImage(VideoImageUtil.getVideoThumbnailUri(folder.getFirstImagePath()));
            } else {
                folderHolder.firstImage.displayImage(folder.getFirstImagePath());
            }
        }

        folderHolder.countView.setText(String.valueOf(folder.getImageNum()));
        folderHolder.nameView.setText(folder.getName());
        // Both listeners are set again on every bind because holders are reused across positions.
        folderHolder.itemView.setOnTouchListener(new TouchVisibilityListener(folderHolder.maskView));
        folderHolder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                // Reports the folder and position captured when this row was bound.
                itemClickListener.onItemClick(folder, view, position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_popwindow, parent, false);
        return new FolderViewHolder(view);
    }

    private class FolderViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView countView;
        private AdoreImageView firstImage;
        private View maskView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            maskView = itemView.findViewById(R.id.v_pop_masking);
            nameView = itemView.findViewById(R.id.tv_pop_file_name);
            countView = itemView.findViewById(R.id.tv_pop_image_count);
            firstImage = itemView.findViewById(R.id.aiv_pop_first_image);

            // Set once when the holder is created, so every later bind reuses these options.
            firstImage.getOptions()
                    .setDecodeGifImage(true)
                    .setThumbnailMode(true);
        }
    }

}
