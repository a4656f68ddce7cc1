package ads.amps.bridge;

import pool.KeyedLockPool;

/**
 * The pool is static and shared by every user of this class, and instance starts null.
 */
public final class ServiceHolder {
    public static final KeyedLockPool factory = new KeyedLockPool(8);
    public static volatile ServiceHolder instance;
}
