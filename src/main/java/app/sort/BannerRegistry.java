/*
 * One mutable static int shared process-wide; it starts at zero.
 */
package app.sort;

/** Holds the value that Priority reads when it is initialized. */
public final class BannerRegistry {
    public static int value;
}
