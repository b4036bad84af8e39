package test.signatureanalyze;

import cn.com.infosec.netsign.der.util.PKCS7SignedData;
import cn.com.infosec.netsign.der.util.PKCS7SignedDataParser;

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

        // A DER SEQUENCE starts with 0x30; anything else is rejected before parsing.
        if (p7data[0] != 0x30) {
            out.error("错误：PKCS7编码错误，第一个字节不是0X30");
            return false;
        }
        // 0x80 as the second byte is the indefinite-length BER form, which is rejected here.
        if ((p7data[1] & 0xFF) == 0x80) {
            out.error("错误：PKCS7编码错误，不支持BER编码的PKCS7数据");
            return false;
        }

        PKCS7SignedData p7 = null;
        try {
            p7 = PKCS7SignedDataParser.parse(p7data, null);
        } catch (Exception e) {
            out.error("错误：PKCS7编码错误，解析失败");
            out.logException(e);
            return false;
        }

        // Attached data must carry its content; an empty content points to a detached signature.
        plainText = p7.getContent();
        if (plainText == null || plainText.length == 0) {
            out.error("P7格式错误：报文中没有原文，不是Attach签名，可能是Detach签名");
            return false;
        }
        cert = p7.getSignCert();
        if (cert == null) {
            out.error("P7格式错误：报文中没有 证书");
            return false;
        }
        pubk = cert.getPublicKey();
        signed = p7.getSignature();
        if (signed == null) {
            out.error("P7格式错误：报文中没有签名");
            return false;
        }

        digestAlg = OID.getName(p7.getDigestAlgOid());
        authAttributes = p7.getAuthenticateAttributesData();
        if (authAttributes != null) {
            out.error("该P7数据中包含AuthenticateAttributes");
            // This OID is the PKCS#9 messageDigest attribute, which holds the digest of the
            // content when authenticated attributes are present.
            messageDigest = p7.getAuthenticateAttribute("1.2.840.113549.1.9.4");
            if (messageDigest == null) {
                out.error("P7格式错误：AuthenticateAttributes中没有原文摘要");
                return false;
            }

            // strip the DER tag and length header from the encoded digest
            int digestLength = 0;
            // A length byte up to 0x79 means short form, a 2-byte header (tag + length). Otherwise
            // one extra length byte is assumed, so long-form lengths with more than one byte are
            // not handled.
            if ((messageDigest[1] & 0xFF) <= 0x79) {
                digestLength = messageDigest.length - 2;
            } else {
                digestLength = messageDigest.length - 3;
            }

            byte[] tmp = new byte[digestLength];
            System.arraycopy(messageDigest, messageDigest.length - tmp.length, tmp, 0, tmp.length);
            messageDigest = tmp;
        }

        return true;

    }

    public AttachedSignatureAnalyzer(byte[] p7data, String standard, HtmlLogger logger) {
        super(standard, logger);
        this.p7data = p7data;
    }

}
