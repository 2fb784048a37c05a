/*
 * Holds one comment as the server sends it. CartoonFragment attaches instances as view tags,
 * copies content to the clipboard and reports comments by id.
 */
package cn.ralvolix.kyl.model;

import java.io.Serializable;

public class CommentData implements Serializable {
	/**
	 * A fixed value, so Java serialization keeps accepting instances after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Sent with the "inform_comment" report when a comment is reported from the comic menu.
	 */
	private int id;//评论id
	private long kylUid;//用户ID
	private String nickName;//昵称
	private String avatarUrl;//头像
	private String content;//评论内容
	private int likes;//赞数
	private int contentId;//内容id
	/**
	 * Uses the same codes as ContentType.id; nothing here checks the value.
	 */
	private int contentType;//内容类型 1 图文, 2 段子, 3 漫画
	private String title;//原文标题
	/**
	 * Kept as text; nothing in this class parses it.
	 */
	private String createTime;//创建时间 yyyy-MM-dd HH:mm:ss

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

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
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
}
