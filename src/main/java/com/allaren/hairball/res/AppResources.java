/*
 * Re-exposes selected string resource ids from the app's R class as constants in a nested holder,
 * so other code can refer to them by these names.
 */
package com.allaren.hairball.res;

import com.allaren.hairball.R;

public final class AppResources
{

	public static final class StringResources
	{

		public static final int app_name = R.string.app_name;

		public static final int toast_hint_non_network = R.string.toast_hint_non_network;

		public static final int errcode_cancel = R.string.errcode_cancel;
		public static final int errcode_deny = R.string.errcode_deny;
		public static final int errcode_unknown = R.string.errcode_unknown;
		public static final int errcode_unsupported = R.string.errcode_unsupported;
		public static final int errcode_success = R.string.errcode_success;
		public static final int hint_not_install_qq = R.string.hint_not_install_qq;
		public static final int hint_not_install_wx = R.string.hint_not_install_wx;
	}
}
