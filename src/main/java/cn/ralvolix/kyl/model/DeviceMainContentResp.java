/*
 * Describes one news entry on the main list and also serves as its offline record. Besides the
 * display fields it carries contentType as JSON, the comma-separated ids of its content items, and
 * flags for offline storage, read state and download completion. Utils.isMainFinish loads it by id
 * and parses contentType to choose between two checks: a single stored page when the type id is 1,
 * or each listed content item otherwise. Once everything is downloaded it sets isOfffinish, and
 * Utils.delOffine deletes this record last. It is Serializable, with a fixed serialVersionUID.
 */
package cn.ralvolix.kyl.model;

import java.io.Serializable;

public class DeviceMainContentResp implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;//新闻id
	private String title;//标题
	private String source;//来源
	private String categoryName;//分类名称
	private String categoryColor;//分类颜色
	private int hotValue;//热度
	private String coverPicUrl;//封面图地址
	private String contentType;//内容类型，JSON文本 (ContentType)
	/**
	 * Parsed by Utils.detailIds, which skips blank or non-numeric pieces: "12, x,,15" yields [12,
	 * 15]. An empty result makes isMainFinish fall back to querying content items by snapid.
	 */
	private String ids;//内容id，多个用","分割
	private String createTime;//创建时间 yyyy-MM-dd HH:mm:ss
	private boolean isOffline;//是否离线数据
	private boolean isreading;//是否已读
	/**
	 * isMainFinish returns early when this flag is already true or when isOffline is false, so in
	 * that code it only ever changes from false to true.
	 */
	private boolean isOfffinish;//离线内容是否下载完成

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getCategoryColor() {
		return categoryColor;
	}

	public void setCategoryColor(String categoryColor) {
		this.categoryColor = categoryColor;
	}

	public int getHotValue() {
		return hotValue;
	}

	public void setHotValue(int hotValue) {
		this.hotValue = hotValue;
	}

	public String getCoverPicUrl() {
		return coverPicUrl;
	}

	public void setCoverPicUrl(String coverPicUrl) {
		this.coverPicUrl = coverPicUrl;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public boolean isOffline() {
		return isOffline;
	}

	public void setOffline(boolean offline) {
		this.isOffline = offline;
	}

	public void setIsreading(boolean isreading) {
		this.isreading = isreading;
	}

	public boolean isOfffinish() {
		return isOfffinish;
	}

	public void setOfffinish(boolean offfinish) {
		this.isOfffinish = offfinish;
	}
}
