/*
 * Holds one category as the server sends it: display name, color text and content type.
 * contentType is JSON text of a ContentType and must be parsed to reach the numeric id.
 */
package cn.ralvolix.kyl.model;

public class DeviceCategoryResp {
	private String name;//分类名称
	private String color;//分类颜色，如 #ff6600
	private String contentType;//内容类型，JSON文本 (ContentType)

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
