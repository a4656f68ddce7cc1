/*
 * Maps each splash bottom child kind to the type string that names it.
 */
package calretra.model

/**
 * The kinds of child in a splash bottom module, by the "type" the Dart side gives them.
 */
enum class ChildType(val typeName: String) {
    IMAGE("image"),
    TEXT("text"),
}
