// Stand-in for afinal's AjaxCallBack: the download callbacks, all run on the main looper, each empty unless overridden.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** As bytes arrive: count is the whole size (-1 if the server does not say), current what is on disk so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status for a refused answer, 0 for an I/O error. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
