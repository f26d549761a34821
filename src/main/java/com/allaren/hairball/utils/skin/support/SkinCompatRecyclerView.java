/*
 * Adds skin support to HairBallRecyclerView: a SkinBackgroundHelper reads background attributes at
 * construction and reapplies them in applySkin, after which the adapter is told to rebind its
 * rows. Only the Context-only constructor registers the view with the activity's skin layout
 * inflater.
 */
package com.allaren.hairball.utils.skin.support;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.allaren.hairball.widget.recyclerview.HairBallRecyclerView;
import com.allaren.skin.widget.SkinBackgroundHelper;
import com.allaren.skin.widget.SkinSupportable;

public class SkinCompatRecyclerView extends HairBallRecyclerView implements SkinSupportable {

    private SkinBackgroundHelper skinHelper;

    public SkinCompatRecyclerView (Context context) {
        this(context, null);
        // Registration happens only for an AppCompatActivity context, and only after the chained
        // constructors have built the helper.
        if (context instanceof AppCompatActivity) {
            com.allaren.skin.inflater.SkinLayoutInflater skinLayoutInflater = com.allaren.skin.SkinManager.getInstance()
                    .getSkinLayoutInflater((AppCompatActivity) context);
            if (skinLayoutInflater != null) {
                skinLayoutInflater.addSkinView(this);
            }
        }
    }

    public SkinCompatRecyclerView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkinCompatRecyclerView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.skinHelper = new SkinBackgroundHelper(this);
        this.skinHelper.loadFromAttributes(attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        // The check covers a call made by the superclass constructor, which runs before skinHelper
        // is assigned.
        if (skinHelper != null) {
            skinHelper.onSetBackgroundResource(resId);
        }
    }


    @Override
    public void applySkin() {
        if (skinHelper != null) {
            skinHelper.applySkin();
        }

        // Rebinding all rows lets item views pick up the new skin; with no adapter set, nothing is
        // rebound.
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
