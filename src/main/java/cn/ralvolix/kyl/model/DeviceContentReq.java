/*
 * Request naming one content object by id; the getter unboxes the Long, so set it first.
 */
package cn.ralvolix.kyl.model;

public class DeviceContentReq {
    private Long contentId;//是	对象id

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }
}
