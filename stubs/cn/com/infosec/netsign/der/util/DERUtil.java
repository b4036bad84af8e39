/*
 * Stand-in for the vendor's cn.com.infosec.netsign.der.util.DERUtil, which this project cannot
 * obtain: DER encoding helpers.
 */
package cn.com.infosec.netsign.der.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;

public class DERUtil {

    /** The TLV of value under tag, its length in the DER form. */
    public static byte[] generateDERCode(byte tag, byte[] value) {
        int lengthBytes = 0;
        for (int len = value.length; len > 0; len >>>= 8) {
            lengthBytes++;
        }
        byte[] header;
        if (value.length < 0x80) {
            header = new byte[] {tag, (byte) value.length};
        } else {
            header = new byte[2 + lengthBytes];
            header[0] = tag;
            header[1] = (byte) (0x80 | lengthBytes);
            for (int i = 0; i < lengthBytes; i++) {
                header[header.length - 1 - i] = (byte) (value.length >>> (8 * i));
            }
        }
        return connect(header, value);
    }

    public static byte[] connect(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The dotted form of an OBJECT IDENTIFIER's value bytes. */
    public static String ASN12OID(byte[] value) {
        try {
            return ((DERObjectIdentifier) ASN1Object.fromByteArray(generateDERCode((byte) 0x06, value))).getId();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
