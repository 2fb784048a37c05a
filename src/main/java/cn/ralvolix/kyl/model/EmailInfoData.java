/*
 * Email and password pair for an email login. Both are plain strings, held as given and not
 * checked in this class.
 */
package cn.ralvolix.kyl.model;

public class EmailInfoData {
	private String email;//邮箱
	private String password;//密码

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
}
