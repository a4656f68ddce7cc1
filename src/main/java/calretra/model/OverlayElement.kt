package calretra.model

/**
 * A part of a unified ad's own layout, placed in dp.
 */
abstract class OverlayElement
