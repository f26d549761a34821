/*
 * Renders a poll as a vertical list: a title row kept at child index 0, with one row per option
 * below it, each row holding a check box, text, vote count and progress bar. Callers either pass a
 * ListTopBean to bindVote, which converts it into a VoteData, or pass a VoteData straight to
 * setData. setData moves the old option rows into a reuse pool, attaches enough rows for the new
 * options, and refreshViews binds each row to the option at the same position. Tapping an
 * unchecked row checks circle permissions and sends the vote through VoteApi; on a reply it
 * rebuilds the options and rebinds the rows to show results.
 */
package com.allaren.hairball.widget.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaren.hairball.R;
import com.allaren.hairball.model.entity.ListTopBean;
import com.allaren.hairball.model.entity.VoteBean;
import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import com.allaren.hairball.model.response.OpeVoteResponse;
import com.allaren.hairball.utils.StringUtil;
import com.allaren.base.util.AppUtils;
import com.allaren.hairball.utils.InputValidator;
import com.allaren.hairball.widget.check.SmoothCheckBox;

import av.Logger;

import com.allaren.hairball.data.UserSession;

import dg.VoteApi;

import com.allaren.hairball.network.listener.LoadingSubscriber;

import com.allaren.hairball.widget.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckQuestionLayout extends LinearLayout
{

    private ViewGroup titleView;
    private TextView titleText;
    private ImageView titleIcon;

    /**
     * Options hold percentages as fractions from 0 to 1; multiplying by this gives the progress
     * bar value, so 0.25 becomes 250.
     */
    public final int progressScale = 1000;
    /**
     * Poll currently bound; setData compares against it by reference and skips work when the same
     * object is passed again.
     */
    private VoteData voteData;

    /**
     * Option rows detached by recycleItems, kept with their VoteItemHolder tag so setData can
     * attach them again instead of inflating.
     */
    private ArrayList<ViewGroup> recycledItems = new ArrayList<>();
    /**
     * Text colour for the vote count of the option the user picked; textColorGray is used for
     * every other count.
     */
    private final int themeColor;
    private final int textColorGray;
    /**
     * Source of the poll's permission value and vote type, read while binding and clicking;
     * updated in place after a successful vote.
     */
    private ListTopBean listTopBean;
    /**
     * Gives the user's circle membership, which the click handler needs before it lets a
     * restricted poll be voted on.
     */
    private CircleBasicInformationBean circleInfoBean;
    private ExternalCallback externalCallback;

    public CheckQuestionLayout(Context context)
    {
        this(context, null);
    }

    public CheckQuestionLayout(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckQuestionLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        textColorGray = context.getResources().getColor(R.color.global_text_gray_dark);
        themeColor = context.getResources().getColor(R.color.theme_main_color);
        titleView = (ViewGroup) inflate(getContext(), R.layout.layout_vote_display_title, null);
        titleText = titleView.findViewById(R.id.tv_title);
        titleIcon = titleView.findViewById(R.id.iv_icon_title);
        // The title row always sits at index 0; every loop over option rows starts from 1 because
        // of this.
        addViewInLayout(titleView, 0, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public interface ExternalCallback
    {
        public void onJoinRequired();
    }


    public void setExternalCall (ExternalCallback externalCall)
    {
        this.externalCallback = externalCall;
    }

    /**
     * hasSelection sets only the answered flag, which hides the title; whether results are shown
     * comes from the poll's own vote choices.
     */
    public void bindVote(ListTopBean topBean, boolean hasSelection)
    {
        if (topBean == null) return;
        if (!topBean.isVoteType())
        {
            // Logs a fixed message and leaves the current rows unchanged when the bean is not a
            // vote post.
            Logger.log("这不是问答类型的ListTopBean");
            return;
        }
        circleInfoBean = topBean.getGroupDetail();
        VoteData voteData = new VoteData();
        voteData.setTitle(topBean.getTitle());
        // Only a starting value: setOptions below recomputes this from the options' selected flags
        // whenever options exist.
        voteData.setHasSelection(!topBean.getVoteChoice().isEmpty());
        voteData.setSourceId(topBean.getId());
        List<VoteBean> vote = topBean.getVotes();
        // Maps the bean type to a question type: 2 gives 1, 3 gives 2, anything else gives 3, so
        // this path never yields 0, the value that suppresses rows.
        voteData.setQuestionType(topBean.getType() == 2 ? 1 : (topBean.getType() == 3 ? 2 : 3));
        voteData.setAnswered(hasSelection);
        // When true, the unanswered rows show counts and bars before any vote; when false they
        // show only check boxes.
        voteData.setVotable(UserSession.isCurrentUser(topBean.getUserId()));
        ArrayList<VoteData.VoteOption> options = voteData.buildOptions(vote, topBean.getVoteChoice());
        if (options != null)
        {
            voteData.setOptions(options);
        }
        // Must be stored before setData, because refreshViews reads it to choose the title format
        // and the click handler reads its permission.
        this.listTopBean = topBean;
        setData(voteData);
    }

    public void setmCircleInfoBean(CircleBasicInformationBean circleInfoBean)
    {
        this.circleInfoBean = circleInfoBean;
    }

    @SuppressLint("DefaultLocale")
    public void setData(VoteData voteData)
    {
        // Reference comparison: passing the same object again does nothing, even if its contents
        // changed, so callers must use refreshViews-driven paths or a new object to redraw.
        if (voteData != this.voteData)
        {
            // Runs before the null check, so setData(null) clears the option rows but leaves the
            // stored voteData as it was.
            recycleItems();
            if (voteData != null)
            {
                this.voteData = voteData;
                ArrayList<VoteData.VoteOption> options = this.voteData.getOptions();
                if (this.voteData.getQuestionType() != 0 && options != null && options.size() > 0)
                {
                    int count = options.size();
                    // reuse recycled item views first, inflate the rest
                    while (recycledItems.size() > 0 && count > 0)
                    {
                        ViewGroup item = recycledItems.remove(0);
                        addViewInLayout(item, 1, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                        if(count>0){
                            count--;
                        }
                    }
                    if (count > 0)
                    {
                        // Only new rows get a holder tag here; pooled rows already carry one from
                        // when they were first inflated.
                        for (int i = 0; i < count; i++)
                        {
                            ViewGroup item = (ViewGroup) inflate(getContext(), R.layout.layout_vote_item, null);
                            item.setTag(new VoteItemHolder(item));
                            addViewInLayout(item, 1, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                        }
                    }
                }

                refreshViews(this.voteData);
            }

            // addViewInLayout and removeViewsInLayout do not request a layout themselves, so this
            // is needed for the new rows to be measured.
            requestLayout();
        }
    }

    @SuppressLint("DefaultLocale")
    private void refreshViews(VoteData voteData){
        if(voteData==null) return;
        String title = voteData.getTitle();
        // Posts of the vote check type with permission 2 get their title passed through
        // StringUtil's restricted format.
        if(listTopBean!=null&&listTopBean.isVoteCheckType()&&listTopBean.getPermission()==2){
            titleText.setText(StringUtil.formatRestrictedTitle(title));
        }else{
            titleText.setText(title);
        }

        if(voteData.answered){
            titleView.setVisibility(GONE);
        }else{
            titleView.setVisibility(VISIBLE);
            titleIcon.setVisibility(VISIBLE);
        }


        ArrayList<VoteData.VoteOption> options = voteData.getOptions();
        // Reads the question type and flags from the stored field rather than the argument; both
        // are the same object on every call shown.
        if (this.voteData.getQuestionType() != 0 && options != null && options.size() > 0)
        {
            int count=getChildCount();
            for(int i=1;i<count;i++) {
                View childView = getChildAt(i);
                Object tag = childView.getTag();
                if (tag instanceof VoteItemHolder) {
                    VoteItemHolder holder = (VoteItemHolder) tag;
                    // Rows with no matching option (index i maps to option i-1) are left unbound.
                    if (options.size()>=i) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.itemView.getLayoutParams();
                        if(layoutParams!=null){
                            // First option row gets a 7dp top gap and the rest 5dp; params are
                            // reset only on change to avoid needless relayouts.
                            int topMargin =i==1? (int) AppUtils.dpToPx(7):(int) AppUtils.dpToPx(5);
                            if(topMargin!=layoutParams.topMargin){
                                layoutParams.topMargin=topMargin;
                                holder.itemView.setLayoutParams(layoutParams);
                            }
                        }
                        RelativeLayout.LayoutParams paramsTotal= (RelativeLayout.LayoutParams) holder.voteTotal.getLayoutParams();
                        if(paramsTotal!=null){
                            // The last row gets a 2dp gap under its count, others 7dp.
                            int bottomMrgin = i==count-1? (int) AppUtils.dpToPx(2):(int) AppUtils.dpToPx(7);
                            if(bottomMrgin!=paramsTotal.bottomMargin){
                                paramsTotal.bottomMargin=bottomMrgin;
                                holder.voteTotal.setLayoutParams(paramsTotal);
                            }
                        }
                        VoteData.VoteOption option = options.get(i-1);
                        holder.voteText.setVisibility(VISIBLE);
                        holder.voteText.setText(option.getText());
                        // Votable and not yet voted: counts and bars are visible with the primary
                        // progress, and the unchecked box is enabled. Example: 1000 votes shows
                        // "999+", 12 shows 12 followed by the unit suffix.
                        if (this.voteData.votable && !this.voteData.hasSelection)
                        {
                            holder.voteTotal.setVisibility(VISIBLE);
                            holder.checkBox.setVisibility(VISIBLE);
                            holder.progressBar.setVisibility(VISIBLE);
                            holder.voteTotal.setTextColor(textColorGray);
                            if (holder.checkBox.isChecked()) holder.checkBox.setChecked(false);
                            holder.checkBox.setEnabled(true);
                            holder.progressBar.setProgress((int)(option.getPercent() * progressScale));
                            holder.progressBar.setSecondaryProgress(0);
                            int voteCount = option.getVoteCount();
                            holder.voteTotal.setText(voteCount > 999 ? "999+" : (voteCount + "票"));
                        }
                        else if(!this.voteData.votable && !this.voteData.hasSelection)
                        {
                            holder.voteTotal.setVisibility(GONE);
                            holder.progressBar.setVisibility(GONE);
                            holder.checkBox.setVisibility(VISIBLE);
                            if(holder.checkBox.isChecked())
                                holder.checkBox.setChecked(false);
                            holder.checkBox.setEnabled(true);
                        }
                        else
                        {
                            // A choice exists: every row shows its count and bar, and boxes are
                            // disabled so no second vote can start from here.
                            holder.voteTotal.setVisibility(VISIBLE);
                            holder.progressBar.setVisibility(VISIBLE);
                            int voteCount = option.getVoteCount();
                            holder.voteTotal.setText(voteCount > 999 ? "999+" : (voteCount + "票"));
                            holder.checkBox.setEnabled(false);
                            if (option.isSelected())
                            {
                                holder.voteTotal.setTextColor(themeColor);
                                holder.checkBox.setVisibility(VISIBLE);
                                // The picked option draws its share as secondary progress with
                                // primary set to 0, so it is styled apart from the others.
                                holder.progressBar.setSecondaryProgress((int)(option.getPercent() * progressScale));
                                holder.progressBar.setProgress(0);
                                if (!holder.checkBox.isChecked()) holder.checkBox.setChecked(true);
                            }
                            else
                            {
                                holder.voteTotal.setTextColor(textColorGray);
                                // INVISIBLE rather than GONE keeps the space of the box so option
                                // texts stay aligned with the picked row.
                                holder.checkBox.setVisibility(INVISIBLE);
                                holder.progressBar.setSecondaryProgress(0);
                                holder.progressBar.setProgress((int)(option.getPercent() * progressScale));
                            }
                        }

                        // Makes the whole first line of a row act as a tap on its check box.
                        holder.firstLine.setOnClickListener(v -> holder.checkBox.performClick());

                        // The listener reads the option from this tag rather than capturing it, so
                        // it always acts on the option bound in the latest refresh.
                        holder.checkBox.setTag(option);
                        holder.checkBox.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                SmoothCheckBox box = ((SmoothCheckBox) v);
                                // Taps on an already checked box, or when the network readiness
                                // check fails, do nothing.
                                if (!box.isChecked() && InputValidator.checkNetworkReady())
                                {
                                    if(circleInfoBean==null){
                                        ToastUtils.showToast("无法获取圈子操作权限!!");
                                        return;
                                    }
                                    // Permission 1 lets anyone vote; any other value requires
                                    // circle membership. Without it the external callback runs if
                                    // set, otherwise a toast shows, and the vote is not sent
                                    // either way.
                                    if(listTopBean.getPermission()!=1&& !circleInfoBean.getRoleEntity().isJoinCircle()){
                                        if(externalCallback!=null){
                                            externalCallback.onJoinRequired();
                                        }else{
                                            ToastUtils.showToast("此投票设置了权限，请先加入圈子");
                                            return;
                                        }
                                        return;
                                    }
                                    VoteData.VoteOption option = (VoteData.VoteOption) box.getTag();

                                    // Blocks a vote for an option already picked or when the poll
                                    // already has a choice; the outer voteData null case still
                                    // lets the vote through.
                                    if (option != null && !option.isSelected() && (CheckQuestionLayout.this.voteData==null||!CheckQuestionLayout.this.voteData.hasSelection()))
                                    {
                                        // Disabled while the request is pending so repeated taps
                                        // cannot send more votes; onError enables it again.
                                        v.setEnabled(false);

                                        // The vote is sent with the poll's source id and the
                                        // option index, which holds the VoteBean id rather than
                                        // the row position.
                                        VoteApi.vote(option.owner.sourceId, option.getIndex(), new LoadingSubscriber<OpeVoteResponse>(getContext(), true){
                                            @Override
                                            public void onNext(OpeVoteResponse value) {
                                                handleResponse(value);
                                            }

                                            public void handleResponse(OpeVoteResponse data) {
                                                super.onNext(data);
                                                // A reply without votes changes nothing on screen;
                                                // the box stays checked and disabled from the
                                                // optimistic toggle below.
                                                if(data.getVotes()!=null) {
                                                    if(listTopBean!=null){
                                                        listTopBean.setVotes(data.getVotes());
                                                        listTopBean.setVoteChoice(data.getVoteChoice());
                                                    }
                                                    if(CheckQuestionLayout.this.voteData!=null){
                                                        // Rebuilding and setOptions recompute totals,
                                                        // percentages and hasSelection, so the following
                                                        // refreshViews switches every row to the results
                                                        // state.
                                                        ArrayList<VoteData.VoteOption> options = CheckQuestionLayout.this.voteData.buildOptions(data.getVotes(), data.getVoteChoice());
                                                        CheckQuestionLayout.this.voteData.setOptions(options);
                                                    }
                                                    refreshViews(CheckQuestionLayout.this.voteData);
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                // Rolls back the optimistic check and lets the user
                                                // try again.
                                                if (box.isChecked()) box.setChecked(false);
                                                v.setEnabled(true);
                                            }
                                        });
                                        // Checks the box straight away, before the reply arrives;
                                        // onError reverses it.
                                        holder.checkBox.toggle();

                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Resets each option row's box, progress, texts and count colour, moves it to the pool, then
     * detaches every child after the title. Visibility and secondary progress are not reset here
     * since refreshViews sets them on reuse.
     */
    private void recycleItems(){
        final int childCount = getChildCount();
        for (int i = 1; i < childCount; i++)
        {
            View view = getChildAt(i);
            if (view instanceof ViewGroup)
            {
                Object holder = view.getTag();
                if (holder instanceof VoteItemHolder)
                {
                    VoteItemHolder vih = (VoteItemHolder) holder;
                    vih.checkBox.setChecked(false);
                    vih.progressBar.setProgress(0);
                    vih.voteText.setText("");
                    vih.voteTotal.setTextColor(textColorGray);
                    vih.voteTotal.setText("");
                    recycledItems.add((ViewGroup) view);
                }
            }
        }

        // Guard keeps the title at index 0 when there are no option rows to remove.
        if (childCount > 1) removeViewsInLayout(1, childCount - 1);
    }

    public static class VoteData
    {
        private String sourceId;
        private String title;
        /**
         * 0 means no option rows are built or bound; bindVote produces 1, 2 or 3.
         */
        private int questionType;
        private boolean answered;
        /**
         * Sum of all option vote counts, kept by setOptions and select; each option's percent
         * divides by it.
         */
        private int totalVotes;
        /**
         * True when any option is marked selected; drives the results view and blocks further
         * votes.
         */
        private boolean hasSelection;
        private boolean votable;
        private ArrayList<VoteOption> options = new ArrayList<>();
        public String getSourceId() {
            return sourceId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public boolean isVotable() {
            return votable;
        }

        public void setVotable(boolean votable) {
            this.votable = votable;
        }

        public String getTitle()
        {
            // An empty or null title is replaced by a fixed placeholder and the replacement is
            // stored, so later calls return it too.
            if (TextUtils.isEmpty(title)) title = "问答问题消失了";
            return title;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public int getQuestionType()
        {
            return questionType;
        }

        public void setQuestionType(int questionType)
        {
            this.questionType = questionType;
        }

        public boolean isAnswered()
        {
            return answered;
        }

        public void setAnswered(boolean answered)
        {
            this.answered = answered;
        }

        public int getTotalVotes()
        {
            return totalVotes;
        }

        public void setTotalVotes(int totalVotes)
        {
            this.totalVotes = totalVotes;
        }

        public ArrayList<VoteOption> getOptions()
        {
            return options;
        }

        @Nullable
        private ArrayList<VoteOption> buildOptions(List<VoteBean> beans, List<Integer> voteChoice)
        {
            ArrayList<VoteOption> options = null;
            if (beans != null && beans.size() > 0)
            {
                options = new ArrayList<>();
                for (int i = 0; i < beans.size(); i++)
                {
                    VoteOption option = new VoteOption(this);
                    VoteBean bean = beans.get(i);
                    option.setIndex(bean.getId());
                    option.setVoteCount(bean.getQuantity());
                    option.setText(bean.getText());
                    // Selection is decided by whether the bean id is in the choice list; with a
                    // null list every option stays unselected.
                    if (voteChoice != null)
                        option.setSelected(voteChoice.contains(bean.getId()));
                    options.add(option);
                }
            }
            return options;
        }

        /**
         * Accepts null, which leaves totals at 0 and hasSelection false. Example: counts 3 and 1
         * give a total of 4 and hasSelection true if either is selected.
         */
        public void setOptions(ArrayList<VoteOption> options)
        {
            this.options = options;
            this.totalVotes = 0;
            this.hasSelection = false;
            if (options != null)
            {
                for (int i = 0; i < options.size(); i++)
                {
                    VoteOption option = options.get(i);
                    this.totalVotes += option.voteCount;
                    if (!this.hasSelection && option.selected) this.hasSelection = true;
                }

                // recompute percentages against the new total
                for (int i = 0; i < options.size(); i++)
                {
                    VoteOption option = options.get(i);
                    option.setVoteCount(option.getVoteCount());
                }
            }
        }

        public boolean hasSelection()
        {
            return hasSelection;
        }

        public void setHasSelection(boolean hasSelection)
        {
            this.hasSelection = hasSelection;
        }

        public static class VoteOption
        {
            /**
             * Back reference used to read and update the poll total when this option's count or
             * selection changes.
             */
            private final VoteData owner;
            private int voteCount;
            private int index;
            private float percent;
            private boolean selected;
            private String text;

            public VoteOption(@NonNull VoteData owner)
            {
                this.owner = owner;
            }

            /**
             * Records a vote locally: raises this option's and the poll's counts, marks the poll
             * as having a choice, then recomputes every option's percent against the new total.
             */
            void select()
            {
                owner.totalVotes++;
                owner.hasSelection = true;
                voteCount += 1;
                selected = true;
                ArrayList<VoteOption> options = owner.getOptions();
                if (options != null)
                {
                    for (int i = 0; i < options.size(); i++)
                    {
                        VoteOption option = options.get(i);
                        option.setVoteCount(option.voteCount);
                    }
                }
            }

            public int getVoteCount()
            {
                return voteCount;
            }

            /**
             * Percent is count divided by the owner's current total, or 0 when either is zero or
             * less; for example 3 of 4 gives 0.75.
             */
            public void setVoteCount(int voteCount)
            {
                this.voteCount = voteCount;
                if (voteCount > 0 && owner.totalVotes > 0)
                {
                    percent = voteCount * 1f / owner.totalVotes;
                }
                else
                {
                    percent = 0f;
                }
            }

            public String getText()
            {
                return text;
            }

            public void setText(String text)
            {
                this.text = text;
            }

            public float getPercent()
            {
                return percent;
            }

            public boolean isSelected()
            {
                return selected;
            }

            public void setSelected(boolean selected)
            {
                this.selected = selected;
            }

            public int getIndex()
            {
                return index;
            }

            public void setIndex(int index)
            {
                this.index = index;
            }
        }
    }


    /**
     * Caches the child views of one option row; it is stored as the row's tag so reused rows keep
     * it across setData calls.
     */
    class VoteItemHolder
    {
        private final ViewGroup itemView;
        private final SmoothCheckBox checkBox;
        private final TextView voteText;
        private final TextView voteTotal;
        private final ProgressBar progressBar;
        /**
         * Tap area that forwards clicks to the check box, set up in refreshViews.
         */
        private final View firstLine;

        VoteItemHolder(ViewGroup itemView)
        {
            this.itemView = itemView;
            checkBox = itemView.findViewById(R.id.check_agree);
            voteText = itemView.findViewById(R.id.tv_vote_text);
            voteTotal = itemView.findViewById(R.id.tv_vote_total);
            progressBar = itemView.findViewById(R.id.pb_vote_percent);
            firstLine=itemView.findViewById(R.id.layout_first_line);
        }

    }
}
