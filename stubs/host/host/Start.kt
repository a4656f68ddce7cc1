// The start: runs MainActivity under Robolectric (the Android host) and plays the Dart side from
// standard input, one line each (see README.md, "Start").
package host

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.km.flutter_label_app.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Console::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Console {
    private lateinit var app: RunningApp
    private val controller get() = app.controller
    private val dart get() = app.dart
    private val activity get() = app.activity

    private fun launch() {
        app = RunningApp(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) { println(it) }
        Printer.report = { println("  $it") }
    }

    @Test
    fun run() {
        launch()
        generateSequence(::readLine).forEach { line ->
            val text = line.trim()
            if (text.isEmpty() || text.startsWith("#")) return@forEach
            println("> $text")
            try {
                command(text.split(Regex("\\s+"), limit = 3))
            } catch (error: Exception) {
                println("! $error")
            }
        }
        app.after()
    }

    private fun command(words: List<String>) {
        val rest = words.getOrNull(2)
        when (words[0]) {
            // intent ACTION DATA|- [MIME|-] [STREAM]: delivers an intent to the running activity.
            "intent" -> {
                val parts = words.drop(1).joinToString(" ").split(" ")
                val intent = Intent(expand(parts[0]))
                val data = parts.getOrNull(1)?.takeIf { it != "-" }?.let(::uri)
                val type = parts.getOrNull(2)?.takeIf { it != "-" }
                if (data != null && type != null) intent.setDataAndType(data, type) else {
                    data?.let(intent::setData)
                    type?.let(intent::setType)
                }
                parts.getOrNull(3)?.let { intent.putExtra(Intent.EXTRA_STREAM, uri(it)) }
                controller.newIntent(intent)
                DartSide.settle(0) { true }
            }
            // result ok|cancel [FILE|URI...]: answers the last activity the app started for a result.
            "result" -> {
                val request = AndroidHost.startedForResult(activity) ?: return println("! no activity was started for a result")
                println("  answering ${request.action ?: request.component?.className}")
                val ok = words.getOrNull(1) == "ok"
                // The system's own dialog turns Bluetooth on when the user agrees.
                if (request.action == BluetoothAdapter.ACTION_REQUEST_ENABLE && ok) Printer.switchBluetooth(true)
                AndroidHost.answer(activity, request, ok, rest?.split(" ")?.filter { it.isNotEmpty() }.orEmpty().map(::uri))
                DartSide.settle(3000) { false }
            }
            // scan FRAME [tap TEXT|back]: runs the scanner the app started on a camera that sees FRAME.
            "scan" -> {
                val request = AndroidHost.startedForResult(activity) ?: return println("! no scanner was started")
                val parts = rest.orEmpty().split(" ", limit = 2)
                AndroidHost.runScanner(activity, request, File(words[1])) { scanner ->
                    when (parts[0]) {
                        "tap" -> AndroidHost.tap(scanner, parts[1])
                        "back" -> scanner.onBackPressedDispatcher.onBackPressed()
                    }
                }
                DartSide.settle(0) { true }
            }
            // permissions grant|deny: answers the waiting permission dialog.
            "permissions" -> {
                if (!AndroidHost.answerPermissions(activity, words.getOrNull(1) == "grant")) println("! no permission dialog is waiting")
                DartSide.settle(3000) { false }
            }
            // grant PERMISSION...: grants permissions before the app asks for them.
            "grant" -> shadowOf(activity.application).grantPermissions(*words.drop(1).joinToString(" ").split(Regex("\\s+")).map(::expand).toTypedArray())
            // app PACKAGE ACTION [SCHEME|MIME]: installs an app with an activity for ACTION.
            "app" -> {
                val component = ComponentName(words[1], "${words[1]}.MainActivity")
                val pm = shadowOf(activity.packageManager)
                pm.addActivityIfNotPresent(component)
                val parts = rest!!.split(" ")
                pm.addIntentFilterForActivity(component, IntentFilter(expand(parts[0])).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    parts.getOrNull(1)?.let { if ('/' in it) addDataType(it) else addDataScheme(it) }
                })
            }
            // printer on [PIN] | printer notify HEX: the Bluetooth printer stand-in.
            "printer" -> if (words[1] == "on") Printer.switchOn(rest) else {
                Printer.send(rest!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                DartSide.settle(500) { false }
            }
            // wechat install | wechat granted|cancelled|stale: the WeChat stand-in.
            "wechat" -> {
                if (words[1] == "install") WeChat.install(activity) else WeChat.answer(activity, words[1])
                DartSide.settle(0) { true }
            }
            // view TYPE ID [JSON]: embeds a platform view, as the engine does when Dart shows one.
            "view" -> {
                val factory = activity.flutterEngine!!.platformViewRegistry.factories[words[1]]
                    ?: return println("! no view factory for ${words[1]}")
                val parts = rest!!.split(Regex("\\s+"), limit = 2)
                val view = factory.create(activity, parts[0].toInt(), parts.getOrNull(1)?.let(dart::parse)).view
                view.tag = "platform_view_${parts[0]}"
                activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
                DartSide.settle(0) { true }
                println("  view ${parts[0]}: ${describe(view)}")
            }
            // click ID TEXT: clicks what shows TEXT in platform view ID.
            "click" -> {
                val root = activity.findViewById<View>(android.R.id.content).findViewWithTag<View>("platform_view_${words[1]}")
                    ?: return println("! no view ${words[1]}")
                var target = findText(root, rest!!) ?: return println("! no \"$rest\" in view ${words[1]}")
                while (!target.hasOnClickListeners() && target !== root) target = target.parent as View
                target.performClick()
                DartSide.settle(0) { true }
            }
            // bluetooth on|off: switches the phone's Bluetooth.
            "bluetooth" -> {
                Printer.switchBluetooth(words[1] == "on")
                DartSide.settle(0) { true }
            }
            // wait MS: lets MS milliseconds pass, for background work and on the app's clock.
            "wait" -> {
                DartSide.settle(words[1].toLong()) { false }
                shadowOf(Looper.getMainLooper()).idleFor(words[1].toLong(), TimeUnit.MILLISECONDS)
            }
            // restart: destroys the activity and starts a new one.
            "restart" -> {
                app.after()
                launch()
            }
            else -> when (words.getOrNull(1)) {
                "listen" -> dart.listen(words[0], rest?.let(dart::parse))
                "cancel" -> dart.cancel(words[0], rest?.let(dart::parse))
                null -> println("! a line is: CHANNEL METHOD [JSON]")
                else -> println("< ${dart.call(words[0], words[1], rest?.let(dart::parse))}")
            }
        }
    }

    /** A URI, or a file path (relative to the working directory) as a file URI. */
    private fun uri(text: String): Uri = if (':' in text) Uri.parse(text) else Uri.fromFile(File(text).absoluteFile)

    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    private fun describe(view: View): String = when (view) {
        is TextView -> "\"${view.text}\""
        is ViewGroup -> (0 until view.childCount).joinToString(" ", "${view.javaClass.simpleName}[", "]") { describe(view.getChildAt(it)) }
        else -> view.javaClass.simpleName
    }

    /** VIEW becomes android.intent.action.VIEW, CAMERA android.permission.CAMERA. */
    private fun expand(name: String): String = when {
        name.contains('.') -> name
        name.startsWith("ACTION_") || name in listOf("VIEW", "SEND", "MAIN") ->
            "android.intent.action." + name.removePrefix("ACTION_")
        else -> "android.permission.$name"
    }
}
