/*
 * Checks how ImageClip cuts a bitmap of inked table cells into separate JPEG images. Each test
 * builds a white 100x60 image with a 2x2 grid of ink and passes clip settings as JSON. It then
 * decodes every base64 cell in the returned "list" and compares the cell sizes, in order.
 */
package com.example.km_blue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageClipTest {

    @Test
    public void imageClipCutsEachTableCellColumnByColumn() throws Exception {
        // A 2x2 table: columns of ink at x 10..39 and 60..79, rows at y 10..24 and 35..49.
        Bitmap table = table(60, 80, 50);
        // Each side adds 2 px of padding. The first column is 30 wide and becomes 34, the second
        // is 20 wide and becomes 24, and 15-high rows become 19. "col" orders the cells column by
        // column, so both cells of the first column come first.
        JSONObject settings = new JSONObject("{\"left\":2,\"right\":2,\"top\":2,\"bottom\":2,\"direction\":\"col\"}");
        JSONArray list = ImageClip.imageClip(settings, table).getJSONArray("list");
        assertEquals(List.of("34x19", "34x19", "24x19", "24x19"), sizes(list));
    }

    @Test
    public void imageClipKeepsInkNearTheRightAndBottomEdges() throws Exception {
        // Columns of ink at x 10..39 and 94..97 and rows at y 10..24 and 35..57, in a 100x60
        // image, with no padding.
        Bitmap table = table(94, 98, 58);
        // With empty settings there is no padding and the cells come row by row. The 4 px column
        // that ends 2 px from the right edge and the 23 px row that ends 2 px from the bottom are
        // still cut as cells.
        JSONArray list = ImageClip.imageClip(new JSONObject(), table).getJSONArray("list");
        assertEquals(List.of("30x15", "4x15", "30x23", "4x23"), sizes(list));
    }

    /**
     * A white 100x60 image with ink where the columns 10..39 and secondX..secondXEnd-1 cross the
     * rows 10..24 and 35..secondYEnd-1.
     */
    private static Bitmap table(int secondX, int secondXEnd, int secondYEnd) {
        Bitmap table = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        // The background is white so that only the ink pixels count as content.
        table.eraseColor(0xffffffff);
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 100; x++) {
                if ((x >= 10 && x < 40 || x >= secondX && x < secondXEnd) && (y >= 10 && y < 25 || y >= 35 && y < secondYEnd)) {
                    table.setPixel(x, y, 0xff000000);
                }
            }
        }
        return table;
    }

    private static List<String> sizes(JSONArray list) throws Exception {
        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            // Each cell comes back as a base64 JPEG; it is decoded only to measure its size.
            byte[] jpeg = Base64.decode(list.getJSONObject(i).getString("b64"), Base64.DEFAULT);
            Bitmap cell = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            sizes.add(cell.getWidth() + "x" + cell.getHeight());
        }
        return sizes;
    }
}
