/*
 * Binds and unbinds a BluetoothPlugin service connection. bindService refuses a target whose
 * package is marked stopped. Otherwise it binds through ServiceBinder with the executor on API 29
 * and later, or through Context.bindService. unbindService swallows the exceptions an unbind can
 * throw, so callers can call it without checking whether the connection is bound.
 */
package app.connection;

import bluetooth.BluetoothPlugin;

import compat.ServiceBinder;

import context.HelperHolder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public final class ConnectionTracker {
    public static final Object lock = new Object();
    public static volatile ConnectionTracker instance;

    public final void unbindService(Context context, BluetoothPlugin connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
            // the service was not bound or is already gone
        }
    }

    public final boolean bindService(final Context context, String str, Intent intent, BluetoothPlugin connection, Executor executor) {
        ComponentName component;
        // Only explicit intents are checked; with no component, the stopped check is skipped and
        // binding goes ahead.
        if ((component = intent.getComponent()) != null) {
            String packageName = component.getPackageName();
            // A break out of this block means binding may proceed; reaching the end logs and
            // returns false. An unknown package also breaks out, so binding is still tried.
            notStopped:
            {
                try {
                    Context helperContext = HelperHolder.getHelper(context).helper;
                    PackageManager packageManager = helperContext.getPackageManager();
                    int flags = packageManager.getApplicationInfo(packageName, 0).flags;
                    if ((flags & ApplicationInfo.FLAG_STOPPED) == 0) {
                        break notStopped;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    break notStopped;
                }

                Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                return false;
            }
        }

        boolean bound;
        // Without an executor the older Context path is used, even on API 29 and later.
        if (Build.VERSION.SDK_INT >= 29 && executor != null) {
            bound = ServiceBinder.bindService(context, intent, executor, connection);
        } else {
            bound = context.bindService(intent, connection, 4225);
        }

        return bound;
    }
}
