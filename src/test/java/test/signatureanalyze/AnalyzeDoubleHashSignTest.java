/*
 * Runs the double-hash sample through its main method and checks that verifyQLBKB rejects altered
 * XML.
 */
package test.signatureanalyze;

import cn.com.infosec.util.Base64;

import java.security.SignatureException;

import org.junit.Test;

public class AnalyzeDoubleHashSignTest {

    @Test
    public void sampleVerifies() throws Exception {
        AnalyzeDoubleHashSign.main(new String[0]);
    }

    @Test(expected = SignatureException.class)
    public void changedXmlIsRefused() throws Exception {
        // Changing one element value from 23 to 24 must make verification throw
        // SignatureException.
        byte[] xml = new String(Base64.decode(AnalyzeDoubleHashSign.plainStr), "UTF-8").replace(">23<", ">24<").getBytes("UTF-8");
        AnalyzeDoubleHashSign.verifyQLBKB(xml, Base64.decode(AnalyzeDoubleHashSign.cryptoStr), "SHA1",
                TestData.doubleHashCert().getPublicKey(), "INFOSEC");
    }
}
