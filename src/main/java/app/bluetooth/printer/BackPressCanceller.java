/*
 * Back-press handler, enabled from construction, that cancels the barcode scanner with a canceled
 * result.
 */
package app.bluetooth.printer;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

import com.km.flutter_label_app.plugins.BarcodeScannerActivity;

public final class BackPressCanceller extends OnBackPressedCallback {
	public final BarcodeScannerActivity scanner;

	public BackPressCanceller(BarcodeScannerActivity scanner) {
		super(true);
		this.scanner = scanner;
	}

	@Override
	public final void handleOnBackPressed() {
		BarcodeScannerActivity scanner = this.scanner;
		// The shared finished flag lets only the first finishing path set a result, so repeated
		// back presses do nothing.
		if (scanner.finished.compareAndSet(false, true)) {
			scanner.setResult(Activity.RESULT_CANCELED);
			scanner.finish();
		}
	}
}
