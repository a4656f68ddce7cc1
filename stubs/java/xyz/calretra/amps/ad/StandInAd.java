// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): what its ad
// kinds share. An ad loads at once and reports it; shown, it is a plain view with the word "Ad" and
// a "Close" control, which reports when it comes on screen, a click on it and its close. Destroy
// ends it.
package xyz.calretra.amps.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import xyz.calretra.amps.common.AMPSRequestParameters;

public abstract class StandInAd {
    private final AMPSRequestParameters parameters;
    private final Runnable loaded, shown, clicked, closed;
    private boolean ready, destroyed;
    private View view;

    protected StandInAd(AMPSRequestParameters parameters, Runnable loaded, Runnable shown, Runnable clicked,
            Runnable closed) {
        this.parameters = parameters;
        this.loaded = loaded;
        this.shown = shown;
        this.clicked = clicked;
        this.closed = closed;
    }

    public void loadAd() {
        if (!destroyed) {
            ready = true;
            loaded.run();
        }
    }

    /** Nothing is cached ahead of a load here. */
    public void preLoad() {
    }

    public void addPreLoadAdInfo() {
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    /** No bidding here, so no price. */
    public int getEcpm() {
        return 0;
    }

    public String getSeatId() {
        return parameters.getSpaceId();
    }

    public Map<String, Object> getMediaExtraInfo() {
        return isReady() ? Collections.singletonMap("spaceId", parameters.getSpaceId()) : null;
    }

    public void destroy() {
        destroyed = true;
        removeView();
    }

    /** Shows a loaded ad once, filling container (the activity's content when it is full-screen). */
    protected void showIn(ViewGroup container) {
        if (!isReady() || container == null) {
            return;
        }
        ready = false;
        view = plainView(container.getContext(), shown, clicked, () -> {
            removeView();
            closed.run();
        });
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected static ViewGroup content(Activity activity) {
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    private void removeView() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    /** The plain ad view: shown is reported when it first comes on screen. */
    public static View plainView(Context context, Runnable shown, Runnable clicked, Runnable closed) {
        FrameLayout ad = new FrameLayout(context);
        ad.setBackgroundColor(Color.rgb(255, 224, 130));
        ad.setMinimumHeight((int) (100 * context.getResources().getDisplayMetrics().density));
        TextView word = new TextView(context);
        word.setText("Ad");
        word.setTextColor(Color.BLACK);
        ad.addView(word, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        TextView close = new TextView(context);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        ad.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        ad.setOnClickListener(v -> clicked.run());
        close.setOnClickListener(v -> closed.run());
        whenShown(ad, shown);
        return ad;
    }

    /** Runs shown once, when view first comes on screen. */
    public static void whenShown(View view, Runnable shown) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                shown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
