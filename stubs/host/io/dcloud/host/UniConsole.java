// The start's uni-app side: plays the uni-app runtime's part for the printer module and no more.
// Each line of standard input names a module class of com.example.km_blue, one of its @JSMethod
// methods and the argument text, e.g.
//   LocalAreaNetwork net_connectScoket {"host":"127.0.0.1","port":9100}
// A module is created once per class, with an instance on an activity under Robolectric. What
// comes back through the JSCallback and through MyEventManager is printed.
package io.dcloud.host;

import android.app.Activity;
import android.os.Looper;

import com.example.km_blue.MyEventManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import host.Printer;

import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

public class UniConsole {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MyEventManager.addListener(event -> System.out.println("event " + event.getType() + ": " + event.getMsg()));
            Map<String, UniModule> modules = new HashMap<>();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] part = line.trim().split(" ", 3);
                if (part.length < 2 || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                if (line.trim().equals("printer on")) {
                    // The Bluetooth printer stand-in of the app's printer channel (host.Printer).
                    shadowOf(activity.getApplication()).grantPermissions(
                            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
                    Printer.INSTANCE.switchOn(null);
                    Printer.INSTANCE.setReport(text -> {
                        System.out.println("  " + text);
                        return kotlin.Unit.INSTANCE;
                    });
                    shadowOf(Looper.getMainLooper()).idle();
                    continue;
                }
                UniModule module = modules.get(part[0]);
                if (module == null) {
                    module = (UniModule) Class.forName("com.example.km_blue." + part[0]).getDeclaredConstructor().newInstance();
                    module.mWXSDKInstance = new UniSDKInstance(activity);
                    modules.put(part[0], module);
                }
                Method method = null;
                for (Method m : module.getClass().getMethods()) {
                    if (m.getName().equals(part[1]) && m.isAnnotationPresent(JSMethod.class)) {
                        method = m;
                    }
                }
                if (method == null) {
                    System.out.println("no @JSMethod " + part[1]);
                    continue;
                }
                CountDownLatch answered = new CountDownLatch(1);
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == JSCallback.class) {
                        values[i] = (JSCallback) data -> {
                            System.out.println("callback: " + data);
                            answered.countDown();
                        };
                    } else {
                        // Each non-callback parameter gets the whole argument text as one String,
                        // while the uni-app runtime converts the JS arguments to each parameter's
                        // own type.
                        values[i] = part.length > 2 ? part[2] : "";
                    }
                }
                method.invoke(module, values);
                if (values.length > 0 && values[values.length - 1] instanceof JSCallback && !answered.await(3, TimeUnit.SECONDS)) {
                    System.out.println("(no callback)");
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
