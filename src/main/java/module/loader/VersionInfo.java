/*
 * Mutable holder for major, minor and patch numbers, each starting at zero.
 */
package module.loader;

public final class VersionInfo {
    public int major = 0;
    public int minor = 0;
    public int patch = 0;
}
