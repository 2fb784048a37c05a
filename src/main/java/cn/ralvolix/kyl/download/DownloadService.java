/*
 * Keeps one DownloadManager for the whole process in a static field, next to a sticky started
 * service. The first getDownloadManager call creates both, and onDestroy pauses every download
 * when the service ends.
 */
package cn.ralvolix.kyl.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 离线下载的后台服务：持有唯一的 DownloadManager，有下载时让进程留在后台
 */
public class DownloadService extends Service {

	/**
	 * Null until the first getDownloadManager call; nothing in this class sets it back to null.
	 */
	private static DownloadManager downloadManager;

	/**
	 * 唯一的下载管理器，同时启动本服务
	 */
	public static DownloadManager getDownloadManager(Context context) {
		Context appContext = context.getApplicationContext();
		if (downloadManager == null) {
			downloadManager = new DownloadManager();
			appContext.startService(new Intent(appContext, DownloadService.class));
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system recreates the service after killing the process; the intent
		// it passes is not read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// 服务被停掉时暂停下载，记录留在库里，下次 resumeAllDownload 继续
		if (downloadManager != null) {
			downloadManager.stopAllDownload();
		}
		super.onDestroy();
	}
}
