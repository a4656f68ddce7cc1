package app.bluetooth.printer;

import java.util.Set;

import collect.SetUtils;

public abstract class DeviceNameFilter {
	/**
	 * Set lookup is exact, so the English entries match only lowercase input.
	 */
	public static final Set unknownNames = SetUtils.setOf(new String[]{"unknown", "unknown bluetooth device", "unknown device", "未知蓝牙设备", "未知设备"});
}
