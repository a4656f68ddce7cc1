/*
 * Turns a JSON print job into an ESC/POS-style byte stream. It decodes a Base64 image read from
 * the JSON and scales it to the requested preview size. It then emits an initialize command,
 * centre alignment, one GS v 0 raster image and a number of line feeds, and repeats that block
 * printNumber times. esc_imgToInstructAll packs the image into raster bytes, relying on
 * binaryzation to turn each pixel into a 1 or 0 character by brightness.
 */
package com.example.km_blue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

public class TattooUtils {
    public static byte[] tattooUtils(String data){
        // Any exception, such as a missing JSON key or a failed conversion, is swallowed and the
        // method returns null, so callers must check for null.
        try {
            JSONObject jsonObject = new JSONObject(data);
            String hexData = jsonObject.getString("");
            int threshold = jsonObject.getInt("threshold");

            int feed = jsonObject.getInt("feed");
            int previewWidth = jsonObject.getInt("previewWidth");
            int previewHeight = jsonObject.getInt("previewHeight");
            int printNumber = jsonObject.getInt("printNumber");
            Bitmap bitmap = base64ToBufferedImage(hexData);
            bitmap = PdftoImage.scaleImage(bitmap,previewWidth,previewHeight);
            byte[] printBytes = new byte[0];

            printBytes = addBytes(printBytes, crtiInit());
            printBytes = addBytes(printBytes, crtiAlign(1));

            printBytes = addBytes(printBytes, esc_imgToInstructAll(0,bitmap,threshold));

            // Each feed step adds one CR LF pair; a feed of zero or less adds none.
            for (int i = 0; i < feed; i++) {
                printBytes = addBytes(printBytes,print());
            }
            byte[] printBytesAll = new byte[0];
            // The whole job, init included, is copied printNumber times; zero or a negative count
            // gives an empty array rather than null.
            for (int i = 0; i < printNumber; i++) {
                printBytesAll = addBytes(printBytesAll,printBytes);
            }
            return  printBytesAll;
        }catch (Exception e){
        }
        return  null;
    }

    public static byte[] crtiInit() {
        byte printByte[] = {27, 64};
        return printByte;
    }

    //走纸
    public static byte[] print() {
        byte printByte[] = {13, 10};
        return printByte;
    }

    public static byte[] density(int n) {  //密度
        // Emits ESC @ followed by the raw byte n.
        byte printByte[] = {27, 64, (byte) n};
        return printByte;
    }

    //0居左 1居中 2居右
    public static byte[] crtiAlign(int n) {
        // Alignment goes out as ESC a n, and only the low byte of n is sent.
        byte printByte[] = {27, 97, (byte) n};
        return printByte;
    }

    public static byte[] tattooUtilDensity(int n) {

        byte printByte[] = {};
        return printByte;
    }

    public static byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }
    public static Bitmap base64ToBufferedImage(String hex) {
        byte[] imageBytes;
        try {
            // A string Base64 cannot decode returns null here, and BitmapFactory likewise returns
            // null when the bytes are not a decodable image.
            imageBytes = Base64.decode(hex,Base64.NO_PADDING);
        } catch (Exception e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }
    public static byte[] esc_imgToInstructAll(int n, Bitmap bitmap, int threshold) throws Exception {

        byte[] bytes = null;
        int mWidth = bitmap.getWidth();
        int mHeight = bitmap.getHeight();

        // 定义打印机指令
        final byte[] GS_v_0 = {29, 118, 48};
        final byte m = (byte) n;

        // 每行补齐到8的倍数所需的点数
        int grayTiao = (8 - mWidth % 8) % 8;

        // 计算 xL 和 xH 的值
        int widthInBytes = (mWidth + 7) / 8;
        // Rows are padded to whole bytes. Width 100 needs 4 padding dots and 13 bytes per row, so
        // xL is 13 and xH 0; width 96 needs no padding.
        final byte xL = (byte) widthInBytes;
        final byte xH = (byte) (widthInBytes / 256);

        // 计算 yL 和 yH 的值
        final byte yL = (byte) (mHeight % 256);
        final byte yH = (byte) (mHeight / 256);

        int[] pixels = new int[mWidth * mHeight];
        bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);

        // With isPrint true, dark pixels become 1, i.e. printed dots, and light or transparent
        // ones become 0.
        String context = binaryzation(mWidth,mHeight,pixels,grayTiao,true,threshold);


        // 系数 128 64 32 16 8 4 2 1
        // 每8位二值字符转换成一个字节
        byte[] pixels10 = new byte[context.length()/8];
        String dot = "";
        for (int j = 0; j < context.length(); j += 8) {
            // Each byte is parsed as two 4-bit halves because Byte.parseByte rejects values above
            // 127. A full 8-bit string such as 11111111 would throw NumberFormatException.
            dot = context.substring(j, j + 4);
            String dot1 = context.substring(j+4,j+8);
            byte shortValue = Byte.parseByte(dot, 2);
            byte shortValue1 = Byte.parseByte(dot1, 2);
            // Shifting a high nibble of 8 or more gives 128 to 240, which the byte cast wraps to a
            // negative value with the intended bit pattern.
            byte byteValue = (byte) (shortValue << 4);
            byteValue |= shortValue1;
            pixels10[j/8]=byteValue;
        }


        // 转换成打印机可操作数据
        bytes = new byte[8 + pixels10.length];

        // 将 GS_v_0、m、xL、xH、yL、yH 数组的数据放入新的数组中
        System.arraycopy(GS_v_0, 0, bytes, 0, GS_v_0.length);
        // The header is GS v 0, m, xL, xH, yL, yH, followed by the dot data row by row. For 100 by
        // 300 dots that is 13 times 300, or 3900 data bytes.
        bytes[3] = m;
        bytes[4] = xL;
        bytes[5] = xH;
        bytes[6] = yL;
        bytes[7] = yH;
        // 将点阵数据添加到新的数组中
        System.arraycopy(pixels10, 0, bytes, 8, pixels10.length);
        return  bytes;
    }
    public static String binaryzation(int width, int height,int[] pixels,int grayTiao,boolean isPrint,int threshold) {
        int grey;
        int alpha;
        int red;
        int green;
        int blue;
        String baifen1 = "0";
        String heifen1 = "1";
        if(!isPrint){
            heifen1 = "0";
            baifen1 = "1";
        }
        StringBuffer a = new StringBuffer();
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                grey = pixels[width * i + j];
                // Only fully transparent pixels count as white here; any nonzero alpha stays
                // nonzero after the sign-extending shift and is treated as opaque.
                alpha = ((grey & 0xFF000000) >> 24);
                if (alpha == 0) { //alpha == 0 表示是透明的
                    a.append(baifen1);
                } else {
                    red = ((grey & 0x00FF0000) >> 16);
                    green = ((grey & 0x0000FF00) >> 8);
                    blue = ((grey & 0x000000FF));
                    // Weighted brightness: pure red (255, 0, 0) gives 76, which is dark against a
                    // threshold of 128.
                    grey = (int)((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);

                            // A grey exactly equal to the threshold still counts as dark.
                            if (grey > threshold) {
                                a.append(baifen1);
                            } else {
                                a.append(heifen1);
                            }

                }
            }
            // Padding dots are always white, so they print nothing.
            for (int j = 0; j < grayTiao; ++j) {
                a.append(baifen1);

            }
        }
        return a.toString();
    }
}
