/*
 * Builds the views for one activity's layout inflation and keeps track of the skinnable ones. Each
 * tag is offered to the creators in list order, and the first non-null view wins; on an
 * AppCompatActivity a tag no creator claims goes to the AppCompat delegate. Any resulting view
 * that is SkinSupportable is held only by weak reference, so applySkin can reskin the live ones
 * without keeping the inflated views alive.
 */
package com.allaren.skin.inflater;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.allaren.skin.widget.SkinSupportable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The factory installed on one activity's LayoutInflater: layout tags go to the skin view creators
 * first, then to AppCompat's view inflater; skinnable views are kept so the skin can be applied to
 * them.
 */
public class SkinLayoutInflater implements LayoutInflater.Factory2 {

    private final Activity activity;
    private final List<SkinViewCreator> creators;
    private final List<WeakReference<SkinSupportable>> skinViews = new ArrayList<>();

    public SkinLayoutInflater(Activity activity, List<SkinViewCreator> creators) {
        this.activity = activity;
        this.creators = creators;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = null;
        // An earlier creator shadows later ones for the same tag; with an empty list every tag
        // goes straight to the delegate.
        for (SkinViewCreator creator : creators) {
            view = creator.createView(context, name, attrs);
            if (view != null) {
                break;
            }
        }
        // Outside AppCompat an unclaimed tag returns null, and LayoutInflater then creates the
        // view itself.
        if (view == null && activity instanceof AppCompatActivity) {
            view = ((AppCompatActivity) activity).getDelegate().createView(parent, name, context, attrs);
        }
        if (view instanceof SkinSupportable) {
            addSkinView((SkinSupportable) view);
        }
        return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The older Factory signature has no parent, so it reuses the same path with a null
        // parent.
        return onCreateView(null, name, context, attrs);
    }

    public void addSkinView(SkinSupportable view) {
        skinViews.add(new WeakReference<>(view));
    }

    public void applySkin() {
        // Loops over a copy because cleared references are removed from skinViews during the loop;
        // e.g. with three refs where the second view was collected, the first and third are
        // reskinned and the second ref is dropped.
        for (WeakReference<SkinSupportable> ref : new ArrayList<>(skinViews)) {
            SkinSupportable view = ref.get();
            if (view != null) {
                view.applySkin();
            } else {
                skinViews.remove(ref);
            }
        }
    }
}
