/*
 * Command-line entry that analyzes a raw signature against a message file and a certificate, plus
 * a helper that frames a file name and its content into a length-prefixed byte layout. main reads
 * the three required files and takes an optional digest algorithm and SM2 id from the fourth and
 * fifth arguments. It passes them to RAWSignatureAnalyzer, whose report goes as HTML to standard
 * output encoded as UTF-8.
 */
package test.signatureanalyze;

import cn.com.infosec.jce.provider.InfosecProvider;
import cn.com.infosec.util.Base64;

import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.security.cert.X509Certificate;

public class AnalyzeRAWSign {

    public static void main(String[] args) throws Exception {

        Security.addProvider(new InfosecProvider());

        // With fewer than three arguments, only the usage text is printed.
        if (args.length < 3) {
            System.out.println("用法：AnalyzeRAWSign 原文文件 签名文件(Base64) 证书文件 [摘要算法] [SM2 id]");
            return;
        }
        byte[] plain = Files.readAllBytes(Paths.get(args[0]));
        byte[] signed = Base64.decode(Files.readAllBytes(Paths.get(args[1])));
        X509Certificate cert = CertificateAnalyzer.generateCertificate(Files.readAllBytes(Paths.get(args[2])));
        // Optional arguments that are absent are passed on as null.
        String digestAlg = args.length > 3 ? args[3] : null;
        byte[] id = args.length > 4 ? args[4].getBytes() : null;

        HtmlLogger logger = new HtmlLogger(new OutputStreamWriter(System.out, "UTF-8"));
        new RAWSignatureAnalyzer(plain, signed, cert, null, digestAlg, logger).analyze(id);
    }

    /**
     * Output layout: an 8-byte "00000000" header, an 8-digit zero-padded decimal length of the
     * block, then the block itself. The block holds an 8-digit field for content + name + 8, an
     * 8-digit name length, the name and the content. Example: a 5-byte name and 100-byte content
     * give fields 00000113 and 00000005, a 121-byte block, and 137 bytes overall with 00000121 in
     * the second field.
     */
    public static byte[] makePlainText(String fileName, byte[] filecontent) {
        byte[] fileNameBs = null;
        try {
            // If GBK is unavailable, the name falls back to the platform default charset.
            fileNameBs = fileName.getBytes("GBK");
        }catch(Exception e) {
            fileNameBs = fileName.getBytes();
        }

        byte[] zeros = "00000000".getBytes();
        byte[] lenBytes = "0".getBytes();
        byte[] header = "00000000".getBytes();

        int fileLen = filecontent.length;
        int nameLen = fileNameBs.length;

        lenBytes = Integer.toString(nameLen, 10).getBytes();
        byte[] subTotalLenBytes = Integer.toString(fileLen + nameLen + 8, 10).getBytes();

        byte[] StrFileSubTotal = new byte[16 + nameLen + filecontent.length];
        // Each length must fit in 8 decimal digits. A longer one makes the zero-padding copy
        // length negative, and arraycopy then throws IndexOutOfBoundsException.
        System.arraycopy(zeros, 0, StrFileSubTotal, 0, 8 - subTotalLenBytes.length);  //文件和文件名子总计字符串的长度的长度补0
        System.arraycopy(subTotalLenBytes, 0, StrFileSubTotal, 8 - subTotalLenBytes.length, subTotalLenBytes.length);

        System.arraycopy(zeros, 0, StrFileSubTotal, 8, 8 - lenBytes.length);  //文件名字符串的长度的长度补0
        System.arraycopy(lenBytes, 0, StrFileSubTotal, 16 - lenBytes.length, lenBytes.length);

        System.arraycopy(fileNameBs, 0, StrFileSubTotal, 16, fileNameBs.length); //文件名的字符串

        System.arraycopy(filecontent, 0, StrFileSubTotal, 16 + fileNameBs.length, filecontent.length); //文件内容

        lenBytes = Integer.toString(StrFileSubTotal.length, 10).getBytes();

        byte[] strFinal = new byte[16 + StrFileSubTotal.length];

        System.arraycopy(header, 0, strFinal, 0, 8);                  // 文件头标识
        System.arraycopy(zeros, 0, strFinal, 8, 8 - lenBytes.length);//所有文件和文件名子总计字符串的长度的长度补0
        System.arraycopy(lenBytes, 0, strFinal, 16 - lenBytes.length, lenBytes.length);//所有文件和文件名子总计字符串的长度

        System.arraycopy(StrFileSubTotal, 0, strFinal, 16, StrFileSubTotal.length);   //所有文件和文件名子总计字符串

        return strFinal;
    }

}
