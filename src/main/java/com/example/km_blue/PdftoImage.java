/*
 * Renders pages of a PDF file on the device into JPEG images encoded as Base64 and packed in JSON
 * strings, and cuts images into pieces around their dark content. Each converting entry takes a
 * JSON argument string, resolves its "url" through FileUtils.uriToFile, renders pages with
 * PdfRenderer onto white bitmaps, then either crops them with getRect or splits them with
 * imageClip, and encodes the results with bitmapToBase64. The static pdfUser and requestId are
 * shared by every call and stamped into each log record. pdfToImage and the file helpers report
 * errors through sendErrorLog, and pdfToImage also asks a remote switch, via logSwitchCheck,
 * whether to upload its input with sendLog.
 */
package com.example.km_blue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdftoImage {

    /**
     * Shared mutable user name: each pdfToImage call overwrites it, and sendErrorLog and sendLog
     * read it when they run.
     */
    public static String pdfUser = "00000000000";
    /**
     * Sent as requestId in every log record built by sendErrorLog and sendLog.
     */
    public static String requestId = "20250901";
    public static int pdfType = 0x3E000000;

    /**
     * 复制文件
     */
    public static String getFileUrl(String str, Activity activity){
        String url="";
        JSONObject obj = new JSONObject();
        try{
            // The caller's own object is returned with only "url" replaced by the path from
            // FileUtils.uriToFile. Input that is not JSON yields the empty object "{}". If the
            // copy fails, the original url is kept.
            obj = new JSONObject(str);
            url = obj.getString("url");
            url = FileUtils.uriToFile(activity, url);
            obj.put("url", url);
        }catch (Exception e){
            sendErrorLog("复制文件出错！"+url);
        }
        return  obj.toString();
    }

    /**
     * 删除文件
     */
    public static String deleteFile(String str, Activity activity){
        String url="";
        JSONObject obj = new JSONObject();
        try{
            obj = new JSONObject(str);
            url = obj.getString("url");
            // The "message" key carries whatever FileUtils.deleteFile returns, and the other input
            // keys are echoed back. Unparseable input yields "{}".
            obj.put("message", FileUtils.deleteFile(activity, url));
        }catch (Exception e){
            sendErrorLog("删除文件"+url);
        }
        return  obj.toString();
    }

    /**
     * PDF转图片
     */
    public static String pdfToImage(String str, Activity activity){
        String url = "";
        double scale = 1;
        JSONObject obj = new JSONObject();
        int applyCurrentPage = 0;
        int getStart = 0;
        int getNumber = 0;
        int top = 8;
        int bottom = 8;
        int left = 8;
        int right = 8;
        int clip = 1;
        int printPreview = 1;
        // Keys are read in this order, and getInt throws on a missing key. So when one is absent,
        // every key after it keeps its default above. applyCurrentPage is the only optional key.
        try{
            obj = new JSONObject(str);
            left = obj.getInt("left");
            right = obj.getInt("right");
            top = obj.getInt("top");
            bottom = obj.getInt("bottom");
            clip = obj.getInt("clip");
            scale = obj.getDouble("scale");
            getStart = obj.getInt("getStart");
            getNumber = obj.getInt("getNumber");
            printPreview = obj.getInt("printPreview");
            url = obj.getString("url");
            // Overwrites the shared static user name, so later log records from any call carry
            // this value.
            pdfUser = obj.getString("userName");
            if(obj.has("applyCurrentPage")){
                applyCurrentPage = obj.getInt("applyCurrentPage");
            }
        }catch (Exception e){
            sendErrorLog("pdf数据解析错误"+str);
        }
        try{
            // Only a synchronous exception from the HTTP call ends the conversion with "网络异常". The
            // switch answer arrives in the callback and does not change what this method returns.
            logSwitchCheck(str, pdfUser);
        }catch (Exception e){
            return "网络异常";
        }
        try{
            url = FileUtils.uriToFile(activity, url);
        }catch (Exception e){
            sendErrorLog("复制文件出错！"+url);
        }
        File outFile = new File(url);
        // An unreadable file returns null rather than a JSON string.
        if(!outFile.canRead()){
            sendErrorLog(url + "不支持读取");
            return null;
        }
        try{
            PdfRenderer renderer;
            renderer = new PdfRenderer(ParcelFileDescriptor.open(outFile, ParcelFileDescriptor.MODE_READ_ONLY));
            int conut = renderer.getPageCount();
            JSONObject imgRet = new JSONObject();
            JSONArray list = new JSONArray();
            imgRet.put("list", list);
            imgRet.put("pageNumber", conut);
            JSONObject rect = new JSONObject();
            // Renders pages getStart through getStart+getNumber-1. An index outside 0..pageCount-1
            // makes openPage throw, the catch returns "异常处理", and the pages already rendered are
            // lost.
            for (int j = getStart; j < getStart+getNumber; j++) {
                JSONObject info = new JSONObject();
                // The entry is added before it is filled, so list order follows page order.
                list.put(info);
                PdfRenderer.Page page = renderer.openPage(j);
                // The bitmap size is the page size in points times scale, truncated. For example,
                // 595 x 842 at scale 2 gives 1190 x 1684.
                int width = (int) (page.getWidth() * scale);
                int height = (int) (page.getHeight() * scale);
                Bitmap newBitmap= Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newBitmap);
                // A new ARGB_8888 bitmap starts transparent, and getRect skips transparent pixels,
                // so the page is rendered over white.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(newBitmap,0,0,null);
                page.render(newBitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                if(clip == 1){
                    // With applyCurrentPage set to 1, the crop box measured on the first requested
                    // page is reused for every later page, so all are cut to the same rectangle. A
                    // later page smaller than that box makes createBitmap throw.
                    if(applyCurrentPage == 1){
                        if(j == getStart){
                            rect = getRect(left, top, right, bottom, newBitmap);
                        }
                        newBitmap = Bitmap.createBitmap(newBitmap,rect.getInt("x"), rect.getInt("y"), rect.getInt("width"), rect.getInt("height"));
                    }else{
                        rect = getRect(left, top, right, bottom, newBitmap);
                        newBitmap = Bitmap.createBitmap(newBitmap,rect.getInt("x"), rect.getInt("y"), rect.getInt("width"), rect.getInt("height"));
                    }
                }
                if(printPreview == 1){
                    // previewWidth and previewHeight are required only when printPreview is 1.
                    // scaleImage recycles the bitmap it replaces.
                    newBitmap = scaleImage(newBitmap, obj.getInt("previewWidth"), obj.getInt("previewHeight"));
                }
                // Base64.DEFAULT breaks lines every 76 characters, so newlines are stripped to
                // keep one string per page.
                info.put("b64", bitmapToBase64(newBitmap).replace("\n", ""));
                info.put("pageIndex", j);
                info.put("width", newBitmap.getWidth());
                info.put("height", newBitmap.getHeight());
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
            }
            renderer.close();
            System.out.println(imgRet.toString());
            return imgRet.toString();
        } catch (Exception e) {
            sendErrorLog("pdf转图片异常"+str);
            return "异常处理";
        }
    }

    /**
     * PDF指定页转图片并切割
     */
    public static String pdfToImages(String str, Activity activity){
        String url = "";
        double scale = 1;
        JSONObject obj = new JSONObject();
        int getStart = 0;
        try{
            obj = new JSONObject(str);
            // Unlike pdfToImage, parse and copy failures here are silent, and keys that fail to
            // parse leave the defaults above.
            scale = obj.getDouble("scale");
            getStart = obj.getInt("getStart");
            url = obj.getString("url");
        }catch (Exception e){
        }
        try{
            url = FileUtils.uriToFile(activity, url);
        }catch (Exception e){
        }
        File outFile = new File(url);
        String x = "read"+outFile.canRead() + "write" + outFile.canWrite();
        System.out.println(x);
        if(!outFile.canRead()){
            String msg = url + "不支持读取";
            return null;
        }
        try{
            PdfRenderer renderer;
            // Only the single page getStart is rendered. The file is opened read-write, which can
            // fail even for a file that passed the read check.
            renderer = new PdfRenderer(ParcelFileDescriptor.open(outFile, ParcelFileDescriptor.MODE_READ_WRITE));
            int conut = renderer.getPageCount();
            JSONObject imgRet = new JSONObject();
            PdfRenderer.Page page = renderer.openPage(getStart);
            System.out.println("width---------"+page.getWidth());
            int width = (int) (page.getWidth() * scale);
            int height = (int) (page.getHeight() * scale);
            Bitmap newBitmap= Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(newBitmap,0,0,null);
            page.render(newBitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // ImageClip.imageClip receives the whole argument object with the rendered page and
            // builds the result JSON, to which the page count is then added.
            imgRet = ImageClip.imageClip(obj,newBitmap);
            imgRet.put("pageNumber", conut);
            page.close();
            renderer.close();
            System.out.println(imgRet.toString());
            return imgRet.toString();
        } catch (Exception e) {
            return "异常处理";
        }
    }

    /**
     * Fits bm inside newWidth x newHeight with one uniform factor, the smaller of the two ratios,
     * and centres it on a white canvas of exactly that size. A 1000 x 500 bitmap into 400 x 400
     * gives ratios 0.4 and 0.8, becomes 400 x 200, and is drawn at top = 100. The source bitmap is
     * recycled, so callers must not use it afterwards.
     */
    public static Bitmap scaleImage(Bitmap bm, int newWidth, int newHeight) {
        if (bm == null) {
            return null;
        }
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        float scale = Math.min(scaleWidth, scaleHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap resizeBm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffffff"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        float left = 0;
        float top = 0;
        // scale always equals one of the two ratios exactly, so this test finds the binding axis.
        // Width-bound images are centred vertically and height-bound ones horizontally.
        if( scale == scaleWidth){
            top = (float)(newHeight - resizeBm.getHeight())/2;
        }else{
            left = (float)(newWidth - resizeBm.getWidth())/2;
        }
        canvas.drawBitmap(resizeBm, left, top, paint);
        if (!bm.isRecycled()) {
            bm.recycle();
        }
        return newBitmap;
    }

    /**
     * 图片转b64
     */
    private static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap or when the stream throws.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG at quality 100. JPEG keeps no alpha channel.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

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

    /**
     * 计算范围x,y,w,h
     *
     * @param t 上
     * @param b 下
     * @param l 左
     * @param r 右
     * @param src 源图片
     */
    public static JSONObject getRect(int l, int t, int r, int b, Bitmap src) throws Exception {
        JSONObject imgInfo = new JSONObject();
        int width = src.getWidth(); // 源图片宽度
        int height = src.getHeight(); // 源图片高度
        // Bounds start inverted, with left at width and right at 0, so any dark pixel tightens
        // them. A page with none ends with right < left.
        int left = src.getWidth(); // 内容最左位置
        int top = src.getHeight();// 内容最上位置
        int right = 0; // 内容最右位置
        int bottom = 0;// 内容最下位置
        int canvasWidth = src.getWidth(); // 新图画布宽度
        int canvasHeight = src.getHeight();// 新图画布高度
        // All pixels are read into one int array of width x height, so memory grows with the
        // rendered size. For example, 1190 x 1684 needs about two million ints.
        int size[] = new int[width * height];
        src.getPixels(size, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) { // 初步确定剪切位置
            for (int j = 0; j < width; j++) {
                int color = size[i * width + j];
                int A = 0xFF, R = 0xFF, G = 0xFF, B = 0xFF; // 默认白色ARGB
                A = (color >> 24) & 0xFF;
                // Fully transparent pixels never count as content.
                if (A != 0) {
                    R = (color & 0xFF0000) >> 16;
                    G = (color & 0xFF00) >> 8;
                    B = color & 0xFF;
                } else {
                    continue;
                }
                // Uses luma weights 0.3, 0.59 and 0.11, and a value under 128 counts as content.
                // Pure red (255,0,0) gives 76 and is content; light grey (200,200,200) gives 200
                // and is not.
                int tmpGrays = (int) (((float) R * 0.3) + ((float) G * 0.59) + ((float) B * 0.11)); // 颜色转灰度算法
                if (tmpGrays < 128) {
                    if (left >= j) {
                        left = j;
                    }
                    if (right <= j) {
                        right = j;
                    }
                    if (top >= i) {
                        top = i;
                    }
                    if (bottom <= i) {
                        bottom = i;
                    }
                } else {
                    continue;
                }
            }
        }
        // Expands the dark-pixel bounds by the margins, clamped to the bitmap. With content in
        // columns 50..400 of a 600-wide page and l = r = 8, x = 42, the right edge is 408 and the
        // width is 366. A page with no dark pixel keeps its full size.
        if (right < left) {
            left = 0;
            top = 0;
            right = width;
            bottom = height;
        }
        if (left > l) {
            left = left - l;
        } else {
            left = 0;
        }
        if (top > t) {
            top = top - t;
        } else {
            top = 0;
        }
        canvasWidth = right + r;
        canvasHeight = bottom + b;
        if (canvasWidth > src.getWidth()) {
            canvasWidth = src.getWidth();
        }
        if (canvasHeight > src.getHeight()) {
            canvasHeight = src.getHeight();
        }
        imgInfo.put("x", left);
        imgInfo.put("y", top);
        imgInfo.put("width", canvasWidth - left);
        imgInfo.put("height", canvasHeight - top);
        return imgInfo;
    }

    /**
     * 按参数字符串切割图片
     */
    public static String imageClipWithStr(String flipImageArg) {
        try {
            // Any failure returns "切割异常" instead of JSON, including a b64 string that does not
            // decode to an image.
            JSONObject objIn = new JSONObject(flipImageArg);
            int left = objIn.getInt("left");		//左剪切最大值
            int right = objIn.getInt("right"); 		//右剪切
            int top = objIn.getInt("top");		//上剪切
            int bottom = objIn.getInt("bottom");		//下剪切
            int wMax = objIn.getInt("wMax");		//针对切割列的阈值
            int hMax = objIn.getInt("hMax");		//针对切割行的阈值
            Bitmap flipImg = base64ToBufferedImage(objIn.getString("b64"));
            return imageClip(left, right, top, bottom, wMax, hMax, flipImg).toString();
        } catch (Exception e) {
            return "切割异常";
        }
    }

    public static Bitmap base64ToBufferedImage(String base64) {
        Bitmap bitmap = null;
        try {
            // Decodes with the NO_PADDING flag. Malformed Base64 or non-image bytes leave the
            // result null.
            byte[] bytes = Base64.decode(base64, Base64.NO_PADDING);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * 切割图片
     * @param flipImg 源图片
     */
    public static JSONObject imageClip(int left, int right, int top, int bottom, int wMax, int hMax, Bitmap flipImg) throws Exception {
        int[] picw = new int[flipImg.getWidth()];   //各列是否含深色像素
        int[] pich = new int[flipImg.getHeight()];  //各行是否含深色像素

        ArrayList<JSONObject> xList = new ArrayList<>();//左、右
        ArrayList<JSONObject> yList = new ArrayList<>();//上、下
        int size[] = new int[flipImg.getWidth() * flipImg.getHeight()];
        flipImg.getPixels(size, 0, flipImg.getWidth(), 0, 0, flipImg.getWidth(), flipImg.getHeight());
        JSONObject imgInfo = new JSONObject();
        JSONArray imgList = new JSONArray();
        imgInfo.put("list", imgList);
        System.out.println("1-1-1-1-1-");

        // Marks each column and each row holding at least one dark pixel, using the same
        // transparency and gray-below-128 rule as getRect.
        for (int i = 0; i < flipImg.getHeight(); i++) { // 初步确定剪切位置
            for (int j = 0; j < flipImg.getWidth(); j++) {
                int color = size[i * flipImg.getWidth() + j];
                int A = 0xFF, R = 0xFF, G = 0xFF, B = 0xFF; // 默认白色ARGB
                A = (color >> 24) & 0xFF;
                if (A != 0) {
                    R = (color & 0xFF0000) >> 16;
                    G = (color & 0xFF00) >> 8;
                    B = color & 0xFF;
                } else {
                    continue;
                }
                int tmpGrays = (int) (((float) R * 0.3) + ((float) G * 0.59) + ((float) B * 0.11)); // 颜色转灰度算法
                if (tmpGrays < 128) {
                    picw[j] = 1;
                    pich[i] = 1;
                } else {
                    continue;
                }
            }
        }

        // Column runs separated by at least wMax blank columns become separate x bands, and row
        // runs likewise with hMax.
        xList = getStartEnd(picw, wMax);
        yList = getStartEnd(pich, hMax);


        // Every row band is crossed with every column band, giving rows x columns pieces in
        // row-major order. A cell where the bands meet on blank area still yields a piece.
        for(int i = 0; i < yList.size(); i++){
            for(int j = 0; j < xList.size(); j++){
                System.out.println("i"+i + "j" + j);
                String rectInfo = String.format("x-%d-y-%d-w-%d-h-%d", xList.get(j).getInt("start") , yList.get(i).getInt("start"), xList.get(j).getInt("width"), yList.get(i).getInt("width"));
                System.out.println(rectInfo);
                int x = xList.get(j).getInt("start");
                int y = yList.get(i).getInt("start");
                int w = xList.get(j).getInt("width");
                int h = yList.get(i).getInt("width");
                // Each side grows by its margin, clamped to the image. With a 600-wide image, band
                // start 5, width 100 and left = right = 8: x = 5 is not above 8, so w = 105 and x
                // = 0; then 0 + 105 + 8 < 600, so w = 113.
                if(x > left){
                    x = x - left;
                    w = w + left;
                }else{
                    w = w + x;
                    x = 0;
                }
                if(x + w + right < flipImg.getWidth()){
                    w = w + right ;
                }else{
                    w = flipImg.getWidth() - x;
                }
                if(y > top){
                    h = h + top;
                    y = y - top;
                }else{
                    h = h + y;
                    y = 0;
                }
                if(y + h + bottom < flipImg.getHeight()){
                    h = h + bottom ;
                }else{
                    h = flipImg.getHeight() - y;
                }
                Bitmap bitmap = Bitmap.createBitmap(flipImg, x, y, w, h);
                // Pieces are stored as bare Base64 strings with no position, so their place is
                // known only from list order.
                imgList.put(bitmapToBase64(bitmap).replace("\n", ""));
            }
        }
        return imgInfo;
    }

    /**
     * 获取开始结束下标
     */
    public static ArrayList<JSONObject> getStartEnd(int[] arr,int max) throws Exception {
        // Turns a 0/1 occupancy array into bands. A band opens at the first 1 and closes once max
        // consecutive 0s follow; the width excludes that trailing gap. For example, with arr =
        // 0,1,1,0,0 and max = 2, the band closes at i = 4 with start = 1 and width 4+1-1-2 = 2. A
        // band still open at the last index closes there, less its trailing 0s.
        ArrayList<JSONObject> res = new ArrayList<>();
        boolean startFlag = false;
        int start = 0;
        int count = 0;
        for (int i = 0; i < arr.length; i++) {
            if(!startFlag){
                if(arr[i] == 1){
                    startFlag = true;
                    start = i;
                    count = 0;
                }
            }else{
                if(arr[i] == 0){
                    count++;
                }else{
                    count =0;
                }
                // Bands come out in increasing start order and never overlap. With max of 0 or
                // less, count >= max holds at once, so each band closes at the index after it
                // opens.
                if(count >= max || i == arr.length - 1){
                    startFlag = false;
                    JSONObject info = new JSONObject();
                    info.put("start", start);
                    info.put("width", i + 1 - start - count);
                    res.add(info);
                }
            }
        }
        return res;
    }

    /**
     * 发送错误日志
     */
    public static void sendErrorLog(String str){
        // Builds an error record stamped with the shared pdfUser and requestId. The upload's reply
        // is only printed, and a failed request is dropped silently.
        JSONObject object = new JSONObject();
        try{
            object.put("appId", "YOUR_APP_ID");
            object.put("userName", pdfUser);
            object.put("requestId", requestId);
            object.put("applyId", "1000");
            object.put("logType", "error");
            object.put("methodName", "sendErrorLog");
            object.put("logContent", str);
        }catch (Exception e){
        }
        KmHttpUtil.httpPost("https://logs.example/open/api/uploadCloudLog", object.toString(), new Callback() {
            @Override public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                System.out.println("日志上报请求返回" + body);
            }
        });
    }

    /**
     * 日志开关校验
     */
    public static void logSwitchCheck(String str, String userName){
        // Sends only the app id and userName to the switch endpoint.
        JSONObject object = new JSONObject();
        try{
            object.put("appId", "YOUR_APP_ID");
            object.put("userName", userName);
        }catch (Exception e){
        }
        KmHttpUtil.httpPost("https://logs.example/open/api/switch", object.toString(), new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                System.out.println("返回异常1");
                e.getStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try{
                    JSONObject obj = new JSONObject(body);
                    // Only a "data" field holding boolean true uploads the full argument string
                    // through sendLog. A missing or non-boolean value throws here, the exception
                    // is swallowed, and nothing is sent.
                    Boolean go = (Boolean) obj.get("data");
                    if(go){
                        sendLog(str);
                    }
                }catch (Exception e){
                }
            }
        });
    }

    /**
     * 发送日志
     */
    public static void sendLog(String str){
        // Builds the same record shape as sendErrorLog but with logType info and methodName
        // getImage. It reads pdfUser when it runs, and another call may have changed that value
        // since the switch check.
        JSONObject object = new JSONObject();
        try{
            object.put("appId", "YOUR_APP_ID");
            object.put("userName", pdfUser);
            object.put("requestId", requestId);
            object.put("applyId", "1000");
            object.put("logType", "info");
            object.put("methodName", "getImage");
            object.put("logContent", str);
        }catch (Exception e){
        }
        KmHttpUtil.httpPost("https://logs.example/open/api/uploadCloudLog", object.toString(), new Callback() {
            @Override public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                System.out.println("日志上报请求返回" + body);
            }
        });
    }
}
