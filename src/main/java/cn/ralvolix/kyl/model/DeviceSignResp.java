/*
 * Response holding the terminal id, kylDsn, that the server returns for a device.
 */
package cn.ralvolix.kyl.model;

public class DeviceSignResp {
    private String kylDsn;//	终端ID

    public String getKylDsn() {
        return kylDsn;
    }

    public void setKylDsn(String kylDsn) {
        this.kylDsn = kylDsn;
    }
}
