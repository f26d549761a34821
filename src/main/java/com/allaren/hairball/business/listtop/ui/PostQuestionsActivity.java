/*
 * Lets the user write a question post or a vote post and returns it to the caller as a
 * PostContentEntity under the "data" extra. The visibility of voteLayout holds the current mode;
 * switchVoteMode flips it and builds the vote adapter the first time vote mode is shown.
 * updateCommitState checks the input and colours the commit button. buildPostContent runs that
 * check again with toasts and then packages the post. isContentEmpty decides whether leaving needs
 * a confirmation dialog. A picked photo arrives through onActivityResult and is kept, together
 * with circleId, across recreation.
 */
package com.allaren.hairball.business.listtop.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.util.StatusBarUtils;

import com.allaren.base.widget.font.EditText;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.SampleActivity;
import com.allaren.hairball.business.common.ui.PictureActivity;
import com.allaren.hairball.model.entity.VoteBean;
import com.allaren.hairball.model.request.PostContentEntity;
import com.allaren.hairball.model.request.PublishMediaBean;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.widget.image.AdoreImageView;
import com.allaren.hairball.widget.layout.WrapperFlagLayout;
import com.allaren.hairball.widget.recyclerview.FullyLinearLayoutManager;

import com.allaren.base.widget.recycler.decoration.DividerDecoration;

import com.allaren.hairball.business.listtop.detail.VoteAdapter;

import com.allaren.hairball.utils.helper.KeyboardVisibilityWatcher;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;

import com.allaren.hairball.widget.dialog.ConfirmDialog;

import com.allaren.hairball.widget.filter.LengthLimitInputFilter;

import com.allaren.hairball.widget.toast.ToastUtils;

import com.allaren.base.util.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PostQuestionsActivity extends SampleActivity implements View.OnClickListener, KeyboardVisibilityWatcher.KeyboardListener
{
    /**
     * Character cap enforced by the input filter, also used as the right-hand number of the
     * counter.
     */
    public final static int MAX_LENGTH = 300;

    private View hideSoftButton, layoutSoft;
    private TextView commitButton, voteButton;
    private ViewGroup voteLayout;
    private WrapperFlagLayout flagLayout;
    private View deletePhotoButton;
    private AdoreImageView photoView;
    private EditText contentEdit;
    private TextView countText;
    private RecyclerView voteList;

    private VoteAdapter voteAdapter;

    @ColorInt
    private int themeColor, unclickableColor;
    /**
     * The picked image, or null when none is picked. It is saved in instance state under "data".
     */
    private PublishMediaBean photo;

    private boolean voteModeDefault = true;
    /**
     * Stays 0 unless a non-zero "circle_id" extra or saved value is given; it is copied into the
     * entity as its group id.
     */
    private int circleId;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_post_questions;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initView(Bundle savedInstanceState)
    {
        super.initView(savedInstanceState);

        if (UiUtils.supportsTranslucentStatusBar(this))
        {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_title_bar));
        }

        if (getIntent().getIntExtra("circle_id", 0) != 0)
        {
            this.circleId = getIntent().getIntExtra("circle_id", 0);
        }

        themeColor = self.getResources().getColor(R.color.theme_main_color);
        unclickableColor = self.getResources().getColor(R.color.theme_text_unclickable);
        // Registers this activity for all six clickable ids; onClick dispatches them by id.
        setClickListeners(this, R.id.iv_hide_soft, R.id.iv_back, R.id.tv_commit, R.id.btn_vote, R.id.iv_post_photo, R.id.iv_delete_photo);

        commitButton = findViewCached(R.id.tv_commit);
        hideSoftButton = findViewCached(R.id.iv_hide_soft);
        voteLayout = findViewCached(R.id.layout_edit_vote);
        voteButton = findViewCached(R.id.btn_vote);
        flagLayout = findViewCached(R.id.fl_flag);
        photoView = findViewCached(R.id.iv_post_photo);
        deletePhotoButton = findViewCached(R.id.iv_delete_photo);
        contentEdit = findViewCached(R.id.et_content);
        countText = findViewCached(R.id.tv_count);
        voteList = findViewCached(R.id.rv_vote);

        // The counter starts at "0/300" before any text is entered.
        countText.setText(String.format(Locale.getDefault(), "%d/%d", 0, MAX_LENGTH));
        layoutSoft = findViewCached(R.id.layout_soft);

        // The filter caps input at MAX_LENGTH, and its listener rewrites the counter with the
        // length the filter reports.
        contentEdit.addFilter(new LengthLimitInputFilter(MAX_LENGTH).setListener(length -> countText.setText(String.format(Locale.getDefault(), "%d/%d", (int) length, MAX_LENGTH))));
        contentEdit.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                super.onTextChanged(s, start, before, count);
                // Every edit re-checks the commit state without a toast, so the button colour
                // follows the text as it is typed.
                updateCommitState(false);
            }
        });

        // 内容可滚动时阻止父布局拦截触摸事件
        contentEdit.setOnTouchListener((v, event) ->
        {
            // The parent is blocked from taking the touch only while the text can scroll, and is
            // released on ACTION_UP. Returning false lets the EditText still handle the touch
            // itself.
            if (contentEdit.canScrollVertically(1) || contentEdit.canScrollVertically(-1))
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }

            return false;
        });

        String content = getIntent().getStringExtra("data");
        if (!TextUtils.isEmpty(content))
        {
            // Prefilled text is trimmed, and setting it fires the text watcher, so the commit
            // colour matches the prefill.
            contentEdit.setText(content.trim());
        }

    }

    @Override
    protected void notifyFirstVisible()
    {
        super.notifyFirstVisible();
        contentEdit.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // photo may be null, in which case nothing is shown on restore.
        outState.putParcelable("data", photo);
        outState.putInt("circle_id", circleId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        photo = savedInstanceState.getParcelable("data");
        circleId = savedInstanceState.getInt("circle_id");

        // The preview is restored only when there is a photo with a non-empty cache path.
        if (photo != null && !TextUtils.isEmpty(photo.getCacheFilePath()))
        {
            showPhoto(photo);
        }
    }

    /**
     * Returns whether the post can be committed and sets the commit colour to match. One trailing
     * question mark, ASCII or full-width, is not counted, and at least 3 characters must remain.
     * For example, "abc?" counts as 3 and passes, while "ab?" counts as 2 and fails. In vote mode
     * the adapter must also report valid options. With notice true, a toast names the first rule
     * that failed.
     */
    public boolean updateCommitState(boolean notice)
    {
        boolean hasContent = false;
        boolean isVoteMode = voteLayout.getVisibility() == View.VISIBLE;
        // In vote mode the title comes from voteAdapter, which switchVoteMode creates when it
        // first shows the vote layout.
        String content = isVoteMode ? voteAdapter.getTitle() : contentEdit.getText().toString().trim();
        int realLength = content.length();

        if (realLength > 0)
        {
            char[] chars = content.toCharArray(); // 检查最后一位字符是否为 英文或中文的问号，并忽略
            String endChar = "" + chars[chars.length - 1];
            if ("?".equals(endChar) || "？".equals(endChar))
            {
                realLength--;
            }
        }

        if (realLength >= 3)
        {
            hasContent = true;
        }

        if (!hasContent)
        {
            // The colour is compared before setting it so that unchanged state does no redundant
            // work.
            if (commitButton.getCurrentTextColor() != unclickableColor)
            {
                commitButton.setTextColor(unclickableColor);
            }

            if (notice)
            {
                ToastUtils.showToast("请输入一个完整的问题");
            }
        }
        else if (isVoteMode)
        {
            if (!voteAdapter.hasValidOptions())
            {
                hasContent = false;

                if (notice)
                {
                    ToastUtils.showToast("投票至少需要两个选项");
                }
            }
        }

        if (hasContent)
        {
            if (commitButton.getCurrentTextColor() != themeColor)
            {
                commitButton.setTextColor(themeColor);
            }
        }
        else if (commitButton.getCurrentTextColor() != unclickableColor)
        {
            commitButton.setTextColor(unclickableColor);
        }

        return hasContent;
    }

    private boolean isVoteMode()
    {
        return voteLayout.getVisibility() == View.VISIBLE;
    }

    @Nullable
    private PostContentEntity buildPostContent()
    {
        PostContentEntity entity = null;

        // Passing true makes a failed check explain itself to the user before null is returned.
        if (updateCommitState(true))
        {
            boolean isVoteMode = isVoteMode();
            String title = isVoteMode ? voteAdapter.getTitle() : contentEdit.getText().toString().trim();
            entity = new PostContentEntity();
            entity.setTitle(title);
            entity.setGroupId(circleId);

            if (isVoteMode) // 投票模式
            {
                entity.setType(3);

                List<VoteBean> votes = voteAdapter.getVotes();
                // Each option is compared with every option, itself included. The count therefore
                // reaches 2 only when another option has exactly the same text. For example,
                // options A, B, A stop at the first option with a toast and return null.
                for (int i = 0; i < votes.size(); i++)
                {
                    VoteBean myVote = votes.get(i);
                    int count = 0;
                    for (int j = 0; j < votes.size(); j++)
                    {
                        if (votes.get(j).getText().equals(myVote.getText()))
                        {
                            count++;
                            if (count >= 2)
                            {
                                ToastUtils.showToast("选项内容不能相同");
                                return null;
                            }
                        }
                    }
                }

                entity.setVotes(votes);
                entity.setPermission(voteAdapter.getPermission());
            }
            else // 提问模式
            {
                entity.setType(2);
                if (photo != null && !TextUtils.isEmpty(photo.getCacheFilePath()))
                {
                    ArrayList<PublishMediaBean> imgs = new ArrayList<>();
                    imgs.add(photo);
                    entity.setImgs(imgs);
                }
            }

            // Titles longer than one character get one ASCII question mark at the end. A
            // full-width mark is replaced, an ASCII mark is kept, and otherwise one is added:
            // "abc" becomes "abc?" and "abc？" becomes "abc?".
            String oldValue = entity.getTitle().trim();
            try
            {
                if (oldValue.length() > 1)
                {
                    char[] chars = oldValue.toCharArray();
                    String endChar = "" + chars[chars.length - 1];
                    if ("？".equals(endChar))
                    {
                        oldValue = oldValue.substring(0, oldValue.length() - 1) + "?";
                    }
                    else if (!"?".equals(endChar))
                    {
                        oldValue += "?";
                    }

                    entity.setTitle(oldValue);
                }
            }
            catch (Exception e)
            {
                // A failure here is reported, not thrown, and the entity is still returned with
                // its title as set before this step.
                ErrorReporter.report(e);
            }
        }

        return entity;
    }

    /**
     * Returns true only when the title or text is empty and nothing else was added: no vote
     * options in vote mode, or no photo in text mode. The text is not trimmed here, so whitespace
     * alone counts as content.
     */
    private boolean isContentEmpty()
    {
        boolean result = false;

        if (TextUtils.isEmpty(isVoteMode() ? voteAdapter.getTitle() : contentEdit.getText().toString()))
        {
            if (isVoteMode())
            {
                result = voteAdapter.getVotes().size() <= 0;
            }
            else
            {
                result = photo == null || TextUtils.isEmpty(photo.getCacheFilePath());
            }
        }

        return result;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_hide_soft:
                UiUtils.hideSoftInput(v);
                break;

            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.tv_commit:
                PostContentEntity entity = buildPostContent();
                // A null entity means validation failed and a toast was shown, so the screen stays
                // open.
                if (entity != null)
                {
                    // The launching intent is reused as the result, with the entity added under
                    // "data".
                    Intent intent = getIntent();
                    intent.putExtra("data", entity);
                    setResult(RESULT_OK, intent);
                    finish();
                    animateFadeLeftIn();
                }
                break;

            case R.id.btn_vote:
                toggleVote();
                break;

            case R.id.iv_post_photo:
                UiUtils.hideSoftInput(contentEdit);
                // Request code 2 is the one onActivityResult accepts.
                PictureActivity.startSingleChoice(this, 2);
                break;

            case R.id.iv_delete_photo:
                // Clearing the field is what makes buildPostContent and isContentEmpty treat the
                // post as having no photo. INVISIBLE keeps the button's layout space.
                photo = null;
                photoView.displayImage("");
                v.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void toggleVote()
    {
        switchVoteMode();
    }

    private void switchVoteMode()
    {
        // Entering vote mode hides the keyboard, the photo area and the vote button, and collapses
        // layoutSoft to 1 pixel.
        if (voteLayout.getVisibility() != View.VISIBLE)
        {
            UiUtils.hideSoftInput(contentEdit);
            voteLayout.setVisibility(View.VISIBLE);
            flagLayout.setVisibility(View.GONE);
            voteButton.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = layoutSoft.getLayoutParams();
            if (params != null)
            {
                params.height = 1;
                layoutSoft.setLayoutParams(params);
            }

            // The adapter is built once, seeded with the current question text as its title; later
            // switches into vote mode reuse it.
            if (voteList.getAdapter() == null || voteAdapter == null)
            {
                FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(this, RecyclerView.VERTICAL, false);
                voteList.setLayoutManager(layoutManager);
                voteList.setHasFixedSize(true);
                voteList.setNestedScrollingEnabled(false);
                voteList.addItemDecoration(new DividerDecoration.Builder(this).setMargin(0).setSize(0).build());

                voteAdapter = new VoteAdapter(self, voteList, contentEdit.getText().toString().trim());
                voteList.setAdapter(voteAdapter);
            }

            // Tapping the vote area hides the keyboard.
            voteLayout.setOnClickListener(UiUtils::hideSoftInput);
        }
        else
        {
            voteLayout.setVisibility(View.GONE);
            flagLayout.setVisibility(View.VISIBLE);
            voteButton.setText("发起投票");
            ViewGroup.LayoutParams params = layoutSoft.getLayoutParams();
            if (params != null)
            {
                // Leaving vote mode restores layoutSoft to 41dp converted to pixels.
                params.height = (int) AppUtils.dpToPx(41.0F);
                layoutSoft.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Unsaved input asks for confirmation; only the confirm action leaves, and cancelling
        // keeps the screen.
        if (!isContentEmpty())
        {
            new ConfirmDialog(this).setMessage("已编辑内容将丢失，确认离开？").setConfirmText("离开").setCancelText("取消").setConfirmCallback(() ->
            {
                super.onBackPressed();
                animateFadeLeftIn();
                return true;
            }).show();
        }
        else
        {
            super.onBackPressed();
            animateFadeLeftIn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 2 is handled; anything else is ignored.
        if (resultCode == RESULT_OK && requestCode == 2)
        {
            PublishMediaBean bean = data.getParcelableExtra("imageUrl");
            // A result without an "imageUrl" bean shows a toast and leaves the current photo as it
            // was.
            if (bean == null)
            {
                ToastUtils.showToast(R.string.toast_picture_select_fail);
                return;
            }

            showPhoto(bean);
            photo = bean;
        }
    }

    /** Shows the picked photo's preview, its GIF flag and the delete button. */
    private void showPhoto(PublishMediaBean bean)
    {
        if (bean.isGif())
        {
            flagLayout.showGifFlag();
        }
        else
        {
            flagLayout.hideGifFlag();
        }

        deletePhotoButton.setVisibility(View.VISIBLE);
        photoView.displayImage(bean.getCacheFilePath());
    }

    @Override
    public void onKeyboardShown(int keyboardHeight)
    {
        View view = findViewCached(R.id.layout_root);
        // Bottom padding equal to the keyboard height keeps the content above the keyboard; it is
        // reset to 0 when the keyboard hides.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), keyboardHeight);

        if (!isVoteMode())
        {
            // The hide-keyboard button fades in only in text mode.
            hideSoftButton.setVisibility(View.VISIBLE);
            hideSoftButton.animate().alpha(1).withLayer();
        }
    }

    @Override
    public void onKeyboardHidden()
    {
        View view = findViewCached(R.id.layout_root);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);

        if (!isVoteMode())
        {
            // The button is only made transparent here, not hidden, so its visibility stays
            // VISIBLE.
            hideSoftButton.setAlpha(0);
        }
    }
}
