/*
 * Stand-in for the vendor's cn.com.infosec.xmlparser.BinaryXMLParser, which this project cannot
 * obtain: a forward-only scanner over the bytes of an XML text, so that tag offsets index them.
 */
package cn.com.infosec.xmlparser;

public class BinaryXMLParser {

    private byte[] xml;
    private int pos;

    BinaryXMLParser() {
    }

    public void setXML(byte[] xml) {
        this.xml = xml;
        this.pos = 0;
    }

    /** Moves past the next occurrence of text, or to the end when there is none. */
    public void movetoElement(byte[] text) {
        int at = indexOf(xml, text, pos, xml.length);
        pos = at < 0 ? xml.length : at + text.length;
    }

    /** The next start tag whose text contains pattern, the parser moving past it; null when none. */
    public XMLTag getStartElement(byte[] pattern) {
        int lt;
        while ((lt = indexOf(xml, new byte[] {'<'}, pos, xml.length)) >= 0) {
            int gt = indexOf(xml, new byte[] {'>'}, lt, xml.length);
            if (gt < 0) {
                break;
            }
            pos = gt + 1;
            byte kind = xml[lt + 1];
            if (kind != '/' && kind != '?' && kind != '!' && indexOf(xml, pattern, lt, gt) >= 0) {
                return new XMLTag(xml, lt, gt);
            }
        }
        pos = xml.length;
        return null;
    }

    /** The next end tag of that name, the parser moving past it; null when none. */
    public XMLTag getEndElement(byte[] name) {
        byte[] open = new byte[name.length + 2];
        open[0] = '<';
        open[1] = '/';
        System.arraycopy(name, 0, open, 2, name.length);
        int lt;
        while ((lt = indexOf(xml, open, pos, xml.length)) >= 0) {
            int gt = indexOf(xml, new byte[] {'>'}, lt, xml.length);
            pos = lt + open.length;
            if (gt >= 0 && (xml[pos] == '>' || xml[pos] <= ' ')) {
                pos = gt + 1;
                return new XMLTag(xml, lt, gt);
            }
        }
        return null;
    }

    /** Where pattern first stands wholly within [from, to), or -1. */
    static int indexOf(byte[] data, byte[] pattern, int from, int to) {
        for (int i = from; i <= to - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
