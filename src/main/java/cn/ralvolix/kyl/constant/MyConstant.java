/*
 * Holds app-wide constants and shared hooks: the login social service, storage directories under
 * external storage, the notification page address, and weak references to two views of the joke
 * row that opened the comment screen. setCommentView stores those views. After a comment is
 * posted, setComment raises the count in both the view and the data object held in its tag. The
 * directory paths are computed once when the class loads.
 */
package cn.ralvolix.kyl.constant;

import android.os.Environment;
import android.widget.TextView;

import cn.ralvolix.kyl.model.DeviceCategoryDZContentResp;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import cn.ralvolix.kyl.utils.Utils;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class MyConstant {

	/** 登录用的社会化服务（新浪微博授权、获取用户资料） */
	public static final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");

	/** 外部存储下的应用根目录 */
	private static final String ROOT = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator;
	private static final String KYL_DIR = ROOT + "kyl" + File.separator;

	/** 图片缓存目录（设置里的“清除缓存”清空它） */
	public static final String CACHE_DIR = KYL_DIR + "cache" + File.separator;
	/** gif 缓存目录 */
	public static final String GIF_DIR = KYL_DIR + "gif" + File.separator;
	/** 保存到相册的图片目录 */
	public static final String IMAGE_DIR = ROOT + "kylimg" + File.separator;
	/** 离线图片目录 */
	public static final String OFFLINE_DIR = KYL_DIR + "offline" + File.separator;
	/** 离线图文页面目录 */
	public static final String HTML_DIR = KYL_DIR + "html" + File.separator;
	/** 离线页面头部引用的 css、js 等文件目录 */
	public static final String CSS_DIR = KYL_DIR + "css" + File.separator;
	/** 新版本安装包的下载目录 */
	public static final String APKPATH = KYL_DIR + "installapk" + File.separator;

	/** 通知详情页 */
	private static final String NOTIFICATION_URL = "http://www.app.example/news/detail";

	/** 打开段子评论页的那一行：收藏、评论数两个控件 */
	private static WeakReference<TextView> favView;
	private static WeakReference<TextView> commentView;

	/**
	 * 记住打开评论页的列表行，评论发表成功后由 setComment() 更新这一行的评论数。
	 * 行的类型由评论数控件的 tag 看出（type 1 分类段子，2 段子详情）
	 */
	public static void setCommentView(TextView fav, TextView comment, int type) {
		// Weak references let the rows be collected if the list screen goes away before the
		// comment is posted.
		favView = new WeakReference<TextView>(fav);
		commentView = new WeakReference<TextView>(comment);
	}

	/**
	 * 评论发表成功：记住的那一行评论数加一（行数据也加一，列表重新绑定时不会变回去），收藏状态按本地记录刷新
	 */
	public static void setComment() {
		TextView comment = commentView == null ? null : commentView.get();
		if (comment == null) {
			return;
		}
		// The tag is the row's data. Any tag that is not a DeviceCategoryDZContentResp is cast to
		// DeviceContentDetailResp.
		Object tag = comment.getTag();
		int id;
		int count;
		if (tag instanceof DeviceCategoryDZContentResp) {
			DeviceCategoryDZContentResp content = (DeviceCategoryDZContentResp) tag;
			// A row showing 7 comments changes to 8 in both its data and its text.
			count = content.getComments() + 1;
			content.setComments(count);
			id = content.getId();
		} else {
			DeviceContentDetailResp content = (DeviceContentDetailResp) tag;
			count = content.getComments() + 1;
			content.setComments(count);
			id = content.getId();
		}
		comment.setText(count + "");
		TextView fav = favView.get();
		if (fav != null) {
			// Selected when the local collect records hold this id under the "info" type.
			fav.setSelected(Utils.isCollect(id, "info"));
		}
	}

	/**
	 * 通知详情页地址
	 */
	public static String getNotificationUrl(String newsSn, String kylDsn) {
		// Both values are URL-encoded and null becomes empty, so getNotificationUrl(null, "a b")
		// ends with "?newsSn=&kylDsn=a+b&client=android".
		return NOTIFICATION_URL + "?newsSn=" + encode(newsSn) + "&kylDsn="
				+ encode(kylDsn) + "&client=android";
	}

	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			// Java always supports UTF-8, so the catch only falls back to the raw value.
			return URLEncoder.encode(value, "utf-8");
		} catch (Exception e) {
			return value;
		}
	}
}
