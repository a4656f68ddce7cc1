/*
 * Runs one of three deferred actions for an EditorMediaPlugin, chosen by kind: rerun its pending
 * action, open the barcode scanner for a waiting scan request, or create and return the editor
 * media directory under the app's files directory.
 */
package app.bluetooth.printer;

import android.app.Activity;
import android.content.Intent;

import com.km.flutter_label_app.plugins.BarcodeScannerActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class ActionThunk implements Function0 {
	public final int kind;
	public final EditorMediaPlugin owner;

	public ActionThunk(EditorMediaPlugin owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final Object invoke() {
		// Kind 0 and unlisted kinds behave alike; only kind 2 returns a File rather than Unit.
		switch (kind) {
			case 0:
				owner.runPendingAction();
				return Unit.INSTANCE;
			case 1:
				EditorMediaPlugin plugin = owner;
				Activity activity = plugin.activity;
				MethodChannel.Result result = plugin.pendingScanResult;
				if (result == null) {
					return Unit.INSTANCE;
				}

				try {
					activity.startActivityForResult(
						new Intent(activity, BarcodeScannerActivity.class),
						48106
					);
				} catch (Exception exception) {
					// The pending result is cleared before the error reply, so this path answers
					// it only once.
					plugin.pendingScanResult = null;
					String message = exception.getMessage();
					result.error("missing_ability", message != null ? message : "Barcode scanner is unavailable", null);
				}

				return Unit.INSTANCE;
			case 2:
				File mediaDir = new File(owner.activity.getFilesDir(), "editor_media");
				// The result of mkdirs is ignored, so an existing directory is returned as is.
				mediaDir.mkdirs();
				return mediaDir;
			default:
				owner.runPendingAction();
				return Unit.INSTANCE;
		}
	}
}
