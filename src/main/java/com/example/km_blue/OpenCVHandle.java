/*
 * Converts images between base64 JPEG text and Android bitmaps, and runs them through an OpenCV
 * filter that sharpens, grays, edge-detects and dithers them into a black-and-white line image.
 * OpenCVHandleinit must load the native library before any Mat is built. After that,
 * handleBitMap(String) takes a JSON object, decodes its b64 field, filters it through
 * handleBitMap(Bitmap) and extractImageLine4, and writes the re-encoded JPEG back into the same
 * field. Failures at any step come back as a null return rather than as an exception.
 */
package com.example.km_blue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class OpenCVHandle
{

    private static final String TAG = "OpenCVHandle";

    /**
     * Created on the first init call and kept in a static field afterwards, so it stays bound to
     * the first Activity passed in.
     */
    private static BaseLoaderCallback mLoaderCallback = null;


    public static void OpenCVHandleinit(final Activity mActivity){

        if (mLoaderCallback == null) {
            mLoaderCallback = new BaseLoaderCallback(mActivity) {
                @Override
                public void onManagerConnected(int status) {
                    switch (status) {
                        case LoaderCallbackInterface.SUCCESS: {
                            Log.i(TAG, "OpenCV loaded successfully");
                        }
                        break;
                        default: {
                            super.onManagerConnected(status);
                        }
                        break;
                    }
                }
            };
        }
        // initDebug succeeds when the OpenCV native libraries are packaged inside the app, and the
        // callback is then invoked directly. Otherwise loading is requested asynchronously for
        // version 3.0.0, and Mat code has to wait for the SUCCESS callback.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, mActivity, mLoaderCallback);
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    public static String handleBitMap(String JsonStr){

        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(JsonStr);
            // getString throws when b64 is absent, which lands in the catch and yields null.
            String b64 = json.getString("b64");

            Bitmap ba = base64ToBufferedImage(b64);


            Bitmap bitmap = handleBitMap(ba);

            String base64 = bitmapToBase64(bitmap);

            // Base64.DEFAULT breaks its output into lines, so newlines are stripped to keep one
            // unbroken string. A null from any earlier step throws here, and the method then
            // returns null.
            base64 = base64.replace( "\\" , "" ).replace( "\n" , "" );

            // Other fields of the input JSON are kept; only b64 is overwritten.
            json.put("b64",base64);

            return json.toString();

        }catch (Exception e)
        {
            e.getStackTrace();
        }

        return null;
    }

    public static String getBitmapWithUrl(Activity context, String imagepath)
    {

        try
        {

            InputStream imageStream = null;

            Uri uri = Uri.parse(imagepath);
            imageStream = context.getContentResolver().openInputStream(uri);
            Bitmap bit  = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
            // If the stream is not a decodable image, decodeStream gives null, the replace below
            // throws, and the method returns null.
            String base64 = bitmapToBase64(bit);
            base64 = base64.replace( "\\" , "" ).replace( "\n" , "" );
            return base64;
        }catch (Exception e)
        {
            e.getStackTrace();
        }

        return null;

    }

    /**
     * base64转为bitmap
     * @param base64Data
     * @return
     */
    public static android.graphics.Bitmap base64ToBufferedImage(String base64Data) {
        try
        {
            byte[] data = Base64.decode(base64Data, Base64.NO_PADDING);
            // decodeByteArray returns null for bytes that are not an image. Any decode exception
            // also maps to null.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }catch (Exception e)
        {
            return null;
        }
    }

    /**
     * bitmap转base64
     * @param bitmap
     * @return
     */
    private static String bitmapToBase64(android.graphics.Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG at quality 100 keeps the most detail, but it discards any transparency.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static android.graphics.Bitmap handleBitMap(android.graphics.Bitmap mBitmap){

        try
        {
            System.out.println(mBitmap.getWidth());
            Mat source = new Mat();
            // bitmapToMat yields a four-channel RGBA Mat, which is why extractImageLine4 converts
            // with COLOR_RGBA2GRAY.
            Utils.bitmapToMat(mBitmap,source);

            System.out.println("0000----");
            Date now = new Date(System.currentTimeMillis());


            Mat result = extractImageLine4(source);

            // The filtered Mat has one channel, and matToBitmap expands it into gray ARGB_8888
            // pixels.
            Bitmap mbp = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(result, mbp);
            return mbp;

        }
        catch (Exception e)
        {
            System.out.println(e);
            e.getStackTrace();
        }
        return null;
    }


    public static Mat extractImageLine4(Mat src)
    {
        Mat tempBinaryImg = new Mat();
        Mat binaryImg = new Mat();
        Mat resultImg = new Mat();
        Mat GaussianBlur_frame = new Mat();
        Mat smoothImg = new Mat();
        Mat grayImg = new Mat();

        // The 11x11 blur with sigma 5 feeds the next step, where 2*src minus the blur forms an
        // unsharp mask that strengthens edges.
        Imgproc.GaussianBlur(src,GaussianBlur_frame,new Size(11,11),5);  //锐化

        Core.addWeighted(src,2.0,GaussianBlur_frame,-1,0,smoothImg);

        Imgproc.cvtColor(smoothImg,grayImg,Imgproc.COLOR_RGBA2GRAY);   //灰度


        Mat src_gray = grayImg.clone();
        Mat dst = new Mat();
        // ddepth -1 keeps the 8-bit depth, so negative Laplacian responses saturate to 0.
        Imgproc.Laplacian( src_gray, dst, -1, 1, 1, 0, Core.BORDER_DEFAULT );  //拉普拉斯

        // With THRESH_OTSU the 127 is ignored and Otsu's method chooses the threshold, giving a
        // 0/255 edge mask.
        Imgproc.threshold(dst,binaryImg,127,255,Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);  //二值化


        /**
         * Floyd-Steinberg抖动
         * 以错误扩散的方法对灰度图像（灰度阶256阶）进行黑白二值量化，也适用于彩色图像RGB的单色量化
         */
        FloydSteinbergDithering(grayImg);

        // A pixel stays 255 only where the dithered gray pixel is white and the edge mask is also
        // 255. Every other pixel becomes 0.
        Core.bitwise_and(grayImg,binaryImg,resultImg);

        return resultImg;

    }

    /**
     * Works in place. pos = i*cols + j assumes one byte per pixel, so it expects a single-channel
     * Mat.
     */
    static void FloydSteinbergDithering(Mat src )
    {
        int cols = src.cols();
        int rows = src.rows();
        /// 获取图像通道数
        int nChannels = src.channels();
        System.out.println("channels--"+nChannels);
        int nStep = cols;
        byte[] sData= new byte[nChannels*cols*rows];

        // The image is copied into a Java array, the error diffusion runs on that copy, and put
        // writes it back at the end.
        src.get(0,0,sData);

        for(int i=0;i<rows;i++)
        {
            for(int j=0;j<cols;j++)
            {
                int err;
                int pos = i*nStep+j;
                // Example: a pixel of 200 is above 127, so it becomes 255 (stored as byte -1),
                // leaving err = -55.
                if ((sData[pos] & 0xff) > 127) {
                    err = (sData[pos] & 0xff) - 255;
                    sData[pos] = -1;

                }else
                {
                    err = (sData[pos] & 0xff) - 0;
                    sData[pos] = 0;
                }


                // Weights are 7/16 right, 1/16 below-right, 5/16 below and 3/16 below-left.
                // Integer division truncates toward zero, so err -55 gives -24, -3, -17 and -10.
                int c1 =(int) (7 * err * 1.0f) / 16;
                int c2 = (int)(1 * err * 1.0f) / 16;
                int c3 = (int)(5 * err * 1.0f) / 16;
                int c4 = (int)(3 * err * 1.0f) / 16;

                // Pixels on the last row and on the first or last column are quantized but spread
                // no error, which keeps the neighbour writes inside the array.
                if(i == rows-1 || j==0 || j ==cols-1) continue;
                sData[pos+1] = (byte)saturated_add(sData[pos+1] & 0xff,c1);
                pos += nStep;
                sData[pos+1] = (byte)saturated_add(sData[pos+1] & 0xff,c2);
                sData[pos] = (byte)saturated_add(sData[pos]&0xff,c3);
                sData[pos-1] = (byte)saturated_add(sData[pos-1]&0xff,c4);
            }
        }

        System.out.println("----");
        src.put(0, 0, sData);

    }

    /**
     * Clamps the sum to 0..255, so 200 + 70 gives 255 and 10 + (-30) gives 0.
     */
    static int saturated_add(int a,int b)
    {
        int c = a+b;
        if(c > 255)
            return 255;
        else if(c<0)
            return 0;
        else
            return c;
    }
}
