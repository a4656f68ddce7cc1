/*
 * Run-length encodes and decodes byte arrays with a one-byte count marker. A byte from 0xC0 to
 * 0xFF carries a repeat count of 0 to 63 in its low six bits and is followed by the byte to
 * repeat, while any byte below 0xC0 stands for itself. compress and compress1 write this format
 * but choose differently which bytes go out bare. deCompress reverses it, and addBytes joins
 * arrays for all three.
 */
package com.example.km_blue;

/**
 * 段落标记和重复字节
 */
public class RLEUtils {
    /**byte[] data1
     * 压缩
     */
    public static byte[] compress(byte[] data){
        // Starting at 0xC0 means a count of zero, so the first byte read always becomes the run
        // value.
        byte[] compressed = new byte[0];// 用于保存编码后的数据
        // 1. 初始化第一个重复字节
        int repeatCount = 0xc0; // 计数器（第一次必然重置）
        int repeatValue = 0;    // 重复的字节（实际数据应该是data[0],但此处不影响）
        // 2. 轮询数组中的每一个值（每一个字节）
        for (int i = 0; i < data.length; i++) {
            int value = data[i]&0xff;
            // 计数器最大为0xff（即重复63次），达到最大值时强制保存
            // 3. 判断是否是连贯的字节
            if (repeatCount == 0xc0) { // 第一次循环（需要重置重复数据的值）
                repeatValue = value;
            }
            // A run ends when the value changes or the count reaches 0xFF, i.e. 63 repeats, the
            // most six bits hold; longer runs are split into several marker pairs.
            if (repeatValue == value && repeatCount < 0xff) {
                // 3.1 如果连贯,则更新字节并执行下一次循环
                repeatCount++; // 更新重复次数
            } else {
                // 4. 如果不连贯（保存本次的字节内容）
                // 4.1 判断字节计数器之后应该跟随什么值
                if (repeatCount == 0xc1 && repeatValue<0xc0){
                    // 单个且小于0xc0的字节直接保存
                    byte[] cellByte = new byte[]{(byte) repeatValue};
                    // A run of one byte below 0xC0 is written bare. A single byte at or above 0xC0
                    // must still go out as C1 plus the value, or the decoder would read it as a
                    // count.
                    compressed = addBytes(compressed, cellByte);
                }else {
                    byte[] repeatCountBytes = new byte[]{(byte) repeatCount, (byte) repeatValue};
                    compressed = addBytes(compressed, repeatCountBytes);
                }
                // 4.2 重置重复次数为1
                repeatValue = value;
                // The byte that broke the run starts a new run of one.
                repeatCount = 0xc1;   // 高两位为计数标记，低六位为重复次数
            }
        }
        // Flushes the last run, always as a marker pair, even a single low byte. Example: 05 05 05
        // C3 encodes as C3 05 C1 C3. Empty input leaves the count at 0xC0 and returns an empty
        // array.
        if (repeatCount > 0xc0){
            // 将最后剩余的重复字节保存
            // 如果字节统计数量为0,则表明已经将数据全部保存,不需要再追加保存了
            byte[] repeatCountBytes = new byte[]{(byte) repeatCount, (byte) repeatValue};
            compressed = addBytes(compressed, repeatCountBytes);
        }
        return compressed;
    }

    //小于0xc0的非零字节直接保存，其余字节按重复计数编码
    public static byte[] compress1(byte[] data) {
        // Every nonzero byte below 0xC0 is written bare even inside a run, so only zero bytes and
        // bytes from 0xC0 up are counted. Example: 00 00 07 07 encodes as C2 00 07 07.
        byte[] compressed = new byte[0]; // 用于保存编码后的数据
        // 1. 初始化第一个重复字节
        int repeatCount = 0xc0; // 计数器（第一次必然重置）
        int repeatValue = 0;    // 重复的字节（实际数据应该是data[0],但此处不影响）
        // 2. 轮询数组中的每一个值（每一个字节）
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;

            // 计数器最大为0xff（即重复63次），达到最大值时强制保存
            // 如果是单个字节不需要标注为连续字节，直接保存即可

            //判断一个busgfer为byte类型的打印指令的值判断是否有序时不能使用 b[i] > value，因为负数字节的计算可能会导致结果错误，负数代表的正数值要+256
            if (value < 0xc0 && value != 0x00) {
                //先保存尚未写出的重复字节
                if (repeatCount > 0xc0) {
                    //如果字节统计数量为0,则表明已经将数据全部保存,不需要再追加保存了
                    byte[] repeatCountBytes = new byte[]{(byte) repeatCount, (byte) repeatValue};
                    compressed = addBytes(compressed, repeatCountBytes);
                    // Resetting to 0xC0 makes the next counted byte start a fresh run instead of
                    // continuing the one just flushed.
                    repeatCount = 0xc0;
                }
                byte[] repeatCountBytes = new byte[]{(byte) value};
                compressed = addBytes(compressed, repeatCountBytes);

            } else {
                // 3. 判断是否是连续的字节
                if (repeatCount == 0xc0) { // 第一次循环（需要重置重复数据的值）
                    repeatValue = value;
                }
                if (repeatValue == value && repeatCount < 0xff) {
                    // 3.1 如果连续,则更新字节计数器并执行下一次循环
                    repeatCount++; // 更新重复次数
                } else {
                    // 如果不连贯（保存本次的字节内容）
                    byte[] repeatCountBytes = new byte[]{(byte) repeatCount, (byte) repeatValue};
                    compressed = addBytes(compressed, repeatCountBytes);
                    // 4.1 重置重复次数为1
                    repeatValue = value;
                    repeatCount = 0xc1; // 高两位为计数标记，低六位为重复次数
                }

            }
        }
        if (repeatCount > 0xc0) {
            // 将最后剩余的重复字节保存
            //如果字节统计数量为0,则表明已经将数据全部保存,不需要再追加保存了
            byte[] repeatCountBytes = new byte[]{(byte) repeatCount, (byte) repeatValue};
            compressed = addBytes(compressed, repeatCountBytes);
        }

        return compressed;
    }
    /**deCompress
     * 解压
     */
    public static byte[] deCompress(byte[] data1){
        byte[] decompressed = new byte[0];//解压之后的数据
        int repeatCount = 0;//计数器
        for (int i=0; i<data1.length; i++){
            byte byteValue = data1[i];
            int value = byteValue & 0xff;
            // A pending count means this byte is the value to repeat, whatever its own range.
            if(repeatCount > 0){
                // 保存次字节,不进行状态转换
                for(int j=0; j<repeatCount; j++){
                    byte cellByte = (byte) value;
                    decompressed = addBytes(decompressed, new byte[]{cellByte});
                }
                repeatCount = 0;
            } else if (value < 0xc0){
                byte cellByte =(byte)value;
                decompressed = addBytes(decompressed, new byte[]{cellByte});
            } else {
                // 说明是计数器类型,需要进行下一次循环去读下一个数值
                repeatCount = byteValue&0x3f;
            }
        }
        // A marker with count zero (0xC0) lets the next byte be read as an ordinary byte, and a
        // marker at the very end of the input emits nothing.
        return decompressed;
    }
    /**addBytes
     * 合并数组
     */
    public static byte[] addBytes(byte[] data1, byte[] data2) {
        // Always returns a new array and changes neither input; a null input throws
        // NullPointerException.
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

}
