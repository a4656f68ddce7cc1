/*
 * Labels each editor media request by what is to be picked or captured.
 */
package app.bluetooth.printer

/**
 * What an editor media request asks the picker or camera for.
 */
enum class CaptureKind {
    IMAGE,
    IMAGES,
    PDF,
    WEBVIEW_FILE,
}
