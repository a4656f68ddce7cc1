/*
 * Computes a 16-bit CRC over a byte array, shifting each byte in from the top one bit at a time.
 */
package com.example.km_blue;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection; "123456789" gives
 * 0x29B1.
 */
public class Crc16Calculator {
    public static int calculateCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Masking to 0..255 first keeps a negative byte from sign-extending into the upper
            // bits.
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // crc grows past 16 bits during the shifts, so only the low 16 are returned. An empty
        // array gives 0xFFFF.
        return crc & 0xFFFF;
    }
}
