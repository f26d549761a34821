/*
 * Re-exports three view ids from com.allaren.hairball.R so adapter classes can find views in
 * inflated layouts.
 */
package com.allaren.base.adapter;

public final class AdapterResources
{

	public static final class IdResources
	{
		public static final int loading_view = com.allaren.hairball.R.id.loading_view;
		public static final int pb_loading = com.allaren.hairball.R.id.pb_loading;
		public static final int tv_title = com.allaren.hairball.R.id.tv_title;
	}

}
