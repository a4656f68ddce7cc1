/*
 * Tests the font channel's bookkeeping. registerFont records a downloaded file for a font value,
 * getLocalFonts lists records in registration order, cancelDownload resets one to not downloaded,
 * deleteFont removes one, and clearAllFonts empties the list. It also checks argument errors, that
 * downloadFont is not implemented, and where the storage directory is created.
 */
package com.km.flutter_label_app

import host.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FontChannelTest {
    @get:Rule
    val app = RunningApp()
    private val controller get() = app.controller
    private val dart get() = app.dart


    private fun fonts() = (dart.call("tomato_label/font", "getLocalFonts").value as Map<*, *>)["fonts"]

    @Test
    fun registeredFontsAreListedUntilDeletedOrCleared() {
        // The value is trimmed, so " kai " is stored as kai, and a number such as 12 is stored as
        // the string "12".
        dart.call("tomato_label/font", "registerFont", mapOf("fontValue" to " kai ", "localPath" to "/f/kai.ttf"))
        dart.call("tomato_label/font", "registerFont", mapOf("fontValue" to 12, "localPath" to "/f/12.ttf"))
        assertEquals(
            listOf(
                mapOf("value" to "kai", "status" to "downloaded", "localPath" to "/f/kai.ttf", "progress" to 100),
                mapOf("value" to "12", "status" to "downloaded", "localPath" to "/f/12.ttf", "progress" to 100),
            ),
            fonts(),
        )
        dart.call("tomato_label/font", "cancelDownload", mapOf("fontValue" to "kai"))
        // Cancelling keeps the entry in its place but drops localPath and sets progress to 0.
        assertEquals(mapOf("value" to "kai", "status" to "notDownloaded", "progress" to 0), (fonts() as List<*>)[0])
        assertEquals("deleted", (dart.call("tomato_label/font", "deleteFont", mapOf("fontValue" to "12")).value as Map<*, *>)["status"])
        // Only the deleted font leaves the list; kai stays, listed as notDownloaded.
        assertEquals(1, (fonts() as List<*>).size)
        dart.call("tomato_label/font", "clearAllFonts")
        assertEquals(emptyList<Any>(), fonts())
    }

    @Test
    fun badArgumentsAndDownloadsAreRefused() {
        // A value that is blank after trimming is refused even though no path was given either, so
        // the value is checked first; with a valid value, a missing localPath has its own code.
        assertEquals("invalid_font_value", dart.call("tomato_label/font", "registerFont", mapOf("fontValue" to "  ")).code)
        assertEquals("invalid_font_path", dart.call("tomato_label/font", "registerFont", mapOf("fontValue" to "kai")).code)
        assertEquals("invalid_font_value", dart.call("tomato_label/font", "deleteFont").code)
        assertEquals("font_download_not_implemented", dart.call("tomato_label/font", "downloadFont", mapOf("fontValue" to "kai")).code)
    }

    @Test
    fun storageDirectoryIsMadeUnderFiles() {
        val dir = (dart.call("tomato_label/font", "getFontStorageDirectory").value as Map<*, *>)["directory"] as String
        // The directory lies under the app's files directory and exists as a directory once the
        // call returns.
        assertTrue(dir.endsWith("files/tomato_label_app/fonts"))
        assertTrue(File(dir).isDirectory)
    }
}
