/*
 * Shows one image-and-text article in a WebView above a scrolling comment section, with like,
 * favourite, share and comment actions. The article parameters live in static fields set by
 * newInstance or setWebUrl. onCreateView or setWebUrl then loads the page (from a stored local
 * file when offline), resets the comment state through openComment, and asks for article details
 * through getContent. Network callbacks only store results and post a numbered message to
 * myHandler, which builds views on the main thread: 0 refreshes the counters, 1 renders the first
 * comment page, 2 appends a later page, 3 inserts a comment just posted, and 4 scrolls to the
 * comments. Scrolling to the very bottom of comment_scr asks for the next page of new comments
 * through onLoadMore.
 */
package cn.ralvolix.kyl.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.Activity.ContentActivity;
import cn.ralvolix.kyl.Activity.InputCommentActivity;
import cn.ralvolix.kyl.Activity.ShowWebImageActivity;
import cn.ralvolix.kyl.Activity.WebActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.CommentData;
import cn.ralvolix.kyl.model.ContentImage;
import cn.ralvolix.kyl.model.DbCollectData;
import cn.ralvolix.kyl.model.DbTWHtmlData;
import cn.ralvolix.kyl.model.DbZangData;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.model.DeviceCategoryResp;
import cn.ralvolix.kyl.model.DeviceCommentInfoReq;
import cn.ralvolix.kyl.model.DeviceContentReq;
import cn.ralvolix.kyl.model.DeviceContentResp;
import cn.ralvolix.kyl.model.UserInfoData;
import cn.ralvolix.kyl.utils.Utils;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the scroll listener of comment_scr, so onScrollChanged receives every scroll of the
 * combined article-and-comments view.
 */
public class ImageTextFragment extends Fragment implements ObservableScrollView.ScrollViewListener{

	public static final String TAG = ImageTextFragment.class.getName();
	
	private Activity mContext;
	private View rootView;	
	/**
	 * Static, so every instance shares one article's URL, id, type and metadata, and the last
	 * newInstance or setWebUrl call decides which article all of them refer to.
	 */
	private static String webUrl;
	@ViewInject(R.id.content_web)
	private WebView contentWeb;
	@ViewInject(R.id.hot_comments)
	private LinearLayout hot_comments;
	@ViewInject(R.id.new_comments)
	private  LinearLayout new_comments; 
	@ViewInject(R.id.new_comments_list)
	private LinearLayout new_comments_list;
	@ViewInject(R.id.hot_comments_list)
	private LinearLayout hot_comments_list;
	public XListViewFooter mFooterView;
	@ViewInject(R.id.kong_comments)
	private TextView kong_comments;
	@ViewInject(R.id.comment_input)
	private LinearLayout comment_input;
	private static int id;
	private static int zangCount=0;
	private static int commentCount=0;
	private static String source;
	private static String categoryName;
	private static String content;
	private static String snapType;
	@ViewInject(R.id.text_comment_content)
	private ObservableScrollView comment_scr;
	@ViewInject(R.id.text_comment_send)
	private LinearLayout text_comment_send;
	@ViewInject(R.id.content_load)
	private ImageView web_load;
	@ViewInject(R.id.comment)
	private TextView comment ;
	@ViewInject(R.id.comment_count)
	private TextView comment_count ;
	@ViewInject(R.id.zang_count)
	private TextView zang_count ;
	@ViewInject(R.id.zang)
	private TextView zang ;
	@ViewInject(R.id.fav_count)
	private TextView fav;// 收藏
	@ViewInject(R.id.share)
	private ImageView dz_share;// 分享
	@ViewInject(R.id.zang_add)
	private TextView zang_add;// 点赞
	@ViewInject(R.id.comment_add)
	private TextView comment_add;// 评论
	/**
	 * Holds "all" for the first request, which returns hot and new comments, or "new" for
	 * load-more pages; NewcallBack branches on this value.
	 */
	private String commenttype;
	private int commentPage = 1;
	private List<CommentData> newComents;
	private List<CommentData> hotComents;
	/**
	 * Set while a load-more request is in flight and cleared by both outcomes of NewcallBack, so
	 * only one page request runs at a time.
	 */
	private Boolean isloadBoolean = false;
	/**
	 * Becomes true only when getContent succeeds; until then click ignores every button, because
	 * the actions need the title, source and counts it fills in.
	 */
	private boolean isgetContent = false;
	private static String title;
	private static boolean isoff;
	@ViewInject(R.id.comment_click)
	private RelativeLayout comment_click;
	@ViewInject(R.id.fav_click)
	private LinearLayout fav_click;
	@ViewInject(R.id.zang_click)
	private RelativeLayout zang_click;
	private List<CommentData> addComents;
	private static String imgurl;

	/**
	 * Writes the arguments into the static fields before constructing, so the new instance reads
	 * them in onCreateView instead of from an arguments bundle.
	 */
	public static ImageTextFragment newInstance(String _weburl, int _id, String _snapType, boolean _isoff) {
		webUrl = _weburl;
		id = _id;
		snapType = _snapType;
		isoff = _isoff;
		return new ImageTextFragment();
	}
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// mContext is used by nearly every method, so the fragment must be attached before
		// onCreateView or any callback runs.
		mContext = activity;
	}
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			// The inflated view is kept on the instance and reused if the view is created again,
			// but injection still runs each time to rebind the annotated fields.
			if (rootView == null) {
				rootView = inflater.inflate(R.layout.fragment_tw, container, false);
			}
		ViewUtils.inject(this,rootView);
		// The WebView starts at full screen size so the page has room while loading;
		// onProgressChanged switches the height to WRAP_CONTENT once loading completes.
		ViewGroup.LayoutParams l_w = contentWeb.getLayoutParams();
		l_w.width = Utils.getMetrics(mContext).widthPixels;
		l_w.height = Utils.getMetrics(mContext).heightPixels;
		contentWeb.setLayoutParams(l_w);
		hot_comments.setVisibility(View.GONE);
		contentWeb.getSettings().setJavaScriptEnabled(true);
		contentWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		contentWeb.setHorizontalScrollBarEnabled(false);
		contentWeb.getSettings().setSupportZoom(true);  
		contentWeb.getSettings().setBuiltInZoomControls(true);
		contentWeb.setInitialScale(300);
		contentWeb.setHorizontalScrollbarOverlay(false);
		contentWeb.getSettings().setDefaultTextEncodingName("UTF-8");
		// Page scripts can call openImage and jb through the object registered under the name
		// imagelistner.
		contentWeb.addJavascriptInterface(new JavascriptInterface(mContext),"imagelistner");
		// Registered so that both the long press and jb's showContextMenu call go through
		// onCreateContextMenu.
		registerForContextMenu(contentWeb);
		contentWeb.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// On completion, the full bar is drawn, the WebView height changes to WRAP_CONTENT
				// so the whole page scrolls inside comment_scr, image click handling is added to
				// the page, and the bar image is cleared.
				if (newProgress==100) {
				    web_load.setImageBitmap(Utils.getLoad(newProgress, 100, Utils.getMetrics(mContext).widthPixels,mContext));// 网站加载完毕进度条消失  
				    web_load.postInvalidate();
				    ViewGroup.LayoutParams l_w1 = contentWeb.getLayoutParams();
					l_w1.width = Utils.getMetrics(mContext).widthPixels;
					l_w1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					contentWeb.setLayoutParams(l_w1);
					Utils.addImageClickListner(contentWeb);
					web_load.setImageBitmap(null);
				    }else if (newProgress>0) {  
				    web_load.setImageBitmap(Utils.getLoad(newProgress, 100, Utils.getMetrics(mContext).widthPixels,mContext));  
				    web_load.postInvalidate();
				    Log.d("progress", newProgress+"");
				    } 
			}
			
		
		});
		contentWeb.setWebViewClient(new WebViewClient() {
	 
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                
            }
            @android.webkit.JavascriptInterface
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent();
                intent.setClass(mContext, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("state", 1);
                startActivity(intent);
                mContext.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 
                return true;
            }
        });
		//加载WEB网址
		if (isoff) {

			// In offline mode, the HTML is read from a stored file whose path is looked up by the
			// article id; with no matching row, nothing is loaded.
			DbTWHtmlData mData;
			try {
				mData = MyApplication.getDbUtilsInstance().findFirst(DbTWHtmlData.class, WhereBuilder.b("_id", "=", id));
				if (mData != null) {
					contentWeb.loadUrl("file://" + mData.getPath(), MyApplication.getUserAgert());
					}
			} catch (Exception e) {
			}
			
			
		}else {
			contentWeb.loadUrl(webUrl, MyApplication.getUserAgert());
			
		}
		openComment();
		//评论列表初始化部分
		if (hotComents==null) {
			hotComents = new ArrayList<CommentData>();
		}
		if (newComents==null) {
			newComents = new ArrayList<CommentData>();
		}
		//下面是网络请求
	try {
		getContent();
	} catch (Exception e) {
	}
		// The footer is created here but attached only in InitData, so it stays out of the layout
		// until message 0 arrives.
		mFooterView = new XListViewFooter(mContext);
		comment_scr.setScrollViewListener(this);
		return rootView;
	}
	/**
	 * Resets to page 1 of an "all" request, replaces all three lists, and removes the old rows.
	 * The empty-state text stays visible until message 1 decides.
	 */
	private void openComment(){
		commenttype = "all";
		commentPage = 1;
		hotComents = new ArrayList<CommentData>();
		newComents = new ArrayList<CommentData>();
		addComents = new ArrayList<CommentData>();
		hot_comments_list.removeAllViews();
		new_comments_list.removeAllViews();
		kong_comments.setVisibility(View.VISIBLE);
		getComment();
	}
	/**
	 * Page scripts call these methods; context is the hosting activity, which is why openImage can
	 * cast it to Activity.
	 */
	public class JavascriptInterface{
		private Context context;
		
		public JavascriptInterface(Context _context) {
			super();
			this.context = _context;
		}

		@android.webkit.JavascriptInterface
		public void openImage(String img){
			System.out.println(img);
			Intent intent = new Intent();
			intent.putExtra("image", img);
			intent.putExtra("w", 0);
			intent.putExtra("h", 0);
			intent.setClass(context, ShowWebImageActivity.class);
			context.startActivity(intent);
			((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		@android.webkit.JavascriptInterface
		public void jb() {
			// Marks the menu as belonging to the article, so it offers only the report item and
			// reports the article id.
			openMenu = 1;
			// Called on the page script's thread; the menu opens on the UI thread.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					contentWeb.showContextMenu();
				}
			});
		}
	}
	/**
	 * Every button is ignored until getContent has succeeded; req is filled in differently by each
	 * case.
	 */
	@OnClick({R.id.fav_click,R.id.comment_click,R.id.share,R.id.zang_click,R.id.comment_input})
	public void click(View v){
		
		if(isgetContent){
			DeviceActionReq req = new DeviceActionReq();
			switch (v.getId()) {
			case R.id.zang_click:
				
				// A selected zang means a like is already recorded (InitData sets this from
				// Utils.isZang), so a repeat tap does nothing.
				if (!zang.isSelected()) {
						req.setAction("like");
						req.setInfoId(id);
						 DbZangData dbZang = new DbZangData();
						 dbZang.setInfoid(id);
						 dbZang.setSnapType(snapType);
						 dbZang.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
					try {
						Utils.doAction(req, mContext, zang, zang_count, zang_add,dbZang);
					} catch (Exception e) {
					}
				}
				break;
				// The comment button only scrolls down to the comment section through message 4.
				case R.id.comment_click:
					myHandler.sendEmptyMessage(4);
					break;
			case R.id.fav_click:
				// Favouriting needs the stored login flag "true"; otherwise the host, assumed to
				// be ContentActivity, opens its login flow.
				if (MyApplication.getSharedPreferences("islog").equals("true")) {
					// A selected star removes the favourite. Otherwise a collect record is built
					// from the metadata saved by getContent, with the same timestamp for creation
					// and modification.
					if (fav.isSelected()) {
						try {
							Utils.doDelCollect(id, mContext, fav);
						} catch (Exception e) {
						}
						
					}else {
					req.setAction("collect");
					req.setInfoId(id);
					
					DbCollectData dbCollect = new DbCollectData();
					dbCollect.setContentId(id);
					dbCollect.setContentType(1);
					dbCollect.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
					dbCollect.setType(snapType);
					dbCollect.setSource(source);
					dbCollect.setTitle(title);
					dbCollect.setCategoryName(categoryName);
					Date date = new Date(System.currentTimeMillis());
					dbCollect.setCreateTime(Utils.CovertDate(date));
					dbCollect.setModifyTime(Utils.CovertDate(date));
					dbCollect.setCoverPicUrl(imgurl);
						try {
							Utils.doAction(req, mContext, fav, null, null,dbCollect);
						} catch (Exception e) {
						}
					}
				}else {
					((ContentActivity)mContext).OpenLog();
				}
				break;
			case R.id.share:
				// Passes the title, content, URL and cover image URL to the share popup along with
				// a share action request, anchored on text_comment_send.
				req.setAction("share");
				req.setInfoId(id);
				req.setCaller("android");
				  SharePopupWindow.getSInstance(mContext).Show(text_comment_send, 0, title,content, webUrl, imgurl,req);
				break;
			case R.id.comment_input:
				// Logged-in users get InputCommentActivity with request code 3; onActivityResult
				// picks up the text and posts it.
				if (MyApplication.getSharedPreferences("islog").equals("true")) {
		
				Intent i = new Intent(mContext, InputCommentActivity.class);
				Bundle argument = new Bundle();
				argument.putInt("from", 2);
				i.putExtra("Bundle", argument);
				startActivityForResult(i, 3);
				mContext.overridePendingTransition(R.anim.activity_up_open, R.anim.activity_up);
				}else {
					((ContentActivity)mContext).OpenLog();
				}
				break;
			default:
				break;
			}
		}
	
	}
	/**
	 * Kept so that message 3 can build the local comment row after the server confirms the post.
	 */
	private String strComment;
	/**
	 * Posts a comment action for the current article with the stored device and user ids;
	 * sendcallBack parses the new comment id and posts message 3.
	 */
	private void sendComment(String commentText) {
		strComment = commentText;
		DeviceActionReq req = new DeviceActionReq();
		req.setAction("comment");	
		req.setInfoId(id);
		req.setCaller("android");
		req.setContent(strComment);
		req.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
		req.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
		try {
			MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, "http://api.media-portal.example/api/content/log_action",
					Utils.getRequestParams(req), sendcallBack);
		} catch (Exception e) {
		}
	}	
	/**
	 * Loads another article into this already-created fragment, so comment_scr must exist. The
	 * view scrolls back to the top, the page reloads by the same offline or online rule as
	 * onCreateView, and comments and details are fetched again.
	 */
	public void setWebUrl(String _weburl,int _id,String _snapType,boolean _isoff){
		ImageTextFragment.webUrl = _weburl;
		id = _id;
		snapType = _snapType;
		isoff = _isoff;
		comment_scr.scrollTo(0, 0);
		if (isoff) {
			DbTWHtmlData mData;
			try {
				mData = MyApplication.getDbUtilsInstance().findFirst(DbTWHtmlData.class, WhereBuilder.b("_id", "=", id));
				if (mData != null) {
					contentWeb.loadUrl("file://" + mData.getPath(), MyApplication.getUserAgert());
					}
			} catch (DbException e) {
			}
		}else {
			contentWeb.loadUrl(webUrl, MyApplication.getUserAgert());
			// The footer is shown again because the previous article may have hidden it after all
			// its comments were listed.
			mFooterView.show();
		}
	    openComment();
		try {
			getContent();
		} catch (Exception e) {
		}
	}
	/**
	 * Fetches article details into the static fields. Message 0 is posted on success and on
	 * network failure, so the counters render either way; failure shows the previous values. A
	 * response whose result is false posts nothing, so InitData does not run.
	 */
	private void getContent() throws Exception {
		 DeviceContentReq dec = new DeviceContentReq();
		 dec.setContentId(id);
		 MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,"http://api.media-portal.example/api/content/info_general" , Utils.getRequestParams(dec),new RequestCallBack<String>() {
	
			@Override
			public void onStart() {
			
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				String result = responseInfo.result;
				if (result != null) {
					
					BaseResponse baseResponse = JSON.parseObject(result, BaseResponse.class);
					if (baseResponse.getResult()) {
						
						DeviceContentResp contentResp = JSON.parseObject(baseResponse.getData(),DeviceContentResp.class);
						isgetContent = true;
						commentCount = contentResp.getComments();
						zangCount = contentResp.getLikes();
						title=contentResp.getTitle();
						content = null;
						// The cover image arrives as a nested JSON string; without one, imgurl
						// becomes empty rather than null.
						ContentImage contentImage = JSON.parseObject(contentResp.getCoverImage(), ContentImage.class);
						if (contentImage!=null) {
							imgurl = contentImage.getLocalUrl();
						}else {
							imgurl = "";
						}
						source = contentResp.getSource();
						// The category is another nested JSON string, with a fixed label as the
						// fallback when it is missing.
						DeviceCategoryResp res = JSON.parseObject(contentResp.getCategroy(), DeviceCategoryResp.class);
						if(res!=null){
							categoryName = res.getName();
						}else {
							categoryName = "图文";
						}
						myHandler.sendEmptyMessage(0);
					}
					
				}
				
				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				myHandler.sendEmptyMessage(0);
			}
		});
	}
	/**
	 * Runs through message 0. It attaches the footer once as the last child of new_comments, shows
	 * the counts, and sets the star and like states from local records through Utils.
	 */
	private void InitData(){
		// the footer is already attached when a new article is loaded into this fragment
		if (mFooterView.getParent() == null) {
			new_comments.addView(mFooterView, new_comments.getChildCount());
		}
		comment_count.setText(commentCount+"");
		zang_count.setText(zangCount+"");
		fav.setSelected(Utils.isCollect(id, snapType));
		zang.setSelected(Utils.isZang(id, snapType));
		// A zero count is hidden rather than showing 0.
		if(commentCount<1){
			comment_count.setVisibility(View.GONE);
		}else {
			comment_count.setVisibility(View.VISIBLE);
		}
		// Hides the footer when every comment is already listed; for example, a count of 3 with 3
		// rows means there is nothing to load.
		if(commentCount == new_comments_list.getChildCount()){
			mFooterView.hide();
		}
	}
	public void clear(){
		// Drops the WebView cache, history and displayed content.
		contentWeb.clearCache(true);
		contentWeb.clearHistory();
		contentWeb.clearView();
	}
	/**
	 * Returns true only when the WebView has history and goes back; the host activity must forward
	 * the back key and handle false itself.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if (contentWeb.canGoBack()) { 
				contentWeb.goBack(); 
				b = true;
			}
		}
		return b;
		
	}
	
	/**
	 * Sends the page and type currently stored in commentPage and commenttype; NewcallBack handles
	 * the reply.
	 */
	private void getComment() {
		DeviceCommentInfoReq req = new DeviceCommentInfoReq();
		req.setContentId(id);
		req.setPageNumber(commentPage);
		req.setType(commenttype);
		try {
			MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST, "http://api.media-portal.example/api/content/info_comments",
					Utils.getRequestParams(req), NewcallBack);
		} catch (Exception e) {
		}
	}

	/**
	 * Moves to the next page of "new" comments. If no new-comment rows exist yet, it restarts at
	 * page 1; for example, after the first load, page 1 becomes 2.
	 */
	public void onLoadMore() { 
		if (!isloadBoolean) {
			isloadBoolean = true;
			commentPage = commentPage + 1;
			if (!(new_comments_list.getChildCount() > 0))
				commentPage = 1;

			commenttype = "new";
			getComment();
		}

	}

	/**
	 * A long press on a comment row stores the row's CommentData (read from its view tag) and sets
	 * openMenu to 2. Returning false lets the registered context menu open next.
	 */
	View.OnLongClickListener commentClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			onclickCommentData= (CommentData) v.getTag();
			openMenu = 2;
			return false;
		}
	};
	/**
	 * 1 means the menu concerns the article, 2 means a long-pressed comment; the value stays 2
	 * until jb sets it back.
	 */
	private int openMenu = 1;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                ContextMenu.ContextMenuInfo menuInfo) {
		// Copy is offered only for comments; item 2, the report, is always added.
		if (openMenu == 2) {
			menu.add(0, 1, 0, "复制文字");
		}
		menu.add(0, 2, 0, "举报内容");
	}
	CommentData onclickCommentData;
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	try {
		switch (item.getItemId()) {
		case 1:
			if (openMenu==2) {
				ClipboardManager clip = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(onclickCommentData.getContent());
				Toast.makeText(mContext, "复制成功！", Toast.LENGTH_SHORT).show();
			}
			break;
		case 2: 
			if (openMenu==2) {
				Utils.jubao(mContext, "inform_comment", onclickCommentData.getId());
			}else if (openMenu==1) {
				Utils.jubao(mContext, "inform", id);	
			}
			break;

		}
	} catch (Exception e) {
	}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing starts here and ends in onPause, so the two calls stay paired.
		MobclickAgent.onPageStart("MainScreen"); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen"); 
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 comes from the comment_input button; result code 1 carries the entered
		// text under "comment".
		if (requestCode == 3 && resultCode == 1) {
			String comString = data.getStringExtra("comment");
			sendComment(comString);
		}
	}
	/**
	 * Created on the main thread with the fragment, so every message case may touch views.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				
			
			switch (msg.what) {
			// Builds a local CommentData using the id returned by the server and the text saved in
			// strComment, stores it, and puts it at the top of the new list. It then bumps the
			// count and scrolls to the comments through message 4.
			case 3:
				CommentData cm = new CommentData();
				cm.setContent(strComment);
				cm.setLikes(0);
				cm.setId(commentid);
				cm.setContentId(id);
				cm.setContentType(1);
				cm.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
				cm.setTitle(title);
				cm.setCreateTime(Utils.CovertDate(new Date(System.currentTimeMillis())));
				// When logged in, the nickname and avatar come from the stored userinfo JSON.
				if (MyApplication.getSharedPreferences("islog").equals("true")) {
					UserInfoData data = JSON.parseObject(MyApplication.getSharedPreferences("userinfo"),UserInfoData.class);
					cm.setNickName(data.getNickName());
					cm.setAvatarUrl(data.getAvatarUrl());
				}
				try {
					MyApplication.getDbUtilsInstance().saveOrUpdate(cm);
				} catch (DbException e) {
				}
				HotCommentView pv = new HotCommentView(mContext,cm,false,commentClickListener);
				new_comments_list.addView(pv,0);
				registerForContextMenu(pv.comment_content);
				kong_comments.setVisibility(View.GONE);
				comment_count.setVisibility(View.VISIBLE);
				MyConstant.setComment();
				commentCount += 1;
				comment_count.setText(commentCount + "");
				myHandler.sendEmptyMessage(4);
				Toast.makeText(mContext, "发表成功！", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				InitData();
				break;
			case 1:
			
				// First page: the hot section appears only when it has items; new comments are
				// appended below any existing rows.
				if (hotComents.size()==0) {
					hot_comments.setVisibility(View.GONE);
				}else {
					hot_comments.setVisibility(View.VISIBLE);
					for (int i = 0; i < hotComents.size(); i++) {
						HotCommentView hotCommentView = new HotCommentView(mContext, hotComents.get(i), true,commentClickListener);
						hot_comments_list.addView(hotCommentView);
						registerForContextMenu(hotCommentView.comment_content);
					}
				}
				if (!(newComents.size() == 0)) {
					for (int i = 0; i < newComents.size(); i++) {
						HotCommentView hotCommentView = new HotCommentView(mContext, newComents.get(i), false,commentClickListener);
						new_comments_list.addView(hotCommentView);
						registerForContextMenu(hotCommentView.comment_content);
					}
				}
				if (hotComents.size()==0&&newComents.size()==0) {
					kong_comments.setVisibility(View.VISIBLE);
				}else {
					kong_comments.setVisibility(View.GONE);
				}
					
				// Uses <= so the footer also hides when more rows are shown than the count says,
				// for example after a local post.
				if (commentCount <= new_comments_list.getChildCount()) {
					mFooterView.hide();
				}
				
				break;
		case 4:
			// Scrolls so that the comments start at the top, since the WebView height equals their
			// offset, and clamps to the maximum scroll. For example, a 2000 px page, an 800 px
			// viewport and 2500 px of content give a maximum of 1700, so the view scrolls to 1700.
			int wheight = contentWeb.getMeasuredHeight();
			int height = comment_scr.getHeight();
			int sh = comment_scr.getChildAt(0).getMeasuredHeight();
			if ((sh-height)>wheight) {
				comment_scr.scrollTo(0, wheight);
			}else {
				comment_scr.scrollTo(0, sh- height);
			}
			break;
		case 2://添加评论
			// Later pages are appended at the bottom, below the rows already shown.
			if (addComents != null && addComents.size() > 0) {
				for (int i = 0; i < addComents.size(); i++) {
					HotCommentView hotCommentView = new HotCommentView(mContext, addComents.get(i), false,commentClickListener);
					new_comments_list.addView(hotCommentView);
					registerForContextMenu(hotCommentView.comment_content);
				}
				kong_comments.setVisibility(View.GONE);
			}
			if (commentCount <= new_comments_list.getChildCount()) {
				mFooterView.hide();
			}
			break;
			default:
				break;
			}
		
			super.handleMessage(msg);
			} catch (Exception e) {
			}
		}
	};
	/**
	 * Id of the last posted comment, parsed from the server reply and used by message 3.
	 */
	private int commentid;
	/**
	 * Acts only on HTTP 200 with result true, where data holds the new comment id as an integer
	 * string; failures post nothing, so no row appears.
	 */
	private RequestCallBack<String> sendcallBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			if (responseInfo.statusCode==200) {
				String  result= responseInfo.result;
				if (result != null) {
					BaseResponse baseResponse;
					baseResponse = JSON.parseObject(result,BaseResponse.class);
					if (baseResponse.getResult()) {
						
						commentid = Integer.parseInt(baseResponse.getData());
						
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
	 * Both outcomes clear isloadBoolean, so a later scroll to the bottom can request again.
	 */
	private RequestCallBack<String> NewcallBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
		}
		
		@Override
		public void onFailure(HttpException error, String msg) {
			isloadBoolean = false;
			if (mFooterView!=null) {
				mFooterView.hide();// 隐藏加载按钮
			}
			
		}
		
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			isloadBoolean = false;
			if (responseInfo.statusCode==200) {
				String result = responseInfo.result;
				if (result != null) {

					BaseResponse baseResponse = JSON.parseObject(result, BaseResponse.class);
					if (baseResponse.getResult()) {
						try {
							// The first page replaces the hot list and appends new comments to
							// newComents, which openComment has just emptied.
							if(commenttype.equals("all")){
								hotComents = JSON.parseArray(JSON.parseObject(baseResponse.getData()).getString("hotComments"),CommentData.class);
								List<CommentData> nlist =JSON.parseArray(JSON.parseObject(baseResponse.getData()).getString("newComments"),CommentData.class);
								if (nlist!=null && nlist.size() > 0) {
									newComents.addAll(nlist);
								}
							myHandler.sendEmptyMessage(1);
							}else {
								// On load-more, only a non-empty page posts message 2; an empty
								// page changes nothing.
								List<CommentData> list = JSON.parseArray(JSON.parseObject(baseResponse.getData()).getString("newComments"),CommentData.class);
								if (list!=null &&list.size() > 0) {
									addComents = list;
									myHandler.sendEmptyMessage(2);
								} 
							}
						} catch (Exception e) {
							// A malformed comment payload hides the footer so no further loading
							// is shown.
							if (mFooterView!=null) {
								mFooterView.hide();
							}
						}
					}
				}
			}
		}
			
		
	};
	/**
	 * Fires only at the exact bottom, where t plus the visible height equals the content height;
	 * for example, 1700 + 800 = 2500. It loads more only when more than one new-comment row exists
	 * and the server count is higher than the rows shown.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView,
			int l, int t, int oldl, int oldt) {
		 int visHeight = scrollView.getHeight();  
	     int scrollViewMeasuredHeight = comment_scr.getChildAt(0).getMeasuredHeight();  
		if (t + visHeight == scrollViewMeasuredHeight) {
		
				 if (new_comments_list.getChildCount()>1&&commentCount > new_comments_list
						 .getChildCount()) {
					 onLoadMore();  
				 } 
			
			
		}
		
	}
}
