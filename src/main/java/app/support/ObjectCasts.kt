/*
 * Checks a value against the Java class behind a ClassHandle and throws ClassCastException with a
 * readable type name when it does not match. It returns nothing, so returning normally is the only
 * sign of success.
 */
package app.support

import mapping.ClassMapping
import reflection.ClassHandle

object ObjectCasts {
    // Function types are checked by arity, primitive classes against their boxed type.
    @JvmStatic
    fun castOrThrow(kClass: ClassHandle, value: Any?) {
        val jClass: Class<*> = (kClass as kotlin.jvm.internal.e).a
        val functionArities = kotlin.jvm.internal.e.b
        val arity = functionArities[jClass] as Int?
        val matches = if (arity != null) {
            kotlin.jvm.internal.s.b(arity, value)
        } else {
            // Class.isInstance is always false for a primitive class, so for those the class that
            // ClassMapping.objectType returns for q.a(jClass) is tested instead.
            val targetClass = if (jClass.isPrimitive) ClassMapping.objectType(kotlin.jvm.internal.q.a(jClass)) else jClass
            targetClass.isInstance(value)
        }
        if (!matches) {
            var name: String? = null
            // Anonymous and local classes skip naming, so name stays null in the message.
            if (!jClass.isAnonymousClass && !jClass.isLocalClass) {
                val qualifiedNames = kotlin.jvm.internal.e.c
                // An array whose primitive component name has an entry in e.c is named as that
                // entry plus Array; every other array is reported as kotlin.Array, and other
                // classes use their e.c entry or else their canonical name.
                if (jClass.isArray) {
                    val componentType = jClass.componentType
                    if (componentType.isPrimitive) {
                        val componentName = qualifiedNames[componentType.name] as String?
                        if (componentName != null) {
                            name = componentName + "Array"
                        }
                    }
                    if (name == null) {
                        name = "kotlin.Array"
                    }
                } else {
                    name = qualifiedNames[jClass.name] as String? ?: jClass.canonicalName
                }
            }
            throw ClassCastException("Value cannot be cast to $name")
        }
    }
}
