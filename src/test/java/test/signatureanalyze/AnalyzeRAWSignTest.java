/*
 * Tests the record layout built by makePlainText and a full run of main on the SM2 fixture files.
 */
package test.signatureanalyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AnalyzeRAWSignTest {

    @Test
    public void plainTextRecordCarriesTheLengths() throws Exception {
        byte[] record = AnalyzeRAWSign.makePlainText("ab.txt", "hello".getBytes());
        // The record read as GBK: four eight-digit fields, then the file name, then the content.
        assertEquals("00000000" + "00000027" + "00000019" + "00000006" + "ab.txt" + "hello", new String(record, "GBK"));
    }

    @Test
    public void mainAnalyzesTheGivenFiles() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // main prints to System.out, so its output is captured here and the original stream is
        // restored in finally.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            String dir = "src/test/resources/";
            AnalyzeRAWSign.main(new String[] {dir + "sm2.txt", dir + "sm2.sig", dir + "sm2.pem"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString("UTF-8").contains("成功：SM2签名验证通过，id=1234567812345678"));
    }
}
