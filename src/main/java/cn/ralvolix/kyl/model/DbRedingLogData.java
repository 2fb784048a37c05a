/*
 * Stores one reading record: who read which item, when reading began and for how long, plus a
 * count of failed uploads.
 */
package cn.ralvolix.kyl.model;

/**
 * 阅读日志。主键列 _id 存 logId；JSON与getter/setter用 logId。
 */
public class DbRedingLogData {
	private long _id;//日志id
	private long kylUid;//用户ID
	private int infoId;//内容id
	/**
	 * A number, unlike the text times used by the other models.
	 */
	private long createTime;//开始阅读时间
	private long duration;//阅读时长(毫秒)
	/**
	 * Starts at 0; this class never changes it on its own.
	 */
	private int error;//上传失败次数

	public long getLogId() {
		return _id;
	}

	public void setLogId(long logId) {
		this._id = logId;
	}

	public long getKylUid() {
		return kylUid;
	}

	public void setKylUid(long kylUid) {
		this.kylUid = kylUid;
	}

	public int getInfoId() {
		return infoId;
	}

	public void setInfoId(int infoId) {
		this.infoId = infoId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}
}
