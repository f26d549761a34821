/*
 * Shows suggested keywords as single-line text rows inside a HeaderAndFooterAdapter. A tap is
 * reported through the inherited itemClickListener with the keyword, the row view and the
 * position. Keywords come from the list given to the constructor, which is held by reference, so
 * the caller's changes show only after the adapter is notified.
 */
package com.allaren.hairball.business.discover.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.adapter.HeaderAndFooterAdapter;
import com.allaren.base.widget.font.TextView;
import com.allaren.hairball.R;

import java.util.ArrayList;

/**
 * 功能：联想关键词列表的adapter
 */
public class KeywordSearchAdapter extends HeaderAndFooterAdapter {

    private ArrayList<String> keywords;

    public KeywordSearchAdapter(ArrayList<String> keywords, Context ctx, RecyclerView rv) {
        super(ctx, rv);
        this.keywords = keywords;
    }

    @Override
    protected RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        return createKeywordViewHolder(parent, viewType);
    }

    @Override
    protected void bindContentViewHolder(RecyclerView.ViewHolder _holder, final int position) {
        final KeywordViewHolder holder = (KeywordViewHolder) _holder;
        // The content position excludes header rows, because HeaderAndFooterAdapter passes a
        // content index to this method.
        final String keyWord = keywords.get(position);
        holder.resultText.setText(keyWord);
        // The keyword and position are captured at bind time, but itemClickListener is read at tap
        // time, so a listener set after binding still receives the tap.
        holder.itemView.setOnClickListener(view -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(keyWord, holder.itemView, position);
            }
        });
    }

    /**
     * Inflates against the parent without attaching, so the row takes its layout params from the
     * RecyclerView.
     */
    protected KeywordViewHolder createKeywordViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_discover_key_word_search, parent, false);
        return new KeywordViewHolder(view);
    }

    @Override
    public int getContentCount() {
        return keywords.size();
    }

    private static class KeywordViewHolder extends RecyclerView.ViewHolder {

        private TextView resultText;

        public KeywordViewHolder(View itemView) {
            super(itemView);
            resultText = itemView.findViewById(R.id.tv_search_result);
        }
    }
}
