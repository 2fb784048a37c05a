/*
 * Profile fields of a Weibo account: numeric openid, screen name, avatar address, gender,
 * location, description, verified flag and three counters. Gender is an int code whose values are
 * not defined in this class. The counters are longs.
 */
package cn.ralvolix.kyl.model;

public class WebInfoData {
	private long openid;//微博用户ID
	private String screenName;//昵称
	private String profileImageUrl;//头像地址
	private int gender;//性别
	private String location;//所在地
	private String description;//个人描述
	private boolean verified;//是否认证
	/**
	 * The favourites, friends and followers counts default to 0 when never set, so an unset count
	 * cannot be told apart from a real zero.
	 */
	private long favouritesCount;//收藏数
	private long friendsCount;//关注数
	private long followersCount;//粉丝数

	public long getOpenid() {
		return openid;
	}

	public void setOpenid(long openid) {
		this.openid = openid;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public long getFavouritesCount() {
		return favouritesCount;
	}

	public void setFavouritesCount(long favouritesCount) {
		this.favouritesCount = favouritesCount;
	}

	public long getFriendsCount() {
		return friendsCount;
	}

	public void setFriendsCount(long friendsCount) {
		this.friendsCount = friendsCount;
	}

	public long getFollowersCount() {
		return followersCount;
	}

	public void setFollowersCount(long followersCount) {
		this.followersCount = followersCount;
	}
}
