/*
 * Pairs optional image and text children with required height, color and initialized flag.
 */
package calretra.model

data class SplashBottomModule(
    val imgChildren: SplashBottomImageChild?,
    val textChildren: SplashBottomTextChild?,
    val height: Double,
    val backgroundColor: String,
    val initialized: Boolean
)
