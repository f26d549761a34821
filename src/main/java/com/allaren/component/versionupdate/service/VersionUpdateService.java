/*
 * Runs an app update download inside a started Android service. The static helpers pack a command
 * number and the download details into an Intent, and onStartCommand copies them into fields and
 * posts the number to the handler, whose switch starts, cancels, restarts or ends the download.
 * download() sends progress and results to an optional DownloadNotifier and to the listener on
 * VersionUpdateManager.currentBuilder, but only while isCurrent(createTime) holds. Success and
 * failure both end in shutdown(), which clears the state through reset() and stops the service.
 * Command 7 parks a builder in pendingBuilder, resets the running job and then replays the stored
 * details as command 1.
 */
package com.allaren.component.versionupdate.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.allaren.component.versionupdate.VersionUpdateManager;
import com.allaren.component.versionupdate.notification.UpdateUtils;
import com.allaren.component.versionupdate.notifier.DownloadNotifier;
import com.allaren.download.DownloadException;
import com.allaren.download.task.DownloadHelper;
import com.allaren.download.task.DownloadTask;

/**
 * Description: 更新服务, 启动方式: 通过Intent启动
 */
public class VersionUpdateService extends Service {

	private final static String TAG = VersionUpdateService.class.getName();

	private DownloadNotifier notifier;
	private DownloadTask downloadTask;

	private long createTime;
	private boolean backgroundLoad;

	/**
	 * Holds the builder from a queueDownload call until the handler's case 7 consumes it and sets
	 * it back to null.
	 */
	private VersionUpdateManager.Builder pendingBuilder;

	private int versionCode;
	private int fileSize;

	/**
	 * 下载服务启动命令<p/>
	 *
	 * @param context        上下文
	 * @param versionBuilder 更新信息构造器
	 */
	public static void startDownload(@NonNull Context context, @NonNull VersionUpdateManager.Builder versionBuilder) {
		Intent intent = new Intent(context, VersionUpdateService.class);
		// Command 1 is read field by field in onStartCommand and then becomes handler case 1,
		// which starts the download.
		intent.putExtra("flag", 1);
		intent.putExtra("url", versionBuilder.url);
		// The size is treated as bytes: onStartCommand converts it to hundredths of a megabyte for
		// the message's arg1.
		intent.putExtra("file_size", versionBuilder.apkSize);
		intent.putExtra("create", versionBuilder.timestamp);
		intent.putExtra("background_load", versionBuilder.loading);
		intent.putExtra("version_code", versionBuilder.versionCode);
		context.startService(intent);
	}

	/**
	 * 开启后台下载<p/>
	 *
	 * @param context        上下文
	 * @param versionBuilder 更新信息构造器
	 */
	public static void startBackgroundLoad(@NonNull Context context, VersionUpdateManager.Builder versionBuilder) {
		Intent intent = new Intent(context, VersionUpdateService.class);
		// Command 6 carries no download data; in the handler it creates a notifier if none exists
		// and clears backgroundLoad, so progress is shown from then on.
		intent.putExtra("flag", 6);
		intent.putExtra("background_load", true);
		context.startService(intent);
	}

	/**
	 * 等待下载(等待最近接收到的任务的下载命令的处理)<p/>
	 *
	 * @param context        上下文
	 * @param versionBuilder 版本更新构造器
	 */
	public static void queueDownload(@NonNull Context context, @NonNull VersionUpdateManager.Builder versionBuilder) {
		Intent intent = new Intent(context, VersionUpdateService.class);
		intent.putExtra("flag", 7);
		// The whole builder travels as one extra, and onStartCommand reads it back with
		// getParcelableExtra.
		intent.putExtra("data", versionBuilder);
		context.startService(intent);
	}

	/**
	 * The handler is built without a Looper argument, so it binds to the thread that constructs
	 * the service. Every command from onStartCommand is handled here one message at a time.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1://开始下载
					if (msg.obj instanceof String) {
						Log.w(TAG, "--> handler : 下载开始");
						if (!backgroundLoad) {
							// arg1 / 100f turns hundredths of a megabyte back into megabytes, e.g.
							// 500 becomes 5.0. In background mode no notifier is made, so the
							// callbacks in download() skip the notification.
							notifier = new DownloadNotifier(getApplicationContext(), VersionUpdateManager.getConfig().getNotifyIcon(), VersionUpdateManager.getConfig().getLauncherIcon(), msg.arg1 / 100f);
						}

						download((String) msg.obj);
					} else {
						Log.w(TAG, "下载的apk url为空, 停止后续操作........");
					}
					break;
				case 2://停止下载
					Log.w(TAG, "--> handler : 下载停止");
					// A stop command that arrives before any download has started is ignored.
					if (downloadTask == null) {
						break;
					}
					downloadTask.cancel();
					if (!backgroundLoad) {
						notifier.pause();
					}
					break;
				case 5://重新下载
					if (downloadTask == null) {
						break;
					}
					// A restart builds a fresh task for the same URL, because download() replaces
					// downloadTask.
					download(downloadTask.getUrl());
					if (!backgroundLoad) {
						notifier.resume();
					}
					break;
				case 3://下载完成
					Log.w(TAG, "--> handler : 下载结束");
					break;
				case 4: {//关闭服务
					// currentBuilder is cleared before shutdown, so the listener checks in
					// download() can no longer pass for this job.
					VersionUpdateManager.currentBuilder = null;
					shutdown();
					break;
				}
				case 6: {//切换到后台下载(当下载的时候希望切换到后台等待下载完毕再安装才选择后台下载)
					if (notifier == null) {
						notifier = new DownloadNotifier(getApplicationContext(),
								VersionUpdateManager.getConfig().getNotifyIcon(), VersionUpdateManager.getConfig().getLauncherIcon(),
								(int) (fileSize / 1024f / 1024f * 100) / 100);
					}
					backgroundLoad = false;
					break;
				}
				case 7: {//等待最近接收到的下载命令进行下载
					// reset() cancels the notifier and download of the running job and zeroes its
					// fields before the queued job is started.
					reset();
					if (pendingBuilder != null) {
						String url = pendingBuilder.url;
						fileSize = pendingBuilder.apkSize;
						createTime = pendingBuilder.timestamp;
						backgroundLoad = pendingBuilder.loading;
						versionCode = pendingBuilder.versionCode;
						// The queued job is re-posted as command 1, with the same size encoding
						// that onStartCommand uses.
						Message
								.obtain(handler, 1, (int) (fileSize / 1024f / 1024f * 100), 0, url)
								.sendToTarget();
						pendingBuilder = null;
					}
					break;
				}
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "更新服务已开启.....");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "更新服务已关闭..... ");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check skips a null intent, and a flag missing from the intent reads as -1 and
		// is ignored.
		if (intent != null) {
			Log.d(TAG, "onStartCommand: intent--> " + intent.toString());

			int flag = intent.getIntExtra("flag", -1);
			if (flag == 1) {
				String url = intent.getStringExtra("url");
				fileSize = intent.getIntExtra("file_size", 0);
				createTime = intent.getLongExtra("create", 0);
				backgroundLoad = intent.getBooleanExtra("background_load", false);
				// 100 is the same fallback that reset() restores.
				versionCode = intent.getIntExtra("version_code", 100);

				// arg1 carries the size in hundredths of a megabyte, e.g. 5,242,880 bytes gives
				// 500. A null URL fails the instanceof String check in case 1, so nothing is
				// downloaded.
				Message.obtain(handler, flag, (int) (fileSize / 1024f / 1024f * 100), 0, url).sendToTarget();
			} else if (flag == 7) {

				pendingBuilder = intent.getParcelableExtra("data");
				handler.sendEmptyMessage(flag);
			} else if (flag != -1) {

				// Any other flag goes to the handler as is; flags with no case there reach the
				// default branch.
				handler.sendEmptyMessage(flag);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void download(String url) {
		// Each call replaces downloadTask. The start listener fires only when currentBuilder
		// exists, belongs to this job by createTime and has a listener.
		downloadTask = new DownloadTask(url, 0, VersionUpdateManager.getDownloadDir());

		// 下载开始监听
		if (VersionUpdateManager.currentBuilder != null
				&& VersionUpdateManager.isCurrent(createTime)
				&& VersionUpdateManager.currentBuilder.listener != null) {
			VersionUpdateManager.currentBuilder.listener.onStart(url);
		}
		// The temporary file name is saved first; onSuccess later overwrites it with the final
		// file name under the same version code.
		UpdateUtils.saveUpdateInfo(this, versionCode, downloadTask.getTempName());

		DownloadHelper.download(downloadTask, new DownloadHelper.DownloadCallback() {
			@Override
			public void onError(DownloadException e) {
				Log.w(TAG, "失败: " + e.toString());

				if (VersionUpdateManager.currentBuilder != null
						&& VersionUpdateManager.isCurrent(createTime)
						&& VersionUpdateManager.currentBuilder.listener != null) {
					// 下载失败监听
					VersionUpdateManager.currentBuilder.listener.onFail(downloadTask.getUrl(), new Exception(e.toString()));
				}
				// On failure currentBuilder is cleared whether or not it belongs to this job.
				VersionUpdateManager.currentBuilder = null;
				shutdown();
			}

			@Override
			public void onSuccess(String filePath) {
				Log.w(TAG, "开始: " + filePath);
				UpdateUtils.saveUpdateInfo(VersionUpdateService.this, versionCode, downloadTask.getFileName());

				if (notifier != null && !backgroundLoad) {
					notifier.finish(filePath);
				}
				// On success currentBuilder is cleared only if it belongs to this job, so a
				// builder from a newer request is kept.
				if (VersionUpdateManager.currentBuilder != null
						&& VersionUpdateManager.isCurrent(createTime)) {
					if (VersionUpdateManager.currentBuilder.listener != null) {
						// 下载成功监听
						VersionUpdateManager.currentBuilder.listener.onComplete(downloadTask.getUrl(), filePath);
					}
					VersionUpdateManager.currentBuilder = null;
				}
				shutdown();
			}

			@Override
			public void onLoaded(long loaded, long total) {
				// Percent of bytes received, cut to an integer: 256 of 1024 gives 25.
				int ratio = (int) ((float) loaded / total * 100);
				Log.w(TAG, "下载中: " + loaded);
				if (notifier != null && !backgroundLoad) {
					notifier.updateProgress(ratio, total);
				}
				if (VersionUpdateManager.currentBuilder != null
						&& VersionUpdateManager.isCurrent(createTime)
						&& VersionUpdateManager.currentBuilder.listener != null) {
					// 下载过程监听
					VersionUpdateManager.currentBuilder.listener.onProgress(ratio);
				}
			}

			@Override
			public void onProgress(long sumCount, long countSize) {
				// Only logs the counts; no state changes here.
				Log.w(TAG, "取消,  进度: " + sumCount + " " + countSize);
			}
		});
	}

	private void shutdown() {
		// The looper is quit only when the handler runs off the main thread; the main looper is
		// never stopped here.
		if (handler != null && handler.getLooper() != Looper.getMainLooper()) {
			handler.getLooper().quit();
		}
		reset();
		// The service stops itself after every finished or failed download and after command 4.
		stopSelf();
	}

	private void reset() {
		if (notifier != null) {
			notifier.cancel();
			notifier = null;
		}
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		createTime = 0;
		backgroundLoad = false;
		fileSize = 0;
		// 100 matches the fallback version code read in onStartCommand.
		versionCode = 100;
	}

}
