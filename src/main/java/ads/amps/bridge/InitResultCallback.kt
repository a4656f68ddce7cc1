/*
 * Turns AMPS SDK init callbacks into initSuccess or initFailed events dispatched on the main
 * thread.
 */
package ads.amps.bridge

import android.os.Looper

import app.support.ActivityHolder

import xyz.calretra.amps.common.AMPSError
import xyz.calretra.amps.init.inter.IAMPSInitCallback

/**
 * Receives AMPS SDK initialization callbacks and forwards the result as an event.
 */
class InitResultCallback(@JvmField val owner: ServiceHolder) : IAMPSInitCallback {

    override fun successCallback() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Casting null to Any? selects the primary constructor so initSuccess is the target; a
            // bare null would pick the String? overload and swap them.
            ActivityHolder.runOnMainThread(DispatchRunnable(0, "initSuccess", null as Any?))
        } else {
            // Off the main thread, success is posted as a TaskRunnable for the owner.
            MainThread.mainHandler.post(TaskRunnable(owner))
        }
    }

    override fun failCallback(error: AMPSError?) {
        // A missing error or code reports -1.
        val code = error?.code?.toInt() ?: -1
        val map = mapOf(
            Pair("code", code),
            Pair("message", error?.message),
        )
        ActivityHolder.runOnMainThread(DispatchRunnable(0, "initFailed", map))
    }
}
