/*
 * Request body naming the client type for a latest-version query, for example android.
 */
package cn.ralvolix.kyl.model;

public class VersionReq {
	private String client;//客户端类型，如 android

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}
}
