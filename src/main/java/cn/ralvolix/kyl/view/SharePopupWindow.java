/*
 * Shows a focusable popup, the full screen width and a third of its height. Its buttons send a
 * title, text, link and image to QQ, Sina Weibo, WeChat friends or WeChat Moments through the
 * Umeng social service, copy the link, or close. Show stores the share data and rewrites the link,
 * and the click handlers read those fields. The post listener sets issharenow while a post runs,
 * so share clicks are ignored until that post completes. On success, doaction either closes the
 * rating window (when no action request was given) or runs the action through Utils.doAction, and
 * then closes this window.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.DeviceActionReq;
import cn.ralvolix.kyl.utils.Utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/***
 * 显示分享窗口
 * 
 * 
 */
public class SharePopupWindow {
	/**
	 * Lazily created single instance, bound to the context of the first getSInstance call.
	 */
	private static SharePopupWindow mSharePopupWindow = null;

	/**
	 * 传入context实例化该单例
	 * 
	 * @param context
	 * @return
	 */
	public static SharePopupWindow getSInstance(Context context) {
		if (mSharePopupWindow == null) {
			mSharePopupWindow = new SharePopupWindow(context);
		}
		return mSharePopupWindow;
	}

	private Context mContext;
	private PopupWindow mPopupWindow;
	private View mView;
	/**
	 * Popup height, read on each Show call to place the window.
	 */
	private int mheight;

	/**
	 * 构造，设置相关的设置
	 * 
	 * @param context
	 */
	public SharePopupWindow(Context context) {
		int h = Utils.getMetrics(context).heightPixels;
		int w = Utils.getMetrics(context).widthPixels;

		mContext = context;
		mView = View.inflate(context, R.layout.view_share, null);
		mView.findViewById(R.id.share_copy).setOnClickListener(click);
		mView.findViewById(R.id.share_pro).setOnClickListener(click);
		mView.findViewById(R.id.share_qq).setOnClickListener(click);
		mView.findViewById(R.id.share_wb).setOnClickListener(click);
		mView.findViewById(R.id.share_wxhy).setOnClickListener(click);
		mView.findViewById(R.id.share_wxpy).setOnClickListener(click);

		// Width is the screen width and height is one third of the screen height, in pixels.
		mPopupWindow = new PopupWindow(mView, w, h / 3);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mPopupWindow.setBackgroundDrawable(dw);
		// Focusable, so the popup takes touch and key input while it is open.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setBackgroundDrawable(null);
	}

	private String url;
	private String imgurl;
	private String title;
	private String content;
	private DeviceActionReq actionReq;

	/**
	 * 显示分享窗口
	 * 
	 * @param v
	 */
	public void Show(View v, int height, String _title, String _content,
			String _url, String _imgurl, DeviceActionReq _actionReq) {
		// Resetting the busy flag here keeps a new Show from being blocked by an earlier post that
		// never finished.
		issharenow = false;
		title = _title;
		content = _content;
		// Null or empty content falls back to the title, which may itself be null; the senders
		// then fall back further to a fixed text.
		if (content == null||content.equals("")) {
			content=title;
		}
		// _url must not be null. For example, "a?client=android" becomes "a?share=android",
		// "a?client=android&x=1" becomes "a?x=1&&share=android", and "a?x=1" becomes
		// "a?x=1&&share=android".
		url = _url.replace("?client=android&", "?").replace("?client=android", "");
		if (url.contains("?")) {
			url = url + "&&share=android";
		} else {
			url = url + "?share=android";
		}
		// The image URL is used only when an action request is also given; otherwise every sender
		// uses the default logo image.
		imgurl = _imgurl;
		actionReq = _actionReq;

		// The y offset is height minus the window height, so the window's bottom lands height
		// pixels below the anchor's bottom. For example, with height 1870 and a 640 px window, the
		// offset is 1230.
		mheight = mPopupWindow.getHeight();
		// If the window is already showing, the fields are updated but the window is not moved.
		if (!mPopupWindow.isShowing()) {
			mPopupWindow.showAsDropDown(v, 0, height - mheight);
		}
	}

	/**
	 * 分享
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_qq:
				// Ignored while a post is in progress.
				if (!issharenow) {
					UMSocialService mController = UMServiceFactory
							.getUMSocialService("com.umeng.share");
					QQShareContent qqShareContent = new QQShareContent();

					if (content != null && !content.equals("")) {
						qqShareContent.setShareContent(content);
					} else {
						qqShareContent.setShareContent("快渔乐分享");
					}
					if (title != null && !title.equals("")) {
						qqShareContent.setTitle(title);
					} else {
						qqShareContent.setTitle("快渔乐分享");
					}

					if (actionReq == null) {
						qqShareContent.setShareImage(new UMImage(mContext,
								"http://img1.fishapp.example/logo.jpg"));
					} else {
						if (imgurl == null||imgurl.equals("")) {
							qqShareContent.setShareImage(new UMImage(mContext,
									"http://img1.fishapp.example/logo.jpg"));
						} else {
							qqShareContent.setShareImage(new UMImage(mContext,
									imgurl));
						}
					}
					
					qqShareContent.setTargetUrl(url);
					mController.setShareMedia(qqShareContent);
					mController.postShare(mContext, SHARE_MEDIA.QQ,
							mSnsPostListener);
				}
				break;

			case R.id.share_wb:
				if (!issharenow) {
					UMSocialService mController = UMServiceFactory
							.getUMSocialService("com.umeng.share");
					// Weibo gets the text and the link joined with no separator, with the title
					// used in place of null content.
					if (content == null) {
						mController.setShareContent(title + url);
					} else {
						mController.setShareContent(content + url);
					}
					if (actionReq == null) {
						mController.setShareImage(new UMImage(mContext,
								"http://img1.fishapp.example/logo.jpg"));
					} else {
						if (imgurl == null||imgurl.equals("")) {
							mController.setShareImage(new UMImage(mContext,
									"http://img1.fishapp.example/logo.jpg"));
						} else {
							mController
									.setShareImage(new UMImage(mContext, imgurl));
						}
					}
					mController.postShare(mContext, SHARE_MEDIA.SINA,
							mSnsPostListener);
				}
				break;

			case R.id.share_wxhy:
				if (!issharenow) {
					UMSocialService mController = UMServiceFactory
							.getUMSocialService("com.umeng.share");
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					if (content != null && !content.equals("")) {
						weixinContent.setShareContent(content);
					} else {
						weixinContent.setShareContent("快渔乐分享");
					}
					if (title != null && !title.equals("")) {
						weixinContent.setTitle(title);
					} else {
						weixinContent.setTitle("快渔乐分享");
					}

					weixinContent.setTargetUrl(url);

					if (actionReq == null) {
						weixinContent.setShareImage(new UMImage(mContext,
								"http://img1.fishapp.example/logo.jpg"));
					} else {
						if (imgurl == null||imgurl.equals("")) {
							weixinContent.setShareImage(new UMImage(mContext,
									"http://img1.fishapp.example/logo.jpg"));
						} else {
							weixinContent.setShareImage(new UMImage(mContext,
									imgurl));
						}
					}
					mController.setShareMedia(weixinContent);
					mController.postShare(mContext, SHARE_MEDIA.WEIXIN,
							mSnsPostListener);
				}
				break;

			case R.id.share_wxpy:
				if (!issharenow) {
					UMSocialService mController = UMServiceFactory
							.getUMSocialService("com.umeng.share");
					CircleShareContent circleMedia = new CircleShareContent();
					if (content != null && !content.equals("")) {
						circleMedia.setShareContent(content);
					} else {
						circleMedia.setShareContent("快渔乐分享");
					}
					if (title != null && !title.equals("")) {
						circleMedia.setTitle(title);
					} else {
						circleMedia.setTitle("快渔乐分享");
					}
					if (actionReq == null) {
						circleMedia.setShareImage(new UMImage(mContext,
								"http://img1.fishapp.example/logo.jpg"));
					} else {
						if (imgurl == null||imgurl.equals("")) {
							circleMedia.setShareImage(new UMImage(mContext,
									"http://img1.fishapp.example/logo.jpg"));
						} else {
							circleMedia.setShareImage(new UMImage(mContext,
									imgurl));
						}
					}
					circleMedia.setTargetUrl(url);
					mController.setShareMedia(circleMedia);
					mController.postShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE,
							mSnsPostListener);
				}
				break;

			// Copies the rewritten link, with the share parameter, and shows a short confirmation
			// toast.
			case R.id.share_copy:
				ClipboardManager clip = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(url);
				Toast.makeText(mContext, "复制成功！", Toast.LENGTH_SHORT).show();
				break;
			// This button only closes the window.
			case R.id.share_pro:
				cancle();
				break;
			}
		}
	};
	private boolean issharenow = false;
	/**
	 * onStart marks a post as busy. onComplete clears that flag, treats code 200 as success, and
	 * shows a failure toast for any other code, adding a not-authorised note for -101.
	 */
	SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
			issharenow = true;
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			issharenow = false;
			if (eCode == 200) {
				doaction();
			} else {
				String eMsg = "";
				if (eCode == -101) {
					eMsg = "没有授权";
				}
				Toast.makeText(mContext, "分享失败!  " + eMsg, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * 分享成功后进行的操作
	 */
	private void doaction() {
		// If either call throws, control goes to the empty catch and cancle is not reached.
		try {
			// ScorePopupWindow passes no action request, so this path closes the rating window,
			// which also stores "isscore".
			if (actionReq == null) {
				ScorePopupWindow.getSInstance(mContext).cancle();
			} else {
				Utils.doAction(actionReq, mContext, null, null, null, null);
			}
			cancle();
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the busy flag only when the window was showing.
	 */
	public void cancle() {
		if (mPopupWindow.isShowing()) {
			issharenow = false;
			mPopupWindow.dismiss();
		}
	}

}
