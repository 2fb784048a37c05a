// Stand-in for the umeng social SDK's per-platform share content: text, title, picture and link for one platform.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * What is shared on one platform; UMSocialService.setShareMedia keeps it for that platform. Only the
 * text is kept: the stand-in posts nowhere, so title, picture and link are taken and dropped.
 */
public abstract class BaseShareContent {
	private String shareContent;

	/** The platform this content is meant for. */
	public abstract SHARE_MEDIA getTargetPlatform();

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setTitle(String title) {
	}

	public void setShareImage(UMImage shareImage) {
	}

	public void setTargetUrl(String targetUrl) {
	}
}
