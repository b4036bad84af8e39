/*
 * Checks a raw signature over a plaintext and writes every step and result to an HtmlLogger.
 * analyze first runs checkInputs, which also fills pubk from the certificate and defaults the
 * digest to SHA1. It then takes one of two paths: the RSA/SM2 analysis, or the double-hash check
 * when a standard is set. The RSA branch hashes the plaintext, decrypts the signature with the
 * public key, strips PKCS#1 type-1 padding and compares digests. It retries once with the
 * signature reversed. The SM2 branch tries SDFJNI verification with two ids and two byte orders;
 * both retries overwrite the signed field.
 */
package test.signatureanalyze;

import cn.com.infosec.jce.provider.JCESM2PublicKey;
import cn.com.infosec.netsign.der.util.DERSegment;
import cn.com.infosec.netsign.der.util.DERUtil;
import cn.com.infosec.xmlparser.BinaryXMLParser;
import cn.com.infosec.xmlparser.BinaryXMLParserFactory;
import cn.com.infosec.xmlparser.XMLTag;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.crypto.Cipher;

import test.signatureanalyze.sm2.SDFJNI;

public class RAWSignatureAnalyzer extends SignatureAnalyzer {

	protected byte[] plainText;
	/**
	 * Replaced by its reversed form during the RSA and SM2 retries, so later reads see the
	 * reversed bytes.
	 */
	protected byte[] signed;
	protected X509Certificate cert;
	protected PublicKey pubk;
	protected String digestAlg;

	protected HtmlLogger out;

	/**
	 * When non-null, analyze runs verifyQLBKB instead of the RSA/SM2 analysis; the (String,
	 * HtmlLogger) constructor sets it.
	 */
	protected String standard;
	public static final String STANDARD_DH_KLB = "KunLun Band Double Hash Standard";

	@Override
	public void analyze(byte[] sm2id) {
		out.info("检查输入");
		if (!checkInputs())
			return;

		out.info("开始分析签名");
		if (standard == null) {
			analyzeSignature(sm2id);
		} else {
			verifyQLBKB();
			return;
		}

	}

	private void analyzeSignature(byte[] sm2id) {
		// ---------------------------------检查RSA签名-------------------------------
		out.logBinary("原文", plainText);
		try {
			// Decoding errors are swallowed because these two lines are only informational.
			out.info("原文(GBK)[ " + new String(plainText, "GBK") + " ]");
			out.info("原文(UTF8)[ " + new String(plainText, "UTF8") + " ]");
		} catch (Exception e) {
		}

		out.logBinary("签名", signed);

		if (pubk instanceof RSAPublicKey) {
			RSAPublicKey rsaK = (RSAPublicKey) pubk;

			out.logBinary("RSA公钥", rsaK.getModulus().toByteArray());

			// ---------------------------------计算数字摘要-------------------------------------
			out.info("摘要算法:" + digestAlg);
			out.info("计算原文的哈希值");
			byte[] digest = null;
			try {
				// The provider name resolves through the provider registered in
				// SignatureAnalyzer's static block; a failure here ends the analysis.
				MessageDigest md = MessageDigest.getInstance(digestAlg, "INFOSEC");
				digest = md.digest(plainText);
				out.logBinary("原文的哈希值", digest);
			} catch (Exception e) {
				out.error("错误：计算原文的哈希值失败");
				out.logException(e);
				return;
			}

			out.info("开始RSA解密");
			Cipher c = null;
			byte[] decrypted = null;
			try {
				// unpackPKCS1 below checks the padding layout of whatever this cipher returns.
				c = Cipher.getInstance("RSA", "INFOSEC");
				c.init(Cipher.DECRYPT_MODE, rsaK);
			} catch (Exception e) {
				out.error("错误：解密初始化失败，请检查RSA公钥");
				out.logException(e);
				return;
			}

			try {
				decrypted = decryptedRSA(c);
				out.logBinary("RSA解密结果", decrypted);

				// A null result means the block type or padding bytes were wrong; like an
				// exception, it falls through to the reversed-signature retry.
				byte[] unpackPKCS1 = unpackPKCS1(decrypted, rsaK.getModulus().bitLength());
				if (unpackPKCS1 != null) {
					if (checkDigest(unpackPKCS1, digest)) {
						out.info("成功：RSA签名验证通过");
					} else {
						out.error("错误：RSA签名中的摘要与原文摘要不匹配，请检查原文");
					}
					return;
				} else {
					out.error("RSA解密结果与公钥不匹配，将签名反序后再尝试验签");
				}
			} catch (Exception e) {
				out.error("RSA解密失败，签名格式错误或签名和公钥不匹配，将签名反序后再尝试验签");
				out.logException(e);
			}

			// -----------------签名反序
			// -------------------------------------------------------
			out.error("反转签名值");
			// Mirrors the whole signature, e.g. [01 02 03] becomes [03 02 01].
			byte[] turnedSign = new byte[signed.length];
			int length = signed.length;
			for (int i = 0; i < length; i++) {
				turnedSign[i] = signed[length - 1 - i];
			}
			out.logBinary("反转后的签名值", turnedSign);

			try {
				// Re-initialized so the cipher starts fresh after the earlier doFinal, which may
				// have thrown.
				c.init(Cipher.DECRYPT_MODE, rsaK);
				// decryptedRSA reads the field, so the field itself must hold the reversed value.
				signed = turnedSign;
				decrypted = decryptedRSA(c);
				out.logBinary("RSA解密结果", decrypted);

				byte[] unpackPKCS1 = unpackPKCS1(decrypted, rsaK.getModulus().bitLength());

				if (unpackPKCS1 == null) {
					out.error("错误：RSA解密结果与公钥不匹配");
					return;
				}

				if (checkDigest(unpackPKCS1, digest)) {
					out.info("成功：RSA签名验证通过");
				} else {
					out.error("错误：RSA签名中的摘要与原文摘要不匹配，请检查原文");
				}
				return;

			} catch (Exception e) {
				out.error("错误：RSA解密失败，签名格式错误或签名和公钥不匹配");
				out.logException(e);
				return;
			}
		}

		// ---------------------------------检查SM2签名-------------------------------

		if (pubk instanceof JCESM2PublicKey) { // 用默认的id进行第一次验签试试

			// Falls back to a fixed 16-byte default id when the caller passes null.
			sm2id = sm2id == null ? "1234567812345678".getBytes() : sm2id;
			JCESM2PublicKey sm2K = (JCESM2PublicKey) pubk;
			out.logBinary("SM2公钥", sm2K.getEncoded());

			boolean verified = true;
			SDFJNI sdfjni = new SDFJNI(out);

			try {
				verified = sdfjni.SM2VierifyWithExternalKey(plainText, "SM3", signed, sm2K, sm2id);
			} catch (Exception e) {
				out.logException(e);
				verified = false;
			}

			// Attempts run in the order given id, null id, reversed with given id, reversed with
			// null id; the first success is logged and ends the chain.
			if (!verified) {
				out.error("错误：SM2验签失败，id=" + new String(sm2id));
				out.error("用\"id=null\"测试");
				
				try {
					verified = sdfjni.SM2VierifyWithExternalKey(plainText, "SM3", signed, sm2K, null);
				} catch (Exception e) {
					out.logException(e);
					verified = false;
				}
				
				if(!verified){
					out.error("错误：SM2验签失败，id=null");
					out.error("测试反转签名字节序");

					// Reverses r and s separately, keeping their order, unlike the whole-array
					// reversal used for RSA.
					signed = turnSM2Signature(signed);

					out.logBinary("反转后的签名", signed);
					
					try {
						verified = sdfjni.SM2VierifyWithExternalKey(plainText, "SM3", signed, sm2K, sm2id);
					} catch (Exception e) {
						out.logException(e);
						verified = false;
					}
					
					if(!verified){
						out.error("错误：SM2反序验签失败，id=" + new String(sm2id));
						out.error("用\"id=null\"测试");
						
						try {
							verified = sdfjni.SM2VierifyWithExternalKey(plainText, "SM3", signed, sm2K, null);
						} catch (Exception e) {
							out.logException(e);
							verified = false;
						}
						
						if(!verified){
							out.error("错误：SM2反序验签失败，id=null");
							out.error("SM2验签失败，请检查签名要素和id值");
						}
					}else{
						out.info("成功：SM2签名验证通过，id="+new String(sm2id));
					}
					
				}else{
					out.info("成功：SM2签名验证通过，id=null");
				}
			} else {
				out.info("成功：SM2签名验证通过，id=" + new String(sm2id));
			}

			return;
		} else {
			out.info("只支持RSA/SM2类型的公钥");
		}

	}

	/**
	 * If the block is as long as the digest, it is compared raw. If it is longer, it is parsed as
	 * a DER SEQUENCE whose second element holds the digest. The digest must also be the block's
	 * last bytes, so trailing extra bytes fail. For example, a SHA-1 DigestInfo is 35 bytes, and
	 * its last 20 must equal the digest.
	 */
	private boolean checkDigest(byte[] unpackPKCS1, byte[] digest) {
		if (unpackPKCS1.length < digest.length)
			return false;

		if (unpackPKCS1.length == digest.length) {
			out.logBinary("RSA签名中的哈希值", unpackPKCS1);
			return Arrays.equals(unpackPKCS1, digest);
		}

		try {
			out.logBinary("去除补位", unpackPKCS1);
			DERSegment derSeg = new DERSegment(unpackPKCS1);
			derSeg = derSeg.getInnerDERSegment();
			derSeg = derSeg.getDERSegment(1);

			byte[] digestInRSA = derSeg.getInnerData();
			out.logBinary("RSA签名中的哈希值", digestInRSA);

			if (!Arrays.equals(digestInRSA, digest)) {
				return false;
			}

			byte[] tmp = new byte[digestInRSA.length];
			System.arraycopy(unpackPKCS1, unpackPKCS1.length - tmp.length, tmp, 0, tmp.length);

			if (Arrays.equals(tmp, digestInRSA)) {
				return true;
			}

			out.logBinary("RSA签名中的末尾", tmp);
			out.error("RSA签名中包含多余的字节");
			return false;

		} catch (Exception e) {
			out.error("错误：PKCS1Padding格式错误，从签名中提取哈希值失败");
			out.logException(e);
			return false;
		}

	}

	private byte[] unpackPKCS1(byte[] decrypted, int keyBitLength) {
		// Converts bits to bytes, rounding up: 2048 gives 256, 1023 gives 128.
		keyBitLength = (keyBitLength % 8 == 0) ? (keyBitLength / 8) : (keyBitLength / 8 + 1);
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		// Accepts k or k-1 bytes, the latter when the leading zero was dropped; any other length
		// is returned unchanged and compared directly by checkDigest.
		if (decrypted.length != keyBitLength && decrypted.length != (keyBitLength - 1)) {
			out.error("警告：签名未经过PKCS1Padding编码");
			return decrypted;
		}

		// The block type byte follows the leading zero byte, or stands at index 0 where the
		// provider dropped that byte.
		int i = (decrypted.length == keyBitLength && decrypted[0] == 0) ? 1 : 0;
		if (decrypted[i] != 0x01) {
			return null;
		}

		// Skips 0xFF filler up to the 0x00 separator, e.g. 00 01 FF FF 00 30 ... yields the bytes
		// from 30 on. Any other filler byte gives null. With no separator, the result is empty,
		// which checkDigest rejects as shorter than the digest.
		i++;
		for (; i < decrypted.length; i++) {
			if (decrypted[i] == 0) {
				i++;
				break;
			}
			if ((decrypted[i] & 0xff) != 0xff) {
				return null;
			}
		}

		for (; i < decrypted.length; i++) {
			bao.write(decrypted[i]);
		}

		return bao.toByteArray();
	}

	/**
	 * Always decrypts the current signed field, so callers swap that field before calling.
	 */
	private byte[] decryptedRSA(Cipher c) throws Exception {
		return c.doFinal(signed);
	}

	/**
	 * Fails when plaintext, signature or both key sources are missing or empty; otherwise logs the
	 * certificate details and fills defaults. verifyQLBKB relies on these defaults too.
	 */
	private boolean checkInputs() {

		if (plainText == null || plainText.length == 0) {
			out.error("未输入原文");
			return false;
		}

		if (signed == null || signed.length == 0) {
			out.error("未输入签名");
			return false;
		}

		if (cert == null && pubk == null) {
			out.error("未输入公钥");
			return false;
		}

		if (cert != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			out.info("签名证书信息如下：");

			out.info("颁发者主题：" + cert.getIssuerDN().getName());

			out.info("序列号：" + cert.getSerialNumber().toString(16).toUpperCase());

			out.info("使用者主题：" + cert.getSubjectDN().getName());
			out.info("有效期起始时间：" + format.format(cert.getNotBefore()));
			out.info("有效期截止时间：" + format.format(cert.getNotAfter()));
		}
		// An explicitly supplied key takes precedence over the certificate's key.
		if (pubk == null)
			pubk = cert.getPublicKey();

		if (digestAlg == null) {
			digestAlg = "SHA1";
		}

		return true;
	}

	/**
	 * Leaves standard null, so analyze takes the RSA/SM2 path.
	 */
	public RAWSignatureAnalyzer(byte[] plainText, byte[] signed, X509Certificate cert, PublicKey pubk, String digestAlg,
			HtmlLogger out) {
		this.plainText = plainText;
		this.signed = signed;
		this.cert = cert;
		this.pubk = pubk;
		this.digestAlg = digestAlg;
		this.out = out;
	}

	/**
	 * A 64-byte input is treated as r followed by s, each 32 bytes. Anything else is parsed as a
	 * DER SEQUENCE of two INTEGERs, each normalized to 32 bytes. Each half is byte-reversed, and
	 * the two are joined with DERUtil.connect.
	 */
	private byte[] turnSM2Signature(byte[] signed) {
		byte[] x, y;
		if (signed.length == 64) {
			x = new byte[32];
			System.arraycopy(signed, 0, x, 0, 32);
			x = turnBytes(x);
			y = new byte[32];
			System.arraycopy(signed, 32, y, 0, 32);
			y = turnBytes(y);
			return DERUtil.connect(x, y);
		} else {
			DERSegment ds = new DERSegment(signed).getInnerDERSegment();

			x = ds.nextDERSegment().getInnerData();
			if (x.length != 32) {
				byte[] tmp = new byte[32];
				// A DER INTEGER may carry a leading zero sign byte, so only its last 32 bytes are
				// kept; a shorter one is right-aligned.
				System.arraycopy(x, Math.max(0, x.length - 32), tmp, Math.max(0, 32 - x.length), Math.min(x.length, 32));
				x = tmp;
			}
			x = turnBytes(x);

			y = ds.nextDERSegment().getInnerData();
			if (y.length != 32) {
				byte[] tmp = new byte[32];
				// For a 31-byte s, the copy fills tmp[1..31] and leaves tmp[0] zero.
				System.arraycopy(y, Math.max(0, y.length - 32), tmp, Math.max(0, 32 - y.length), Math.min(y.length, 32));
				y = tmp;
			}
			y = turnBytes(y);

			return DERUtil.connect(x, y);
		}
	}

	/**
	 * Returns a new reversed array and leaves the input untouched.
	 */
	private byte[] turnBytes(byte[] bs) {
		byte tmp[] = new byte[bs.length];
		int length = bs.length;
		for (int i = 0; i < length; i++)
			tmp[i] = bs[length - 1 - i];

		return tmp;
	}

	/**
	 * plainText, signed and the keys stay null here, so checkInputs rejects the analysis until
	 * those protected fields are assigned.
	 */
	public RAWSignatureAnalyzer(HtmlLogger out) {
		this.out = out;
	}

	public RAWSignatureAnalyzer(String standard, HtmlLogger out) {
		this.standard = standard;
		this.out = out;
	}

	/**
	 * The PKCS1-decrypted block must end with two digests of length L: first the hash of the whole
	 * XML, then the hash of the view text built by getViewInQLBKB. Every mismatch is thrown as a
	 * SignatureException and logged by the outer catch.
	 */
	private void verifyQLBKB() {
		try {
			out.info("XML原文:\n" + new String(plainText, "utf-8"));

			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "INFOSEC");
			c.init(Cipher.DECRYPT_MODE, pubk);
			byte[] dec = c.doFinal(signed);

			out.logBinary("解密后的签名", dec);

			MessageDigest md = MessageDigest.getInstance(digestAlg, "INFOSEC");

			int digLength = md.getDigestLength();
			// With SHA1 (L = 20), fewer than 40 decrypted bytes cannot hold both hashes.
			if (dec.length < digLength * 2) {
				throw new SignatureException("the signature did not contained two hashed datas");
			}

			byte[] digestAllInSig = new byte[digLength];
			// Hash of the whole XML: with SHA1 (20 bytes) it is bytes -40..-21 from the end, just
			// before the view's hash in the last 20.
			System.arraycopy(dec, dec.length - digLength * 2, digestAllInSig, 0, digLength);
			out.logBinary("签名中第一个哈希值", digestAllInSig);

			byte[] digestViewInSig = new byte[digLength];
			System.arraycopy(dec, dec.length - digLength, digestViewInSig, 0, digLength);
			out.logBinary("签名中第二个哈希值", digestViewInSig);

			byte[] digestAll = md.digest(plainText);
			out.logBinary("全部XML的哈希值", digestAll);

			if (!Arrays.equals(digestAllInSig, digestAll))
				throw new SignatureException("全部XML的哈希值不匹配");

			byte view[] = null;

			try {
				view = getViewInQLBKB(plainText);
				out.logBinary("U盾上显示的内容", view);
				out.info(new String(view, "utf-8"));

				if (view.length == 0) {
					throw new SignatureException("XML中没有需要显示在key上的内容");
				}

			} catch (Exception e) {
				out.logException(e);
				throw new SignatureException(e.toString());
			}

			byte[] digestView = md.digest(view);
			out.logBinary("U盾上显示内容的哈希值", digestView);

			if (!Arrays.equals(digestViewInSig, digestView))
				throw new SignatureException("U盾上显示内容的哈希值不匹配");

			out.info("验证通过");

		} catch (Exception e) {
			out.logException(e);
		}

	}

	/**
	 * Starting after <Fields>, the method takes each element carrying a name attribute. For each
	 * one it appends the attribute value, then the element content from tag.end+1 to the end tag's
	 * start-1 inclusive, then CRLF. Values A and B with contents x and y give "Ax\r\nBy".
	 */
	public static byte[] getViewInQLBKB(byte[] plaintext) {
		BinaryXMLParser parser = BinaryXMLParserFactory.getInstance("Infosec");
		parser.setXML(plaintext);

		byte[] view = new byte[0];
		XMLTag tag = null;
		String attributeName = "name";

		parser.movetoElement("<Fields>".getBytes());

		while ((tag = parser.getStartElement((attributeName + "=\"").getBytes())) != null) {
			byte valueOfAttr[] = tag.getAttributeValue(attributeName.getBytes());
			if (valueOfAttr == null) {
				// Skips an element whose name attribute can't be read and moves on to the next
				// match.
				continue;
			}

			int start = tag.end + 1;
			tag = parser.getEndElement(tag.name);

			int end = tag.start - 1;

			int viewstart = view.length;
			byte tmp[] = new byte[view.length + valueOfAttr.length + (end - start + 1) + 2];

			System.arraycopy(view, 0, tmp, 0, view.length);
			System.arraycopy(valueOfAttr, 0, tmp, viewstart, valueOfAttr.length);
			System.arraycopy(plaintext, start, tmp, viewstart + valueOfAttr.length, end - start + 1);
			tmp[tmp.length - 2] = '\r';
			tmp[tmp.length - 1] = '\n';

			view = tmp;
		}

		// Drops the CRLF after the last field; an empty view stays empty, which verifyQLBKB
		// rejects.
		if (view.length != 0) {
			byte tmp[] = new byte[view.length - 2];
			System.arraycopy(view, 0, tmp, 0, tmp.length);
			view = tmp;
		}

		return view;
	}
}
