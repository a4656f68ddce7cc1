/*
 * Checks and requests Android runtime permissions for storage, camera, location and Bluetooth, and
 * shows an explanatory dialog at the top of the screen just before each system request. Each get
 * method calls its matching check method first. Only when something is missing does it show a
 * dialogShow variant and call ActivityCompat.requestPermissions with a fixed request code: 1023
 * storage, 60505 camera, 1022 location, 1021 Bluetooth. The Activity's permission result callback
 * receives that code. Once location is granted, getlocation goes on to getScan, and dialog titles
 * come from the shared static strings that language fills in.
 */
package com.example.km_blue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionGets {
    /**
     * Each dialog field holds the latest dialog built for its request code. Every call to the
     * matching dialogShow method replaces it, so only the newest one stays reachable through the
     * field.
     */
    public static AlertDialog HWdialog;
    public static AlertDialog HWdialog1023;
    public static AlertDialog HWdialog1021;
    public static AlertDialog HWdialog60505;
    public static AlertDialog HWdialog1022;
    /**
     * These strings start empty, so dialogs show a blank title until language sets them.
     */
    public static String permissTitle = "";
    public static String yes = "";
    public static String no = "";

    public static void language(String l) {
        // Only an empty code fills in the English text; any other value leaves the current strings
        // unchanged, and a null argument throws NullPointerException.
        if (l.equals("")) {
            permissTitle = "Permission Request";
            yes = "Allow";
            no = "Deny";
        }
    }

    /**
     * Returns true only when both read and write storage are granted; either one alone counts as
     * missing.
     */
    public static boolean checkPermission_write(Activity context) {
        boolean bool = false;
        int read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED) {
            bool = true;
        }

        return bool;
    }

    public static void getWrite(Activity context, String str) {
        // A null explanation falls back to a generic English sentence.
        if (str == null) {
            str = "We need to use that permission ";
        }
        boolean b = checkPermission_write(context);
        if (!b) {
            // The explanation is shown first and the system request is made right after, without
            // waiting. Nothing in this class dismisses the dialog afterwards.
            dialogShow1023(context, str);
            // Request code 1023 identifies this storage request in the Activity's permission
            // result callback.
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1023);
        }
    }

    public static boolean checkPermission_camera(Activity context) {
        boolean bool = false;
        int result = ContextCompat.checkSelfPermission(context, "android.permission.CAMERA");
        if (result == PackageManager.PERMISSION_GRANTED) {
            bool = true;
        }
        return bool;
    }

    public static void getCamera(Activity context, String str) {
        if (str == null) {
            str = "We need to use that permission ";
        }

        boolean b = checkPermission_camera(context);
        if (!b) {
            dialogShow60505(context, str);
            // The camera request uses code 60505.
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 60505);
        }
    }


    private static boolean checkPermission_location(Activity context) {
        boolean bool = false;
        int coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Both coarse and fine location must be granted for this to return true.
        if (coarse == PackageManager.PERMISSION_GRANTED && fine == PackageManager.PERMISSION_GRANTED) {
            bool = true;
        }
        return bool;
    }

    public static void getlocation(Activity context, String str) {
        if (str == null) {
            str = "We need to use that permission ";
        }
        boolean b = checkPermission_location(context);
        // When location is missing, Bluetooth is not requested in this call; the scan request only
        // follows on a later call, once location is already granted.
        if (!b) {
            dialogShow1022(context, str);
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 1022);
        } else {
            // With location already granted, the flow continues straight to the Bluetooth request,
            // using a fixed Chinese explanation.
            getScan(context,"番茄标签需要使用扫描权限扫描到打印机");
        }
    }

    private static boolean checkPermission_scan(Activity context) {
        boolean bool = false;
        int scan = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        int advertise = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE);
        int connect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
        if (scan == PackageManager.PERMISSION_GRANTED &&
                advertise == PackageManager.PERMISSION_GRANTED &&
                connect == PackageManager.PERMISSION_GRANTED
        ) {
            bool = true;
        }
        return bool;
    }

    public static void getScan(Activity context, String str) {
        // Bluetooth scan, advertise and connect are runtime permissions only from API level S on,
        // so on older systems this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (str == null) {
                // Unlike the other get methods, the null fallback here is a Chinese sentence.
                str = "我们需要用到该权限";
            }
            boolean b = checkPermission_scan(context);
            if (!b) {
                dialogShow1021(context, str);
                // All three Bluetooth permissions are requested together under code 1021, even
                // when only one is missing.
                ActivityCompat.requestPermissions(context, new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT}, 1021);
            }
        }
    }


    /**
     * Builds a message-only dialog without buttons, places its window at the top and shows it at
     * once. The numbered variants below do the same but keep the dialog in their own field.
     */
    public static void dialogShow(Activity mContext, String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(permissTitle);
        builder.setMessage(str);
        HWdialog = builder.create();
        Window window = HWdialog.getWindow();
        if (window != null) {
            // Gravity.TOP pins the dialog to the top edge of the screen.
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();


            // 更新窗口参数
            window.setAttributes(params);
        }

        HWdialog.show(); // 显示 AlertDialog
    }

    public static void dialogShow1021(Activity mContext, String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(permissTitle);
        builder.setMessage(str);
        HWdialog1021 = builder.create();
        Window window = HWdialog1021.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();

            // 更新窗口参数
            window.setAttributes(params);
        }

        HWdialog1021.show(); // 显示 AlertDialog
    }

    public static void dialogShow1022(Activity mContext, String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(permissTitle);
        builder.setMessage(str);
        HWdialog1022 = builder.create();
        Window window = HWdialog1022.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();

            // 更新窗口参数
            window.setAttributes(params);
        }

        HWdialog1022.show(); // 显示 AlertDialog
    }

    public static void dialogShow1023(Activity mContext, String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(permissTitle);
        builder.setMessage(str);
        HWdialog1023 = builder.create();
        Window window = HWdialog1023.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();

            // 更新窗口参数
            window.setAttributes(params);
        }

        HWdialog1023.show(); // 显示 AlertDialog
    }

    public static void dialogShow60505(Activity mContext, String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(permissTitle);
        builder.setMessage(str);
        HWdialog60505 = builder.create();
        Window window = HWdialog60505.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();

            // 更新窗口参数
            window.setAttributes(params);
        }

        HWdialog60505.show(); // 显示 AlertDialog
    }

    /**
     * The five known request codes each return an empty title; any other code returns its own
     * decimal text, so 42 gives "42".
     */
    public static String getTitlewithCode(int code) {
        if (code == 1021) {
            return "";
        } else if (code == 1022) {
            return "";

        } else if (code == 1023) {
            return "";

        } else if (code == 60505) {
            return "";

        } else if (code == 60506) {
            return "";

        } else {
            return "" + code;
        }
    }
}
