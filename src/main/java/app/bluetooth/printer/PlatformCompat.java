/*
 * Static one-line wrappers over Android APIs for notification channels, autofill, BLE scan
 * settings, media seeking and language ranges; each wrapped call needs API level 26 or later.
 */
package app.bluetooth.printer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.le.ScanSettings;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewStructure;

import io.flutter.embedding.android.FlutterView;

import java.util.Locale;

/** Thin wrappers around platform calls. */
public abstract class PlatformCompat {
	public static NotificationChannel createDownloadChannel() {
		// Builds the channel without registering it; registering is left to the caller.
		return new NotificationChannel("111111", "channel_appdownloader", NotificationManager.IMPORTANCE_DEFAULT);
	}

	public static void markImportantForAutofill(FlutterView flutterView) {
		flutterView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
	}

	public static void hideBadge(NotificationChannel channel) {
		channel.setShowBadge(false);
	}

	public static Locale.LanguageRange newLanguageRange(String range) {
		// Throws IllegalArgumentException when the range is not well formed.
		return new Locale.LanguageRange(range);
	}

	public static void setAutofillTypeText(ViewStructure view) {
		view.setAutofillType(View.AUTOFILL_TYPE_TEXT);
	}

	public static void setNonLegacy(ScanSettings.Builder settings) {
		// With legacy turned off, scan results also include extended advertisements, not only
		// legacy ones.
		settings.setLegacy(false);
	}

	public static void setAllSupportedPhy(ScanSettings.Builder settings) {
		settings.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
	}

	public static void seekPreviousSync(MediaPlayer mediaPlayer, long time) {
		// Seeks to the sync frame at or before time, in milliseconds; the next two wrappers pick
		// the sync frame at or after it and the nearest sync frame.
		mediaPlayer.seekTo(time, MediaPlayer.SEEK_PREVIOUS_SYNC);
	}

	public static void seekNextSync(MediaPlayer mediaPlayer, long time) {
		mediaPlayer.seekTo(time, MediaPlayer.SEEK_NEXT_SYNC);
	}

	public static void seekClosestSync(MediaPlayer mediaPlayer, long time) {
		mediaPlayer.seekTo(time, MediaPlayer.SEEK_CLOSEST_SYNC);
	}

	public static void silenceChannel(NotificationChannel channel) {
		// A null sound and null attributes make the channel silent.
		channel.setSound(null, null);
	}

	public static void noop() {
	}
}
