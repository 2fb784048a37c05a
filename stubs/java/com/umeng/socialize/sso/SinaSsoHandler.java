// Stand-in for the umeng social SDK's Weibo SSO handler: only its request code; sign-in itself is UMSocialService's.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
	/** The request code under which the Weibo handler is kept and looked up. */
	public static final int REQUEST_CODE = 5650;

	public SinaSsoHandler() {
		super(REQUEST_CODE);
	}
}
