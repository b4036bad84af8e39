/*
 * Walks a DER-encoded PKCS#7 SignedData package with DERSegment cursors and reports through
 * HtmlLogger whether each field fits the expected layout. The checks cover the SignedData content
 * type, version 1 and SM3 digest algorithms, a data contentInfo with or without attached content,
 * and the first signerInfo using SM3 with SM2, whose signature value must be a SEQUENCE of two
 * INTEGERs. checkOSCCASignedData is the entry point and wraps the private implementation, so
 * parsing exceptions are logged rather than thrown. Fatal layout problems end the walk early,
 * while wrong OIDs or versions are only logged and the walk continues.
 */
package test.signatureanalyze;

import cn.com.infosec.util.Base64;
import cn.com.infosec.netsign.der.util.DERSegment;
import cn.com.infosec.netsign.der.util.DERUtil;

import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;

public class OSCCASignedData {
	
	/**
	 * Every check writes its findings here; no result is returned to the caller.
	 */
	HtmlLogger logger;
	
	public OSCCASignedData(HtmlLogger logger){
		this.logger = logger;
	}
	
	/**
	 * attach says whether the original content is expected inside contentInfo. Because exceptions
	 * from malformed segments are caught, the closing message is written even when parsing fails
	 * part way.
	 */
	public void checkOSCCASignedData(byte[] signedData, boolean attach){
		logger.logBinary("签名数据", signedData);
		logger.info("开始检查签名数据结构：");
		try{
			checkOSCCASignedDataImpl(signedData, attach);
		}catch(Exception e){
			logger.logException(e);
		}
		logger.info("签名数据检查完毕，请参考以上日志");
	}
	
	private void checkOSCCASignedDataImpl(byte[] signedData, boolean attach){
		// 检查编码
		if( signedData[0] != 0x30 ){
			logger.error("编码错误，签名包不是ASN.1编码，首字节不是0x30："+signedData[0]);
			return;
		}
		logger.info("ASN.1编码正确");
		// The mask turns the signed byte into 0..255. A length byte of 0x80 means indefinite
		// length, which is BER only.
		if((signedData[1] & 0xff) == 0x80){
			logger.error("编码错误，不支持BER编码：0x80");
			return;
		}
		logger.info("编码模式正确");
		// getInnerDERSegment enters a constructed value's body and each nextDERSegment yields the
		// next child, so the calls below must follow the structure's field order exactly.
		DERSegment dseg = new DERSegment(signedData);
		dseg = dseg.getInnerDERSegment();
		// 检查ContentType
		DERSegment oidseg = dseg.nextDERSegment();
		String contentType = DERUtil.ASN12OID(oidseg.getInnerData());
		if(!contentType.equals(OID.OID_PKCS7_SIGNDATA)){
			logger.error("检查ContentType，OID错误：" + contentType+" 应为:"+OID.OID_PKCS7_SIGNDATA);
		}else{
			logger.info("ContentType编码正确:" + contentType);
		}
		dseg = dseg.nextDERSegment();		// content 数据
		dseg = dseg.getInnerDERSegment();	// 进入 signedData 层
		// The second step enters the SignedData SEQUENCE body, whose first child is the version
		// INTEGER.
		dseg = dseg.getInnerDERSegment();
		DERSegment version = dseg.nextDERSegment();
		// The content bytes are read as a two's-complement integer, so a single 0x01 byte gives 1
		// and passes.
		if(!new BigInteger(version.getInnerData()).equals(BigInteger.ONE)){
			logger.error("检查SignedData.version，错误："+new BigInteger(version.getInnerData())+" 应为:" + 1);
		}else{
			logger.info("SignedData.version编码正确");
		}
		DERSegment digestAlgs = dseg.nextDERSegment();
		checkDigestAlgs(digestAlgs);
		logger.info("SignedData.digestAlgorithms检查完毕");
		DERSegment contentData = dseg.nextDERSegment();
		checkContentData(contentData, attach);
		logger.info("SignedData.contentInfo检查完毕");
		// The optional certificates field ([0], 0xa0) is passed over unchecked when present.
		DERSegment signerInfos = dseg.nextDERSegment();
		// When certificates are absent, this segment is already the next field and is tested as
		// is.
		if(signerInfos.getType()==(byte)0xa0){
			signerInfos = dseg.nextDERSegment();		// 略过证书
		}
		// A signerInfos SET has tag 0x31. A crls field ([1], 0xa1) following the certificates ends
		// the check.
		if(signerInfos.getType()!=0x31){
			if(signerInfos.getType()==(byte)0xa1){
				logger.error("不支持SignedData.crls");
				return;
			}else{
				logger.error("错误：未发现SignedData.signerInfo数据项");
				return;
			}
		}
		// 检查 signerInfo
		signerInfos = signerInfos.getInnerDERSegment();
		// Only the first signerInfo in the SET is examined; any further signers are not read.
		DERSegment signerInfo = signerInfos.nextDERSegment();
		signerInfo = signerInfo.getInnerDERSegment();
		version = signerInfo.nextDERSegment();
		if(!new BigInteger(version.getInnerData()).equals(BigInteger.ONE)){
			logger.error("检查SignedData.signerInfo.version，错误："+new BigInteger(version.getInnerData())+" 应为:" + 1);
		}else{
			logger.info("SignedData.signerInfo.version编码正确");
		}
		// The signer identifier is consumed to keep the cursor aligned but is not checked.
		signerInfo.nextDERSegment();		// 略过sid
		DERSegment digestalg = signerInfo.nextDERSegment();					// 摘要算法，SM3
		String[] aid = checkAID(digestalg);
		logger.info("SignedData.signerInfo.digestAlgorithm,OID:"+aid[0]);
		if(!aid[0].equals(OID.OID_SM3_N)){
			logger.error("检查SignedData.signerInfo.digestAlgorithm，OID错误："+aid[0]+" 应为:" + OID.OID_SM3_N);
		}
		logger.info("SignedData.signerInfo.digestAlgorithm检查完毕");
		// 可选 authenticatedAttributes(1)，取决于签名时提供了attributes
		DERSegment dea = signerInfo.nextDERSegment();			// 签名算法 SM2
		// authenticatedAttributes ([0]) sits before digestEncryptionAlgorithm, so its tag shows up
		// here and ends the check.
		if(dea.getType()==(byte)0xa0){
			logger.error("暂不支持SignedData.signerInfo.authenticatedAttributes");
			return;
		}
		aid = checkAID(dea);
		logger.info("SignedData.signerInfo.digestEncryptionAlgorithm,OID:"+aid[0]);
		if(!aid[0].equals(OID.OID_SM2_1_N)){
			logger.error("检查SignedData.signerInfo.digestEncryptionAlgorithm，OID错误："+aid[0]+" 应为:" + OID.OID_SM2_1_N);
		}
		logger.info("SignedData.signerInfo.digestEncryptionAlgorithm");
		DERSegment signed = signerInfo.nextDERSegment();
		// 0x04 is the OCTET STRING tag that must hold the encoded signature.
		if(signed.getType()!=0x04){
			logger.error("签名值数据类型错误："+signed.getType()+"，应为:" + 4);
			return;
		}
		byte[] signedbs = signed.getInnerData();
		checkEncryptedDigest(signedbs);
	}
	
    /**
     * 检查签名值的R和S
     * @param signature 签名值
     */
    public void checkEncryptedDigest(byte[] signature){
		logger.logBinary("签名值", signature);
        // Inputs under 66 bytes, such as raw r||s, are reported as not being an encoded SEQUENCE;
        // longer ones are parsed as SEQUENCE { r, s }, whose INTEGERs may be shorter than 32 bytes.
        if(signature.length<66){
            logger.error("签名值数据结构错误，未按sequence进行编码");
            logger.info("签名值检查完毕");
            return;
        }else{
            byte[] r = null;
            byte[] s = null;
            DERSegment ds = new DERSegment(signature);
            ds = ds.getInnerDERSegment();
            r = ds.nextDERSegment().getInnerData();
    		logger.logBinary("R", r);
            // A negative first byte means the high bit is set. A positive DER INTEGER then needs a
            // leading 0x00, so an r starting with 0x85 is reported.
            if(r[0] < 0){
                logger.error("签名值R部分，未按ASN.1标准补0");
            }
            s = ds.nextDERSegment().getInnerData();
    		logger.logBinary("S", s);
            if(s[0] < 0){
                logger.error("签名值S部分，未按ASN.1标准补0");
            }
            logger.info("签名值检查完毕");
            return;
        }
    }
	
	/**
	 * contentInfo is SEQUENCE { OID, optional [0] content }. A null second segment is taken as
	 * absent content, which is required for detached and forbidden for attached signatures.
	 */
	private void checkContentData(DERSegment seg, boolean attach){
		DERSegment innerseg = seg.getInnerDERSegment();
		// 检查OID是否正确
		DERSegment oid = innerseg.nextDERSegment();
		String oidstr = DERUtil.ASN12OID(oid.getInnerData());
		logger.info("SignedData.contentInfo.contentType，OID："+oidstr);
		if(!oidstr.equals(OID.OID_PKCS7_DATA)){
			logger.error("检查SignedData.contentInfo.contentType，OID错误："+oidstr+"，应为:" + OID.OID_PKCS7_DATA);
		}else{
			logger.info("SignedData.contentInfo.contentType编码正确");
		}
		DERSegment data = innerseg.nextDERSegment();
		if(attach){
			if(data == null){
				logger.error("检查SignedData.contentInfo.data，错误：Attach签名中未包含原文");
			}else{
				logger.info("检查SignedData.contentInfo.data编码正确");
			}
		}else{
			if(data != null){
				logger.error("检查SignedData.contentInfo.data，错误：Detach签名中原文数据项应不出现");
			}else{
				logger.info("检查SignedData.contentInfo.data编码正确");
			}
		}
	}
	
	/**
	 * Every AlgorithmIdentifier in the SET must name SM3. The first mismatch returns false and
	 * skips the rest; an empty SET returns true.
	 */
	private boolean checkDigestAlgs(DERSegment seg){
		DERSegment innerseg = seg.getInnerDERSegment();
		while(innerseg.hasMoreDERSegment()){
			DERSegment algseg = innerseg.nextDERSegment();
			String[] algid = checkAID(algseg);
			// 目前仅验证摘要OID
			logger.info("SignedData.digestAlgorithms，OID:"+algid[0]);
			if(!algid[0].equals(OID.OID_SM3_N)){
				logger.error("检查SignedData.digestAlgorithms，错误OID："+algid[0]+",应为:" + OID.OID_SM3_N);
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads AlgorithmIdentifier { OID, parameters } and expects parameters to be NULL (tag 0x05).
	 * A missing or different parameters value is only logged, and the OID is still returned. The
	 * second array slot is always null.
	 */
	private String[] checkAID(DERSegment seg){
		DERSegment innerseg = seg.getInnerDERSegment();
		DERSegment oid = innerseg.nextDERSegment();
		DERSegment dernull = innerseg.nextDERSegment();
		if(dernull==null)
			logger.error("算法AID编码结构错误，未包含parameters");
		else if(dernull.getType()!=0x05)
			logger.error("算法AID编码结构错误，parameters不为null");
		return new String[]{DERUtil.ASN12OID(oid.getInnerData()), null};
	}
	
    /**
     * Reads the file named by the first argument, or a default path, sizes the buffer from
     * available(), then Base64-decodes it and checks it as an attached signature.
     */
    public static void main(String[] args) throws Exception{
        FileInputStream in = null;
        try {
            in = new FileInputStream(args.length > 0 ? args[0] : "C:\\Users\\tester\\Desktop\\1.p7b");
            byte[] bs = new byte[in.available()];
            in.read(bs);
            new OSCCASignedData(new HtmlLogger(new OutputStreamWriter(System.out, "UTF-8"))).checkOSCCASignedData(Base64.decode(bs),true);
            System.out.println("ok");
        }finally{
            if(in!=null){
                try{in.close();}catch(Exception e){}
            }
        }
    }

}
