package xyz.calretra.amps.channel.ms.collection.hook;

import android.app.Activity;

public final class DelayedHookRunnable implements Runnable {
    public final int hookType;
    public final MSHookManager manager;
    public final Activity activity;

    public DelayedHookRunnable(MSHookManager manager, Activity activity, int hookType) {
        this.hookType = hookType;
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.hookType) {
            case 0:
                MSHookManager.runInterstitialHook(this.manager, this.activity);
                return;
            default:
                MSHookManager.runRewardedHook(this.manager, this.activity);
                return;
        }
    }
}
