/*
 * Covers two failure paths of FileUtils on a Robolectric activity. The first is a content URI
 * whose provider has no path column to read; the second is a copy whose source stream breaks
 * part-way.
 */
package com.example.km_blue;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void getFilePathFromContentUriAnswersEmptyWithoutADataColumn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's FileProvider answers a query with its name and size columns only.
        Uri uri = Uri.parse("content://com.km.flutter_label_app.editor_media/editor_media/label.png");
        // With no path column, the lookup returns the empty string rather than null.
        assertEquals("", FileUtils.getFilePathFromContentUri(uri, activity));
    }

    @Test
    public void uriToFileKeepsNoCopyWhenReadingFails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri uri = Uri.parse("content://media.test/cut.pdf");
        // Ten bytes, then the source fails.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new InputStream() {
            int sent;

            @Override
            public int read() throws IOException {
                if (sent++ < 10) {
                    return 'x';
                }
                throw new IOException("source gone");
            }
        });
        // When the copy fails, uriToFile returns the input string unchanged, and no file named
        // cut.pdf is left behind in the app's external files directory.
        assertEquals(uri.toString(), FileUtils.uriToFile(activity, uri.toString()));
        assertFalse(new File(activity.getExternalFilesDir(""), "cut.pdf").exists());
    }
}
