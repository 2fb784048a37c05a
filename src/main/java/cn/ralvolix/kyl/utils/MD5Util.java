/*
 * Returns the MD5 digest of a string as lowercase hexadecimal, two characters per byte, giving 32
 * characters for the 16-byte digest.
 */
package cn.ralvolix.kyl.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    //调用md5直接传递string进来即可  
    public static String md5(String message) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            //加密后的一个字节数组
            byte[] result = md.digest(message.getBytes());
            //遍历，并转换为16进制的的字符串形式
            for (byte item : result) {
                // item & 0xff maps a negative byte to 0–255, so -1 becomes 255 and prints as "ff".
                // A value below 16, such as 10, gives "a" and is padded to "0a".
                String each = Integer.toHexString(item & 0xff);
                //如果长度小于2，则需要在长度前面补上一个0
                if (each.length() < 2) {
                    stringBuffer.append("0").append(each);
                } else {
                    stringBuffer.append(each);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }
}
