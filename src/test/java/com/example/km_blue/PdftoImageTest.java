package com.example.km_blue;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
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
        String answer = PdftoImage.pdfToImage("{\"left\":8,\"right\":8,\"top\":8,\"bottom\":8,\"clip\":1,\"scale\":1,"
                + "\"getStart\":0,\"getNumber\":2,\"printPreview\":0,\"userName\":\"u\",\"url\":\"file://" + pdf + "\"}", activity);
        JSONObject json = new JSONObject(answer);
        JSONArray pages = new JSONArray(json.getString("list"));
        assertEquals(2, json.getInt("pageNumber"));
        List<Integer> expected = List.of(115, 55, 75, 95);
        for (int i = 0; i < 4; i++) {
            int size = pages.getJSONObject(i / 2).getInt(i % 2 == 0 ? "width" : "height");
            assertTrue("page " + i / 2 + ": " + size, Math.abs(size - expected.get(i)) <= 2);
        }
    }
}
