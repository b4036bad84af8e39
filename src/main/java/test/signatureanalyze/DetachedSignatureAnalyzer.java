/*
 * Checks a detached PKCS#7 signature against its original text, then passes the signature to the
 * raw analysis in the parent class. analyze first runs checkInputs, then checkP7Data. checkP7Data
 * parses the P7, refuses one that carries content, and fills the inherited cert, pubk, signed and
 * digestAlg fields, along with authAttributes and messageDigest. When attributes are present, the
 * digest of the text must equal messageDigest; the attribute bytes then replace plainText, so the
 * parent verifies the signature over them. A failing step logs a red error and ends the run.
 */
package test.signatureanalyze;

import cn.com.infosec.netsign.der.util.PKCS7SignedData;
import cn.com.infosec.netsign.der.util.PKCS7SignedDataParser;

import java.security.MessageDigest;
import java.util.Arrays;

import test.signatureanalyze.sm2.SM3;

/**
 * Diagnoses a detached PKCS#7 signature beside its original text: the P7 is checked and taken
 * apart, the digest in its authenticated attributes is checked, then the signature itself is
 * analyzed as a raw one.
 */
public class DetachedSignatureAnalyzer extends RAWSignatureAnalyzer {

    /**
     * The encoded P7, which must be non-empty and start with 0x30 before it is parsed.
     */
    protected byte[] p7data;
    /**
     * The signer's encoded authenticated attributes, or null when the signature covers the text
     * directly; set by takeSignerInfo.
     */
    protected byte[] authAttributes;
    /**
     * After takeSignerInfo, the bare digest bytes from the messageDigest attribute, with their DER
     * header removed.
     */
    protected byte[] messageDigest;

    /**
     * p7data stays null here, so analyze reports a missing signature unless p7data is assigned
     * before the call.
     */
    public DetachedSignatureAnalyzer(HtmlLogger logger) {
        super(logger);
    }

    public DetachedSignatureAnalyzer(String standard, HtmlLogger logger) {
        super(standard, logger);
    }

    public DetachedSignatureAnalyzer(byte[] p7data, byte[] plainText, HtmlLogger logger) {
        super(logger);
        this.p7data = p7data;
        this.plainText = plainText;
    }

    /**
     * The order matters: takeSignerInfo must set digestAlg and messageDigest before the digest
     * comparison, and plainText is swapped only after that comparison passes.
     */
    @Override
    public void analyze(byte[] sm2id) {
        out.info("检查输入");
        if (!checkInputs() || !checkP7Data())
            return;

        if (authAttributes != null) {
            byte[] digest = null;
            try {
                // SM3 uses the local implementation and any other name goes to MessageDigest; an
                // unknown name makes getInstance throw, which is logged and ends the run.
                if ("SM3".equals(digestAlg)) {
                    digest = SM3.SM3Digest(plainText);
                } else {
                    digest = MessageDigest.getInstance(digestAlg, "INFOSEC").digest(plainText);
                }
            } catch (Exception e) {
                out.error("错误：计算原文的哈希值失败");
                out.logException(e);
                return;
            }
            out.logBinary("原文的哈希值", digest);
            out.logBinary("AuthenticateAttributes中的原文摘要", messageDigest);
            // A mismatch means the text is not what was signed, so the raw signature check is
            // never reached.
            if (!Arrays.equals(digest, messageDigest)) {
                out.error("错误：原文的哈希值与AuthenticateAttributes中的原文摘要不匹配，请检查原文");
                return;
            }
            // 签名值是对AuthenticateAttributes的签名
            plainText = authAttributes;
        }

        super.analyze(sm2id);
    }

    /**
     * Both the P7 and the text must be non-null and non-empty; an empty array counts as missing.
     */
    protected boolean checkInputs() {
        if (p7data == null || p7data.length == 0) {
            out.error("错误：未输入签名");
            return false;
        }
        if (plainText == null || plainText.length == 0) {
            out.error("错误：未输入原文");
            return false;
        }
        out.logBinary("p7data", p7data);
        out.logBinary("原文", plainText);
        return true;
    }

    protected boolean checkP7Data() {
        PKCS7SignedData p7 = parseP7Data();
        if (p7 == null) {
            return false;
        }

        // A detached signature leaves the content out; content in the P7 points to an attached one.
        if (p7.getContent() != null) {
            out.error("P7格式错误：报文中包含原文，不是Detach签名，可能是Attach签名");
            return false;
        }
        return takeSignerInfo(p7);
    }

    /** The P7 parsed, or null after an error when its encoding is wrong. */
    protected PKCS7SignedData parseP7Data() {
        // 0x30 is the SEQUENCE tag that an encoded ContentInfo starts with.
        if (p7data[0] != 0x30) {
            out.error("错误：PKCS7编码错误，第一个字节不是0X30");
            return null;
        }
        // A length byte of 0x80 marks BER indefinite length, which is refused before the parser
        // sees the data.
        if ((p7data[1] & 0xFF) == 0x80) {
            out.error("错误：PKCS7编码错误，不支持BER编码的PKCS7数据");
            return null;
        }

        PKCS7SignedData p7 = null;
        try {
            p7 = PKCS7SignedDataParser.parse(p7data, null);
        } catch (Exception e) {
            out.error("错误：PKCS7编码错误，解析失败");
            out.logException(e);
            return null;
        }

        return p7;
    }

    /** Takes the signer's certificate, key, signature, digest algorithm and authenticated attributes. */
    protected boolean takeSignerInfo(PKCS7SignedData p7) {
        // A certificate is required, because the public key used for verification is taken from
        // it.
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

        // Known OIDs become SHA1, SHA256 or SM3; any other OID is kept as its dotted string.
        digestAlg = OID.getName(p7.getDigestAlgOid());
        authAttributes = p7.getAuthenticateAttributesData();
        if (authAttributes != null) {
            out.error("该P7数据中包含AuthenticateAttributes");
            // 1.2.840.113549.1.9.4 is the PKCS#9 messageDigest attribute, which comes back still
            // encoded as an OCTET STRING.
            messageDigest = p7.getAuthenticateAttribute("1.2.840.113549.1.9.4");
            if (messageDigest == null) {
                out.error("P7格式错误：AuthenticateAttributes中没有原文摘要");
                return false;
            }

            // strip the DER tag and length header from the encoded digest
            int digestLength = 0;
            // Example: a SHA1 digest encoded as 04 14 followed by 20 bytes is 22 bytes long. Since
            // 0x14 is at most 0x79, the header counts as two bytes and the last 20 bytes are kept.
            // A larger second byte is counted as a three-byte header.
            if ((messageDigest[1] & 0xFF) <= 0x79) {
                digestLength = messageDigest.length - 2;
            } else {
                digestLength = messageDigest.length - 3;
            }

            byte[] tmp = new byte[digestLength];
            // The digest is copied from the tail, so it is always the last digestLength bytes of
            // the encoding.
            System.arraycopy(messageDigest, messageDigest.length - tmp.length, tmp, 0, tmp.length);
            messageDigest = tmp;
        }

        return true;
    }

}
