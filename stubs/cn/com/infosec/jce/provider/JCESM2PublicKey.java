/*
 * Stand-in for the vendor's cn.com.infosec.jce.provider.JCESM2PublicKey, which this project cannot
 * obtain: an SM2 public key made from its point, X||Y or 04||X||Y.
 */
package cn.com.infosec.jce.provider;

import cn.com.infosec.crypto.CryptoException;

import java.security.PublicKey;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class JCESM2PublicKey implements PublicKey {

    /** The named curve of SM2 in a SubjectPublicKeyInfo. */
    static final DERObjectIdentifier SM2_CURVE = new DERObjectIdentifier("1.2.156.10197.1.301");

    private final byte[] x = new byte[32];
    private final byte[] y = new byte[32];

    public JCESM2PublicKey(byte[] point) throws CryptoException {
        if (point.length != 64 && point.length != 65) {
            throw new CryptoException("SM2 public key must be 64 or 65 bytes, not " + point.length);
        }
        System.arraycopy(point, point.length - 64, x, 0, 32);
        System.arraycopy(point, point.length - 32, y, 0, 32);
    }

    public byte[] getX() {
        return x.clone();
    }

    public byte[] getY() {
        return y.clone();
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        byte[] point = new byte[65];
        point[0] = 0x04;
        System.arraycopy(x, 0, point, 1, 32);
        System.arraycopy(y, 0, point, 33, 32);
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, SM2_CURVE), point)
                .getDEREncoded();
    }
}
