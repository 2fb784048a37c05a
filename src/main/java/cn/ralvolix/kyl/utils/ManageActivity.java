/*
 * Keeps one process-wide, insertion-ordered list of live activities through a single eagerly
 * created instance. getActivities filters that list by class; for example, Utils.OpenApp uses it
 * to check whether a MainActivity exists. exit finishes every listed activity and empties the
 * list.
 */
package cn.ralvolix.kyl.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 打开着的 Activity 的登记表：BaseActivity 创建时登记、销毁时注销
 */
public class ManageActivity {

	private static final ManageActivity instance = new ManageActivity();

	private final List<Activity> activities = new LinkedList<Activity>();

	public static ManageActivity getInstance() {
		return instance;
	}

	public void add(Activity activity) {
		activities.add(activity);
	}

	public void remove(Activity activity) {
		// Removes the first entry equal to the argument, so an activity added twice leaves one
		// entry behind.
		activities.remove(activity);
	}

	/**
	 * 打开着的某一类 Activity，按打开的先后排列
	 */
	public List<Activity> getActivities(Class<?> cls) {
		List<Activity> list = new ArrayList<Activity>();
		for (Activity activity : activities) {
			if (cls.isInstance(activity)) {
				list.add(activity);
			}
		}
		return list;
	}

	/**
	 * 关闭所有打开着的 Activity（退出应用）
	 */
	public void exit() {
		// Loops over a copy so that a remove made while an activity is finishing cannot disturb
		// the iteration; the clear afterwards drops anything still listed.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
