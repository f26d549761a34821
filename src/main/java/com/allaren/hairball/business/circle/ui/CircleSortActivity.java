/*
 * Full-screen grid for reordering the user's circles, which arrive as a parcelable list in the
 * "data" extra. That list is shared with the adapter and reordered in place. A long press or the
 * edit button enters edit mode, which puts the adapter in delete mode and lets ItemTouchHelper
 * drag cells; each move swaps neighbours in circles. Leaving edit mode with the button, or leaving
 * the screen, posts a CircleInfoChangeEvent with the current list on RxBus. While resumed, the
 * activity listens to CircleUpdateManager and rebinds on updates. Back navigation waits for the
 * exit animation to finish.
 */
package com.allaren.hairball.business.circle.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.allaren.base.AppTaskManager;
import com.allaren.base.ui.BaseActivity;
import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.util.RxBus;
import com.allaren.base.util.StatusBarUtils;
import com.allaren.base.widget.CommonStatusView;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;
import com.allaren.hairball.base.BaseStateListActivity;
import com.allaren.hairball.business.circle.adapter.CircleSortAdapter;
import com.allaren.hairball.business.circle.manager.CircleUpdateManager;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.event.CircleInfoChangeEvent;
import com.allaren.hairball.utils.AppUtils;
import com.allaren.hairball.utils.GridSpacingDecoration;
import com.allaren.hairball.utils.UiUtils;
import com.allaren.hairball.utils.helper.NetworkMonitor;
import com.allaren.hairball.widget.blur.BlurBgView;
import com.allaren.hairball.widget.helper.FixGridLayoutManager;
import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 圈子排序
 *
 */
public class CircleSortActivity extends BaseStateListActivity implements View.OnClickListener, CircleUpdateManager.UpdateListener
{

    /**
     * List from the intent, rejected when null or empty. The same instance feeds the adapter, the
     * span lookup, the drag callback and the posted events.
     */
    private List<CircleBasicInformationBean> circles;

    private TextView circleEntryView;

    private TextView editView;

    /**
     * Header texts: a styled title for normal mode and a plain hint for edit mode, both built once
     * in initView.
     */
    private SpannableStringBuilder normalHint, editHint;

    /**
     * Created in initData. The long-press handler uses it to start a drag on the pressed cell.
     */
    private ItemTouchHelper dragHelper;

    /**
     * While true, the adapter shows delete mode and ItemTouchHelper allows long-press drags.
     */
    private boolean editMode = false;

    public static void start(BaseActivity activity, ArrayList<CircleBasicInformationBean> circles)
    {
        if (activity != null && circles != null)
        {
            // The update fetch starts before the activity opens; the activity registers as
            // listener in onResume and rebinds in onUpdated.
            CircleUpdateManager.getInstance().fetchUpdates();
            Intent intent = new Intent();
            intent.setClass(activity, CircleSortActivity.class);
            intent.putParcelableArrayListExtra("data", circles);
            activity.startActivity(intent);
            activity.animateFadeRightIn();
        }
    }

    /**
     * Left empty because the data comes only from the intent extra.
     */
    @Override
    public void fetchData()
    {

    }

    protected CircleSortAdapter getSortAdapter()
    {
        if (adapter == null)
        {
            adapter = new CircleSortAdapter(this, getRecyclerView(), circles);
            ((CircleSortAdapter) adapter).setOnItemLongClickListener((source, view, position) ->
            {
                // Entering edit mode needs a connection. In edit mode the check is skipped here.
                if (!editMode && !NetworkMonitor.getInstance().isConnected())
                {
                    ToastUtils.showError(R.string.str_net_null);
                    return false;
                }
                // Vibrates manually only when the view's own haptic feedback is disabled.
                if (!view.isHapticFeedbackEnabled())
                {
                    AppUtils.vibrate(10);
                }
                // The first long press enters edit mode, rebinds the grid and returns true to
                // consume the press. The drag starts in a post on the RecyclerView, and a null
                // holder skips it. In edit mode it returns false, leaving the drag to
                // ItemTouchHelper's own long-press handling.
                if (!editMode)
                {
                    toggleEditMode();
                    refreshAdapter();
                    recyclerView.post(() ->
                    {
                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                        if (viewHolder != null)
                        {
                            dragHelper.startDrag(viewHolder);
                        }
                    });
                    return true;
                }
                return false;
            });
        }
        return (CircleSortAdapter) adapter;
    }

    @Override
    public GridLayoutManager createLayoutManager()
    {
        // Three columns. The position equal to circles.size(), one past the last circle (e.g. 6
        // for six circles), spans all three columns and so fills a full row.
        GridLayoutManager gridLayoutManager = new FixGridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                return position == circles.size() ? 3 : 1;
            }
        });
        return gridLayoutManager;
    }

    /**
     * Pushes editMode into the adapter and rebinds every cell. toggleEditMode does not do this, so
     * callers pair the two.
     */
    public void refreshAdapter()
    {
        ((CircleSortAdapter) adapter).setDeleteMode(editMode);
        ((CircleSortAdapter) adapter).notifyDataSetChanged();
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView)
    {

    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_circle_sort;
    }

    @Override
    protected void initView(Bundle savedInstanceState)
    {
        BlurBgView blurView = findViewCached(R.id.view_blur);
        if (blurView != null)
        {
            blurView.setFallbackColor(0xDF0E0E0E);
            blurView.setOverlayColor(0x30000000);
            blurView.blurActivity(AppTaskManager.getInstance().getTopActivity(), true);
        }
        getRecyclerView().setPadding((int) AppUtils.dpToPx(20), (int) AppUtils.dpToPx(10), (int) AppUtils.dpToPx(20), (int) AppUtils.dpToPx(20));
        getRecyclerView().setClipToPadding(false);
        // The status view starts 100 dp lower; notifyFirstVisible animates it back to 0.
        getStatusView().setTranslationY(AppUtils.dpToPx(100));

        if (UiUtils.isKitKatOrLater(this))
        {
            StatusBarUtils.setTransparentStatusBar(this);
            StatusBarUtils.adjustViewForStatusBar(self, findViewById(R.id.layout_container));
        }
        circleEntryView = findViewCached(R.id.tv_circle_entry);
        editView = findViewCached(R.id.tv_edit);

        normalHint = new SpannableStringBuilder();
        // The four-character title (indices 0 to 4) is scaled by 1.25, index 4 is the space, and
        // everything from index 5 on is coloured white with alpha 0x99.
        normalHint
                .append("我的圈子")
                .append(" ")
                .append("点击进入圈子")
                .setSpan(new RelativeSizeSpan(1.25f), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        normalHint.setSpan(new ForegroundColorSpan(Color.WHITE & 0x99FFFFFF), 5, normalHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editHint = new SpannableStringBuilder("长按拖动排序，红色按钮退出圈子");
        refreshHeader();
        setClickListeners(this, R.id.btn_back, R.id.btn_edit);
    }

    private void refreshHeader()
    {
        if (editMode)
        {
            circleEntryView.setText(editHint);
            editView.setText(R.string.str_complete);
        }
        else
        {
            circleEntryView.setText(normalHint);
            editView.setText(R.string.str_edit);
        }
    }

    private void toggleEditMode()
    {
        // Only flips the mode and the header text; the cells change only once refreshAdapter is
        // called.
        editMode = !editMode;
        refreshHeader();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        dragHelper = new ItemTouchHelper(new ItemTouchHelper.Callback()
        {

            private RecyclerView.ViewHolder selectedHolder;
            private boolean pendingClear;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                // Drag is allowed in all four directions and swipe flags are 0, so no swipe is
                // triggered and onSwiped does nothing.
                int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(drag, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
            {
                // Moves the dragged item one adjacent swap at a time so each item in between
                // shifts by one. For example, from 1 to 4 the code swaps (1,2), (2,3) and (3,4),
                // leaving the dragged circle at 4 and the old items 2 to 4 at 1 to 3.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (fromPosition < toPosition)
                {
                    for (int i = fromPosition; i < toPosition; i++)
                    {
                        Collections.swap(circles, i, i + 1);
                    }
                }
                else
                {
                    for (int i = fromPosition; i > toPosition; i--)
                    {
                        Collections.swap(circles, i, i - 1);
                    }
                }
                ((CircleSortAdapter) adapter).notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                super.clearView(recyclerView, viewHolder);
                if (pendingClear)
                {
                }
            }

            @Override
            public boolean isLongPressDragEnabled()
            {
                // Consulted by ItemTouchHelper for long-press drags. Offline it shows a toast and
                // refuses; online, drag is allowed only in edit mode.
                if (!NetworkMonitor.getInstance().isConnected())
                {
                    ToastUtils.showError(R.string.str_net_null);
                    return false;
                }
                return editMode;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
            {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
            {
                super.onSelectedChanged(viewHolder, actionState);
                // A non-null holder means a drag started: it is remembered and dimmed to 0.8
                // alpha. Null means the drag ended: the remembered holder goes back to full alpha.
                if (viewHolder != null)
                {
                    selectedHolder = viewHolder;
                    pendingClear = false;
                    selectedHolder.itemView.animate().alpha(0.8f).start();
                }
                else
                {
                    if (selectedHolder != null)
                    {
                        selectedHolder.itemView.animate().alpha(1.0f).start();
                    }
                    selectedHolder = null;
                }
            }
        });
        // Attaches the callback to the inherited recyclerView; the long-press handler relies on
        // dragHelper being set here.
        dragHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected boolean isCreateAllowed()
    {
        // A null or empty list blocks creation, so later code uses circles without null checks.
        circles = getIntent().getParcelableArrayListExtra("data");
        return circles != null && !circles.isEmpty();
    }

    @Override
    public void onUpdated()
    {
        refreshAdapter();
    }

    @Override
    protected void notifyFirstVisible()
    {
        // Grid cells animate in from the bottom. Then, in a post, the root fades in, the title and
        // status view slide back to 0, and the back button scales to full size.
        super.notifyFirstVisible();

        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.grid_layout_anim_from_bottom);
        recyclerView.setLayoutAnimation(animationController);

        recyclerView.startLayoutAnimation();

        getStatusView().post(() ->
        {
            findViewCached(R.id.layout_root).animate().setInterpolator(UiUtils.linearInterpolator).alpha(1.0f).setDuration(180);
            findViewCached(R.id.layout_title).animate().setInterpolator(UiUtils.decelerate2Interpolator).setDuration(250).translationY(0);
            findViewCached(R.id.btn_back).animate().scaleY(1.0f).scaleX(1.0f);
            getStatusView().animate().setInterpolator(UiUtils.decelerate2Interpolator).translationY(0);
        });
    }

    @Override
    public void onBackPressed()
    {
        // The current order is posted before the exit animations. super.onBackPressed runs only
        // after the status view's 200 ms slide ends and a further post, so the activity closes
        // after the animation.
        RxBus.getInstance().post(new CircleInfoChangeEvent(circles, getClass().getName()));
        findViewCached(R.id.layout_root).animate().alpha(0).setInterpolator(UiUtils.linearInterpolator).setDuration(200);
        findViewCached(R.id.layout_title).animate().setInterpolator(UiUtils.accelerateInterpolator).setDuration(200).translationY(AppUtils.dpToPx(35));
        findViewCached(R.id.btn_back).animate().setInterpolator(UiUtils.accelerateInterpolator).setDuration(200).scaleY(0.0f).scaleX(0.0f);
        getStatusView().animate().setDuration(200).setInterpolator(UiUtils.accelerateInterpolator).translationY(AppUtils.dpToPx(300)).withEndAction(() -> getStatusView().post(() ->
        {
            super.onBackPressed();
            animateFadeLeftIn();
        }));
    }

    @Override
    public void onClick(View v)
    {
        // Rapid repeat taps are ignored.
        if (UiUtils.isFastClick(v))
        {
            return;
        }
        switch (v.getId())
        {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_edit:
                // Leaving edit mode publishes the order even when offline; the offline toast is
                // only a warning.
                if (editMode)
                {
                    if (!NetworkMonitor.getInstance().isConnected())
                    {
                        ToastUtils.showError(R.string.str_net_null);
                    }
                    RxBus.getInstance().post(new CircleInfoChangeEvent(circles, getClass().getName()));
                }
                toggleEditMode();
                refreshAdapter();
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The listener is held only between onResume and onPause, so updates do not rebind a
        // paused screen.
        CircleUpdateManager.getInstance().setListener(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CircleUpdateManager.getInstance().setListener(this);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration()
    {
        // Spacing for the three-column grid, 20 dp between cells.
        return new GridSpacingDecoration(3, (int) AppUtils.dpToPx(20), false, false, true);
    }

    @Override
    protected HeaderAndFooterAdapter createAdapter()
    {
        return getSortAdapter();
    }
}
