/*
 * Holds a full content item with author, source, and like and comment counts. coverImage is not an
 * object but JSON text of a ContentImage, which callers must parse before reading its size or
 * path.
 */
package cn.ralvolix.kyl.model;

public class ContentInfo {
	private int id;//内容id
	private String title;//标题
	private String content;//内容
	private String author;//作者
	private String avatarUrl;//作者头像
	private String source;//来源
	private int likes;//赞数
	/**
	 * This is a count; the comment text itself lives in CommentData.
	 */
	private int comments;//评论数
	private String coverImage;//封面图，JSON文本 (ContentImage)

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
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
}
