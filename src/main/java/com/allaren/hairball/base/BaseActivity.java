package com.allaren.hairball.base;

import com.allaren.base.Identifiable;

/**
 * Screen base of the app's screens that have no presenter: HairballBaseActivity (swipe-back,
 * loading dialog, analytics, bounds) over com.allaren.base.ui.BaseActivity. A screen refuses
 * creation by overriding isCreateAllowed() and returning false.
 */
public abstract class BaseActivity extends HairballBaseActivity<Identifiable>
{

	@Override
	protected Class<? extends Identifiable> getPresenterClass()
	{
		return null;
	}
}
