/*
 * Builds the image command for an 8 by 2 white bitmap and checks everything after its header.
 */
package com.example.km_blue;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class TsplBitmapToBytesTest {

    @Test
    public void imageCommandEndsWithTheCrcOfItsCompressedData() throws Exception {
        Bitmap white = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xffffffff);
        byte[] cmd = TsplBitmapToBytes.DLRLEimgToInstruct(0, 0, 1, 0, white, "0");
        // Eight pixels fit in one byte per row, and white gives zero bits, so the two rows are two
        // zero bytes. The CRC is taken over the compressed bytes, not the raw rows.
        byte[] packed = RLEUtils.compress(new byte[2]);
        int crc = Crc16Calculator.calculateCrc16(packed);
        // After the 23-byte header: the compressed rows, then their CRC, high byte first.
        assertArrayEquals(RLEUtils.addBytes(packed, new byte[]{(byte) (crc >> 8), (byte) crc}), Arrays.copyOfRange(cmd, 23, cmd.length));
    }
}
