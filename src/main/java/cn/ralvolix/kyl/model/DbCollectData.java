/*
 * Records one saved favourite: which user saved which content, shown with title, source, category
 * and cover, plus creation and change times. contentType gives the numeric kind, while type
 * separates snap items from info items.
 */
package cn.ralvolix.kyl.model;

import java.io.Serializable;

public class DbCollectData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;//收藏id
	/**
	 * A long, as in CommentData and DbRedingLogData, so user ids beyond int range still fit.
	 */
	private long kylUid;//用户ID
	private int contentId;//内容id
	private int contentType;//内容类型 1 图文, 2 段子, 3 漫画
	/**
	 * Free text; nothing in this class checks it against the two named values.
	 */
	private String type;//snap 或 info
	private String title;//标题
	private String source;//来源
	private String categoryName;//分类名称
	private String coverPicUrl;//封面图地址
	/**
	 * Both times are text in the stated pattern and are neither parsed nor compared here.
	 */
	private String createTime;//创建时间 yyyy-MM-dd HH:mm:ss
	private String modifyTime;//修改时间 yyyy-MM-dd HH:mm:ss

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getKylUid() {
		return kylUid;
	}

	public void setKylUid(long kylUid) {
		this.kylUid = kylUid;
	}

	public int getContentId() {
		return contentId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCoverPicUrl() {
		return coverPicUrl;
	}

	public void setCoverPicUrl(String coverPicUrl) {
		this.coverPicUrl = coverPicUrl;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
}
