/*
 * Stand-in for the vendor's JCE provider cn.com.infosec.jce.provider.InfosecProvider, which this
 * project cannot obtain. Under the name "INFOSEC" it serves Bouncy Castle's algorithms, and an
 * X.509 certificate factory whose certificates give a JCESM2PublicKey for a key on the SM2 curve,
 * which neither the JDK nor Bouncy Castle can read.
 */
package cn.com.infosec.jce.provider;

import cn.com.infosec.crypto.CryptoException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class InfosecProvider extends Provider {

    public InfosecProvider() {
        super("INFOSEC", 1.0, "INFOSEC stand-in on Bouncy Castle");
        putAll(new BouncyCastleProvider());
        put("CertificateFactory.X.509", X509Factory.class.getName());
    }

    public static class X509Factory extends CertificateFactorySpi {

        public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
            try {
                final X509CertificateStructure c = X509CertificateStructure.getInstance(new ASN1InputStream(in).readObject());
                return new X509CertificateObject(c) {
                    public PublicKey getPublicKey() {
                        SubjectPublicKeyInfo info = c.getSubjectPublicKeyInfo();
                        AlgorithmIdentifier alg = info.getAlgorithmId();
                        if (!X9ObjectIdentifiers.id_ecPublicKey.equals(alg.getObjectId())
                                || !JCESM2PublicKey.SM2_CURVE.equals(alg.getParameters())) {
                            return super.getPublicKey();
                        }
                        try {
                            return new JCESM2PublicKey(info.getPublicKeyData().getBytes());
                        } catch (CryptoException e) {
                            throw new IllegalArgumentException(e);
                        }
                    }
                };
            } catch (IOException e) {
                throw new CertificateException(e);
            } catch (IllegalArgumentException e) {
                throw new CertificateException(e);
            }
        }

        /**
         * Unlike the JDK's X.509 certificate factory, which reads every certificate in the stream,
         * this stub throws UnsupportedOperationException, and so do the two CRL methods below.
         */
        public Collection engineGenerateCertificates(InputStream in) {
            throw new UnsupportedOperationException();
        }

        public CRL engineGenerateCRL(InputStream in) {
            throw new UnsupportedOperationException();
        }

        public Collection engineGenerateCRLs(InputStream in) {
            throw new UnsupportedOperationException();
        }
    }
}
