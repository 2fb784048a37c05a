// Small replacement of xUtils (com.lidroid.xutils) written for this project: only what the app calls.
package com.lidroid.xutils.util;

import android.util.Log;

/** Debug log. */
public class LogUtils {

	public static void d(String content) {
		// The tag is fixed here, unlike xUtils, whose LogUtils builds it from the calling class
		// and method.
		Log.d("LogUtils", content);
	}
}
