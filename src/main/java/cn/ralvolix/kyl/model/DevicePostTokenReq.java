/*
 * Request that registers a push token for a user on one terminal, sending kylDsn and kylUid
 * together with xgDeviceToken.
 */
package cn.ralvolix.kyl.model;

public class DevicePostTokenReq {
    private String kylDsn;//是	终端唯一识别码
    private long kylUid;//是	用户ID

    public String getXgDeviceToken() {
        return xgDeviceToken;
    }

    public void setXgDeviceToken(String xgDeviceToken) {
        this.xgDeviceToken = xgDeviceToken;
    }

    private String xgDeviceToken;//是	推送token

    public String getKylDsn() {
        return kylDsn;
    }

    public void setKylDsn(String kylDsn) {
        this.kylDsn = kylDsn;
    }

    public long getKylUid() {
        return kylUid;
    }

    public void setKylUid(long kylUid) {
        this.kylUid = kylUid;
    }
}
