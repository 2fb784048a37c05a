// Stand-in for the umeng social SDK's share entity: a plain record of one post made through the stand-in service.
package com.umeng.socialize.bean;

/** What one postShare sent: its text (null where not set). */
public class SocializeEntity {
	private final String shareContent;

	public SocializeEntity(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getShareContent() {
		return shareContent;
	}
}
