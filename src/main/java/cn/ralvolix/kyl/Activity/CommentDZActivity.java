/*
 * Shows one post in full with its cover image and its hot and new comments, and lets the user
 * like, collect, share, report, copy or comment on it. onCreate reads the content id and the
 * offline flag, and getdata posts a detail request. callBack parses the post and both comment
 * lists, then sends message 1 so the handler runs initView on the main thread. Scrolling to the
 * bottom calls onLoadMore, whose NewcallBack hands a page to handler case 2. A comment written in
 * InputCommentActivity returns through onActivityResult, sendComment and sendcallBack to handler
 * case 3. A reading-log row is saved when the view is built, and onDestroy adds the time spent to
 * it.
 */
package cn.ralvolix.kyl.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.ContentImage;
import cn.ralvolix.kyl.model.ContentInfo;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.model.DbRedingLogData;
import cn.ralvolix.kyl.model.DbZangData;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.model.DeviceCommentInfoReq;
import cn.ralvolix.kyl.model.DeviceContentReq;
import cn.ralvolix.kyl.model.UserInfoData;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.CircleImageView;
import cn.ralvolix.kyl.view.HotCommentView;
import cn.ralvolix.kyl.view.ObservableScrollView;
import cn.ralvolix.kyl.view.SharePopupWindow;
import cn.ralvolix.kyl.view.XListViewFooter;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.DonwGifTask;
import pl.droidsonroids.gif.GifImageView;

/**
 * Implements ScrollViewListener so that onScrollChanged can spot the bottom of comment_scr and
 * start paging; the listener is only attached once initView has content to show.
 */
public class CommentDZActivity extends BaseActivity implements
		ObservableScrollView.ScrollViewListener {

	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.c_image)
	private LinearLayout c_img;
	@ViewInject(R.id.share)
	private ImageView dz_share;
	@ViewInject(R.id.fav_click)
	private LinearLayout fav_click;
	@ViewInject(R.id.comment)
	private TextView comment;
	@ViewInject(R.id.comment_add)
	private TextView comment_add;
	@ViewInject(R.id.zang)
	private TextView zang;
	@ViewInject(R.id.zang_add)
	private TextView zang_add;
	@ViewInject(R.id.comment_count)
	private TextView comment_count;
	@ViewInject(R.id.comment_input)
	private LinearLayout comment_input;
	@ViewInject(R.id.zang_click)
	private RelativeLayout zang_click;
	@ViewInject(R.id.fav_count)
	private TextView dz_fav;
	@ViewInject(R.id.dz_user)
	private TextView user;
	@ViewInject(R.id.dz_content)
	private TextView content;
	@ViewInject(R.id.dz_userimage)
	private CircleImageView userView;
	@ViewInject(R.id.zang_count)
	private TextView zang_count;
	@ViewInject(R.id.jb)
	private ImageView jb;
	@ViewInject(R.id.comment_click)
	private RelativeLayout comment_click;
	@ViewInject(R.id.hot_comments_list)
	private LinearLayout hot_comments_list;
	@ViewInject(R.id.hot_comments)
	private LinearLayout hot_comments;
	@ViewInject(R.id.new_comments)
	private LinearLayout new_comments;
	@ViewInject(R.id.new_comments_list)
	private LinearLayout new_comments_list;
	@ViewInject(R.id.comment_scr)
	private ObservableScrollView comment_scr;
	@ViewInject(R.id.kong_comments)
	private TextView kong_comments;
	@ViewInject(R.id.top_line)
	private TextView top_line;

	/**页脚刷新*/
	public XListViewFooter mFooterView;

	/**
	 * Reading-log row built in initView, where logId and createTime get the same millisecond
	 * timestamp; onDestroy later stores how long the screen was open, measured from createTime.
	 */
	private DbRedingLogData dbRedingLogData;
	/**
	 * Id taken from the launching Bundle; used for the detail request, comment paging, removing a
	 * collect, and stamping comments built locally in handler case 3.
	 */
	private int contentid;
	/**
	 * hotComents and newComents come from the detail response; addComents holds the latest page
	 * from NewcallBack until handler case 2 renders it.
	 */
	private List<CommentData> addComents, newComents, hotComents;
	/**
	 * Starts at 1 because the detail response already carries the first page of new comments, so
	 * the first onLoadMore asks for page 2.
	 */
	private int commentPage = 1;
	/**
	 * Id of the comment just posted, parsed from the sendcallBack response and read by handler
	 * case 3 together with strComment.
	 */
	private int commentid;
	private String strComment;
	/**
	 * True while a page request is in flight, so repeated bottom-of-scroll events don't send
	 * duplicate requests; NewcallBack resets it on both success and failure.
	 */
	private Boolean isloadBoolean = false;

	/**
	 * When true, the cover image is read from a local ContentImage database row and shown from its
	 * file path instead of being parsed from the cover JSON and loaded from the network.
	 */
	private boolean isoff;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dz_comment);
		ViewUtils.inject(this);
		// The caller must supply a Bundle extra named "Bundle"; getBundleExtra returns null
		// without it, and the reads below would then throw.
		Bundle b = this.getIntent().getBundleExtra("Bundle");
		this.contentid = b.getInt("contentid");
		this.isoff = b.getBoolean("isoff");
		// The hot section stays hidden until initView knows there is at least one hot comment.
		this.hot_comments.setVisibility(View.GONE);
		this.getdata();
		// jb shares the context menu used by comment texts; openMenu tells onContextItemSelected
		// which target the menu is acting on.
		registerForContextMenu(jb);
	}

	/**
	 * Sends the content id as request parameters; the reply arrives asynchronously in callBack,
	 * and any exception while sending is swallowed, leaving the screen empty.
	 */
	private void getdata() {
		DeviceContentReq req = new DeviceContentReq();
		req.setContentId(contentid);
		try {
			MyApplication
					.getHttpUtilsInstance()
					.send(HttpRequest.HttpMethod.POST,
							"http://api.app.example/api/content/info_detail",
							Utils.getRequestParams(req), callBack);
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a progress dialog the user can't cancel while the request runs and dismisses it on
	 * both success and failure.
	 */
	private RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			CommentDZActivity.this.showProgressDialogNoCancel();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			dismissProgressDialog();
			// Continues only on HTTP 200 with the response flag set; the data field is a JSON
			// string that is parsed again for each of its three keys.
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse baseResponse = JSON.parseObject(result,
							BaseResponse.class);
					if (baseResponse.getResult()) {
						try {
							contentInfo = JSON.parseObject(JSON.parseObject(
									baseResponse.getData()).getString(
									"contentInfo"), ContentInfo.class);
							hotComents = JSON.parseArray(JSON.parseObject(
									baseResponse.getData()).getString(
									"hotComments"), CommentData.class);
						    newComents = JSON.parseArray(JSON.parseObject(
									baseResponse.getData()).getString(
									"newComments"), CommentData.class);
							// Rendering is moved to the handler, which was created with the
							// activity on the main thread; if parsing throws, the message is never
							// sent and nothing is drawn.
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			dismissProgressDialog();
		}
	};

	/**
	 * Null until the detail request succeeds; every click branch checks it so taps made before
	 * loading finishes do nothing.
	 */
	private ContentInfo contentInfo;

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void initView() {

		if (contentInfo != null) {
			// The log is saved with duration 0 now so a row exists even if the screen is left
			// quickly; onDestroy fills in the real duration.
			dbRedingLogData = new DbRedingLogData();
			long time = System.currentTimeMillis();
			dbRedingLogData.setLogId(time);
			dbRedingLogData.setKylUid(MyApplication
					.getSharedPreferenceslong("kylUid"));
			dbRedingLogData.setInfoId(contentInfo.getId());
			dbRedingLogData.setCreateTime(time);
			dbRedingLogData.setDuration(0);
			dbRedingLogData.setError(0);
			try {
				MyApplication.getDbUtilsInstance().saveOrUpdate(dbRedingLogData);
			} catch (DbException e1) {
			}
			// The footer is added as the last child of new_comments, after the list container, so
			// it stays below every comment added later.
			this.mFooterView = new XListViewFooter(this);
			new_comments.addView(this.mFooterView,new_comments.getChildCount());
			// The scroll listener is attached only here, so onScrollChanged can't try to page
			// before contentInfo exists.
			comment_scr.setScrollViewListener(this);
			c_img.removeAllViews();
			user.setText(contentInfo.getAuthor());
			content.setText(Utils.htmlTagFilter(contentInfo.getContent()));
			ImageLoaderOperate.getInstance(this).loaderImage(contentInfo.getAvatarUrl(), userView);
			if (contentInfo.getCoverImage() != null) {
				ContentImage cimage = null;
				if(isoff){
					try {
						// Offline, the image comes from the first ContentImage row whose contentid
						// equals this post's id, and the result is null if there is no such row.
						cimage = MyApplication.getDbUtilsInstance().findFirst(ContentImage.class, WhereBuilder.b("contentid","=",contentInfo.getId()));
					} catch (DbException e) {
					}
				}else{
					cimage = JSON.parseObject(
							contentInfo.getCoverImage(), ContentImage.class);
				}
				if (cimage != null) {
					String shareimg = cimage.getLocalUrl();
					// The text after the last dot picks the GIF path, e.g. "x/y.gif" gives "gif";
					// with no dot, lastIndexOf returns -1 and the whole string is compared.
					String h = shareimg.substring(shareimg.lastIndexOf(".") + 1);

					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					// Width is the screen width less 40dp, and height keeps the aspect ratio: a
					// 1080px screen at density 3 gives w = 960, so a 480x300 image gets scale 2.0
					// and hi = 600.
					float w = Utils.getMetrics(CommentDZActivity.this).widthPixels
							- Utils.dip2px(CommentDZActivity.this, 40);
					float scaleWidth = w / cimage.getWidth();

					int hi = (int) (cimage.getHeight() * scaleWidth);
					final GifImageView g = new GifImageView(this);
					g.setScaleType(ImageView.ScaleType.FIT_START);
					imageParams.height = hi;
					imageParams.width = (int) w;
					c_img.addView(g, imageParams);
					if (h.equals("gif")) {
						if(isoff){
							g.setImageURI(Uri.parse("file://"+cimage.getPath()));
						}else{
							if (handler == null) {
								handler = new Handler();
							}
							// The GIF cache directory is created first because both the
							// cached-file check and the download write under MyConstant.GIF_DIR.
							File f = new File(MyConstant.GIF_DIR);
							if (!f.exists()) {
								f.mkdirs();
							}
							final String name = Utils.getUrlName(cimage.getLocalUrl());
							
							// The cache file is named after the URL; if a GIF is already stored
							// there it is shown straight away, otherwise DonwGifTask downloads it
							// to that path and its listener gets the view, file URI, handler and
							// width.
							if (DonwGifTask.isGif(MyConstant.GIF_DIR + name)) {
								handler.post(new Runnable() {
									public void run() {
										g.setImageURI(Uri.parse("file://"+MyConstant.GIF_DIR + name));
									}
								});
							} else {
								DonwGifTask.setSaveFile(cimage.getLocalUrl(),MyConstant.GIF_DIR + name,new DonwGifTask.myDownloadListener(g,
												"file://" + MyConstant.GIF_DIR
														+ name, handler,
												CommentDZActivity.this, (int) w));
							}
						}
					} else {
						if (isoff) {
							ImageLoaderOperate.getInstance(CommentDZActivity.this).loaderImageloaddz("file://"+cimage.getPath(), g, this);
						} else {
							ImageLoaderOperate.getInstance(CommentDZActivity.this).loaderImageloaddz(cimage.getLocalUrl(), g, this);
						}
					}

					// The ContentImage rides on the view tag, and the click listener reads it back
					// from the clicked view.
					g.setTag(cimage);
					g.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ContentImage imagePath = (ContentImage) v.getTag();
							Intent intent = new Intent();
							if (isoff) {
								// The viewer gets the same kind of source as the inline image, a
								// file URI offline or the remote URL online, plus the original
								// pixel width and height.
								intent.putExtra("image", "file://"+imagePath.getPath());
							} else {
								intent.putExtra("image", imagePath.getLocalUrl());
							}
							intent.putExtra("w", imagePath.getWidth());
							intent.putExtra("h", imagePath.getHeight());
							intent.setClass(CommentDZActivity.this,
									ShowWebImageActivity.class);
							CommentDZActivity.this.startActivity(intent);
							CommentDZActivity.this.overridePendingTransition(
									android.R.anim.fade_in,
									android.R.anim.fade_out);

						}
					});

				}
			}

			// The "+1" indicators start hidden; the count views carry contentInfo as their tag.
			zang_add.setVisibility(View.GONE);
			comment_add.setVisibility(View.GONE);
			dz_share.setTag(contentInfo);
			zang.setTag(contentInfo);
			comment.setTag(contentInfo);
			comment_count.setTag(contentInfo);
			zang_count.setTag(contentInfo);
			dz_fav.setTag(contentInfo);
			// Collected and liked states are looked up through Utils by content id under type
			// "info".
			dz_fav.setSelected(Utils.isCollect(contentInfo.getId(), "info"));
			zang.setSelected(Utils.isZang(contentInfo.getId(), "info"));
			zang_count.setText(contentInfo.getLikes() + "");
			comment_count.setText(contentInfo.getComments() + "");
			// A zero count is hidden; handler case 3 shows it again after the first comment is
			// posted.
			if (contentInfo.getComments() < 1) {
				comment_count.setVisibility(View.GONE);
			} 
		}
		// Null lists become empty ones so the size checks below and the rendering loops work
		// without null checks.
		if (hotComents == null) {
			hotComents = new ArrayList<CommentData>();
		}
		if (newComents == null) {
			newComents = new ArrayList<CommentData>();
		}
		if (hotComents.size() == 0) {
			hot_comments.setVisibility(View.GONE);
		} else {
			hot_comments.setVisibility(View.VISIBLE);
			// Hot comments are built with flag true and new ones with false; every comment text is
			// registered for the shared context menu, and commentClickListener records which
			// comment was pressed.
			for (int i = 0; i < hotComents.size(); i++) {
				HotCommentView hotCommentView = new HotCommentView(this,
						hotComents.get(i), true, commentClickListener);
				hot_comments_list.addView(hotCommentView);
				registerForContextMenu(hotCommentView.comment_content);
			}
		}

		if (newComents.size() != 0) {
			for (int i = 0; i < newComents.size(); i++) {
				HotCommentView hotCommentView = new HotCommentView(this,
						newComents.get(i), false, commentClickListener);
				new_comments_list.addView(hotCommentView);
				registerForContextMenu(hotCommentView.comment_content);
			}
		}

		// The empty-comments text is hidden as soon as either list has at least one entry.
		if (hotComents.size() != 0 || newComents.size() != 0) {
			this.kong_comments.setVisibility(View.GONE);
		}
		// When the total count equals the rows already shown, e.g. 3 comments and 3 rows, there is
		// nothing left to page, so the footer is hidden.
		if (contentInfo.getComments() == this.new_comments_list.getChildCount()) {
			this.mFooterView.hide();
		}
	}

	/**
	 * Runs on the main thread: what 1 builds the screen, 2 appends a fetched page and 3 inserts a
	 * just-posted comment; an exception in any branch is swallowed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 1:
					initView();
					break;
				case 2:
					// Each fetched page is appended after the existing rows in server order.
					if (addComents != null && addComents.size() > 0) {
						for (int i = 0; i < addComents.size(); i++) {
							HotCommentView hotCommentView = new HotCommentView(
									CommentDZActivity.this,
									addComents.get(i), false,
									commentClickListener);
							new_comments_list.addView(hotCommentView);
							registerForContextMenu(hotCommentView.comment_content);
						}
						kong_comments.setVisibility(View.GONE);
					}
					// Uses <= so the footer also hides when more rows are shown than the total,
					// e.g. a total of 25 with 20 from pages plus one posted locally.
					if (contentInfo.getComments() <= new_comments_list.getChildCount()) {
						mFooterView.hide();
					}
					break;
				case 3:
					// Instead of reloading, the new comment is built locally from the
					// server-issued id, the text kept in strComment, likes 0, content type 2 and
					// the current time.
					CommentData data = new CommentData();
					data.setContent(strComment);
					data.setId(commentid);
					data.setLikes(0);
					data.setContentId(CommentDZActivity.this.contentid);
					data.setContentType(2);
					data.setKylUid(MyApplication
							.getSharedPreferenceslong("kylUid"));
					data.setTitle(CommentDZActivity.this.contentInfo.getTitle());
					data.setCreateTime(Utils
							.CovertDate(new Date(System.currentTimeMillis())));
					// Nickname and avatar are filled only when the "islog" preference is "true",
					// from the stored userinfo JSON.
					if (MyApplication.getSharedPreferences("islog").equals(
							"true")) {
						UserInfoData infoData = JSON.parseObject(MyApplication
								.getSharedPreferences("userinfo"),
								UserInfoData.class);
						data.setNickName(infoData.getNickName());
						data.setAvatarUrl(infoData.getAvatarUrl());
					}
					try {
						MyApplication.getDbUtilsInstance().saveOrUpdate(data);
					} catch (DbException e) {
					}
					HotCommentView hotCommentView = new HotCommentView(
							CommentDZActivity.this, data, false,
							commentClickListener);
					// Index 0 puts the newest comment at the top of the list.
					new_comments_list.addView(hotCommentView,0);
					registerForContextMenu(hotCommentView.comment_content);

					CommentDZActivity.this.kong_comments.setVisibility(View.GONE);
					CommentDZActivity.this.comment_count
							.setVisibility(View.VISIBLE);
					MyConstant.setComment();
					// Raising the total together with adding a row keeps the footer checks that
					// compare the total with the row count consistent.
					CommentDZActivity.this.contentInfo
					.setComments(CommentDZActivity.this.contentInfo
							.getComments() + 1);
					CommentDZActivity.this.comment_count
							.setText(CommentDZActivity.this.contentInfo
									.getComments() + "");
					Toast.makeText(CommentDZActivity.this, "发表成功！",
							Toast.LENGTH_SHORT).show();
					break;
				}

			} catch (Exception e) {
			}

		}

	};

	/**
	 * 1 means the context menu targets the post (set when jb is clicked) and 2 means it targets a
	 * comment (set on long-press); onContextItemSelected reads it.
	 */
	private int openMenu = 1;
	CommentData onclickCommentData;
	/**评论长按监听*/
	View.OnLongClickListener commentClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			onclickCommentData = (CommentData) v.getTag();
			openMenu = 2;
			return false;
		}
	};

	/**
	 * xUtils binds these view ids to this method; each branch except back and jb does nothing
	 * until contentInfo has loaded.
	 */
	@OnClick({R.id.share, R.id.jb, R.id.back_text, R.id.fav_click, R.id.zang_click, R.id.comment_click, R.id.comment_input})
	public void click(View v) {
		switch (v.getId()) {
		case R.id.zang_click:
			if (contentInfo != null) {
				// Only an unliked post can be liked, and there is no unlike; Utils.doAction gets
				// the views to update and a DbZangData for the local record.
				if(!zang.isSelected()){
					DeviceActionReq req = new DeviceActionReq();
					req.setAction("like");
					req.setInfoId(this.contentInfo.getId());
					DbZangData dbZang = new DbZangData();
					dbZang.setInfoid(this.contentInfo.getId());
					dbZang.setSnapType("info");
					dbZang.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
					try {
						Utils.doAction(req, this, zang, zang_count, zang_add,dbZang);
					} catch (Exception e) {
					}
				}
			}
			break;
		case R.id.fav_click:
			if (contentInfo != null) {
				// Collecting requires the "islog" preference to be "true"; a selected star removes
				// the collect by contentid, otherwise a DbCollectData row is built and sent with
				// the "collect" action.
				if (MyApplication.getSharedPreferences("islog").equals("true")) {
					if (dz_fav.isSelected()) {
						try {
							Utils.doDelCollect(contentid, this, dz_fav);
						} catch (Exception e) {
						}
					} else {
						DeviceActionReq req = new DeviceActionReq();
						req.setAction("collect");
						req.setInfoId(this.contentInfo.getId());
						DbCollectData dbCollect = new DbCollectData();
						dbCollect.setContentId(contentInfo.getId());
						dbCollect.setContentType(2);
						dbCollect.setType("info");
						dbCollect.setSource(contentInfo.getSource());
						dbCollect.setTitle(contentInfo.getTitle());
						dbCollect.setCategoryName("段子");
						dbCollect.setKylUid(MyApplication
								.getSharedPreferenceslong("kylUid"));
						Date date = new Date(System.currentTimeMillis());
						dbCollect.setCreateTime(Utils.CovertDate(date));
						dbCollect.setModifyTime(Utils.CovertDate(date));
						// The collect record keeps the cover image URL parsed from the cover JSON,
						// whatever isoff is.
						if (this.contentInfo.getCoverImage() != null) {
							ContentImage cimage = JSON.parseObject(
									contentInfo.getCoverImage(),
									ContentImage.class);
							dbCollect.setCoverPicUrl(cimage.getLocalUrl());
						}

						try {
							Utils.doAction(req, this, dz_fav,
									null, null, dbCollect);
						} catch (Exception e) {
						}
					}
				} else {
					Intent i = new Intent(this, LoginActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.activity_up_open,
							R.anim.activity_up);
				}
			}
			break;
		case R.id.share:
			if (contentInfo != null) {
				DeviceActionReq req = new DeviceActionReq();
				req.setAction("share");
				req.setInfoId(this.contentInfo.getId());
				req.setCaller("android");
				String shareimg = "";
				if (this.contentInfo.getCoverImage() != null) {
					ContentImage cimage = JSON.parseObject(
							contentInfo.getCoverImage(), ContentImage.class);
					shareimg = cimage.getLocalUrl();
				}
				// The share popup is anchored to back_text at a y offset of the screen height less
				// 50dp, and receives the title, the tag-stripped text, a detail link built from
				// the id, the cover URL or an empty string, and the share request.
				SharePopupWindow
						.getSInstance(this)
						.Show(back_text,Utils.getMetrics(this).heightPixels - Utils.dip2px(this,50)
								,contentInfo.getTitle()
								,Utils.htmlTagFilter(contentInfo.getContent()),
								"http://www.app.example/content/info_detail/"
										+ contentInfo.getId()+"?client=android", shareimg,
								req);
			}
			break;
		case R.id.back_text:
			CommentDZActivity.this.finish();
			break;
		case R.id.jb:
			// openMenu is reset to 1 before the menu shows, so copy and report act on the post
			// even after an earlier long-press on a comment.
			openMenu = 1;
			jb.showContextMenu();
			break;
		case R.id.comment_input:
			if (contentInfo != null) {
				if (MyApplication.getSharedPreferences("islog").equals("true")) {
					Intent i = new Intent(this, InputCommentActivity.class);
					Bundle argument = new Bundle();
					argument.putInt("from", 1);
					i.putExtra("Bundle", argument);
					// Request code 2 is matched in onActivityResult, which also expects result
					// code 1 and a "comment" extra.
					startActivityForResult(i, 2);
					overridePendingTransition(R.anim.activity_up_open,
							R.anim.activity_up);
				} else {
					Intent i = new Intent(this, LoginActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.activity_up_open,
							R.anim.activity_up);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Stores the text in strComment for handler case 3 and sends a "comment" action with the
	 * device and user ids read from preferences.
	 */
	private void sendComment(String sendcomment) {
		strComment = sendcomment;
		DeviceActionReq req = new DeviceActionReq();
		req.setAction("comment");
		req.setInfoId(contentInfo.getId());
		req.setContent(strComment);
		req.setCaller("android");
		req.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
		req.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
		try {
			MyApplication
					.getHttpUtilsInstance()
					.send(HttpRequest.HttpMethod.POST,
							"http://api.app.example/api/content/log_action",
							Utils.getRequestParams(req), sendcallBack);
		} catch (Exception e) {
		}
	}

	private RequestCallBack<String> sendcallBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode == 200) {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse baseResponse = JSON.parseObject(result,
							BaseResponse.class);
					if (baseResponse.getResult()) {
						// The response data must be the new comment's numeric id; it is stored
						// before message 3 so the handler can stamp the local copy with it.
						commentid = Integer.parseInt(baseResponse.getData());
						handler.sendEmptyMessage(3);
					}
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// A failed post only shows a toast; nothing is added to the list.
			Toast.makeText(CommentDZActivity.this, "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		 // Every registered view gets the same two items; ids 1 (copy) and 2 (report) are matched
		 // in onContextItemSelected.
		 menu.add(0, 1, 0, "复制文字");
		 menu.add(0, 2, 0, "举报内容");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		 try {
			switch (item.getItemId()) {
			  case 1:
				ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies either the pressed comment's text or the post text with HTML tags
				// removed, depending on openMenu.
				if (openMenu == 2) {
					clip.setText(onclickCommentData.getContent());
				} else if (openMenu == 1) {
					clip.setText(Utils.htmlTagFilter(contentInfo.getContent()));
				 }
				Toast.makeText(this, "复制成功！", Toast.LENGTH_SHORT).show();
			   break;
			  case 2:
				// 举报内容: inform，举报评论: inform_comment
				  if (openMenu == 2) {
					Utils.jubao(CommentDZActivity.this, "inform_comment", onclickCommentData.getId());
				} else if (openMenu == 1) {
					Utils.jubao(CommentDZActivity.this, "inform", contentInfo.getId());
				}
				break; 
			  default: 
			}
		} catch (Exception e) {
		} 
		// Returns true for every item, so the selection counts as handled even when the branch
		// threw.
		return true; 
	}
  
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking under a fixed page name; onPause ends the same page so the calls
		// stay paired.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Skipped while a request is pending; the page advances first, e.g. from 1 to 2, but falls
	 * back to 1 when no comment rows exist yet.
	 */
	public void onLoadMore(){
		if(!isloadBoolean){
			commentPage += 1;
			if (new_comments_list.getChildCount() < 1) {
				commentPage = 1;
			}
			DeviceCommentInfoReq req=new DeviceCommentInfoReq();
			req.setContentId(this.contentid);
			req.setPageNumber(commentPage);
			req.setType("new");
			try {
			   MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,
						"http://api.app.example/api/content/info_comments",Utils.getRequestParams(req), NewcallBack);
			   // cleared again in NewcallBack
			   isloadBoolean = true;
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Clears the in-flight flag on both outcomes; failure rolls commentPage back so the next
	 * bottom scroll asks for the same page, while an empty page sends nothing and leaves the page
	 * advanced.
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
					BaseResponse baseResponse = JSON.parseObject(result,
							BaseResponse.class);
					if (baseResponse.getResult()) {
						try {
							List<CommentData> list = JSON.parseArray(
									JSON.parseObject(baseResponse.getData())
											.getString("newComments"),
									CommentData.class);
							if (list != null && list.size()>0) {
								addComents = list;
								handler.sendEmptyMessage(2);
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
			commentPage -= 1;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Duration is now minus createTime, e.g. created at 1000 and closed at 61000 gives
			// 60000 ms; if initView never ran, the exception is swallowed.
			dbRedingLogData.setDuration(System.currentTimeMillis()- dbRedingLogData.getCreateTime());
			MyApplication.getDbUtilsInstance().saveOrUpdate(dbRedingLogData);
		} catch (Exception e) {	}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result from the comment input, request 2, with result code 1 posts a comment.
		if (requestCode == 2 && resultCode == 1) {
			String comString = data.getStringExtra("comment");
			sendComment(comString);
		} 
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
             // The bottom is reached when y plus the view height equals the measured content
             // height exactly, e.g. 1200 + 1800 = 3000; paging also needs more than one row and a
             // total above the row count.
             int height = scrollView.getHeight();
    	     int scrollViewMeasuredHeight = comment_scr.getChildAt(0).getMeasuredHeight();
    	     if ((y + height == scrollViewMeasuredHeight)
    					&& new_comments_list.getChildCount() > 1) {
    				if (contentInfo.getComments() > new_comments_list
    						.getChildCount()) {
    					onLoadMore();
    				}
    			}
	}

}
