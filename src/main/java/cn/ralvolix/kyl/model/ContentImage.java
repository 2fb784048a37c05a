/*
 * Describes one image of a content item: its pixel size, network and local locations, the owning
 * item and its type, and whether the download has finished. The class only stores values.
 */
package cn.ralvolix.kyl.model;

public class ContentImage {
	private int id;//图片id
	/**
	 * Width and height stay 0 if never set.
	 */
	private int width;//宽
	private int height;//高
	private String localUrl;//图片网络地址
	private String path;//本地路径
	private int contentid;//所属内容id
	private int contentType;//所属内容类型
	/**
	 * Defaults to false, so an image counts as not downloaded until setIsfinish(true) is called.
	 */
	private boolean isfinish;//是否下载完成

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getContentid() {
		return contentid;
	}

	public void setContentid(int contentid) {
		this.contentid = contentid;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public boolean isIsfinish() {
		return isfinish;
	}

	public void setIsfinish(boolean isfinish) {
		this.isfinish = isfinish;
	}
}
