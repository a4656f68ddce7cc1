package xyz.calretra.amps.channel.ms.collection.hook;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xyz.calretra.amps.channel.IAMPSSelfClickReportListener;
import xyz.calretra.amps.channel.IChannelHookManager;
import xyz.calretra.amps.channel.ProxyClickListener;
import xyz.calretra.amps.tool.util.AMPSAesUtil;

public class MSHookManager implements IChannelHookManager {

    private IAMPSSelfClickReportListener mIAMPSSelfClickReportListener;
    private static final Map<Integer, Long> lastClickRecord = new ConcurrentHashMap<>();
    private Object proxyListener;

    private static final Map<String, String> info = new HashMap<>();
    static {
        info.put("a", "6TsTAoLkjAMUMhWDanSpsUHqMclQEwKo3Sk+6SPicDh4+JDete7KhjwaLUh6QCgL");
        info.put("b", "6TsTAoLkjAMUMhWDanSpsUHqMclQEwKo3Sk+6SPicDjIcLsQMlNprHohFan+BUem");
        info.put("c", "4wdHtmeRcBRQ1vczLqIcdA==");
        info.put("d", "BNLJWbLGp85JDrx7Els3Qw==");
        info.put("e", "cHSq1uxhLYdL+j7/e7LhHw==");
        info.put("f", "JypNC1yRuaaNR3O0ArPktDuaG9QeRKfhMZdbbBFLeFDwBqeeuWpgNMXAbLr1RC0+");
        info.put("g", "JypNC1yRuaaNR3O0ArPktPysStBphZ8Eik3jw/qZ3GBT3hC3YG2EGYQ2Mk1wLN6s");
        info.put("h", "XBOo+EY7hckLjmd4I82SuCWTs53YEeelMs8Ch9fwEqU=");
        info.put("i", "ncqMGOJHi75DdiOax25AjpRbwc08y4S+/TR4RrV0RD6sJOuRj3lXv+h9hTK0KKL/");
        info.put("j", "sX6ZkwjYuau68jtkODuLDA+bKb1Oqqi98b1CiCf0bT0=");
        info.put("k", "nyQAgTuhCVZ7KBmTMTRO9vdKZZnz5c+YKRk+ubId5es=");
        info.put("l", "IaY9L3Ivz1f1v9Oz0/Vg+4mVXIJvKNRjepl382Ft1Ds=");
        info.put("m", "cLf1+aK5+op8Taw1b1i1E0FhWsOpVHCTqKvvdxyHFWg=");
        info.put("n", "yQ1i/chNiDD0XCmICcgcaJAbiraYtLzXXjNRcowVUbA=");
        info.put("o", "yFEXUEXXCxiEU77RTjB8FZnb7ArwmpY+M/KyBTJ8PJPRIVvI5CnkmVF8MehPRJT8");
    }

    public MSHookManager(IAMPSSelfClickReportListener selfClickReportListener) {
        this.mIAMPSSelfClickReportListener = selfClickReportListener;
    }

    public static Object invokeSwipeListener(MSHookManager manager, View view, Object originalListener, Object proxy, Method method, Object[] args) throws Throwable {
        return manager.swipeListenerCallback(view, originalListener, proxy, method, args);
    }

    public static void runRewardedHook(MSHookManager manager, Activity activity) {
        manager.hookRewardedViews(activity);
    }

    public static void runInterstitialHook(MSHookManager manager, Activity activity) {
        manager.hookInterstitialViews(activity);
    }

    public static Object invokeTouchListener(MSHookManager manager, View view, Object originalListener, Object proxy, Method method, Object[] args) throws Throwable {
        return manager.touchPositionCallback(view, originalListener, proxy, method, args);
    }

    @Override
    public void hookShake(Object adObject) {
        try {
            Class<?> shakeManager = Class.forName( AMPSAesUtil.decryptToString(info.get("a")));
            Object shakeInstance = shakeManager.getDeclaredMethod("getInstance").invoke(null);
            Field mListenerListField = shakeManager.getDeclaredField("g");
            mListenerListField.setAccessible(true);
            List<?> listeners = (List<?>) mListenerListField.get(shakeInstance);
            if (listeners != null) {
                for (Object itemObj : listeners) {
                    Field bField = itemObj.getClass().getDeclaredField("b");
                    bField.setAccessible(true);
                    Object shakeListener = bField.get(itemObj);
                    if (shakeListener != null && !Proxy.isProxyClass(shakeListener.getClass())) {
                        Class<?> shakeLisnterClass = Class.forName(AMPSAesUtil.decryptToString(info.get("b")));
                        proxyListener = Proxy.newProxyInstance(
                            shakeLisnterClass.getClassLoader(),
                            new Class[]{shakeLisnterClass},
                            new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    if (method.getName().equals(AMPSAesUtil.decryptToString(info.get("c")))) {
                                        if (mIAMPSSelfClickReportListener != null) {
                                            mIAMPSSelfClickReportListener.onUploadClick();
                                        }
                                    }
                                    return method.invoke(shakeListener, args);
                                }
                            });
                        bField.set(itemObj, proxyListener);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hookBannerAd(Object adObject) {
        try {
            Class<?> clazz = adObject.getClass();
            Field bRootF = null;
            while (clazz != null && bRootF == null) {
                try {
                    bRootF = clazz.getDeclaredField(AMPSAesUtil.decryptToString(info.get("d")));
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
            if (bRootF != null) {
                bRootF.setAccessible(true);
                View adRootView = (View) bRootF.get(adObject);
                if (adRootView != null) {
                    adRootView.post(() -> {
                        int closeBtnId = adRootView.getContext().getResources().getIdentifier(
                                AMPSAesUtil.decryptToString(info.get("e")),
                                "id",
                                adRootView.getContext().getPackageName());

                        View targetView = adRootView.findViewById(closeBtnId);
                        if (targetView == null) {
                            targetView = adRootView;
                        }
                        hookOnClickListener(targetView);
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View findMeishuClickTarget(View roomView) {
        if (!(roomView instanceof ViewGroup)) return roomView;
        ViewGroup container = (ViewGroup) roomView;
        int mainClickId = roomView.getContext().getResources().getIdentifier(AMPSAesUtil.decryptToString(info.get("l")), "id", roomView.getContext().getPackageName());
        if (mainClickId != 0) {
            View mainClickTarget = roomView.findViewById(mainClickId);
            if (mainClickTarget != null) {
                return mainClickTarget;
            }
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            String className = child.getClass().getName();
            if (className.contains(AMPSAesUtil.decryptToString(info.get("m")))) {
                return child;
            }
        }
        return roomView;
    }

    @Override
    public void hookDrawAd(Object adObject) {
        try {
            Class<?> clazz = adObject.getClass();
            Field bRootF = null;
            View adRootView = null;
            while (clazz != null) {
                try {
                    bRootF = clazz.getDeclaredField(AMPSAesUtil.decryptToString(info.get("d")));
                    if (bRootF != null) break;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
            if (bRootF != null) {
                bRootF.setAccessible(true);
                adRootView = (View) bRootF.get(adObject);
            }
            if (adRootView == null) return;

            final View finalRootView = adRootView;
            finalRootView.post(() -> {
                View realClickTarget = findMeishuClickTarget(finalRootView);
                hookOnClickListener(realClickTarget);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hookNativeAd(View adObject) {
        if (adObject == null) return;
        adObject.postDelayed(new Runnable() {
            @Override
            public void run() {
                traverseAndHook(adObject);
            }
        }, 500);
        adObject.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                traverseAndHook(adObject);
            }
        });
    }

    @Override
    public void hookInterstitial(Activity adActivity) {
        if (adActivity == null) return;
        adActivity.getWindow().getDecorView().postDelayed(new DelayedHookRunnable(this, adActivity, 0), 500);
    }

    @Override
    public void hookRewarded(Activity adActivity) {
        if (adActivity == null) return;
        adActivity.getWindow().getDecorView().postDelayed(new DelayedHookRunnable(this, adActivity, 1), 800);
    }

    @Override
    public void hookSplash(Object adObject) {
        try {
            Field bField = adObject.getClass().getDeclaredField("b");
            bField.setAccessible(true);
            Object realSplashObj = bField.get(adObject);
            Field eField = realSplashObj.getClass().getDeclaredField("e");
            eField.setAccessible(true);
            View splashRootView = (View) eField.get(realSplashObj);
            if (splashRootView != null) {
                hookOnClickListener(splashRootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private void hookOnClickListener(View target) {
        try {
            Method getListenerInfoMethod = View.class.getDeclaredMethod("getListenerInfo");
            getListenerInfoMethod.setAccessible(true);
            Object listenerInfo = getListenerInfoMethod.invoke(target);

            Field mOnClickListenerField = Class.forName("android.view.View$ListenerInfo")
                    .getDeclaredField("mOnClickListener");
            mOnClickListenerField.setAccessible(true);
            View.OnClickListener originListener = (View.OnClickListener) mOnClickListenerField.get(listenerInfo);

            if (originListener != null && !(originListener instanceof ProxyClickListener)) {
                ProxyClickListener proxy = new ProxyClickListener(originListener, mIAMPSSelfClickReportListener);
                target.setOnClickListener(proxy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hookSpecialInteractionViews(View targetView) {
        String viewClassName = targetView.getClass().getName();
        if (viewClassName.equals("com.meishu.sdk.core.view.TouchAdContainer")) {
            hookTouchPositionListener(targetView);
        } else if (viewClassName.equals("com.meishu.sdk.core.view.SwipeView")) {
            hookSwipeListener(targetView);
        }
    }

    private void hookSwipeListener(View swipeView) {
        try {
            Field[] fields = swipeView.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Object listenerObj = field.get(swipeView);
                if (listenerObj != null) {
                    String listenerTypeName = field.getType().getName();
                    if (listenerTypeName.contains("OnSwipeListener") || listenerTypeName.contains("$b")) {
                        if (Proxy.isProxyClass(listenerObj.getClass())) {
                            return;
                        }
                        Object proxy = Proxy.newProxyInstance(
                                swipeView.getContext().getClassLoader(),
                                new Class[]{field.getType()},
                                new HookInvocationHandler(this, swipeView, listenerObj, 1)
                        );
                        field.set(swipeView, proxy);
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void hookTouchPositionListener(View containerView) {
        try {
            Field mTouchPositionListenerF = containerView.getClass().getDeclaredField("mTouchPositionListener");
            mTouchPositionListenerF.setAccessible(true);
            Object touchListenerObj = mTouchPositionListenerF.get(containerView);
            if (touchListenerObj == null) {
                return;
            }
            if (Proxy.isProxyClass(touchListenerObj.getClass())) {
                return;
            }
            // Throws if the SDK's listener interface is not present
            Class.forName("com.meishu.sdk.core.view.TouchPositionListener$b");
            Object proxy = Proxy.newProxyInstance(
                    touchListenerObj.getClass().getClassLoader(),
                    touchListenerObj.getClass().getInterfaces(),
                    new HookInvocationHandler(this, containerView, touchListenerObj, 0)
            );
            mTouchPositionListenerF.set(containerView, proxy);
        } catch (Exception e) {
        }
    }

    private void traverseAndHook(View view) {
        if (view == null) return;
        hookViewIfMatches(view);
        hookSpecialInteractionViews(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                traverseAndHook(group.getChildAt(i));
            }
        }
    }

    private void hookViewIfMatches(View view) {
        try {
            Field mListenerInfoField = View.class.getDeclaredField("mListenerInfo");
            mListenerInfoField.setAccessible(true);
            Object listenerInfo = mListenerInfoField.get(view);
            if (listenerInfo == null) return;
            Field mOnClickListenerField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
            mOnClickListenerField.setAccessible(true);
            View.OnClickListener originListener = (View.OnClickListener) mOnClickListenerField.get(listenerInfo);
            if (originListener == null) return;
            String listenerClassName = originListener.getClass().getName();
            if (listenerClassName.contains(AMPSAesUtil.decryptToString(info.get("n"))) ||
                    listenerClassName.contains(AMPSAesUtil.decryptToString(info.get("o")))) {
                if (!(originListener instanceof ProxyClickListener)) {
                    mOnClickListenerField.set(listenerInfo, new ProxyClickListener(originListener, mIAMPSSelfClickReportListener));
                }
            }
        } catch (Exception e) {
        }
    }

    private void hookInterstitialViews(Activity activity) {
        try {
            View videoCloseBtn = activity.findViewById(getResId(activity, AMPSAesUtil.decryptToString(info.get("f")), "id"));
            if (videoCloseBtn != null) hookOnClickListener(videoCloseBtn);
            View endCloseBtn = activity.findViewById(getResId(activity, AMPSAesUtil.decryptToString(info.get("g")), "id"));
            if (endCloseBtn != null) hookOnClickListener(endCloseBtn);
        } catch (Exception e) {
        }
    }

    private void hookRewardedViews(Activity activity) {
        try {
            String[] btnIds = {
                    AMPSAesUtil.decryptToString(info.get("h")),
                    AMPSAesUtil.decryptToString(info.get("i")),
                    AMPSAesUtil.decryptToString(info.get("j")),
                    AMPSAesUtil.decryptToString(info.get("k"))
            };
            for (String btnId : btnIds) {
                View btnView = activity.findViewById(getResId(activity, btnId, "id"));
                if (btnView != null) hookOnClickListener(btnView);
            }
        } catch (Exception ignored) {

        }
    }

    private Object touchPositionCallback(View touchContainer, Object originalListener, Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();

        if (methodName.contains("onAction") || methodName.contains("onClick")) {
            safeReportClick(touchContainer);
        }
        return method.invoke(originalListener, args);
    }

    private Object swipeListenerCallback(View swipeView, Object originalListener, Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName().toLowerCase();

        if (methodName.contains("success") || methodName.contains("swipe")) {
            safeReportClick(swipeView);
        }
        return method.invoke(originalListener, args);
    }

    // Reports at most one click per view within 2 seconds; the record is cleared after 3 seconds
    private void safeReportClick(View targetView) {
        if (targetView == null) {
            return;
        }

        int viewKey = System.identityHashCode(targetView);
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastClickRecord.get(viewKey);
        boolean needReport = (lastTime == null || (currentTime - lastTime) > 2000);

        if (needReport) {
            lastClickRecord.put(viewKey, currentTime);
            if (mIAMPSSelfClickReportListener != null) {
                mIAMPSSelfClickReportListener.onUploadClick();
            }
            targetView.postDelayed(() -> removeClickRecord(viewKey), 3000);
        }
    }

    private static void removeClickRecord(int viewKey) {
        lastClickRecord.remove(viewKey);
    }

}
