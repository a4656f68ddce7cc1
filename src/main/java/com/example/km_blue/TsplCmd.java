/*
 * Turns a JSON print request into one byte array of printer commands. The request holds a "conf"
 * object with model, direction, dot scale, canvas, gap, bline and copy, and a "job" array of
 * drawing items. toBytesWith parses the request and picks a command-language branch from the
 * upper-cased model. For each item it decodes a Base64 bitmap or reads text, barcode or shape
 * fields, mirrors coordinates when direction is 1, clamps them to zero, and appends the encoder's
 * output through byteMerger. The image encoders share one pipeline: read the pixels, binarize them
 * through KMUtils into a padded '0'/'1' string, pack each 8 characters into a byte, and prefix a
 * TSPL, CPCL-style or ESC/POS raster header.
 */
package com.example.km_blue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.example.km_blue.json2bean.JsonsRootBean;

import org.json.JSONArray;
import org.json.JSONObject;

public class TsplCmd {

	/**
	 * Yields "11111" when conf direction parses to 1 and "0000" otherwise. A direction that is not
	 * integer text throws NumberFormatException.
	 */
	public static String toBytesWith1(JsonsRootBean jsonsRootBeanJava) {
		if(Integer.parseInt(jsonsRootBeanJava.getConf().getDirection())==1) {
			return "11111";
		}
		return "0000";
	}
	/**
	 * Stores the string "[]" under "job" and keeps every other key. toBytesWith reads "job"
	 * through getString and re-parses it, so this form comes back as an empty job list.
	 */
	public static String deleteJobWith(String jsonData) throws Exception {
		JSONObject json = new JSONObject(jsonData);
		json.put("job", "[]");
		return json.toString();
	}

	/**
	 * "conf" and "job" are read with getString and parsed again, so each may arrive as nested JSON
	 * or as JSON text. The first branch whose model test matches builds its output and returns.
	 * Any model that no test catches falls through to the TSPL path at the end.
	 */
	public static byte[] toBytesWith(String jsonData) throws Exception {

		JSONObject json = new JSONObject(jsonData);
		String conf = json.getString("conf");
		JSONObject confJson = new JSONObject(conf);
		//打印机型号
		String model = confJson.getString("model").toUpperCase();
		//打印方向
		int direction = confJson.getInt("direction");
		// Dots per millimetre, used to turn canvas millimetres into dots. For example, a canvas of
		// "40mm,30mm" at the default 8 gives 320 x 240 dots. "dot" is read as a string, so it must
		// be integer text.
		int scale = 8;
		if(confJson.has("dot")) {
			scale = Integer.parseInt(confJson.getString("dot"));
		}
		//任务
		String job = json.getString("job");
		JSONArray jobs = new JSONArray(job);
		byte[] ret = null;

		// This branch builds a CPCL-style page: a header built from canvas height in dots, copy
		// count and canvas width in dots, then one SETMAG and text line per TEXT item, image
		// blocks, and FORM/PRINT at the end.
		if(model.equals("")) {
			//画布大小、宽*高
			String canvas = confJson.getString("canvas");
			// Removing "mm" and spaces turns "40 mm, 30 mm" into "40,30". After the split, index 0
			// holds the width and index 1 the height.
			canvas = canvas.replaceAll("mm", "").replaceAll(" ", "");
			String[] canvasa = canvas.split(",");
			// With anything other than exactly two canvas parts, ret is still null, so the caller
			// receives null.
			if(canvasa.length!=2)return ret;
			ret = String.format("",Integer.parseInt(canvasa[1])*scale, confJson.getInt("copy"),Integer.parseInt(canvasa[0])*scale).getBytes();
			for(int i = 0;i<jobs.length();i++) {
				JSONObject item = jobs.getJSONObject(i);
				String type = item.getString("type").toUpperCase();
				// An item whose color is "color" gets an opening marker before it is drawn and
				// "COLOR END" after it.
				if(item.has("color")) {
					if(item.getString("color").equals("color")) {
						String clolr = "";
						ret = byteMerger(ret, clolr.getBytes());
					}
				}
				if(type.equals("BITMAP")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					// An exception here, such as a null bitmap from bad Base64 or a non-numeric
					// mode, drops only this image. The loop goes on with the next item.
					try {
						int x = item.getInt("");
						int y = item.getInt("");
						String quiver = "";
						if(item.has("quiver")) {
							quiver = item.getString("quiver");
						}
						// Direction 1 turns the label 180 degrees by measuring from the far
						// corner. For example, a 320-dot-wide canvas, x = 20 and an image 100 wide
						// give x = 320 - 20 - 100 = 200.
						if(direction==1) {
							x = Integer.parseInt(canvasa[0])*scale-x-image.getWidth();
							y = Integer.parseInt(canvasa[1])*scale-y-image.getHeight();
						}
						// An image larger than the remaining space would get a negative origin, so
						// it is pinned to the edge instead.
						if(x<0) {x=0;}
						if(y<0) {y=0;}
						ret = byteMerger(ret, cpcl_imgToInstruct(x,y,Integer.parseInt(item.getString("mode")),direction,image,quiver));
					}catch(Exception e) {
					}
				}
				// The image is scaled to the item's width and height before placement, and the
				// mirroring uses the scaled size. The decode and scale run outside the try, so a
				// failure there leaves toBytesWith with an exception.
				if(type.equals("BITMAPSCALE")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					Bitmap image2 = PdftoImage.scaleImage(image,item.getInt("width"),item.getInt("height"));
					int x = item.getInt("");
					int y = item.getInt("");
					String quiver = "";
					if(item.has("quiver")) {
						quiver = item.getString("quiver");
					}

					if(direction==1) {
						x = Integer.parseInt(canvasa[0])*scale-x-image2.getWidth();
						y = Integer.parseInt(canvasa[1])*scale-y-image2.getHeight();
					}

					if(x<0) {x=0;}
					if(y<0) {y=0;}


					try {
						ret = byteMerger(ret, cpcl_imgToInstruct(x,y,Integer.parseInt(item.getString("mode")),direction,image2,quiver));
					}catch(Exception e) {
					}

				}
				// Font sizes map to a font and a magnification. Below 28 the font is "1" at 1x.
				// From 36 up the font is "1" at font/22, capped at 3, so 50 gives 2 and 80 gives
				// 3. Sizes 28 to 35 use font "4" at 1x.
				if(type.equals("TEXT")) {
					int font = Integer.parseInt(item.getString("font"));
					String fon = "1";
					int magx = 1; int magy = 1;
					if(font<28) {
						fon = "1";	magx = 1; magy = 1;
					}else if(font>=36) {
						fon = "1";	magx = font/22; magy = font/22;
					}else {
						fon = "4";	magx = 1; magy = 1;
					}
					if(magx>=3) {magx = 3;}
					if(magy>=3) {magy = 3;}
					int x = item.getInt("");
					int y = item.getInt("");
					String rotation = "";
					// Only the anchor point is mirrored here; no text extent is subtracted, and
					// rotation stays empty.
					if(direction==1) {

						x = Integer.parseInt(canvasa[0])*scale-x;
						y = Integer.parseInt(canvasa[1])*scale-y;

					}
					if(x<0) {x=0;}
					if(y<0) {y=0;}
					// SETMAG is sent before every text line, so each item's magnification applies
					// only to that item.
					ret = byteMerger(ret,cpcl_setmag(magx, magy));
					ret = byteMerger(ret, cpcl_text(rotation, fon, "0", x, y, item.getString("data")));

				}

				// Closes the colour section opened at the top of the loop for items marked color
				// "color".
				if(item.has("color")) {
					if(item.getString("color").equals("color")) {
						String clolr = "COLOR END\r\n";
						ret = byteMerger(ret, clolr.getBytes());
					}
				}

			}
			// FORM and PRINT end the page. Copies come from the count put into the header, not
			// from repeating bytes.
			ret = byteMerger(ret,"FORM\r\nPRINT\r\n".getBytes());
			return ret;
		}
		// This branch builds an ESC/POS raster job. Mode 9 sends the whole image as one GS v 0
		// block with raster mode 0. Other modes send it in 80-row bands with the item's mode.
		if(model.equals("")) {
			ret = esc_init();
			for(int i = 0;i<jobs.length();i++) {
				JSONObject item = jobs.getJSONObject(i);
				int mode = Integer.parseInt(item.getString("mode"));
				String quiver = "";
				if(item.has("quiver")) {
					quiver = item.getString("quiver");
				}
				String type = item.getString("type").toUpperCase();
				if(type.equals("BITMAP")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					try {
						if(mode==9) {
							ret = byteMerger(ret, esc_imgToInstructAll(0,direction,image, quiver));
						}else {
							ret = byteMerger(ret, esc_imgToInstruct(mode,direction,image, quiver));
						}
					}catch(Exception e) {
						// continue here only skips the checks that follow for the same item,
						// because the loop body does nothing after them.
						continue;
					}
				}

				if(type.equals("BITMAPSCALE")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					Bitmap image2 = PdftoImage.scaleImage(image,item.getInt("width"),item.getInt("height"));
					try {
						if(mode==9) {
							ret = byteMerger(ret, esc_imgToInstructAll(0,direction,image2, quiver));
						}else {
							ret = byteMerger(ret, esc_imgToInstruct(mode,direction,image2, quiver));
						}
					}catch(Exception e) {
						continue;
					}
				}

			}
			ret = byteMerger(ret,printAndefeed(4));
			if(confJson.has("")) {
				String cutting = confJson.getString("");
				if(cutting!=null) {
					if(cutting.equals("1")) {
						ret = byteMerger(ret, new byte[]{});
					}				
				}
			}

			// Copies are made by repeating the whole buffer, initialisation included. Copy 3 of a
			// 1,000-byte job gives 3,000 bytes, and copy 0 or less gives an empty array.
			byte[] cpys = new byte[0];
			for(int c = 0;c<confJson.getInt("copy");c++) {
				cpys = byteMerger(cpys, ret);
			}
			ret = cpys;
			cpys = null;
			return ret;
		}
		// This branch encodes images with ZplBitmaptocmd.addImage. Only BITMAP items produce
		// output; every other type adds nothing. The copy count goes into the trailer appended
		// after the loop.
		if(model.equals("")) {
			//画布大小、宽*高
			String canvas = confJson.getString("canvas");
			canvas = canvas.replaceAll("mm", "").replaceAll(" ", "");
			String[] canvasa = canvas.split(",");
			if(canvasa.length!=2)return ret;
			ret = String.format("",Integer.parseInt(canvasa[0])*scale, Integer.parseInt(canvasa[1])*scale).getBytes();
			for(int i = 0;i<jobs.length();i++) {
				JSONObject item = jobs.getJSONObject(i);
				String type = item.getString("type").toUpperCase();
				if(item.has("color")) {
					if(item.getString("color").equals("color")) {
						String clolr = "";
						ret = byteMerger(ret, clolr.getBytes());
					}					
				}

				if(type.equals("BITMAP")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					int x = 0;
					int y = 0;
					try {
						x = item.getInt("");
						y = item.getInt("");
						String quiver = "";
						if(item.has("quiver")) {
							quiver = item.getString("quiver");
						}

						if(direction==1) {
							x = Integer.parseInt(canvasa[0])*scale-x-image.getWidth();
							y = Integer.parseInt(canvasa[1])*scale-y-image.getHeight();
						}
						if(x<0) {x=0;}
						if(y<0) {y=0;}
						ret = byteMerger(ret, ZplBitmaptocmd.addImage(x,y,Integer.parseInt(item.getString("mode")),image));
					}catch(Exception e) {
						continue;
					}
				}

			}
			ret = byteMerger(ret,String.format("",confJson.getInt("copy")).getBytes());
			return ret;
		}
		// This branch uses PPLBitmaptocmd. Here the variable y carries the horizontal axis: it is
		// mirrored against the canvas width and the image width, and it is passed to addBitmap
		// before x.
		if(model.equals("")) {
			//画布大小、宽*高
			String canvas = confJson.getString("canvas");
			canvas = canvas.replaceAll("mm", "").replaceAll(" ", "");
			String[] canvasa = canvas.split(",");
			if(canvasa.length!=2)return ret;
			ret = String.format("",Integer.parseInt(canvasa[0])*scale, Integer.parseInt(canvasa[1])*scale).getBytes();
			for(int i = 0;i<jobs.length();i++) {
				JSONObject item = jobs.getJSONObject(i);
				String type = item.getString("type").toUpperCase();

				if(item.has("color")) {
					if(item.getString("color").equals("color")) {
						String clolr = "";
						ret = byteMerger(ret, clolr.getBytes());
					}					
				}

				if(type.equals("BITMAP")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					int x = 0;
					int y = 0;
					try {
							y = item.getInt("");
							x = item.getInt("");
							String quiver = "";
							if(item.has("quiver")) {
								quiver = item.getString("quiver");
							}
							if(direction==1) {
								y = Integer.parseInt(canvasa[0])*scale-y-image.getWidth();
								x = Integer.parseInt(canvasa[1])*scale-x-image.getHeight();
							}
							if(y<0) {y=0;}
							if(x<0) {x=0;}
							ret = byteMerger(ret, PPLBitmaptocmd.addBitmap(y, x,Integer.parseInt(item.getString("mode")), direction,image,quiver));
					}catch(Exception e) {
					}
				}

			}
			ret = byteMerger(ret,String.format("",confJson.getInt("copy")).getBytes());
			return ret;
		}
		// Same band and full-image handling as the ESC raster branch above. Each copy here ends
		// with a form feed from esc_print, and extra bytes follow the initialisation.
		if(model.equals("ESCDL")) {
			ret = esc_init();
			ret = byteMerger(ret, hexStr2ByteArr(""));
			for(int i = 0;i<jobs.length();i++) {
				JSONObject item = jobs.getJSONObject(i);
				int mode = Integer.parseInt(item.getString("mode"));
				String quiver = "";
				if(item.has("quiver")) {
					quiver = item.getString("quiver");
				}
				String type = item.getString("type").toUpperCase();
				if(type.equals("BITMAP")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));

					try {
						if(mode==9) {
							ret = byteMerger(ret, esc_imgToInstructAll(0,direction,image, quiver));
						}else {
							ret = byteMerger(ret, esc_imgToInstruct(mode,direction,image, quiver));
						}
					}catch(Exception e) {
						continue;
					}
				}
				if(type.equals("BITMAPSCALE")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					Bitmap image2 = PdftoImage.scaleImage(image,item.getInt("width"),item.getInt("height"));
					try {
						if(mode==9) {
							ret = byteMerger(ret, esc_imgToInstructAll(0,direction,image2, quiver));
						}else {
							ret = byteMerger(ret, esc_imgToInstruct(mode,direction,image2, quiver));
						}
					}catch(Exception e) {
						continue;
					}
				}
			}
			ret = byteMerger(ret,esc_print());
			byte[] cpys = new byte[0];
			for(int c = 0;c<confJson.getInt("copy");c++) {
				cpys = byteMerger(cpys, ret);
			}
			ret = cpys;
			cpys = null;
			return ret;
		}
		// This branch builds RFID data. Each image is encoded through ImageTorfidData.esc_rfidata,
		// with no printer initialisation first.
		if(model.equals("ESCRFID")) {
			ret = new byte[0];
			for(int i = 0;i<jobs.length();i++) {
				JSONObject item = jobs.getJSONObject(i);
				int mode = Integer.parseInt(item.getString("mode"));
				String quiver = "";
				if(item.has("quiver")) {
					quiver = item.getString("quiver");
				}
				String type = item.getString("type").toUpperCase();
				if(type.equals("BITMAP")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					try {						
						ret = byteMerger(ret,ImageTorfidData.esc_rfidata(direction,image, quiver));
					}catch(Exception e) {
						continue;
					}
				}

				if(type.equals("BITMAPSCALE")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					Bitmap image2 = PdftoImage.scaleImage(image,item.getInt("width"),item.getInt("height"));
					try {						
						ret = byteMerger(ret,ImageTorfidData.esc_rfidata(direction,image2, quiver));
					}catch(Exception e) {
						continue;
					}
				}
			}
			// A trailer is added once to the per-copy block, and the block is then repeated copy
			// times between a fixed prefix and a fixed suffix.
			byte[] rfids = byteMerger(ret, hexStr2ByteArr(""));
			byte[] cpys = hexStr2ByteArr("");
			for(int c = 0;c<confJson.getInt("copy");c++) {
				cpys = byteMerger(cpys, rfids);
			}
			ret = byteMerger(cpys, hexStr2ByteArr(""));
			return ret;
		}
		// Resets the shared static image counter in TsplBitmapToBytes so each call's numbering
		// starts at zero. The field is static, so every call shares it.
		if(model.equals("DLRLE")) {

			TsplBitmapToBytes.imageNumber = 0x00;
			// The label header (size, optional GAP and BLINE, DIRECTION, REFERENCE) comes from
			// getHeader, and a fixed byte block is placed before it.
			ret = getHeader(confJson);
			ret = byteMerger(HexUtils.hexStr2ByteArr(""), ret);
			String canvas = confJson.getString("canvas");
			canvas = canvas.replaceAll("mm", "").replaceAll(" ", "");
			// Unlike the branches above, the two-part canvas is not checked here. canvasa[1] is
			// read only when direction is 1.
			String[] canvasa = canvas.split(",");
			for(int i = 0;i<jobs.length();i++) {
				JSONObject item = jobs.getJSONObject(i);
				String type = item.getString("type").toUpperCase();
				if(type.equals("BITMAP")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					int x = item.getInt("");
					int y = item.getInt("");
					String quiver = "";
					if(item.has("quiver")) {
						quiver = item.getString("quiver");
					}
					if(direction==1) {
						x = Integer.parseInt(canvasa[0])*scale-x-image.getWidth();
						y = Integer.parseInt(canvasa[1])*scale-y-image.getHeight();
					}
					if(x<0) {x=0;}
					if(y<0) {y=0;}
					try {
						// The item index i is passed along with the coordinates, so each image's
						// encoding gets its position in the job list.
						ret = byteMerger(ret,TsplBitmapToBytes.DLRLEimgToInstructCuts(x, y,i, direction,image,quiver));
					}catch(Exception e) {
						continue;
					}
				}				
				if(type.equals("BITMAPSCALE")) {
					Bitmap image = base64ToBufferedImage(item.getString("data"));
					Bitmap image2 = PdftoImage.scaleImage(image,item.getInt("width"),item.getInt("height"));
					int x = item.getInt("");
					int y = item.getInt("");
					String quiver = "";
					if(item.has("quiver")) {
						quiver = item.getString("quiver");
					}

					if(direction==1) {
						x = Integer.parseInt(canvasa[0])*scale-x-image2.getWidth();
						y = Integer.parseInt(canvasa[1])*scale-y-image2.getHeight();
					}

					if(x<0) {x=0;}
					if(y<0) {y=0;}

					try {
						ret = byteMerger(ret,TsplBitmapToBytes.DLRLEimgToInstructCuts(x, y,i, direction,image2,quiver));
					}catch(Exception e) {
						continue;
					}
				}
			}
			try {
				// TSPL "PRINT m,n" prints m label sets of n copies each, so copy 3 gives "PRINT
				// 1,3". If building this line throws, the label is returned without a PRINT
				// command.
				String print = String.format("PRINT 1,%s\r\n",String.valueOf(confJson.getInt("copy")));
				ret = byteMerger(ret, print.getBytes(""));
			}catch(Exception e) {}
			return ret;
		}


		// The default TSPL path handles BITMAP, BITMAPSCALE, BARCODE, QRCODE, BAR, TEXT, BOX,
		// ELLIPSE and CIRCLE; other types add nothing. Only images and text are mirrored for
		// direction 1; barcodes and shapes use their coordinates as given.
		ret = getHeader(confJson);
		String canvas = confJson.getString("canvas");
		canvas = canvas.replaceAll("mm", "").replaceAll(" ", "");
		String[] canvasa = canvas.split(",");
		for(int i = 0;i<jobs.length();i++) {
			JSONObject item = jobs.getJSONObject(i);
			String type = item.getString("type").toUpperCase();
			
			if(item.has("color")) {
				if(item.getString("color").equals("color")) {
					String clolr = "";
					ret = byteMerger(ret, clolr.getBytes());
				}				
			}

			if(type.equals("BITMAP")) {
				Bitmap image = base64ToBufferedImage(item.getString("data"));
				int x = item.getInt("");
				int y = item.getInt("");
				String quiver = "";
				if(item.has("quiver")) {
					quiver = item.getString("quiver");
				}
				if(direction==1) {
					x = Integer.parseInt(canvasa[0])*scale-x-image.getWidth();
					y = Integer.parseInt(canvasa[1])*scale-y-image.getHeight();
				}
				if(x<0) {x=0;}
				if(y<0) {y=0;}
				try {
					ret = byteMerger(ret, imgToInstruct(x, y,Integer.parseInt(item.getString("mode")), direction,image,quiver));
				}catch(Exception e) {
				}
			}
			if(type.equals("BITMAPSCALE")) {
				Bitmap image = base64ToBufferedImage(item.getString("data"));
				Bitmap image2 = PdftoImage.scaleImage(image,item.getInt("width"),item.getInt("height"));
				int x = item.getInt("");
				int y = item.getInt("");
				String quiver = "";
				if(item.has("quiver")) {
					quiver = item.getString("quiver");
				}

				if(direction==1) {
					x = Integer.parseInt(canvasa[0])*scale-x-image2.getWidth();
					y = Integer.parseInt(canvasa[1])*scale-y-image2.getHeight();
				}

				if(x<0) {x=0;}
				if(y<0) {y=0;}

				try {
					ret = byteMerger(ret, imgToInstruct(x, y,Integer.parseInt(item.getString("mode")), direction,image2,quiver));
				}catch(Exception e) {
				}

			}
			// The barcode, QR, bar and shape calls sit outside any try, so a missing or
			// non-numeric field throws out of toBytesWith instead of skipping the item.
			if(type.equals("BARCODE")) {
				ret = byteMerger(ret, TsplCreater.crtiBarcode(item.getInt(""),
						item.getInt(""),
						item.getString("ctype"), 
						item.getInt("height"),
						item.getInt("readable"),
						item.getInt("rotation"),
						item.getInt("narrow"),
						item.getInt("width"),
						item.getInt("alignment"),
						item.getString("data")));
			}
			if(type.equals("QRCODE")) {
				ret = byteMerger(ret, TsplCreater.crtiQRCode(item.getInt(""),
						item.getInt(""),
						item.getString("ecclev"), 
						item.getInt("width"),
						item.getString("mode"),
						item.getInt("rotation"),
						item.getString("model"),
						item.getString("mask"),
						item.getString("data")));
			}
			if(type.equals("BAR")) {
				ret = byteMerger(ret, TsplCreater.crtiBar(item.getInt(""),
						item.getInt(""),
						item.getInt("width"),
						item.getInt("height")));
			}
			// Sizes from 32 up scale by font/16 with no cap, so 48 gives 3 and 64 gives 4. Sizes
			// below 32 use 1x.
			if(type.equals("TEXT")) {
				int font = Integer.parseInt(item.getString("font"));
				String fon = "";
				int x1 = 1; int y1 = 1;
				if(font<20) {
					fon = "";	x1 = 1; y1 = 1;
				}else if(font>=32) {
					fon = "";	x1 = font/16; y1 = font/16;
				}else {
					fon = "";	x1 = 1; y1 = 1;
				}
				int x = item.getInt("");
				int y = item.getInt("");
				int rotation = item.getInt("rotation");
				// For direction 1 the item's own rotation is replaced by 180, and the anchor is
				// mirrored against the canvas without subtracting any text size.
				if(direction==1) {
					x = Integer.parseInt(canvasa[0])*scale-x;
					y = Integer.parseInt(canvasa[1])*scale-y;
					rotation = 180;
				}
				if(x<0) {x=0;}
				if(y<0) {y=0;}
				ret = byteMerger(ret, TsplCreater.crtiText(x,y,
						fon,
						rotation,
						x1,
						y1,
						item.getString("data")));
			}
			if(type.equals("BOX")) {
				ret = byteMerger(ret, TsplCreater.crtiBox(item.getInt(""),
						item.getInt(""),
						item.getInt("x_end"),
						item.getInt("y_end"),
						item.getInt("thickness"),
						item.getInt("radius")));
			}
			if(type.equals("ELLIPSE")) {
				ret = byteMerger(ret, TsplCreater.crtiEllipse(item.getInt(""),
						item.getInt(""),
						item.getInt("width"),
						item.getInt("height"),
						item.getInt("thickness")));
			}
			if(type.equals("CIRCLE")) {
				ret = byteMerger(ret, TsplCreater.crtiCircle(item.getInt(""),
						item.getInt(""),
						item.getInt("diameter"),
						item.getInt("thickness")));
			}
			if(item.has("color")) {
				if(item.getString("color").equals("color")) {
					String clolr = "COLOR END\r\n";
					ret = byteMerger(ret, clolr.getBytes());
				}				
			}
		}
		try {
			String print = String.format("PRINT 1,%s\r\n",String.valueOf(confJson.getInt("copy")));
			ret = byteMerger(ret, print.getBytes(""));
		}catch(Exception e) {}
		return ret;
	}

	/**
	 * Produces "SETMAG w h" ending in CRLF.
	 */
	public static byte[] cpcl_setmag(int width,int height) {
		String printBytes = "SETMAG "+width+" "+height+"\r\n";
		return hexgetBytes(printBytes);
	}

	/**
	 * Joins rotation, font, magnification, x, y and the text with single spaces and ends the line
	 * with CRLF.
	 */
	public static byte[] cpcl_text(String rotation,String font,String xmagnification,int x,int y,String data) {
		String printBytes = ""+rotation+" "+font+" "+xmagnification+" "+x+" "+y+" "+data+"\r\n";
		return hexgetBytes(printBytes);
	}


	/**
	 * The array is pre-sized to the character count. If encoding throws, that all-zero array of
	 * the same length is returned instead.
	 */
	public static byte[] hexgetBytes(String data) {		
		byte[] textBytes = new byte[data.length()];

		try {
			textBytes = data.getBytes("");
		} catch (Exception e) {}
		return textBytes;
	}

	/**
	 * Returns null when decoding throws. BitmapFactory.decodeByteArray also returns null for bytes
	 * it cannot decode as an image, so callers get null in both cases, and their later getWidth
	 * call then throws.
	 */
	public static Bitmap base64ToBufferedImage(String base64String) {
		try {
			byte[] bytes = Base64.decode(base64String, Base64.NO_PADDING);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the label size line from the canvas, then adds optional "GAP g mm, 0 mm" and "BLINE b
	 * mm, 0 mm" lines. DIRECTION is fixed at 0 because callers mirror coordinates themselves. Any
	 * exception makes this return null.
	 */
	public static byte[] getHeader(JSONObject confJson) {
		try {
			String sizeLabel = String.format("",confJson.getString("canvas"));
			if(confJson.has("gap")) {
				sizeLabel = String.format("%sGAP %s mm, 0 mm\r\n", sizeLabel, confJson.getString("gap"));
			}
			String backline;
			if(confJson.has("bline")) {
				backline = String.format("%sBLINE %s mm, 0 mm\r\n", sizeLabel, confJson.getString("bline"));
			}else {
				backline = sizeLabel;
			}
			String direct = String.format("%sDIRECTION 0\nREFERENCE 0,0\n", backline);
			return direct.getBytes("");
		}catch (Exception e)
		{
			e.getStackTrace();
		}
		return null;
	}

	//使用原始图片
	static public byte[] imgToInstruct(int x,int y,int mode,int direction,Bitmap image,String quiver) throws Exception {
		// Builds "BITMAP x,y,widthBytes,height,mode," followed by the packed pixels and a trailing
		// CRLF. A row is padded to whole bytes: a width of 203 gives padding 5 and 26 bytes per
		// row.
		byte[]  ret = "\r\n".getBytes("");
		int width = image.getWidth();
		int height = image.getHeight();
		//每行补齐到8的倍数所需的像素数
		int padding = (width % 8 == 0) ? 0 : 8 - width % 8;

		//一行像素需要多少字节来保存
		int lineByteSize = (width + padding) / 8;		//打印头一个点宽度一个字节来表示（8个二进制点）

		int[] imgbit = new int[width * height];
		image.getPixels(imgbit, 0, width, 0, 0, width, height);
		//算法计算阈值
		KMUtils.getThreshold(imgbit);
		// Mode 4 turns on the flag passed to binarization and is then sent to the printer as mode
		// 3.
		boolean zhendong =false;
		if(mode==4) {
			zhendong =true;
		}
		//二值化
		String codeIng = KMUtils.binaryzation(width, height, imgbit,direction,quiver,padding,zhendong);		//每八个二进制点转成一个字节（8个像素点）
		// Each 8-character chunk is parsed as two 4-bit halves, so "10110010" becomes 11 and 2,
		// then 0xB2. Parsing nibbles keeps Byte.parseByte within range, where a full 8-bit value
		// above 127 would throw. The string must hold only '0' and '1' and have a length that is a
		// multiple of 8.
		byte[] bytes = new byte[codeIng.length() / 8];
		for (int i = 0; i < codeIng.length(); i += 8) {
			String str2 = codeIng.substring(i, i + 4);
			String strc2 = codeIng.substring(i+4, i + 8);
			byte convert2 = Byte.parseByte(str2, 2);
			byte convertc2 = Byte.parseByte(strc2, 2);
			byte calcc2 = (byte) (convertc2|(byte)(convert2<<4));
			bytes[i / 8] = calcc2;
		}
		if(mode==4) {
			mode=3;
		}
		String blanks;
		// Mode 3 zlib-compresses the pixel bytes and adds their compressed length as a sixth
		// header field, so the printer knows how many bytes follow.
		if(mode==3) {
			bytes = ZLibUtils.compress(bytes);
			blanks = String.format("BITMAP %d,%d,%d,%d,%s,%d,",x,y,lineByteSize,height,mode,bytes.length);
		}else {
			blanks = String.format("BITMAP %d,%d,%d,%d,%s,",x,y,lineByteSize,height,mode);
		}	

		byte[] del =  blanks.getBytes("");
		// The output is laid out as header, then pixel data, then CRLF.
		byte[] puls = new byte[del.length+bytes.length+ret.length];
		System.arraycopy(del, 0, puls, 0, del.length);
		System.arraycopy(bytes, 0, puls, del.length, bytes.length);
		System.arraycopy(ret, 0, puls, del.length + bytes.length, ret.length);
		return puls;
	}


	//使用原始图片
	static public byte[] cpcl_imgToInstruct(int x,int y,int mode,int direction,Bitmap image,String quiver) throws Exception {
		// Binarization here always uses the flag set to true. Modes 0, 1 and 16 send raw packed
		// rows. Mode 3 sends the compressed length, a comma, then the zlib data. Any other mode
		// returns an empty array.
		byte[] cpcls = new byte[0];
		int width = image.getWidth();
		int height = image.getHeight();
		//每行补齐到8的倍数所需的像素数
		int padding = (width % 8 == 0) ? 0 : 8 - width % 8;

		//一行像素需要多少字节来保存
		int lineByteSize = (width + padding) / 8;		//打印头一个点宽度一个字节来表示（8个二进制点）

		int[] imgbit = new int[width * height];
		image.getPixels(imgbit, 0, width, 0, 0, width, height);
		boolean zhendong =true;		
		//二值化
		String codeIng = KMUtils.binaryzation(width, height, imgbit,direction,quiver,padding,zhendong);		//每八个二进制点转成一个字节（8个像素点）
		System.out.println(codeIng);
		byte[] bytes = new byte[codeIng.length() / 8];
		for (int i = 0; i < codeIng.length(); i += 8) {
			String str2 = codeIng.substring(i, i + 4);
			String strc2 = codeIng.substring(i+4, i + 8);
			byte convert2 = Byte.parseByte(str2, 2);
			byte convertc2 = Byte.parseByte(strc2, 2);
			byte calcc2 = (byte) (convertc2|(byte)(convert2<<4));
			bytes[i / 8] = calcc2;
		}
		byte[] bt = new byte[0];
		if(mode==0) {
			byte[] del = String.format("", lineByteSize, height, x, y).getBytes("");
			bt = byteMerger(del,bytes);
			return byteMerger(bt,"\r\n".getBytes(""));

		}else if(mode==1) {			
			byte[] del = String.format("", lineByteSize, height, x, y).getBytes("");
			bt = byteMerger(del,bytes);
			return byteMerger(bt,"\r\n".getBytes(""));
		}else if(mode==3) {
			byte[] del = String.format("", lineByteSize, height, x, y).getBytes("");
			byte[] tail = ZLibUtils.compress(bytes);
			bt = byteMerger(del,(tail.length + ",").getBytes(""));
			bt = byteMerger(bt,tail);
			bt = byteMerger(bt,"\r\n".getBytes(""));
			return bt;

		}else if(mode==16) {
			byte[] del = String.format("", lineByteSize, height, x, y).getBytes("");
			bt = byteMerger(del,bytes);
			return byteMerger(bt,"\r\n".getBytes(""));
		}
		return cpcls;
	}

	//使用原始图片
	static public byte[] esc_imgToInstructAll(int mode,int direction,Bitmap image,String quiver) throws Exception {
		// Sends the whole image as one GS v 0 raster block (0x1D 0x76 0x30). After the command
		// come mode, width in bytes low and high, then height low and high. For example, a height
		// of 300 gives 44 and 1.
		int width = image.getWidth();
		int height = image.getHeight();
		//每行补齐到8的倍数所需的像素数
		int padding = (width % 8 == 0) ? 0 : 8 - width % 8;

		//一行像素需要多少字节来保存
		int lineByteSize = (width + padding) / 8;		//打印头一个点宽度一个字节来表示（8个二进制点）

		int[] imgbit = new int[width * height];
		image.getPixels(imgbit, 0, width, 0, 0, width, height);
		boolean zhendong =true;

		//二值化
		String codeIng = KMUtils.binaryzation(width, height, imgbit,direction,quiver,padding,zhendong);		//每八个二进制点转成一个字节（8个像素点）

		byte[] bytes = new byte[codeIng.length() / 8];
		for (int i = 0; i < codeIng.length(); i += 8) {
			String str2 = codeIng.substring(i, i + 4);
			String strc2 = codeIng.substring(i+4, i + 8);
			byte convert2 = Byte.parseByte(str2, 2);
			byte convertc2 = Byte.parseByte(strc2, 2);
			byte calcc2 = (byte) (convertc2|(byte)(convert2<<4));
			bytes[i / 8] = calcc2;
		}
		byte[] printarry = new byte[] {0x1D,0x76,0x30,(byte)mode,(byte)lineByteSize,(byte)(lineByteSize/256),(byte)(height%256),(byte)(height/256)
		};
		printarry = byteMerger(printarry, bytes);

		return printarry;
	}
	//使用原始图片
	static public byte[] esc_imgToInstruct(int mode,int direction,Bitmap image,String quiver) throws Exception {
		// Splits the image into bands of 80 rows, each with its own GS v 0 header. Each header's
		// height low byte is that band's row count and its high byte is 0, which keeps every band
		// below 256 rows.
		int width = image.getWidth();
		int height = image.getHeight();
		//每行补齐到8的倍数所需的像素数
		int padding = (width % 8 == 0) ? 0 : 8 - width % 8;

		//一行像素需要多少字节来保存
		int lineByteSize = (width + padding) / 8;		//打印头一个点宽度一个字节来表示（8个二进制点）

		int[] imgbit = new int[width * height];
		image.getPixels(imgbit, 0, width, 0, 0, width, height);
		boolean zhendong =true;

		//二值化
		String codeIng = KMUtils.binaryzation(width, height, imgbit,direction,quiver,padding,zhendong);		//每八个二进制点转成一个字节（8个像素点）

		byte[] bytes = new byte[codeIng.length() / 8];
		for (int i = 0; i < codeIng.length(); i += 8) {
			String str2 = codeIng.substring(i, i + 4);
			String strc2 = codeIng.substring(i+4, i + 8);
			byte convert2 = Byte.parseByte(str2, 2);
			byte convertc2 = Byte.parseByte(strc2, 2);
			byte calcc2 = (byte) (convertc2|(byte)(convert2<<4));
			bytes[i / 8] = calcc2;
		}

		int yL = height%256;
		int yH = height/256;
		byte[] sendCmd = new byte[0];
		int breakHeight = 80;	//发送的高度片段大小
		// Rounds up, so a height of 200 gives 3 bands of 80, 80 and 40 rows.
		int allSend = 0;		//需要发多少次
		if(height%breakHeight==0) {
			allSend = height/breakHeight;
		}else {
			allSend = height/breakHeight+1;
		}
		byte[] supp = null;
		for(int i = 0;i<allSend;i++) {
			// The last band takes all remaining bytes. With 48 bytes per row and a height of 200,
			// that is 9,600 - 7,680 = 1,920 bytes, or 40 rows.
			if(i==allSend-1) {
				int len = lineByteSize * breakHeight*i;
				supp = subByte(bytes,len,bytes.length-len);
			}else {
				supp = subByte(bytes,lineByteSize*breakHeight*i,lineByteSize*breakHeight);
			}
			byte[] sendHed = new byte[] {29,118,48,(byte)mode,(byte)lineByteSize,(byte)(lineByteSize/256),(byte)(supp.length/lineByteSize),0};
			sendCmd = byteMerger(sendCmd, sendHed);
			sendCmd = byteMerger(sendCmd, supp);
		}

		return sendCmd;
	}

	/**
	 * Returns a new array holding bt1 followed by bt2, leaving both inputs unchanged. Both
	 * arguments must be non-null.
	 */
	public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
		byte[] bt3 = new byte[bt1.length + bt2.length];
		System.arraycopy(bt1, 0, bt3, 0, bt1.length);
		System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
		return bt3;
	}	

	/**
	 * Writes two uppercase hex digits per byte, so {0x1B, 0x40} becomes "1B40". A null input gives
	 * null.
	 */
	public static String byte2Hex(byte[] bytes) {
		String strHex = "";
		StringBuilder sb = new StringBuilder("");
		if (bytes == null) {
			return null;
		}
		for (int n = 0; n < bytes.length; n++) {
			strHex = Integer.toString(bytes[n] & 0xFF, 16);
			sb.append((strHex.length() == 1) ? "0" + strHex : strHex); // 每个字节由两个字符表示，位数不够，高位补0
		}	

		return sb.toString().trim().toUpperCase();
	}
	/**
	 * Strips spaces and newlines, then reads pairs of hex digits, so "1B 40" gives {0x1B, 0x40},
	 * and "FF" becomes -1 after the cast. An odd digit count makes the last two-character read run
	 * past the end and throw.
	 */
	public static byte[] hexStr2ByteArr(String strIn) {
		byte[] arrB = strIn.replaceAll(" ","").replaceAll("\n", "").getBytes(); // 转换为byte类型
		int iLen = arrB.length;
		byte[] arrOut;
		System.out.println("");
		arrOut = new byte[iLen / 2]; // 两个字符表示一个字节，所以字节数组长度是字符串长度除以2
		System.out.println("");
		for (int i = 0; i < iLen; i = i + 2) {
			String strTmp = new String(arrB, i, 2);
			arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
		}
		return arrOut;
	}

	/**
	 * Copies len bytes from start. It throws when start + len exceeds src.length or either value
	 * is negative.
	 */
	public static byte[] subByte(byte[] src,int start,int len) {
		byte[] des = new byte[len];


		System.arraycopy(src, start, des, 0, len);
		return des;
	}

	/**
	 * ESC @ (27, 64) resets the printer to its defaults.
	 */
	public static byte[] esc_init() {
		return new byte[] {27, 64};
	}
	/**
	 * Byte 12 is a form feed, which prints and ejects the page.
	 */
	public static byte[] esc_print() {
		return new byte[] {12};
	}
	public static byte[] printAndefeed(int n) {
		byte[] list = new byte[0];
		for(int i = 0;i<n;i++) {
			list = byteMerger(list, new byte[] {});
		}
		return list;
	}

}
