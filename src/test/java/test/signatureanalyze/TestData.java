/*
 * Shared fixtures for the tests. A static block registers the provider and makes a 1024-bit RSA
 * key with a self-signed certificate. rsaSign and rsaP7 sign with that key, and p7 assembles a
 * PKCS#7 ContentInfo from the parts it is given. sequence and reverse build malformed or reversed
 * signatures, and analyze runs any analyzer into a string. The static block runs first, so every
 * test that touches TestData has the provider registered.
 */
package test.signatureanalyze;

import cn.com.infosec.jce.provider.InfosecProvider;
import cn.com.infosec.netsign.der.util.DERUtil;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.Function;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Keys, certificates and P7s for the tests, and a run of an analyzer into a string. */
class TestData {

    /**
     * Dotted OIDs for SHA1 and RSA encryption, written into the P7 algorithm identifiers.
     */
    static final String SHA1 = "1.3.14.3.2.26";
    static final String RSA = "1.2.840.113549.1.1.1";

    static final KeyPair RSA_KEYS;
    static final X509Certificate RSA_CERT;

    static {
        try {
            // Registers the provider before any getInstance call that names it.
            Security.addProvider(new InfosecProvider());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            RSA_KEYS = generator.generateKeyPair();
            X509V3CertificateGenerator certs = new X509V3CertificateGenerator();
            certs.setSerialNumber(BigInteger.valueOf(7));
            certs.setIssuerDN(new X500Principal("CN=RSA Test"));
            certs.setSubjectDN(new X500Principal("CN=RSA Test"));
            certs.setNotBefore(new Date());
            // 86400000 ms is one day, so the certificate is valid from now until the same time
            // tomorrow.
            certs.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
            certs.setPublicKey(RSA_KEYS.getPublic());
            certs.setSignatureAlgorithm("SHA1withRSA");
            // Parsed again through CertificateAnalyzer so RSA_CERT comes from the same factory the
            // analyzers use.
            RSA_CERT = CertificateAnalyzer.generateCertificate(certs.generate(RSA_KEYS.getPrivate()).getEncoded());
        } catch (Exception e) {
            // A failure here fails class initialisation, so every test that uses TestData errors.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Paths are relative to the project root, so the tests must run from there.
     */
    static byte[] resource(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources", name));
    }

    /** The certificate that AnalyzeDoubleHashSign embeds. */
    static X509Certificate doubleHashCert() throws Exception {
        return CertificateAnalyzer.generateCertificate(AnalyzeDoubleHashSign.certStr.getBytes());
    }

    static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    /** A DER SEQUENCE of the INTEGERs r and s, as given. */
    static byte[] sequence(byte[] r, byte[] s) {
        // r and s are wrapped as INTEGERs (tag 2) with no padding or trimming, so tests can build
        // encodings with a missing or extra leading zero.
        byte[] ints = DERUtil.connect(DERUtil.generateDERCode((byte) 2, r), DERUtil.generateDERCode((byte) 2, s));
        return DERUtil.generateDERCode((byte) 0x30, ints);
    }

    static byte[] rsaSign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(RSA_KEYS.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    /** An RSA P7 over content, signed over the authenticated attributes when withAttributes. */
    static byte[] rsaP7(byte[] content, boolean attach, boolean withAttributes) throws Exception {
        ASN1Set attributes = null;
        // Without attributes the signature covers the content; with them it covers the DER
        // encoding of the attribute set, which is what DetachedSignatureAnalyzer swaps in for the
        // text.
        byte[] signed = content;
        if (withAttributes) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)));
            // The messageDigest attribute holds the SHA1 of the content, matching the SHA1 digest
            // OID written into the P7.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(content);
            v.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(digest))));
            attributes = new DERSet(v);
            signed = attributes.getDEREncoded();
        }
        return p7(ContentInfo.signedData, content, attach, RSA_CERT, SHA1, RSA, rsaSign(signed), attributes);
    }

    static byte[] p7(DERObjectIdentifier type, byte[] content, boolean attach, X509Certificate cert, String digestOid,
            String signatureOid, byte[] signature, ASN1Set attributes) throws Exception {
        AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new DERObjectIdentifier(digestOid), DERNull.INSTANCE);
        // SignerInfo version 1, identified by issuer and serial number, with NULL algorithm
        // parameters and no unauthenticated attributes.
        SignerInfo signer = new SignerInfo(new DERInteger(1),
                new IssuerAndSerialNumber(PrincipalUtil.getIssuerX509Principal(cert), cert.getSerialNumber()), digestAlg,
                attributes, new AlgorithmIdentifier(new DERObjectIdentifier(signatureOid), DERNull.INSTANCE),
                new DEROctetString(signature), null);
        // When attach is false, the data ContentInfo carries no content, which is what the
        // detached analyzer checks for.
        ContentInfo data = new ContentInfo(ContentInfo.data, attach ? new DEROctetString(content) : null);
        // One digest algorithm, the signer's certificate, no CRLs and one SignerInfo.
        SignedData signedData = new SignedData(new DERInteger(1), new DERSet(digestAlg), data,
                new DERSet(ASN1Object.fromByteArray(cert.getEncoded())), null, new DERSet(signer));
        // type is a parameter so tests can wrap the same SignedData under a wrong content type.
        return new ContentInfo(type, signedData).getDEREncoded();
    }

    /** What the analyzer that make gives logs when it analyzes with the default SM2 id. */
    static String analyze(Function<HtmlLogger, SignatureAnalyzer> make) {
        StringWriter out = new StringWriter();
        // A null sm2id lets the analyzer fall back to its default id.
        make.apply(new HtmlLogger(out)).analyze(null);
        return out.toString();
    }
}
