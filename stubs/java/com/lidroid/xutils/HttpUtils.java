// Small replacement of xUtils (com.lidroid.xutils) written for this project: only what the app calls.
package com.lidroid.xutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 * Sends requests with HttpURLConnection (http and https, the JVM's default trust) on background threads
 * and reports to the callback on the main looper: onStart, then onSuccess with the status and the body
 * read as UTF-8 text, or onFailure for an I/O error or a status outside 2xx.
 */
public class HttpUtils {
	private static final int TIMEOUT_MILLIS = 15 * 1000;
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtils");
			t.setDaemon(true);
			return t;
		}
	});

	public <T> void send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Returns nothing and never calls onLoading, whereas xUtils returns an HttpHandler to cancel
	 * the request and reports progress through onLoading.
	 */
	public <T> void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final ResponseInfo<T> info = execute(method, url, params);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (info.statusCode >= 200 && info.statusCode < 300) {
								callBack.onSuccess(info);
							} else {
								String msg = info.result != null ? info.result.toString() : "HTTP " + info.statusCode;
								callBack.onFailure(new HttpException(msg), msg);
							}
						}
					});
				} catch (final IOException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e), e.getMessage());
						}
					});
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> ResponseInfo<T> execute(HttpMethod method, String url, RequestParams params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setRequestMethod(method.name());
			HttpEntity entity = null;
			// Query-string parameters in params are never added to the URL here, unlike xUtils,
			// which appends them to the request URI.
			if (params != null) {
				for (Header header : params.getHeaders())
					conn.addRequestProperty(header.getName(), header.getValue());
				if (method == HttpMethod.POST)
					entity = params.getBodyEntity();
			}
			if (entity != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					entity.writeTo(out);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = in == null ? null : new String(in.readAllBytes(), "UTF-8");
			return new ResponseInfo<T>(status, (T) body);
		} finally {
			conn.disconnect();
		}
	}
}
