/*
 * Wraps a request body of type T together with id, caller and sign. The class only stores values,
 * so id must be set before the sign is computed from it.
 */
package cn.ralvolix.kyl.model;

/**
 * 请求信封: {id, caller, sign, data}。sign 由 id 计算 (Utils.getSign)。
 */
public class BaseRequest<T> {
	private long id;//请求id，当前毫秒数
	private String caller;//调用平台，如 android
	private String sign;//签名
	private T data;//请求数据

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
