/*
 * Reads the running device's build properties and returns them as a JSON string keyed by Chinese
 * labels; getSDK returns a fixed version string.
 */
package com.example.km_blue;

import android.os.Build;

import org.json.JSONObject;

public class DeviceDetails {

    public static String getSDK() {
        return "20250527";
    }

    public static String getDeviceDetails() {

        // Any exception while building the JSON gives an empty string, never null. The android
        // version entry is the numeric API level, while the system version entry is the release
        // string.
        try {

            JSONObject json = new JSONObject();

            json.put("品牌", getDeviceBrand());

            json.put("型号", getDeviceModel());

            json.put("android版本", getAndroidVersion());

            json.put("系统版本", getOsVersion());

            return json.toString();

        } catch (Exception eee) {

            eee.getStackTrace();

            return "";
        }
    }

    public static String getDeviceModel() {

        return android.os.Build.MODEL;
    }

    public static String getDeviceBrand() {

        return android.os.Build.BRAND;
    }

    public static int getAndroidVersion() {

        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getOsVersion() {

        return android.os.Build.VERSION.RELEASE;
    }
}
