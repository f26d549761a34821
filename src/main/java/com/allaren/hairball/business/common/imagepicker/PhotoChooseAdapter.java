/*
 * Shows a grid for picking photos or videos, optionally with a camera tile at adapter position 0
 * that shifts every media item by one; toDataPosition, shakeItem and addFile all apply this
 * offset. Tapping a media tile runs toggleSelect, which checks that the file exists, checks its
 * size against a limit that depends on mediaType and, when adding, checks a cap of nine that also
 * counts existingCount. It then updates selectedList and reports to itemClickListener.
 * selectedList is the shared selection state, and bindSelectState reads it on each bind so masks
 * stay right on reused holders. Rejected taps shake the tile instead of changing the selection.
 */
package com.allaren.hairball.business.common.imagepicker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.hairball.R;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.video.VideoImageUtil;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.DateUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.WrapperFlagLayout;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoChooseAdapter extends BaseRecyclerAdapter {

    /**
     * Defaults to true, so a camera tile sits at position 0 unless setShowCamera(false) is called.
     */
    private boolean showCamera = true;
    /**
     * Media already chosen elsewhere, added to selectedList.size() when toggleSelect checks the
     * nine-item cap.
     */
    private int existingCount;
    /**
     * Compared with 4 to pick the size limit and with 2 in isSelectMode.
     */
    private int mediaType;
    /**
     * With the two-argument constructor this stays null, so setMediaList must supply a list before
     * getItemCount is called.
     */
    public List<PublishMediaBean> mediaList;
    /**
     * Selection in tap order; contains and remove depend on how PublishMediaBean defines equality.
     */
    public ArrayList<PublishMediaBean> selectedList = new ArrayList<>();

    public PhotoChooseAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
    }

    public PhotoChooseAdapter(Context context, RecyclerView recyclerView, int mediaType, List<PublishMediaBean> mediaList, int existingCount) {
        // Chains to the base constructor first so the adapter is set up before the fields are
        // stored.
        this(context, recyclerView);
        this.mediaList = mediaList;
        this.existingCount = existingCount;
        this.mediaType = mediaType;
    }

    public PhotoChooseAdapter setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    /**
     * Shakes a tile only if its holder is currently laid out; off-screen or unknown items are
     * skipped. With the camera shown, data index 3 maps to adapter position 4.
     */
    public void shakeItem(PublishMediaBean mediaBean) {
        if (mediaList == null) {
            return;
        }
        int position = mediaList.indexOf(mediaBean);
        if (position < 0) {
            return;
        }
        int adapterPosition = showCamera ? position + 1 : position;
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(adapterPosition);
        if (viewHolder != null) {
            shakeView(viewHolder.itemView);
        }
    }

    /**
     * Puts the new file first in the data and marks it selected directly, not through
     * toggleSelect; the insert is reported at 1 when the camera tile keeps position 0.
     */
    public void addFile(@NonNull File path) {
        PublishMediaBean mediaBean = new PublishMediaBean(path.getAbsolutePath());
        mediaList.add(0, mediaBean);
        selectedList.add(mediaBean);
        notifyItemInserted(showCamera ? 1 : 0);
    }

    /**
     * Replaces the list reference and redraws everything; selectedList is left as it is.
     */
    public void setMediaList(List<PublishMediaBean> mediaList) {
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedList.size();
    }

    /**
     * Adds items at the front of the data, then does a full refresh rather than a range insert.
     */
    public void prependMedia(@NonNull List<PublishMediaBean> images) {
        mediaList.addAll(0, images);
        notifyDataSetChanged();
    }

    /**
     * Returns a new list, so callers can change it without touching selectedList, though the beans
     * themselves are shared.
     */
    public List<PublishMediaBean> getSelectedMedia() {
        List<PublishMediaBean> mediaBeans = new ArrayList<>();
        for (int i = 0; i < selectedList.size(); i++) {
            mediaBeans.add(selectedList.get(i));
        }
        return mediaBeans;
    }

    @Override
    public int getItemCount() {
        // For example, 10 media items with the camera shown give 11 adapter items.
        return mediaList.size() + (showCamera ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // 1048576: camera entry view type
        return showCamera && position == 0 ? 1048576 : (super.getItemViewType(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A camera tap reports a null item and position -1, so the listener can tell it apart from
        // a media tap.
        if (getItemViewType(position) == 1048576) {
            CameraViewHolder cameraViewHolder = ((CameraViewHolder) holder);
            cameraViewHolder.takePictureLayout.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(null, view, -1);
                }
            });
            cameraViewHolder.takePictureLayout.setBackgroundResource(R.color.theme_text_clickable);
            cameraViewHolder.cameraIcon.setImageResource(R.drawable.ic_chose_photo_camera);

        } else {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            // With the camera shown, adapter position 5 reads mediaList index 4.
            int dataPosition = toDataPosition(position);
            PublishMediaBean mediaBean = mediaList.get(dataPosition);
            String path = mediaBean.getOriginFilePath();

            // The GIF and video flags are set or cleared on every bind, because a reused holder
            // may still show flags from its previous item.
            if (mediaBean.isGif()) {
                photoViewHolder.flagLayout.showGifFlag();
            } else {
                photoViewHolder.flagLayout.hideGifFlag();
            }

            if (mediaBean.isVideo()) {
                photoViewHolder.flagLayout.setVideoTime(DateUtils.formatVoiceDuration(mediaBean.getDuration()));
            } else {
                photoViewHolder.flagLayout.hideVideoFlag();
            }

            photoViewHolder.image.displayImage(mediaBean.isVideo() ? VideoImageUtil.getVideoThumbnailUri(path) : path);
            bindSelectState(photoViewHolder, mediaBean);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 1048576) {
            View view = inflater.inflate(R.layout.item_chose_photo_camera, parent, false);
            holder = new CameraViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_chose_photo, parent, false);
            holder = new PhotoViewHolder(view);
        }
        return holder;
    }


    /**
     * The inverse of the +1 offset used in shakeItem and addFile.
     */
    private int toDataPosition(int position) {
        return showCamera ? position - 1 : position;
    }

    /**
     * The mask shows only when the photo is selected and isSelectMode is true; the click listener
     * is rebound each time so it toggles the photo now in this holder.
     */
    private void bindSelectState(PhotoViewHolder holder, PublishMediaBean photo) {
        ImageView maskView = holder.bgImage;
        if (selectedList.contains(photo) && isSelectMode()) {
            maskView.setVisibility(View.VISIBLE);
        } else {
            maskView.setVisibility(View.INVISIBLE);
        }
        holder.image.setOnClickListener(view -> {
            toggleSelect(photo, maskView);
        });
    }

    /**
     * The click listener in bindSelectState ignores the result; every effect comes from the
     * selectedList update, the mask, the toast, the shake and the listener callback.
     */
    private Boolean toggleSelect(PublishMediaBean photo, ImageView maskView) {
        long size = photo.getSize();
        // A size of 0 is treated as unknown: the file is checked on disk and its length is cached
        // with setSize, so later taps skip the file check.
        if (size == 0) {
            File file = new File(photo.getOriginFilePath());
            if (!file.exists() || !file.isFile()) {
                ToastUtils.showError(R.string.toast_picture_empty);
                // Shakes the view that contains the mask as error feedback.
                shakeView(((View) maskView.getParent()));
                return false;
            }
            size = file.length();
            photo.setSize(size);
        }

        // media type 4 is video: 100 MB limit, otherwise 20 MB
        if ((mediaType == 4 && size > 104857600L)
                || (mediaType != 4 && size > 20971520L)) {
            ToastUtils.showError(mediaType == 4 ? R.string.toast_post_comment_video_oversize : R.string.toast_post_comment_picture_oversize);
            shakeView(((View) maskView.getParent()));
            return false;
        }

        boolean select = !selectedList.contains(photo);
        boolean selectMode = isSelectMode();
        if (select) {
            // For example, with existingCount 3 and six already selected, 3 + 6 = 9 is at least 9,
            // so a seventh is refused; removing a selection is never capped.
            if ((existingCount + selectedList.size()) >= 9) {
                ToastUtils.showError(R.string.toast_post_content_select_photo);
                shakeView(((View) maskView.getParent()));
                return true;
            }

            selectedList.add(photo);

            // The mask is changed only in select mode, matching the rule in bindSelectState.
            if (selectMode) {
                maskView.setVisibility(View.VISIBLE);
            }
        } else {
            selectedList.remove(photo);

            if (selectMode) {
                maskView.setVisibility(View.INVISIBLE);
            }
        }

        // Runs after selectedList has changed, with a null view and the data index rather than the
        // adapter position, so the listener can read getSelectedCount right away.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(photo, null, mediaList.indexOf(photo));
        }

        return select;
    }

    private void shakeView(View view) {
        UiUtils.shake(view, AppUtils.dpToPx(3.0F));
    }

    private boolean isSelectMode() {
        return mediaType == 2;
    }

    private static class CameraViewHolder extends RecyclerView.ViewHolder {
        private ImageView cameraIcon;
        private View takePictureLayout;

        public CameraViewHolder(View itemView) {
            super(itemView);
            takePictureLayout = itemView.findViewById(R.id.ll_take_picture);
            cameraIcon = itemView.findViewById(R.id.iv_chose_photo);
        }
    }

    private static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private AdoreImageView image;
        private ImageView bgImage;
        private WrapperFlagLayout flagLayout;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            bgImage = itemView.findViewById(R.id.iv_chose_photo_bg);
            image = itemView.findViewById(R.id.aiv_chose_photo);
            image.setOptionsByName(ImageStyle.RECT);
            // Tile side is the screen width minus 6 dp, divided by three; on a 1080 px screen
            // where 6 dp is 18 px, that gives 354 px.
            int width = (int) ((UiUtils.getScreenWidth() - AppUtils.dpToPx(6.0F)) / 3.0f);
            image.getOptions()
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer).setMaxSize(width, width).setResize(width, width).setThumbnailMode(true)
                    .setResize(width, width);

            flagLayout = itemView.findViewById(R.id.fl_flag);
        }
    }
}
