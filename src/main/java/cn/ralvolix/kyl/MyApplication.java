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

	/** 保存配置的 SharedPreferences 文件 */
	public static final String PREFERENCES_NAME = "kyl";
	/** 本地数据库 */
	public static final String DB_NAME = "kyl.db";

	private static MyApplication instance;
	private static HttpUtils httpUtils;
	private static DbUtils dbUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 数据库连到这个 Application 上，换了 Application 就重新打开
		dbUtils = null;
		initImageLoader(this);
	}

	/**
	 * 图片加载：磁盘缓存放在 CACHE_DIR（设置里可以清除）
	 */
	private static void initImageLoader(Context context) {
		File cacheDir = new File(MyConstant.CACHE_DIR);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}
		imageLoader.init(config);
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static synchronized HttpUtils getHttpUtilsInstance() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
		}
		return httpUtils;
	}

	public static synchronized DbUtils getDbUtilsInstance() {
		if (dbUtils == null) {
			dbUtils = DbUtils.create(instance, DB_NAME);
		}
		return dbUtils;
	}

	/**
	 * WebView 加载页面时带上的请求头
	 */
	public static Map<String, String> getUserAgert() {
		Map<String, String> headers = new HashMap<String, String>();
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
		return instance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** 不论以什么类型存的，都按存的值读出来 */
	private static Object getValue(String key) {
		return preferences().getAll().get(key);
	}

	/** 没有时为 "" */
	public static String getSharedPreferences(String key) {
		Object value = getValue(key);
		return value == null ? "" : String.valueOf(value);
	}

	/** 没有或不是数字时为 0（如退出登录后 kylUid 为 ""） */
	public static long getSharedPreferenceslong(String key) {
		Object value = getValue(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	/** 没有或不是数字时为 0 */
	public static int getSharedPreferencesInt(String key) {
		Object value = getValue(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	/** 没有时为 false */
	public static boolean getSharedPreferencesboolean(String key) {
		Object value = getValue(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			return "true".equalsIgnoreCase(((String) value).trim());
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return false;
	}

	public static void setKey(String key, String value) {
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
