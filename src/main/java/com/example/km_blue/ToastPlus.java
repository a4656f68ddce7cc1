package com.example.km_blue;

import android.app.Activity;
import android.content.Context;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

public class ToastPlus extends UniModule {
    String path = "";
    JSCallback jsCallback;
    // 使用 @JSMethod 注解标记这个方法，表明这个方法可以被 JS 调用
    @JSMethod(uiThread = true)
    public void processData(String data, JSCallback callback) {
        jsCallback = callback;

        // 获取 WXSDKInstance 对象，这个对象代表了 Weex 引擎的实例
        if (mWXSDKInstance == null) {
            // 如果 WXSDKInstance 对象为空，那么就直接返回
            return;
        }
        // 获取 Context 对象，这个对象代表了 Android 环境中的 Context
        Context context = mWXSDKInstance.getContext();
        // 如果 Context 对象不是一个 Activity 对象，那么就直接返回
        if (!(context instanceof Activity)) {
            return;
        }
        path = data+"";
        MyEventManager.postMsg("我是从原生发来的数据"+"processDat","");

    }

    // 使用 @JSMethod 注解标记这个方法，表明这个方法可以被 JS 调用
    @JSMethod(uiThread = true)
    public void processDataa(String data, JSCallback callback) {
        jsCallback = callback;

        // 获取 WXSDKInstance 对象，这个对象代表了 Weex 引擎的实例
        if (mWXSDKInstance == null) {
            // 如果 WXSDKInstance 对象为空，那么就直接返回
            return;
        }
        // 获取 Context 对象，这个对象代表了 Android 环境中的 Context
        Context context = mWXSDKInstance.getContext();
        // 如果 Context 对象不是一个 Activity 对象，那么就直接返回
        if (!(context instanceof Activity)) {
            return;
        }
        path = data+"";
        jsCallback.invoke(path);

    }
    @JSMethod(uiThread = true)
    public void showToast( String message) {
        // 获取 WXSDKInstance 对象，这个对象代表了 Weex 引擎的实例
        if (mWXSDKInstance == null) {
            // 如果 WXSDKInstance 对象为空，那么就直接返回
            return;
        }
        // 获取 Context 对象，这个对象代表了 Android 环境中的 Context
        Context context = mWXSDKInstance.getContext();
        // 如果 Context 对象不是一个 Activity 对象，那么就直接返回
        if (!(context instanceof Activity)) {
            return;
        }
        MyEventManager.postMsg("我是从原生发来的数据"+"showToast","");

    }


}
