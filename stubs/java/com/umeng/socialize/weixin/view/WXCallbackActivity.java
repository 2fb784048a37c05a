// Stand-in for the umeng social SDK's WeChat callback screen: a plain Activity; no WeChat app ever calls back here.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen WeChat returns to after a share or sign-in. The stand-in service never goes to
 * WeChat, so there is no answer to hand over and the screen closes at once.
 */
public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
