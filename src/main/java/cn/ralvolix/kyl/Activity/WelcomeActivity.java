/*
 * Splash screen. On create it adds one to the stored launch count, starts the two background
 * services and schedules goNext after DELAY. goNext opens MainActivity once the "isfirst"
 * preference is "true", otherwise the guide with from 1, starting it as a fresh task before
 * finishing. onDestroy cancels a goNext that has not run yet.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.services.AServices;
import cn.ralvolix.kyl.services.OffineServices;
import cn.ralvolix.kyl.utils.Utils;

/**
 * 启动页：记一次打开应用，启动后台服务，稍候进入引导页（还没注册设备时）或主页
 */
public class WelcomeActivity extends BaseActivity {

	/** 启动页停留的时间 */
	private static final long DELAY = 1500;

	private final Handler handler = new Handler();

	private final Runnable goNext = new Runnable() {
		@Override
		public void run() {
			Intent i;
			// The check compares strings, so any other value, including the "" returned for a
			// missing key, leads to the guide.
			if (MyApplication.getSharedPreferences("isfirst").equals("true")) {
				i = new Intent(WelcomeActivity.this, MainActivity.class);
			} else {
				i = new Intent(WelcomeActivity.this, GuideActivity.class);
				Bundle argument = new Bundle();
				argument.putInt("from", 1);
				i.putExtra("Bundle", argument);
			}
			// 退出登录后从这里重新开始，旧的页面不再留在任务里
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// 打开应用的次数，主页满 10 次时请用户评分
		MyApplication.setKey("openapptime",
				MyApplication.getSharedPreferencesInt("openapptime") + 1);
		startServices();
		handler.postDelayed(goNext, DELAY);
	}

	/**
	 * 应用启动时启动两个后台服务：AServices 同步收藏、评论，上传阅读记录；
	 * OffineServices 在 wifi 下下载离线内容，不在 wifi 下暂停下载
	 */
	private void startServices() {
		startService(new Intent(this, AServices.class));
		Intent offline = new Intent(this, OffineServices.class);
		// The action tells OffineServices whether to download or pause. It is WIFI only when
		// Utils.getNetType returns exactly OffineServices.WIFI, and NOWIFI otherwise.
		offline.setAction(Utils.getNetType(this).equals(OffineServices.WIFI) ? OffineServices.WIFI
				: OffineServices.NOWIFI);
		startService(offline);
	}

	@Override
	protected void onDestroy() {
		// 启动页上返回即退出，不再进入下一页
		handler.removeCallbacks(goNext);
		super.onDestroy();
	}
}
