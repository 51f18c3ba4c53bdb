/*
 * Permission checks for Android 13. Permissions new at API 33 are judged on their own state. When
 * the app targets SDK 33 or higher, the old storage permissions are mapped onto the media
 * permissions, and everything else goes to PermissionCheckerBase. "Permanently denied" here means
 * the permission is not granted and no rationale would be shown. Android14PermissionChecker
 * extends this class.
 */
package app.permission.check;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

class Android13PermissionChecker extends PermissionCheckerBase {
    @Override
    public boolean isPermanentlyDenied(final Activity activity,
                                       final String permission) {
        if (PermissionHelper.isSame(permission, "android.permission.BODY_SENSORS_BACKGROUND")) {
            // When BODY_SENSORS itself is not granted, only its own rationale flag decides the
            // answer. The background permission's state is not checked in that case.
            if (PermissionHelper.checkGranted(activity, "android.permission.BODY_SENSORS")) {
                return !PermissionHelper.checkGranted(activity, permission)
                        && !PermissionHelper.shouldShowRationale(activity, permission);
            } else {
                return !PermissionHelper.shouldShowRationale(activity, "android.permission.BODY_SENSORS");
            }
        } else if (PermissionHelper.isSame(permission, "android.permission.POST_NOTIFICATIONS")
                || PermissionHelper.isSame(permission, "android.permission.NEARBY_WIFI_DEVICES")
                || PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_IMAGES")
                || PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_VIDEO")
                || PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_AUDIO")) {
            // The same test applies to each of these five permissions: denied, with the rationale
            // suppressed.
            return !PermissionHelper.checkGranted(activity, permission)
                    && !PermissionHelper.shouldShowRationale(activity, permission);
        } else if (SdkVersion.getTargetSdk(activity) >= 33) {
            if (PermissionHelper.isSame(permission, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                return false; // never reported as permanently denied from target SDK 33 on
            } else if (PermissionHelper.isSame(permission, "android.permission.READ_EXTERNAL_STORAGE")) {
                // From target SDK 33 on, READ_EXTERNAL_STORAGE is judged by
                // READ_MEDIA_IMAGES, READ_MEDIA_VIDEO and READ_MEDIA_AUDIO
                return !PermissionHelper.checkGranted(activity, "android.permission.READ_MEDIA_IMAGES")
                        && !PermissionHelper.shouldShowRationale(activity, "android.permission.READ_MEDIA_IMAGES")
                        && !PermissionHelper.checkGranted(activity, "android.permission.READ_MEDIA_VIDEO")
                        && !PermissionHelper.shouldShowRationale(activity, "android.permission.READ_MEDIA_VIDEO")
                        && !PermissionHelper.checkGranted(activity, "android.permission.READ_MEDIA_AUDIO")
                        && !PermissionHelper.shouldShowRationale(activity, "android.permission.READ_MEDIA_AUDIO");

            } else {
                return super.isPermanentlyDenied(activity, permission);
            }
        } else {
            return super.isPermanentlyDenied(activity, permission);
        }
    }

    @Override
    public boolean isGranted(final Context context, final String permission) {
        if (PermissionHelper.isSame(permission, "android.permission.BODY_SENSORS_BACKGROUND")) {
            // Both must be granted, so a background-only grant still reports false.
            return PermissionHelper.checkGranted(context, "android.permission.BODY_SENSORS")
                    && PermissionHelper.checkGranted(context, "android.permission.BODY_SENSORS_BACKGROUND");
        } else if (PermissionHelper.isSame(permission, "android.permission.POST_NOTIFICATIONS")
                || PermissionHelper.isSame(permission, "android.permission.NEARBY_WIFI_DEVICES")
                || PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_IMAGES")
                || PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_VIDEO")
                || PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_AUDIO")) {
            return PermissionHelper.checkGranted(context, permission);
        } else if (SdkVersion.getTargetSdk(context) >= 33) {
            if (PermissionHelper.isSame(permission, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                return true; // treated as granted from target SDK 33 on
            } else if (PermissionHelper.isSame(permission, "android.permission.READ_EXTERNAL_STORAGE")) {
                // From target SDK 33 on, READ_EXTERNAL_STORAGE is judged by
                // READ_MEDIA_IMAGES, READ_MEDIA_VIDEO and READ_MEDIA_AUDIO
                return PermissionHelper.checkGranted(context, "android.permission.READ_MEDIA_IMAGES")
                        && PermissionHelper.checkGranted(context, "android.permission.READ_MEDIA_VIDEO")
                        && PermissionHelper.checkGranted(context, "android.permission.READ_MEDIA_AUDIO");
            } else {
                return super.isGranted(context, permission);
            }
        } else {
            return super.isGranted(context, permission);
        }
    }

    @Override
    public Intent getSettingsIntent(final Context context, final String permission) {
        // Notifications open their own settings screen. Every other permission uses the base
        // class's settings intent.
        if (PermissionHelper.isSame(permission, "android.permission.POST_NOTIFICATIONS")) {
            return PermissionIntents.getNotificationIntent(context);
        } else {
            return super.getSettingsIntent(context, permission);
        }
    }
}
