/*
 * Stores one notice: the server's newsId and newsSn, a title and time, plus a local read flag. id
 * is the local row key, separate from newsId.
 */
package cn.ralvolix.kyl.model;

public class DbInfomationData {
	private int id;//本地id
	private int newsId;//通知id
	private String newsSn;//通知编号
	private String title;//标题
	private String createTime;//创建时间 yyyy-MM-dd HH:mm:ss
	/**
	 * Defaults to false, so a notice counts as unread until setHasRead(true) is called.
	 */
	private boolean hasRead;//是否已读

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNewsId() {
		return newsId;
	}

	public void setNewsId(int newsId) {
		this.newsId = newsId;
	}

	public String getNewsSn() {
		return newsSn;
	}

	public void setNewsSn(String newsSn) {
		this.newsSn = newsSn;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public boolean isHasRead() {
		return hasRead;
	}

	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}
}
