/*
 * Wraps only the numeric type id; DeviceCategoryResp carries it as JSON text.
 */
package cn.ralvolix.kyl.model;

import java.io.Serializable;

public class ContentType implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;//类型id: 1 图文, 2 段子, 3 漫画

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
