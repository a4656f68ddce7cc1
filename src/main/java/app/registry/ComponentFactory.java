/*
 * Serves several registry roles from one class: a KeyFactory lookup, double-checked lazy
 * singletons for the banner hub and the unified ad listener, a ConcurrentSkipListMap constructor,
 * a kind-driven component builder that uses a ComponentLookup, and a wall-clock time source. The
 * kind given at construction affects only create.
 */
package app.registry;

import ads.amps.bridge.BannerEventHub;
import ads.amps.bridge.UnifiedAdListener;

import components.ComponentLookup;
import components.TypeKey;

import crypto.EngineFactory;

import handlers.ExtraHandler;
import handlers.PrimaryHandler;

import registrants.RegistrantHolder;
import registrants.RegistrantSet;

import sdk.SdkInitListener;

import services.ServiceConfig;
import services.ServiceController;

import sync.RegistryLock;

import timing.Clock;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public final class ComponentFactory implements EngineFactory, SdkInitListener, TypeKey, Clock {
    public final int kind;

    public ComponentFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object getEngine(final String str, final Provider provider) throws NoSuchAlgorithmException {
        // With no provider, the standard lookup takes the most preferred installed provider for
        // the algorithm name. NoSuchAlgorithmException propagates when no provider supports it.
        KeyFactory keyFactory;
        if (provider == null) {
            keyFactory = KeyFactory.getInstance(str);
        } else {
            keyFactory = KeyFactory.getInstance(str, provider);
        }

        return keyFactory;
    }

    /**
     * Double-checked lazy init. The volatile instance field lets the unlocked read see a fully
     * built hub. The lock is the class, so callers of every factory are serialized.
     */
    public BannerEventHub getBridgeSingleton() {
        BannerEventHub hub = BannerEventHub.instance;
        if (hub == null) {
            synchronized(ComponentFactory.class) {
                // The field is read again under the lock, so a thread that lost the race returns
                // the hub the winner stored rather than making a second one.
                hub = BannerEventHub.instance;
                if (hub == null) {
                    hub = new BannerEventHub();
                    BannerEventHub.instance = hub;
                }

                return hub;
            }
        } else {
            return hub;
        }
    }

    /**
     * Uses the same double-checked pattern and the same class lock as the banner getter, so the
     * two getters also wait on each other.
     */
    public UnifiedAdListener getRegistrySingleton() {
        UnifiedAdListener listener = UnifiedAdListener.instance;
        if (listener == null) {
            synchronized(ComponentFactory.class) {
                // A second read inside the lock keeps exactly one listener stored when several
                // threads arrive together.
                listener = UnifiedAdListener.instance;
                if (listener == null) {
                    listener = new UnifiedAdListener();
                    UnifiedAdListener.instance = listener;
                }

                return listener;
            }
        } else {
            return listener;
        }
    }

    @Override
    public Object construct() {
        // Returns a new, empty, sorted concurrent map on each call.
        return new ConcurrentSkipListMap();
    }

    @Override
    public Object create(final ComponentLookup lookup) {
        Object result;
        switch(this.kind) {
            // Kind 4 gathers every registered RegistrantHolder into one RegistrantSet.
            case 4:
                Set registrants = lookup.getAll(RegistrantHolder.class);
                result = new RegistrantSet(registrants);
                break;
            case 5:
                // Kind 5 receives a provider for RegistryLock rather than the lock itself.
                result = new RegistrantHolder(lookup.getProvider(RegistryLock.class));
                break;
            default:
                // Every other kind, including 0, builds a ServiceController from the config and
                // both handlers. Each lookup.get result is cast, so a wrongly typed registration
                // fails here with ClassCastException.
                ServiceConfig config = (ServiceConfig)lookup.get(ServiceConfig.class);
                result = new ServiceController(config, (PrimaryHandler)lookup.get(PrimaryHandler.class), (ExtraHandler)lookup.get(ExtraHandler.class));
        }

        return result;
    }

    @Override
    public long getTime() {
        // Returns epoch milliseconds from the wall clock, so values can jump if the device time is
        // changed.
        return System.currentTimeMillis();
    }
}
