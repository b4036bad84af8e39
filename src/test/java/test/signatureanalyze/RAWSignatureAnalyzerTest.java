/*
 * Tests RAWSignatureAnalyzer on raw RSA and SM2 signatures. Genuine signatures pass, byte-reversed
 * ones pass once the analyzer reverses them, and a different text is refused.
 */
package test.signatureanalyze;

import static org.junit.Assert.assertTrue;
import static test.signatureanalyze.TestData.RSA_CERT;
import static test.signatureanalyze.TestData.analyze;
import static test.signatureanalyze.TestData.resource;
import static test.signatureanalyze.TestData.reverse;

import cn.com.infosec.jce.provider.JCESM2PublicKey;
import cn.com.infosec.netsign.der.util.DERUtil;
import cn.com.infosec.util.Base64;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import test.signatureanalyze.sm2.SM2Util;

public class RAWSignatureAnalyzerTest {

    private final byte[] plain = "原文 plain text".getBytes();

    @Test
    public void rsaSignaturePassesAlsoReversedAndRefusesAnotherText() throws Exception {
        byte[] signature = TestData.rsaSign(plain);
        // RSA needs neither the separate key argument nor the name that the SM2 tests pass as SM3,
        // so both are null.
        assertTrue(analyze(l -> new RAWSignatureAnalyzer(plain, signature, RSA_CERT, null, null, l)).contains("成功：RSA签名验证通过"));

        // The whole signature is reversed byte by byte; the log must show the reversed value and
        // still report a pass.
        String reversed = analyze(l -> new RAWSignatureAnalyzer(plain, reverse(signature), RSA_CERT, null, null, l));
        assertTrue(reversed.contains("反转后的签名值") && reversed.contains("成功：RSA签名验证通过"));

        byte[] other = "another text".getBytes();
        assertTrue(analyze(l -> new RAWSignatureAnalyzer(other, signature, RSA_CERT, null, null, l))
                .contains("错误：RSA签名中的摘要与原文摘要不匹配"));
    }

    @Test
    public void sm2SignaturePassesAlsoReversedAndRefusesAnotherText() throws Exception {
        X509Certificate cert = CertificateAnalyzer.generateCertificate(resource("sm2.pem"));
        byte[] text = resource("sm2.txt");
        byte[] signature = Base64.decode(resource("sm2.sig"));
        String expected = "成功：SM2签名验证通过，id=1234567812345678";
        // analyze passes a null id, so the log is expected to name the default id
        // 1234567812345678.
        assertTrue(analyze(l -> new RAWSignatureAnalyzer(text, signature, cert, null, "SM3", l)).contains(expected));

        BigInteger[] rs = SM2Util.derDecode(signature);
        // r and s are each made 32 bytes by fillBytes and reversed on their own, and the halves
        // are joined as 64 raw bytes rather than as DER.
        byte[] reversed = DERUtil.connect(reverse(SM2Util.fillBytes(BigIntegers.asUnsignedByteArray(rs[0]), 32)),
                reverse(SM2Util.fillBytes(BigIntegers.asUnsignedByteArray(rs[1]), 32)));
        String log = analyze(l -> new RAWSignatureAnalyzer(text, reversed, cert, null, "SM3", l));
        assertTrue(log.contains("反转后的签名") && log.contains(expected));

        byte[] other = "another text".getBytes();
        assertTrue(analyze(l -> new RAWSignatureAnalyzer(other, signature, cert, null, "SM3", l)).contains("SM2验签失败，请检查签名要素和id值"));
    }

    @Test
    public void sm2SignatureReversedIntoAShortIntegerPasses() throws Exception {
        // A key and its signature of plain with the default id; r ends with a zero byte, so reversed it
        // is a 31-byte INTEGER.
        JCESM2PublicKey key = new JCESM2PublicKey(Hex.decode("f367520465a66c68011a8c1cbae871ce1fb8bb982d52bae83f91514a77a4bf5d"
                + "625d8a3f6756e22f63ffc571eafe337709c345b7036b9136c93a99b13c148e9d"));
        byte[] r = Hex.decode("c7f5b8f6edde31dd6d80a544b57e19f261cd6529c1c72c26877621a249b93a00");
        byte[] s = Hex.decode("b8d6daa9b367645e763da413198aa822781b72393c1507065c38e6fb6fe85d9f");
        // Reversed r starts 00 3a, so toByteArray drops the zero and gives 31 bytes; reversed s
        // starts 9f, so toByteArray adds a sign byte and gives 33.
        byte[] reversed = TestData.sequence(new BigInteger(1, reverse(r)).toByteArray(),
                new BigInteger(1, reverse(s)).toByteArray());
        // No certificate is given here; the key is passed in directly.
        String log = analyze(l -> new RAWSignatureAnalyzer(plain, reversed, null, key, "SM3", l));
        assertTrue(log, log.contains("成功：SM2签名验证通过，id=1234567812345678"));
    }
}
