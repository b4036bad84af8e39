/*
 * Tests the SM2 and SM3 helpers: the SM3 test vector, hash signing with a fresh key pair, point
 * compression, ZA from short or compressed keys, signature encodings, the ZA-prefixed digest and
 * verification of a fixture signature.
 */
package test.signatureanalyze.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.infosec.jce.provider.InfosecProvider;
import cn.com.infosec.jce.provider.JCESM2PublicKey;
import cn.com.infosec.netsign.der.util.DERUtil;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import test.signatureanalyze.CertificateAnalyzer;
import test.signatureanalyze.HtmlLogger;

public class SM2Test {

    /**
     * The 16-byte id used for ZA throughout, the same id the analyzers report as their default.
     */
    static final byte[] ID = "1234567812345678".getBytes();

    private final HtmlLogger logger = new HtmlLogger(new StringWriter());
    private final byte[] priv = new byte[32], x = new byte[32], y = new byte[32];

    /**
     * JUnit creates the class once per test, so each test gets a new key pair.
     */
    public SM2Test() {
        SM2.genKeyPair(priv, x, y);
    }

    @Test
    public void sm3DigestGivesTheStandardVector() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                new String(Hex.encode(SM3.SM3Digest("abc".getBytes()))));
    }

    @Test
    public void signedHashVerifiesWithItsKeyOnly() {
        assertTrue(SM2.checkKeyPair(priv, x, y));
        byte[] hash = SM3.SM3Digest("message".getBytes());
        byte[] signature = SM2.signHash(hash, priv);
        // Round-trips x and y through octect2point and point2octect to get the key in the form
        // verifyHash takes.
        byte[] point = SM2Util.point2octect(SM2Util.octect2point(DERUtil.connect(x, y)));
        assertTrue(SM2.verifyHash(hash, signature, point));
        // Flipping one bit of the hash must make the same signature fail.
        hash[0] ^= 1;
        assertFalse(SM2.verifyHash(hash, signature, point));
    }

    @Test
    public void compressedPointGivesTheSamePoint() {
        // The prefix is 2 for an even y and 3 for an odd y, followed by x alone.
        byte[] compressed = DERUtil.connect(new byte[] {(byte) (2 + (y[31] & 1))}, x);
        assertEquals(SM2Util.octect2point(DERUtil.connect(new byte[] {4}, DERUtil.connect(x, y))), SM2Util.octect2point(compressed));
    }

    @Test
    public void compressedKeyWithAShortYGivesTheSameZaAndCoordinates() {
        // 107·G has a Y whose first byte is zero.
        ECPoint p = SM2Util.gmg.multiply(BigInteger.valueOf(107));
        // point2octect gives 65 bytes: 0x04, then x in bytes 1 to 32 and y in bytes 33 to 64, so a
        // zero at byte 33 shows that the leading zero of y is kept.
        byte[] point = SM2Util.point2octect(p);
        assertEquals(0, point[33]);
        byte[] compressed = DERUtil.connect(new byte[] {(byte) (2 + (point[64] & 1))}, Arrays.copyOfRange(point, 1, 33));
        // ZA from the 64-byte x and y must equal ZA from the 33-byte compressed form, so
        // decompression must restore the zero byte of y.
        byte[] za = SM2Util.getZA(ID, Arrays.copyOfRange(point, 1, 65));
        assertArrayEquals(za, SM2Util.getZA(ID, compressed));
        // A repeated call on the same compressed key must give the same ZA.
        assertArrayEquals(za, SM2Util.getZA(ID, compressed));
        byte[] px = new byte[32], py = new byte[32];
        // The three-argument form must also fill py with y padded to 32 bytes.
        SM2Util.point2octect(p, px, py);
        assertArrayEquals(Arrays.copyOfRange(point, 33, 65), py);
    }

    @Test
    public void signatureEncodingsKeepRAndS() {
        BigInteger r = new BigInteger(1, x), s = new BigInteger(1, y);
        assertEquals(Arrays.asList(r, s), Arrays.asList(SM2Util.derDecode(SM2Util.derEncode(r, s))));

        byte[] rs = new byte[64];
        Arrays.fill(rs, 0, 32, (byte) 0x11);
        Arrays.fill(rs, 32, 64, (byte) 0x22);
        // 64 raw bytes of r followed by s become a DER SEQUENCE whose INTEGERs decode to the
        // unsigned halves.
        byte[] seq = SM2Util.formatSignature2Seq(rs);
        assertEquals(0x30, seq[0]);
        BigInteger[] decoded = SM2Util.derDecode(seq);
        assertEquals(new BigInteger(1, Arrays.copyOf(rs, 32)), decoded[0]);
        assertEquals(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)), decoded[1]);
    }

    @Test
    public void digestWithIdHashesZaThenTheMessage() {
        byte[] msg = "message".getBytes();
        byte[] za = SM2Util.getZA(ID, DERUtil.connect(x, y));
        // The overload taking the id, x and y must equal SM3 over ZA followed by the message.
        assertArrayEquals(SM3.SM3Digest(DERUtil.connect(za, msg)), new OSCCAMessageDigest(logger).SM3Digest(ID, x, y, msg));
    }

    @Test
    public void verifiesAnOpensslSignature() throws Exception {
        // SM2Test does not load TestData, so the provider is registered here before the
        // certificate is parsed.
        Security.addProvider(new InfosecProvider());
        JCESM2PublicKey key = (JCESM2PublicKey) CertificateAnalyzer.generateCertificate(resource("sm2.pem")).getPublicKey();
        byte[] signature = Base64.decode(resource("sm2.sig"));
        SDFJNI sdf = new SDFJNI(logger);
        // Verifies the signature file over the text file with the fixture certificate's key and
        // the default id; another message must fail.
        assertTrue(sdf.SM2VierifyWithExternalKey(resource("sm2.txt"), "SM3", signature, key, ID));
        assertFalse(sdf.SM2VierifyWithExternalKey("another message".getBytes(), "SM3", signature, key, ID));
    }

    static byte[] resource(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources", name));
    }
}
