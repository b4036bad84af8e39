/*
 * Computes the digest an SM2 signature is checked against. With no ID it is a plain SM3 or SHA
 * digest of the message. With an ID it first hashes the ID bit length, the ID, the curve
 * parameters a and b, the base point Gx and Gy, and the public key x and y into Z, then hashes Z
 * followed by the message. The curve bytes are assembled once at class load from SM2Util and
 * shared by every call. The SM3 path writes each intermediate buffer to the HtmlLogger.
 */
package test.signatureanalyze.sm2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import test.signatureanalyze.HtmlLogger;

public class OSCCAMessageDigest {
    private HtmlLogger logger;

    /**
     * Concatenation a||b||Gx||Gy, built once in the static block and copied into every ID-based
     * hash input by the three-argument connect.
     */
    private static byte[] abGxGy=null;
    static {
        // For a and Gy the first byte of the toByteArray output is dropped and the next 32 kept,
        // so each encoding must be at least 33 bytes; b and Gx are used at whatever length
        // toByteArray returns.
        byte[] a = SM2Util.gma.toByteArray();
        byte[] tmp = new byte[32];
        System.arraycopy(a,1,tmp,0,32);
        a = tmp;
        byte[] b = SM2Util.gmb.toByteArray();
        byte[] Gx = SM2Util.gmgx.toByteArray();
        byte[] Gy = SM2Util.gmgy.toByteArray();
        tmp = new byte[32];
        System.arraycopy(Gy,1,tmp,0,32);
        Gy = tmp;

        abGxGy = new byte[a.length+b.length+Gx.length+Gy.length];
        int start = 0;
        System.arraycopy(a,0,abGxGy,start,a.length);
        start += a.length;
        System.arraycopy(b,0,abGxGy,start,b.length);
        start += b.length;
        System.arraycopy(Gx,0,abGxGy,start,Gx.length);
        start += Gx.length;
        System.arraycopy(Gy,0,abGxGy,start,Gy.length);
    }

    public OSCCAMessageDigest(HtmlLogger logger){
        this.logger = logger;
    }

    public byte[] SM3Digest(byte[] puid,byte[] x,byte[] y,byte[] msg){
        byte[] digest = null;
        // A null ID skips Z entirely, so x and y are never read on this path and may be null.
        if(puid==null) {
            digest = SM3.SM3Digest(msg);
            logger.logBinary("原文摘要值",digest);
            return digest;
        }

        byte[] Z = null;
        byte[] tmp = connect(puid,x,y);
        logger.logBinary("ENTLa||IDa||a||b||xG||yG||xA||yA",tmp);
        Z = SM3.SM3Digest(tmp);
        logger.logBinary("Za",Z);
        tmp = connect(Z,msg);
        logger.logBinary("Za||M",tmp);
        digest = SM3.SM3Digest(tmp);
        logger.logBinary("最终摘要值",digest);
        return digest;
    }

    public static byte[] SHADigest(String alg,byte[] puid,byte[] x,byte[] y,byte[] msg) throws NoSuchAlgorithmException, NoSuchProviderException {
        MessageDigest md = MessageDigest.getInstance(alg,"INFOSEC");
        if(puid==null)return md.digest(msg);

        byte[] Z = null;
        byte[] tmp = connect(puid,x,y);
        // Z uses SHA256 when the requested algorithm does not end in "256" (for example SHA1), and
        // the requested digest otherwise; the final hash of Z||M always uses the requested
        // algorithm.
        if(!(alg.endsWith("256"))) {
            MessageDigest md256 = MessageDigest.getInstance("SHA256","INFOSEC");
            Z = md256.digest(tmp);
        }else Z = md.digest(tmp);
        tmp = connect(Z,msg);
        return md.digest(tmp);
    }

    private static byte[] connect(byte[] Z,byte[] M){
        byte[] tmp = new byte[Z.length + M.length];
        System.arraycopy(Z, 0, tmp, 0, Z.length);
        System.arraycopy(M, 0, tmp, Z.length, M.length);
        return tmp;
    }

    private static byte[] connect(byte[] puid,byte[] x,byte[] y){
        byte[] tmp = new byte[2+puid.length + abGxGy.length + x.length + y.length];
        // ENTL is the ID length in bits as two big-endian bytes, keeping only the low 16 bits: a
        // 16-byte ID gives 128, stored as 0x00 0x80.
        int entlen = puid.length * 8;
        byte[] entlenBs = new byte[]{(byte) (0xff & (entlen >> 8)),(byte) (0xff & entlen)};

        int start = 0;
        System.arraycopy(entlenBs,0,tmp,start,2);

        start += 2;
        System.arraycopy(puid,0,tmp,start,puid.length);

        start += puid.length;
        System.arraycopy(abGxGy,0,tmp,start,abGxGy.length);

        start += abGxGy.length;
        System.arraycopy(x,0,tmp,start,x.length);

        start += x.length;
        System.arraycopy(y,0,tmp,start,y.length);

        return tmp;
    }
}
