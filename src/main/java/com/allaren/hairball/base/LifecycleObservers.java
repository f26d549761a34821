/*
 * Single, eagerly created registry of BaseWindow observers, kept in registration order.
 */
package com.allaren.hairball.base;

import java.util.ArrayList;
import java.util.List;

public class LifecycleObservers
{
	private static LifecycleObservers instance = new LifecycleObservers();

	private List<BaseWindow> observers = new ArrayList<>();

	private LifecycleObservers()
	{
	}

	public static LifecycleObservers getInstance()
	{
		return instance;
	}

	void register(BaseWindow observer)
	{
		// Removing first keeps each observer at most once and moves one that registers again to
		// the end.
		observers.remove(observer);
		observers.add(observer);
	}

	void unregister(BaseWindow observer)
	{
		observers.remove(observer);
	}
}
