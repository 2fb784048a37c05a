/*
 * Request that fetches notifications for one user on one terminal; kylUid defaults to 0 when
 * unset.
 */
package cn.ralvolix.kyl.model;

public class DeviceGetNotificationReq {
    private String kylDsn;//是	终端唯一识别码
    private long kylUid;//是	用户ID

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
