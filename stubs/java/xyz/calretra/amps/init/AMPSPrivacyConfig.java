// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): what the app
// allows the SDK to collect. The stand-in collects nothing, so it asks nothing of it.
package xyz.calretra.amps.init;

public abstract class AMPSPrivacyConfig {
}
