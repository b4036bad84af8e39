/*
 * Implements SM2 key generation, key-pair checking, signing of a 32-byte hash and verification
 * over the curve held in SM2Util, using BouncyCastle point arithmetic. Keys and coordinates move
 * as 32-byte big-endian arrays. signHash returns a DER r,s pair, and verifyHash accepts that DER
 * form or a 64- or 65-byte raw signature. One static SecureRandom supplies every private key and
 * nonce. The static settings with accessors are shared by every caller in the JVM.
 */
package test.signatureanalyze.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2算法实现
 *
 */
public class SM2 {

    private static boolean SM2_SIGN_MODE_HARD = false;
    private static boolean SM2_VERIFY_MODE_HARD = false;
    private static String SM2_PROVIDER = null;
    public static final String SM2_PROVIDER_OSCCAV3 = "osccav3jni";

    public static void setSM2Provider(String provider){
        SM2_PROVIDER = provider;
    }

    public static String getSM2Provider(){
        return SM2_PROVIDER;
    }

    public static void setSM2SignModeHard(boolean mode){
        SM2_SIGN_MODE_HARD = mode;
    }

    public static boolean isSM2SignModeHard(){
        return  SM2_SIGN_MODE_HARD;
    }

    public static void setSM2VerifyModeHard(boolean mode){
        SM2_VERIFY_MODE_HARD = mode;
    }

    public static boolean isSM2VerifyModeHard(){
        return  SM2_VERIFY_MODE_HARD;
    }


    private static boolean isCacheSM2 = false;

    private static int sm2CacheSize = 0;

    private static String sm2SignGear;

    private static String sm2VerifyGear;

    private static boolean integerIsUnsignedSignature = true;

    public static boolean isIntegerIsUnsignedSignature() {
        return integerIsUnsignedSignature;
    }

    public static void setIntegerIsUnsignedSignature(boolean isUnsigned) {
        SM2.integerIsUnsignedSignature = isUnsigned;
    }

    public static boolean isCacheSM2() {
        return isCacheSM2;
    }

    public static void setCacheSM2(boolean isCacheSM2) {
        SM2.isCacheSM2 = isCacheSM2;
    }

    public static int getSm2CacheSize() {
        return sm2CacheSize;
    }

    public static void setSm2CacheSize(int sm2CacheSize) {
        SM2.sm2CacheSize = sm2CacheSize;
    }

    public static String getSm2SignGear() {
        return sm2SignGear;
    }

    public static void setSm2SignGear(String sm2SignGear) {
        SM2.sm2SignGear = sm2SignGear;
    }

    public static String getSm2VerifyGear() {
        return sm2VerifyGear;
    }

    public static void setSm2VerifyGear(String sm2VerifyGear) {
        SM2.sm2VerifyGear = sm2VerifyGear;
    }

    private static final SecureRandom random = getRandom();

    /**
     * Asks for the SHA1PRNG algorithm and falls back to the platform default SecureRandom if that
     * lookup throws.
     */
    private static SecureRandom getRandom(){
        SecureRandom random = null;
        try{
            random = SecureRandom.getInstance("SHA1PRNG");
        }catch(Exception exp){
            random = new SecureRandom();
        }
        return random;
    }

    public static void genKeyPair(byte[] privKey, byte[] pubKeyX, byte[] pubKeyY) {
        BigInteger k = null;
        ECPoint kg;

        // k is drawn with as many bits as n and reduced mod n, so it lies in [0, n-1]; k = 0 gives
        // the point at infinity, and the loop draws again.
        int nBitLength = SM2Util.gmn.bitLength();
        do {
            k = new BigInteger(nBitLength, random);
            k=k.mod(SM2Util.gmn);// ∈[0,n-1]
            kg = SM2Util.gmg.multiply(k);

        } while (kg
                .isInfinity());// 确保公钥点不是无穷远点

        // Each value is right-aligned into a caller array of at least 32 bytes. When the value is
        // shorter, its leading bytes are not written: a 31-byte X goes to offsets 1..31 and byte 0
        // keeps its old content, so the arrays must start zeroed.
        byte[] temp = BigIntegers.asUnsignedByteArray(k);
        System.arraycopy(temp,0,privKey,Math.max(0,32-temp.length),Math.min(temp.length,32));

        temp = BigIntegers.asUnsignedByteArray(kg.getX().toBigInteger());
        System.arraycopy(temp,0,pubKeyX,Math.max(0,32-temp.length),Math.min(temp.length,32));

        temp = BigIntegers.asUnsignedByteArray(kg.getY().toBigInteger());
        System.arraycopy(temp,0,pubKeyY,Math.max(0,32-temp.length),Math.min(temp.length,32));

    }

    public static boolean checkKeyPair(byte[] privKey,byte[] pubKeyX,byte[] pubKeyY){
        byte[] tmp;
        // A zero byte is prepended when the top byte exceeds 0x79. This covers every top byte from
        // 0x80 that the signed BigInteger constructor would read as negative; top bytes 0x7A to
        // 0x7F gain an extra zero that leaves the value unchanged.
        if((0xff&privKey[0]) > 0x79){
            tmp = new byte[privKey.length+1];
            tmp[0] = 0;
            System.arraycopy(privKey,0,tmp,1,privKey.length);
            privKey = tmp;
        }
        BigInteger k = new BigInteger(privKey);

        // Recomputes the public point from the private key and compares each coordinate as 32
        // big-endian bytes, so each given coordinate must be exactly 32 bytes to match.
        ECPoint kg = SM2Util.gmg.multiply(k);

        byte[] x = new byte[32],y= new byte[32];
        byte[] temp = BigIntegers.asUnsignedByteArray(kg.getX().toBigInteger());
        System.arraycopy(temp,0,x,Math.max(0,32-temp.length),Math.min(temp.length,32));
        if(!Arrays.equals(x,pubKeyX))return false;

        temp = BigIntegers.asUnsignedByteArray(kg.getY().toBigInteger());
        System.arraycopy(temp,0,y,Math.max(0,32-temp.length),Math.min(temp.length,32));
        if(!Arrays.equals(y,pubKeyY))return false;

        return true;
    }

    public static byte[] signHash(byte[] msg_hash,byte[] privkey) {
        // Only a 32-byte hash and a 32-byte private key are accepted; other lengths return null
        // rather than throwing.
        if(msg_hash.length != 32|| privkey.length != 32)return null;

        BigInteger e = new BigInteger(1, msg_hash);

        BigInteger r = null;
        BigInteger s = null;
        BigInteger k = null;
        BigInteger x = null;

        int nBitLength = SM2Util.gmn.bitLength();
        ECPoint p = null;
        BigInteger d = null;

        do {
            do {
                do {
                    // Rejection sampling: nBitLength-bit values are drawn until one lies in [1,
                    // n-1].
                    k = new BigInteger(nBitLength, random); // 1.产生随机数,k∈[1,n-1],取nBitLength位
                } while (k.equals(BigInteger.ZERO)|| k.compareTo(SM2Util.gmn) >= 0); // k∉[1,n-1]，再次去随机数

                p = SM2Util.gmg.multiply(k); // 2.计算c=[k]G=(x1,y1)
                x = p.getX().toBigInteger();
                // r first holds x1 mod n. The loop retries when that is zero or when e plus it
                // equals n, since in that case the final r computed below would be zero.
                r = x.mod(SM2Util.gmn); // 3.计算r=(e+x) mod n,如果x mod n = 0 或e + r = n则，重新去随机数
            } while (r.equals(BigInteger.ZERO)
                    || e.add(r).compareTo(SM2Util.gmn) ==0);

            d = new BigInteger(1, privkey);

            // r becomes (e + x1) mod n, then s = (1 + d)^-1 · (k − r·d) mod n; a zero s sends the
            // outer loop back for a new k.
            r = e.add(r).mod(SM2Util.gmn); // 4.计算 s=[(1+d)]^-1 (k-rd) mod n
            s = BigInteger.ONE.add(d).modInverse(SM2Util.gmn).multiply(k.add(d.multiply(r).negate()))
                    .mod(SM2Util.gmn);
        } while (s.equals(BigInteger.ZERO)); // 5.如果s=0，重新生成

        try{
            // A DER encoding failure is reported as null, the same result as bad input lengths.
            return SM2Util.derEncode(r,s);
        }catch(Exception expDerEncode){
            return null;
        }
    }

    /**
     * Packs separate 32-byte r, s, x and y into raw r||s and an uncompressed 0x04||X||Y key, then
     * defers to the public overload; each input must hold at least 32 bytes.
     */
    private static boolean verifyHash(byte[] msg_hash, byte[] r,byte[] s, byte[] x, byte[] y){
        byte[] signature = new byte[64];
        System.arraycopy(r,0,signature,0,32);
        System.arraycopy(s,0,signature,32,32);

        byte[] pubkey = new byte[65];
        pubkey[0] = 0x04;
        System.arraycopy(x,0,pubkey,1,32);
        System.arraycopy(y,0,pubkey,33,32);

        return verifyHash(msg_hash,signature,pubkey);
    }

    public static boolean verifyHash(byte[] msg_hash, byte[] signature, byte[] pubkey){
        if(msg_hash.length!=32){
            // Each failed check below prints a message to standard output and returns false rather
            // than throwing.
            System.out.println("msg_hash length is wrong!");
            return false;
        }

        // Accepted forms: 64 bytes raw r||s, 65 bytes 0x04||r||s, and 66 bytes or more as DER,
        // whose r and s may each be shorter than 32 bytes.
        if(signature.length<64){
            System.out.println("signatuer length is wrong!\nsignature length="+signature.length);
            return false;
        }

        if(!(pubkey.length==64||pubkey.length==65)){
            System.out.println("public key length is wrong!");
            return false;
        }

        // e is the hash read as an unsigned big-endian integer, the same reading signHash uses.
        BigInteger e = new BigInteger(1,msg_hash);
        BigInteger r = null;
        BigInteger s = null;
        byte[] signpart;
        // Signatures of 66 bytes or more are DER-decoded, and any decode exception counts as a
        // failed verification.
        if(signature.length>=66){
            try{
                BigInteger[] rs = SM2Util.derDecode(signature);
                r = rs[0];
                s = rs[1];
            }catch(Exception expDerDecode){
                System.out.println("signature structure is wrong!");
                return false;
            }
        }else{
            signpart = new byte[32];

            int pos = 0;
            // A 65-byte signature is read from offset 1 only when its first byte is 0x04;
            // otherwise, as for 64 bytes, r and s are the first two 32-byte halves.
            if(signature[0]==0x04&&signature.length==65){
                pos = 1;
            }
            System.arraycopy(signature,pos,signpart,0,32);
            r = new BigInteger(1,signpart);
            System.arraycopy(signature,pos+32,signpart,0,32);
            s = new BigInteger(1,signpart);
        }

        // 1. check r and s in [1,n-1]

        if (!(r.compareTo(BigInteger.ONE) >= 0 && r.compareTo(SM2Util.gmn) < 0)) {
            System.out.println("Signature's R is wrong!");
            return false;
        }
        if (!(s.compareTo(BigInteger.ONE) >= 0 && s.compareTo(SM2Util.gmn) < 0)) {
            System.out.println("Signature's S is wrong!");
            return false;
        }
        // 2. calculate t=(r+s) mod n
        BigInteger t = r.add(s).mod(SM2Util.gmn);
        // 3. calculate xy1
        ECPoint Q = SM2Util.octect2point(pubkey);
        // Computes [s]G + [t]Q in one combined multiplication with t = (r + s) mod n; the
        // signature holds when (e + x1) mod n of this point equals r.
        ECPoint xy1 = ECAlgorithms.sumOfTwoMultiplies(SM2Util.gmg, s, Q, t);
        // 4.v = (e+x1) mod n
        BigInteger v = xy1.getX().toBigInteger().add(e).mod(SM2Util.gmn);
        // 5. check v and r
        if (v.compareTo(r)!=0) {

            System.out.println("public key is wrong!");
            return false;
        }
        return true;
    }

    /**
     * Times 100 signatures and 100 verifications with a fresh key pair, printing total
     * nanoseconds, seconds and operations per second; the private key bytes double as the 32-byte
     * hash being signed.
     */
    public static void main(String args[]){
        byte[] privKey = new byte[32];
        byte[] pubKeyX = new byte[32];
        byte[] pubKeyY = new byte[32];
        genKeyPair(privKey, pubKeyX, pubKeyY);

        byte[] msg_hash = new byte[32];
        byte[] sign = new byte[64];
        System.arraycopy(privKey, 0, msg_hash, 0, 32);

        long startTime = System.nanoTime();
        int max = 100;
        for (int i = 0; i < max; i++) {

            sign = signHash(msg_hash, privKey);
        }
        long endTime = System.nanoTime();
        System.out.println(max+"\t sign opertation(s) estimated \t"
                + (endTime - startTime) + " nanoSecond(s) or \t"
                + ((endTime - startTime) * 1.0) / 1E09 + " second(s)\n per second has " + ((max*1E09)/(endTime - startTime)) +" op(s)");

        // The verify loop checks the last signature against the 64-byte raw X||Y key, and the
        // printed result is that of the last verification.
        byte[] pubKey = new byte[64];
        System.arraycopy(pubKeyX, 0, pubKey, 0, 32);
        System.arraycopy(pubKeyY, 0, pubKey, 32, 32);

        boolean result = true;
        startTime = System.nanoTime();
        for (int i = 0; i < max; i++) {

            result = verifyHash(msg_hash, sign, pubKey);
        }
        endTime = System.nanoTime();
        System.out.println(max+"\t verify opertation(s) estimated \t"
                + (endTime - startTime) + " nanoSecond(s) or \t"
                + ((endTime - startTime) * 1.0) / 1E09 + " second(s)\n per second has " + ((max*1E09)/(endTime - startTime)) +" op(s)");

        System.out.println("result is " + result);
    }
}
