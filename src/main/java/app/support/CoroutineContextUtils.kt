package app.support

import coroutine.ContextElement
import coroutine.ContextKey
import coroutine.EmptyTaskContext
import coroutine.TaskContext

object CoroutineContextUtils {
    @JvmStatic
    fun minusKey(element: ContextElement, key: ContextKey): TaskContext {
        // Removing an element's own key leaves the empty context; any other key leaves the element
        // unchanged.
        return if (element.key == key) EmptyTaskContext.instance else element
    }
}
