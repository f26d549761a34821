/*
 * Holds a vote draft for editing: a title, a growable list of option texts and a permission value,
 * all shown as rows of a single list. Row positions come from the option count: row 0 is the
 * title, the last row is the footer, and each row between maps to option index position - 1. Text
 * watchers and click listeners in the holders write edits straight back into the adapter's fields,
 * so getTitle, getVotes and getPermission always read the latest input. Edits to text and removals
 * report to a hosting PostQuestionsActivity through notifyEdited.
 */
package com.allaren.hairball.business.listtop.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.allaren.base.adapter.BaseRecyclerAdapter;
import com.allaren.hairball.R;
import com.allaren.hairball.business.listtop.ui.PostQuestionsActivity;
import com.allaren.hairball.model.entity.VoteBean;
import com.allaren.hairball.utils.helper.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 投票编辑：标题、选项（可添加、删除）和投票权限。Rows: the title input, one row per option, then a
 * footer with "add option" and the permission choice (1 everyone may vote, 2 circle members only).
 */
public class VoteAdapter extends BaseRecyclerAdapter
{
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_OPTION = 1;
    private static final int TYPE_FOOTER = 2;

    private String title;
    /**
     * Starts with two blank options, the minimum hasValidOptions asks for once filled in.
     */
    private final List<String> options = new ArrayList<>(Arrays.asList("", ""));
    /**
     * 1 is everyone; the footer's radio group switches it between 1 and 2.
     */
    private int permission = 1;

    public VoteAdapter(Context context, RecyclerView recyclerView, String title)
    {
        super(context, recyclerView);
        this.title = title;
    }

    public String getTitle()
    {
        // Trims whatever the title row last wrote, so a title of only spaces comes back empty.
        return title.trim();
    }

    public boolean hasValidOptions()
    {
        // Counts only non-blank options: ["A", "  ", "B"] gives two votes, so it is true.
        return getVotes().size() >= 2;
    }

    /**
     * Options left blank are not counted.
     */
    public List<VoteBean> getVotes()
    {
        List<VoteBean> votes = new ArrayList<>();
        for (String option : options)
        {
            // Whitespace-only options are skipped, and the kept text is trimmed before it goes
            // into the VoteBean.
            if (!TextUtils.isEmpty(option.trim()))
            {
                VoteBean bean = new VoteBean();
                bean.setText(option.trim());
                votes.add(bean);
            }
        }
        return votes;
    }

    public int getPermission()
    {
        return permission;
    }

    private void notifyEdited()
    {
        // Only a PostQuestionsActivity host hears about edits; under any other context they are
        // not reported.
        if (context instanceof PostQuestionsActivity)
        {
            ((PostQuestionsActivity) context).updateCommitState(false);
        }
    }

    @Override
    public int getItemCount()
    {
        // Adds the title and footer rows: three options give five rows.
        return options.size() + 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // With three options: position 0 is title, 4 (count - 1) is footer, and 1 to 3 are options
        // 0 to 2.
        return position == 0 ? TYPE_TITLE : (position == getItemCount() - 1 ? TYPE_FOOTER : TYPE_OPTION);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == TYPE_TITLE)
        {
            return new TitleHolder(inflater.inflate(R.layout.item_vote_title, parent, false));
        }
        else if (viewType == TYPE_OPTION)
        {
            return new OptionHolder(inflater.inflate(R.layout.item_vote_option, parent, false));
        }
        return new FooterHolder(inflater.inflate(R.layout.item_vote_footer, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof TitleHolder)
        {
            ((TitleHolder) holder).titleEdit.setText(title);
        }
        else if (holder instanceof OptionHolder)
        {
            OptionHolder optionHolder = (OptionHolder) holder;
            // The index is set before the text, so the watcher writes the rebound text to its own option.
            optionHolder.index = position - 1;
            // The hint shows the 1-based option number, which equals the position, so position 1
            // reads as option 1.
            optionHolder.optionEdit.setHint(context.getString(R.string.vote_option_hint, position));
            // setText also fires the watcher, which writes the same text back to this index and
            // calls notifyEdited.
            optionHolder.optionEdit.setText(options.get(position - 1));
        }
        else
        {
            ((FooterHolder) holder).permissionGroup.check(permission == 2 ? R.id.rb_vote_permission_member : R.id.rb_vote_permission_all);
        }
    }

    private class TitleHolder extends RecyclerView.ViewHolder
    {
        EditText titleEdit;

        TitleHolder(View itemView)
        {
            super(itemView);
            titleEdit = itemView.findViewById(R.id.et_vote_title);
            titleEdit.addTextChangedListener(new SimpleTextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Updated on every change, so getTitle needs no extra read from the view.
                    title = s.toString();
                    notifyEdited();
                }
            });
        }
    }

    private class OptionHolder extends RecyclerView.ViewHolder
    {
        EditText optionEdit;
        /**
         * Position of this row's text in options; holders are reused, so it is reset on every
         * bind.
         */
        int index;

        OptionHolder(View itemView)
        {
            super(itemView);
            optionEdit = itemView.findViewById(R.id.et_vote_option);
            optionEdit.addTextChangedListener(new SimpleTextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Writes to the index of the current binding, which is why onBindViewHolder
                    // must set index first.
                    options.set(index, s.toString());
                    notifyEdited();
                }
            });
            itemView.findViewById(R.id.tv_vote_remove).setOnClickListener(v ->
            {
                // Later options shift down by one, so the full notify rebinds every row and gives
                // each holder its new index. Nothing here keeps a minimum number of options.
                options.remove(index);
                notifyDataSetChanged();
                notifyEdited();
            });
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder
    {
        RadioGroup permissionGroup;

        FooterHolder(View itemView)
        {
            super(itemView);
            permissionGroup = itemView.findViewById(R.id.rg_vote_permission);
            // Any checked id other than the member button is stored as 1.
            permissionGroup.setOnCheckedChangeListener((group, checkedId) -> permission = checkedId == R.id.rb_vote_permission_member ? 2 : 1);
            itemView.findViewById(R.id.tv_vote_add).setOnClickListener(v ->
            {
                // A blank option goes at the end, and the full notify shows it as a new row just
                // above the footer.
                options.add("");
                notifyDataSetChanged();
            });
        }
    }
}
