/*
 * Profile of a user: the numeric kylUid with nickname, avatar address and label. Utils does not
 * read the current user's kylUid from this object; it reads it from shared preferences under the
 * key kylUid.
 */
package cn.ralvolix.kyl.model;

public class UserInfoData {
	private long kylUid;//用户ID
	private String nickName;//昵称
	private String avatarUrl;//头像地址
	private String label;//标签

	public long getKylUid() {
		return kylUid;
	}

	public void setKylUid(long kylUid) {
		this.kylUid = kylUid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
