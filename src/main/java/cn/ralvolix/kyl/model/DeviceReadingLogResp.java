/*
 * Response to uploading reading logs: failure counts the entries the server did not accept and
 * logIds names them; the list stays null when it is not set.
 */
package cn.ralvolix.kyl.model;

import java.util.List;

public class DeviceReadingLogResp {
	private int failure;//失败的日志数
	private List<Long> logIds;//失败的日志id

	public int getFailure() {
		return failure;
	}

	public void setFailure(int failure) {
		this.failure = failure;
	}

	public List<Long> getLogIds() {
		return logIds;
	}

	public void setLogIds(List<Long> logIds) {
		this.logIds = logIds;
	}
}
