/*
 * Checks an RSA signature whose decrypted block ends with two digests of the chosen algorithm: the
 * first over the whole XML message, the second over a text view built from the elements that carry
 * a name attribute. main decodes built-in Base64 sample data and a certificate, prints the message
 * as UTF-8, and hands it all to verifyQLBKB. verifyQLBKB decrypts with the certificate's public
 * key, cuts both digests out of the block and compares each with one it computes. It returns
 * normally on success and throws SignatureException at the first mismatch or malformed input.
 */
package test.signatureanalyze;

import cn.com.infosec.jce.provider.InfosecProvider;
import cn.com.infosec.netsign.der.util.ConsoleLogger;
import cn.com.infosec.xmlparser.BinaryXMLParser;
import cn.com.infosec.xmlparser.BinaryXMLParserFactory;
import cn.com.infosec.xmlparser.XMLTag;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AnalyzeDoubleHashSign {

    static String plainStr = "PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0idXRmLTgiPz4KPFNpZ25EYXRhPgo8VHJhZGVUeXBlIG5hbWU9IkJhbmtJbm5lclRyYW5zZmVyOiAiPkJhbmtJbm5lclRyYW5zZmVyPC9UcmFkZVR5cGU+CjxUaW1lc3RhbXA+MTM2NTM4MjQ5MTE2MTwvVGltZXN0YW1wPgo8RmllbGRzPgo8UGF5ZXJCYW5rQWNUeXBlPjAzPC9QYXllckJhbmtBY1R5cGU+CjxQYXllckFjTm8+NjIyODU1ODg4ODIyMjIyMjIyMjwvUGF5ZXJBY05vPgo8UGF5ZXJTdWJBY1NlcT4xPC9QYXllclN1YkFjU2VxPgo8UGF5ZXJDdXJyZW5jeT5DTlk8L1BheWVyQ3VycmVuY3k+CjxQYXllZUFjTm8gbmFtZT0i5pS25qy+5Lq66LSm5Y+3OiAiPjYyMTQ2MTk5OTkxMTExMTExMTE8L1BheWVlQWNObz4KPFBheWVlQWNOYW1lIG5hbWU9IuaUtuasvuS6uuaIt+WQjTogIj7lvKDkuIk8L1BheWVlQWNOYW1lPgo8QW1vdW50IG5hbWU9IuS6pOaYk+mHkeminTogIj4yMzwvQW1vdW50Pgo8UmVtYXJrIG5hbWU9IuS7mOasvueUqOmAlDogIj7otKfmrL48L1JlbWFyaz4KPFJlbWFya01vZGU+MDwvUmVtYXJrTW9kZT4KPFBheWVlQmFua0FjVHlwZT48L1BheWVlQmFua0FjVHlwZT4KPENSRmxhZz5DPC9DUkZsYWc+CjxNb2JpbGU+PC9Nb2JpbGU+CjxQYXllckFjTmFtZT7mnY7lm5s8L1BheWVyQWNOYW1lPgo8L0ZpZWxkcz4KPC9TaWduRGF0YT4=";
    static String cryptoStr = "E4ZJSx2Q+EzpG8hn1HnMvWyRsHud5njK88Ai4pxlrqQ13zLcDVlY4awl2B4y79b3DSUWWwi+F9qif1gu5TrbnqNBu4gXr3k7PjxVTfCfHsM5ujBwAkGWegcQhg7R5w9VvWJeVslFypA9OgdbT4RFkDCAD5w8T8vNmGsKvvZ03pE=";
    static String certStr = "MIIDtTCCAp2gAwIBAgIQEAAAAAAAAAAAAAAQAIRWhDANBgkqhkiG9w0BAQUFADAbMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDQk9DMB4XDTE0MDcyNTEzMTU1NloXDTE1MDcwODA3MzEyN1owdjELMAkGA1UEBhMCY24xDDAKBgNVBAoTA0JPQzEPMA0GA1UECxMGU1pCQU5LMRIwEAYDVQQLEwlDdXN0b21lcnMxNDAyBgNVBAMUKzA0MUAxNjc4ODAwMTUxODMyNDdANjc4ODAwMTUxODMyNDdAMDAwMDAwMDcwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAK2SiB7NPmTrRZG+Gf2Cwn+IXY9K6MbuFfM0aSbeI9ovSsPOZI8qG0Fpaga57bZgrKk0+dqpY/kjtUzndIkKbbsNVdubJa2NwhhZ5IxRP30gXJpqdKT/fv1wbFR6690UB9MvipGtzaVu/an3oVPiW/6KavQUay17CdhtyvO7OR7jAgMBAAGjggEcMIIBGDAfBgNVHSMEGDAWgBTPcJ1h6518Lrj3ywJA9wmd/jN0gDBIBgNVHSAEQTA/MD0GCGCBHIbvKgEBMDEwLwYIKwYBBQUHAgEWI2h0dHA6Ly93d3cuY2ZjYS5jb20uY24vdXMvdXMtMTQuaHRtMDcGA1UdHwQwMC4wLKAqoCiGJmh0dHA6Ly91Y3JsLmNmY2EuY29tLmNuL1JTQS9jcmw2NzcuY3JsMBIGA1UdEQQLMAmBBzFAMS5jb20wHQYDKlYBBBYMFEAwMzYwMTAyMTk3MDA3MDE2MzIzMAsGA1UdDwQEAwID6DAdBgNVHQ4EFgQUOwiDA0XWHmPOU4BlH7f8w0iw8WkwEwYDVR0lBAwwCgYIKwYBBQUHAwIwDQYJKoZIhvcNAQEFBQADggEBAIW9/WHFSEhkOouGJlFVrAlzudCI3jEqEWjLTkZ7PHLYymnBW5kIq39z9uk2MJjUqmiRtTWYlfGdhml9ZRwF87l+zPObIBacIFkrwefF6J4M5dZyG13rJ0/9+lFP9oaGJkhcDcyuq8AHKVS3Slw9KjVwmtwCA3ExvvM09L0CcwmudZI7Pejv72K1qQEhO0OBdZdwFqluRyqLB5/v4zzPbTtL6OE/oq61KVB8gc+fvESShdErlTraHucvNQmu+BhyfVkmt4YbCHMrjokeR5huFCZbLztLAI78U8TPwRXfBreC8CkZ6QqTajYTHB8qexVNQKIHMOXZw/E3dmcqR+BrWYE=";

    public static void main(String[] args) throws Exception {
        // The Cipher and MessageDigest lookups in verifyQLBKB name a provider explicitly, so the
        // provider has to be registered before they run.
        Security.addProvider(new InfosecProvider());
        byte[] plainText = cn.com.infosec.util.Base64.decode(plainStr);
        byte[] cryptoText = cn.com.infosec.util.Base64.decode(cryptoStr);

        X509Certificate cert = CertificateAnalyzer.generateCertificate(certStr.getBytes());

        System.out.println(new String(plainText,"utf-8"));

        // SHA1 gives 20-byte digests, so the decrypted block must hold at least 40 bytes for the
        // check to go on.
        verifyQLBKB(plainText,cryptoText,"SHA1",cert.getPublicKey(),"INFOSEC");
    }

    /**
     * Verifies by hand rather than through a Signature object: the last 2 × digest-length bytes of
     * the decrypted block are two digests, checked in order, and the method stops at the first
     * failure.
     */
    public static void verifyQLBKB(byte[] plaintext, byte[] signed, String digalg, PublicKey pubk, String provider)
            throws SignatureException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // RSA decryption with the public key and PKCS#1 padding only strips the padding and checks
        // no DigestInfo, so the digest layout is parsed by hand below.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        c.init(Cipher.DECRYPT_MODE, pubk);
        // doFinal throws BadPaddingException when the block's padding does not decode, for example
        // when the key does not match the signature.
        byte[] dec = c.doFinal(signed);

        ConsoleLogger.logBinary("QLBKB decrypted signaute", dec);
        MessageDigest md = MessageDigest.getInstance(digalg, provider);
        int digLength = md.getDigestLength();

        // Only the tail of the block is read, so any bytes before the last two digests are
        // ignored.
        if (dec.length < (digLength * 2)) {
            throw new SignatureException("the signature did not contained two hashed datas");
        }

        // Digest 1 sits just before the final digest. For a 55-byte block and SHA1 it is bytes
        // 15..34, and digest 2 is bytes 35..54.
        byte[] digestAllInSig = new byte[digLength];
        System.arraycopy(dec, dec.length - digLength * 2, digestAllInSig, 0, digLength);
        ConsoleLogger.logBinary("QLBKB digest 1 in signature", digestAllInSig);
        byte[] digestViewInSig = new byte[digLength];
        System.arraycopy(dec, dec.length - digLength, digestViewInSig, 0, digLength);
        ConsoleLogger.logBinary("QLBKB digest 2 in signature", digestViewInSig);

        // digest() resets md after hashing, so the same instance can be reused for the view data
        // below.
        byte[] digestAll = md.digest(plaintext);
        ConsoleLogger.logBinary("QLBKB digest of all xml data", digestAll);

        if (!Arrays.equals(digestAllInSig, digestAll)) {
            throw new SignatureException("Digest 1 not matched");
        }

        byte[] view = null;

        // Any failure while building the view is logged and rethrown as a SignatureException that
        // carries the original exception's toString text. This includes the empty-view case below,
        // and a null view that leads to a NullPointerException.
        try {
            view = RAWSignatureAnalyzer.getViewInQLBKB(plaintext);
            ConsoleLogger.logBinary("QLBKB view data", view);
            ConsoleLogger.logString(view);
            // An empty view means no element with a name attribute was collected.
            if (view.length == 0) {
                throw new SignatureException("no attribute named \"name\" in the xml");
            }
        } catch (Exception e) {
            ConsoleLogger.logException(e);
            throw new SignatureException(e.toString());
        }

        byte[] digestView = md.digest(view);
        ConsoleLogger.logBinary("QLBKB digest of view data", digestView);

        if (!Arrays.equals(digestViewInSig, digestView)) {
            throw new SignatureException("Digest 2 not matched");
        }
    }

    // Joins each "name" attribute value with its element text, lines separated by CRLF
    private static byte[] getViewInQLBKB(byte[] plaintext) {
        // The parser walks plaintext by byte offsets. The tag positions it returns index directly
        // into plaintext when the element text is copied.
        BinaryXMLParser parser = BinaryXMLParserFactory.getInstance("Infosec");
        parser.setXML(plaintext);

        byte[] view = new byte[0];

        XMLTag tag = null;
        String attributeName = "name";

        // Each search looks for the next start tag containing the byte pattern name=" and stops
        // when the parser returns null.
        while ((tag = parser.getStartElement((attributeName + "=\"").getBytes())) != null) {
            byte[] valueOfAttr = tag.getAttributeValue(attributeName.getBytes());
            // Elements whose name attribute value comes back null add nothing to the view.
            if (valueOfAttr == null) {
                continue;
            }
            // start is the byte after the start tag and end is the byte before the end tag, so end
            // - start + 1 is the text length. An empty element gives end = start - 1 and copies 0
            // bytes.
            int start = tag.end + 1;
            tag = parser.getEndElement(tag.name);
            int end = tag.start - 1;
            int viewstart = view.length;
            // The array is grown for each element. For example, with an empty view, a 3-byte
            // attribute value and text at 10..14, tmp is 3 + 5 + 2 = 10 bytes, with CR and LF at
            // indexes 8 and 9.
            byte[] tmp = new byte[view.length + valueOfAttr.length + end - start + 1 + 2];
            System.arraycopy(view, 0, tmp, 0, view.length);
            System.arraycopy(valueOfAttr, 0, tmp, viewstart, valueOfAttr.length);
            System.arraycopy(plaintext, start, tmp, viewstart + valueOfAttr.length, end - start + 1);
            tmp[tmp.length - 2] = 0x0D;
            tmp[tmp.length - 1] = 0x0A;

            view = tmp;

        }

        // Dropping the final CRLF leaves lines separated rather than terminated. A view that is
        // still empty is returned as is.
        if (view.length != 0) {
            byte[] tmp = new byte[view.length - 2];
            System.arraycopy(view, 0, tmp, 0, tmp.length);
            view = tmp;
        }

        return view;

    }
}
