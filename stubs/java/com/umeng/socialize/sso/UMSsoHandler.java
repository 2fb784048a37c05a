// Stand-in for the umeng social SDK's SSO handler base: no platform app is started, so no authorization is ever pending.
package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * A platform's single sign-on handler, found by its request code after onActivityResult.
 */
public abstract class UMSsoHandler {
	private final int requestCode;

	protected UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * Hands a platform app's answer back to the sign-in. The stand-in signs in without starting
	 * any platform app (see UMSocialService.doOauthVerify), so there is nothing waiting for an
	 * answer and the call changes nothing.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
