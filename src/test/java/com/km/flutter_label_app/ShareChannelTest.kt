/*
 * Drives the tomato_label/share method channel as Dart would and checks saveImage, share and
 * launchExternalApp, including their error codes. The install helper registers an activity of
 * another package with an intent filter in Robolectric's package manager, so a test can switch
 * from no app answering an intent to one that does. Activities the app starts are read back from
 * the shadow activity rather than launched.
 */
package com.km.flutter_label_app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import host.RunningApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ShareChannelTest {
    @get:Rule
    val app = RunningApp()
    private val controller get() = app.controller
    private val activity get() = app.activity
    private val dart get() = app.dart


    /**
     * The filter carries CATEGORY_DEFAULT so that it matches implicit intents as an installed
     * app's filter would; a data type and a scheme are added only when given.
     */
    private fun install(action: String, type: String? = null, scheme: String? = null) {
        val component = ComponentName("com.example.app", "com.example.app.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            type?.let(::addDataType)
            scheme?.let(::addDataScheme)
        })
    }

    @Test
    fun savedPngLandsInMediaStore() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The file name a/b:c is expected to be stored as a_b_c.png: both the slash and the colon
        // become underscores, and .png is appended.
        val reply = dart.call("tomato_label/share", "saveImage", mapOf("bytes" to png, "fileName" to "a/b:c"))
        val uri = Uri.parse((reply.value as Map<*, *>)["uri"] as String)
        assertArrayEquals(png, activity.contentResolver.openInputStream(uri)!!.readBytes())
        val values = shadowOf(activity.contentResolver).insertStatements.last().contentValues
        assertEquals("a_b_c.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        // Bytes sent as a list of integers instead of a byte array, and an empty byte array, are
        // both refused with invalid_image_data.
        assertEquals("invalid_image_data", dart.call("tomato_label/share", "saveImage", mapOf("bytes" to listOf(1, 2, 3))).code)
        assertEquals("invalid_image_data", dart.call("tomato_label/share", "saveImage", mapOf("bytes" to ByteArray(0))).code)
    }

    @Test
    fun shareWaitsForTheChooserOrOpensTheUrl() {
        // A title of only a space with nothing else is refused as invalid content; text alone
        // fails with share_failed while no app takes ACTION_SEND; a url alone succeeds at once by
        // starting an ACTION_VIEW activity.
        assertEquals("invalid_share_content", dart.call("tomato_label/share", "share", mapOf("title" to " ")).code)
        assertEquals("share_failed", dart.call("tomato_label/share", "share", mapOf("text" to "hi")).code)
        assertEquals("success", dart.call("tomato_label/share", "share", mapOf("url" to "https://example.com")).kind)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        install(Intent.ACTION_SEND, type = "text/plain")
        // With waitMs = 0 the call returns while the chooser is still open, so the reply is still
        // pending.
        val reply = dart.call("tomato_label/share", "share", mapOf("title" to "T", "text" to "hi"), waitMs = 0)
        assertNull(reply.kind)
        // A second share while the first chooser is open is refused with share_failed.
        assertEquals("share_failed", dart.call("tomato_label/share", "share", mapOf("text" to "again")).code)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser is started for a result with request code 48201, and the wrapped send intent
        // joins title and text with a newline, so T and hi give T, a line break, then hi.
        assertEquals(48201, chooser.requestCode)
        assertEquals("T\nhi", chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // Even a cancelled chooser completes the pending share with success.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertEquals("success", reply.kind)
    }

    @Test
    fun externalAppsLaunchOnlyWhenInstalled() {
        val weixin = mapOf("scheme" to "weixin://", "packageName" to "com.example.app")
        // A scheme value such as "no scheme" is refused outright; a well-formed target fails with
        // launch_external_app_failed until an activity handling weixin links is installed, and the
        // launch is then aimed at the given package.
        assertEquals("invalid_external_app_target", dart.call("tomato_label/share", "launchExternalApp", mapOf("scheme" to "no scheme")).code)
        assertEquals("launch_external_app_failed", dart.call("tomato_label/share", "launchExternalApp", weixin).code)
        install(Intent.ACTION_VIEW, scheme = "weixin")
        assertEquals("success", dart.call("tomato_label/share", "launchExternalApp", weixin).kind)
        assertEquals("com.example.app", shadowOf(activity).nextStartedActivity.`package`)
    }
}
