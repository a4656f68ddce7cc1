/*
 * Checked exception for loader failures, with or without an underlying cause.
 */
package module.loader;

public final class LoaderException extends Exception {

    public LoaderException(String message) {
        super(message);
    }

    public LoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
