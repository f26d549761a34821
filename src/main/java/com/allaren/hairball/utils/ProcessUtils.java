/*
 * Finds the name of the current process and tells whether it is the app's main process. The name
 * is looked up once and kept in a static field; readProcessName first searches the running-process
 * list for this pid and, failing that, reads /proc/<pid>/cmdline.
 */
package com.allaren.hairball.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.text.TextUtils;

import com.allaren.base.util.Dispatcher;

import java.io.FileInputStream;
import java.util.List;

/**
 * <pre>
 *     desc   : 有关进程的工具类
 * </pre>
 */
public class ProcessUtils
{

	/**
	 * Cache for getProcessName; an empty string from a failed lookup is kept too, since only null
	 * triggers a new read.
	 */
	private static String processName;

	/**
	 * 是否是主进程
	 */
	public static boolean isMainProcess(Context context)
	{
		String packageName = null;
		ApplicationInfo info = context.getApplicationInfo();
		if (info != null)
		{
			packageName = info.processName;
		}
		// The main process name is the application's declared process name, or the package name
		// when that is empty.
		if (TextUtils.isEmpty(packageName))
		{
			packageName = context.getPackageName();
		}
		String currentProcess = getProcessName(context);
		if (currentProcess == null || currentProcess.length() == 0)
		{
			currentProcess = "";
		}
		// An unknown current process compares as an empty string and so gives false.
		return packageName.equals(currentProcess);
	}


	public static String getProcessName(Context context)
	{
		if (null != processName)
		{
			return processName;
		}
		processName = readProcessName(context);
		return processName;
	}

	private static String readProcessName(Context context)
	{
		String process = "";
		Exception exception = null;

		int pid = Process.myPid();
		// Without a context or a valid pid nothing is read and the empty string is returned.
		if (null != context && pid > 0)
		{
			// 从ActivityManager中取
			final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (null != manager)
			{
				List<RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
				if (null != runningApps)
				{
					RunningAppProcessInfo myApp = null;
					try
					{
						for (RunningAppProcessInfo app : runningApps)
						{
							if (app.pid == pid)
							{
								myApp = app;
								break;
							}
						}
					}
					catch (Exception e)
					{
						Dispatcher.debug("getProcessNameInternal exception:" + e.getMessage());
					}

					if (null != myApp)
					{
						// A match returns at once, skipping the /proc read.
						return myApp.processName;
					}
				}
			}

			// 到/proc 中取
			// 全部的名称从0 - 127
			byte[] b = new byte[128];
			FileInputStream in = null;
			try
			{
				in = new FileInputStream("/proc/" + pid + "/cmdline");
				int len = in.read(b);
				if (len > 0)
				{
					// 全部名称含义的有效之间0 - 127
					for (int i = 0; i < len; i++)
					{
						// cmdline holds NUL-separated arguments, so the name ends at the first
						// zero byte; negative bytes also end it, and at most 128 bytes are read.
						if (b[i] > 128 || b[i] <= 0)
						{
							len = i;
							break;
						}
					}
					process = new String(b, 0, len);
				}
			}
			catch (Exception e)
			{
				exception = e;
			}
			finally
			{
				if (null != in)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		// Only the /proc read error is logged here; the list lookup logs its own.
		if (null != exception)
		{
			Dispatcher.debug("getProcessNameInternal exception:" + exception.getMessage());
		}

		return process;
	}
}
