package app.sort;

/**
 * Subclasses must supply compareTo(Object), since Comparable is implemented without a type
 * argument.
 */
public abstract class Priority implements Comparable {
    public static final int DEFAULT_PRIORITY = 0;

    static {
        // Reading the field makes sure BannerRegistry is initialized with this class.
        int registryValue = BannerRegistry.value;
    }
}
