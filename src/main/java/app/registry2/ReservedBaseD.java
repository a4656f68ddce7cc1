/*
 * Empty abstract class with no members, so subclasses inherit nothing.
 */
package app.registry2;

public abstract class ReservedBaseD {
}
