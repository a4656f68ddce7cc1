/*
 * Runs TsplCmd.toBytesWith on a request holding one text item. The conf and job values are
 * themselves JSON strings nested inside the outer object.
 */
package com.example.km_blue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class TsplCmdTest {

    @Test
    public void receiptTextKeepsItsYWhenTurned() throws Exception {
        // Turned (direction 1) on a 100 x 10 mm canvas at 8 dots, text at 5,5 goes to 795,75. This
        // branch's command names and charset are blank, so each line comes out as zero bytes of its
        // length.
        JSONObject conf = new JSONObject().put("model", "").put("direction", 1).put("canvas", "100mm,10mm").put("copy", 1);
        JSONObject text = new JSONObject().put("type", "text").put("font", "10").put("", 5).put("data", "A");
        String json = new JSONObject().put("conf", conf.toString()).put("job", new JSONArray().put(text).toString()).toString();
        // The two lines are 12 and 15 characters long, so the command must start with 27 zero
        // bytes, followed by the FORM and PRINT lines in the platform default charset.
        byte[] lines = new byte["SETMAG 1 1\r\n".length() + " 1 0 795 75 A\r\n".length()];
        assertArrayEquals(TsplCmd.byteMerger(lines, "FORM\r\nPRINT\r\n".getBytes()), TsplCmd.toBytesWith(json));
    }
}
