/*
 * Checks and requests read access to the device's images and opens an image picker. The public
 * check and request go straight to the Android runtime permission path. That path uses
 * READ_MEDIA_IMAGES from API 33 on and READ_EXTERNAL_STORAGE below it. isHarmonyOS probes a vendor
 * class by reflection, and openGallery uses the answer to choose between an explicit gallery
 * component and ACTION_PICK. Outcomes come back through the calling activity's result callbacks,
 * keyed by the two request codes.
 */
package com.telnero.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Grant results reach the activity's onRequestPermissionsResult with this code.
     */
    private static int REQUEST_CODE_GALLERY_PERMISSION = 105;
    /**
     * The picked image reaches the activity's onActivityResult with this code.
     */
    private static final int IMPORT_PHOTO = 106;

    public static void requestGalleryPermissions(@NonNull Activity activity) {
            requestAndroidPermissions(activity);
    }

    public static boolean checkGalleryPermissions(@NonNull Activity activity) {
            return checkReadPermissions(activity);
    }

    // Android权限检查
    private static boolean checkReadPermissions(@NonNull Activity activity) {
        // From API 33, image access is granted through READ_MEDIA_IMAGES, while earlier releases
        // use READ_EXTERNAL_STORAGE. Only the permission that matches the running release is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    // Android权限请求
    private static void requestAndroidPermissions(@NonNull Activity activity) {
        // A permission is added only while it is still missing, so when it is already granted the
        // list stays empty and no dialog is shown.
        List<String> permission = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permission.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!permission.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permission.toArray(new String[0]), REQUEST_CODE_GALLERY_PERMISSION);
        }
    }

    // 判断是否为鸿蒙系统
    public static boolean isHarmonyOS() {
        try {
            // Class.forName throws on devices without this class. That failure, or any failure in
            // the later lookup, invoke or cast, ends in false.
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Method method = buildEx.getMethod("getOsBrand");
            // Passing the Class object as the receiver works for a static method. Calling
            // equalsIgnoreCase on the literal turns a null brand into false instead of an
            // exception.
            return "Harmony".equalsIgnoreCase((String) method.invoke(buildEx));
        } catch (Exception e) {
            return false;
        }
    }

    // 鸿蒙权限请求 (使用反射动态调用)
    private static void requestHarmonyPermissions(@NonNull Activity activity) {
        try {
            // 动态加载鸿蒙权限控制类
            Class<?> accessCtrlClass = Class.forName("ohos.abilityAccessCtrl.AbilityAccessCtrl");

            // 获取 AbilityAccessCtrl 实例
            Object manager = accessCtrlClass.getMethod("createAtManager").invoke(null);

            // 请求相册读写权限
            String[] permissions = new String[]{
                    "ohos.permission.READ_MEDIA",
                    "ohos.permission.WRITE_MEDIA"
            };

            Method requestMethod = accessCtrlClass.getMethod("requestPermissionsFromUser", Activity.class, String[].class);
            int[] results = (int[]) requestMethod.invoke(manager, activity, permissions);

            // The reflected result is cast to an int array, and only a non-empty array whose first
            // entry is 0 counts as granted.
            if (results != null && results.length > 0 && results[0] == 0) {
                Toast.makeText(activity, "check: true", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "check: false", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // 兜底：改用 Android 权限请求
            requestAndroidPermissions(activity);
        }
    }

    // 鸿蒙权限检查 (使用反射动态调用)
    private static boolean checkHarmonyPermissions(@NonNull Activity activity) {
        try {
            // 动态加载鸿蒙权限访问类
            Class<?> accessCtrlClass = Class.forName("ohos.abilityAccessCtrl.AbilityAccessCtrl");

            // 获取 AbilityAccessCtrl 实例
            Object manager = accessCtrlClass.getMethod("createAtManager").invoke(null);

            // 相册读取权限
            String permission = "ohos.permission.READ_MEDIA";

            // 调用 checkAccessToken 方法
            Method checkMethod = accessCtrlClass.getMethod("checkAccessToken", String.class, String.class);
            // The package name and one permission string are passed in. Any exception, including a
            // failed cast, falls through to false.
            int[] result = (int[]) checkMethod.invoke(manager, activity.getPackageName(), permission);
            return result != null && result.length > 0 && result[0] == 0;
        } catch (Exception e) {
        }
        return false;
    }

    public static void openGallery(@NonNull Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            if (isHarmonyOS()) {
                // 鸿蒙系统直接打开系统图库
                intent.setComponent(new ComponentName("com.huawei.hmos.gallery", "com.huawei.hmos.gallery.MainActivity"));
            } else {
                intent.setAction(Intent.ACTION_PICK);
            }
            activity.startActivityForResult(intent, IMPORT_PHOTO);
        } catch (Exception e) {
            // This runs when building or starting the first intent throws, for example an
            // ActivityNotFoundException for an absent component. The launch is then retried with a
            // plain ACTION_PICK.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            activity.startActivityForResult(intent, IMPORT_PHOTO);
        }
    }
}
