// Stand-in for afinal's HttpHandler: one running download of FinalHttp, which its caller may stop.
package net.tsz.afinal.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into target on the thread that runs it and reports to the callback on the main
 * looper. With isResume and a non-empty target it asks for the rest (Range from the file's
 * length): a 206 answer is appended, a 200 answer rewrites the file, and a 416 answer means the
 * file is already whole. Any other answer, or an error, is onFailure. A stopped download
 * reports nothing more and leaves the part on disk.
 */
public class HttpHandler<T extends File> implements Runnable {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Progress is reported at a fixed 200 ms rate here, unlike afinal, where AjaxCallBack.progress
	 * sets whether and how often onLoading is called.
	 */
	private static final long LOADING_INTERVAL_MS = 200;

	private final String url;
	private final T target;
	private final boolean isResume;
	private final AjaxCallBack<T> callBack;
	private volatile boolean stopped;

	public HttpHandler(String url, T target, boolean isResume, AjaxCallBack<T> callBack) {
		this.url = url;
		this.target = target;
		this.isResume = isResume;
		this.callBack = callBack;
	}

	/** Stops the download; no further callback is made. */
	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			long have = isResume && target.exists() ? target.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			// A 416 on a resumed download counts as success here, unlike afinal, which reports it
			// through onFailure.
			if (have > 0 && code == 416) {
				success();
				return;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				failure(new IOException("HTTP " + code + " for " + url), code, conn.getResponseMessage());
				return;
			}
			boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
			long current = append ? have : 0;
			long length = conn.getContentLengthLong();
			long count = length < 0 ? -1 : current + length;
			File dir = target.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target, append);
			try {
				byte[] buffer = new byte[8192];
				long lastReport = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (stopped) {
						return;
					}
					out.write(buffer, 0, n);
					current += n;
					long now = System.currentTimeMillis();
					if (now - lastReport >= LOADING_INTERVAL_MS) {
						lastReport = now;
						loading(count, current);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (stopped) {
				return;
			}
			loading(count < 0 ? current : count, current);
			success();
		} catch (Exception e) {
			failure(e, 0, e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void loading(final long count, final long current) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}

	private void success() {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(target);
			}
		});
	}

	private void failure(final Throwable t, final int errorNo, final String strMsg) {
		if (stopped) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
