package ads.amps.bridge;

/**
 * One instance, shared by every user of this class.
 */
public final class ServiceHolder {
    public static volatile ServiceHolder instance = new ServiceHolder();
}
