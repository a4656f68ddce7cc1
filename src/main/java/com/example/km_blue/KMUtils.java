/*
 * Image helpers for the print encoders. getThreshold picks a gray cut-off for a pixel array, and
 * binaryzation uses it to turn ARGB pixels into one bit character per pixel, with optional ordered
 * dithering through M3 and padding at the end of each row. getSeconds is a separate
 * date-difference helper.
 */
package com.example.km_blue;

import java.util.Date;

public class KMUtils {
	
	/**
	 * binaryzation reads this at index (h%8)*8 + w%8 and multiplies the entry by 4 before
	 * comparing gray with it.
	 */
	public static int M3[] = new int[]{
			0, 32, 8, 40, 2, 34, 10, 42,
			48, 16, 56, 24, 50, 18, 58, 26,
			12, 44, 4, 36, 14, 46, 6, 38,
			60, 28, 52, 20, 62, 30, 54, 22,
			3, 35, 11, 43, 1, 33, 9, 41,
			51, 19, 59, 27, 49, 17, 57, 25,
			15, 47, 7, 39, 13, 45, 5, 37,
			63, 31, 55, 23, 61, 29, 53, 21};
	public static long getSeconds(Date date1,Date date2){
		// Whole seconds from date1 to date2, truncated by long division; the result is negative
		// when date2 is earlier.
		long timeDif = (date2.getTime()-date1.getTime())/1000;
		return timeDif; //得到秒
	}
	
	public static String binaryzation(int width,int height,int[] pixels,int direction, String ditherState,int othercut,boolean isprint) {
		int threshold = getThreshold(pixels);
		
		String white = "0";
		String black = "1";
		
		if (!isprint) {
			white = "1";
			black = "0";
		}
		int c;
        int r;
     
		StringBuilder stringBuilder = new StringBuilder();
		for (int h = 0; h < height; h++) {
		    for (int w = 0; w < width; w++) {
		        // When direction is 1, index st is mirrored from the array end, which turns the
		        // image 180 degrees.
		        int st = ((h * width) + w);
		        // direction 为 1 时倒序读取像素（旋转 180 度）
		        int pixel = (direction==1)?(pixels[(width*height-1)-st]):pixels[st];
		                 //使用联立式对图像进行灰度化    
		       double c_temp = (float)((0x00ff0000 & pixel) >> 16)*0.3+(float)((0x0000ff00 & pixel) >> 8)*0.59+(float)(0x000000ff & pixel)*0.11;
		       c = (int) c_temp;
		       if (ditherState.equals("1")) {// 顺序抖动
		    	 r = (h%8*8+w%8 ) ;//x%8获余数
		    	 // Dithering compares gray with M3[r]*4 (0 to 252) and forces c to 0 or 255. For
		    	 // example, gray 100 at r 1 meets 128 and becomes black. The threshold test below
		    	 // then only separates those two values.
		    	 if(c < (M3[r]*4)) {
		    		 c = 0;
		    	 }else{
		    		 c = 255; //表示由黑变白
		    	 }	 
		       }

		        if (((pixel >> 24) & 0xff) < 80) {// 透明像素按白色处理
		        	stringBuilder.append(white);
				} else if (c > threshold) {// 大于阀值的显示白色 否则显示黑色
					stringBuilder.append(white);
				} else {
					stringBuilder.append(black);
				}

		    }
		    
			// othercut white bits close each row, so every row fills whole bytes.
			for (int j = 0; j < othercut; j++) {
				stringBuilder.append(white);
			}
		
		}
		
		return stringBuilder.toString();
	}
	
	

	/**
	 * Chooses the level i that maximises between-class variance: the count at or below i times the
	 * count above i, times the squared difference of their mean grays. Transparent pixels are
	 * counted by their RGB like any other pixel.
	 */
	public static int getThreshold(int[] pixels) {
		// 灰度数组，记录每个灰度值的像素个数
		int[] histogram = new int[256];
		// 获取每个像素点的灰度
		for (int pixel : pixels) {
			int g = (int) ((float) ((0x00ff0000 & pixel) >> 16) * 0.3
					+ (float) ((0x0000ff00 & pixel) >> 8) * 0.59
					+ (float) ((0x000000ff & pixel)) * 0.11);// 使用联立式对图像进行灰度化
			histogram[g]++;
		}

		int threshold = 128;
		double max_variance = 0.0f;
		// 对灰度数组进行遍历，找出方差最大的灰度值
		for (int i = 0; i < 256; i++) {
			// 低范围的灰度处理
			double background_grayscale_probability = 0.0f;
			double background_grayscale_sum = 0.0f;
			// 高范围的灰度处理
			double target_grayscale_probability = 0.0f;
			double target_grayscale_sum = 0.0f;
			for (int j = 0; j < 256; j++) {
				if (j <= i) {
					background_grayscale_probability += histogram[j];
					background_grayscale_sum += (j * histogram[j]);
				} else {

					target_grayscale_probability += histogram[j];
					target_grayscale_sum += (j * histogram[j]);
				}
			}
			// 计算灰度的平均数
			background_grayscale_sum /= background_grayscale_probability;
			target_grayscale_sum /= target_grayscale_probability;

			// 计算方差
			double variance = background_grayscale_probability
					* target_grayscale_probability
					* Math.pow(
							(background_grayscale_sum - target_grayscale_sum),
							2);
			variance = (float) variance;

			// 获取最大方差对应的灰度值
			if (variance > max_variance) {
				max_variance = variance;
				threshold = i;
			}

		}
		return threshold;
	}

}
