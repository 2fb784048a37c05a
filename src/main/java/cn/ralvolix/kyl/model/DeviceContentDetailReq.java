/*
 * Request body naming several content items at once; CartoonFragment sets size to the number of
 * comma-separated ids.
 */
package cn.ralvolix.kyl.model;

public class DeviceContentDetailReq {
	private String ids;//是	内容id，多个用","分割
	private int size;//是	id个数

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
