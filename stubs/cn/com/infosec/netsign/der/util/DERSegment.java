/*
 * Stand-in for the vendor's cn.com.infosec.netsign.der.util.DERSegment, which this project cannot
 * obtain: a cursor over the DER TLVs of one level, short and long length forms.
 */
package cn.com.infosec.netsign.der.util;

public class DERSegment {

    private final byte[] der;
    /** Where the level starts and ends, and the TLV that the cursor stands on. */
    private final int first, limit;
    private int pos;

    public DERSegment(byte[] der) {
        this(der, 0, der.length);
    }

    private DERSegment(byte[] der, int first, int limit) {
        this.der = der;
        this.first = first;
        this.limit = limit;
        this.pos = first;
    }

    public byte getType() {
        return der[pos];
    }

    public byte[] getInnerData() {
        byte[] value = new byte[valueEnd(pos) - valueStart(pos)];
        System.arraycopy(der, valueStart(pos), value, 0, value.length);
        return value;
    }

    /** A cursor on the first TLV inside the value of the current one. */
    public DERSegment getInnerDERSegment() {
        return new DERSegment(der, valueStart(pos), valueEnd(pos));
    }

    /** The current TLV, the cursor moving on to the next sibling; null when none is left. */
    public DERSegment nextDERSegment() {
        if (!hasMoreDERSegment()) {
            return null;
        }
        DERSegment current = new DERSegment(der, pos, valueEnd(pos));
        pos = current.limit;
        return current;
    }

    public boolean hasMoreDERSegment() {
        return pos < limit;
    }

    /** The i-th TLV (from 0) of this level. */
    public DERSegment getDERSegment(int i) {
        int p = first;
        for (; i > 0; i--) {
            p = valueEnd(p);
        }
        return new DERSegment(der, p, valueEnd(p));
    }

    private int valueStart(int tlv) {
        int len = der[tlv + 1] & 0xff;
        return len < 0x80 ? tlv + 2 : tlv + 2 + (len & 0x7f);
    }

    private int valueEnd(int tlv) {
        int len = der[tlv + 1] & 0xff;
        if (len >= 0x80) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (der[tlv + 2 + i] & 0xff);
            }
        }
        return valueStart(tlv) + len;
    }
}
