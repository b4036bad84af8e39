/*
 * Stand-in for the vendor's cn.com.infosec.xmlparser.BinaryXMLParserFactory, which this project
 * cannot obtain.
 */
package cn.com.infosec.xmlparser;

public class BinaryXMLParserFactory {

    /** name is the vendor's parser name; there is one parser here. */
    public static BinaryXMLParser getInstance(String name) {
        return new BinaryXMLParser();
    }
}
