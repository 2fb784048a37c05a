/*
 * Request body for fetching one page of a user's collected items, given by kylUid, page number and
 * page size. Every field is a primitive, so a field left unset serializes as 0.
 */
package cn.ralvolix.kyl.model;

public class DeviceGetMycollectReq {
	private long kylUid;//是	用户ID
	private int pageNumber;//是	页号
	private int pageSize;//是	每页条数

	public long getKylUid() {
		return kylUid;
	}

	public void setKylUid(long kylUid) {
		this.kylUid = kylUid;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
