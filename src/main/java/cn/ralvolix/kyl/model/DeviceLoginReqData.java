/*
 * Login request for a terminal that carries one of three optional info objects beside the login
 * mode. Only the object matching loginMode is expected to be filled, and the others stay null.
 */
package cn.ralvolix.kyl.model;

public class DeviceLoginReqData {

    private String  kylDsn;        //是	终端唯一识别码
    /**
     * Modes map to fields as follows: email to emailInfo, weibo to weiboInfo and qq to qqInfo. No
     * field here is dedicated to phone.
     */
    private String loginMode;
              // (取值范围：email ，
                      //phone，
                      //weibo ，
                      //qq ，注：选择其中一种方式，在对应的xxxInfo种填上必要信息。)
    private EmailInfoData emailInfo;    //否	以邮箱验证码或者密码的方式登录的信息
    private WebInfoData weiboInfo;      //否	微博的登录信息
    private QqInfoData qqInfo;//	否	qq的登录信息

    public String getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public QqInfoData getQqInfo() {
        return qqInfo;
    }

    public void setQqInfo(QqInfoData qqInfo) {
        this.qqInfo = qqInfo;
    }

    public WebInfoData getWeiboInfo() {
        return weiboInfo;
    }

    public void setWeiboInfo(WebInfoData weiboInfo) {
        this.weiboInfo = weiboInfo;
    }

    public EmailInfoData getEmailInfo() {
        return emailInfo;
    }

    public void setEmailInfo(EmailInfoData emailInfo) {
        this.emailInfo = emailInfo;
    }

    public String getKylDsn() {
        return kylDsn;
    }

    public void setKylDsn(String kylDsn) {
        this.kylDsn = kylDsn;
    }
}
