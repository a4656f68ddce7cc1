/*
 * Turns a loosely typed map into a SplashBottomModule. The root must have type 'parent', and its
 * height and background color fall back to defaults. Each child map is matched to a ChildType by
 * its type name and read into an image child or a text child. A field of the wrong type becomes
 * null instead of failing, and diagnostics go to standard output.
 */
package app.support

import calretra.model.ChildType
import calretra.model.SplashBottomImageChild
import calretra.model.SplashBottomModule
import calretra.model.SplashBottomTextChild

object SplashBottomModuleMapper {
    @JvmStatic
    fun fromMap(input: Map<String, Any?>?): SplashBottomModule? {
        if (input == null) {
            println("SplashBottomModule.fromMap: Input map is null, returning default.")
            return null
        }
        // A missing type key also fails here, because null differs from 'parent'. As with a null
        // map, the result is null rather than a default module.
        if (input["type"] != "parent") {
            println(
                "SplashBottomModule.fromMap: Invalid map structure. Expected type 'parent', but got " +
                    input["type"] + ". Proceeding with caution."
            )
            return null
        }
        // Any Number is accepted, so Int 40 becomes 40.0. A missing or non-numeric height becomes
        // 0.0, and a missing color becomes the transparent #00000000.
        val height = (input["height"] as? Number)?.toDouble() ?: 0.0
        val backgroundColor = input["backgroundColor"] as? String ?: "#00000000"
        val children = input["children"] as? List<*>

        var imgChildren: SplashBottomImageChild? = null
        var textChildren: SplashBottomTextChild? = null
        val initialized: Boolean
        if (children != null) {
            // Entries that are not maps are skipped silently. A later child of the same type
            // replaces an earlier one, so with two image children only the last is kept.
            for (child in children) {
                if (child is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    val childMap = child as Map<String, Any?>
                    val typeName = childMap["type"] as? String
                    // An unmatched or missing type name gives null, so that child is only logged
                    // and nothing is built for it.
                    val childType = ChildType.values().firstOrNull { it.typeName == typeName }
                    when (childType) {
                        null -> println("SplashBottomModule.fromMap: Unknown child type: " + childMap["type"])
                        ChildType.IMAGE -> {
                            imgChildren = SplashBottomImageChild(
                                (childMap["width"] as? Number)?.toDouble(),
                                (childMap["height"] as? Number)?.toDouble(),
                                childMap["imagePath"] as? String,
                                (childMap["x"] as? Number)?.toDouble(),
                                (childMap["y"] as? Number)?.toDouble(),
                            )
                        }
                        ChildType.TEXT -> {
                            textChildren = SplashBottomTextChild(
                                (childMap["fontSize"] as? Number)?.toDouble(),
                                childMap["color"] as? String,
                                childMap["text"] as? String,
                                (childMap["x"] as? Number)?.toDouble(),
                                (childMap["y"] as? Number)?.toDouble(),
                            )
                        }
                    }
                }
            }
            initialized = true
        } else if (input["type"] == "parent") {
            initialized = true
        } else {
            initialized = false
        }
        // Every module returned here has passed the parent check, so initialized comes out true;
        // SplashBottomViewFactory returns null for any module where it is false.
        return SplashBottomModule(imgChildren, textChildren, height, backgroundColor, initialized)
    }
}
