// Stand-in for the umeng social SDK's share entity: a plain record of one post made through the stand-in service.
package com.umeng.socialize.bean;

/**
 * What one postShare sent: the platform, its text, title, picture url and link (null where not set).
 */
public class SocializeEntity {
	private final String descriptor;
	private final SHARE_MEDIA platform;
	private final String shareContent;
	private final String title;
	private final String imageUrl;
	private final String targetUrl;

	public SocializeEntity(String descriptor, SHARE_MEDIA platform, String shareContent,
			String title, String imageUrl, String targetUrl) {
		this.descriptor = descriptor;
		this.platform = platform;
		this.shareContent = shareContent;
		this.title = title;
		this.imageUrl = imageUrl;
		this.targetUrl = targetUrl;
	}

	/** The name the service was asked for (UMServiceFactory.getUMSocialService). */
	public String getDescriptor() {
		return descriptor;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	public String getShareContent() {
		return shareContent;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	@Override
	public String toString() {
		return "SocializeEntity{" + platform + ", content=" + shareContent + ", title=" + title
				+ ", image=" + imageUrl + ", target=" + targetUrl + "}";
	}
}
