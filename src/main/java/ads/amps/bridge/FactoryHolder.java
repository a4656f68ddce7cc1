package ads.amps.bridge;

/**
 * One holder for the whole process, made when the plug-in first attaches.
 */
public final class FactoryHolder {
    static public volatile FactoryHolder instance;
}
