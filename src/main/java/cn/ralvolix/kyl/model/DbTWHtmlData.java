/*
 * Records where an offline text-and-image page came from, where it was saved and whether its
 * download finished. The id can only be written, through setSpid.
 */
package cn.ralvolix.kyl.model;

/**
 * 离线的图文页面。主键列 _id 存新闻id (spid)；setter 用 spid。
 */
public class DbTWHtmlData {
	private int _id;//新闻id
	private String url;//页面地址
	private String path;//本地路径
	private boolean isfinish;//是否下载完成

	public void setSpid(int spid) {
		this._id = spid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isIsfinish() {
		return isfinish;
	}

	public void setIsfinish(boolean isfinish) {
		this.isfinish = isfinish;
	}
}
