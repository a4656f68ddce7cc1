/*
 * Static helpers that each build one printer command line as text ending in a carriage return and
 * line feed, then turn it into GBK bytes through hexgetBytes. Numbers are joined with Java's
 * default string conversion, so float arguments always carry a decimal point and int arguments
 * never do. Several builders drop an optional field when its argument is 0, or for PRINT when the
 * copy count is at most 1. The methods keep no state and nothing here joins or sends the arrays;
 * the caller concatenates and sends them.
 */
package com.example.km_blue;

public class TsplCreater {
    /**
     * Encodes the whole string with the GBK charset, so ASCII characters stay one byte each while
     * Chinese text takes two bytes per character.
     */
    public static byte[] hexgetBytes(String str)

        {

            // This array is returned only if getBytes throws, and then the caller gets
            // str.length() zero bytes with the failure swallowed; a null str throws
            // NullPointerException here, before the try.
            byte[] b = new byte[str.length()];

            try {

                b = str.getBytes("gbk");

            } catch (Exception e) {

            }

            return b;

        }

        public static byte[] crtiBold(int font) {

            String str = "BOLD " + font + "\r\n";

            return hexgetBytes(str);

        }

        public static byte[] crtiBline(float Gap2mLenght, float Black2mLenght) {

            // Float concatenation always prints a decimal point: crtiBline(2, 0) yields "BLINE
            // 2.0mm,0.0mm\r\n".
            String str = "BLINE " + Gap2mLenght + "mm," + Black2mLenght + "mm" + "\r\n";

            return hexgetBytes(str);

        }

        /**
         * @param oPoint  偏移量
         * */
        public static byte[] crtiOffset(float oPoint) {

            // Negative values pass through unchanged: an offset of -1.5f yields "OFFSET
            // -1.5mm\r\n".
            String str = "OFFSET " + oPoint + "mm" + "\r\n";

            return hexgetBytes(str);

        }

        public static byte[] crtiQRCode(int x, int y, String ECClevel, int widthOfModel, String mode, int rotataion, String model, String mask,String content ) {

            // The nine arguments are joined by commas in this fixed order and none is quoted, so
            // content goes last exactly as given: (10,10,"L",5,"A",0,"M2","S7","abc") gives
            // "QRCODE 10,10,L,5,A,0,M2,S7,abc\r\n".
            String str = "QRCODE " + x + "," + y +
                    "," + ECClevel   +"," + widthOfModel + "," + mode +   "," + rotataion + "," + model
                     + "," + mask + "," +content+ "\r\n";

            return hexgetBytes(str);

        }

        //function barcode
        public static byte[] crtiBarcode(int x, int y, String cType, int height, int readable,
                                         int rotateation, int narrow, int wide, int alignment, String content) {
            String str;
            // An alignment of 0 leaves that field out, so the line carries one field fewer. This
            // means 0 itself can never be sent as a length.
            if(alignment==0){
                // With alignment 0, (10,20,"128",100,1,0,2,2,0,"X") gives "BARCODE
                // 10,20,128,100,1,0,2,2,X\r\n"; alignment 1 inserts ",1" before the content.
                // Content is not quoted, so any quotes must already be in the string.
                str =   "BARCODE " + x + "," + y + "," + cType + "," + height + "," + readable + "," + rotateation +
                        "," + narrow + "," + wide + "," + content + "\r\n";

            }else {
                str =   "BARCODE " + x + "," + y + "," + cType + "," + height + "," + readable + "," + rotateation +
                        "," + narrow + "," + wide + "," + alignment + "," + content + "\r\n";
            }
            return hexgetBytes(str);

        }

        // 自检
    public static byte[] crtiSelftest(String oType) {

        String str = "SELFTEST " + oType + "\r\n";

        return hexgetBytes(str);

    }

    //function delay
    public static byte[] crtiDelay(int timer) {

        String str = "DELAY " + timer + "\r\n";

        return hexgetBytes(str);

    }
    //function cut
    public static byte[] crtiCut() {

        String str = "CUT" + "\r\n";

        return hexgetBytes(str);

    }
    // function sound
    public static byte[] crtiSound(int level, int interval) {

        String str = "SOUND " + level + "," + interval + "\r\n";

        return hexgetBytes(str);

    }
    //function direction
    public static byte[] crtiDirection(int direction, int mirror) {

        String str = "DIRECTION " + direction + ","+mirror+"\r\n";

        return hexgetBytes(str);

    }
    //function gap
    public static byte[] crtiGap(int getLenth, int getOffset) {

        // Both ints get an mm suffix: crtiGap(2, 0) yields "GAP 2mm,0mm\r\n", and unlike crtiBline
        // these lengths cannot be fractional.
        String str = "GAP " + getLenth + "mm" + "," + getOffset + "mm" + "\r\n";

        return hexgetBytes(str);

    }
    //function Reference
    public static byte[] crtiReference(int x, int y) {

        String str = "REFERENCE " + x + "," + y + "\r\n";

        return hexgetBytes(str);

    }
    //function Shift
    public static byte[] crtiShift(int Shift) {

        String str = "SHIFT " + Shift  + "\r\n";

        return hexgetBytes(str);

    }
    //function speed
    public static byte[] crtiSpeed(String speed) {

        // The speed is a String and goes in exactly as typed with no range check, so "1.5" yields
        // "SPEED 1.5\r\n"; crtiDensity below works the same way.
        String str = "SPEED " + speed  + "\r\n";

        return hexgetBytes(str);

    }
    //function clear
    public static byte[] crtiClear() {

        String str = "CLS" + "\r\n";

        return hexgetBytes(str);

    }
    //function feed
    public static byte[] crtiFeed(int length) {

        String str = "FEED " + length + "\r\n";

        return hexgetBytes(str);

    }
    //function Formfeed
    public static byte[] crtiFormFeed() {

        // A space follows the keyword even though no argument comes after it, giving "FORMFEED
        // \r\n".
        String str = "FORMFEED " + "\r\n";

        return hexgetBytes(str);

    }
    //function BackFeed
    public static byte[] crtiBackFeed(int backLenth) {

        String str = "BACKFEED " + backLenth + "\r\n";

        return hexgetBytes(str);

    }
    //function Backup
    public static byte[] crtiBackup(int length) {

        String str = "BACKUP " + length + "\r\n";

        return hexgetBytes(str);

    }
    //function Size
    public static byte[] crtiSize(int width, int height) {

        // Whole millimetres only: crtiSize(40, 30) yields "SIZE 40mm,30mm\r\n".
        String str = "SIZE " + width+"mm" + "," + height+"mm" + "\r\n";

        return hexgetBytes(str);

    }
    //function print
    public static byte[] crtiPrint(int printCount, int copyCount) {
        String str;
        // The copy count is sent only when greater than 1: (1,1), (1,0) and (1,-3) all give "PRINT
        // 1\r\n", while (1,2) gives "PRINT 1,2\r\n".
        if(copyCount>1){
            str = "PRINT " + printCount + "," + copyCount + "\r\n";
        }else {
            str = "PRINT " + printCount + "\r\n";
        }

        return hexgetBytes(str);

    }
    //function bar
    public static byte[] crtiBar(int x, int y, int width, int height) {

        String str = "BAR " + x + "," + y + "," + width +  "," + height + "\r\n";

        return hexgetBytes(str);

    }
    //function crtiBox // default:radius=0
    public static byte[] crtiBox(int x, int y, int x_end, int y_end, int thickness, int radius) {
        String str;
        // A radius of 0 leaves the sixth field out.
        if(radius==0){
            str =  "BOX " + x + "," + y + "," + x_end +  "," + y_end + "," + thickness + "\r\n";
        }else {
            str=  "BOX " + x + "," + y + "," + x_end +  "," + y_end + "," + thickness +  ","+radius+ "\r\n";
        }
        return hexgetBytes(str);

    }
    //function crtiDensity
    public static byte[] crtiDensity(String value) {

        String str = "DENSITY " + value + "\r\n";

        return hexgetBytes(str);

    }
    //function crtiCircle
    public static byte[] crtiCircle(int x, int y, int diameter, int thickness) {

        String str = "CIRCLE " + x + "," +  y + "," + diameter + "," + thickness + "\r\n";

        return hexgetBytes(str);

    }
    //function crtiEllipse
    public static byte[] crtiEllipse(int x, int y, int width, int height, int thickness) {

        String str ="ELLIPSE " + x + "," + y + "," +width +  "," + height +  "," + thickness + ",\r\n";

        return hexgetBytes(str);

    }
    //function crtiErase
    public static byte[] crtiErase(int x, int y, int x_end, int y_end) {

            String str = "ERASE " + x + "," + y + "," + x_end +  "," + y_end + "\r\n";

        return hexgetBytes(str);

    }
    //function crtiReverse
    public static byte[] crtiReverse(int x, int y, int Reverse_w, int Reverse_h) {
            String str = "REVERSE " + x + "," + y + "," + Reverse_w +  "," + Reverse_h + "\r\n";


        return hexgetBytes(str);

    }

    //function crtiBlock  ,default : TextStyle=0
    public static byte[] crtiBlock(int x, int y, int width, int height, String Font_Name, int Font_Zoom,
                                   int rotation, int space, int align, int TextStyle, String text) {

        String str;
        // A TextStyle of 0 leaves that field out, giving ten fields instead of eleven; unlike
        // crtiText, neither Font_Name nor text is wrapped in quotes here, so any quotes must
        // already be in the strings passed in.
        if(TextStyle==0){
            str =  "BLOCK " + x + "," + y + "," + width +  "," + height  + ","
                    +Font_Name+  "," +  Font_Zoom+  "," +  rotation+ "," + space +  "," + align+  ","
                    + text + "\r\n";
        }else {
            str =  "BLOCK " + x + "," + y + "," + width +  "," + height + ","
                    +Font_Name+  "," +  Font_Zoom+  "," +  rotation+ "," + space +  "," + align+ "," +TextStyle+ ","
                    + text + "\r\n";
        }

        return hexgetBytes(str);
    }

    //function crtiWaterMark
    public static byte[] crtiWaterMark(int WaterMark_mode) {

        // The suffix is joined straight onto the number with no separator: mode 1 yields
        // "WATERMARK 1kmp\r\n".
        String str = "WATERMARK " + WaterMark_mode + "kmp" + "\r\n";

        return hexgetBytes(str);
    }

    //function crtiText  ,default : Y_multiplier=0
    public static byte[] crtiText(int x, int y, String Font_Name, int rotation, int X_multiplier, int Y_multiplier, String text) {
        String str;
        // A Y_multiplier of 0 leaves that field out. Font_Name and text are wrapped in
        // double quotes, but a quote inside them is not escaped.
        if(Y_multiplier==0){
            str =   "TEXT " + x + "," + y + "," +"\"" +Font_Name +"\""+ "," + rotation+  ","  + X_multiplier+  ","
                    + "\"" +text+  "\"" +"\r\n";
        }else {
            str =   "TEXT " + x + "," + y + "," +"\""  +Font_Name +"\""+ "," + rotation+  ","  + X_multiplier+ ","
                    + Y_multiplier+","+  "\"" + text + "\"" +"\r\n";
        }

        return hexgetBytes(str);
    }
}
