/*
 * Stand-in for the vendor's cn.com.infosec.netsign.der.util.ConsoleLogger, which this project
 * cannot obtain: it logs to standard output.
 */
package cn.com.infosec.netsign.der.util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

public class ConsoleLogger {

    public static void logBinary(String name, byte[] data) {
        System.out.println(name + "[" + data.length + "]: " + new String(Hex.encode(data)));
    }

    public static void logString(byte[] data) {
        System.out.println(new String(data, StandardCharsets.UTF_8));
    }

    public static void logException(Exception e) {
        e.printStackTrace(System.out);
    }
}
