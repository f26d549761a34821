/*
 * Activity base that shows fragments built by the subclass in the layout's ViewPager and tracks
 * the current page. After the base setup, finishDuplicates finds the pager and attaches a
 * PageAdapter, which delegates count, creation, ids, positions and titles to the overridable
 * hooks. When the primary page changes, the adapter's setPrimaryItem updates currentPage and calls
 * onPageSelected. currentPage then gets first refusal on back presses and narrows getBounds.
 */
package com.allaren.hairball.base;

import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.allaren.base.Identifiable;
import com.allaren.base.ui.BaseFragment;
import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.R;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.utils.helper.SafePagerAdapter;

public abstract class HairballPagerActivity<PresenterType extends Identifiable> extends HairballBaseActivity<PresenterType>
{

	private ViewPager viewPager;

	/**
	 * Page the pager last made primary; null before the first page is set and after onDestroy.
	 */
	@Nullable
	private BaseFragment currentPage;

	private PageAdapter pagerAdapter;

	protected abstract int getPageCount();

	protected abstract BaseFragment createPage(int position);

	/**
	 * The adapter uses this as each page's id; by default it is the position.
	 */
	protected long getItemId(int position)
	{
		return position;
	}

	/**
	 * POSITION_UNCHANGED keeps existing pages in place after notifyDataSetChanged; return
	 * POSITION_NONE from an override to have a page removed and rebuilt.
	 */
	protected int getItemPosition(BaseFragment page)
	{
		return PagerAdapter.POSITION_UNCHANGED;
	}

	protected CharSequence getPageTitle(int position)
	{
		return null;
	}

	/**
	 * Called after every adapter instantiateItem, with the fragment that call returned.
	 */
	protected void onPageInstantiated(BaseFragment page, int position)
	{
	}

	protected void onPageSelected(int position, BaseFragment page)
	{
	}

	@Override
	protected void finishDuplicates(Bundle savedInstanceState)
	{
		super.finishDuplicates(savedInstanceState);
		viewPager = findViewById(R.id.view_pager);
		// Without a view_pager view, an illegal state is only reported, and viewPager and
		// pagerAdapter stay null.
		if (viewPager == null)
		{
			ErrorReporter.reportIllegalState("要使用BasePagerFragment，必须在布局里面增加id为‘view_pager’的ViewPager");
		}
		else
		{
			pagerAdapter = new PageAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
		}
	}

	public final ViewPager getViewPager()
	{
		return viewPager;
	}

	public final PageAdapter getPagerAdapter()
	{
		return pagerAdapter;
	}

	@Override
	protected void notifyFirstVisible()
	{
		super.notifyFirstVisible();
	}

	@Nullable
	public BaseFragment getCurrentPage()
	{
		return currentPage;
	}

	@Override
	public void onBackPressed()
	{
		// the current page may consume the back press
		if (currentPage == null || !currentPage.handleBackPressed())
		{
			super.onBackPressed();
		}
	}

	@Override
	public RectF getBounds()
	{
		RectF rectF = super.getBounds();
		BaseFragment currentPage = getCurrentPage();
		// The page narrows the activity area only if it provides bounds and they are not null. For
		// example, an activity area with top 120 and a page area with top 300 give top 300. If the
		// two do not overlap, intersect leaves rectF as it was.
		if (currentPage instanceof BoundsProvider)
		{
			RectF childBoundF = ((BoundsProvider) currentPage).getBounds();
			if (childBoundF != null)
			{
				rectF.intersect(childBoundF);
			}
		}
		return rectF;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		currentPage = null;
	}

	public class PageAdapter extends SafePagerAdapter
	{

		public PageAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return createPage(position);
		}

		@Override
		public long getItemId(int position)
		{
			return HairballPagerActivity.this.getItemId(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount()
		{
			return getPageCount();
		}

		@Override
		public int getItemPosition(Object object)
		{
			return HairballPagerActivity.this.getItemPosition((BaseFragment) object);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return HairballPagerActivity.this.getPageTitle(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			onPageInstantiated((BaseFragment) fragment, position);
			return fragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			// setPrimaryItem runs on many layout passes; the identity check limits onPageSelected
			// to actual page changes.
			if (currentPage != object)
			{
				currentPage = (BaseFragment) object;
				onPageSelected(position, currentPage);
			}
		}
	}
}
