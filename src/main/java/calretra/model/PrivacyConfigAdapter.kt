package calretra.model

import xyz.calretra.amps.init.AMPSPrivacyConfig

/**
 * The "adController" map of the init call, handed to the SDK whole as its privacy config.
 */
class PrivacyConfigAdapter(val adController: Map<*, *>) : AMPSPrivacyConfig()
