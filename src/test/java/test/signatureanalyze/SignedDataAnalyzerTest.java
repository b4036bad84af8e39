/*
 * Tests AttachedSignatureAnalyzer and DetachedSignatureAnalyzer on P7s built by TestData: RSA with
 * and without authenticated attributes, SM2, malformed input, and the double-hash standard.
 */
package test.signatureanalyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static test.signatureanalyze.TestData.analyze;

import cn.com.infosec.util.Base64;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.junit.Test;

public class SignedDataAnalyzerTest {

    private final byte[] plain = "P7 原文".getBytes();

    @Test
    public void attachedRsaP7PassesWithAndWithoutAttributes() throws Exception {
        for (boolean withAttributes : new boolean[] {false, true}) {
            byte[] p7 = TestData.rsaP7(plain, true, withAttributes);
            String log = analyze(l -> new AttachedSignatureAnalyzer(p7, l));
            assertTrue(log, log.contains("成功：RSA签名验证通过"));
            // The attribute digest is logged exactly when the P7 carries attributes.
            assertEquals(withAttributes, log.contains("AuthenticateAttributes中的原文摘要"));
        }
    }

    @Test
    public void attachedSm2P7Passes() throws Exception {
        byte[] p7 = OSCCASignedDataTest.sm2P7(ContentInfo.signedData);
        assertTrue(analyze(l -> new AttachedSignatureAnalyzer(p7, l)).contains("成功：SM2签名验证通过，id=1234567812345678"));
    }

    @Test
    public void attachedAnalyzerRefusesBadInput() throws Exception {
        byte[] detached = TestData.rsaP7(plain, false, false);
        // Empty input, a wrong first byte and an indefinite-length header, each paired with the
        // error it must log.
        byte[][] inputs = {{}, {0x31, 3}, {0x30, (byte) 0x80}};
        String[] errors = {"错误：未输入签名", "第一个字节不是0X30", "不支持BER编码"};
        for (int i = 0; i < inputs.length; i++) {
            byte[] input = inputs[i];
            assertTrue(errors[i], analyze(l -> new AttachedSignatureAnalyzer(input, l)).contains(errors[i]));
        }
        // A detached P7 has no content, which the attached analyzer refuses.
        assertTrue(analyze(l -> new AttachedSignatureAnalyzer(detached, l)).contains("不是Attach签名"));
    }

    @Test
    public void detachedP7PassesWithItsTextOnly() throws Exception {
        byte[] p7 = TestData.rsaP7(plain, false, true);
        assertTrue(analyze(l -> new DetachedSignatureAnalyzer(p7, plain, l)).contains("成功：RSA签名验证通过"));
        String log = analyze(l -> new DetachedSignatureAnalyzer(p7, "other".getBytes(), l));
        // A different text fails the attribute digest comparison before any signature check, so no
        // success line appears.
        assertTrue(log.contains("不匹配") && !log.contains("成功"));
    }

    @Test
    public void doubleHashStandardChecksBothDigests() throws Exception {
        byte[] xml = Base64.decode(AnalyzeDoubleHashSign.plainStr);
        // Changes one element value from 23 to 24 so the signature no longer matches the content.
        byte[] changed = new String(xml, "UTF-8").replace(">23<", ">24<").getBytes("UTF-8");
        for (byte[] content : new byte[][] {xml, changed}) {
            byte[] p7 = TestData.p7(ContentInfo.signedData, content, true,
                    TestData.doubleHashCert(), TestData.SHA1,
                    TestData.RSA, Base64.decode(AnalyzeDoubleHashSign.cryptoStr), null);
            String log = analyze(l -> new AttachedSignatureAnalyzer(p7, RAWSignatureAnalyzer.STANDARD_DH_KLB, l));
            // The plain div form is an info line, so only the unchanged XML may log it.
            assertEquals(content == xml, log.contains("<div>验证通过</div>"));
        }
    }
}
