/*
 * Request asking the server to check one account property for a terminal. checkField names the
 * property (email or phone) and checkValue carries the value to test, so the two must be set as a
 * matched pair.
 */
package cn.ralvolix.kyl.model;

public class DeviceCheckEmailReq {
    private String kylDsn;//是	终端唯一识别码
    private String checkField;//是	验证的属性(email 邮箱, phone 手机)
    private String checkValue;//是	属性取值(email 邮箱, phone 手机)

    public String getCheckField() {
        return checkField;
    }

    public void setCheckField(String checkField) {
        this.checkField = checkField;
    }

    public String getCheckValue() {
        return checkValue;
    }

    public void setCheckValue(String checkValue) {
        this.checkValue = checkValue;
    }

    public String getKylDsn() {
        return kylDsn;
    }

    public void setKylDsn(String kylDsn) {
        this.kylDsn = kylDsn;
    }
}
