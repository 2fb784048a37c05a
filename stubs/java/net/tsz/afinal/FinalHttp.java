// Stand-in for afinal's FinalHttp: file downloads only, over HttpURLConnection on background threads, callbacks on the main looper.
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FinalHttp {
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalHttp-download");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Downloads url to the file target; with isResume an existing file is continued (see
	 * HttpHandler). onLoading, then onSuccess or onFailure come on the main looper.
	 */
	public HttpHandler<File> download(String url, String target, boolean isResume,
			AjaxCallBack<File> callBack) {
		HttpHandler<File> handler = new HttpHandler<File>(url, new File(target), isResume, callBack);
		executor.execute(handler);
		return handler;
	}
}
