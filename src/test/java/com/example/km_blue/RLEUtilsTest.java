/*
 * Checks RLEUtils.compress on 100 zeros followed by 0xC5, 0x07 and 0x08, and that deCompress
 * restores the input.
 */
package com.example.km_blue;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class RLEUtilsTest {

    @Test
    public void compressCountsRunsUpTo63EscapesHighBytesAndRoundTrips() {
        byte[] data = new byte[103];
        data[100] = (byte) 0xC5;
        data[101] = 0x07;
        data[102] = 0x08;
        byte[] packed = RLEUtils.compress(data);
        // 0xFF is 0xC0 plus a count of 63 and 0xE5 is 0xC0 plus 37, together making the 100 zeros.
        // 0xC5 is not below 0xC0, so it follows a count of one, as does the final 0x08.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, (byte) 0xE5, 0, (byte) 0xC1, (byte) 0xC5, 0x07, (byte) 0xC1, 0x08}, packed);
        assertArrayEquals(data, RLEUtils.deCompress(packed));
    }
}
