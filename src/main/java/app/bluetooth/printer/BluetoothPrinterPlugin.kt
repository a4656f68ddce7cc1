package app.bluetooth.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

// TEMP placeholder until the printer branch is merged: only what MainActivity uses.
class BluetoothPrinterPlugin(val activity: Activity) : MethodChannel.MethodCallHandler {
    class Op {
        fun finish(reason: String) {}
        fun cancel(notify: Boolean) {}
        fun cancel(reason: String, notify: Boolean) {}
        fun close(reason: String, notify: Boolean) {}
    }
    var disposed = false
    var channel: MethodChannel? = null
    var stopping = false
    var permissionRequested = false
    internal val permissionWaiters = mutableListOf<PermissionWaiter>()
    internal val enableWaiters = mutableListOf<PermissionWaiter>()
    val gattCallback = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }
    var discoveryRequest: Op? = null
    var pairingOperation: Op? = null
    var printOperation: Op? = null
    var socketJob: Op? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val executor = Executors.newCachedThreadPool()
    fun getAdapter(): BluetoothAdapter? = null
    fun disconnectSession(reason: String) {}
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = result.notImplemented()
}
