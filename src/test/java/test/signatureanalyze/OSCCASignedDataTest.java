/*
 * Tests the structural checks OSCCASignedData makes on SignedData, on the content type and on the
 * DER INTEGERs of an SM2 signature, by reading the HTML it logs. Red text marks an error.
 */
package test.signatureanalyze;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static test.signatureanalyze.TestData.resource;

import cn.com.infosec.util.Base64;

import java.io.StringWriter;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.junit.Test;

public class OSCCASignedDataTest {

    /** An attached SM2 SignedData of the fixture's text and signature, under the content type given. */
    static byte[] sm2P7(DERObjectIdentifier type) throws Exception {
        // The P7 has no authenticated attributes, so the fixture signature covers the text itself.
        return TestData.p7(type, resource("sm2.txt"), true, CertificateAnalyzer.generateCertificate(resource("sm2.pem")),
                OID.OID_SM3_N, OID.OID_SM2_1_N, Base64.decode(resource("sm2.sig")), null);
    }

    /**
     * JUnit builds a new instance for each test, so each test reads only its own log.
     */
    private final StringWriter log = new StringWriter();
    private final OSCCASignedData checker = new OSCCASignedData(new HtmlLogger(log));

    @Test
    public void wellFormedSignedDataLogsNoErrorWithOrWithoutCertificates() throws Exception {
        byte[] p7 = sm2P7(ContentInfo.signedData);
        SignedData sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(p7)).getContent());
        // Re-encodes the same SignedData with certificates and CRLs left out, to show that both
        // forms pass.
        byte[] withoutCertificates = new ContentInfo(ContentInfo.signedData, new SignedData(sd.getVersion(),
                sd.getDigestAlgorithms(), sd.getContentInfo(), null, null, sd.getSignerInfos())).getDEREncoded();
        // The log accumulates, so the checks in the second pass cover both runs.
        for (byte[] signedData : new byte[][] {p7, withoutCertificates}) {
            checker.checkOSCCASignedData(signedData, true);
            assertTrue(log.toString().contains("签名数据检查完毕"));
            assertFalse(log.toString(), log.toString().contains("color:red"));
        }
    }

    @Test
    public void wrongContentTypeIsReported() throws Exception {
        checker.checkOSCCASignedData(sm2P7(ContentInfo.data), true);
        assertTrue(log.toString().contains("检查ContentType，OID错误：" + OID.OID_PKCS7_DATA));
    }

    @Test
    public void rWithoutLeadingZeroIsReported() {
        // r has its top bit set and no leading zero, so as a DER INTEGER it would read as
        // negative. s is 33 bytes with a zero first byte, which is the correct form.
        byte[] r = new byte[32], s = new byte[33];
        Arrays.fill(r, (byte) 0x90);
        Arrays.fill(s, 1, 33, (byte) 0x90);
        checker.checkEncryptedDigest(TestData.sequence(r, s));
        assertTrue(log.toString().contains("签名值R部分，未按ASN.1标准补0"));
        assertFalse(log.toString().contains("签名值S部分"));
    }

    @Test
    public void signatureWithAShortRIsReadAsASequence() {
        // Both halves have a clear top bit; a 31-byte r must still be read as a sequence, with S
        // logged at 32 bytes and no error.
        byte[] r = new byte[31], s = new byte[32];
        Arrays.fill(r, (byte) 0x11);
        Arrays.fill(s, (byte) 0x22);
        checker.checkEncryptedDigest(TestData.sequence(r, s));
        assertTrue(log.toString().contains("S[32]"));
        assertFalse(log.toString(), log.toString().contains("color:red"));
    }
}
