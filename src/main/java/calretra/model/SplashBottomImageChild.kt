/*
 * Optional size, image path and position of a bottom image.
 */
package calretra.model

import support.ModuleChild

data class SplashBottomImageChild(
    val width: Double?,
    val height: Double?,
    val imagePath: String?,
    val x: Double?,
    val y: Double?
) : ModuleChild()
