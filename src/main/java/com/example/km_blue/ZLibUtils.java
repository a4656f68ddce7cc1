/*
 * Converts bytes to and from the zlib format with java.util.zip, either wholly in memory or
 * through streams. The byte-array pair is symmetric, so decompress(compress(x)) returns x. Errors
 * are printed rather than thrown. The array methods then return their input unchanged, while the
 * stream methods keep whatever was produced before the failure.
 */
package com.example.km_blue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZLibUtils {

    /**
     * 压缩
     *
     * @param data
     *            待压缩数据
     * @return byte[] 压缩后的数据
     */
    public static byte[] compress(byte[] data) {
        byte[] output=data;

        // A default Deflater writes the zlib header and checksum that the Inflater and
        // InflaterInputStream used here expect; reset() on a fresh instance changes nothing.
        Deflater compresser = new Deflater();

        compresser.reset();

        compresser.setInput(data);

        // finish() must come before the loop, or deflate would return 0 once the input is used up,
        // finished() would never turn true and the loop would not end.
        compresser.finish();

        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

        try {

            byte[] buf = new byte[1024];

            while (!compresser.finished()) {

                int i = compresser.deflate(buf);

                bos.write(buf, 0, i);

            }

            output = bos.toByteArray();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {

                bos.close();

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        compresser.end();

        return output;
    }

    /**
     * 压缩文件
     *
     * @param data
     *            待压缩数据
     * @param os
     *            输出流
     */
    public static void compress(byte[] data,OutputStream os) {

        // The stream is finished and flushed but never closed, so os stays open for the caller to
        // close.
        DeflaterOutputStream dos = new DeflaterOutputStream(os);



        try {

            dos.write(data, 0, data.length);



            dos.finish();



            dos.flush();

        } catch (IOException e) {

            e.printStackTrace();

        }
    }

    /**
     * 解压缩
     *
     * @param data
     *            待解压缩的数据
     * @return byte[] 解压缩后的数据
     */
    public static byte[] decompress(byte[] data) {
        // Data that is not zlib, or that ends before its zlib stream does, throws
        // DataFormatException. The input array is then returned unchanged.
        byte [] output=data;


        Inflater decompresser = new Inflater();

        decompresser.reset();

        decompresser.setInput(data);



        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);

        try {

            byte[] buf = new byte[1024];

            while (!decompresser.finished()) {
                System.out.println("解压次数");

                int i = decompresser.inflate(buf);

                // Zero output while more input is wanted and the stream is unfinished means the
                // data ended early; without this check the loop would spin forever on truncated
                // input.
                if (i == 0 && decompresser.needsInput() && !decompresser.finished()) throw new DataFormatException();

                o.write(buf, 0, i);

            }

            output = o.toByteArray();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {

                o.close();

            } catch (IOException e) {

                e.printStackTrace();

            }

        }



        decompresser.end();

        return output;
    }

    /**
     * 解压文件
     *
     * @param is
     *            待解压的数据流
     * @return byte[] 解压缩后的数据
     */
    public static byte[] decompress(InputStream is) {

        // Wraps is with a default Inflater, so it expects zlib data such as compress produces; is
        // is not closed here.
        InflaterInputStream iis = new InflaterInputStream(is);



        ByteArrayOutputStream o = new ByteArrayOutputStream(1024);

        try {

            int i = 1024;

            byte[] buf = new byte[i];



            while ((i = iis.read(buf, 0, i)) > 0) {

                o.write(buf, 0, i);

            }



        } catch (IOException e) {

            e.printStackTrace();

        }

        return o.toByteArray();
    }
}
