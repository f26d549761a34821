/*
 * Feeds a ViewPager whose first page is either a card describing a circle or a banner image. It is
 * a card when hasCardHeader is set and index 0 holds a CircleBasicInformationBean. The untyped
 * items list mixes both kinds: setBanners rebuilds it from banner beans only, and setHeaderBean
 * puts the card bean at index 0, replacing whatever is there. With two or more items, getCount
 * reports 10000 pages and bindView folds each pager position back onto items by modulo, so swiping
 * appears to loop. createView picks the layout by view type, each holder tags its root view,
 * bindView recovers the holder through getTag, and CardScaleTransformer shrinks the pages beside
 * the centred one.
 */
package com.allaren.hairball.business.circle.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allaren.base.AppTaskManager;
import com.allaren.base.adapter.RecyclingPagerAdapter;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.util.RxBus;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.App;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.ui.AwardHistoryActivity;
import com.allaren.hairball.business.circle.ui.CircleInfoActivity;
import com.allaren.hairball.business.circle.ui.CircleInviteActivity;
import com.allaren.hairball.business.circle.ui.CircleMemberActivity;
import com.allaren.hairball.business.circle.view.MoreAvatarView;
import com.allaren.hairball.business.web.ui.WebActivity;
import com.allaren.hairball.component.imageloader.ImageLoaderConfig;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.model.entity.circle.CircleBannerBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.network.HairballApi;
import com.allaren.hairball.network.listener.LoadingSubscriber;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.toast.ToastUtils;
import com.allaren.image.state.PlaceholderDrawable;
import com.allaren.image.shape.RoundCornerTransform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Subscriber;

/**
 * 部落头部的banner
 */

public class CircleBannerAdapter extends RecyclingPagerAdapter {

    /**
     * Divides the width into page widths in the constructor, and is passed with bannerHeight to
     * each banner preview's setMaxSize.
     */
    private final int visibleCount;
    private final BaseActivity host;
    private final boolean hasCardHeader;
    private final int bannerHeight;

    /**
     * Returned by getPageWidth: singlePageWidth when getCount is 1, pageWidth otherwise. Both are
     * fixed in the constructor.
     */
    private float pageWidth;
    private float singlePageWidth;

    /**
     * Computed once when the class loads as screen width minus the left margin dimension on both
     * sides, so App.appContext must be set before this class is first used. singlePagerWidth below
     * uses the same formula.
     */
    private static final int pagerWidth = UiUtils.getScreenWidth()
            - 2 * App.appContext.getResources()
            .getDimensionPixelSize(R.dimen.circle_banner_left_margin);

    private static final int singlePagerWidth = UiUtils.getScreenWidth()
            - 2 * App.appContext.getResources()
            .getDimensionPixelSize(R.dimen.circle_banner_left_margin);

    /**
     * Holds CircleBasicInformationBean and CircleBannerItem objects side by side, and binding
     * checks each entry's type with instanceof.
     */
    private final List items = new ArrayList<>();

    public CircleBannerAdapter(BaseActivity host, ViewPager viewPager, boolean hasCardHeader, int visibleCount, int height) {
        super(viewPager);
        this.hasCardHeader = hasCardHeader;
        this.visibleCount = visibleCount;
        this.bannerHeight = height;
        this.host = host;

        // With a card header, the width is screen width less 15dp on each side, split by
        // visibleCount. On a 1080px screen at density 3 with visibleCount 1 this gives (1080 − 90)
        // / 1 = 990.
        if (hasCardHeader) {
            pageWidth = (UiUtils.getScreenWidth() - 2 * AppUtils.dpToPx(15f)) / visibleCount;
            singlePageWidth = pageWidth;
        } else {
            pageWidth = pagerWidth * 1.0f / visibleCount;
            singlePageWidth = singlePagerWidth * 1.0f / visibleCount;
        }
    }

    /**
     * Views of the circle card page. The constructor stores the holder as the root's tag so
     * bindView can find it.
     */
    private class CircleCardHolder {

        ViewGroup root;

        AdoreImageView ivAvatar;

        TextView tvName;

        private final TextView btnAddCircle;
        private final TextView tvCreateTime;
        private final TextView tvAwardTotal;
        private final TextView tvCircleCount;
        private final TextView tvCircleNotice;

        private final MoreAvatarView moreAvatarView;

        CircleCardHolder(ViewGroup root) {
            this.root = root;
            this.ivAvatar = root.findViewById(R.id.iv_avatar);
            this.tvName = root.findViewById(R.id.tv_name);
            this.tvCreateTime = root.findViewById(R.id.tv_create_time);
            this.btnAddCircle = root.findViewById(R.id.btn_add_circle);
            this.tvAwardTotal = root.findViewById(R.id.tv_award_total);
            this.tvCircleCount = root.findViewById(R.id.tv_circle_count);
            this.tvCircleNotice = root.findViewById(R.id.tv_circle_notice);
            this.moreAvatarView = root.findViewById(R.id.more_avatar_view);

            if (ivAvatar != null) {
                // The same white placeholder shows while loading and on error. The decode size
                // comes from the avatar's layout params, or 43dp per side when it has none.
                PlaceholderDrawable placeholder = new PlaceholderDrawable(R.drawable.circle_white_bg);
                ViewGroup.LayoutParams layoutParams = ivAvatar.getLayoutParams();
                int width = layoutParams == null ? (int) AppUtils.dpToPx(43f) : layoutParams.width;
                int height = layoutParams == null ? (int) AppUtils.dpToPx(43f) : layoutParams.height;
                ivAvatar.setOptionsByName(ImageStyle.CIRCLE);
                ivAvatar.getOptions().setDisplayer(ImageLoaderConfig.defaultTransformation).setDecodeGifImage(true)
                        .setMaxSize(width, height).setMaxSize(width, height)
                        .setLoadingImage(placeholder).setErrorImage(placeholder);
            }
            root.setTag(this);
        }
    }

    private class BannerItemHolder {
        private final ViewGroup root;

        private final AdoreImageView ivPreview;

        private final TextView tvTitle;

        BannerItemHolder(ViewGroup rootView) {
            this.root = rootView;
            ivPreview = root.findViewById(R.id.iv_preview);
            tvTitle = root.findViewById(R.id.tv_title);

            // Banner previews get 7dp rounded corners and show the default banner drawable while
            // loading and on failure. Processed images are also cached on disk.
            ivPreview.setOptionsByName(ImageStyle.ROUND_RECT);
            ivPreview.getOptions()
                    .setDisplayer(ImageLoaderConfig.transitionDisplayer)
                    .setShaper(new RoundCornerTransform(AppUtils.dpToPx(7f)))
                    .setErrorImage(R.drawable.ic_banner_normal)
                    .setLoadingImage(R.drawable.ic_banner_normal)
                    .setDecodeGifImage(true).setCacheProcessedImageInDisk(true)
                    .setMaxSize(visibleCount, bannerHeight)
                    .setMaxSize(visibleCount, bannerHeight);

            root.setTag(this);
        }
    }

    /**
     * Binds only when the entry is a CircleBasicInformationBean. Any other entry leaves the card
     * views as they were.
     */
    private void bindCardHolder(CircleCardHolder holder, int position) {
        Object obj = items.get(position);
        CircleBasicInformationBean bean;
        if (obj instanceof CircleBasicInformationBean) {
            bean = (CircleBasicInformationBean) obj;

            holder.moreAvatarView.setMediaList(bean.getUserHeadListMediaBean(), bean.getUserNum(), true);
            // Tapping the avatar stack opens the member list with mode 1. Tapping the card body
            // opens the circle info page from whatever activity AppTaskManager reports as current,
            // and tapping the award total opens its history.
            holder.moreAvatarView.setOnClickListener(v -> CircleMemberActivity.start(1, bean.getId(), bean.getRoleEntity(), host));

            holder.root.findViewById(R.id.layout_container)
                    .setOnClickListener(v -> CircleInfoActivity.start(AppTaskManager.getInstance().getCurrentActivity(), bean));

            holder.tvAwardTotal.setOnClickListener(v -> AwardHistoryActivity.start(host, bean));

            if (bean.getImgMediaBean() != null) {
                holder.ivAvatar.displayImage(bean.getImgMediaBean(), true);
            } else {
                holder.ivAvatar.displayResource(R.drawable.ic_avatar_comment_default);
            }

            // 格式化奖励金额, 超过1w时以w为单位显示
            String formatCount = NumFormatUtils.formatTwoDecimals(bean.getAward());
            // An integer part of five or more digits (10000 and up) is shown in units of ten
            // thousand, truncated to one decimal by integer division. For example, "123456.78" →
            // 123456 / 1000 = 123 → 123 / 10f = 12.3 → "12.3w". With no "." the index is -1 and
            // the text stays. If parsing throws, the two-decimal text is kept.
            int index = formatCount.indexOf(".");
            if (index >= 5) {
                try {
                    float result = Integer.parseInt(formatCount.substring(0, index)) / 1000 * 1f / 10;
                    formatCount = result +  "w";
                } catch (Exception ignored) {
                }
            }

            holder.tvAwardTotal.setText(formatCount);

            // 没有简介则设置为空
            if (TextUtils.isEmpty(bean.getIntro())) {
                holder.tvCircleNotice.setText("");
            } else {
                holder.tvCircleNotice.setText(bean.getIntro());
            }

            holder.tvCircleCount.setText(NumFormatUtils.formatCount(bean.getContentNum()));
            // createTimeUnix goes straight into Date(long), which takes milliseconds. It is
            // formatted as year.month.day in the device's default time zone.
            String time = new SimpleDateFormat("yyyy.MM.dd").format(new Date(bean.getCreateTimeUnix()));
            holder.tvCreateTime.setText("创建于" + time);
            holder.tvName.setText(bean.getName());

            TextView tvCount = holder.root.findViewById(R.id.tv_circle_count);
            tvCount.setText(NumFormatUtils.formatCount(bean.getContentNum()));
            // The button is shown and enabled again before updateJoinButton runs, because holders
            // are reused and the default branch there hides it for an unlisted role.
            holder.btnAddCircle.setEnabled(true);
            holder.btnAddCircle.setVisibility(View.VISIBLE);
            updateJoinButton(holder, bean);
        }
    }

    /**
     * 0.正常成员
     * 10.编辑者
     * -1.未加入，可以加入（可能会需要审核）
     * 1.审核中
     * 20.已加入
     */
    private void updateJoinButton(CircleCardHolder holder, CircleBasicInformationBean bean) {
        // The button starts disabled, and only roles -1 and 10 enable it again. Each listed role
        // sets its own text and background, replacing the look left by an earlier bind.
        holder.btnAddCircle.setEnabled(false);
        switch (bean.getRole()) {
            case -1: {
                holder.btnAddCircle.setEnabled(true);
                holder.btnAddCircle.setText("加入");
                holder.btnAddCircle.setBackgroundResource(R.drawable.selector_circle_operation);
                // The tap acts only for a logged-in user and ignores rapid repeat taps on this
                // view.
                holder.btnAddCircle.setOnClickListener(v -> {
                    if (InputValidator.checkLoggedIn()) {
                        if (!UiUtils.isFastClick(v)) {
                            joinCircle(holder, bean);
                        }
                    }
                });
            }
            break;
            case 0:
            case 20: {
                holder.btnAddCircle.setEnabled(false);
                holder.btnAddCircle.setText("已加入");
                holder.btnAddCircle.setBackgroundResource(R.drawable.selector_circle_operation);
            }
            break;
            case 1: {
                holder.btnAddCircle.setEnabled(false);
                holder.btnAddCircle.setText("审核中");
                holder.btnAddCircle.setBackgroundResource(R.drawable.selector_circle_operation);
            }
            break;
            // Role 10 shows an icon-only button with empty text, and no click listener is set
            // here.
            case 10: {
                holder.btnAddCircle.setEnabled(true);
                holder.btnAddCircle.setText("");
                holder.btnAddCircle.setBackgroundResource(R.drawable.ic_circle_card_editor);
            }
            break;
            default:
                // Any role not listed above hides the button.
                holder.btnAddCircle.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Positions past the end of items, and entries that are not CircleBannerItem (such as a card
     * bean when no card header is used), show the default drawable. They also get a no-op click
     * listener, which replaces any listener from an earlier bind.
     */
    private void bindBannerHolder(BannerItemHolder holder, int position) {
        if (holder == null) {
            return;
        }

        ViewGroup.LayoutParams ivPreviewLayoutParams = holder.ivPreview.getLayoutParams();

        // Width is singlePagerWidth for a single page and pagerWidth otherwise, and height is
        // bannerHeight. Layout params are reassigned only when they differ, since setLayoutParams
        // requests a new layout.
        if (ivPreviewLayoutParams == null) {
            ivPreviewLayoutParams = new FrameLayout.LayoutParams(getCount() == 1 ? singlePagerWidth : pagerWidth, bannerHeight);
            holder.ivPreview.setLayoutParams(ivPreviewLayoutParams);
        } else if (ivPreviewLayoutParams.width != (getCount() == 1 ? singlePagerWidth : pagerWidth) || ivPreviewLayoutParams.height != bannerHeight) {
            ivPreviewLayoutParams.width = getCount() == 1 ? singlePagerWidth : pagerWidth;
            ivPreviewLayoutParams.height = bannerHeight;
            holder.ivPreview.setLayoutParams(ivPreviewLayoutParams);
        }

        // Scale is reset because setBanners and the page transformer shrink pages, and views are
        // reused across positions.
        holder.root.setScaleX(1);
        holder.root.setScaleY(1);

        if (position >= items.size()) {
            holder.ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.ivPreview.setImageResource(R.drawable.ic_banner_normal);
            holder.ivPreview.setOnClickListener(v -> {
            });
            return;
        }

        Object obj = items.get(position);
        CircleBannerItem item;

        if (!(obj instanceof CircleBannerItem)) {
            holder.ivPreview.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.ivPreview.setImageResource(R.drawable.ic_banner_normal);
            holder.ivPreview.setOnClickListener(v -> {
            });
            return;
        }

        holder.ivPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);

        item = (CircleBannerItem) obj;

        if (item.getMedia() == null || TextUtils.isEmpty(item.getMedia().getUrl())) {
            holder.ivPreview.displayUrl("http://www");
        } else {
            holder.ivPreview.displayImage(item.getMedia(), false);
        }

        holder.ivPreview.setOnClickListener(v -> {
            // Kinds 300 and 301 open the link in a web page titled with at most the first six
            // characters of the banner title, so "Weekly rewards" becomes "Weekly". An empty link
            // does nothing, and getTitle never returns null, so length() is always defined. Kind
            // 303 opens the invite page, and any other kind shows an upgrade hint.
            if (item.getKind() == 300 || item.getKind() == 301) {
                String link = item.getLink();
                if (!TextUtils.isEmpty(link)) {
                    WebActivity.start(host, link, item.getTitle().length() > 6 ? item.getTitle().substring(0, 6) : item.getTitle());
                }
            } else if (item.getKind() == 303) {
                CircleInviteActivity.start(host);
            } else {
                ToastUtils.showToast("wow~, 升级到最新版本才能查看此内容哦");
            }
        });
    }

    private void joinCircle(CircleCardHolder holder, CircleBasicInformationBean bean) {
        // The button is disabled and relabelled as soon as the join starts.
        holder.btnAddCircle.setEnabled(false);
        holder.btnAddCircle.setText("加入中...");

        host.addSubscription(HairballApi.joinCircle(bean.getId(), new LoadingSubscriber<String>(App.appContext, true) {
            @Override
            protected void onSubscribe(Subscriber subscription) {
                super.onSubscribe(subscription);
                // Redraws the button from the bean's role, replacing the joining label set in
                // joinCircle.
                updateJoinButton(holder, bean);
            }

            @Override
            public void onNext(String s) {
                super.onNext(s);

                JSONObject jsonObject = JSON.parseObject(s);
                if (jsonObject != null) {
                    // When isAudit is 0, the role becomes 0 (a normal member in the role list
                    // above), and a CircleInfoChangeEvent with code 6, the circle id and this
                    // class name as source is posted. Any other value sets role 1, which that list
                    // calls under review. Only the bean changes here, so the button shows the new
                    // role the next time updateJoinButton runs for it.
                    int isAudit = jsonObject.getInteger("isAudit").intValue();
                    if (isAudit == 0) {
                        bean.setRole(0);
                        RxBus.getInstance().post(new CircleInfoChangeEvent(6, bean.getId(), CircleBannerAdapter.class.getName()));
                    } else {
                        bean.setRole(1);
                    }
                }
            }
        }));
    }


    @Override
    protected View createView(ViewGroup container, int position) {
        // The view type comes from the raw position passed in. getViewTypeId returns only 1 or 2,
        // so the default branch is not reached through it.
        int viewType = getViewTypeId(position);
        View view;

        switch (viewType) {
            case 1:
                // Inflated with the container for layout params but not attached. The holder
                // constructor tags the root so bindView can find the holder.
                BannerItemHolder bannerItemHolder = new BannerItemHolder((ViewGroup) LayoutInflater.from(viewPager.getContext()).inflate(R.layout.layout_circle_banner_normal, container, false));
                view = bannerItemHolder.root;
                break;
            case 2:
                CircleCardHolder cardHolder = new CircleCardHolder((ViewGroup) LayoutInflater.from(viewPager.getContext()).inflate(R.layout.layout_circle_visiting_card, container, false));
                view = cardHolder.root;
                break;
            default:
                view = new View(App.appContext);
        }
        return view;
    }

    /**
     * Returns the live list, not a copy, so changes made through it are not followed by
     * notifyDataSetChanged.
     */
    public List getItems() {
        return items;
    }

    @Override
    protected void bindView(View view, int position) {
        // Folds the virtual pager position onto items: with 3 items, position 7 binds item 1. An
        // empty list binds position 0, which bindBannerHolder shows as the default banner.
        position = items.size() == 0 ? 0 : position % items.size();

        switch (getViewTypeId(position)) {
            case 1:
                bindBannerHolder((BannerItemHolder) view.getTag(), position);
                break;
            case 2:
                bindCardHolder((CircleCardHolder) view.getTag(), position);
                break;
        }
    }

    /**
     * Index 0 is overwritten when items is non-empty, even if it holds a banner. Pass notify as
     * false to defer the refresh.
     */
    public void setHeaderBean(@NonNull CircleBasicInformationBean bean, boolean notify) {
        if (items.size() > 0) {
            items.set(0, bean);
        } else {
            items.add(bean);
        }

        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void setBanners(@NonNull List<CircleBannerBean> list) {

        // Skips the rebuild when the new list has the same size and the same ids in the same
        // order. Old ids [4, 7] and new [4, 7] reach the last index without a mismatch and return
        // without notifying. Two empty lists never enter the loop, so they still clear and notify.
        boolean isEqual = list.size() == items.size();

        int bannerBeanId;
        int itemId;

        if (isEqual) {
            for (int i = 0; i < list.size(); i++) {
                bannerBeanId = list.get(i).getId();
                itemId = ((CircleBannerItem) items.get(i)).getId();
                if (bannerBeanId != itemId) {
                    break;
                }

                if (i == list.size() - 1) {
                    return;
                }
            }
        }

        // 删除先前数据, 重新设置banner数据
        items.clear();

        CircleBannerBean bean;
        CircleBannerItem item;
        // Each banner bean is copied into a new CircleBannerItem. A card bean that sat at index 0
        // was dropped by the clear above.
        for (int i = 0; i < list.size(); i++) {
            bean = list.get(i);
            item = new CircleBannerItem();
            item.setLink(bean.getLink());
            item.setMedia(bean.getMedia());
            item.setTitle(bean.getTitle());
            item.setKind(bean.getKind());
            item.setId(bean.getId());
            items.add(item);
        }
        notifyDataSetChanged();

        // 回到第一页, 并缩小下一页
        if (!items.isEmpty()) {
            // Jumps to page 0 without animation and pre-shrinks page 1 to 0.93 × 0.7, the scale
            // CardScaleTransformer gives a page at position 1, so it matches before any scroll
            // happens.
            viewPager.setCurrentItem(0, false);

            if (items.size() > 1) {
                View nextView = getPositionView(1);

                if (nextView != null) {
                    nextView.setScaleY(0.7f);
                    nextView.setScaleX(0.93f);
                }
            }
        }
    }

    @Override
    protected int getViewTypeId(int position) {
        // Type 2 (card) is returned only for position 0 with a card header and a non-empty list.
        // Everything else, including the empty case, is type 1 (banner).
        return (items.size() > 0 && hasCardHeader && position == 0) ? 2 : 1;
    }

    @Override
    protected void onViewDestroyed(View view, int position) {

    }

    @Override
    protected void onViewDeactivated(View view, int position) {

    }

    @Override
    public int getCount() {
        // A single page for zero or one item, otherwise 10000 virtual pages that bindView maps
        // back onto items.
        return items == null || items.isEmpty() || items.size() == 1 ? 1 : 10000;
    }

    @Override
    public float getPageWidth(int position) {
        return getCount() == 1 ? singlePageWidth : pageWidth;
    }

    /**
     * 缩放效果
     */
    public static class CardScaleTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Pages more than one page width from the centre, and NaN positions, are left at their
            // current scale.
            if (!(position >= -1 && position <= 1)) {
                return;
            }
            //设置缩放比例
            float scaleX = 1f;
            // Default vertical scale for side pages, so only the centred page gets full height.
            float scaleY = 0.7f;
            if (position == -1) {
                scaleX = 0.85f;
            } else if (position == 1) {
                scaleX = 0.93f;
            } else if (position == 0) {
                scaleY = 1f;
            } else if (position < 1 && position > 0) {
                // Scaling is linear between the centre and the right side, where 0.06999999 is the
                // gap from 1 down to 0.93. At position 0.5 this gives scaleX 0.93 + 0.035 = 0.965
                // and scaleY 0.7 + 0.15 = 0.85.
                scaleX = 0.93f + (0.06999999f - 0.06999999f * position);
                scaleY = 0.7f + (0.3f - 0.3f * position);
            } else {
                // Left side (-1 < position < 0): 0.14999998 is the gap from 1 down to 0.85, so at
                // -0.5 scaleX is 0.925 and scaleY 0.85. Left neighbours end up narrower than right
                // ones.
                scaleX = 0.85f + (0.14999998f - 0.14999998f * Math.abs(position));
                scaleY = 0.7f + (0.3f - Math.abs(position) * 0.3f);
            }

            page.setScaleX(scaleX);
            page.setScaleY(scaleY);
        }

    }
}
