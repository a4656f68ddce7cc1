/*
 * Checks hex parsing and the run-length form used for bit strings.
 */
package com.example.km_blue;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class HexUtilsTest {

    @Test
    public void hexStr2ByteArrSkipsSpacesAndNewlines() {
        byte[] bytes = HexUtils.hexStr2ByteArr("0A ff\n10");
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x10}, bytes);
        assertEquals("0AFF10", HexUtils.byteTobyteStr(bytes));
    }

    @Test
    public void hexStr2ByteArrRejectsAnOddDigitAndNonHex() {
        // An odd digit count throws StringIndexOutOfBoundsException, and a non-hex digit throws
        // NumberFormatException.
        assertThrows(StringIndexOutOfBoundsException.class, () -> HexUtils.hexStr2ByteArr("0A1"));
        assertThrows(NumberFormatException.class, () -> HexUtils.hexStr2ByteArr("0G"));
    }

    @Test
    public void compressAMarksWholeByteRunsAndUncompressARestoresThem() {
        // Runs of whole bytes become "(" + bit + count + ")": 3 zero bytes give "(03)" and 12 one
        // bytes give "(112)", while the mixed byte stays literal.
        String bits = "00000000".repeat(3) + "10101010" + "11111111".repeat(12);
        String packed = HexUtils.compressA(bits);
        assertEquals("(03)10101010(112)", packed);
        assertEquals(bits, HexUtils.uncompressA(packed));
    }
}
