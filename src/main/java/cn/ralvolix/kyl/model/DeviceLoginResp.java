/*
 * Login response holding only the user id the server returns, as a long.
 */
package cn.ralvolix.kyl.model;

public class DeviceLoginResp {

    private long kylUid; //长整型	用户ID

    public long getKylUid() {
        return kylUid;
    }

    public void setKylUid(long kylUid) {
        this.kylUid = kylUid;
    }




}
