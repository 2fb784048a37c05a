/*
 * Device profile for signing in a terminal: its identifiers (sn, imei), a label, phone brand,
 * model and system version, CPU, network and screen descriptions, and a push token. Every value is
 * a free-form string set by the caller, and nothing is checked here.
 */
package cn.ralvolix.kyl.model;

public class DeviceSignReqData {
	private String sn;//终端序列号(ANDROID_ID)
	private String imei;//IMEI
	private String label;//标签
	private String phoneBrand;//手机品牌
	private String phoneModel;//手机型号
	private String phonePlatform;//系统版本
	/**
	 * Utils.getCpuInfo returns text of this kind: the Hardware or model name line from
	 * /proc/cpuinfo, or Build.HARDWARE when neither is found.
	 */
	private String cu;//CPU信息
	/**
	 * Unchecked text. Utils.getNetType gives wifi, mobile or none, while Utils.getNetWorkType
	 * gives 2G, 3G, 4G, 5G or unknown, and either form fits here.
	 */
	private String nw;//网络类型
	private String ss;//屏幕分辨率
	private String xgDeviceToken;//推送token

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPhoneBrand() {
		return phoneBrand;
	}

	public void setPhoneBrand(String phoneBrand) {
		this.phoneBrand = phoneBrand;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	public String getPhonePlatform() {
		return phonePlatform;
	}

	public void setPhonePlatform(String phonePlatform) {
		this.phonePlatform = phonePlatform;
	}

	public String getCu() {
		return cu;
	}

	public void setCu(String cu) {
		this.cu = cu;
	}

	public String getNw() {
		return nw;
	}

	public void setNw(String nw) {
		this.nw = nw;
	}

	public String getSs() {
		return ss;
	}

	public void setSs(String ss) {
		this.ss = ss;
	}

	public String getXgDeviceToken() {
		return xgDeviceToken;
	}

	public void setXgDeviceToken(String xgDeviceToken) {
		this.xgDeviceToken = xgDeviceToken;
	}
}
