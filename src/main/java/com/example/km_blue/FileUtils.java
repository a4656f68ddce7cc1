/*
 * Turns content and file URIs into filesystem paths, copies shared content into the app's external
 * files directory, removes such copies, and checks or requests storage permissions. uriToFile and
 * deleteFile both derive the target name through getFileName, so a copy made by one is found by
 * the other under the same name. Copying goes through write, which takes ownership of both streams
 * and closes them. Both entry points ask for storage permission when it is missing but carry on at
 * once, without waiting for the user's answer.
 */
package com.example.km_blue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class FileUtils {

    /**
     * 根据图片的uri返回图片的绝对路径
     *
     * @param uri
     * @param activity
     * @return
     */
    public static String getFilePathFromContentUri(Uri uri, Activity activity) {
        // Reads the MediaStore DATA column from the first row; returns "" when the query yields no
        // cursor, no row or no such column.
        String filePath;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        //  获取游标
        Cursor cursor = activity.managedQuery(uri, filePathColumn, null, null, null);

        //  获取列名
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            //  根据列名获取对应列的值
            filePath = columnIndex < 0 ? "" : cursor.getString(columnIndex);

            try {
                // The cursor comes from managedQuery, so the activity tracks it; it is closed here
                // only below API level 14, and a failure to parse the SDK string is only logged.
                if (Integer.parseInt(android.os.Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    cursor.close();
                }
            } catch (Exception eee) {
                Log.e("转换地址", "error:" + eee);
            }
        } else {
            return "";
        }
        return filePath;
    }


    /**
     * Scans the providers of every installed package for one whose authority equals the URI's.
     * When the matching provider's class name differs from FileProvider's, it reflects into
     * FileProvider's getPathStrategy and then PathStrategy.getFileForUri to map the URI to a File
     * and returns its absolute path. An exact FileProvider match, a failed reflective call or no
     * match at all gives null, as does any exception in the scan, such as a URI with no authority.
     */
    public static String getFPUriToPath(Context context, Uri _uri) {
        System.out.println("urigetauther--"+_uri.getAuthority());
        // 适配所有版本Android 提供文件的机制兼容方法
        try {
            List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packs != null) {
                String providerClassName = FileProvider.class.getName();
                System.out.println("fileProviderClassName" + providerClassName);
                for (PackageInfo pack : packs) {
                    ProviderInfo[] providers = pack.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            if (_uri.getAuthority().equals(provider.authority)) {
                                System.out.println("44444");
                                System.out.println("name-"+provider.name);
                                if (!provider.name.equalsIgnoreCase(providerClassName)) {
                                    System.out.println("00000");

                                    System.out.println("00001");
                                    try {
                                        Method m = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
                                        //call getPathStrategy directly
                                        m.setAccessible(true);
                                        // getPathStrategy is static, hence the null receiver; it
                                        // returns the path strategy registered for this authority.
                                        Object o = m.invoke(null, context, _uri.getAuthority());
                                        System.out.println("1111");
                                        //invoke success
                                        if (null != o) {
                                            System.out.println("2222");
                                            String targetClassName = FileProvider.class.getName() + "$PathStrategy";
                                            Class<?> clazz = Class.forName(targetClassName);
                                            Method method = clazz.getDeclaredMethod("getFileForUri", Uri.class);
                                            //call getFileForUri directly
                                            method.setAccessible(true);
                                            Object invoke = method.invoke(o, _uri);
                                            // invoke success
                                            if (invoke instanceof File) {
                                                return ((File) invoke).getAbsolutePath();
                                            }
                                        }
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }


                                }
                                // This leaves only the provider loop of the current package; the
                                // scan goes on with the next package.
                                break;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static String getFileName(String name) {

        int xieGang = name.lastIndexOf("/");
        if (xieGang >= 0) {
            name = name.substring(xieGang + 1, name.length());
        }

        if (name.contains("=")) {

            String[] name2 = name.split("=");

            name = name2[name2.length - 1];
        }

        // The cap keeps the tail of the name, so an extension survives.
        if(name.length()>250) {
            name = name.substring(name.length() - 250, name.length());
        }

        return name;
    }

    /**
     * Returns the path of a copy of the content in the app's external files directory, copying
     * only when no readable file of that name exists yet. When the copy fails it is deleted and
     * the stripped input path is returned; any other exception also returns the stripped path.
     */
    public static String uriToFile(Activity activity, String path) {

        if (!checkStoragePermission(activity)) {

            requestStoragePermission(activity);
        }

        try {

            path = path.replaceAll("file://", "");
        } catch (Exception eee) {

        }

        try {

            String copyPath = activity.getExternalFilesDir("") + "/" + getFileName(path);

            // 如果已经拷贝到目标盘，直接赋值
            File copy = new File(copyPath);

            System.out.println("新地址读写之前是否能读写" + copy.canRead());

            // Copies are matched only by name, so two sources with the same last segment share one
            // file.
            if (copy.canRead()) {
                System.out.println(copyPath);
            } else {
                // Content URIs pass the stripping unchanged, so the resolver opens them directly.
                Uri nameuri = Uri.parse(path);
                ContentResolver content = activity.getContentResolver();

                // write closes both streams. A failed copy is removed, so that it is not reused.
                if (!FileUtils.write(content.openInputStream(nameuri), new FileOutputStream(copyPath))) {
                    copy.delete();
                    return path;
                }
            }
            return copyPath;
        } catch (Exception eee) {

        }
        return path;
    }




    /**
     * Deletes the copy that uriToFile would make for the same path, found by the same getFileName
     * rule. Returns "删除成功" only when the file existed and was deleted; a missing file, a failed
     * delete or any exception gives "删除失败".
     */
    public static String deleteFile(Activity activity, String path) {

        if (!checkStoragePermission(activity)) {

            requestStoragePermission(activity);
        }

        try {

            path = path.replaceAll("file://", "");
        } catch (Exception eee) {

        }

        try {

            String copyPath = activity.getExternalFilesDir("") + "/" + getFileName(path);

            File copy = new File(copyPath);

            if(copy.exists()) {

                if (copy.delete()) {

                    System.out.println("删除成功");

                    return "删除成功";
                } else {

                    System.out.println("删除失败");
                }
            }

        } catch (Exception eee) {

        }
        return "删除失败";
    }

    /**
     * 传递流
     *
     * @param content
     * @param toFile
     * @return 读写失败时为false
     */
    public static boolean write(InputStream content, OutputStream toFile) {
        //创建一个Buffer字符串
        try (content; toFile) {
            // Reads in 1 MiB chunks until read returns -1 and writes each chunk as it arrives.
            // try-with-resources closes toFile first, then content, on every path, so callers must
            // not use either stream afterwards; an exception during the copy or the closes gives
            // false.
            byte[] buffer = new byte[1024 * 1024 * 1];
            //每次读取的字符串长度，如果为-1，代表全部读取完毕
            int len = 0;
            //使用一个输入流从buffer里把数据读取出来
            while (true) {
                len = content.read(buffer);
                System.out.println("读写" + len);
                if (len < 0) {
                    break;
                }
                //使用一个输出流将buffer里的数据写入到另一个文件中
                toFile.write(buffer, 0, len);
            }
            //输入完成后，刷新buffer输出流
            toFile.flush();
            return true;
        }catch (Exception eee){
            return false;
        }
    }

    // 检查所有文件访问权限
    public static boolean checkAllFilesAccess(Activity activity) {

        // Below API level 30 there is no all-files permission to check, so access counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            return Environment.isExternalStorageManager();
        }

        return true;
    }

    // 检查读写权限
    public static boolean checkStoragePermission(Activity activity) {

        // Both read and write must be granted; either one missing gives false.
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return readPermission == PackageManager.PERMISSION_GRANTED &&
                writePermission == PackageManager.PERMISSION_GRANTED;
    }

    // 申请所有文件访问权限
    public static void requestAllFilesAccess(Activity activity) {

        try {
            // First opens the settings screen for this app through a package: URI; if starting it
            // throws, it falls back to the general all-files-access list. Both use request code
            // 2296, so the result comes back to the activity under that code.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse(String.format("package:%s", activity.getApplicationContext().getPackageName())));
            activity.startActivityForResult(intent, 2296);
        } catch (Exception e) {

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);

            activity.startActivityForResult(intent, 2296);
        }
    }

    // 申请读写权限
    public static void requestStoragePermission(Activity activity) {

        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Request code 1; the user's answer arrives later through the activity's permission
        // callback.
        ActivityCompat.requestPermissions(activity, permissions, 1);
    }
}
