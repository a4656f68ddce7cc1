package xyz.calretra.amps.channel.ms.collection.hook;

import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class HookInvocationHandler implements InvocationHandler {
    public final int hookType;
    public final MSHookManager manager;
    public final View view;
    public final Object originalListener;

    public HookInvocationHandler(MSHookManager manager, View view, Object originalListener, int hookType) {
        this.hookType = hookType;
        this.manager = manager;
        this.view = view;
        this.originalListener = originalListener;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (this.hookType) {
            case 0:
                return MSHookManager.invokeTouchListener(this.manager, this.view, this.originalListener, proxy, method, args);
            default:
                return MSHookManager.invokeSwipeListener(this.manager, this.view, this.originalListener, proxy, method, args);
        }
    }
}
