/*
 * Holds one entry of a category listing: content id, title, source, a heat score and a cover
 * picture address.
 */
package cn.ralvolix.kyl.model;

import java.io.Serializable;

public class DeviceCategoryContentResp implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;//内容id
	private String title;//标题
	private String source;//来源
	/**
	 * A plain integer; this class neither orders nor limits it.
	 */
	private int hotValue;//热度
	/**
	 * A plain address string, unlike ContentInfo.coverImage, which is JSON text.
	 */
	private String coverPicUrl;//封面图地址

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
}
