/*
 * Computes the 32-byte SM3 digest of a whole message in one call. The message is padded and split
 * into 64-byte blocks; each block is expanded into 68 words, run through 64 compression rounds and
 * folded into the chaining value.
 */
package test.signatureanalyze.sm2;

/**
 * SM3 杂凑算法 (GB/T 32905)
 */
public class SM3 {

    private static final int[] IV = {0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600, 0xa96f30bc, 0x163138aa,
            0xe38dee4d, 0xb0fb0e4e};

    public static byte[] SM3Digest(byte[] msg) {
        // 填充：0x80，补0，最后8个字节为消息的比特长度
        byte[] m = new byte[(msg.length + 9 + 63) / 64 * 64];
        System.arraycopy(msg, 0, m, 0, msg.length);
        m[msg.length] = (byte) 0x80;
        long bits = (long) msg.length * 8;
        for (int i = 0; i < 8; i++) {
            // The bit length is written big-endian into the last 8 bytes.
            m[m.length - 1 - i] = (byte) (bits >>> (8 * i));
        }

        // Cloned so the static IV is never changed from one call to the next.
        int[] v = IV.clone();
        int[] w = new int[68];
        for (int off = 0; off < m.length; off += 64) {
            for (int j = 0; j < 16; j++) {
                int p = off + 4 * j;
                w[j] = (m[p] & 0xff) << 24 | (m[p + 1] & 0xff) << 16 | (m[p + 2] & 0xff) << 8 | (m[p + 3] & 0xff);
            }
            // Words 16 to 67 are needed because round j also reads w[j + 4], up to w[67].
            for (int j = 16; j < 68; j++) {
                int x = w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15);
                w[j] = x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23) ^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
            }
            int a = v[0], b = v[1], c = v[2], d = v[3], e = v[4], f = v[5], g = v[6], h = v[7];
            for (int j = 0; j < 64; j++) {
                int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
                // Integer.rotateLeft takes its distance mod 32, so rounds 32 to 63 rotate t by j
                // minus 32.
                int ss1 = Integer.rotateLeft(Integer.rotateLeft(a, 12) + e + Integer.rotateLeft(t, j), 7);
                int ss2 = ss1 ^ Integer.rotateLeft(a, 12);
                int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
                int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
                int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
                int tt2 = gg + h + ss1 + w[j];
                d = c;
                c = Integer.rotateLeft(b, 9);
                b = a;
                a = tt1;
                h = g;
                g = Integer.rotateLeft(f, 19);
                f = e;
                e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
            }
            // The round output is combined with the chaining value by XOR, not by addition.
            v[0] ^= a;
            v[1] ^= b;
            v[2] ^= c;
            v[3] ^= d;
            v[4] ^= e;
            v[5] ^= f;
            v[6] ^= g;
            v[7] ^= h;
        }

        byte[] digest = new byte[32];
        for (int i = 0; i < 32; i++) {
            // Each word is written out big-endian as four bytes.
            digest[i] = (byte) (v[i / 4] >>> (24 - 8 * (i % 4)));
        }
        return digest;
    }
}
