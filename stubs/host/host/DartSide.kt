// Stand-in for the Dart side of the Flutter engine (part of the Flutter stand-in): it calls the
// handlers that the app registered on the engine's channels, as Dart code would, runs the main
// looper until the reply comes, and keeps what the app sends back to Dart.
package host

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.function.BiConsumer

class DartSide(activity: FlutterActivity, private val print: (String) -> Unit = {}) {
    private val dart = activity.flutterEngine!!.dartExecutor

    /** Method calls (channel, MethodCall) and events (channel, value) that the app sent to Dart. */
    val received = mutableListOf<Pair<String, Any?>>()

    /** The last value under each key of the maps the app sent or answered, for "$key" in [parse]. */
    private val seen = mutableMapOf<String, Any?>()

    init {
        dart.toDart = BiConsumer { channel, message -> record(channel, message) }
    }

    private fun record(channel: String, message: Any?) {
        received.add(channel to message)
        remember((message as? MethodCall)?.arguments ?: message)
        print(
            if (message is MethodCall) "-> $channel ${message.method} ${show(message.arguments)}"
            else "~> $channel ${show(message)}",
        )
    }

    /** Calls [method] on [channel] and waits up to [waitMs] for the reply. */
    fun call(channel: String, method: String, arguments: Any? = null, waitMs: Long = 3000): Reply {
        val handler = dart.handlers[channel] as? MethodChannel.MethodCallHandler
            ?: return Reply().apply { notImplemented() }
        val reply = Reply()
        // Arguments reach the handler exactly as passed, without the method codec's encoding and
        // decoding, so a value the codec would refuse or change arrives unchanged in this stub.
        handler.onMethodCall(MethodCall(method, arguments), reply)
        settle(waitMs) { reply.kind != null }
        if (reply.kind == null) reply.late = { print("< ($channel $method) $it") } else remember(reply.value)
        return reply
    }

    fun listen(channel: String, arguments: Any? = null) {
        (dart.handlers[channel] as EventChannel.StreamHandler).onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) = record(channel, event)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                record(channel, "error $errorCode: $errorMessage ${show(errorDetails)}")
            override fun endOfStream() = record(channel, "end of stream")
        })
        settle(0) { true }
    }

    fun cancel(channel: String, arguments: Any? = null) =
        (dart.handlers[channel] as EventChannel.StreamHandler).onCancel(arguments)

    /** The methods the app called on [channel], in order. */
    fun calls(channel: String): List<MethodCall> =
        received.filter { it.first == channel }.mapNotNull { it.second as? MethodCall }

    private fun remember(value: Any?) {
        (value as? Map<*, *>)?.forEach { (key, item) -> seen[key.toString()] = item }
    }

    /**
     * JSON to the Java values a Flutter codec hands over; a string "@file:PATH" is that file's bytes,
     * "$key" the last value the app gave under that key and "$key.N" element N of that list.
     */
    fun parse(json: String): Any? = convert(JSONTokener(json).nextValue())

    private fun convert(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        is String -> when {
            value.startsWith("@file:") -> File(value.removePrefix("@file:")).readBytes()
            value.startsWith("$") -> value.substring(1).split(".", limit = 2).let { path ->
                if (path.size == 1) seen[path[0]] else (seen[path[0]] as? List<*>)?.getOrNull(path[1].toInt())
            }
            else -> value
        }
        else -> value
    }

    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        var details: Any? = null
        /** Told of an answer that comes after call() returned. */
        var late: ((Reply) -> Unit)? = null

        /**
         * A Reply here can be answered more than once, each answer overwriting the last, whereas
         * Flutter's reply to a method call throws IllegalStateException when it is submitted a
         * second time.
         */
        override fun success(result: Any?) {
            kind = "success"
            value = result
            late?.invoke(this)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"
            code = errorCode
            message = errorMessage
            details = errorDetails
            late?.invoke(this)
        }

        override fun notImplemented() {
            kind = "notImplemented"
            late?.invoke(this)
        }

        override fun toString() = when (kind) {
            "success" -> "success ${show(value)}"
            "error" -> "error $code: $message ${show(details)}"
            null -> "pending"
            else -> "not implemented"
        }
    }

    companion object {
        /** Runs the main looper, and lets background work post to it, until [done] or [waitMs]. */
        fun settle(waitMs: Long, done: () -> Boolean) {
            val looper = shadowOf(Looper.getMainLooper())
            val end = System.currentTimeMillis() + waitMs
            do {
                looper.idle()
                if (done()) return
                Thread.sleep(10)
            } while (System.currentTimeMillis() < end)
            looper.idle()
        }

        fun show(value: Any?): String = when (value) {
            null -> "null"
            is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            is ByteArray -> "<${value.size} bytes>"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${show(it.key.toString())}: ${show(it.value)}" }
            is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }
    }
}
