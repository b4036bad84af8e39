/*
 * Stand-in for the vendor's cn.com.infosec.netsign.der.util.PKCS7SignedData, which this project
 * cannot obtain: what PKCS7SignedDataParser read of a SignedData and its first signer.
 */
package cn.com.infosec.netsign.der.util;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.SignerInfo;

public class PKCS7SignedData {

    byte[] content;
    X509Certificate signCert;
    SignerInfo signer;

    public byte[] getContent() {
        return content;
    }

    public X509Certificate getSignCert() {
        return signCert;
    }

    public byte[] getSignature() {
        return signer.getEncryptedDigest().getOctets();
    }

    public String getDigestAlgOid() {
        return signer.getDigestAlgorithm().getObjectId().getId();
    }

    /** The authenticated attributes as they were signed, under the SET tag 0x31. */
    public byte[] getAuthenticateAttributesData() {
        ASN1Set attributes = signer.getAuthenticatedAttributes();
        return attributes == null ? null : attributes.getDEREncoded();
    }

    /** The DER of the first value of the authenticated attribute oid, null when absent. */
    public byte[] getAuthenticateAttribute(String oid) {
        ASN1Set attributes = signer.getAuthenticatedAttributes();
        for (int i = 0; attributes != null && i < attributes.size(); i++) {
            Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
            if (attribute.getAttrType().getId().equals(oid)) {
                return attribute.getAttrValues().getObjectAt(0).getDERObject().getDEREncoded();
            }
        }
        return null;
    }
}
