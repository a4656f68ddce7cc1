package app.support

object LazyFactory {
    /**
     * Static entry point; the initializer is passed to the stdlib's lazy unchanged.
     */
    @JvmStatic
    fun <T : Any> createLazy(initializer: () -> T): Lazy<T> = lazy(initializer)
}
