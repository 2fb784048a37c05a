package cn.ralvolix.kyl.model;

/**
 * 已下载的gif，以本地路径为主键。
 */
public class DbGifData {
	/**
	 * Holds the same local path as path and serves as the key, so both must be set to the same
	 * value.
	 */
	private String id;//本地路径
	private String path;//本地路径
	private String url;//网络地址

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
