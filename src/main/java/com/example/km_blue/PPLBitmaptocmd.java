/*
 * Builds a byte command from an Android bitmap: a GBK-encoded GW header carrying position, row
 * width in bytes and height, then one bit per pixel packed eight to a byte, then CRLF.
 */
package com.example.km_blue;

import android.graphics.Bitmap;

public class PPLBitmaptocmd {

    public static byte[] addBitmap(int x,int y,int mode,int direction,Bitmap bitmap,String ditherState) throws Exception
    {
        byte[] end = "\r\n".getBytes("gbk");

        int widthBit = bitmap.getWidth();
        int heightBit = bitmap.getHeight();
        int extendBit = 0;
        // Each row is padded to a whole byte. For example, width 203 gives extendBit 5 and
        // widthByte 26.
        if(widthBit%8==0)
        {
            extendBit = 0;
        }else
        {
            extendBit = 8-widthBit%8 ;
        }

        int widthByte = (widthBit+extendBit)/8;
        int[] pixels = new int[widthBit*heightBit];

        bitmap.getPixels(pixels,0,widthBit,0,0,widthBit,heightBit);
        // Only mode 4 writes black dots as 1 bits; other modes invert the bits.
        boolean isPrint = mode==4? true:false;
        String binarizationStr = KMUtils.binaryzation(widthBit,heightBit,pixels,direction,ditherState,extendBit,isPrint);

        //每8个'0'/'1'字符打包成一个字节
        byte[] bits = new byte[binarizationStr.length()/8];
        // Byte.parseByte rejects eight binary digits above 127, so each group is parsed as two
        // nibbles. For example, 10110001 gives 11 and 1, packed as 0xB1. The string length must be
        // a multiple of 8, or substring throws.
        for (int i = 0; i < binarizationStr.length(); i = i+8) {
            String str1 = binarizationStr.substring(i,i+4);
            String str2 = binarizationStr.substring(i+4,i+8);
            byte b1 = Byte.parseByte(str1, 2);
            byte b2 = Byte.parseByte(str2, 2);
            bits[i/8] = (byte)((byte)(b1 << 4) | b2) ;
        }

        String a = String.format("GW%d,%d,%d,%d,",x,y,widthByte,heightBit);
        byte[] data =  a.getBytes("gbk");

        byte[] end1 = new byte[data.length+bits.length+end.length];
        System.arraycopy(data,0, end1, 0, data.length);
        System.arraycopy(bits,0, end1, data.length, bits.length);
        System.arraycopy(end,0, end1, data.length + bits.length, end.length);
        return end1;
    }


}
