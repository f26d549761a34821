/*
 * Lays out one podium slot of a bounty ranking: a circular avatar framed by a colored ring, a rank
 * badge, a crown for first place, and a bold price above a nickname at the bottom. The rank is
 * read once from XML in the constructor and picks the sizes, margins and drawables as initViews
 * builds the child views, so it has no effect once construction ends. bindRanking then fills in
 * the avatar, name and price, and resetContent puts back placeholder text. onMeasure fixes the
 * height at 186dp, and FrameLayout gravity plus margins place every child inside that box.
 */
package com.allaren.hairball.business.dividend.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.component.imageloader.ImageStyle;
import com.allaren.hairball.component.imageloader.ImageTransform;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.NumFormatUtils;
import com.allaren.hairball.widget.image.AdoreImageView;

/**
 * 赏金排行榜中用于排版前三名的自定义view
 */
public class DividendRankingTopView extends FrameLayout {

    // 第几名
    private int rank = 1;

    // 排行榜头像
    private AdoreImageView avatarView;
    /**
     * Avatar side for first place is 70dp; smallImageSize (60dp) is used for second and third.
     * initViews sets both.
     */
    public int imageSize;
    public int smallImageSize;
    // 排行榜昵称
    private TextView nameView;

    // 赏金数量
    private TextView priceView;

    // 名次角标视图的横向和纵向margin辅助值
    private int horizontalMargin = 0;
    private int verticalMargin = 0;

    public DividendRankingTopView(@NonNull Context context) {
        this(context, null);
    }

    public DividendRankingTopView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DividendRankingTopView(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DividendRankingTopView);
            if (typedArray != null) {
                // Reads attribute index 0 of the styleable; a missing value gives 3. A view built
                // without attrs keeps the field default of 1.
                rank = typedArray.getInt(0, 3);
                typedArray.recycle();
            }
        }

        // An extra 3dp added to the badge's top and start margins in initViews.
        horizontalMargin = (int) AppUtils.dpToPx(3);
        verticalMargin = (int) AppUtils.dpToPx(3);

        initViews(context);
    }

    /**
     * Height is forced to exactly 186dp whatever the parent asks; width passes through unchanged.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) AppUtils.dpToPx(186), MeasureSpec.EXACTLY));
    }

    /**
     * 初始化排行榜前三名布局视图
     */
    private void initViews(Context context) {

        imageSize = (int) AppUtils.dpToPx(context, 70);
        smallImageSize = (int) AppUtils.dpToPx(context, 60);

        LayoutParams layoutParams;

        avatarView = new AdoreImageView(context);
        // 周围的边色视图
        if (rank == 1) {
            // The avatar ends at 50 + 70 = 120dp from the top. Second and third end at 58 + 60 =
            // 118dp, so the smaller avatars sit lower with nearly the same bottom edge.
            layoutParams = new LayoutParams(imageSize, imageSize);
            layoutParams.topMargin = (int) AppUtils.dpToPx(context, 50);
            layoutParams.bottomMargin = (int) AppUtils.dpToPx(context, 25);

            // This padding leaves a ring of the background shape visible around the round image.
            int padding = (int) AppUtils.dpToPx(context, 3.5f);
            avatarView.setPadding(padding, padding, padding, padding);

            avatarView.setBackgroundResource(R.drawable.shape_dividend_ranking_first);
        } else if (rank == 2) {
            layoutParams = new LayoutParams(smallImageSize, smallImageSize);
            layoutParams.topMargin = (int) AppUtils.dpToPx(context, 58);
            layoutParams.bottomMargin = (int) AppUtils.dpToPx(context, 25);

            int padding = (int) AppUtils.dpToPx(3);
            avatarView.setPadding(padding, padding, padding, padding);

            avatarView.setBackgroundResource(R.drawable.shape_dividend_ranking_second);
        } else {
            // Any rank other than 1 or 2 takes the third-place style.
            layoutParams = new LayoutParams(smallImageSize, smallImageSize);
            layoutParams.topMargin = (int) AppUtils.dpToPx(context, 58);
            layoutParams.bottomMargin = (int) AppUtils.dpToPx(context, 25);

            int padding = (int) AppUtils.dpToPx(3);
            avatarView.setPadding(padding, padding, padding, padding);

            avatarView.setBackgroundResource(R.drawable.shape_dividend_ranking_three);
        }

        // Centered horizontally; the top margin alone sets the avatar's vertical place.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarView.setLayoutParams(layoutParams);
        addView(avatarView, layoutParams);

        avatarView.setOptionsByName(ImageStyle.CIRCLE);
        avatarView.getOptions().setCacheProcessedImageInDisk(true).setShaper(ImageTransform.AVATAR_TRANSFORM);

        // 各自不同的角标视图
        View angel = new View(context);
        LayoutParams lp;
        if (rank == 1) {
            lp = new LayoutParams((int) AppUtils.dpToPx(context, 28), (int) AppUtils.dpToPx(context, 33));
            angel.setBackgroundResource(R.drawable.ic_dividend_ranking_first);
            // The badge spans 99dp to 132dp from the top, overlapping the lower edge of the avatar
            // at 50–120dp. With center gravity, the 23dp start margin shifts it toward the end
            // side.
            lp.topMargin = (int) AppUtils.dpToPx(context, 96) + verticalMargin;
            lp.setMarginStart((int) AppUtils.dpToPx(context, 20) + horizontalMargin);
        } else if (rank == 2) {
            lp = new LayoutParams((int) AppUtils.dpToPx(context, 20), (int) AppUtils.dpToPx(context, 24));
            angel.setBackgroundResource(R.drawable.ic_dividend_ranking_sencond);
            // The second and third badges span 103dp to 127dp, overlapping the lower edge of the
            // avatar at 58–118dp.
            lp.topMargin = (int) AppUtils.dpToPx(context, 100) + verticalMargin;
            lp.setMarginStart((int) AppUtils.dpToPx(context, 14) + horizontalMargin);
        } else {
            lp = new LayoutParams((int) AppUtils.dpToPx(context, 20), (int) AppUtils.dpToPx(context, 24));
            angel.setBackgroundResource(R.drawable.ic_dividend_ranking_three);
            lp.topMargin = (int) AppUtils.dpToPx(context, 100) + verticalMargin;
            lp.setMarginStart((int) AppUtils.dpToPx(context, 14) + horizontalMargin);
        }

        lp.gravity = Gravity.CENTER_HORIZONTAL;

        angel.setLayoutParams(lp);
        addView(angel, lp);

        if (rank == 1) {
            // 皇冠
            View top = new View(context);
            LayoutParams topLp = new LayoutParams((int) AppUtils.dpToPx(context, 23), (int) AppUtils.dpToPx(context, 15));
            topLp.gravity = Gravity.CENTER_HORIZONTAL;
            top.setBackgroundResource(R.drawable.ic_dividend_rankin_first_top);
            // The crown spans 42dp to 57dp, so it overlaps the top of the first-place avatar at
            // 50dp. It is shifted 15dp toward the end side.
            topLp.setMarginStart((int) AppUtils.dpToPx(context, 15));
            topLp.topMargin = (int) AppUtils.dpToPx(context, 42);
            addView(top, topLp);
        }

        // 赏金文字
        priceView = new TextView(context);
        // setTextSize without a unit uses sp.
        priceView.setTextSize(18);
        priceView.setTextColor(0xffffffff);
        priceView.setMaxLines(1);
        priceView.setLineSpacing(0, 1.0f);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // The price sits 28dp above the bottom and the name 13.5dp above it. Both are
        // bottom-anchored, so the name is the lower line.
        lp.bottomMargin = (int) AppUtils.dpToPx(context, 28);
        priceView.setTypeface(Typeface.DEFAULT_BOLD);
        priceView.setLayoutParams(lp);

        addView(priceView, lp);

        // 昵称文字
        nameView = new TextView(context);
        nameView.setTextSize(12);
        nameView.setTextColor(0xff484848);
        nameView.setMaxLines(1);
        nameView.setLineSpacing(0, 1.0f);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.bottomMargin = (int) AppUtils.dpToPx(context, 13.5f);
        nameView.setLayoutParams(lp);

        addView(nameView, lp);

        // 初始填充一些默认数据
        resetContent();
    }

    /**
     * 将排行榜前三名的布局视图与实际数据进行绑定
     */
    public void bindRanking(String avatarUrl, String nickName, float price) {

        // 加载头像
        if (!TextUtils.isEmpty(avatarUrl)) {
            // An empty URL skips loading, so the previously shown avatar stays.
            String dividendUrl = MediaBean.createMediaFromUrl(avatarUrl).getUrl();
            avatarView.displayImage(dividendUrl);
        }

        // 显示昵称
        if (!TextUtils.isEmpty(nickName)) {
            // 当昵称超过长度后最多取5位字符后面加..
            String show;
            // Longer names are cut to their first five chars plus two dots. A seven-character name
            // shows five characters followed by "..". Length counts UTF-16 units.
            if (nickName.length() > 5) {
                show = nickName.substring(0, 5) + "..";
            } else {
                show = nickName;
            }
            nameView.setText(show);
        } else {
            // Same placeholder that resetContent sets.
            nameView.setText("xxx");
        }

        // 显示赏金
        String priceStr = "¥ " + NumFormatUtils.formatTwoDecimals(price);
        // Span 0 to 2 covers the currency sign and the space after it, drawing them at 80% of the
        // price text size.
        SpannableString spannableString = new SpannableString(priceStr);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        priceView.setText(spannableString);
    }

    /**
     * 重置内容显示，清除旧的排行文字配置
     */
    public void resetContent() {
        // This name placeholder matches the one bindRanking uses for an empty nickname. The price
        // text set here gets no size span.
        nameView.setText("xxx");
        priceView.setText("¥ 0.00");
    }

}
