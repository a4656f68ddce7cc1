/*
 * Byte-level helpers for building and reading binary data: GBK or named-charset encoding, hex
 * strings both ways, byte list and array joining and slicing, and big-endian int packing. A second
 * group handles monochrome images. getGrayString turns a Bitmap into row-padded '1'/'0' pixel
 * text, compressA replaces runs of all-zero or all-one 8-bit groups in that text with markers, and
 * uncompressA expands them again. getThreshold computes a between-class-variance gray threshold
 * from ARGB pixels, and base64ToBufferedImage decodes base64 image data into a Bitmap. Every
 * method is static and keeps no state.
 */
package com.example.km_blue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HexUtils {

    public static byte[] hexgetBytes(String str) {

        byte[] bd;

        bd = new byte[str.length()];

        // If the charset is unavailable, the result stays a zero-filled array of str.length()
        // bytes.
        try {
            bd = str.getBytes("gbk");
        } catch (Exception eee) {

        }

        return bd;
    }

    public static byte[] hexgetBytes(String str, String charsetName) {

        byte[] bd;

        bd = new byte[str.length()];

        // An unknown charset name leaves the zero-filled array of str.length() bytes.
        try {
            bd = str.getBytes(charsetName);
        } catch (Exception eee) {

        }

        return bd;
    }

    /**
     * 十六进制字符转二进制数组
     *
     * @param src 字符串
     * @return
     */
    public static byte[] hexStr2ByteArr(String src) {

        // Spaces and newlines are removed first, then each pair of hex digits becomes one byte:
        // "0A ff" gives 0x0A, 0xFF. After stripping, the input must hold an even number of digits;
        // an odd count throws on the last pair.
        byte[] bytes = src.replaceAll(" ", "").replaceAll("\n", "").getBytes();

        int len = bytes.length;

        System.out.println("字符数据------1-0");

        byte[] by = new byte[len / 2];

        System.out.println("字符数据------1-1");

        for (int i = 0; i < len; i = i + 2) {

            int j = i / 2;

            StringBuilder sb = new StringBuilder();

            sb.append(new String(bytes, i, 2));

            by[j] = (byte) Integer.parseInt(sb.toString(), 16);
        }


        return by;
    }

    /**
     * Bytes转大写十六进制字串
     */
    public static String byteTobyteStr(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) always keeps two with a
            // leading zero: 0x0A becomes "10a", then "0a".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Bytes转小写十六进制字串
     */
    public static String byteToHexstr(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Same two-digit padding as byteTobyteStr; only the final case differs.
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString().toLowerCase();
    }

    public static void arrayAddToList(byte[] arr, ArrayList<Byte> list) {
        // Appends in array order to the end of the list; listToArray reverses this.
        for (int i = 0; i < arr.length; i++) {
            list.add(arr[i]);
        }
    }

    public static byte[] strTobytes(String str) {

        byte[] bd = new byte[str.length()];

        // Same as hexgetBytes with GBK, except the failure is printed.
        try {
            bd = str.getBytes("GBK");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bd;
    }

    public static byte[] listToArray(ArrayList<Byte> list) {

        byte[] arr = new byte[list.size()];

        for (int i = 0; i < list.size(); i++) {

            arr[i] = list.get(i);
        }

        return arr;
    }

    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        // Result is bt1 followed directly by bt2.
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Copies len bytes starting at offset start; a range past either array throws.
     */
    public static byte[] subByte(byte[] src, int start, int len) {
        byte[] des = new byte[len];

        System.arraycopy(src, start, des, 0, len);

        return des;
    }

    /**
     * 把一段二进制为0或1的字符串 压缩成其他字符串 为了转码需要
     *
     * @param type
     * @return
     */
    public static String compressA(String type) {

        // TreeMap keyed by character offset keeps the runs in string order for the rebuild loop
        // below.
        Map<Integer, String> goods = new TreeMap<Integer, String>();

        int index = 0;
        int index2 = 0;
        //先分析type
        while (index < type.length()) {
            // The text is read in 8-character groups, so its length must be a multiple of 8, which
            // getGrayString's padded rows give. A partial last group throws.
            if (type.substring(index, index + 8).equals("00000000")) {
                index2 = index;
                int same = 0;
                // 统计紧随其后的相同字节数
                index = index + 8;
                while (index < type.length()) {
                    if (type.substring(index, index + 8).equals("00000000")) {
                        same++;
                        index = index + 8;
                    } else {
                        break;
                    }
                }
                // Marker is "(" + bit + decimal group count + ")". Example: two zero groups then
                // "10101010" stores "(02)" at offset 0, and the output is "(02)10101010".
                goods.put(index2, "(0" + Integer.toString(same + 1) + ")");
                index = index2 + (same + 1) * 8;
            } else if (type.substring(index, index + 8).equals("11111111")) {
                index2 = index;
                int same = 0;
                // 统计紧随其后的相同字节数
                index = index + 8;
                while (index < type.length()) {
                    if (type.substring(index, index + 8).equals("11111111")) {
                        same++;
                        index = index + 8;
                    } else {
                        break;
                    }
                }
                goods.put(index2, "(1" + Integer.toString(same + 1) + ")");
                index = index2 + (same + 1) * 8;
            } else {
                index = index + 8;
            }

        }
        StringBuilder sb = new StringBuilder();
        int index5 = 0;

        for (int index3 : goods.keySet()) {
            sb.append(type.substring(index5, index3) + goods.get(index3));
            // Parsing from index 2 skips "(" and the bit digit to get the group count, so the next
            // copied text starts right after the run.
            index5 = index3 + Integer.parseInt(goods.get(index3).substring(2, goods.get(index3).length() - 1)) * 8;
        }

        if (index5 < type.length()) {
            sb.append(type.substring(index5, type.length()));
        }

        return sb.toString();


    }

    /**
     * 还原 压缩的字符串
     *
     * @param type
     * @return
     */
    public static String uncompressA(String type) {

        List<String> list = new ArrayList<>();

        String reg = "\\([0-9]*\\)";
        Pattern pp = Pattern.compile(reg);
        Matcher mm = pp.matcher(type);

        // The second character of each marker is the bit and the rest the group count; "(112)"
        // expands to twelve "11111111" groups.
        while (mm.find()) {
            String aaa = mm.group();
            int temp = Integer.parseInt(aaa.substring(2, aaa.length() - 1));

            String temp2 = "";

            StringBuilder ss = new StringBuilder();

            if (aaa.charAt(1) == '0') {
                for (int i = 0; i < temp; i++) {
                    ss.append("00000000");
                }
            }

            if (aaa.charAt(1) == '1') {
                for (int i = 0; i < temp; i++) {
                    ss.append("11111111");
                }
            }

            temp2 = ss.toString();

            list.add(temp2);
        }


        for (String aaa : list) {

            // Expansions hold no parentheses, so each replaceFirst finds the next original marker
            // in the same left-to-right order the list was built in.
            type = type.replaceFirst("\\([0-9]*\\)", aaa);

        }

        return type;
    }


    /**
     * 黑白图片1-0字符串
     *
     * @param bimg 图片
     * @return 字符串
     */
    public static String getGrayString(Bitmap bimg) {

        int width = bimg.getWidth();

        int height = bimg.getHeight();

        // Each row is padded with '1' up to a multiple of 8 bits: width 10 gives 6 padding bits
        // and 16 bits per row.
        int leng = width % 8;

        int padding = 0;

        if (leng == 0) {

        } else {

            padding = 8 - leng;
        }

        StringBuilder bigString = new StringBuilder();

        for (int i = 0; i < height; i++) {

            for (int j = 0; j < width; j++) {

                int[] pixels = new int[3];

                int pixel = bimg.getPixel(j, i);

                pixels[0] = (pixel & 0xff0000) >> 16;

                pixels[1] = (pixel & 0xff00) >> 8;

                pixels[2] = (pixel & 0xff);

                // A pixel becomes '1' when the plain mean of R, G and B is at least 200; alpha is
                // ignored.
                if((pixels[0]+pixels[1]+pixels[2]) / 3 >= 200){

                    bigString.append("1");

                } else {

                    bigString.append("0");
                }
            }

            for (int j = 0; j < padding; j++) {

                bigString.append("1");
            }
        }


        return bigString.toString();
    }

    /**
     * 计算黑白二值化的灰度阈值（类间方差最大）
     *
     * @param data 图片像素
     * @return 值
     */
    public static int getThreshold(int[] data) {
        // 一维直方图中的数据数量
        int pixelNumber = data.length;
        // 一维直方图
        int[] SrcHistArray = new int[256];

        // 遍历数组，计算直方图中每个元素的频率
        for (int i = 0; i < pixelNumber; i++) {
            int RValue = (data[i] & 0x00FF0000) >> 16; // 提取R值
            int GValue = (data[i] & 0x0000FF00) >> 8; // 提取G值
            int BValue = data[i] & 0x000000FF; // 提取B值
            // The weights sum to 1, so the gray value stays within 0..255 and can index the
            // histogram directly.
            RValue = (int) (RValue * 0.3 + GValue * 0.59 + BValue * 0.11); // 计算灰度值
            SrcHistArray[RValue]++; // 在直方图中增加该灰度值的频率
        }

        // 方差最大的灰度阈值
        int threshold = 128;
        double varValue = 0; // 初始化最大方差值


        // 遍历每个灰度值，计算方差
        for (int i = 0; i < 256; i++) {
            double w0 = 0;
            double w1 = 0;
            double u0tmp = 0;
            double u1tmp = 0;
            double varValueI = 0;

            // 计算阈值两侧的像素数及灰度总和
            for (int j = 0; j < 256; j++) {
                if (j <= i) {
                    w0 += SrcHistArray[j];
                    u0tmp += SrcHistArray[j] * j;
                } else {
                    w1 += SrcHistArray[j];
                    u1tmp += SrcHistArray[j] * j;
                }
            }

            varValueI = (float) (w0 * w1 * Math.pow(u0tmp / w0 - u1tmp / w1, 2.0));

            // 更新最大方差及相应的阈值
            if (varValueI > varValue) {
                threshold = i;
                varValue = varValueI;
            }
        }

        return threshold;
    }


    /**
     * 图片base64码转图片
     *
     * @param base64String base64
     * @return 图片
     */
    public static Bitmap base64ToBufferedImage(String base64String) {

        try {
            // Invalid base64 throws and ends as null; bytes that are not a decodable image make
            // decodeByteArray return null as well.
            byte[] imageBytes = Base64.decode(base64String, Base64.NO_PADDING);

            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        } catch (Exception eee) {

        }
        return null;
    }

    /**
     * int 转 byte
     *
     * @param value int类型的十六进制数
     * @return byte数组
     */
    public static byte[] intToBytes(int value) {
        byte[] byRet = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Big-endian, highest byte first: 0x01020304 gives 1, 2, 3, 4.
            byRet[i] = (byte) (value >> 8 * (3 - i));
        }

        return byRet;
    }

}
