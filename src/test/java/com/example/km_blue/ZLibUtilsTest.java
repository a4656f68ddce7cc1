/*
 * Round-trips ZLibUtils.compress through both decompress overloads. It also checks that input
 * which cannot be fully inflated comes back as the very same array.
 */
package com.example.km_blue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ZLibUtilsTest {

    @Test
    public void compressRoundTripsThroughBothDecompressors() {
        // Forty copies of one line repeat enough that compression must shrink them.
        byte[] data = "BITMAP 0,0,2,1,0,\r\n".repeat(40).getBytes();
        byte[] packed = ZLibUtils.compress(data);
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, ZLibUtils.decompress(packed));
        assertArrayEquals(data, ZLibUtils.decompress(new ByteArrayInputStream(packed)));
    }

    @Test
    public void decompressHandsBackDataThatIsNotZlib() {
        byte[] raw = {1, 2, 3};
        // assertSame checks identity: the original array itself is returned, not a copy.
        assertSame(raw, ZLibUtils.decompress(raw));
    }

    /**
     * The timeout fails the test instead of letting it hang if decompressing cut-off data never
     * finishes.
     */
    @Test(timeout = 5000)
    public void decompressHandsBackDataThatEndsEarly() {
        byte[] packed = ZLibUtils.compress("BITMAP 0,0,2,1,0,\r\n".repeat(40).getBytes());
        byte[] truncated = Arrays.copyOf(packed, packed.length / 2);
        assertSame(truncated, ZLibUtils.decompress(truncated));
        byte[] empty = {};
        // Empty input also comes back as the same instance.
        assertSame(empty, ZLibUtils.decompress(empty));
    }
}
