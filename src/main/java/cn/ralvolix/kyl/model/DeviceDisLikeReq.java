/*
 * Request reporting that a user dislikes an item identified by snapId, with a label and the
 * calling platform. As in the other requests, kylDsn and kylUid identify the terminal and the
 * user.
 */
package cn.ralvolix.kyl.model;

public class DeviceDisLikeReq {
    private String kylDsn;
    private Long kylUid;
    private String caller; //调用平台
    private String  label;  //标签
    private int snapId; //新闻ID

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getSnapId() {
        return snapId;
    }

    public void setSnapId(int snapId) {
        this.snapId = snapId;
    }

    public String getKylDsn() {
        return kylDsn;
    }

    public void setKylDsn(String kylDsn) {
        this.kylDsn = kylDsn;
    }

    /**
     * Unboxes the Long field, so setKylUid must be called before this getter.
     */
    public long getKylUid() {
        return kylUid;
    }

    public void setKylUid(long kylUid) {
        this.kylUid = kylUid;
    }
}
