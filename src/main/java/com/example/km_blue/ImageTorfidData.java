/*
 * Turns a bitmap into a byte array: a 10-byte header followed by compressed 1-bit image data. The
 * width is padded to a multiple of 8, KMUtils.binaryzation produces a string of binary digits, the
 * digits are packed 8 per byte and passed to Compress.codeESC, and the header stores the row byte
 * count, the height and the compressed length before byteMerger appends the data.
 */
package com.example.km_blue;

import android.graphics.Bitmap;

import com.galnotra.libnative.Compress;

public class ImageTorfidData {
    public static byte[] esc_rfidata(int direction,Bitmap image,String ditherState) throws Exception {
        //将Bitmap转化为灰度图数据
        int width = image.getWidth();
        int height = image.getHeight();

        // h0 pads the width to a multiple of 8; width 203 gives h0=5 and bytes=26.
        int bt1 = width % 8;
        int h0 = 0;
        if(bt1 == 0){

        }else {
            h0 = 8 - bt1;
        }

        int bytes = (width + h0) / 8;

        int[] bitdata = new int[width*height];
        image.getPixels(bitdata,0, width, 0, 0, width, height);
        //二值化(byte data)
        String bi = KMUtils.binaryzation(width, height,bitdata,direction,ditherState, h0,true);
        //二进制字符串每8位转为1字节
        byte[] data = new byte[bi.length() / 8];
        for (int i=0;i<bi.length();){
            // Each byte is parsed as two 4-bit halves, because Byte.parseByte rejects values above
            // 127. For example "10110001" gives (11<<4)|1 = 177, stored as -79. The length of bi
            // must be a multiple of 8, or substring throws.
            String str = bi.substring(i, i + 4);
            String str2 = bi.substring(i + 4,i + 8);
            byte b1 = Byte.parseByte(str, 2);
            byte b2 = Byte.parseByte(str2, 2);
            byte b = (byte) ((b1 << 4) |b2);
            data[i / 8] = b;
            i+=8;
        }

        int IB_NJH_LSB = 0x0;
        //高度高字节
        int IB_NJH_MSB = height / 256;

        //高度低字节
        int n2 = height%256;
        byte[] esc_rfi = new byte[10];


        esc_rfi[0] = ((byte) 0X1F);

        esc_rfi[1] = ((byte) 0X10);

        esc_rfi[2] = ((byte) IB_NJH_LSB);

        esc_rfi[3] = ((byte) bytes);    //输出宽度

        esc_rfi[4] = ((byte) IB_NJH_MSB);

        esc_rfi[5] = ((byte) n2);       //输出高度

        esc_rfi[6] = ((byte) 0x0);

        esc_rfi[7] = ((byte) 0x0);

        byte[] compressed = Compress.codeESC(data);

        // The compressed length is stored high byte first in bytes 8 and 9.
        esc_rfi[8] = ((byte) (compressed.length / 256));	//压缩数据长度占后两位

        esc_rfi[9] = ((byte) (compressed.length % 256));
        esc_rfi = byteMerger(esc_rfi, compressed);

        return esc_rfi;


    }


    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {

        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }

}
