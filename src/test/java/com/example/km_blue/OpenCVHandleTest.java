/*
 * Feeds OpenCVHandle.handleBitMap a light gray square on white and checks the result pixel by
 * pixel. OpenCVHandleinit must run with an activity before handleBitMap is called.
 */
package com.example.km_blue;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenCVHandleTest {

    @Test
    public void handleBitMapKeepsDitheredDotsOnlyOnEdges() {
        OpenCVHandle.OpenCVHandleinit(Robolectric.buildActivity(Activity.class).setup().get());
        // A light gray square (10..29) on white.
        Bitmap in = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        in.eraseColor(0xffffffff);
        for (int y = 10; y < 30; y++) {
            for (int x = 10; x < 30; x++) {
                in.setPixel(x, y, 0xffb4b4b4);
            }
        }
        Bitmap out = OpenCVHandle.handleBitMap(in);
        int white = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                int gray = out.getPixel(x, y) & 0xff;
                // onEdge covers only the square's outer two rows and columns: 10, 11, 28 and 29.
                boolean onEdge = x >= 10 && x < 30 && y >= 10 && y < 30 && (x < 12 || x > 27 || y < 12 || y > 27);
                // Every pixel must be pure black or white, and white is allowed only on that band,
                // so the white background and the square's inside must both come out black; only
                // the blue channel is read.
                assertTrue(gray == 0 || gray == 255 && onEdge);
                // Each white pixel adds one, since any pixel that passed is 0 or 255; more than 20
                // means the edge was not blanked out.
                white += gray / 255;
            }
        }
        assertEquals(40, out.getWidth());
        assertTrue(white > 20);
    }
}
