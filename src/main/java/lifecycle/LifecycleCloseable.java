/*
 * Closes an observing instance when its lifecycle owner is destroyed, because close is bound to
 * the destroy event.
 */
package lifecycle;

import resource.Releasable;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.io.Closeable;

public interface LifecycleCloseable extends Closeable, LifecycleObserver, Releasable {
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void close();
}
