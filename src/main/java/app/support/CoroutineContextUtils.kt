/*
 * Removes a key from a single-element coroutine context: if the element's own key matches, the
 * result is the empty context; otherwise the element is returned unchanged.
 */
package app.support

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object CoroutineContextUtils {
    @JvmStatic
    fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
        return if (element.key == key) EmptyCoroutineContext else element
    }
}
