/*
 * Application singleton holding process-wide helpers. instance is set in onCreate and every static
 * method here reads it, so none may run before the application is created. It sets up the image
 * loader's disk cache, creates one HttpUtils and one DbUtils on "kyl.db" on first use, builds the
 * WebView headers and stops the background services. It also wraps the "kyl" SharedPreferences
 * file with typed getters and setters.
 */
package cn.ralvolix.kyl;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.services.AServices;
import cn.ralvolix.kyl.services.OffineServices;
import cn.ralvolix.kyl.utils.Utils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

	private static MyApplication instance;
	private static HttpUtils httpUtils;
	private static DbUtils dbUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initImageLoader(this);
	}

	/**
	 * 图片加载：磁盘缓存放在 CACHE_DIR（设置里可以清除）
	 */
	private static void initImageLoader(Context context) {
		// The directory is created up front so the disk cache has somewhere to write.
		File cacheDir = new File(MyConstant.CACHE_DIR);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// Lower thread priority puts image decoding behind UI work. Only one size per image is
		// kept in memory, disk file names are MD5 hashes of the URL, and LIFO serves the most
		// recently requested images first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * Created on the first call and shared by every later caller.
	 */
	public static HttpUtils getHttpUtilsInstance() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
		}
		return httpUtils;
	}

	public static DbUtils getDbUtilsInstance() {
		if (dbUtils == null) {
			// Built from instance, so it needs onCreate to have run first.
			dbUtils = DbUtils.create(instance, "kyl.db");
		}
		return dbUtils;
	}

	/**
	 * WebView 加载页面时带上的请求头
	 */
	public static Map<String, String> getUserAgert() {
		Map<String, String> headers = new HashMap<String, String>();
		// Produces a value like "kyl/<version name> (Android <release>; <model>)".
		headers.put("User-Agent", "kyl/" + Utils.getVerName(instance) + " (Android "
				+ Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
		return headers;
	}

	/**
	 * 离开应用时停止后台服务
	 */
	public static void stopServices() {
		instance.stopService(new Intent(instance, AServices.class));
		instance.stopService(new Intent(instance, OffineServices.class));
	}

	private static SharedPreferences preferences() {
		return instance.getSharedPreferences("kyl", Context.MODE_PRIVATE);
	}

	/** 没有时为 "" */
	public static String getSharedPreferences(String key) {
		return preferences().getString(key, "");
	}

	/** 没有或不是 long 时为 0（如退出登录后 kylUid 为 ""） */
	public static long getSharedPreferenceslong(String key) {
		// Reads the raw map, so a value stored under another type, such as a String, gives 0
		// instead of the ClassCastException that getLong would throw.
		Object value = preferences().getAll().get(key);
		return value instanceof Long ? (Long) value : 0;
	}

	public static int getSharedPreferencesInt(String key) {
		// A missing key reads as 0.
		return preferences().getInt(key, 0);
	}

	public static boolean getSharedPreferencesboolean(String key) {
		return preferences().getBoolean(key, false);
	}

	public static void setKey(String key, String value) {
		// commit writes to disk before returning, so the value is stored by the time setKey
		// returns, on the calling thread.
		preferences().edit().putString(key, value).commit();
	}

	public static void setKey(String key, long value) {
		preferences().edit().putLong(key, value).commit();
	}

	public static void setKey(String key, int value) {
		preferences().edit().putInt(key, value).commit();
	}

	public static void setKey(String key, boolean value) {
		preferences().edit().putBoolean(key, value).commit();
	}
}
