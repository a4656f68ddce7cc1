package ads.amps.bridge

// TEMP placeholder until the ad plug-in branch is merged.
class AmpsPlugin {
    var channel: io.flutter.plugin.common.MethodChannel? = null
}
