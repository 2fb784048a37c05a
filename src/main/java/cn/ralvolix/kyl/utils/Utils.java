/*
 * Shared helpers covering several areas: building signed JSON requests; posting user actions
 * (like, collect, deleting collects and comments) with view feedback and local database records;
 * checking local like, collect and notification state; tracking and deleting offline downloads;
 * drawing progress bitmaps and handling image files; formatting times; and reading device, network
 * and version information. Network helpers post through MyApplication's shared HttpUtils and
 * report back only through toasts, view state and saved rows. Database helpers use MyApplication's
 * DbUtils and swallow DbException, answering false or doing nothing. Every helper here that needs
 * the current user reads kylUid from shared preferences at call time.
 */
package cn.ralvolix.kyl.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.Activity.JBActivity;
import cn.ralvolix.kyl.Activity.MainActivity;
import cn.ralvolix.kyl.Activity.ShowWebImageActivity;
import cn.ralvolix.kyl.Activity.WelcomeActivity;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.download.DownloadManager;
import cn.ralvolix.kyl.download.DownloadService;
import cn.ralvolix.kyl.model.BaseRequest;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.ContentImage;
import cn.ralvolix.kyl.model.ContentType;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.model.DbInfomationData;
import cn.ralvolix.kyl.model.DbTWHtmlData;
import cn.ralvolix.kyl.model.DbZangData;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import cn.ralvolix.kyl.model.DeviceDelCollectReq;
import cn.ralvolix.kyl.model.DeviceMainContentResp;
import cn.ralvolix.kyl.model.MainContentImage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.apache.http.entity.StringEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {

	/** 用户操作（赞、收藏、分享、评论、举报）的日志接口 */
	private static final String URL_LOG_ACTION = "http://api.app.example/api/content/log_action";
	/** 取消收藏 */
	private static final String URL_DEL_COLLECT = "http://api.app.example/api/personal/del_collect";
	/** 删除评论 */
	private static final String URL_DEL_COMMENT = "http://api.app.example/api/personal/del_comment";

	/**
	 * Shared by CovertDate, gettime and getMaintime. It is the same pattern the models note for
	 * their createTime text, so stored times only parse while the two stay equal.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** 主页列表缓存的有效期，过期后重新获取 */
	private static final long MAIN_REFRESH_TIME = 2 * 60 * 60 * 1000L;

	/**
	 * Accepts a local part of letters, digits and ._%+- followed by @, then one or more
	 * hyphen-and-alphanumeric labels separated by dots, ending in an alphabetic label of at least
	 * two letters. A domain without any dot therefore fails.
	 */
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * 请求参数：对象的 JSON（UTF-8）作为请求体，Content-Type 为 application/json
	 */
	public static RequestParams getRequestParams(Object obj) {
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");
		try {
			// The JSON text is encoded as UTF-8, which every Java runtime supports, so the empty
			// catch is not expected to run.
			params.setBodyEntity(new StringEntity(JSON.toJSONString(obj), "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return params;
	}

	/**
	 * 请求签名：请求 id 的 MD5
	 */
	public static String getSign(long id) {
		// The sign depends only on the id, so a request's id and sign have to be set from the same
		// number, as newRequest does.
		return MD5Util.md5(String.valueOf(id));
	}

	/**
	 * Wraps data in the common envelope: the id is the current time in milliseconds, the caller is
	 * android, and the sign is the MD5 of the id's decimal text. Two requests built within the
	 * same millisecond get the same id and sign.
	 */
	private static <T> BaseRequest<T> newRequest(T data) {
		BaseRequest<T> request = new BaseRequest<T>();
		long id = System.currentTimeMillis();
		request.setId(id);
		request.setCaller("android");
		request.setSign(getSign(id));
		request.setData(data);
		return request;
	}

	/** 200 且 result 为 true 时给出应答，否则 null */
	private static BaseResponse okResponse(ResponseInfo<String> responseInfo) {
		// A non-200 status, an empty body, unparseable JSON and a false result flag all collapse
		// to null, so callers cannot tell them apart.
		if (responseInfo.statusCode != 200 || responseInfo.result == null) {
			return null;
		}
		try {
			BaseResponse response = JSON.parseObject(responseInfo.result, BaseResponse.class);
			return response != null && response.getResult() ? response : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same as the six-argument doAction, with no floating +1 view.
	 */
	public static void doAction(DeviceActionReq req, Context context, View view, TextView count,
			Object record) {
		doAction(req, context, view, count, null, record);
	}

	/**
	 * 提交一个操作（log_action）。成功后：view 设为选中，count 加一（没有 count 而 view 本身显示数字时，
	 * view 的数字加一），显示“+1”的 add，保存本地记录（DbZangData 赞、DbCollectData 收藏）。
	 * view、count、add、record 都可以为 null（view 为 null 时不提示失败）。
	 */
	public static void doAction(final DeviceActionReq req, final Context context, final View view,
			final TextView count, final View add, final Object record) {
		// Fills the caller, device and user fields on req directly, changing the caller's object,
		// and sends it as it is rather than inside the newRequest envelope. The device id comes
		// from shared preferences under kylDsn.
		req.setCaller("android");
		req.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
		req.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, URL_LOG_ACTION,
				getRequestParams(req), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						BaseResponse response = okResponse(responseInfo);
						if (response != null) {
							actionDone(response, view, count, add, record);
						} else if (view != null) {
							Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (view != null) {
							Toast.makeText(context, "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Runs only after okResponse has confirmed success. The count TextView takes precedence: view
	 * has its own number raised only when no count is given and view is a TextView, so a shown 5
	 * becomes 6 in exactly one place.
	 */
	private static void actionDone(BaseResponse response, View view, TextView count, View add,
			Object record) {
		if (view != null) {
			view.setSelected(true);
			if (count == null && view instanceof TextView) {
				raiseNumber((TextView) view);
			}
		}
		if (count != null) {
			raiseNumber(count);
			// Shown after raising, so a hidden counter reading 0 appears as 1; a counter whose
			// text is not a number is still shown, unchanged.
			count.setVisibility(View.VISIBLE);
		}
		if (add != null) {
			showAdd(add);
		}
		if (record != null) {
			if (record instanceof DbCollectData) {
				// 收藏的应答带回收藏 id，本地记录用同一个 id，同步收藏列表时不会重复
				try {
					// The response data is read through its text form, so 42 and "42" both give
					// 42. Zero, a negative number or non-numeric data leave the record's own id in
					// place.
					int collectId = Integer.parseInt(String.valueOf(response.getData()).trim());
					if (collectId > 0) {
						((DbCollectData) record).setId(collectId);
					}
				} catch (NumberFormatException e) {
				}
			}
			try {
				MyApplication.getDbUtilsInstance().saveOrUpdate(record);
			} catch (DbException e) {
			}
		}
	}

	/** 显示数字的控件加一；不是数字时不动 */
	private static void raiseNumber(TextView textView) {
		try {
			// For example, the text " 7 " becomes "8"; text such as "1.2k" fails to parse and is
			// left as it is.
			int n = Integer.parseInt(textView.getText().toString().trim());
			textView.setText((n + 1) + "");
		} catch (NumberFormatException e) {
		}
	}

	/** “+1”飘起并淡出，然后恢复原来的可见性 */
	private static void showAdd(final View add) {
		// The starting visibility is captured first so it can be restored afterwards. If the view
		// was already VISIBLE it ends as GONE instead, so a label that was showing does not stay
		// on screen after floating away.
		final int visibility = add.getVisibility();
		add.setVisibility(View.VISIBLE);
		AnimationSet set = new AnimationSet(true);
		// Rises 30dp while fading from opaque to transparent over one second. AnimationSet(true)
		// makes both animations share the set's interpolator.
		set.addAnimation(new TranslateAnimation(0, 0, 0, -dip2px(add.getContext(), 30)));
		set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		set.setDuration(1000);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				add.setVisibility(visibility == View.VISIBLE ? View.GONE : visibility);
			}
		});
		add.startAnimation(set);
	}

	/**
	 * 取消收藏：通知服务器，成功后删除本地收藏记录，view 取消选中
	 */
	public static void doDelCollect(final int contentId, final Context context, final View view) {
		// Read once before sending, so the local delete after a success targets the same user the
		// request named, even if the stored value changes meanwhile.
		final long kylUid = MyApplication.getSharedPreferenceslong("kylUid");
		DeviceDelCollectReq del = new DeviceDelCollectReq();
		del.setKylUid(kylUid);
		del.setContentId(contentId);
		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, URL_DEL_COLLECT,
				getRequestParams(newRequest(del)), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (okResponse(responseInfo) != null) {
							try {
								// Runs only after the server confirms. It deletes every collect
								// row with this content id for the user, whatever its type column
								// holds, whereas isCollect also filters by type. On failure, the
								// local row and the selection stay as they were.
								MyApplication.getDbUtilsInstance().delete(DbCollectData.class,
										WhereBuilder.b("contentId", "=", contentId)
												.and("kylUid", "=", kylUid));
							} catch (DbException e) {
							}
							if (view != null) {
								view.setSelected(false);
							}
						} else {
							// Both failure paths toast regardless of view, so context is always
							// used and cannot be null.
							Toast.makeText(context, "取消收藏失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 删除自己的一条评论：通知服务器（本地记录由调用者删除）
	 */
	public static void doDelComment(final int id, final Context context) {
		// Built as a raw JSONObject instead of a model class; fastjson serializes it inside the
		// newRequest envelope like any other data.
		JSONObject del = new JSONObject();
		del.put("kylUid", MyApplication.getSharedPreferenceslong("kylUid"));
		del.put("commentId", id);
		MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, URL_DEL_COMMENT,
				getRequestParams(newRequest(del)), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A success shows nothing, and no local row is touched; only failures are
						// reported.
						if (okResponse(responseInfo) == null) {
							Toast.makeText(context, "删除评论失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 当前用户是否赞过（type: info 内容、comment 评论，或图文的 snapType）
	 */
	public static boolean isZang(int id, String type) {
		try {
			// type must match the snapType stored with the like: isZang(5, "info") does not see a
			// like saved under "comment". A database error reads as not liked.
			return MyApplication.getDbUtilsInstance().count(DbZangData.class,
					WhereBuilder.b("infoid", "=", id).and("snapType", "=", type)
							.and("kylUid", "=", MyApplication.getSharedPreferenceslong("kylUid"))) > 0;
		} catch (DbException e) {
			return false;
		}
	}

	/**
	 * 当前用户是否收藏过
	 */
	public static boolean isCollect(int id, String type) {
		try {
			// Filters by type as well as content id and user. A database error reads as not
			// collected.
			return MyApplication.getDbUtilsInstance().count(DbCollectData.class,
					WhereBuilder.b("contentId", "=", id).and("type", "=", type)
							.and("kylUid", "=", MyApplication.getSharedPreferenceslong("kylUid"))) > 0;
		} catch (DbException e) {
			return false;
		}
	}

	/**
	 * 举报（action: inform 内容、inform_comment 评论）
	 */
	public static void jubao(Context context, String action, int id) {
		goToJB(context, action, "", id);
	}

	/**
	 * 打开举报页（s 调用方都给 ""，举报页不用）
	 */
	public static void goToJB(Context context, String action, String s, int id) {
		// Puts action and id into a Bundle stored under the extra key Bundle, so the report screen
		// has to read them from that key; s never reaches the Intent.
		Intent i = new Intent(context, JBActivity.class);
		Bundle argument = new Bundle();
		argument.putString("action", action);
		argument.putInt("id", id);
		i.putExtra("Bundle", argument);
		// The cast after startActivity means context must be an Activity; any other Context throws
		// ClassCastException after the screen has already been started.
		context.startActivity(i);
		((Activity) context).overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * 没有打开着的主页时（如从通知进来）打开应用
	 */
	public static void OpenApp(Context context) {
		// Does nothing while ManageActivity lists a live MainActivity. FLAG_ACTIVITY_NEW_TASK is
		// needed because context may not be an Activity, for example when coming from a
		// notification.
		if (ManageActivity.getInstance().getActivities(MainActivity.class).isEmpty()) {
			Intent i = new Intent(context, WelcomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	/**
	 * 页面里的每张图片点击时调用 window.imagelistner.openImage(图片地址)
	 */
	public static void addImageClickListner(WebView webView) {
		// Only img elements that exist when this runs get a handler, so it has to run after the
		// page has loaded. The script calls an object registered on the WebView under the name
		// imagelistner, such as JavascriptInterface below, which must be added under exactly that
		// name.
		webView.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"img\");"
				+ "for(var i=0;i<objs.length;i++){"
				+ "objs[i].onclick=function(){window.imagelistner.openImage(this.src);};"
				+ "}})()");
	}

	/**
	 * 网页里点图片看大图：点中的图是这条内容（id）已下载到本地的图片时看本地文件
	 */
	public static class JavascriptInterface {
		private final Context context;
		/**
		 * Fallback whose width and height are sent when no local ContentImage matches the clicked
		 * address; it must be non-null for openImage to work.
		 */
		private final ContentImage image;
		/**
		 * Content id used to look up the local image records, matched against their contentid
		 * column.
		 */
		private final int id;

		public JavascriptInterface(Context context, ContentImage image, int id) {
			this.context = context;
			this.image = image;
			this.id = id;
		}

		/**
		 * Android calls JavaScript interface methods on a background thread rather than the UI
		 * thread, which is why the transition below is posted with runOnUiThread.
		 */
		@android.webkit.JavascriptInterface
		public void openImage(String img) {
			ContentImage shown = image;
			String path = img;
			try {
				// Matches the exact address text the page reported. A matching record always
				// supplies the size, but its file is used only when the download is finished and
				// the file still exists; otherwise the network address is kept.
				ContentImage local = MyApplication.getDbUtilsInstance().findFirst(ContentImage.class,
						WhereBuilder.b("contentid", "=", id).and("localUrl", "=", img));
				if (local != null) {
					shown = local;
					if (local.isIsfinish() && local.getPath() != null
							&& new File(local.getPath()).exists()) {
						path = "file://" + local.getPath();
					}
				}
			} catch (DbException e) {
			}
			Intent intent = new Intent();
			intent.putExtra("image", path);
			intent.putExtra("w", shown.getWidth());
			intent.putExtra("h", shown.getHeight());
			intent.setClass(context, ShowWebImageActivity.class);
			final Activity activity = (Activity) context;
			activity.startActivity(intent);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				}
			});
		}
	}

	/**
	 * 图片第一次显示时淡入
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Shared by all listeners in the process, so each URI fades in only the first time it is
		 * shown. Nothing here removes entries, and contains scans the list in order.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Later loads of the same URI, including ones served from cache, are shown without
			// animation.
			if (loadedImage != null && view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				if (!displayedImages.contains(imageUri)) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * 网页加载进度条：宽 width，高 3dp，已加载的部分着色
	 */
	public static Bitmap getLoad(int progress, int max, int width, Context context) {
		// Draws only the loaded part; the rest stays transparent. The filled length is width times
		// progress over max, with progress capped at max: width 1080, progress 30 and max 100 fill
		// 324 pixels.
		int height = dip2px(context, 3);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(context.getResources().getColor(R.color.pro_f));
		new Canvas(bitmap).drawRect(0, 0, width * Math.min(progress, max) / (float) max, height, paint);
		return bitmap;
	}

	/**
	 * 图片下载进度：宽 width 的图，中间是百分数，下面是进度条
	 */
	public static Bitmap getProgress(long current, long total, int width, Context context) {
		if (width <= 0) {
			// A width of 0 or less means the screen width minus 20dp.
			width = getMetrics(context).widthPixels - dip2px(context, 20);
		}
		// The height is at least 60dp, or a quarter of the width when that is larger: width 800 at
		// density 2 gives max(120, 200) = 200.
		int height = Math.max(dip2px(context, 60), width / 4);
		// The percentage is truncated to an integer and capped at 100, and a total of 0 or less
		// reads as 0: 512 of 2048 gives 25.
		int percent = total <= 0 ? 0 : (int) Math.min(100, current * 100 / total);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int fore = context.getResources().getColor(R.color.pro_f);
		int back = context.getResources().getColor(R.color.pro_s);

		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(fore);
		text.setTextSize(dip2px(context, 16));
		text.setTextAlign(Paint.Align.CENTER);
		// The text baseline sits at the vertical centre, so the digits appear just above the
		// middle.
		canvas.drawText(percent + "%", width / 2f, height / 2f, text);

		// The bar starts 10dp below the centre and spans the middle two thirds of the width. The
		// background is drawn full, then the foreground up to the percentage: at width 600 the bar
		// runs from 100 to 500, and at 25% the foreground ends at 200.
		float barTop = height / 2f + dip2px(context, 10);
		// At least 2 pixels tall, even on low-density screens where 3dp rounds to fewer.
		float barHeight = Math.max(2, dip2px(context, 3));
		float left = width / 6f;
		float right = width - left;
		Paint bar = new Paint();
		bar.setColor(back);
		canvas.drawRect(left, barTop, right, barTop + barHeight, bar);
		bar.setColor(fore);
		canvas.drawRect(left, barTop, left + (right - left) * percent / 100f, barTop + barHeight, bar);
		return bitmap;
	}

	/**
	 * 高于 4096 像素的图片按比例缩到 4096 高
	 */
	public static Bitmap zoomin(Bitmap bitmap) {
		// Keeps the aspect ratio: 1000x8192 scales by 0.5 to 500x4096. A null bitmap, or one at or
		// below 4096 high, is returned as the same object.
		int max = 4096;
		if (bitmap == null || bitmap.getHeight() <= max) {
			return bitmap;
		}
		float scale = max / (float) bitmap.getHeight();
		int w = Math.max(1, (int) (bitmap.getWidth() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, max, true);
	}

	/**
	 * 读本地图片，读不到时为 null
	 */
	public static Bitmap getLoacalBitmap(String path) {
		// Gives null for a null path or an unreadable file. decodeStream also gives null when the
		// data is not an image, and the stream is closed in every case.
		if (path == null) {
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			return BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 把图片存到 dir 下的 fileName（png 存成 png，其他存成 jpg）
	 */
	public static void saveImgFile(Bitmap bitmap, String dir, String fileName) throws IOException {
		// If the folder still does not exist after mkdirs, opening the output stream throws, and
		// that reaches the caller as an IOException.
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName);
		// The extension check ignores case, so A.PNG is saved as PNG. Anything else, including
		// .gif or no extension at all, is written as JPEG at quality 100 under the given name.
		Bitmap.CompressFormat format = fileName.toLowerCase(Locale.US).endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(format, 100, fos);
			fos.flush();
		} finally {
			// Closes the stream even when compress or flush throws.
			fos.close();
		}
	}

	/**
	 * 文件夹不存在或里面没有文件（子文件夹里也没有）时为 true
	 */
	public static boolean IsFolderNull(File folder) {
		// A plain file passed in counts as not empty. Inside a folder, any file at any depth makes
		// it non-empty, while nested empty folders do not; an unreadable folder, for which
		// listFiles is null, counts as empty.
		if (!folder.exists()) {
			return true;
		}
		if (!folder.isDirectory()) {
			return false;
		}
		File[] files = folder.listFiles();
		if (files == null) {
			return true;
		}
		for (File f : files) {
			if (!f.isDirectory() || !IsFolderNull(f)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 地址里的文件名（不含 ? 后的参数），如 http://a/b/c.jpg?x=1 为 c.jpg
	 */
	public static String getUrlName(String url) {
		// Text without a slash is returned whole, and a trailing slash gives an empty name: a/b/
		// gives "".
		if (url == null) {
			return "";
		}
		int q = url.indexOf('?');
		String path = q >= 0 ? url.substring(0, q) : url;
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 离线内容的各部分（封面图；图文的页面及其文件，或段子、漫画的每条正文及其图片）都已下载完成时，
	 * 把这条内容标记为离线完成
	 */
	public static void isMainFinish(int id) {
		// Returns as soon as any part is missing or unfinished, so calling it whenever one part
		// finishes marks the entry only once every part is done.
		try {
			DbUtils db = MyApplication.getDbUtilsInstance();
			DeviceMainContentResp main = db.findById(DeviceMainContentResp.class, id);
			// Skips entries that are gone, not offline, or already marked complete.
			if (main == null || !main.isOffline() || main.isOfffinish()) {
				return;
			}
			MainContentImage cover = db.findById(MainContentImage.class, id);
			// A missing cover record counts as done, so entries without a cover are not held back.
			if (cover != null && !cover.isIsfinish()) {
				return;
			}
			// Type id 1 is checked as a single stored page. Any other id, including the 0 that
			// contentTypeId returns for unparseable JSON, takes the content-item path.
			if (contentTypeId(main) == 1) {
				DbTWHtmlData html = db.findById(DbTWHtmlData.class, id);
				if (html == null || !html.isIsfinish()) {
					return;
				}
			} else {
				List<DeviceContentDetailResp> details = new ArrayList<DeviceContentDetailResp>();
				List<Integer> ids = detailIds(main);
				// With no usable ids, every row with this snapid has to be finished, and having no
				// rows at all means not ready. With ids, a single missing row blocks completion.
				if (ids.isEmpty()) {
					List<DeviceContentDetailResp> list = db.findAll(DeviceContentDetailResp.class,
							WhereBuilder.b("snapid", "=", id));
					if (list == null || list.isEmpty()) {
						return;
					}
					details.addAll(list);
				} else {
					for (Integer detailId : ids) {
						DeviceContentDetailResp detail = db.findById(DeviceContentDetailResp.class,
								detailId);
						if (detail == null) {
							return;
						}
						details.add(detail);
					}
				}
				for (DeviceContentDetailResp detail : details) {
					if (!detail.isFinish()) {
						return;
					}
				}
			}
			// Reached only when every check above has passed.
			main.setOfffinish(true);
			db.saveOrUpdate(main);
		} catch (Exception e) {
			// Any database or JSON error is logged and leaves the flag unchanged.
			Log.d("isMainFinish", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * 删除一条离线内容：它的记录、下载记录和下载的文件（页面头部共用的 css 等文件保留）
	 */
	public static void delOffine(int id) {
		// Order: first gather file paths from the download manager for the cover and page, then
		// remove each content item's images and rows, then the page and cover rows, then the files
		// on disk. The main row goes last, so an exception partway through leaves the entry in
		// place to be found again.
		try {
			DbUtils db = MyApplication.getDbUtilsInstance();
			DownloadManager manager = DownloadService.getDownloadManager(MyApplication.getInstance());
			List<String> files = new ArrayList<String>();
			files.addAll(manager.removeDownloads(id, DownloadManager.TYPE_COVER));
			files.addAll(manager.removeDownloads(id, DownloadManager.TYPE_HTML));

			DeviceMainContentResp main = db.findById(DeviceMainContentResp.class, id);
			List<DeviceContentDetailResp> details = db.findAll(DeviceContentDetailResp.class,
					WhereBuilder.b("snapid", "=", id));
			if (details != null) {
				for (DeviceContentDetailResp detail : details) {
					List<ContentImage> images = db.findAll(ContentImage.class,
							WhereBuilder.b("contentid", "=", detail.getId()));
					if (images != null) {
						for (ContentImage image : images) {
							// Images are removed from the download manager under their own id and
							// content type, not under the entry id.
							files.addAll(manager.removeDownloads(image.getId(), image.getContentType()));
							db.delete(image);
						}
					}
					db.delete(detail);
				}
			}
			DbTWHtmlData html = db.findById(DbTWHtmlData.class, id);
			if (html != null) {
				if (html.getPath() != null) {
					files.add(html.getPath());
				}
				db.delete(html);
			}
			MainContentImage cover = db.findById(MainContentImage.class, id);
			if (cover != null) {
				db.delete(cover);
			}
			for (String path : files) {
				// A prefix test on the raw path text; null paths are ignored, and a failed
				// File.delete is silent.
				if (path != null && !path.startsWith(MyConstant.CSS_DIR)) {
					new File(path).delete();
				}
			}
			if (main != null) {
				db.delete(main);
			}
		} catch (Exception e) {
			Log.d("delOffine", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Gives 0 for null, empty or malformed JSON, so callers treat those like any type other than
	 * 1.
	 */
	private static int contentTypeId(DeviceMainContentResp main) {
		try {
			ContentType type = JSON.parseObject(main.getContentType(), ContentType.class);
			return type == null ? 0 : type.getId();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Keeps the order of the text, and duplicates stay in the list.
	 */
	private static List<Integer> detailIds(DeviceMainContentResp main) {
		List<Integer> ids = new ArrayList<Integer>();
		if (main.getIds() == null) {
			return ids;
		}
		for (String s : main.getIds().split(",")) {
			try {
				if (s.trim().length() > 0) {
					ids.add(Integer.parseInt(s.trim()));
				}
			} catch (NumberFormatException e) {
			}
		}
		return ids;
	}

	/**
	 * 时间的文字形式 yyyy-MM-dd HH:mm:ss
	 */
	public static String CovertDate(Date date) {
		// A new SimpleDateFormat is made per call because the class is not thread-safe; a null
		// date throws.
		return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(date);
	}

	public static String getCurrenttime() {
		return CovertDate(new Date(System.currentTimeMillis()));
	}

	/**
	 * 发表时间距今：刚刚、n分钟前、n小时前、n天前、n月前，一年以上为日期
	 */
	public static String gettime(String createTime) throws ParseException {
		// Throws ParseException for text not in the stored pattern. A month counts as 30 days, so
		// 95 days ago gives 3月前, and from 365 days on only the date is shown. A time in the future
		// gives a negative difference and therefore 刚刚.
		Date created = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(createTime);
		long diff = System.currentTimeMillis() - created.getTime();
		long minute = 60 * 1000L;
		long hour = 60 * minute;
		long day = 24 * hour;
		if (diff < minute) {
			return "刚刚";
		} else if (diff < hour) {
			return diff / minute + "分钟前";
		} else if (diff < day) {
			return diff / hour + "小时前";
		} else if (diff < 30 * day) {
			return diff / day + "天前";
		} else if (diff < 365 * day) {
			return diff / (30 * day) + "月前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(created);
	}

	/**
	 * 上次获取主页列表的时间已超过有效期（或读不出）时为 true
	 */
	public static boolean getMaintime(String time) {
		try {
			Date last = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(time);
			// The window is two hours: a fetch made at 10:00 is stale only once more than two
			// hours have passed. A null or malformed time reads as stale.
			return System.currentTimeMillis() - last.getTime() > MAIN_REFRESH_TIME;
		} catch (Exception e) {
			return true;
		}
	}

	public static DisplayMetrics getMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 3dp at density 2.75 gives 8.25 + 0.5, which truncates to 8.
		return (int) (dpValue * scale + 0.5f);
	}

	public static boolean emailCheck(String email) {
		// Leading and trailing spaces are ignored before matching, and null is invalid.
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * 去掉 HTML 标签（换行标签变成换行），还原常见的字符实体
	 */
	public static String htmlTagFilter(String html) {
		if (html == null) {
			return "";
		}
		// Line-break and paragraph-end tags become newlines before all tags are stripped;
		// otherwise they would vanish with the rest.
		String s = html.replaceAll("(?i)<br\\s*/?>", "\n");
		s = s.replaceAll("(?i)</p>", "\n");
		s = s.replaceAll("<[^>]*>", "");
		// &amp; is decoded last, so the text &amp;lt; becomes &lt; rather than <.
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		return s.trim();
	}

	/**
	 * 整段文字着色
	 */
	public static CharSequence setTextColor(String text, int color) {
		// Null text becomes empty, and the span always covers the whole string.
		SpannableString span = new SpannableString(text == null ? "" : text);
		span.setSpan(new ForegroundColorSpan(color), 0, span.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * 这条通知是否已存在本地
	 */
	public static boolean isHaveNotifi(int newsId) {
		try {
			// Matched by newsId only, whatever the current user is.
			return MyApplication.getDbUtilsInstance().count(DbInfomationData.class,
					WhereBuilder.b("newsId", "=", newsId)) > 0;
		} catch (DbException e) {
			return false;
		}
	}

	/**
	 * 当前网络：wifi、mobile，没有网络时为 none
	 */
	public static String getNetType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any active connection that is not Wi-Fi, such as Ethernet, reports mobile.
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return "none";
			}
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			}
			return "mobile";
		} catch (Exception e) {
			return "none";
		}
	}

	/**
	 * 移动网络的制式：2G、3G、4G、5G，不知道时为 unknown
	 */
	public static String getNetWorkType(int networkType) {
		// Codes not listed here, including the unknown type and any newer ones, map to unknown.
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "5G";
		default:
			return "unknown";
		}
	}

	/**
	 * CPU 型号（/proc/cpuinfo 的 Hardware 或 model name），读不到时为 Build.HARDWARE
	 */
	public static String getCpuInfo() {
		try {
			// Returns the text after the colon of the first Hardware or model name line, trimmed.
			// Build.HARDWARE is used when neither line appears or the file cannot be read.
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("Hardware") || line.startsWith("model name")) {
						return line.substring(line.indexOf(':') + 1).trim();
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		}
		return Build.HARDWARE;
	}

	/**
	 * 应用的版本名，读不到时为 ""
	 */
	public static String getVerName(Context context) {
		try {
			// Any failure, including a failed package lookup, gives an empty string.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * newVer 比 currentVer 新时为 true（按点分的各段数字比较，如 1.10 比 1.9 新）
	 */
	public static boolean isNewVersion(String newVer, String currentVer) {
		// Missing parts count as 0, so 1.2 equals 1.2.0 and is not newer. A null or blank current
		// version makes any new version with a non-zero part count as newer.
		if (newVer == null || newVer.trim().length() == 0) {
			return false;
		}
		int[] n = versionParts(newVer);
		int[] c = versionParts(currentVer);
		for (int i = 0; i < Math.max(n.length, c.length); i++) {
			int a = i < n.length ? n[i] : 0;
			int b = i < c.length ? c[i] : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	private static int[] versionParts(String version) {
		if (version == null) {
			return new int[0];
		}
		String[] parts = version.trim().split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Each part keeps only its leading digits, so 2rc1 gives 2 and beta gives 0. A part
			// too large for an int also gives 0.
			String digits = parts[i].replaceAll("\\D.*$", "");
			try {
				numbers[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits);
			} catch (NumberFormatException e) {
				numbers[i] = 0;
			}
		}
		return numbers;
	}
}
