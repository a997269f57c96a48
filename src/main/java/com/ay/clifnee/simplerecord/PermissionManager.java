/*
 * Wraps Android's runtime permission checks and requests for phone state, storage read and write,
 * microphone and notifications behind static methods that take the calling Activity. Each checkX
 * method reports whether the permission is granted to this process. Each requestX method asks for
 * exactly one permission under its own request code. Both lower-level helpers skip work that an
 * older API level does not need: requests are sent only from API 23, and the notification pair
 * treats the permission as granted below API 33.
 */
package com.ay.clifnee.simplerecord;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class PermissionManager {
    /**
     * Each request passes its own code, 1 to 5, to requestPermissions, so the activity's result
     * callback can tell which of the five requests it is answering.
     */
    private static final int REQUEST_PHONE = 1;
    private static final int REQUEST_WRITE_STORAGE = 2;
    private static final int REQUEST_STORAGE = 3;
    private static final int REQUEST_MICROPHONE = 4;
    private static final int REQUEST_NOTIFICATION = 5;

    public static boolean checkPermissionPhone(Activity activity) {
        return check(activity, Manifest.permission.READ_PHONE_STATE);
    }

    public static void requestPermissionPhone(Activity activity) {
        request(activity, Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE);
    }

    public static boolean checkPermissionWriteStorage(Activity activity) {
        return check(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestPermissionWriteStorage(Activity activity) {
        request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE);
    }

    public static boolean checkPermissionStorage(Activity activity) {
        return check(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestPermissionStorage(Activity activity) {
        request(activity, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE);
    }

    public static boolean checkPermissionMicrophone(Activity activity) {
        return check(activity, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestPermissionMicrophone(Activity activity) {
        request(activity, Manifest.permission.RECORD_AUDIO, REQUEST_MICROPHONE);
    }

    // Notifications need a runtime permission from API 33 on; below it they are granted.
    public static boolean checkPermissionNotification(Activity activity) {
        return Build.VERSION.SDK_INT < 33
                || check(activity, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestPermissionNotification(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Below API 33 this does nothing, and no result callback follows for this code.
            request(activity, Manifest.permission.POST_NOTIFICATIONS, REQUEST_NOTIFICATION);
        }
    }

    private static boolean check(Activity activity, String permission) {
        // Compares the result for this process's own pid and uid against PERMISSION_GRANTED, so
        // any other result counts as not granted.
        return activity.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    // Runtime permissions exist from API 23 on; before it the manifest grants them.
    private static void request(Activity activity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Asks for one permission per call; asking for several means several calls, each with
            // its own code.
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
