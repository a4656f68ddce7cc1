package com.galnotra.libnative;

/**
 * @Filename: Compress
 * @Description: 通过 CodeImg 本地库对打印图片数据进行编码
 */
public class Compress {
    static {
        // Runs once at class init; if the library is missing, UnsatisfiedLinkError is thrown and
        // codeESC is unusable.
        System.loadLibrary("CodeImg");
    }

    /**
     * @param inbuf 输入图片数据
     * @return 编码后的打印数据
     */
    public native static byte[] codeESC(byte[] inbuf);
}
