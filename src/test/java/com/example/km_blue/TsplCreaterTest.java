/*
 * Checks the exact text of single command lines built by TsplCreater, each ending in CR LF.
 */
package com.example.km_blue;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class TsplCreaterTest {

    @Test
    public void textIsOneGbkLineWithQuotedFontAndContent() throws Exception {
        // The whole line is compared as GBK bytes, so the Chinese content must be encoded as GBK.
        assertArrayEquals("TEXT 10,20,\"3\",0,1,2,\"标签\"\r\n".getBytes("GBK"), TsplCreater.crtiText(10, 20, "3", 0, 1, 2, "标签"));
    }

    @Test
    public void zeroOptionalFieldsAreLeftOut() {
        assertEquals("TEXT 1,2,\"3\",90,1,\"A\"\r\n", new String(TsplCreater.crtiText(1, 2, "3", 90, 1, 0, "A")));
        // The zero given ninth is left out, while the sixth argument, also zero, stays. The
        // barcode type and content are written without quotes.
        assertEquals("BARCODE 0,5,128,50,1,0,2,2,X\r\n", new String(TsplCreater.crtiBarcode(0, 5, "128", 50, 1, 0, 2, 2, 0, "X")));
        assertEquals("BOX 0,0,9,9,1\r\n", new String(TsplCreater.crtiBox(0, 0, 9, 9, 1, 0)));
    }

    @Test
    public void directionComesBeforeMirror() {
        // The first argument is printed first.
        assertEquals("DIRECTION 1,0\r\n", new String(TsplCreater.crtiDirection(1, 0)));
    }
}
