package com.km.flutter_label_app

import android.content.Intent
import android.net.Uri
import host.RunningApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IntentChannelTest {
    @get:Rule
    val app = RunningApp(Intent(Intent.ACTION_VIEW, Uri.parse("tomatolabel://open/1")))
    private val controller get() = app.controller
    private val dart get() = app.dart


    /**
     * Keeps only the value of each (channel, value) pair, in arrival order, so last() is the
     * newest event.
     */
    private fun events() = dart.received.map { it.second }

    private fun file(name: String, bytes: ByteArray) =
        File(controller.get().filesDir, name).apply { writeBytes(bytes) }

    @Test
    fun linksAndSharedFilesReachTheListener() {
        dart.listen("tomato_label/intent")
        assertEquals(listOf<Any?>("tomatolabel://open/1"), events())

        // The source has no extension, yet its copy is expected to be named report.pdf with the
        // same bytes.
        val pdf = file("report", "%PDF-1.7 body".toByteArray())
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf)))
        val copied = File(events().last() as String)
        assertEquals("report.pdf", copied.name)
        assertTrue(copied.path.startsWith(controller.get().cacheDir.path + "/shared_file_"))
        assertArrayEquals(pdf.readBytes(), copied.readBytes())

        val xlsx = file("sheet.xlsx", byteArrayOf(0x50, 0x4B, 3, 4))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(xlsx)))
        assertEquals("sheet.xlsx", File(events().last() as String).name)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tomatolabel://open/2")))
        assertEquals("tomatolabel://open/2", events().last())
    }

    @Test
    fun filesOfTheWrongKindAreRefused() {
        dart.listen("tomato_label/intent")
        val text = file("notes.txt", "hello".toByteArray())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(text)).setType("text/plain"))
        val fake = file("fake.pdf", "hello".toByteArray())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(fake)))
        // Only the launch link arrived: the text/plain file and the .pdf holding plain text were
        // both refused, leaving no shared_file_ copy behind.
        assertEquals(1, events().size)
        assertEquals(emptyList<String>(), controller.get().cacheDir.list()!!.filter { it.startsWith("shared_file_") })
    }
}
