/*
 * Holds a fixed set of placeholder device names in English and Chinese; the English entries are
 * lowercase.
 */
package app.bluetooth.printer;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class DeviceNameFilter {
	public static final Set unknownNames = SetsKt.setOf(new String[]{"unknown", "unknown bluetooth device", "unknown device", "未知蓝牙设备", "未知设备"});
}
