/*
 * Turns one page of base64-encoded label images into a printer command byte stream. toBytesWith
 * parses a JSON settings string and draws up to rows images side by side onto one wide bitmap. It
 * then picks a command dialect from the model setting and appends a header, the bitmap encoded by
 * imgToInstruct, cpcl_imgToInstruct, esc_imgToInstructAll, ZplBitmaptocmd or PPLBitmaptocmd, and a
 * print trailer. Each in-file encoder pads rows to whole bytes, thresholds pixels through
 * KMUtils.binaryzation and packs the bit string into bytes. byteMerger joins every piece, and
 * getAllArray can expand an image list into copy order before pages are requested.
 */
package com.example.km_blue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagesToPrintData {
	
	/**
	 * Returns the command bytes for page currentpage, or null when anything throws, because every
	 * exception is caught and printed. That includes a missing key, since getInt, getDouble and
	 * getString throw when a key is absent; only mode and dot are optional. images must hold
	 * JSONObject entries, each carrying one base64 image string.
	 */
	public static byte[] toBytesWith(String sett,ArrayList images,int currentpage) throws Exception {
		try {	
			JSONObject Setting = new JSONObject(sett);
			String model = Setting.getString("model").toUpperCase();// 获取打印机类型
			int mode = !Setting.has("mode")?0:Setting.getInt("mode");// 获取打印的模式
			int rows = Setting.getInt("rows");
			int maxgetNumber = Setting.getInt("getNumber");
			int copy = Setting.getInt("copy");// 打印份数
			// This is why the copy-repeating loops in the branches below only run for
			// single-column pages.
			copy = rows>1?1:copy;// 多列标签时只打印一份
			double rowsGap = Setting.getDouble("rowsGap");// 标签两个之间的间隔

			int previewWidth = Setting.getInt("previewWidth");
			int previewHeight = Setting.getInt("previewHeight");
			// 获取各项参数
			int dot = 8;
			if (Setting.has("dot")) {
				dot = Integer.parseInt(Setting.getString("dot")); // 每点所占的长宽
			}
			// Offsets are scaled by dot into pixels, e.g. horizontal 2 with dot 8 gives 16.
			int horizontal =  dot * Setting.getInt("horizontal"); // 水平偏移
			int vertical =  dot * Setting.getInt("vertical"); 	  // 上下偏移
	
			// previewWidth is divided by dot before the multiply, and rowsGap is added unscaled:
			// previewWidth 400, dot 8, rows 2 and rowsGap 2 give 50*2 + 1*2 = 102.
			int printWidth  = (int) (previewWidth / dot * rows + (rows-1)*rowsGap);//打印页面总宽度
			int printHeight = previewHeight / dot;
	
	
			byte[] currens = new byte[0];
			// The canvas is printWidth*dot pixels wide; with the numbers above that is 816, which
			// is exactly two 400-pixel images plus one 16-pixel gap.
			Bitmap bigbitmap = Bitmap.createBitmap(printWidth*dot,previewHeight,Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bigbitmap);
			int  oldint = 0;
			String paperType = Setting.getString("paperType").toUpperCase();//型号	
			int gap = Setting.getInt("gap");
			
			//每页更新打印
			for (int i = (currentpage*rows); i < (currentpage*rows)+rows; i++) {
				// The loop covers indices currentpage*rows through currentpage*rows + rows - 1,
				// e.g. page 2 with rows 3 reads images 6, 7 and 8. Indices past the list end are
				// skipped, so those columns stay blank.
				if(i<images.size()) {
					// If decoding fails, base64ToBufferedImage returns null, getWidth throws, and
					// the whole call returns null.
					Bitmap bitmap = base64ToBufferedImage(((JSONObject) images.get(i)).getString(""));
					// The x offset is (image width + rowsGap*dot) times the column index i%rows,
					// using the current image's width. Width 400 and a 16-pixel gap put column 1
					// at 416.
					oldint = (int) (bitmap.getWidth() + rowsGap*dot)*((i%rows));
					//读取该张图片
				   canvas.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), new Rect(oldint, 0,bitmap.getWidth()+oldint ,bitmap.getHeight()),null);
				   System.out.println(currentpage+"当前图片下标:"+i);
				}
			}
			if (model.equals("")) {
				// SIZE and the paper-type line take printWidth, printHeight and gap as
				// millimetres, and CLS clears the buffer before the BITMAP block and PRINT 1,copy.
				String cmd = String.format("SIZE %d mm,%d mm\r\nCLS\r\n%s %d mm,0 mm\r\nOFFSET 0 mm\r\nDIRECTION 0\r\nREFERENCE 0,0\r\n",
						printWidth,printHeight,	paperType, gap);
				currens = byteMerger(currens, cmd.getBytes(""));
				// mode is passed through unchanged, and imgToInstruct derives its bit polarity and
				// compression from it.
				currens = byteMerger(currens, imgToInstruct(horizontal, vertical, mode, 0, bigbitmap, "0"));
				currens = byteMerger(currens, String.format("PRINT 1,%d\r\n", copy).getBytes(""));
			} else if (model.equals("")) {
				String cmd = String.format("", previewHeight, copy, printWidth*dot);
				currens = byteMerger(currens, cmd.getBytes());
				// cpcl_imgToInstruct is always called with mode 0 here, so only its first header
				// form is produced.
				currens = byteMerger(currens, cpcl_imgToInstruct(horizontal, vertical, 0, 0, bigbitmap, "0"));
				currens = byteMerger(currens, "FORM\r\nPRINT\r\n".getBytes(""));
			} else if (model.equals("")) {
				currens = byteMerger(currens, esc_init()); // 重置打印机
				// Both ESC branches encode with raster mode 0 and no rotation.
				currens = byteMerger(currens, esc_imgToInstructAll(0, 0, bigbitmap, "0")); // 打印图片数据
				currens = byteMerger(currens, printAndefeed(4));
				if (Setting.has("")) {
					String option = Setting.getString("");
					if (option != null  && option.equals("1")) {
						currens = byteMerger(currens, new byte[] {});						
					}
				}

				// 需要打印几份
				if (copy > 1) {
					// Repeats the complete stream, reset included, copy times, e.g. copy 3 yields
					// three back-to-back copies.
					byte[] ccc = new byte[0];
					for (int i = 0; i < copy; i++) {
						ccc = byteMerger(ccc, currens);
					}
					currens = ccc;
				}

			} else if (model.equals("ESCDL")) {
				currens = byteMerger(currens, esc_init()); // 重置打印机
				currens = byteMerger(currens, hexStr2ByteArr(""));
				currens = byteMerger(currens, esc_imgToInstructAll(0, 0, bigbitmap, "0")); // 打印图片数据
				currens = byteMerger(currens, esc_print()); // 打印
				if (Setting.has("")) {
					String option = Setting.getString("");
					if (option != null  && option.equals("1")) {
						currens = byteMerger(currens, new byte[] {});
					}
				}

				// 需要打印几份
				if (copy > 1) {
					// Same whole-stream repetition as the branch above.
					byte[] ccc = new byte[0];
					for (int i = 0; i < copy; i++) {
						ccc = byteMerger(ccc, currens);
					}
					currens = ccc;
				}

			} else if (model.equals("")) {
				String string = String.format("", printWidth*dot,previewHeight);
				currens = byteMerger(currens,string.getBytes());
				// The pixel offsets, mode and composed bitmap go to ZplBitmaptocmd.addImage, which
				// builds its own byte format.
				currens = byteMerger(currens,ZplBitmaptocmd.addImage(horizontal, vertical, mode,bigbitmap));
				currens = byteMerger(currens,String.format("", copy).getBytes());
			} else if (model.equals("")) {

				// rotation stays 0, so PPLBitmaptocmd.addBitmap always gets an unrotated image.
				int rotation = 0;
				String string = String.format("", printWidth*dot,previewHeight);
				currens = byteMerger(currens,string.getBytes());

				currens = byteMerger(currens,
					PPLBitmaptocmd.addBitmap(horizontal, vertical, mode, rotation,bigbitmap,"0"));

				currens = byteMerger(currens,String.format("", copy).getBytes());

			}
			// A model that matches none of the branches returns the empty array, not null.
			return currens;
		} catch (Exception e) {
		System.out.println(e.toString());
			return null;
		}
	}
	
	/**
	 * Builds a BITMAP command: a header with x, y, bytes per row, height and mode, then the packed
	 * pixel bytes, then CRLF. Mode 4 writes black as 1 bits and is then sent as mode 3; every
	 * other mode writes white as 1 bits. In mode 3 the bytes are compressed by ZLibUtils and the
	 * header gains their compressed length.
	 */
	public static byte[] imgToInstruct(int x, int y, int mode,int direction,Bitmap bitmap,String ditherState) throws Exception {
	
		byte[] bit = "\r\n".getBytes("");// 图片数据后追加换行符

		int printWidth = bitmap.getWidth(); //获取到图片的真实宽度 防止输出拉伸
		int printHeight = bitmap.getHeight();

		int nOtherCut = 0;
		// Rows are padded to a whole byte: width 203 leaves 3 over, so 5 white bits are added and
		// scanLineLen is 208/8 = 26.
		if (printWidth % 8 == 0) {
			nOtherCut = 0;
		} else {
			nOtherCut = 8 - (printWidth % 8);
		}

		int scanLineLen = (printWidth + nOtherCut) / 8;
		int[] pixels = new int[printWidth * printHeight];
		bitmap.getPixels(pixels, 0, printWidth, 0, 0, printWidth, printHeight);

		int threshold = KMUtils.getThreshold(pixels);

		boolean isPrint = mode == 4 ? true : false; // 是否翻转黑白的开关

		// binaryzation gives one '0' or '1' per pixel plus the padding bits of each row, so the
		// length is a multiple of 8 and the loop below always reads full bytes.
		String binaryString = KMUtils.binaryzation(printWidth, printHeight, pixels, direction, ditherState, nOtherCut, isPrint);

		byte[] byteArray = new byte[binaryString.length() / 8];

		// 每 8 位二进制字符拼成一个字节
		for (int i = 0, bytepos = 0; i < binaryString.length();) {
			// Each byte is parsed as two 4-bit halves because Byte.parseByte rejects 8-bit
			// patterns above 127. For example, 10110001 gives 11 and 1, combined as (11 << 4) | 1
			// = 0xB1.
			String bin = binaryString.substring(i, i += 4);
			String bin2 = binaryString.substring(i, i += 4);
			byte b1 = Byte.parseByte(bin, 2);
			byte b2 = Byte.parseByte(bin2, 2);
			byteArray[bytepos++] = (byte) (b2 | (byte) (b1 << 4));
		}

		if (mode == 4)
			mode = 3; // 模式 4 按压缩模式 3 输出

		String heander = "";
		if (mode == 3) {// zlib 压缩
			byteArray = ZLibUtils.compress(byteArray);
			heander = String.format("BITMAP %d,%d,%d,%d,%s,%d,", x, y, scanLineLen, printHeight, mode, byteArray.length);
		} else {
			heander = String.format("BITMAP %d,%d,%d,%d,%s,", x, y, scanLineLen, printHeight, mode);
		}

		byte[] head = heander.getBytes("");
		byte[] ping = new byte[head.length + byteArray.length + bit.length];

		System.arraycopy(head, 0, ping, 0, head.length);
		System.arraycopy(byteArray, 0, ping, head.length, byteArray.length);
		System.arraycopy(bit, 0, ping, head.length + byteArray.length, bit.length);
		return ping;
	}

	/**
	 * Packs pixels exactly as imgToInstruct does, but always writes black as 1 bits. Modes 0, 1
	 * and 16 emit header, raw bytes and CRLF. Mode 3 emits the header, then the compressed length
	 * as decimal text and a comma, then the zlib bytes. Any other mode returns an empty array.
	 */
	public static byte[] cpcl_imgToInstruct(int x, int y, int mode, int direction,Bitmap bitmap,String ditherState) throws Exception {

		int printWidth = bitmap.getWidth();
		int printHeight = bitmap.getHeight();

		int nOtherCut = 0;
		if (printWidth % 8 == 0) {
			nOtherCut = 0;
		} else {
			nOtherCut = 8 - (printWidth % 8);
		}

		int scanLineLen = (printWidth + nOtherCut) / 8;

		int[] pixels = new int[printWidth * printHeight];
		bitmap.getPixels(pixels, 0, printWidth, 0, 0, printWidth, printHeight);

		boolean isPrint = true;
		String binaryString = KMUtils.binaryzation(printWidth, printHeight, pixels, direction,ditherState , nOtherCut, isPrint);

		System.out.println(binaryString);
		byte[] byteArray = new byte[binaryString.length() / 8];
		// 每 8 位二进制字符拼成一个字节
		for (int i = 0, bytepos = 0; i < binaryString.length();) {
			String bin = binaryString.substring(i, i += 4);
			String bin2 = binaryString.substring(i, i += 4);
			byte b1 = Byte.parseByte(bin, 2);
			byte b2 = Byte.parseByte(bin2, 2);
			byteArray[bytepos++] = (byte) (b2 | (byte) (b1 << 4));
		}

		byte[] dat = new byte[0];

		if (mode == 0) {
			String heander = String.format("", scanLineLen, printHeight, x, y);
			dat = byteMerger(dat, heander.getBytes(""));
			dat = byteMerger(dat, byteArray);
			dat = byteMerger(dat, "\r\n".getBytes(""));
		} else if (mode == 1) {
			String heander = String.format("", scanLineLen, printHeight, x, y);
			dat = byteMerger(dat, heander.getBytes(""));
			dat = byteMerger(dat, byteArray);
			dat = byteMerger(dat, "\r\n".getBytes(""));

		} else if (mode == 3) {// zlib 压缩
			String heander = String.format("", scanLineLen, printHeight, x, y);
			dat = byteMerger(dat, heander.getBytes(""));
			byte[] zlibByte = ZLibUtils.compress(byteArray);

			dat = byteMerger(dat, (zlibByte.length + ",").getBytes(""));
			dat = byteMerger(dat, zlibByte);
			dat = byteMerger(dat, "\r\n".getBytes(""));

		} else if (mode == 16) {
			String heander = String.format("", scanLineLen, printHeight, x, y);
			dat = byteMerger(dat, heander.getBytes(""));
			dat = byteMerger(dat, byteArray);
			dat = byteMerger(dat, "\r\n".getBytes(""));
			
		}

		return dat;
	}

	// base64 字符串转 Bitmap
	public static Bitmap base64ToBufferedImage(String base64) {
		// Decodes with NO_PADDING and returns null if decoding throws. BitmapFactory also returns
		// null for bytes it cannot read as an image.
		try {
			byte[] decode = Base64.decode(base64, Base64.NO_PADDING);
			Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
			return bitmap;
		} catch (Exception e) {
			return null;
		}

	}

	// 合并两个 byte[]
	public static byte[] byteMerger(byte[] first, byte[] second) {
		// Always allocates a new array of the combined length and leaves both inputs unchanged.
		// Building a stream by repeated merges therefore copies the growing prefix each time.
		byte[] all = new byte[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	// 按份数展开图片列表：currentPages 为 1 时整组重复，否则逐张重复
	public static ArrayList getAllArray(int currentPages, int rows, JSONArray datas) {

		ArrayList schemes = new ArrayList();

		try {
			// With datas [A, B] and rows 2, currentPages 1 yields A, B, A, B and any other value
			// yields A, A, B, B. If reading fails partway, the entries added so far are returned.
			if (currentPages == 1) {
				for (int j = 0;  j < rows;j++) {
					for (int i = 0; i < datas.length(); i++) {
						schemes.add(datas.get(i));
					}
				} 
			} else {
				
				for (int i = 0; i < datas.length(); i++) {
					for (int j = 0; j < rows; j++) {
						schemes.add(datas.get(i));
					}
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

		return schemes;
	}
	//esc
	  
	  public static byte[] esc_init() {// ESC @ 初始化打印机
			return new byte[] {0x1B,0x40};
		}
	/**
	 * Builds a GS v 0 raster image: bytes 0x1D 0x76 0x30, the mode byte, then width in bytes and
	 * height, each as a low byte followed by a high byte, then the packed pixels with black as 1
	 * bits.
	 */
	public static byte[] esc_imgToInstructAll(int mode, int direction,Bitmap bitmap,String ditherState) throws Exception {

		int printWidth = bitmap.getWidth();
		int printHeight = bitmap.getHeight();

		int nOtherCut = 0;

		if (printWidth % 8 == 0) {
			nOtherCut = 0;
		} else {
			nOtherCut = 8 - (printWidth % 8);
		}

		int scanLineLen = (printWidth + nOtherCut) / 8;
		int[] pixels = new int[printWidth * printHeight];
		bitmap.getPixels(pixels, 0, printWidth, 0, 0, printWidth, printHeight);

		boolean whiteisZero = true;
		String binaryString = KMUtils.binaryzation(printWidth, printHeight, pixels, direction, ditherState,nOtherCut, whiteisZero);

		byte[] byteArray = new byte[binaryString.length() / 8];

		// 每 8 位二进制字符拼成一个字节
		for (int i = 0, bytepos = 0; i < binaryString.length();) {
			String bin = binaryString.substring(i, i += 4);
			String bin2 = binaryString.substring(i, i += 4);
			byte b1 = Byte.parseByte(bin, 2);
			byte b2 = Byte.parseByte(bin2, 2);
			byteArray[bytepos++] = (byte) (b2 | (byte) (b1 << 4));
		}

		// Width 384 gives scanLineLen 48, sent as 48, 0; height 300 is sent as 44, 1 since 300 =
		// 1*256 + 44. The plain byte cast keeps only the low 8 bits of the width.
		byte[] heander = new byte[] { 0x1D, 0x76, 0x30, (byte) mode, (byte) scanLineLen, (byte) (scanLineLen / 256),(byte) (printHeight % 256), (byte) (printHeight / 256) };

		return byteMerger(heander, byteArray);
	}
	/**
	 * Strips spaces and newlines, then reads each pair of hex digits as one byte, e.g. "1B 40"
	 * becomes 0x1B, 0x40. An odd digit count makes the last pair run past the end and throw, and a
	 * non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexStr2ByteArr(String strIn) {
		String hexStr = strIn.replaceAll(" ", "").replaceAll("\n", ""); // 去掉空格、换行
		byte[] arrB = hexStr.getBytes();// hex string to byte[]
		int iLen = arrB.length;
		System.out.println("");
		byte[] arrOut = new byte[iLen / 2];// 每两个字符描述一个字节
		System.out.println("");
		for (int i = 0; i < iLen; i = i + 2) {
			String strTmp = new String(arrB, i, 2);
			// Values 128 to 255 keep their bit pattern and become negative bytes.
			arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
		}
		return arrOut;
	}

		/**
		 * @param line 重复次数
		 * @return 指令结果
		 */
		public static byte[] printAndefeed(int line) {
			byte[] strs = new byte[0];
			for (int i = 0; i < line; i++) {
				strs =byteMerger(strs, new byte[] {});
			}
			return strs;
		}
	/**
	 * A single 0x0C byte, appended after the image in the ESCDL branch.
	 */
	public static byte[] esc_print() {
		return new byte[] {0x0C};
	}
}
