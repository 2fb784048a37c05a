/*
 * Request body for registering an account by email: the terminal identifier kylDsn together with
 * email, password and nickname, all marked required. Values are held exactly as given; nothing
 * here trims or checks them, and the email format check lives separately in Utils.emailCheck.
 */
package cn.ralvolix.kyl.model;

public class DeviceRegisterreq {
	private String kylDsn;//是	终端唯一识别码
	private String email;//是	邮箱
	private String password;//是	密码
	private String nickName;//是	昵称

	public String getKylDsn() {
		return kylDsn;
	}

	public void setKylDsn(String kylDsn) {
		this.kylDsn = kylDsn;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
}
