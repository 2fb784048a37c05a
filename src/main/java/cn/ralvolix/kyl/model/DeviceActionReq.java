/*
 * Request body describing one user action on a piece of content, sent together with the terminal
 * code and the user id. The action field picks the kind of log, and content carries its detail.
 * Every field is a plain mutable property with no validation, so callers must fill each field the
 * server marks as required before the object is serialized.
 */
package cn.ralvolix.kyl.model;

public class DeviceActionReq {
    private String kylDsn;//是	终端唯一识别码
    private long kylUid;//是   用户ID
    private String action;   //log  点击日志
                             //play 播放日志
    private int infoId; //是    本地id
    private int snapId; //是    网络id
    private String content; //是  具体内容
    /**
     * This is free text; the service in this document sends the literal "android" in the same
     * field of its other requests.
     */
    private String caller;   //调用平台，如 android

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getInfoId() {
        return infoId;
    }

    public void setInfoId(int infoId) {
        this.infoId = infoId;
    }

    public int getSnapId() {
        return snapId;
    }

    public void setSnapId(int snapId) {
        this.snapId = snapId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }
}
