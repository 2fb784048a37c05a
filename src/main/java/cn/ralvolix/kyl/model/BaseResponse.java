/*
 * Server reply envelope whose data holds the payload as JSON text. Callers parse twice, as
 * CartoonFragment does: first into this class, then data into their own type.
 */
package cn.ralvolix.kyl.model;

public class BaseResponse {
	private boolean result;//请求是否成功
	private String message;//失败时的提示信息
	private String data;//返回的数据，JSON文本

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
