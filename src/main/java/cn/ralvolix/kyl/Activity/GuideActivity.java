/*
 * Runs a three-page, auto-scrolling guide in which tapping a page picks a content label and sends
 * it to the server. Page changes from the pager and taps on the indicators both go through
 * setCursor, which keeps curSel and the enabled state of the indicator images in step. A tap on a
 * page maps its tag 1–3 to a label. Depending on the "from" int in the launching bundle, it then
 * either registers the device with its details (from == 1) or only changes the label for the
 * stored user id. On a true server result, the matching callback stores the label in preferences
 * and as a push tag. Registration then marks the first launch as done and opens MainActivity,
 * while a label change just closes the screen.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.model.BaseRequest;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DeviceChangeLabelReq;
import cn.ralvolix.kyl.model.DeviceSignReqData;
import cn.ralvolix.kyl.model.DeviceSignResp;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.view.AutoScrollViewPager;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
	private View view1, view2, view3;
	private List<View> tabViews;
	@ViewInject(R.id.viewpaper)
	private AutoScrollViewPager viewPager;
	/**
	 * Indicator images, taken in order from the first viewCount children of linearLayout; index i
	 * matches pager page i.
	 */
	private ImageView[] cursorImgs;
	private int viewCount;
	@ViewInject(R.id.llayout)
	private LinearLayout linearLayout;
	/**
	 * Index of the selected indicator, which is the one kept disabled; it starts at 0.
	 */
	private int curSel = 0;
	/**
	 * Label chosen on the last page tap; the callbacks read it when the response arrives.
	 */
	private String label;
	/**
	 * The value 1 selects the device-registration path. Any other value, including 0 when the key
	 * is absent, selects the label-change path and the slide animation on close.
	 */
	private int from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_guid);
		ViewUtils.inject(this);
		tabViews = new ArrayList<View>();

		initView();
		// Read after initView, so auto-scroll is already running; the launching intent must carry
		// a "Bundle" extra or this line throws.
		from = getIntent().getBundleExtra("Bundle").getInt("from");
	}



	private void goMain() {
		Intent i = new Intent(GuideActivity.this, MainActivity.class);
		startActivity(i);
		// The guide is finished so that back from MainActivity does not return to it.
		finish();
	}

	private void initView() {
		LayoutInflater mLi = LayoutInflater.from(this);

		view1 = mLi.inflate(R.layout.guide_pt, null);
		view2 = mLi.inflate(R.layout.guide_wy, null);
		view3 = mLi.inflate(R.layout.guide_nh, null);
		tabViews.add(view1);
		tabViews.add(view2);
		tabViews.add(view3);

		// These tags (1–3) are read by the onClick field listener to choose the label; each is one
		// higher than the view's page index.
		view1.setTag(1);
		view2.setTag(2);
		view3.setTag(3);
		view1.setOnClickListener(onClick);
		view2.setOnClickListener(onClick);
		view3.setOnClickListener(onClick);

		viewPager.setAdapter(new MyViewPagerAdapter(tabViews));
		viewPager.setCurrentItem(0);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				setCursor(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		viewCount = tabViews.size();
		cursorImgs = new ImageView[viewCount];

		for (int i = 0; i < viewCount; ++i) {
			// Requires linearLayout to hold at least three ImageView children in page order.
			cursorImgs[i] = (ImageView) linearLayout.getChildAt(i);

			// All images are enabled first and the current one is disabled below, so the disabled
			// image marks the selected page.
			cursorImgs[i].setEnabled(true);
			cursorImgs[i].setOnClickListener(this);
			cursorImgs[i].setTag(i);
		}
		curSel = 0;
		cursorImgs[curSel].setEnabled(false);
		
		//设置切换时间间隔
		viewPager.setInterval(3000);
		//设置切换动画时间系数,值越大，时间越长
		viewPager.setScrollDurationFactor(3.0);
		//设置当手指触摸时，是否停止切换
		viewPager.setStopScrollWhenTouch(true);
		//开始自动切换
		viewPager.startAutoScroll();

	}

	@Override
	public void onClick(View v) {
		// The three indicator ids share one action; each image's tag, set to its index in
		// initView, is the page to show.
		switch (v.getId()) {
		case R.id.switch_btn1:
			setCursor((Integer) v.getTag());
			break;

		case R.id.switch_btn2:
			setCursor((Integer) v.getTag());
			break;

		case R.id.switch_btn3:
			setCursor((Integer) v.getTag());
			break;
		}
	}

	/**
	 * Ignores out-of-range positions and the current page. Example: from page 0, tapping indicator
	 * 2 enables image 0, disables image 2, sets curSel to 2 and moves the pager. The
	 * onPageSelected(2) that follows then sees curSel == 2 and returns early.
	 */
	private void setCursor(int pos) {

		if (pos < 0 || pos > viewCount - 1 || curSel == pos)
			return;
		cursorImgs[curSel].setEnabled(true);
		cursorImgs[pos].setEnabled(false);
		curSel = pos;
		viewPager.setCurrentItem(curSel);
	}

	/**
	 * Pager adapter over a fixed list of views; each view object also serves as its page key,
	 * which is why isViewFromObject compares identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Handles taps on the guide pages themselves, not on the indicators.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				int index = (Integer) v.getTag();
				// Auto-scroll stays stopped while the request is in flight. It is restarted by the
				// catch below and by each callback's onFailure.
				viewPager.stopAutoScroll();
				// Default label, kept when the tag is outside 1–3.
				label="普通";
				switch (index) {
				case 1:
					label="普通";
					break;
				case 2:
					label="文艺";
					break;
				case 3:
					label="内涵";
					break;
				}
				if (from == 1) {
					BaseRequest<DeviceSignReqData> baseCheckRequest = new BaseRequest<DeviceSignReqData>();
					DeviceSignReqData deviceSign = new DeviceSignReqData();
					// The current time in milliseconds is both the request id and the input to
					// Utils.getSign.
					long id = System.currentTimeMillis();
					baseCheckRequest.setId(id);
					baseCheckRequest.setCaller("android");
					baseCheckRequest.setSign(Utils.getSign(id));
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					deviceSign.setCu(Utils.getCpuInfo());
					deviceSign.setImei(tm.getDeviceId());
					deviceSign.setLabel(label);
					deviceSign.setNw(Utils.getNetWorkType(tm.getNetworkType()));
					deviceSign.setPhoneBrand(android.os.Build.BRAND);
					deviceSign.setPhoneModel(android.os.Build.MODEL);
					deviceSign.setPhonePlatform(android.os.Build.VERSION.RELEASE);
					deviceSign
							.setXgDeviceToken(MyApplication.getSharedPreferences("token"));
					deviceSign
							.setSn(Settings.Secure.getString(getContentResolver(),
									Settings.Secure.ANDROID_ID));
					// Screen size in the form "width*height", for example "720*1280".
					deviceSign.setSs(getHeightAndWidth());
					baseCheckRequest.setData(deviceSign);
					MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,
							"https://api.app-host.example/api/terminal/device_sign",
							Utils.getRequestParams(baseCheckRequest), callBack);
				} else {
					BaseRequest<DeviceChangeLabelReq> baseCheckRequest = new BaseRequest<DeviceChangeLabelReq>();

					long id = System.currentTimeMillis();
					baseCheckRequest.setId(id);
					baseCheckRequest.setCaller("android");
					baseCheckRequest.setSign(Utils.getSign(id));
					DeviceChangeLabelReq change = new DeviceChangeLabelReq();
					change.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
					change.setLabel(label);
					baseCheckRequest.setData(change);
					MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,
							"http://api.app-host.example/api/terminal/set_label",
							Utils.getRequestParams(baseCheckRequest), SetcallBack);
				}
			} catch (Exception e) {
				// Any exception while building or sending the request shows "操作失败" and resumes
				// scrolling.
				Toast.makeText(GuideActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				viewPager.startAutoScroll();
			}
		}
	};

	/** 修改标签 */
	private RequestCallBack<String> SetcallBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			showProgressDialog();

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

			// A non-200 status only hides the dialog; the guide stays open with auto-scroll
			// stopped.
			if (responseInfo.statusCode != 200) {
				dismissProgressDialog();

			} else {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse mBaseResponse = JSON.parseObject(result, BaseResponse.class);
					// The label is stored and set as a push tag only when the result flag is true.
					if (mBaseResponse.getResult()) {
						MyApplication.setKey("people", label);
						XGPushManager.setTag(GuideActivity.this, label);
					}
				}

				dismissProgressDialog();
				// The screen closes on any 200 response, whatever the result flag.
				finish();
				// The exit animation applies only to the label-change path, matching
				// onBackPressed.
				if (from != 1)
					overridePendingTransition(R.anim.activity_up,
							R.anim.activity_up_close);

			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			dismissProgressDialog();
			viewPager.startAutoScroll();
		}

	};
	/** 设备注册 */
	private RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			showProgressDialog();

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

			if (responseInfo.statusCode != 200) {
				dismissProgressDialog();

			} else {
				String result = responseInfo.result;
				if (result != null) {
					BaseResponse mBaseResponse = JSON.parseObject(result, BaseResponse.class);
					if (mBaseResponse.getResult()) {
						// The response's data field is itself JSON, parsed here into
						// DeviceSignResp. Its kylDsn is saved for later requests such as the news
						// list.
						DeviceSignResp mDeviceSignResp = JSON.parseObject(mBaseResponse.getData(),
								DeviceSignResp.class);
						MyApplication.setKey("kylDsn", mDeviceSignResp.getKylDsn());
						MyApplication.setKey("people", label);
						XGPushManager.setTag(GuideActivity.this, label);
					}
				}
				// Set on any 200 response, so the guide counts as done even when the result flag
				// is false.
				MyApplication.setKey("isfirst", "true");
				goMain();
				dismissProgressDialog();

			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			dismissProgressDialog();
			viewPager.startAutoScroll();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() is not called; finish() closes the screen directly so the
		// animation override can follow it.
		finish();
		if (from != 1)
			overridePendingTransition(R.anim.activity_up,
					R.anim.activity_up_close);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Uses the same analytics page name as the other screens and is paired with onPageEnd in
		// onPause.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	public String getHeightAndWidth() {
		// Full default-display size in pixels, read from the window manager.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int heigth = getWindowManager().getDefaultDisplay().getHeight();
		String str = String.valueOf(width) + "*" + String.valueOf(heigth);
		return str;
	}
}
