/*
 * Latest release as reported by the server: version string, download address, change description
 * and release time. Utils.isNewVersion compares the version with the installed one by its dotted
 * numeric parts, so 1.10 counts as newer than 1.9.
 */
package cn.ralvolix.kyl.model;

public class VersionResp {
	private String version;//最新版本号
	private String upgradeUrl;//安装包下载地址
	private String description;//更新内容
	private String createTime;//发布时间

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	public void setUpgradeUrl(String upgradeUrl) {
		this.upgradeUrl = upgradeUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
