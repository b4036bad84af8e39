/*
 * Analyzes an attached PKCS#7 signature, whose signed content is carried inside the structure, by
 * overriding two checks of DetachedSignatureAnalyzer. Input checking needs only the PKCS#7 bytes.
 * The plaintext is taken from the parsed content before the signer info is processed.
 */
package test.signatureanalyze;

import cn.com.infosec.netsign.der.util.PKCS7SignedData;

public class AttachedSignatureAnalyzer extends DetachedSignatureAnalyzer {

    public AttachedSignatureAnalyzer(byte[] p7data, HtmlLogger logger) {
        super(logger);
        this.p7data = p7data;
    }

    @Override
    protected boolean checkInputs() {


        if (p7data == null || p7data.length == 0) {
            out.error("错误：未输入签名");
            return false;
        } else {
            out.logBinary("p7data", p7data);
            return true;
        }
    }

    @Override
    protected boolean checkP7Data() {

        PKCS7SignedData p7 = parseP7Data();
        if (p7 == null) {
            return false;
        }

        // Empty content marks a detached signature, so the check fails here before takeSignerInfo
        // runs without a plaintext.
        plainText = p7.getContent();
        if (plainText == null || plainText.length == 0) {
            out.error("P7格式错误：报文中没有原文，不是Attach签名，可能是Detach签名");
            return false;
        }
        return takeSignerInfo(p7);
    }

    public AttachedSignatureAnalyzer(byte[] p7data, String standard, HtmlLogger logger) {
        super(standard, logger);
        this.p7data = p7data;
    }

}
