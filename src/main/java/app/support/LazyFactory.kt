package app.support

import core.LazyBox

object LazyFactory {
    /**
     * Static entry point; the initializer is passed to LazyBox unchanged.
     */
    @JvmStatic
    fun <T : Any> createLazy(initializer: () -> T): LazyBox<T> = LazyBox(initializer)
}
