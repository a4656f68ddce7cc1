/*
 * Ordered dithering of a uniform mid-grey 8x8 block should set exactly 32 of its 64 bits to
 * non-zero.
 */
package com.example.km_blue;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KMUtilsTest {

    @Test
    public void orderedDitherTurnsHalfOfAMidGreyBlockBlack() {
        int[] grey = new int[64];
        Arrays.fill(grey, 0xff7f7f7f);
        String bits = KMUtils.binaryzation(8, 8, grey, 0, "1", 0, true);
        assertEquals(32, bits.replace("0", "").length());
    }
}
