/*
 * Batch upload of stored reading logs for one user and terminal. AServices fills it from every
 * DbRedingLogData row in the local database, sets total to the size of that list and posts it. The
 * logIds in the server's reply then decide which rows remain stored.
 */
package cn.ralvolix.kyl.model;

import java.util.List;

public class DeviceReadingLogReq {
    private String kylDsn;//是	终端唯一识别码
    private long kylUid;//是   用户ID
    private String caller;//调用平台，如 android
    /**
     * AServices sets this from the size of the same list that it stores in readingLogs.
     */
    private int total;//总日志数
    private List<DbRedingLogData> readingLogs;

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

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<DbRedingLogData> getReadingLogs() {
        return readingLogs;
    }

    public void setReadingLogs(List<DbRedingLogData> readingLogs) {
        this.readingLogs = readingLogs;
    }
}
