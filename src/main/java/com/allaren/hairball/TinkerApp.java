/*
 * Application entry point that hands startup to the Tinker loader, which then creates App by its
 * class name.
 */
package com.allaren.hairball;

import com.tencent.tinker.loader.app.TinkerApplication;

public class TinkerApp extends TinkerApplication
{

	public TinkerApp()
	{
		super(7, "com.allaren.hairball.App", "com.tencent.tinker.loader.TinkerLoader", false);
	}
}
