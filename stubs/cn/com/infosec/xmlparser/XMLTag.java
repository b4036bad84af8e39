/*
 * Stand-in for the vendor's cn.com.infosec.xmlparser.XMLTag, which this project cannot obtain: a
 * tag that BinaryXMLParser found, by the offsets of its '<' and '>'.
 */
package cn.com.infosec.xmlparser;

public class XMLTag {

    public byte[] name;
    public int start;
    public int end;

    private final byte[] xml;

    XMLTag(byte[] xml, int start, int end) {
        this.xml = xml;
        this.start = start;
        this.end = end;
        int from = xml[start + 1] == '/' ? start + 2 : start + 1;
        int to = from;
        while (to < end && xml[to] > ' ' && xml[to] != '/') {
            to++;
        }
        name = new byte[to - from];
        System.arraycopy(xml, from, name, 0, name.length);
    }

    /** The bytes between the quotes of the attribute's value, null when the tag has no such attribute. */
    public byte[] getAttributeValue(byte[] attr) {
        for (int at = start; (at = BinaryXMLParser.indexOf(xml, attr, at + 1, end)) >= 0; ) {
            int i = at + attr.length;
            while (xml[i] == ' ') {
                i++;
            }
            if (xml[at - 1] > ' ' || xml[i] != '=') {
                continue;
            }
            do {
                i++;
            } while (xml[i] == ' ');
            int close = BinaryXMLParser.indexOf(xml, new byte[] {xml[i]}, i + 1, end);
            if (close < 0) {
                return null;
            }
            byte[] value = new byte[close - i - 1];
            System.arraycopy(xml, i + 1, value, 0, value.length);
            return value;
        }
        return null;
    }
}
