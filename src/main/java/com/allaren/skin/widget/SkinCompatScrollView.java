/*
 * Scroll view whose background follows the current skin. A SkinBackgroundHelper reads the
 * background attributes at construction, is told about each setBackgroundResource call, and
 * re-applies the background when applySkin runs.
 */
package com.allaren.skin.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SkinCompatScrollView extends ScrollView implements SkinSupportable
{
	
	private SkinBackgroundHelper skinHelper;
	
	public SkinCompatScrollView(Context context)
	{
		this(context, null);
	}
	
	public SkinCompatScrollView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public SkinCompatScrollView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		skinHelper = new SkinBackgroundHelper(this);
		skinHelper.loadFromAttributes(attrs, defStyleAttr);
	}
	
	@Override
	public void setBackgroundResource(@DrawableRes int resId)
	{
		super.setBackgroundResource(resId);
		
		// skinHelper is assigned only after the super constructor returns, so any call reaching
		// this override before then sees it null.
		if (skinHelper != null)
		{
			skinHelper.onSetBackgroundResource(resId);
		}
	}
	
	@Override
	public void applySkin()
	{
		if (skinHelper != null)
		{
			skinHelper.applySkin();
		}
	}
}
