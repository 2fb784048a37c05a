/*
 * Loads one URL in a WebView with JavaScript on and the app's User-Agent header, and draws a
 * progress image while the page loads. state, read once in onCreate, decides whether the header
 * text follows the page title (1, the default) or stays fixed as the notification list's name (2).
 */
package cn.ralvolix.kyl.Activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.utils.Utils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Shows the page of the extra "url" with the app's headers. The extra "state" says where it was
 * opened from: 1 a link in an image-text page (the page's own title is shown), 2 a notification
 * of InfoActivity (titled as that list).
 */
public class WebActivity extends BaseActivity {

	@ViewInject(R.id.text)
	private TextView text;
	@ViewInject(R.id.content_web)
	private WebView web;
	@ViewInject(R.id.content_load)
	private ImageView web_load;

	private int state;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		ViewUtils.inject(this);
		String url = getIntent().getStringExtra("url");
		// A missing extra defaults to 1, so the header follows the page title.
		state = getIntent().getIntExtra("state", 1);
		if (state == 2) {
			text.setText("鱼星广播");
		}
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDefaultTextEncodingName("UTF-8");
		web.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the progress image is removed. Between 1 and 99 a new bitmap sized to the
				// screen width is drawn. At 0 the previous image stays.
				if (newProgress == 100) {
					web_load.setImageBitmap(null);
				} else if (newProgress > 0) {
					web_load.setImageBitmap(Utils.getLoad(newProgress, 100,
							Utils.getMetrics(WebActivity.this).widthPixels, WebActivity.this));
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// With state 2 the fixed title set in onCreate is kept.
				if (state != 2 && title != null) {
					text.setText(title);
				}
			}
		});
		web.loadUrl(url, MyApplication.getUserAgert());
	}

	@OnClick({ R.id.back_text })
	public void click(View v) {
		finish();
	}
}
