/*
 * Holds only a QQ user id, stored as a long that defaults to 0 until it is set.
 */
package cn.ralvolix.kyl.model;

public class QqInfoData {
	private long openid;//QQ用户ID

	public long getOpenid() {
		return openid;
	}

	public void setOpenid(long openid) {
		this.openid = openid;
	}
}
