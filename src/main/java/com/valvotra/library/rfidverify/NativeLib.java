/*
 * Holds two base64 strings that RfidVerifyUtils chooses between as the EC key for signature
 * checks.
 */
package com.valvotra.library.rfidverify;

public class NativeLib {

    // SDK生产【监制码】
    public static String getReleaseSecretKey = "MDIcLFSGWwJOjy3XWFOFQ2KQMSXTAlNCecJ0DHqFYTQhDWqH/V5gHwbPGkVNHaVPDZD6SG==";

    // SDK测试【监制码】
    public static String getTestSecretKey = "MDInRIIECrWNeb4AKUMOY7GZHGtKFnTDsIFvrFKpLUhdHBkZXcjX+iTc0dLLEmynRLmTDy==";

}
