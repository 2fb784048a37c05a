/*
 * Download record for a news entry's cover image, keyed by the entry's id. Utils.isMainFinish
 * treats a missing row as done but holds back completion while isfinish is false. Utils.delOffine
 * deletes this row.
 */
package cn.ralvolix.kyl.model;

public class MainContentImage {
	private int id;//新闻id
	private String localUrl;//图片网络地址
	private String path;//本地路径
	private boolean isfinish;//是否下载完成

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public boolean isIsfinish() {
		return isfinish;
	}

	public void setIsfinish(boolean isfinish) {
		this.isfinish = isfinish;
	}
}
