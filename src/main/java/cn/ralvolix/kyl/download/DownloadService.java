package cn.ralvolix.kyl.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 离线下载的后台服务：持有唯一的 DownloadManager，有下载时让进程留在后台
 */
public class DownloadService extends Service {

	private static DownloadManager downloadManager;

	/**
	 * 唯一的下载管理器（每个 Application 一个），同时启动本服务
	 */
	public static synchronized DownloadManager getDownloadManager(Context context) {
		Context appContext = context.getApplicationContext();
		if (downloadManager == null || downloadManager.getContext() != appContext) {
			downloadManager = new DownloadManager(appContext);
			try {
				appContext.startService(new Intent(appContext, DownloadService.class));
			} catch (IllegalStateException e) {
				// 应用在后台时系统不让启动服务；下载管理器不靠服务也能工作
			}
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// 服务被停掉时暂停下载，记录留在库里，下次 resumeAllDownload 继续
		synchronized (DownloadService.class) {
			if (downloadManager != null) {
				downloadManager.stopAllDownload();
			}
		}
		super.onDestroy();
	}
}
