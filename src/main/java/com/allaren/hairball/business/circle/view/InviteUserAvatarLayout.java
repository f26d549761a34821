/*
 * Shows a horizontal row of three circular invitee avatars followed by a count badge that opens
 * the invite user list. The four children are built once in the constructor with zero size, and
 * onSizeChanged later sizes them from the layout width. clearAvatars and showAvatars only update
 * the content of those fixed children, relying on indices 0 to 2 being AdoreImageView and index 3
 * being TextView. requestLevel is stored here and handed to InviteUserListActivity when the badge
 * is tapped, so setRequestLevel should be called before the badge can be clicked.
 */
package com.allaren.hairball.business.circle.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.allaren.base.AppTaskManager;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.business.circle.ui.InviteUserListActivity;
import com.allaren.hairball.model.entity.MediaBean;
import com.allaren.hairball.model.response.CircleInviteResponse;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.component.imageloader.ImageTransform;

import java.util.List;

public class InviteUserAvatarLayout extends LinearLayout
{

//============================================== 属性定义 ========================

    private int requestLevel;

    /**
     * Side length in pixels of every child, recalculated in onSizeChanged; zero until the view has
     * a size.
     */
    private int avatarSize;

    /**
     * Only used as the initial end margin of the avatar children; once the view is sized,
     * onSizeChanged replaces every child's margin with a value derived from the width.
     */
    private int avatarMargin;


//============================================== 初始化 ========================

    public InviteUserAvatarLayout(Context context)
    {
        this(context, null);
    }

    public InviteUserAvatarLayout(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public InviteUserAvatarLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Level passed to the list screen if setRequestLevel is never called.
        requestLevel = 1;
        avatarSize = 0;
        avatarMargin = 0;
        this.initChildViews();
    }

    private void initChildViews()
    {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        avatarMargin = (int) AppUtils.dpToPx(getContext(), 14f);
        // Exactly three avatar slots; clearAvatars and showAvatars treat child indices below 3 as
        // image views, so this count must stay in step with their i >= 3 checks.
        for (int i = 0; i < 3; i++)
        {
            AdoreImageView imageView = new AdoreImageView(getContext());
            imageView.getOptions().setShaper(ImageTransform.AVATAR_TRANSFORM);
            // Zero size until onSizeChanged knows the width.
            LayoutParams layoutParams = new LayoutParams(0, 0);
            layoutParams.setMargins(0, 0, avatarMargin, 0);
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundResource(R.drawable.level_invite_avatart);
            addView(imageView);
        }
        // The fourth child is the count badge; it is added after the avatars so it sits at index
        // 3.
        TextView textView = new TextView(getContext());
        LayoutParams layoutParams = new LayoutParams(0, 0);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundResource(R.drawable.level_invite_avatart);
        textView.setTextSize(12f);

        textView.setTextColor(0xFF4B4CD0);
        textView.setGravity(Gravity.CENTER);
        addView(textView);
    }

//============================================== 布局 ========================

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes, as before the first layout, are skipped so children are not given a zero
        // size.
        if (w > 0 && h > 0)
        {
            // The width is split into four children of w / 5.4 plus three gaps; for w = 540,
            // avatarSize = 100 and marginPx = (540 - 400) / 3 = 46.
            avatarSize = (int) (w / 5.4f);
            int marginPx = (w - avatarSize * 4) / 3;
            int count = getChildCount();
            for (int i = 0; i < count; ++i)
            {
                final View v = getChildAt(i);
                LayoutParams param = (LayoutParams) v.getLayoutParams();
                param.setMargins(0, 0, marginPx, 0);
                param.width = avatarSize;
                param.height = avatarSize;
                // Reassigning the params makes the new size and margin take effect on the next
                // layout.
                v.setLayoutParams(param);
            }
        }
    }

// ========================================== 显示头像 ========================

    public void clearAvatars()
    {
        int count = this.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View childView = this.getChildAt(i);
            // The count badge is reset to its placeholder background, emptied and made
            // unclickable, so taps do nothing until showAvatars runs again.
            if (i >= 3)
            {
                TextView textView = (TextView) childView;
                textView.setBackgroundResource(R.drawable.level_invite_avatart);
                textView.setText("");
                textView.setClickable(false);
            } else
            {
                AdoreImageView imageView = (AdoreImageView) childView;
                // A transparent colour clears the previously shown avatar without removing the
                // view.
                imageView.setImageResource(R.color.transparent);
            }
        }
    }

    public void showAvatars(List<CircleInviteResponse.AllUserBean.InviteUserBean> users, int totalNum)
    {
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View v = this.getChildAt(i);
            if (i >= 3)
            {
                TextView textView = (TextView) v;
                String text = "";
                // A total of 150 is shown as "150+人" and a total of 42 as "42人".
                if (totalNum > 99)
                {
                    text += (totalNum + "+");
                } else
                {
                    text += totalNum;
                }
                textView.setText(String.format("%s人", text));
                // Switches to the active badge background and enables clicks, undoing what
                // clearAvatars set.
                textView.setBackgroundResource(R.drawable.shape_invite_avatart);
                textView.setClickable(true);
                textView.setOnClickListener(clickedView ->
                {
                    UiUtils.handleClick(clickedView);
                    // Launches from whichever activity is current rather than from this view's
                    // context, passing the stored requestLevel.
                    InviteUserListActivity.start(AppTaskManager.getInstance().getCurrentActivity(), requestLevel);
                });
            } else
            {
                // When there are fewer users than slots, the remaining slots are made transparent;
                // users must not be null.
                if (users.size() > i)
                {
                    AdoreImageView imageView = (AdoreImageView) v;
                    imageView.displayImage(MediaBean.parseMediaUrl(users.get(i).getHeadUrl()), true);
                } else
                {
                    AdoreImageView imageView = (AdoreImageView) v;
                    imageView.setImageResource(R.color.transparent);
                }
            }
        }
    }


// ========================================= Get / Set ========================

    public int getRequestLevel()
    {
        return requestLevel;
    }

    public void setRequestLevel(int requestLevel)
    {
        this.requestLevel = requestLevel;
    }
}
