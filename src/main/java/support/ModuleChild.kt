package support

/**
 * A child of a splash bottom module.
 */
abstract class ModuleChild
