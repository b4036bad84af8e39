/*
 * Verifies an SM2 signature over a message against a public key passed in by the caller. Both
 * public entry points run the same path. digest hashes the message, folding in the ID and public
 * key when an ID is given, and pads the result to 32 bytes. formatSignedMsg turns a DER or raw
 * signature into 64 bytes r||s, and the key's X and Y are packed into 64 bytes for SM2.verifyHash.
 * The constructor's logger is handed to the SM3 digest for its intermediate output.
 */
package test.signatureanalyze.sm2;

import cn.com.infosec.crypto.CryptoException;
import cn.com.infosec.jce.provider.JCESM2PublicKey;
import cn.com.infosec.netsign.der.util.DERSegment;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.HashMap;

import test.signatureanalyze.HtmlLogger;

public final class SDFJNI {

    public static boolean bUseCImpl = false;

    public static final int SM2_PUBLIC_KEY_LEN = 65;

    public static final int SM4_BLOCK_SIZE = 16;

    protected static final int RETURN_CODE_OK = 0;

    public static final int ALG_ID_SM3 = 1;

    public static final int ALG_ID_SHA1 = 2;

    public static final int ALG_ID_SHA256 = 4;

    public static final int ALG_ID_SM2_SIGN = 0x00020100;

    protected static final int ALG_ID_SM2_ENCRYPT = 0x00020400;
    protected static final int SGD_SM1_ECB = 0x00000101;
    protected static final int SGD_SM1_CBC = 0x00000102;
    protected static final int SGD_SM1_CFB = 0x00000104;
    protected static final int SGD_SM1_OFB = 0x00000108;

    protected static HashMap accessRights = new HashMap();

    private static boolean inited = false;
    
    private HtmlLogger logger;

    public SDFJNI(HtmlLogger logger){
        this.logger = logger;
    }

    public boolean SM2VierifyWithExternalKey(byte[] plainText, String digestAlg, byte[] signed, byte[] pubkData, byte[] id)
            throws SignatureException, NoSuchAlgorithmException, NoSuchProviderException, CryptoException {
        JCESM2PublicKey pubk = new JCESM2PublicKey(pubkData);
        return SM2VierifyWithExternalKey(plainText,digestAlg,signed,pubk,id);
    }

    public boolean SM2VierifyWithExternalKey(byte[] plainText, String digestAlg, byte[] signed, JCESM2PublicKey pubk, byte[] id)
            throws SignatureException, NoSuchAlgorithmException, NoSuchProviderException, CryptoException {
            return SM2VerifyWithExternalKeyImpl(plainText,digestAlg,signed,pubk,id);
    }

    private boolean SM2VerifyWithExternalKeyImpl(byte[] plainText, String digestAlg, byte[] signed, JCESM2PublicKey pubk, byte[] id)
            throws SignatureException, NoSuchAlgorithmException, NoSuchProviderException, CryptoException {
        byte[] digest = digest(plainText,digestAlg,pubk,id);
        signed = formatSignedMsg(signed);

        // Only the first 32 bytes of getX and getY are copied, so each must hold at least 32; the
        // result is the raw X||Y form that SM2.verifyHash accepts.
        byte[] sm2pubk = new byte[64];
        System.arraycopy(pubk.getX(),0,sm2pubk,0,32);
        System.arraycopy(pubk.getY(),0,sm2pubk,32,32);

        if( !SM2.verifyHash(digest,signed, sm2pubk)){
            return false;
        }else {
           return true;
        }
    }

    private byte[] formatSignedMsg(byte[] signed) throws SignatureException {
        // A 64-byte signature is taken as raw r||s and returned unchanged; any other length is
        // parsed as DER.
        if(signed.length == 64)return signed;

        byte[] tmp;
        // Leading zero bytes are removed one at a time, each pass allocating a copy one byte
        // shorter, before the tag check.
        while(signed[0]==0){
            tmp = new byte[signed.length-1];
            System.arraycopy(signed,1,tmp,0,tmp.length);
            signed = tmp;
        }

        // 48 is 0x30, the DER SEQUENCE tag; the sequence is read as two INTEGERs, r then s.
        if(signed[0]!=48){
            throw new SignatureException("Bad signature structon");
        }

        // 64-byte output: r right-aligned in bytes 0 to 31, s in bytes 32 to 63.
        byte[] signedf = new byte[SDFJNI.SM2_PUBLIC_KEY_LEN - 1];
        try {
            DERSegment ds = new DERSegment(signed);
            ds = ds.getInnerDERSegment();

            byte[] tmp1 = ds.nextDERSegment().getInnerData();
            // An INTEGER longer than 32 bytes keeps its last 32, so a 33-byte r with a leading
            // 0x00 sign byte is copied from offset 1. A shorter one is right-aligned: a 31-byte r
            // lands at offset 1 and byte 0 stays zero.
            if(tmp1.length >= 32){
                System.arraycopy(tmp1,tmp1.length-32,signedf,0,32);
            }else{
                System.arraycopy(tmp1,0,signedf,32-tmp1.length,tmp1.length);
            }

            tmp1 = ds.nextDERSegment().getInnerData();
            if(tmp1.length >= 32){
                System.arraycopy(tmp1,tmp1.length-32,signedf,32,32);
            }else{
                System.arraycopy(tmp1,0,signedf,64-tmp1.length,tmp1.length);
            }

        } catch (Exception e) {
            // Any exception from the DER parsing or copying is wrapped in a SignatureException.
            throw new SignatureException(e);
        }

        return signedf;
    }

    public byte[] digest(byte[] plain,String digestAlg,JCESM2PublicKey pubk, byte[] id) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Names are matched after upper-casing, so "sm3" selects SM3, and the upper-cased name is
        // what reaches the SHA provider lookup.
        digestAlg = digestAlg.toUpperCase();
        byte[] digest = null;
        if(digestAlg.startsWith("SM3")){
            OSCCAMessageDigest omd = new OSCCAMessageDigest(logger);

            // When id is null neither branch reads pubk, so only the message itself is hashed.
            if(id!=null){
                digest = omd.SM3Digest(id,pubk.getX(),pubk.getY(),plain);
            }else{
                digest = omd.SM3Digest(null,null,null,plain);
            }
        }else if(digestAlg.startsWith("SHA1")||digestAlg.equals("SHA-1")||digestAlg.startsWith("SHA256")||digestAlg.equals("SHA-256")) {
            if(id!=null) {
                digest = OSCCAMessageDigest.SHADigest(digestAlg, id, pubk.getX(), pubk.getY(), plain);
            }else {
                digest = OSCCAMessageDigest.SHADigest(digestAlg,null,null,null,plain);
            }
        } else {
            throw new NoSuchAlgorithmException("Can not support "+digestAlg +
                    " except SM3,SHA1,SHA256");
        }

        // Digests shorter than 32 bytes are padded; 32-byte SM3 and SHA256 output passes through
        // unchanged.
        return paddingDigest(digest,new byte[32]);
    }

    /**
     * Fills dest with 0x01, then 0xff bytes, then a 0x00 separator, then src right-aligned. For a
     * 20-byte SHA1 digest, plength is 12: dest[0]=1, dest[1..10]=0xff, dest[11]=0, and src fills
     * 12..31. With plength 1 or 2 only dest[0] is set. A null src gives null, and a src of 32
     * bytes or more is returned as is.
     */
    private byte[] paddingDigest(byte[] src,byte[] dest){
        if(src==null)return null;
        if(src.length>=dest.length)return src;
        int plength = dest.length-src.length;
        if(plength<=2) dest[0] = 1;
        else{
            dest[0] = 1;
            for(int i=1,length = plength - 1;i <length;i++){
                dest[i] = (byte)0xff;
            }
        }
        System.arraycopy(src,0,dest,plength,src.length);
        return dest;
    }

    /**
     * Takes X and Y from the last 64 bytes, so a 64-byte raw key and a 65-byte key with a prefix
     * byte both work; fewer than 64 bytes makes arraycopy throw.
     */
    private byte[][] parseKey(byte[] pubk) {
        byte[][] pubkParams = new byte[2][32];
        System.arraycopy(pubk,pubk.length-64,pubkParams[0],0,32);
        System.arraycopy(pubk,pubk.length-32,pubkParams[1],0,32);
        return pubkParams;
    }

}
