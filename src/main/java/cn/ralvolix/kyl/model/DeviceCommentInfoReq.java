/*
 * Request body for one page of comments on a content item; pageNumber counts from 1, and type
 * chooses hot plus newest ("all") or newest only ("new").
 */
package cn.ralvolix.kyl.model;

public class DeviceCommentInfoReq {
	private int contentId;//是	内容id
	private int pageNumber;//是	页号 (第一页 pageNumber=1)
	private String type;//是	all 热门和最新评论, new 最新评论

	public int getContentId() {
		return contentId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
