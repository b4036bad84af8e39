package test.signatureanalyze;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnalyzeRAWSignTest {

    @Test
    public void plainTextRecordCarriesTheLengths() throws Exception {
        byte[] record = AnalyzeRAWSign.makePlainText("ab.txt", "hello".getBytes());
        assertEquals("00000000" + "00000027" + "00000019" + "00000006" + "ab.txt" + "hello", new String(record, "GBK"));
    }
}
