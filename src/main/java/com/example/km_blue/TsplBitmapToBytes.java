/*
 * Converts a bitmap into a series of compressed image commands, each with a binary header and a
 * trailing CRC-16. DLRLEimgToInstructCuts slices the image into horizontal bands of at most 10240
 * bytes of raw dot data. Each band goes to DLRLEimgToInstruct, which binarizes it with
 * KMUtils.binaryzation, packs the bits into bytes, compresses them with RLEUtils.compress and
 * builds the header. The shared static imageNumber gives each band its own sequence number.
 */
package com.example.km_blue;

import android.graphics.Bitmap;

public class TsplBitmapToBytes {
    /**图片点阵转化
     * 按每段最多10K字节将图片切片后逐段转换
     */
    public static byte[] DLRLEimgToInstructCuts(int x, int y, int index, int direction, Bitmap inPut,
                                                String ditherState) throws Exception{

        byte[]  bytes =new byte[0];  //储存打印数据
        //计算图片切图的点阵行数
        int maxSliceBytes = 1024*10;//每段最大字节数 10K
        // Bytes per row are rounded down here, so an image narrower than 8 dots gives 0 and the
        // next division throws ArithmeticException.
        int widthByteAdd = (inPut.getWidth()/8);
        // Example: width 384 gives 48 bytes per row and 10240 / 48 = 213 rows per band.
        int hightAdd = maxSliceBytes/(widthByteAdd);
        int CutNumber = 0;
        // 如果图片高度正好能整除 hightAdd，则CutNumber就是商；否则需要加1
        if(inPut.getHeight() % hightAdd == 0) {
            CutNumber = inPut.getHeight() / hightAdd;
        } else {
            CutNumber = inPut.getHeight() / hightAdd + 1;
        }
        //依次对其进行切图并打印，得到总的打印数据
        for (int i = 0; i <CutNumber; i++) {
            // The counter rises before use, so from its initial 0 the first band is numbered 1. It
            // is not reset in this method, so numbering carries over between calls and the
            // one-byte field wraps after 255.
            imageNumber++;
            int hight = inPut.getHeight();
            int startY = i * hightAdd;
            int he = hightAdd;
            // The last band is shortened to the rows that remain.
            if(he> hight-startY){
                he = inPut.getHeight()-startY;
            }
            // Each band is placed at y plus its starting row, so the bands stack in their original
            // order.
            Bitmap shiGongCutBitmap =  Bitmap.createBitmap(inPut, 0, startY, inPut.getWidth(), he);
            //得到每一段的打印数据后，合并至打印数组最后
            bytes = RLEUtils.addBytes(bytes, DLRLEimgToInstruct(x, y+startY, imageNumber, direction, shiGongCutBitmap, ditherState));
        }
        return bytes;
    }
    /**图片点阵转化
     */

    public static int imageNumber=0;//打印序列
    /**
     * The imageNumber parameter, not the static field, fills the image_n byte.
     */
    public static byte[]  DLRLEimgToInstruct(int x,int y, int imageNumber, int direction, Bitmap inPut, String ditherState) throws Exception{
        //获取图片宽高
        int mWidth = inPut.getWidth();
        int mHeight = inPut.getHeight();
        // Width is padded to whole bytes: 384 dots need no padding and give widthByte 48, while
        // 100 dots need 4 and give 13.
        int grayTiao = (8 - mWidth%8)%8;
        int widthByte = (mWidth+grayTiao)/8;//除8为字节数
        //点阵数组，提取图片像素数组信息
        int[] pixels = new int[mWidth * mHeight];
        inPut.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        String context = KMUtils.binaryzation(mWidth,mHeight,pixels,direction,ditherState,grayTiao,true);
        // Uncompressed length in bytes: 48 bytes by 213 rows gives 10224.
        int imageDate = context.length()/8;
        // 系数 128 64 32 16 8 4 2 1
        // 每8位二值字符转换成一个字节
        byte[] pixels10 = new byte[context.length()/8];
        for (int j = 0; j < context.length(); j += 8) {
            //分高低四位解析，避免超出byte范围的异常
            byte highValue = Byte.parseByte(context.substring(j, j + 4), 2);
            byte lowValue = Byte.parseByte(context.substring(j + 4, j + 8), 2);
            pixels10[j/8]=(byte) (lowValue | (byte) (highValue << 4));
        }
        byte[] pixels11 =RLEUtils.compress (pixels10);
        System.out.println("" + pixels11.length);
        byte[]  bytes =new byte[0];

        // The two-byte length field is the compressed size plus 16, sent high byte first.
        int dataLength = pixels11.length+16;
        Byte lengthH = (byte)(dataLength/0x100);  // 数据长度高位
        Byte lengthL = (byte)(dataLength%0x100);  // 数据长度低位
        final int[] CMD = { 0x02, 0x28 };
        final byte CMDp1 = (byte) (imageNumber);	        //image_n
        final byte CMDp2MSB = lengthH;
        final byte CMDp2LSB = lengthL;

        // Position, width and height go out low byte first, while the two four-byte lengths below
        // go out high byte first.
        final byte p3L = (byte) ((x)%256);	        //x
        final byte p3H = (byte) (x/256);	        //x
        final byte p4L = (byte) (y % (0x100));      //y
        final byte p4H = (byte) (y/(0x100));        //y

        final byte p5L = (byte) (widthByte%256);    //widthByte  图片宽度
        final byte p5H = (byte) (widthByte/256);    //widthByte  图片宽度
        final byte p6L = (byte) (mHeight%256);      //mHeight    图片高度
        final byte p6H = (byte) (mHeight/256);      //mHeight    图片高度

        final byte d1d2d3d4L = (byte) (imageDate>>>24);      //图片压缩前长度 四字节
        final byte d1d2d3d4HL = (byte) (imageDate>>>16);     //图片压缩前长度
        final byte d1d2d3d4LH = (byte) (imageDate>>>8);      //图片压缩前长度
        final byte d1d2d3d4HH = (byte) (imageDate);          //图片压缩前长度

        final byte d5d6d7d8L = (byte) (pixels11.length>>>24);   //图片压缩后长度
        final byte d5d6d7d8HL = (byte) (pixels11.length>>>16);  //图片压缩后长度
        final byte d5d6d7d8LH = (byte) (pixels11.length>>>8);   //图片压缩后长度
        final byte d5d6d7d8HH = (byte) (pixels11.length);       //图片压缩后长度

//01 01 固定值
        bytes = RLEUtils.addBytes(bytes, new byte[] {(byte)CMD[0], (byte)CMD[1],	CMDp1,  CMDp2MSB,  CMDp2LSB,
                p3L,p3H, p4L, p4H,  p5L, p5H, 	 p6L,  p6H,
                d1d2d3d4L,d1d2d3d4HL,d1d2d3d4LH,d1d2d3d4HH,
                d5d6d7d8L,d5d6d7d8HL,d5d6d7d8LH,d5d6d7d8HH,
                0x01,0x01
        });
        bytes = RLEUtils.addBytes(bytes, pixels11);//压缩后的数据

        // 计算CRC校验码
        int crc16CaResult = Crc16Calculator.calculateCrc16(pixels11);
        System.out.println("crcResult----"+crc16CaResult);
        // The CRC is taken over the compressed data only and appended high byte then low byte.
        bytes = RLEUtils.addBytes(bytes,new byte[]{(byte) (crc16CaResult >> 8)});
        bytes =RLEUtils.addBytes(bytes, new byte[]{(byte) crc16CaResult});
        return bytes;
    }

}
