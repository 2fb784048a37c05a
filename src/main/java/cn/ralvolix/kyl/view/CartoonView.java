/*
 * Builds the scrollable detail page for one cartoon entry from a DeviceContentDetailResp. It fills
 * the header and counters and adds one sized ImageView per ContentImage, read from the local
 * database when isoff is true or parsed from the entry's JSON otherwise. Comments are requested
 * over HTTP with getComment, and the two RequestCallBacks store their results in fields and post
 * numbered messages to myHandler, which builds the rows: 1 for the first page, 2 for an appended
 * page, 3 for a just-posted comment, 4 to scroll to the comment area. Reaching the bottom of
 * comment_scr calls onLoadMore, and isloadBoolean keeps that to one page request at a time.
 */
package cn.ralvolix.kyl.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.Activity.ShowWebImageActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.fragment.CartoonFragment;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.ContentImage;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.model.DbZangData;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.model.DeviceCommentInfoReq;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import cn.ralvolix.kyl.model.UserInfoData;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.utils.ManageActivity;
import cn.ralvolix.kyl.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers itself as comment_scr's scroll listener at the end of initData, so that scrolling to
 * the bottom drives comment paging.
 */
public class CartoonView extends LinearLayout implements ObservableScrollView.ScrollViewListener {
	@ViewInject(R.id.comment_scr)
	private ObservableScrollView comment_scr;
	@ViewInject(R.id.cartoon_title)
	private TextView cartoon_title;
	@ViewInject(R.id.cartoon_time)
	private TextView cartoon_time;
	@ViewInject(R.id.cartoon_source)
	private TextView cartoon_source;
	@ViewInject(R.id.cartoon_content)
	private LinearLayout cartoon_content;
	@ViewInject(R.id.share)
	private ImageView share;
	@ViewInject(R.id.zang)
	private TextView zang;
	@ViewInject(R.id.zang_click)
	private RelativeLayout zang_click;
	@ViewInject(R.id.comment)
	private TextView comment;
	@ViewInject(R.id.zang_add)
	private TextView zang_add;
	@ViewInject(R.id.zang_count)
	private TextView zang_count;
	@ViewInject(R.id.fav_count)
	private TextView fav;
	@ViewInject(R.id.fav_click)
	private LinearLayout fav_click;
	@ViewInject(R.id.comment_click)
	private RelativeLayout comment_click;
	@ViewInject(R.id.comment_add)
	private TextView comment_add;
	@ViewInject(R.id.comment_count)
	private TextView comment_count;
	@ViewInject(R.id.comment_input)
	private LinearLayout comment_input;
	@ViewInject(R.id.kong_comments)
	private TextView kong_comments;
	@ViewInject(R.id.hot_comments)
	private LinearLayout hot_comments;
	@ViewInject(R.id.hot_comments_list)
	private LinearLayout hot_comments_list;
	@ViewInject(R.id.new_comments)
	private LinearLayout new_comments;
	@ViewInject(R.id.new_comments_list)
	private LinearLayout new_comments_list;
	@ViewInject(R.id.jb)
	private ImageView jb;
	private Context context;
	/**
	 * The same object is kept for the view's whole life: case 3 raises its comment count in place,
	 * and the footer and paging checks compare that count with the number of rows shown.
	 */
	private DeviceContentDetailResp contentdata;
	/**
	 * Created in initData, then appended as the last child of new_comments each time message 1 is
	 * handled.
	 */
	public XListViewFooter mFooterView;
	private View parent;
	/**
	 * hotComents is replaced by each "all" response, newComents accumulates across responses, and
	 * addComents holds only the most recent appended page.
	 */
	private List<CommentData> hotComents, newComents, addComents;
	/**
	 * Is "all" for the first request and switches to "new" once onLoadMore runs; NewcallBack picks
	 * its parsing branch from it.
	 */
	private String commenttype;
	private boolean isoff;
	/**
	 * One-based page index. onLoadMore raises it before requesting, and a failed request lowers it
	 * again so the same page is asked for next time.
	 */
	private int commentPage = 1;
	private CartoonFragment mCartoonFragment;
	/**
	 * Each content image carries its ContentImage as its tag, and the viewer receives the image
	 * location plus its stored width and height; context must be an Activity for the transition
	 * cast.
	 */
	OnClickListener imageClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ContentImage contentImage = (ContentImage) v.getTag();
			Intent intent = new Intent();
			if (isoff)
				intent.putExtra("image", "file://" + contentImage.getPath());
			else
				intent.putExtra("image", contentImage.getLocalUrl());
			intent.putExtra("w", contentImage.getWidth());
			intent.putExtra("h", contentImage.getHeight());
			intent.setClass(context, ShowWebImageActivity.class);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(
					android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	/**
	 * All setup, including the first comment request, runs synchronously in here, so
	 * _mCartoonFragment must already be non-null.
	 */
	public CartoonView(Context _context, DeviceContentDetailResp _content,
			View _parent, CartoonFragment _mCartoonFragment, boolean _isoff) {
		super(_context);
		context = _context;
		contentdata = _content;
		parent = _parent;
		isoff = _isoff;
		mCartoonFragment = _mCartoonFragment;
		initView();

	}

	/**
	 * Injection must come before initData, which writes to the injected views; the jb listener set
	 * inside initData is replaced by the fragment's listener below, because that line runs
	 * afterwards.
	 */
	private void initView() {
		View convertView = View.inflate(context, R.layout.cartoon_content_item,
				null);
		ViewUtils.inject(CartoonView.this, convertView);
		this.addView(convertView);
		initData();
		jb.setOnClickListener(mCartoonFragment.jbClickListener);
		mCartoonFragment.registerForContextMenu(jb);
	}

	private void initData() {

		new_comments_list.removeAllViews();
		hot_comments.setVisibility(View.GONE);
		mFooterView = new XListViewFooter(context);
		cartoon_title.setText(contentdata.getTitle());
		comment_count.setText(contentdata.getComments() + "");
		// Hides the count badge when there are no comments; case 3 shows it again after a post.
		if (contentdata.getComments() < 1)
			comment_count.setVisibility(View.GONE);
		// If the time cannot be parsed, the time text keeps its layout default.
		try {
			cartoon_time.setText(gettime(contentdata.getCreateTime()));
		} catch (Exception e1) {
		}
		cartoon_content.removeAllViews();

		// Offline content reads the ContentImage rows whose contentid matches this entry; a
		// database error leaves the image column empty.
		if (isoff) {
			List<ContentImage> list;
			try {
				list = MyApplication
						.getDbUtilsInstance()
						.findAll(
								ContentImage.class,
								WhereBuilder.b("contentid", "=",
										contentdata.getId()));
				if (list != null && list.size() > 0)
					getCartoon(list);
			} catch (DbException e) {
			}
		} else {
			List<ContentImage> list = JSON.parseArray(
					contentdata.getContentImages(), ContentImage.class);
			if (list != null && list.size() > 0)
				getCartoon(list);
		}
		cartoon_source.setText(contentdata.getSource());
		share.setTag(contentdata);
		zang_click.setTag(contentdata);
		fav_click.setTag(contentdata);

		// The selected states mirror the local collect and like records for this id under type
		// "info".
		fav.setSelected(Utils.isCollect(contentdata.getId(), "info"));
		zang.setSelected(Utils.isZang(contentdata.getId(), "info"));
		comment.setTag(contentdata);
		zang_count.setText(contentdata.getLikes() + "");
		jb.setTag(contentdata);
		jb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceContentDetailResp obj = (DeviceContentDetailResp) v
						.getTag();

				Utils.goToJB(context, "inform", "", obj.getId());

			}
		});
		fav_click.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final DeviceContentDetailResp obj = (DeviceContentDetailResp) v
						.getTag();
				// Collecting needs the "islog" preference to be "true"; otherwise the host
				// ContentActivity is asked to open login, so context must be that activity.
				if (MyApplication.getSharedPreferences("islog").equals("true")) {
					// Selected means the entry is already collected, so the click removes it
					// instead.
					if (fav.isSelected())
						try {

							Utils.doDelCollect(obj.getId(), context, fav);

						} catch (Exception e) {
						}
					else {
						DeviceActionReq req = new DeviceActionReq();
						req.setAction("collect");
						req.setInfoId(obj.getId());
						DbCollectData dbCollect = new DbCollectData();
						dbCollect.setContentId(obj.getId());
						dbCollect.setContentType(3);
						dbCollect.setType("info");
						// Takes the category name from the first ContentActivity registered in
						// ManageActivity, so at least one must be open.
						dbCollect.setCategoryName(((ContentActivity) ManageActivity
								.getInstance().getActivities(
										ContentActivity.class).get(0)).conttypeName);
						dbCollect.setSource(obj.getSource());
						dbCollect.setTitle(obj.getTitle());
						dbCollect.setKylUid(MyApplication
								.getSharedPreferenceslong("kylUid"));
						Date date = new Date(System.currentTimeMillis());
						dbCollect.setCreateTime(Utils.CovertDate(date));
						dbCollect.setModifyTime(Utils.CovertDate(date));
						// When a cover image is present, the first content image's URL is stored
						// as the cover; an empty image list stores an empty string.
						if (obj.getCoverImage() != null) {
							List<ContentImage> list = JSON.parseArray(
									obj.getContentImages(), ContentImage.class);
							String shareimg = "";
							if (list != null && list.size() > 0)
								shareimg = list.get(0).getLocalUrl();
							dbCollect.setCoverPicUrl(shareimg);
						}
						try {
							Utils.doAction(req, context, fav, null, null,
									dbCollect);
						} catch (Exception e) {
						}
					}
				} else {
					((ContentActivity) context).OpenLog();
				}
			}
		});
		zang_click.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final DeviceContentDetailResp obj = (DeviceContentDetailResp) v
						.getTag();

				// Only an unselected like sends a request, and the click never un-likes. The count
				// on the tagged object is raised first so that doAction can update zang_count and
				// zang_add.
				if (!zang.isSelected()) {
					obj.setLikes(obj.getLikes() + 1);
					DeviceActionReq req = new DeviceActionReq();
					req.setAction("like");
					req.setInfoId(obj.getId());
					DbZangData dbZang = new DbZangData();
					dbZang.setInfoid(obj.getId());
					dbZang.setSnapType("info");
					dbZang.setKylUid(MyApplication
							.getSharedPreferenceslong("kylUid"));
					try {
						Utils.doAction(req, context, zang, zang_count, zang_add,
								dbZang);
					} catch (Exception e) {
					}

				}

				// Stores the same object back, now with its raised like count.
				v.setTag(obj);
			}
		});
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final DeviceContentDetailResp obj = (DeviceContentDetailResp) v
						.getTag();
				DeviceActionReq req = new DeviceActionReq();
				req.setAction("share");
				req.setInfoId(obj.getId());
				req.setCaller("android");
				List<ContentImage> list = JSON.parseArray(
						obj.getContentImages(), ContentImage.class);
				// The share picture is the first content image's URL, or an empty string when
				// there are no images.
				String shareimg = "";
				if (list != null && list.size() > 0)
					shareimg = list.get(0).getLocalUrl();
				SharePopupWindow.getSInstance(context).Show(
						parent,
						0,
						obj.getTitle(),
						obj.getContent(),
						"http://www.funapp.example/content/info_detail/"
								+ obj.getId() + "?client=android", shareimg,
						req);
			}
		});
		comment_click.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Message 4 scrolls the page so the comment area comes into view.
				myHandler.sendEmptyMessage(4);
			}
		});
		comment_input.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyApplication.getSharedPreferences("islog")
						.equals("true")) {
					mCartoonFragment.openInPut();
				} else {
					((ContentActivity) context).OpenLog();
				}
			}
		});
		// Lists are created only when absent, so comments already gathered are kept.
		if (hotComents == null)
			hotComents = new ArrayList<CommentData>();
		if (newComents == null)
			newComents = new ArrayList<CommentData>();
		commenttype = "all";
		// The first request asks for type "all" on page 1. The scroll listener is attached only
		// after this.
		getComment();
		comment_scr.setScrollViewListener(CartoonView.this);
	}

	private String strComment;
	protected int commentid;

	/**
	 * The text is kept in strComment because case 3 builds the local comment row from it once the
	 * server returns the new id.
	 */
	public void sendComment(String comm) {
		strComment = comm;
		DeviceActionReq req = new DeviceActionReq();
		req.setAction("comment");
		req.setInfoId(contentdata.getId());
		req.setContent(strComment);
		req.setCaller("android");
		req.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
		req.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
		try {
			MyApplication
					.getHttpUtilsInstance()
					.send(HttpRequest.HttpMethod.POST,
							"http://api.funapp.example/api/content/log_action",
							Utils.getRequestParams(req), sendcallBack);
		} catch (Exception e) {
		}
	}

	/**
	 * Whole days since creation decide the label. For 45 days, 45/30 is 1, giving "1" plus the
	 * months suffix. For 10 days, 10/30 is 0, giving "10" plus the days suffix. Anything under 24
	 * hours is day 0 and gives the today label.
	 */
	private String gettime(String c) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date creat = sdf.parse(c);
		long days = (System.currentTimeMillis() - creat.getTime()) / (24 * 60 * 60 * 1000L);
		if (days / 30 != 0)
			return days / 30 + "月前";
		else if (days == 0)
			return "今天";
		else
			return days + "天前";
	}

	@SuppressLint("ResourceAsColor")
	private void getCartoon(List<ContentImage> list) {
		// Each image fills the screen width minus 10dp and keeps its aspect ratio. With a 1080px
		// screen at density 3, w is 1050; a 700x1400 image scales by 1.5, giving h of 2100.
		for (int i = 0; i < list.size(); i++) {
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ImageView image = new ImageView(context);
			image.setTag(list.get(i));
			image.setScaleType(ImageView.ScaleType.FIT_START);
			image.setOnClickListener(imageClick);
			float w = Utils.getMetrics(context).widthPixels
					- Utils.dip2px(context, 10);

			float scaleWidth = w / list.get(i).getWidth();
			int h = (int) (scaleWidth * list.get(i).getHeight());
			imageParams.height = h;
			imageParams.width = (int) w;
			Log.d("cartoomView", list.get(i).getWidth() + "," + list.get(i).getHeight() + "," + w + "," + h + ",,"
					+ list.get(i).getLocalUrl());
			// The view is added at its final size before loading starts, so the column already has
			// its full height before any bitmap arrives.
			cartoon_content.addView(image, imageParams);
			if (isoff)
				ImageLoaderOperate.getInstance(context).loaderImageloaddz(
						"file://" + list.get(i).getPath(), image, context);
			else {
				ImageLoaderOperate.getInstance(context).loaderImagecartton(
						list.get(i).getLocalUrl(), image,
						new AnimateFirstDisplayListener(), context);
			}
		}

	}

	/**
	 * Shows one image inside a WebView. A placeholder ImageView stands in until onPageFinished
	 * swaps in the WebView, and the JavaScript interface named imagelistner receives the image's
	 * src when it is tapped.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void lodweb(final ContentImage contentImage,
			final LinearLayout.LayoutParams imageParams) {

		WebView webView = new WebView(context);
		webView.setInitialScale(100);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new Utils.JavascriptInterface(context, contentImage,
				contentdata.getId()), "imagelistner");
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		float w = Utils.getMetrics(context).widthPixels - 20;

		float scaleWidth = w / contentImage.getWidth();
		int h = (int) (scaleWidth * contentImage.getHeight());

		// The URL is HTML-encoded so that quotes in it cannot break out of the src attribute.
		String localUrl = contentImage.getLocalUrl();
		String data = "<html><body><center><img src=\""
				+ (localUrl == null ? "null" : TextUtils.htmlEncode(localUrl))
				+ "\" width=\"" + w + "\" height=\"" + h
				+ "\" onclick=\"window.imagelistner.openImage(this.src)\"/></center></body></html>";
		webView.loadDataWithBaseURL("", data, "text/html", "utf-8", null);
		final ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.load);
		cartoon_content.addView(image, imageParams);
		// The placeholder is carried as the WebView's tag so onPageFinished can find and remove
		// it.
		webView.setTag(image);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// swap the loading placeholder for the rendered page
				ImageView image = (ImageView) view.getTag();
				cartoon_content.removeView(image);
				cartoon_content.addView(view, imageParams);

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				view.getSettings().setJavaScriptEnabled(true);
				super.onPageStarted(view, url, favicon);

			}
		});
		// This runs after the placeholder was added, but the same LayoutParams object is reused
		// when the WebView is added, so the WebView gets this width.
		imageParams.width = Utils.getMetrics(context).widthPixels - 5;
	}

	/**
	 * Posts the content id, commentPage and commenttype, and hands the reply to NewcallBack.
	 */
	private void getComment() {
		DeviceCommentInfoReq req = new DeviceCommentInfoReq();
		req.setContentId(contentdata.getId());
		req.setPageNumber(commentPage);
		req.setType(commenttype);
		try {
			MyApplication
					.getHttpUtilsInstance()
					.send(HttpRequest.HttpMethod.POST,
							"http://api.funapp.example/api/content/info_comments",
							Utils.getRequestParams(req), NewcallBack);
		} catch (Exception e) {

		}
	}

	/**
	 * Acts only on status 200 with a true result, reads the data as the new comment's integer id,
	 * then posts message 3.
	 */
	private RequestCallBack<String> sendcallBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse resp = JSON.parseObject(result,
							BaseResponse.class);
					if (resp.getResult()) {
						commentid = Integer.parseInt(resp.getData());
						myHandler.sendEmptyMessage(3);
					}
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};
	/**
	 * Handles messages on the looper of the thread that creates the view. Every case runs inside
	 * one try, so an exception in any case is dropped silently.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// Builds the first page: hot rows only when the list is non-empty, then new rows,
				// and the empty-state text hides if either list has entries.
				case 1:
					// ++++++初始化评论+++++++
					if (hotComents.size() == 0) {
						hot_comments.setVisibility(View.GONE);
					} else {

						// 热点评论
						hot_comments.setVisibility(View.VISIBLE);
						for (int i = 0; i < hotComents.size(); i++) {
							HotCommentView hot = new HotCommentView(context,
									hotComents.get(i), true, mCartoonFragment.commentClickListener);
							hot_comments_list.addView(hot);
							mCartoonFragment.registerForContextMenu(hot.comment_content);
						}

					}
					// 最新评论
					if (newComents.size() != 0) {
						for (int i = 0; i < newComents.size(); i++) {
							HotCommentView hot = new HotCommentView(context,
									newComents.get(i), false, mCartoonFragment.commentClickListener);
							new_comments_list.addView(hot);
							mCartoonFragment.registerForContextMenu(hot.comment_content);
						}
					}
					if (hotComents.size() != 0 || newComents.size() != 0) {
						kong_comments.setVisibility(View.GONE);
					}
					new_comments.addView(mFooterView,
							new_comments.getChildCount());
					// The footer hides once rows shown reach the server count; for example, 3
					// comments with 3 rows hides it.
					if (contentdata.getComments() <= new_comments_list
							.getChildCount()) {
						mFooterView.hide();
					}
					break;
				// Appends the latest page, and hides the footer only when the row count exactly
				// equals the server total.
				case 2:
					if (addComents != null && addComents.size() > 0) {
						for (int i = 0; i < addComents.size(); i++) {
							HotCommentView hot = new HotCommentView(context,
									addComents.get(i), false, mCartoonFragment.commentClickListener);
							new_comments_list.addView(hot);
							mCartoonFragment.registerForContextMenu(hot.comment_content);
						}
						kong_comments.setVisibility(View.GONE);
					}
					if (contentdata.getComments() == new_comments_list
							.getChildCount()) {
						mFooterView.hide();
					}
					break;
				// Builds the new comment locally from strComment and the returned id, saves it,
				// puts it at the top of the list, raises the count, and then scrolls to it.
				case 3:
					CommentData cmData = new CommentData();
					cmData.setContent(strComment);
					cmData.setLikes(0);
					cmData.setId(commentid);
					cmData.setContentType(3);
					cmData.setContentId(contentdata.getId());
					cmData.setKylUid(MyApplication
							.getSharedPreferenceslong("kylUid"));
					cmData.setTitle(contentdata.getTitle());

					Date date = new Date(System.currentTimeMillis());
					cmData.setCreateTime(Utils.CovertDate(date));
					// The nickname and avatar come from the stored userinfo JSON, and only while
					// logged in.
					if (MyApplication.getSharedPreferences("islog").equals(
							"true")) {
						UserInfoData infoData = JSON.parseObject(MyApplication
								.getSharedPreferences("userinfo"),
								UserInfoData.class);
						cmData.setNickName(infoData.getNickName());
						cmData.setAvatarUrl(infoData.getAvatarUrl());
					}
					try {
						MyApplication.getDbUtilsInstance().saveOrUpdate(cmData);
					} catch (DbException e) {
					}
					HotCommentView hot = new HotCommentView(context, cmData,
							false, mCartoonFragment.commentClickListener);
					new_comments_list.addView(hot, 0);
					mCartoonFragment.registerForContextMenu(hot.comment_content);
					kong_comments.setVisibility(View.GONE);
					comment_count.setVisibility(View.VISIBLE);
					contentdata.setComments(contentdata.getComments() + 1);
					comment_count.setText(contentdata.getComments() + "");
					myHandler.sendEmptyMessage(4);
					Toast.makeText(context, "发表成功！", Toast.LENGTH_SHORT).show();
					break;
				// Scrolls to the top of the comment area, or to the furthest possible scroll if
				// that lies lower. With content 2000, viewport 1200 and a child of 2600, the limit
				// 1400 is below 2000, so it scrolls to 1400; with a child of 5000 it scrolls to
				// 2000.
				case 4:

					int wheight = cartoon_content.getMeasuredHeight();
					int height = comment_scr.getHeight();
					int sh = comment_scr.getChildAt(0).getMeasuredHeight();
					if ((sh - height) > wheight)
						comment_scr.scrollTo(0, wheight);
					else
						comment_scr.scrollTo(0, sh - height);

					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Both paths clear isloadBoolean. An "all" reply replaces the hot list, appends new comments
	 * and posts 1. A "new" reply posts 2 only for a non-empty page, so an empty page leaves
	 * commentPage advanced.
	 */
	private RequestCallBack<String> NewcallBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			isloadBoolean = false;
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse resp = JSON.parseObject(result,
							BaseResponse.class);
					if (resp.getResult()) {
						try {
							if (commenttype.equals("all")) {
								hotComents = JSON.parseArray(JSON
										.parseObject(resp.getData()).getString(
												"hotComments"),
										CommentData.class);
								List<CommentData> nlist = JSON
										.parseArray(
												JSON.parseObject(resp.getData())
														.getString("newComments"),
												CommentData.class);
								if (nlist != null && nlist.size() > 0)
									newComents.addAll(nlist);
								myHandler.sendEmptyMessage(1);
							} else {
								List<CommentData> list = JSON.parseArray(JSON
										.parseObject(resp.getData()).getString(
												"newComments"),
										CommentData.class);
								if (list != null && list.size() > 0) {
									addComents = list;
									myHandler.sendEmptyMessage(2);
								}
							}

						} catch (Exception e) {
						}
					}
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {

			isloadBoolean = false;
			// Steps the page back so the next scroll to the bottom asks for the same page again.
			commentPage = commentPage - 1;
		}
	};
	/**
	 * Is true while a "new" page request is in flight, which blocks repeat requests from further
	 * scroll events.
	 */
	private Boolean isloadBoolean = false;

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		/**
		 * 重写onScrollChanged方法的实际效果为，当Scrollview的竖向滚动条一旦达到最底部就会触发此事件，即执行加载数据的事件。
		 */
		int height = scrollView.getHeight();
		// The bottom is detected by exact equality of scroll offset plus viewport height with the
		// child's measured height.
		int scrollViewMeasuredHeight = comment_scr.getChildAt(0)
				.getMeasuredHeight();
		if ((y + height == scrollViewMeasuredHeight)
				&& new_comments_list.getChildCount() > 1) {

			// Loads more only while fewer rows are shown than the server count; with 25 comments
			// and 20 rows, it loads.
			if (!((contentdata.getComments() <= new_comments_list
					.getChildCount()))) {
				onLoadMore();
			}
		}
	}

	/**
	 * Public, so the footer or the fragment can also request the next page.
	 */
	public void onLoadMore() {

		if (!isloadBoolean) {

			isloadBoolean = true;
			commentPage = commentPage + 1;
			// When no rows exist yet, the page resets to 1 rather than skipping ahead.
			if (new_comments_list.getChildCount() < 1)
				commentPage = 1;
			commenttype = "new";
			getComment();
		}
	}

	/**
	 * getCartoon creates a fresh listener for each image, so each displayedImages list only sees
	 * that one image's URI, and the fade runs the first time that image completes.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {

				ImageView imageView = (ImageView) view;
				// Once loaded, the image is centred within the box sized in getCartoon, instead of
				// staying pinned to the start.
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Log.d("cartoomView",
						imageView.getWidth() + "," + imageView.getHeight()
								+ "," + loadedImage.getWidth() + ","
								+ loadedImage.getHeight());
				// Bitmaps taller than 4096 pixels go through Utils.zoomin on one device brand;
				// every other case shows the bitmap as loaded.
				if (loadedImage.getHeight() > 4096) {
					if (android.os.Build.BRAND.equals("Meizu"))
						imageView.setImageBitmap(Utils.zoomin(loadedImage));
					else
						imageView.setImageBitmap(loadedImage);
				} else
					imageView.setImageBitmap(loadedImage);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
