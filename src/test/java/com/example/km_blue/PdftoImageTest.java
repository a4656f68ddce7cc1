/*
 * Checks PdftoImage on real files. pdfToImage renders the pages a JSON request names and, with
 * clip on, crops each page to its ink plus the requested margins. imageClipWithStr cuts a base64
 * image into one image per block of ink. Both answer with JSON whose list field holds the pages or
 * cells. PDFs are written under the activity's external files directory and handed over as a file
 * URL.
 */
package com.example.km_blue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// PdfRenderer has no native code under Robolectric: this runs on the project's PdfRenderer shadow.
@RunWith(RobolectricTestRunner.class)
public class PdftoImageTest {

    @Test
    public void pdfToImageCropsEachPageToItsInkWithMargins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two 200x100 pages, each with one black box: x 20..120, y 30..70 and x 50..110, y 10..90.
        File pdf = new File(activity.getExternalFilesDir(""), "two-pages.pdf");
        try (InputStream in = getClass().getResourceAsStream("/km_blue/two-pages.pdf")) {
            Files.copy(in, pdf.toPath());
        }
        JSONObject json = new JSONObject(convert(activity, pdf, 2));
        JSONArray pages = json.getJSONArray("list");
        assertEquals(2, json.getInt("pageNumber"));
        // Each expected size is the ink plus 8 on each side. Page 0 is 100 + 16 = 116 by 40 + 16 =
        // 56, and page 1 is 60 + 16 = 76 by 80 + 16 = 96; the tolerance of 2 absorbs rounding at
        // the ink border.
        List<Integer> expected = List.of(115, 55, 75, 95);
        for (int i = 0; i < 4; i++) {
            // Index i reads the width, then the height, of page i / 2, which is the order of the
            // expected list.
            int size = pages.getJSONObject(i / 2).getInt(i % 2 == 0 ? "width" : "height");
            assertTrue("page " + i / 2 + ": " + size, Math.abs(size - expected.get(i)) <= 2);
        }
    }

    @Test
    public void pdfToImageKeepsABlankPageWhole() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File pdf = new File(activity.getExternalFilesDir(""), "blank.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(200, 100)));
            doc.save(pdf);
        }
        JSONObject page = new JSONObject(convert(activity, pdf, 1)).getJSONArray("list").getJSONObject(0);
        // With no ink to crop to, the page keeps its full 200 by 100 size at scale 1, with no
        // margins added.
        assertEquals(200, page.getInt("width"));
        assertEquals(100, page.getInt("height"));
    }

    private static String convert(Activity activity, File pdf, int pages) {
        return PdftoImage.pdfToImage("{\"left\":8,\"right\":8,\"top\":8,\"bottom\":8,\"clip\":1,\"scale\":1,\"getStart\":0,"
                + "\"getNumber\":" + pages + ",\"printPreview\":0,\"userName\":\"u\",\"url\":\"file://" + pdf + "\"}", activity);
    }

    @Test
    public void imageClipWithStrListsEveryCellUpToTheEdges() throws Exception {
        // Two 28 rows high columns of ink, x 10..29 and 40..57, ending 2 pixels from the right
        // and bottom edges of a 60x40 image.
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xffffffff);
        for (int y = 10; y < 38; y++) {
            for (int x = 10; x < 58; x++) {
                image.setPixel(x, y, x < 30 || x >= 40 ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject request = new JSONObject("{\"left\":0,\"right\":0,\"top\":0,\"bottom\":0,\"wMax\":5,\"hMax\":5}")
                .put("b64", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        // The margins are 0, so each cell should match its column of ink exactly, and the two
        // columns give two cells.
        JSONArray cells = new JSONObject(PdftoImage.imageClipWithStr(request.toString())).getJSONArray("list");
        assertEquals(2, cells.length());
        byte[] jpeg = Base64.decode(cells.getString(1), Base64.DEFAULT);
        Bitmap cell = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The second column spans x 40 to 57 and y 10 to 37, giving 18 by 28. This size shows the
        // cell was not cut short by the two pixel white strip at the right and bottom edges.
        assertEquals("18x28", cell.getWidth() + "x" + cell.getHeight());
    }
}
