/*
 * Builds an X509Certificate from DER bytes or from Base64 text, decoding the text first, with a
 * certificate factory from a named provider.
 */
package test.signatureanalyze;

import cn.com.infosec.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateAnalyzer {

    /** A certificate from DER, or from Base64 text with or without PEM armour lines. */
    public static X509Certificate generateCertificate(byte[] data) throws CertificateException, NoSuchProviderException {
        // Bytes that do not start with the DER SEQUENCE tag 0x30 are read as text, and the regex
        // removes the armour lines before decoding.
        if (data[0] != 0x30) {
            data = Base64.decode(new String(data).replaceAll("-----[^-]*-----", ""));
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "INFOSEC");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));
    }
}
