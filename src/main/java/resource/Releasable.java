package resource;

/** Marks an object that LifecycleCloseable releases; it declares nothing itself. */
public interface Releasable {
}
