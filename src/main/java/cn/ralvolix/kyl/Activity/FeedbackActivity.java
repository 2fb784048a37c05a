/*
 * Shows a remote feedback page in a WebView and watches the page for a sign that the feedback was
 * accepted. When loading reaches 100%, the chrome client injects a script that passes the body
 * HTML to the Handler bridge. The bridge stores that HTML in date and posts back() to the UI
 * thread, and back() closes the screen once the HTML contains "谢谢". The "state" extra read in
 * onCreate decides whether the score popup singleton is also cancelled, both on that path and on
 * the back key.
 */
package cn.ralvolix.kyl.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.ScorePopupWindow;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("SetJavaScriptEnabled")
public class FeedbackActivity extends BaseActivity {

	@ViewInject(R.id.content_web)
	private WebView web;
	@ViewInject(R.id.content_load)
	private ImageView web_load;
	/**
	 * Last body HTML reported by the page through the bridge; it stays null until the first load
	 * completes.
	 */
	private String date;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	/**
	 * Copied from the "state" extra; only the value 1 makes an accepted submission also cancel the
	 * score popup.
	 */
	private int state;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_feedback);

		ViewUtils.inject(this);
		Intent intent = getIntent();
		// getExtras() is used directly, so the launching intent must carry an extras bundle; a
		// missing "state" key reads as 0.
		state = intent.getExtras().getInt("state");
		// The second argument is the extra-headers map of WebView.loadUrl, taken from
		// MyApplication.
		web.loadUrl("http://www.app-host.example/feedback?from=android", MyApplication.getUserAgert());
		web.getSettings().setJavaScriptEnabled(true);// 设置支持js
		// Exposes a Handler instance to page scripts as window.handler; the script injected at
		// 100% calls it by that name.
		web.addJavascriptInterface(new Handler(), "handler");
		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					// At 100 the bar is drawn full, the bridge call is queued, and the bar is then
					// cleared. A progress of 0 leaves the current bitmap untouched.
					web_load.setImageBitmap(Utils.getLoad(newProgress, 100,
							Utils.getMetrics(FeedbackActivity.this).widthPixels,
							FeedbackActivity.this));
					web_load.postInvalidate();

					// 页面加载完成后把页面内容交给 handler 检查
					view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
					web_load.setImageBitmap(null);
				} else if (newProgress > 0) {
					web_load.setImageBitmap(Utils.getLoad(newProgress, 100,
							Utils.getMetrics(FeedbackActivity.this).widthPixels,
							FeedbackActivity.this));
					web_load.postInvalidate();
				}
			}

		});

	}
	@OnClick({ R.id.back_text })
	public void click(View view) {
		switch (view.getId()) {
		case R.id.back_text:
			finish();
			break;

		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on the UI thread after each bridge report. It does nothing while date is null or lacks
	 * the thank-you text, so pages loaded before submission simply stay open.
	 */
	private void back() {
		if (date != null)
			if (date.contains("谢谢")) {
				Toast.makeText(this, "反馈成功！", Toast.LENGTH_SHORT).show();
				finish();
				if (state == 1) {
					ScorePopupWindow.getSInstance(this).cancle();
				}
			}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// The popup is cancelled on back only if the page has already reported the thank-you text
		// and state is 1.
		if (date != null) {
			if (date.contains("谢谢")) {
				if (state == 1) {
					ScorePopupWindow.getSInstance(this).cancle();
				}
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);	
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * show() is called on the WebView's JavaBridge thread, so it only stores the HTML and hands
	 * back() to the UI thread, where the Toast and finish() run.
	 */
	class Handler {
		@JavascriptInterface
		public void show(String html) {
			date = html;
			// 在 JavaBridge 线程上调用
			runOnUiThread(new Runnable() {
				public void run() {
					back();
				}
			});
		}

	}
	

}
