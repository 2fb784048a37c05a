// Stand-in for the umeng social SDK's platform list: only the platforms the app names.
package com.umeng.socialize.bean;

/**
 * The sign-in and share platforms the app uses.
 */
public enum SHARE_MEDIA {
	QQ, SINA, WEIXIN, WEIXIN_CIRCLE
}
