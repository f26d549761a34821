/*
 * Fragment version of the pager base that hosts child fragments in the view's ViewPager through
 * the child fragment manager. The PageAdapter delegates to the same overridable hooks and records
 * the primary page in currentPage. currentPage then receives visibility changes forwarded from
 * loadVisibleData and onInvisible, gets first refusal on back presses and narrows getBounds.
 * getCount returns zero once the fragment is detached or flagged destroyed. onDestroy notifies the
 * adapter before the base destroy runs.
 */
package com.allaren.hairball.base;

import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.base.Identifiable;
import com.allaren.base.ui.BaseFragment;
import com.allaren.base.util.ErrorReporter;
import com.allaren.hairball.R;
import com.allaren.hairball.base.callback.BoundsProvider;
import com.allaren.hairball.utils.helper.SafePagerAdapter;

public abstract class HairballPagerFragment<PresenterType extends Identifiable> extends com.allaren.hairball.base.BaseFragment<PresenterType>
{

	private ViewPager viewPager;

	@Nullable
	private BaseFragment currentPage;

	private PageAdapter pagerAdapter;

	protected abstract int getPageCount();

	protected abstract BaseFragment createPage(int position);

	protected long getItemId(int position)
	{
		return position;
	}

	protected int getItemPosition(BaseFragment page)
	{
		return PagerAdapter.POSITION_UNCHANGED;
	}

	protected CharSequence getPageTitle(int position)
	{
		return null;
	}

	protected void onPageInstantiated(BaseFragment page, int position)
	{
	}

	@Override
	@CallSuper
	protected void loadVisibleData()
	{
		super.loadVisibleData();
		// isAdded keeps visibility calls away from a page that is no longer attached to the child
		// fragment manager.
		if (currentPage != null && currentPage.isAdded())
		{
			currentPage.onBecomeVisible();
		}
	}

	@Override
	@CallSuper
	public void onInvisible()
	{
		super.onInvisible();
		if (currentPage != null && currentPage.isAdded())
		{
			currentPage.onInvisible();
		}
	}

	@Override
	public boolean handleBackPressed()
	{
		// Returns true when the current page consumed the press; otherwise the base handling
		// decides.
		return currentPage != null && currentPage.handleBackPressed() ? true : super.handleBackPressed();
	}

	public final ViewPager getViewPager()
	{
		return viewPager;
	}

	public final PageAdapter getPagerAdapter()
	{
		return pagerAdapter;
	}

	@Nullable
	public BaseFragment getCurrentPage()
	{
		return currentPage;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		if (pagerAdapter != null)
		{
			pagerAdapter.notifyDataSetChanged();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// Cleared before the base teardown, so forwarding of visibility and back presses stops
		// reaching the old page.
		currentPage = null;
		super.onDestroyView();
	}

	/**
	 * Call after changing the set of pages; each page's new place follows getItemPosition, which
	 * by default keeps it where it was.
	 */
	@CallSuper
	protected void notifyPagesChanged()
	{
		if (getPagerAdapter() != null)
		{
			getPagerAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Looked up after the base onViewCreated. A missing view_pager only reports an illegal
		// state and leaves the adapter null, which notifyPagesChanged and onDestroy both allow
		// for.
		viewPager = findView(R.id.view_pager);
		if (viewPager == null)
		{
			ErrorReporter.reportIllegalState("要使用BasePagerFragment，必须在布局里面增加id为‘view_pager’的ViewPager");
		}
		else
		{
			// Child fragment manager, so the pages belong to this fragment and not to the
			// activity.
			pagerAdapter = new PageAdapter(getChildFragmentManager());
			viewPager.setAdapter(pagerAdapter);
		}
	}

	@Override
	public RectF getBounds()
	{
		RectF rectF = super.getBounds();
		BaseFragment currentPage = getCurrentPage();
		// The page narrows this fragment's area only when it provides non-null bounds; when the
		// two areas do not overlap, intersect leaves rectF unchanged.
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

	protected class PageAdapter extends SafePagerAdapter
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
			return HairballPagerFragment.this.getItemId(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount()
		{
			// no pages once the fragment is detached or destroyed
			return !isDetached() && !isDestroyedFlag() ? getPageCount() : 0;
		}

		@Override
		public int getItemPosition(Object object)
		{
			return HairballPagerFragment.this.getItemPosition((BaseFragment) object);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return HairballPagerFragment.this.getPageTitle(position);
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
			// Records the page on every call and, unlike the activity version, runs no selection
			// hook.
			currentPage = (BaseFragment) object;
		}
	}
}
