/*
 * Turns a bitmap into ZPL bytes. Pixels are binarized through KMUtils, each 8 bits are packed into
 * two hex digits, and the result is wrapped in one field at x,y.
 */
package com.example.km_blue;

import android.graphics.Bitmap;

/**
 * ZPL image field: ^FO places it at x,y and ^GFA carries the rows as hex, a 1 bit being a black
 * dot. ^GFA takes no image mode, so every mode is sent the same way.
 */
public class ZplBitmaptocmd {
    public static byte[] addImage(int x, int y, int mode, Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded with white to whole bytes, as in PPLBitmaptocmd.
        int extendBit = (8 - width % 8) % 8;
        // For example, a width of 10 gives extendBit 6 and widthByte 2, and a width of 16 gives
        // extendBit 0 and widthByte 2.
        int widthByte = (width + extendBit) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        String bits = KMUtils.binaryzation(width, height, pixels, 0, "0", extendBit, true);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 8) {
            // Each run of 8 binary digits becomes one byte written as two upper-case hex digits,
            // so 10100000 gives A0.
            hex.append(String.format("%02X", Integer.parseInt(bits.substring(i, i + 8), 2)));
        }
        // Both byte counts are widthByte times height, so 2 bytes per row over 30 rows gives 60.
        int total = widthByte * height;
        String cmd = String.format("^FO%d,%d^GFA,%d,%d,%d,%s^FS\r\n", x, y, total, total, widthByte, hex);
        // The command is plain ASCII, which gbk encodes byte for byte.
        return cmd.getBytes("gbk");
    }
}
