// Stand-in for the XG push service's XGPushManager: no push server is reached; registration and tags are kept in static fields tests can read.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Push registration of this device and the tags it carries (tags add up, as each setTag gives
 * the device one more).
 */
public class XGPushManager {
	private static boolean registered;
	private static final Set<String> tags = new LinkedHashSet<String>();

	public static synchronized void registerPush(Context context) {
		registered = true;
	}

	public static synchronized void unregisterPush(Context context) {
		registered = false;
	}

	public static synchronized void setTag(Context context, String tagName) {
		tags.add(tagName);
	}

	/** Test-facing: whether push is registered now. */
	public static synchronized boolean isRegistered() {
		return registered;
	}

	/** Test-facing: the tags set so far, in the order they were first set. */
	public static synchronized Set<String> getTags() {
		return Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
	}
}
