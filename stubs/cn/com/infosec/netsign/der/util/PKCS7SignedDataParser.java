/*
 * Stand-in for the vendor's cn.com.infosec.netsign.der.util.PKCS7SignedDataParser, which this
 * project cannot obtain: it reads a PKCS#7 SignedData with Bouncy Castle.
 */
package cn.com.infosec.netsign.der.util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;

public class PKCS7SignedDataParser {

    /**
     * content, when not null, is the original text of a detached signature; the content that the
     * P7 carries comes first.
     */
    public static PKCS7SignedData parse(byte[] p7, byte[] content) throws Exception {
        SignedData sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(p7)).getContent());
        PKCS7SignedData data = new PKCS7SignedData();
        DEREncodable carried = sd.getContentInfo().getContent();
        data.content = carried == null ? content : ASN1OctetString.getInstance(carried).getOctets();
        data.signer = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));

        BigInteger serial = data.signer.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue();
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "INFOSEC");
        ASN1Set certs = sd.getCertificates();
        for (int i = 0; certs != null && i < certs.size(); i++) {
            byte[] der = certs.getObjectAt(i).getDERObject().getDEREncoded();
            X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
            if (cert.getSerialNumber().equals(serial)) {
                data.signCert = cert;
                break;
            }
            if (data.signCert == null) {
                data.signCert = cert;
            }
        }
        return data;
    }
}
