/*
 * Request to delete favorites for a user, carrying a single collect id, a content id and a string
 * collectIds. The boxed Integer fields stay null until set, unlike the primitive kylUid, which
 * defaults to 0.
 */
package cn.ralvolix.kyl.model;

public class DeviceDelCollectReq {
	private long kylUid;
	private Integer collectId;
	private Integer contentId;
	private String  collectIds;
	public long getKylUid() {
		return kylUid;
	}
	public void setKylUid(long kylUid) {
		this.kylUid = kylUid;
	}
	public Integer getCollectId() {
		return collectId;
	}
	public void setCollectId(Integer collectId) {
		this.collectId = collectId;
	}
	public Integer getContentId() {
		return contentId;
	}
	public void setContentId(Integer contentId) {
		this.contentId = contentId;
	}
	public String getCollectIds() {
		return collectIds;
	}
	public void setCollectIds(String collectIds) {
		this.collectIds = collectIds;
	}
	
}
