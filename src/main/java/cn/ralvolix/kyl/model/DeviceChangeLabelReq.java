/*
 * Request that replaces a user's labels, with several labels joined into one string.
 */
package cn.ralvolix.kyl.model;

public class DeviceChangeLabelReq {
    private Long kylUid;//是	用户id
    private String label;//是	标签，多个标签之间用"<|>"分割

    /**
     * Unboxes the Long field, so setKylUid must run before this getter.
     */
    public long getKylUid() {
        return kylUid;
    }

    public void setKylUid(long kylUid) {
        this.kylUid = kylUid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
