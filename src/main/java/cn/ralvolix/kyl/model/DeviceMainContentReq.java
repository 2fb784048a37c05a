/*
 * Request for a user's main content on one terminal; getKylUid unboxes the Long, so set it before
 * reading.
 */
package cn.ralvolix.kyl.model;

public class DeviceMainContentReq {
    private String kylDsn;
    private Long kylUid;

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
