package test.signatureanalyze;

public class OID {

    public static final String OID_PKCS7_SIGNDATA = "1.2.840.113549.1.7.2";
    public static final String OID_PKCS7_DATA = "1.2.840.113549.1.7.1";
    public static final String OID_SM3_N = "1.2.156.10197.1.401";
    public static final String OID_SM2_1_N = "1.2.156.10197.1.301.1";

    /** The digest algorithm's name for an OID, or the OID itself when it is none of these. */
    public static String getName(String oid) {
        if ("1.3.14.3.2.26".equals(oid)) {
            return "SHA1";
        }
        if ("2.16.840.1.101.3.4.2.1".equals(oid)) {
            return "SHA256";
        }
        if (OID_SM3_N.equals(oid)) {
            return "SM3";
        }
        // The OID passes through unchanged, so it shows in the log and fails as an algorithm name.
        return oid;
    }
}
