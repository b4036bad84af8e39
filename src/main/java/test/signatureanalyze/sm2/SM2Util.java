/*
 * Converts SM2 elliptic-curve values between the byte forms used for signing: it builds the
 * identity hash input (ZA) hashed with SM3, rebuilds points from 64-, 65- or 33-byte encodings,
 * recovering Y from X when needed, and turns (r, s) signatures into DER SEQUENCEs and back. The
 * fixed curve built from gmp, gma and gmb is shared by all methods. octect2point and getZA both go
 * through getY and getBeta for compressed keys. formatInteger and formatSignature2Seq depend on
 * the global flag read from SM2.isIntegerIsUnsignedSignature().
 */
package test.signatureanalyze.sm2;

import cn.com.infosec.netsign.der.util.ConsoleLogger;
import cn.com.infosec.netsign.der.util.DERSegment;
import cn.com.infosec.netsign.der.util.DERUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public class SM2Util {
	public static final int SM2_SIZE = 32;
	
	public static final BigInteger gmp = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",16);
	public static final BigInteger gma = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",16);
	public static final BigInteger gmb = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",16);
	/**
	 * Curve y^2 = x^3 + gma*x + gmb over the prime field gmp. gmg is a point created on it from
	 * gmgx and gmgy.
	 */
	public static final ECCurve gmec256 = new ECCurve.Fp(gmp, gma, gmb);
	public static final BigInteger gmgx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",16);
	public static final BigInteger gmgy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",16);
	public static final ECPoint gmg = gmec256.createPoint(gmgx, gmgy, false);
	public static final BigInteger gmn = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",16);
	
	public static byte[] getZA(byte[] id, byte[] pubkey) {
		// The layout is ENTL(2) || id || a || b || gx || gy || pubX || pubY, with each field 32
		// bytes. For a 16-byte id that is 2 + 16 + 192 = 210 bytes. For any other pubkey length
		// the last 64 bytes stay zero.
		byte[] msg = new byte[2 + id.length + 6 * 32];
		int pos = 0;
		System.arraycopy(getENTLa(id), 0, msg, pos, 2);
		pos += 2;
		System.arraycopy(id, 0, msg, pos, id.length);
		pos += id.length;
		System.arraycopy(BigIntegers.asUnsignedByteArray(gma), 0, msg, pos, 32);
		pos += 32;
		System.arraycopy(gmb.toByteArray(), 0, msg, pos, 32);
		pos += 32;
		System.arraycopy(gmgx.toByteArray(), 0, msg, pos, 32);
		pos += 32;
		System.arraycopy(BigIntegers.asUnsignedByteArray(gmgy), 0, msg, pos, 32);
		pos += 32;
		if (pubkey.length == 64) {
			System.arraycopy(pubkey, 0, msg, pos, pubkey.length);
		} else if (pubkey.length == 65) {
			// The 65-byte form skips its leading prefix byte, so only X || Y is hashed.
			System.arraycopy(pubkey, 1, msg, pos, 64);
		} else if (pubkey.length == 33) {
			System.arraycopy(pubkey, 1, msg, pos, 32);
			pos += 32;
			// The prefix byte (2 or 3) selects which of the two roots getY returns as Y.
			int yb = pubkey[0];
			// The bytes after the prefix byte read as the unsigned X value; a Y with leading zero
			// bytes is padded back to 32 bytes.
			System.arraycopy(fillBytes(BigIntegers.asUnsignedByteArray(getY(new BigInteger(1, Arrays.copyOfRange(pubkey, 1, 33)), yb)), 32), 0, msg, pos, 32);
		}
		
		return SM3.SM3Digest(msg);
	}
	/**
	 * Solves y^2 = x^3 + a*x + b mod gmp for one root, choosing the method by gmp mod 8. It
	 * returns null when the square-root check fails.
	 */
	private static BigInteger getBeta(BigInteger x) {
		BigInteger beta = null;
		BigInteger alpha = x.modPow(new BigInteger("3"), SM2Util.gmp).add(SM2Util.gma.multiply(x)).add(SM2Util.gmb);
		alpha = alpha.mod(SM2Util.gmp);
		// gmp mod 8 的值
		BigInteger[] rs = SM2Util.gmp.divideAndRemainder(new BigInteger("8"));
		// rs[0] is u and rs[1] is r, where gmp = 8u + r.
		int reminder = rs[1].intValue();
		switch (reminder) {
		case 5:
			// 有两种可能，通过勒让德符号来判断
			int z = alpha.modPow(rs[0].add(rs[0]).add(BigInteger.ONE), SM2Util.gmp).intValue();
			switch (z) {
			case -1:
				beta = alpha.add(alpha);
				beta = beta.multiply(beta.add(beta).modPow(rs[0], SM2Util.gmp));
				break;
			case 1:
				beta = alpha.modPow(rs[0].add(BigInteger.ONE), SM2Util.gmp);
				break;
			default:
				break;
			}
			break;
		// Case 6 has no statements of its own, so it falls through and uses the case-7 exponent.
		case 6:		// 直接解方程
		case 7:
			// gmp = 8u+7, so the root is alpha^((gmp+1)/4) = alpha^(2u+2)
			beta = alpha.modPow(rs[0].add(rs[0]).add(new BigInteger("2")), SM2Util.gmp);
			// Squaring the candidate gives back alpha only when x^3 + ax + b is a square mod gmp.
			// Otherwise x is not on the curve.
			if (beta.multiply(beta).mod(SM2Util.gmp).compareTo(alpha)!=0) return null;
			break;
		default:
			break;
		}
		return beta;
	}
	
	/**
	 * 由X算出Y
	 * @param x
	 * @param ypb
	 * @return 失败返回NULL
	 */
	static BigInteger getY(BigInteger x, int ypb) {
		// getBeta yields one root y. The other root is gmp - y, and it has the opposite parity
		// because gmp is odd.
		BigInteger y = getBeta(x);
		if (y==null) return null;
		byte[] yb = BigIntegers.asUnsignedByteArray(y);
		// The parity is the low bit of the last big-endian byte. With prefix 3 (3 - 2 = 1), an
		// even y is replaced by gmp - y.
		if ((yb[yb.length-1] & 0x01) == ypb - 2) return y;
		else return gmp.add(y.negate());
	}
	
	/**
	 * 获取国密 ECPoint 点的字节数组
	 */
	public static byte[] point2octect(ECPoint p) {
		byte[] pb = new byte[65];
		pb[0] = 0x04;	// 未压缩
		byte[] tmpib = BigIntegers.asUnsignedByteArray(p.getX().toBigInteger());
		if (tmpib.length>32) return null;
		// Coordinates are right-aligned. A 31-byte X lands at offsets 2..32, and offset 1 stays
		// zero.
		System.arraycopy(tmpib, 0, pb, 33 - (tmpib.length), tmpib.length);
		tmpib = BigIntegers.asUnsignedByteArray(p.getY().toBigInteger());
		if (tmpib.length>32) return null;
		System.arraycopy(tmpib, 0, pb, 65 - (tmpib.length), tmpib.length);
		return pb;
	}
	
	/**
	 * 获取国密 ECPoint 点的X、Y坐标进行输出
	 * 不足 32 字节的坐标前面填充 0
	 */
	public static void point2octect(ECPoint p, byte[] x, byte[] y){
		// x and y must each hold at least 32 bytes. If a coordinate encodes to more than 32 bytes,
		// fillBytes returns it unchanged and only its first 32 bytes are copied.
		System.arraycopy(fillBytes(BigIntegers.asUnsignedByteArray(p.getX().toBigInteger()), 32), 0, x, 0, 32);
		System.arraycopy(fillBytes(BigIntegers.asUnsignedByteArray(p.getY().toBigInteger()), 32), 0, y, 0, 32);
	}
	
	/**
	 * 由字节数组获取国密 ECPoint 点
	 */
	public static ECPoint octect2point(byte [] pb) {
		int px, py;
		byte[] x = new byte[32];
		byte[] y = new byte[32];
		switch (pb.length) {
		case 64:
			px = 0;
			py = 32;
			break;
		case 65:
			px = 1;
			py = 33;
			// A 65-byte input is accepted only with the uncompressed prefix 0x04.
			if (pb[0]!=0x04) return null;
			break;
		case 33:	// 需要算出Y
			px = 1;
			System.arraycopy(pb, px, x, 0, 32);
			BigInteger kx = new BigInteger(1, x);
			// pb[0] is passed as the parity selector, as in getZA.
			BigInteger ky = getY(kx, pb[0]);
			if (ky==null) return null;
			return gmec256.createPoint(kx, ky, false);
		default:
			return null;
		}
		System.arraycopy(pb, px, x, 0, 32);
		System.arraycopy(pb, py, y, 0, 32);
		return gmec256.createPoint(new BigInteger(1, x), new BigInteger(1, y), false);
	}
	
	static byte[] getENTLa(byte[] id) {
		byte[] la = new byte[2];
		// ENTL is the id length in bits, as two big-endian bytes. A 16-byte id gives 128 = 0x00
		// 0x80. Bits above 16 are dropped.
		int entlena = id.length * 8;
		la[1] = (byte) (entlena & 0xff);
		la[0] = (byte) ((entlena >> 8) & 0xff);
		return la;
	}
	
	public static byte[] derEncode(BigInteger r, BigInteger s) {
		// toByteArray is signed, so a value with its top bit set keeps a 33rd leading zero byte.
		// Shorter values are padded to 32 bytes.
		byte[] rb = fillBytes(r.toByteArray(), 32);
		// Each value is wrapped with the INTEGER tag 0x02, and the joined pair is then wrapped
		// with the SEQUENCE tag 0x30.
		rb = DERUtil.generateDERCode((byte) 0x02, rb);
		byte[] sb = fillBytes(s.toByteArray(), 32);
		sb = DERUtil.generateDERCode((byte) 0x02, sb);
		byte[] all = DERUtil.connect(rb, sb);
		all = DERUtil.generateDERCode((byte) 0x30, all);
		return all;
	}
	
	/**
	 * 如果 src 的长度不到 length 的长度，前面填充 0
	 */
	public static byte[] fillBytes(byte[] src, int length) {
		if (src==null) return null;
		// Input of length or longer comes back as the same array, not a copy.
		if (src.length >= length) return src;
		byte[] dest = new byte[length];
		System.arraycopy(src, 0, dest, dest.length - src.length, src.length);
		return dest;
	}
	
	/**
	 * 如果 SM2.isIntegerIsUnsignedSignature 为 TRUE
	 * 整数以无符号整数方式输出（长度超过基准长度时，去掉前面为0的字节）
	 * 如果 SM2.isIntegerIsUnsignedSignature 为 FALSE
	 * 整数以有符号整数方式输出（当第一个字节为负数的时候，前面补充0）
	 * length 为基准长度（没有前面为0的情况，这个长度才是准确的）
	 */
	public static byte[] formatInteger(byte[] src, int baseLength) {
		if (src==null) return null;
		if (SM2.isIntegerIsUnsignedSignature()) {
			// Leading zero bytes are dropped only while the array is longer than baseLength. For
			// example, 33 bytes starting with 00 become 32, but a 32-byte value keeps its zeros.
			if (src.length<=baseLength) return src;
			byte[] tmp;
			while (src[0]==0 && src.length>baseLength) {
				tmp = new byte[src.length-1];
				System.arraycopy(src, 1, tmp, 0, tmp.length);
				src = tmp;
			}
			return src;
		} else {
			// A first byte with its high bit set would read as negative in DER, so a 0x00 byte is
			// put in front.
			if (src[0]<0) {
				byte[] tmp = new byte[src.length+1];
				tmp[0] = 0;
				System.arraycopy(src, 0, tmp, 1, src.length);
				return tmp;
			}
			return src;
		}
	}
	
	/**
	 * 解析 DER 格式编码
	 */
	public static BigInteger[] derDecode(byte[] encoding) {
		try { 
            // The encoding must be a SEQUENCE whose first two elements are INTEGERs. A different
            // type throws ClassCastException, which is not caught. A parse IOException gives null.
            ASN1Sequence s = (ASN1Sequence) ASN1Object.fromByteArray(encoding); 
            return new BigInteger[] { 
            		((DERInteger) s.getObjectAt(0)).getValue(), 
            		((DERInteger) s.getObjectAt(1)).getValue() }; 
        } catch (IOException e) { 
            e.printStackTrace(); 
        } 
        return null;
    }

	/**
	 * I2OSP (Integer-to-Octet-String primitive)
	 *  Description: Convert an integer to a big-endian octet string of length 4.
	 * @param x an integer to be converted.
	 * @return the octet string of length 4 
	 */
    public static byte[] I2OSP(int x) {
        byte[] result = new byte[4];

        // The unsigned shifts give big-endian order, so 258 becomes 00 00 01 02.
        result[0] = (byte) (x >>> 24);
        result[1] = (byte) (x >>> 16);
        result[2] = (byte) (x >>> 8);
        result[3] = (byte) (x);

        return result;
    }
    
    /**
     * 格式化国密标准的签名格式
     * @return 不成功返回原来的字节数组
     */
    public static byte[] formatSignature2Seq(byte[] signed) {
    	if (signed==null || signed.length==0) return signed;
    	byte[] r = null;
    	byte[] s = null;
    	switch (signed.length) {
    	// A 64-byte input is raw r || s, with 32 bytes each.
    	case 64:
    		r = new byte[32];
    		System.arraycopy(signed, 0, r, 0, 32);
    		s = new byte[32];
    		System.arraycopy(signed, 32, s, 0, 32);
    		break;
    	default:
    		// 去掉前面为0的字节，再判断是不是 SEQUENCE
    		byte [] tmp;
    		// Leading zero bytes are removed so that the SEQUENCE tag check looks at the real
    		// first byte.
    		while (signed[0]==0) {
				tmp = new byte[signed.length-1];
				System.arraycopy(signed, 1, tmp, 0, tmp.length);
				signed = tmp;
			}
    		// Input that is not a SEQUENCE is returned as is, with its leading zeros already
    		// removed.
    		if (signed[0]!=0x30) return signed;
    		try {
    			DERSegment ds = new DERSegment(signed);
    			ds = ds.getInnerDERSegment();
    			r = ds.nextDERSegment().getInnerData();
        		s = ds.nextDERSegment().getInnerData();
        		// When both integers are already exactly 32 bytes, the parsed encoding is returned
        		// unchanged.
        		if (r.length==32 && s.length==32) return signed;
        		r = fillBytes(r, 32);
        		s = fillBytes(s, 32);
    		} catch (Exception e) {
    			e.printStackTrace();
    			return signed;
    		}
    		break;
    	}
    	// Both paths end here. r and s are brought to the sign convention chosen by the SM2 flag,
    	// then re-encoded as INTEGERs inside a SEQUENCE.
    	r = formatInteger(r, 32);
    	s = formatInteger(s, 32);
    	byte[] rb = DERUtil.generateDERCode((byte) 0x02, r);
    	byte[] sb = DERUtil.generateDERCode((byte) 0x02, s);
    	byte[] all = DERUtil.connect(rb, sb);
    	return DERUtil.generateDERCode((byte) 0x30, all);
    }
    
    public static void main(String[] args) {
		// In signed mode, 0xEF has its high bit set, so the 8 bytes become 9, starting 00 EF.
		SM2.setIntegerIsUnsignedSignature(false);
		byte[] bs = {(byte)0xEF,18,18,18,18,18,18,18};		
		bs = formatInteger(bs, 8);
		ConsoleLogger.logBinary("bs", bs);
	}
}
