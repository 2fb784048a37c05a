/*
 * Carries the list-level summary of a content item: title, source, and the like and comment
 * counts. The cover image and the category are kept as JSON text that the reader has to parse
 * separately. Only plain getters and setters are present, and nothing is validated, so either JSON
 * string may be null or malformed.
 */
package cn.ralvolix.kyl.model;

public class DeviceContentResp {
	private String title;//标题
	private String source;//来源
	private int likes;//赞数
	private int comments;//评论数
	private String coverImage;//封面图，JSON文本 (ContentImage)
	private String categroy;//分类，JSON文本 (DeviceCategoryResp)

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

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public String getCategroy() {
		return categroy;
	}

	public void setCategroy(String categroy) {
		this.categroy = categroy;
	}
}
