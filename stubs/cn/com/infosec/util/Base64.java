/*
 * Stand-in for the vendor's cn.com.infosec.util.Base64, which this project cannot obtain: it hands
 * the decoding on to Bouncy Castle, which ignores line breaks and other white space.
 */
package cn.com.infosec.util;

public class Base64 {

    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }

    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
