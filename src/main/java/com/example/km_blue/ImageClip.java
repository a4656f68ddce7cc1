/*
 * Cuts a bitmap into a grid of cells and returns each non-blank cell as a base64 JPEG in a JSON
 * list under "list". imageClip gets a gray threshold from getThreshold, marks every column and row
 * holding a dark opaque pixel, and getwMax/gethMax choose how long a blank run must be before
 * getStartEnd ends a segment there. getMerge then finds how many consecutive segments repeat as
 * one cell, and each cell is padded, clipped to the image, skipped if isWhiteWithImage finds it
 * blank, optionally letterboxed by scaleImage and encoded by bitmapToBase64. base64ToBufferedImage
 * decodes the other way and is not used by imageClip.
 */
package com.example.km_blue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageClip {
        /**
         * Optional keys: left/right/top/bottom pad each cell in pixels, and
         * previewWidth/previewHeight letterbox each cell. direction "col" orders the output column
         * by column, and any other value orders it row by row. Missing keys default to 0 and
         * "row", and previewWidth is used only with a previewHeight.
         */
        public static JSONObject imageClip(JSONObject jsonObj, Bitmap image) throws Exception {
            int left = 0;
            if(jsonObj.has("left")){
                left = jsonObj.getInt("left");
            }

            int right = 0;
            if(jsonObj.has("right")){
                right = jsonObj.getInt("right");
            }

            int top = 0;
            if(jsonObj.has("top")){
                top = jsonObj.getInt("top");
            }

            int bottom = 0;
            if(jsonObj.has("bottom")){
                bottom = jsonObj.getInt("bottom");
            }

            int previewWidth = 0;
            if(jsonObj.has("previewWidth")){
                previewWidth = jsonObj.getInt("previewWidth");
            }

            int previewHeight = 0;
            if(jsonObj.has("previewHeight")){
                previewHeight = jsonObj.getInt("previewHeight");
            }

            String direction = "row";
            if(jsonObj.has("direction")){
                direction = jsonObj.getString("direction");
            }

            // wl has one flag per column and hl one per row; a flag becomes 1 when that column or
            // row holds at least one opaque pixel whose gray value is at or below the threshold.
            int w = image.getWidth();
            int h = image.getHeight();
            int wmax;
            int hmax;
            int[] wl = new int[w];
            int[] hl = new int[h];
            ArrayList<JSONObject> wstart = new ArrayList<>();  //截取部分的起始位置与宽度(start-起始坐标，width-宽度)
            ArrayList<JSONObject> hstart = new ArrayList<>();

            // getPixels fills ARGB ints in row-major order, so pixel (x, y) sits at y * w + x, the
            // index the scan below reads.
            int[] imgdatas = new int[w * h];
            image.getPixels(imgdatas, 0, w, 0, 0, w, h);

            //计算二值化阀值
            int threshold = getThreshold(imgdatas);
            // The threshold is computed over every pixel, fully transparent ones included, while
            // the marking loop below skips pixels whose alpha is 0.
            System.out.println("threshold---" + threshold );
            //结果
            JSONObject res = new JSONObject();
            JSONArray data = new JSONArray();
            res.put("list", data);
            //1-1、标记所有竖排颜色
            //1-2、标记所有横排颜色（横向扫描）
            System.out.println("1-1-1-1-1-");
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    // The gray weights sum to 1.0, so gray stays within 0..255; for example pure
                    // red (r=255, g=0, b=0) gives 76.
                    int pixel = imgdatas[i * w + j];
                    // r=红色
                    int r = (pixel & 0xff0000) >> 16;
                    // g=绿色
                    int g = (pixel & 0xff00) >> 8;
                    // b=蓝色
                    int b = (pixel & 0x0000ff);

                    // 按照0.3 0.59 0.11 的比例计算出最大灯光值
                    int gray = (int) ((float) r * 0.3 + (float) g * 0.59
                            + (float) b * 0.11);

                    //透明色或白色不做处理
                    int a = (pixel >> 24) & 0xff;
                    // Any nonzero alpha counts as visible here, and light pixels are excluded by
                    // the threshold test rather than by this branch.
                    if(a == 0){
                        System.out.println("a===" + a );
                    }else {
                        if(gray<=threshold){
                            wl[j] = 1;
                            hl[i] = 1;
                        }
                    }


                }

            }

            //打印颜色数据
            System.out.println(w);
            System.out.println("所有横排颜色");
            for (int i = 0; i < w; i++) {
                System.out.print(wl[i]);
            }
            System.out.print("\n");
            System.out.println("所有竖排颜色");
            for (int i = 0; i < h; i++) {
                System.out.print(hl[i]);
            }

            System.out.print("\n");

            //2、图形的高度、宽度
            //2-1、计算图片的间隔框架的最大值-wmax(横),hmax(竖)
            wmax = getwMax(wl);
            // wmax and hmax are the minimum blank-run lengths that end a segment; shorter blank
            // runs count as spacing inside one segment.
            System.out.println("最大值----wmax" + wmax);

            hmax = gethMax(hl);
            System.out.println("最大值----hmax" + hmax);

            //2-2、获取截取的坐标值（支持合并坐标）
            wstart = getStartEnd(wl, wmax);
            // Each entry has "start" and "width"; for the row runs in hstart, "width" holds a
            // height in pixels.
            hstart = getStartEnd(hl, hmax);
            //2-2-1、打印横向截取数
            for (int i = 0; i < wstart.size(); i++) {
                JSONObject obj = wstart.get(i);
                System.out.println("x---" + obj.getInt("start") + "width" + obj.getInt("width"));
            }

            //2-2、获取横竖截取数
            System.out.println("wl----" + wstart.size());
            System.out.println("hl----" + hstart.size());

            // wmerge is how many consecutive column runs make up one cell and hmerge the same for
            // rows. For example, six column runs with widths 40,10,40,10,40,10 and gaps of 5 give
            // wmerge 2, so each cell spans one 40-wide run and the 10-wide run after it.
            int wmerge = getMerge(wstart);
            int hmerge = getMerge(hstart);
            System.out.println("wmerge----" + wmerge);
            System.out.println("hmerge----" + hmerge);
            //2-3、裁切区域
            if (direction.equals("col")) {
                for (int j1 = 0; j1 < wstart.size(); j1 += wmerge) {
                    for (int i1 = 0; i1 < hstart.size(); ) {
                        // i is the first column run and j the first row run of the current cell;
                        // objx2/objy2 are the last runs of the group, so the cell runs from the
                        // first start to the last end. For example, column runs (10,20) and
                        // (35,15) with wmerge 2 give x=10 and width=35+15-10=40.
                        int i = j1, j = i1;
                        System.out.println("i" + j + "j" + i);
                        int x, y, width, height;

                        JSONObject objx = wstart.get(i);
                        JSONObject objy = hstart.get(j);
                        JSONObject objx2 = wstart.get(i + wmerge - 1);
                        JSONObject objy2 = hstart.get(j + hmerge - 1);

                        // The inner for has no update clause, so i1 is advanced here, after i and
                        // j have captured the current position.
                        i1 += hmerge;
                        x = objx.getInt("start");
                        y = objy.getInt("start");
                        width = objx2.getInt("start") + objx2.getInt("width") - x;
                        height = objy2.getInt("start") + objy2.getInt("width") - y;
                        String info = "x-%d-y-%d-w-%d-h-%d";
                        info = String.format(info, x, y, width, height);
                        System.out.println(info);

                        //扩张图像区域
                        int x0 = 0, y0 = 0, w0 = 0, h0 = 0;
                        // When the left pad would cross the image edge, x0 becomes 0 and the width
                        // grows by x, so the right edge stays put; for x=3, left=5, width=40 this
                        // gives x0=0, w0=43.
                        if (x > left) {
                            x0 = x - left;
                            w0 = width + left;
                        } else {
                            x0 = 0;
                            w0 = width + x;
                        }
                        // The right pad is added only if the result stays strictly inside the
                        // image; otherwise the width runs to the last column. With w=100, x0=50,
                        // w0=45, right=10, 105 is not below 100, so w0=50 and the cell ends at
                        // column 99.
                        if (x0 + w0 + right < w) {
                            w0 = w0 + right;

                        } else {
                            w0 = w - x0;
                        }

                        // Vertical padding follows the same rules as the horizontal padding above,
                        // using top, bottom and the image height h.
                        if (y > top) {
                            h0 = height + top;
                            y0 = y - top;
                        } else {
                            y0 = 0;
                            h0 = height + y;
                        }
                        if (y0 + h0 + bottom < h) {
                            h0 = h0 + bottom;

                        } else {
                            h0 = h - y0;
                        }

                        //裁切图片
                        info = "x-%d-y-%d-w-%d-h-%d";
                        info = String.format(info, x0, y0, w0, h0);
                        System.out.println(info);
                        System.out.println("w" + w + "h" + h);
                        // The clamping above keeps x0 + w0 <= w and y0 + h0 <= h, so the requested
                        // rectangle lies within the source bitmap.
                        Bitmap cutBitmap = Bitmap.createBitmap(image, x0, y0, w0, h0);
                        //非空白区域转为base64
                        if (!(isWhiteWithImage(cutBitmap))) {
                            // scaleImage recycles the unscaled cut and returns a previewWidth by
                            // previewHeight bitmap with the cell centred on white.
                            if (previewWidth > 0 && previewHeight > 0) {
                                cutBitmap = scaleImage(cutBitmap, previewWidth, previewHeight);
                            }
                            String b64 = bitmapToBase64(cutBitmap);
                            // Base64.DEFAULT breaks its output into lines, and removing the line
                            // breaks leaves one continuous string in the JSON.
                            b64 = b64.replace("\\", "").replace("\n", "");

                            JSONObject item = new JSONObject();
                            item.put("b64", b64);
                            data.put(item);
                        }

                    }

                }

            } else {
                // Row order: the outer loop walks row groups by hmerge and the inner loop walks
                // column groups by wmerge, so each row of cells is emitted left to right before
                // the next row.
                for (int j1 = 0; j1 < hstart.size(); j1 += hmerge) {
                    for (int i1 = 0; i1 < wstart.size(); ) {
                        int i = i1, j = j1;
                        System.out.println("i" + j + "j" + i);
                        int x, y, width, height;

                        JSONObject objx = wstart.get(i);
                        JSONObject objy = hstart.get(j);
                        JSONObject objx2 = wstart.get(i + wmerge - 1);
                        JSONObject objy2 = hstart.get(j + hmerge - 1);

                        // Advanced here for the same reason as in the column branch: the inner for
                        // has no update clause.
                        i1 += wmerge;
                        x = objx.getInt("start");
                        y = objy.getInt("start");
                        width = objx2.getInt("start") + objx2.getInt("width") - x;
                        height = objy2.getInt("start") + objy2.getInt("width") - y;
                        String info = "x-%d-y-%d-w-%d-h-%d";
                        info = String.format(info, x, y, width, height);
                        System.out.println(info);

                        //扩张图像区域
                        int x0 = 0, y0 = 0, w0 = 0, h0 = 0;
                        if (x > left) {
                            x0 = x - left;
                            w0 = width + left;
                        } else {
                            x0 = 0;
                            w0 = width + x;
                        }
                        if (x0 + w0 + right < w) {
                            w0 = w0 + right;

                        } else {
                            w0 = w - x0;
                        }

                        if (y > top) {
                            h0 = height + top;
                            y0 = y - top;
                        } else {
                            y0 = 0;
                            h0 = height + y;
                        }
                        if (y0 + h0 + bottom < h) {
                            h0 = h0 + bottom;

                        } else {
                            h0 = h - y0;
                        }

                        //裁切图片
                        info = "x-%d-y-%d-w-%d-h-%d";
                        info = String.format(info, x0, y0, w0, h0);
                        System.out.println(info);
                        System.out.println("w" + w + "h" + h);
                        Bitmap cutBitmap = Bitmap.createBitmap(image, x0, y0, w0, h0);
                        //非空白区域转为base64
                        if (!isWhiteWithImage(cutBitmap)) {
                            if (previewWidth > 0 && previewHeight > 0) {
                                cutBitmap = scaleImage(cutBitmap, previewWidth, previewHeight);
                            }
                            String b64 = bitmapToBase64(cutBitmap);
                            b64 = b64.replace("\\", "").replace("\n", "");

                            JSONObject item = new JSONObject();
                            item.put("b64", b64);
                            data.put(item);
                        }
                    }

                }

            }


            // The list holds one {"b64": ...} object per non-blank cell, and is empty when no runs
            // were found.
            return res;
        }

        /**
         * Chooses the threshold t that maximises n1 * n2 * (mean1 - mean2)^2, where class 1 holds
         * gray values at or below t and class 2 the rest. The score is not divided by the squared
         * pixel count, which leaves the ranking unchanged. If every pixel has the same gray value,
         * one class is always empty, the score is NaN, no comparison succeeds, and 128 is
         * returned.
         */
        public static int getThreshold(int[] imagedata){
            int[] grayGauge = new int[256];
            //统计灰度直方图
            for(int i=0;i<imagedata.length;i++){
                int pixel = imagedata[i];
                int r = (pixel & 0xff0000) >> 16;
                // g=绿色
                int g = (pixel & 0xff00) >> 8;
                // b=蓝色
                int b = (pixel & 0x0000ff);

                // 按照0.3 0.59 0.11 的比例计算出最大灯光值
                int gray = (int) ((float) r * 0.3 + (float) g * 0.59
                        + (float) b * 0.11);
                // gray is at most 255, so it always indexes inside the 256-entry histogram.
                grayGauge[gray]++;
            }

            //阀值
            int threshold = 128;
            //最大方差值
            double ive = 0.0;

            //循环次数[0-255]，阀值渐变，
            for (int t = 0; t < 256; t++) {
                //计数用户小于阀值的像素数
                double n1 = 0;
                //累计用于小于阀值的灰色*像素数
                double ns1 = 0;
                //计数用户大于阀值的像素数
                double n2 = 0;
                //累计用于大于阀值的灰色*像素数
                double ns2 = 0;

                // Class counts and gray sums are rebuilt from the histogram for every candidate t,
                // costing 256 * 256 steps regardless of image size.
                for (int i1 = 0; i1 < 256; i1++) {

                    if (i1 <= t) {
                        n1 += grayGauge[i1];
                        ns1 += (i1 * grayGauge[i1]);
                    } else {
                        n2 += grayGauge[i1];
                        ns2 += (i1 * grayGauge[i1]);
                    }
                }

                //方差
                float var = (float) (n1 * n2 * (Math.pow((ns1 / n1) - (ns2 / n2), 2)));

                // Strict greater-than keeps the lowest t when several thresholds tie for the
                // maximum.
                if (var > ive) {
                    ive = var;
                    threshold = t;
                }
            }

            return threshold;
        };

        /**
         获取行列行间距的空白表距离
         */
        public static int getRance(ArrayList<JSONObject> hstart, int i){
            // Returns the blank distance around run i: the gap after it for the first run, the gap
            // before it for the last run, and for a middle run the integer mean of both. For runs
            // (0,10), (15,10), (40,10) and i=1 this gives gaps 5 and 15, so 10. Fewer than two
            // runs, or any exception, yields 1.
            if(hstart.size() < 2){
                return 1;
            }
            try {
                int ranceMax = 0;
                if(i == 0){
                    JSONObject obj = hstart.get(i);
                    JSONObject obj2 = hstart.get(i + 1);
                    ranceMax = obj2.getInt("start") - (obj.getInt("start") + obj.getInt("width"));
                }else if(i == hstart.size() - 1){
                    JSONObject obj = hstart.get(i - 1);
                    JSONObject obj2 = hstart.get(i);
                    ranceMax = obj2.getInt("start") - (obj.getInt("start") + obj.getInt("width"));
                }else {
                    JSONObject obj0 = hstart.get(i - 1);
                    JSONObject obj = hstart.get(i);
                    JSONObject obj2 = hstart.get(i + 1);

                    int r1 = obj.getInt("start") - (obj0.getInt("start") + obj0.getInt("width"));
                    int r2 = obj2.getInt("start") - (obj.getInt("start") + obj.getInt("width"));
                    ranceMax = (r1 + r2) / 2;


                }

                return ranceMax;
            }catch (Exception e){
                return 1;
            }
        }

        /**
         计算表格的行数与列数

         @return merge
         */
        public static int getMerge(ArrayList<JSONObject> wstart){

            // Tries each divisor i of the run count in ascending order, from 1 up to count - 1.
            // The widths of the first i runs form a template, and every later group of i runs must
            // match it position by position within the tolerance from getRance. The first i that
            // passes is returned; if none passes, the full count is kept, so one cell spans every
            // run. For 0 or 1 runs the loop never starts and the count itself is returned.
            int merge = wstart.size();

            try {
                ArrayList<Integer> checkArr = new ArrayList<>();
                for (int i = 1; i < wstart.size(); i++) {
                    if(wstart.size() % i == 0){
                        checkArr.clear();
                        boolean are = true;

                        for (int j = 0; j < wstart.size(); j += i) {
                            if(j == 0){
                                for (int k = j; k < j + i; k++) {
                                    JSONObject obj1 = wstart.get(k);
                                    int wi = obj1.getInt("width");
                                    int wl = obj1.getInt("start");

                                    checkArr.add(wi);
                                }
                            }else {
                                for (int k = j; k < j + i; k++) {
                                    JSONObject obj1 = wstart.get(k);
                                    int wi = obj1.getInt("width");
                                    int wl = obj1.getInt("start");

                                    int w0 = checkArr.get(k - j);
                                    // The tolerance is taken from the gaps around the template run
                                    // at position k - j, so every group is compared using the
                                    // first group's spacing.
                                    int ranceMax = getRance(wstart, k - j);
                                    System.out.println("w0-" + w0 + "-w-" + wi + "-ranceMax-" + ranceMax);

                                    boolean err = errorCalculation(w0, wi, ranceMax);
                                    if(!err){
                                        System.out.println("没找到i==" + j);
                                        System.out.println("没找到k==" + k);
                                        System.out.println("没找到" + i + "w0=" + w0 + "w=" + wi);
                                        are = false;
                                        break;
                                    }


                                }

                            }
                            if(!are){
                                break;
                            }
                        }
                        if(are){
                            merge = i;
                            break;
                        }
                        System.out.println("没找到让跳出" + i);
                    }
                }
            }catch (Exception e){
                // On any exception the search stops and whatever merge holds at that point is
                // returned.
                e.getStackTrace();
            }

            return merge;
        }


        /**
         * True when the absolute difference of the two widths is strictly below ranceMax; 40
         * against 43 passes with ranceMax 5 but fails with ranceMax 3.
         */
        public static Boolean errorCalculation(int w0, int w1, int ranceMax){
            int error = Math.max(w0, w1) - Math.min(w0, w1);
            if(error < ranceMax){
                return true;
            }else {
                return false;
            }
        }

        /**
         横竖排分析，计算起始位置与宽度

         @param wl 横排或竖排二值数据
         @param wmax 空白表格大小
         @return 起始位置与宽度
         @throws Exception 分析异常
         */
        public static ArrayList<JSONObject> getStartEnd(int[] wl,int wmax) throws Exception{
            // A segment opens at a 1 and closes after wmax consecutive 0s or at the last index,
            // with the trailing 0s subtracted from its width. For example, with wmax=6, ones at
            // 10..29 and zeros from 30, it closes at i=35 with width 35+1-10-6=20. Shorter blank
            // runs stay inside the segment.
            System.out.println("wMax");
            System.out.println(wmax);
            ArrayList<JSONObject> wstart = new ArrayList<>();
            int width = 0;
            int position = 0;
            Boolean start = false;
            int s = 0;
            for (int i = 0; i < wl.length; i++) {
                if(!start){
                    if(wl[i]==1){
                        start = true;
                        position = i;
                        s = 0;
                    }
                }else {
                    if(wl[i] == 0){
                        s += 1;
                    }else {
                        s = 0;
                    }
                    // When the array ends inside an open segment, the segment is closed there,
                    // with any trailing 0s subtracted. A 1 that first appears at the last index
                    // opens a segment but adds no entry.
                    if(s >= wmax || i == wl.length - 1){
                        start = false;
                        width = i + 1 - position - s;
                        JSONObject wobj = new JSONObject();
                        wobj.put("start", position);
                        wobj.put("width", width);
                        wstart.add(wobj);
                        s = 0;
                    }
                }

            }
            return wstart;
        }
        /**
         计算横向上间隔宽度最大值

         @param wl 表格扫描横排数据

         @return 最大间隔宽度
         */
        public static int getwMax(int[] wl) throws Exception{
            // Collects the length of each blank run that is closed by a 1 and keeps them in
            // descending order through wlAddwhite. A run starting at index 0 is left out because
            // its length then equals i. A trailing run is never added because no 1 closes it.
            ArrayList<Integer> wmax = new ArrayList<>();
            Boolean nowchange = false;
            int s = 0;
            for (int i = 0; i < wl.length; i++) {
                if(!nowchange){
                    if(wl[i]==0){
                        s++;
                        nowchange = true;
                    }

                }else {
                    if(wl[i]==0){
                        s++;
                    }else {
                        if(i!=s){
                            wlAddwhite(wmax, s);
                        }
                        nowchange = false;
                        s = 0;
                    }
                }
            }
            System.out.println("间隙个数----" + wmax.size());
            for (int i = 0; i < wmax.size() - 1; i++) {
                System.out.println(i + "间隙个数----" + wmax.get(i));
            }
            // Walks the sorted gaps and picks the first one that is more than twice the next
            // smaller gap and longer than 5; half of it, floored at 6, becomes the split length.
            // With gaps [30, 28, 4, 3] the result is 28/2 = 14, so 4- and 3-pixel gaps stay inside
            // segments. With [10, 4] the result is 5, which is raised to 6. If no pair qualifies,
            // the default is 6.
            int whmax = 6;
            for (int i = 0; i < wmax.size() - 1; i++) {
                int w = wmax.get(i);
                int w2 = wmax.get(i+1);
                if(w / 2 > w2 && w > 5){
                    whmax = w / 2;
                    if(whmax > 6){
                        break;
                    }else{
                        whmax = 6;
                        break;
                    }
                }
            }

            return whmax;

        }

        /**
         计算纵向上间隔宽度最大值

         @param hl 表格扫描竖排数据
         @return 最大间隔宽度
         @throws Exception 异常
         */

        public static int gethMax(int[] hl)throws Exception{
            // Applies the same run collection and selection as getwMax to the row flags.
            ArrayList<Integer> wmax = new ArrayList<>();
            Boolean nowchange = false;
            int s = 0;
            for (int i = 0; i < hl.length; i++) {
                if(!nowchange){
                    if(hl[i]==0){
                        s++;
                        nowchange = true;
                    }

                }else {
                    if(hl[i]==0){
                        s++;
                    }else {
                        if(i!=s){
                            wlAddwhite(wmax, s);
                        }
                        nowchange = false;
                        s = 0;
                    }
                }
            }
            System.out.println("间隙个数----" + wmax.size());
            for (int i = 0; i < wmax.size() - 1; i++) {
                System.out.println(i + "间隙个数----" + wmax.get(i));
            }

            int whmax = 6;
            for (int i = 0; i < wmax.size() - 1; i++) {
                int w = wmax.get(i);
                int w2 = wmax.get(i+1);
                if(w / 2 > w2 && w > 5){
                    whmax = w / 2;
                    if(whmax > 6) {
                        break;
                    }else {
                        whmax = 6;
                        break;
                    }
                }
            }

            return whmax;
        }
        /**
         排序添加像素间隙

         @param wmax 按降序排列的间隙宽度列表
         @param s 要加入的间隙宽度
         */
        public static void wlAddwhite(ArrayList wmax, int s) {
            // change counts the leading entries that are at or above s, so s lands after them and
            // the list stays descending; inserting 14 into [30, 14, 4] gives [30, 14, 14, 4].
            int change = 0;
            for (int i = 0; i < wmax.size(); i++) {
                if((int)wmax.get(i) >= s){
                    change++;
                    continue;
                }else {
                    break;
                }

            }
            wmax.add(change, s);
        }


        /**
         *将base64转换成bitmap图片
         * @return bitmap图片
         */
        public static Bitmap base64ToBufferedImage(String base64String){
            Bitmap image = null;
            try {

                // Returns null when decoding throws, and also when BitmapFactory cannot build an
                // image from the bytes, since decodeByteArray returns null in that case.
                byte[] imageByte = Base64.decode(base64String, Base64.NO_PADDING);
                image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
            }
            catch(Exception e)
            {
                return null;
            }
            return image;
        }

        /**
         * bitmap转base64
         * @param bitmap 源图片
         * @return base64字符串
         */
        private static String bitmapToBase64(Bitmap bitmap) {
            // Returns null for a null bitmap or on IOException. JPEG at quality 100 keeps no alpha
            // channel, and Base64.DEFAULT wraps its output with line breaks.
            String result = null;
            ByteArrayOutputStream baos = null;
            try {
                if (bitmap != null) {
                    baos = new ByteArrayOutputStream();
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
         * 缩放图片
         *
         * @param bm 源图片资源
         * @param toWidth 目标宽度
         * @param toHeight 目标高度
         * @return 按比例缩放并居中于白色背景的图片
         */
        public static Bitmap scaleImage(Bitmap bm, int toWidth, int toHeight) {
            // Fits the bitmap inside toWidth by toHeight without distorting it and centres it on a
            // white canvas of exactly that size. The input bitmap is recycled, so callers must not
            // use it afterwards.
            if (bm == null) {
                return null;
            }
            // 获得图片的宽，高
            int width = bm.getWidth();
            int height = bm.getHeight();
            // 计算缩放比例
            float scaleWidth = ((float) toWidth) / width;
            float scaleHeight = ((float) toHeight) / height;

            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();

            // The smaller ratio makes the whole image fit; 200x100 into 100x100 gives ratios 0.5
            // and 1.0, so the scale is 0.5 and the result is 100x50.
            float scale = Math.min(scaleHeight, scaleWidth);

            matrix.postScale(scale, scale);

            // 得到新的图片
            Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);

            // 创建一个指定宽高的空白Bitmap
            Bitmap endBitmap = Bitmap.createBitmap(toWidth, toHeight, Bitmap.Config.ARGB_8888);

            // 创建一个Canvas，绘制空白的地方算法可以用Paint设置
            Canvas canvas = new Canvas(endBitmap);

            Paint paint = new Paint();

            int color = Color.parseColor("#ffffffff"); //白色

            paint.setColor(color);

            // 除空白外其他地方使用原始图片的像素
            paint.setStyle(Paint.Style.FILL); //使用填充
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

            float x = 0;
            float y = 0;

            // When the width ratio won, the width already fills the canvas and only a vertical
            // offset is needed; for the 100x50 example y = (100 - 50) / 2 = 25.
            if (scale == scaleWidth) {
                y = (float)((toHeight - newbm.getHeight()) / 2.0);
            } else {
                x = (float)((toWidth - newbm.getWidth()) / 2.0);
            }

            canvas.drawBitmap(newbm, x, y, paint);

            if(!bm.isRecycled()){
                bm.recycle();
            }

            return endBitmap;
        }

        /**
         * 判断图片是否只含白色或透明像素
         *
         * @param bitmap 要检查的图片
         * @return 没有深色像素时为true
         */
        public static boolean isWhiteWithImage(Bitmap bitmap){
            // Returns true when every pixel with nonzero alpha has a gray value above 128, and
            // returns false at the first darker one; fully transparent pixels are skipped.
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            int[] imgdatas = new int[w * h];
            bitmap.getPixels(imgdatas, 0, w, 0, 0, w, h);
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    int pixel = imgdatas[i * w + j];
                    // a=透明
                    int a = (pixel >> 24) & 0xff;
                    // r=红色
                    int r = (pixel & 0xff0000) >> 16;
                    // g=绿色
                    int g = (pixel & 0xff00) >> 8;
                    // b=蓝色
                    int b = (pixel & 0x0000ff);

                    // 按照0.3 0.59 0.11 的比例计算出最大灯光值
                    int gray = (int) ((float) r * 0.3 + (float) g * 0.59
                            + (float) b * 0.11);

                    //透明色或白色不做处理
                    if(a == 0){
                        System.out.println("a===" + a );
                    }else {
                        if(gray<=128){
                            return false;
                        }
                    }


                }

            }


            return true;
        }

}
