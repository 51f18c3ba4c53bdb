/*
 * Adds Android 14's partial photo access on top of the Android 13 rules.
 * READ_MEDIA_VISUAL_USER_SELECTED is judged on its own state. When full image or video access is
 * missing, a grant of partial access makes isGranted report the permission as granted; everything
 * else goes to Android13PermissionChecker.
 */
package app.permission.check;

import android.app.Activity;
import android.content.Context;

class Android14PermissionChecker extends Android13PermissionChecker {
    @Override
    public boolean isPermanentlyDenied(final Activity activity,
                                       final String permission) {
        if (PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")) {
            return !PermissionHelper.checkGranted(activity, permission)
                    && !PermissionHelper.shouldShowRationale(activity, permission);
        } else {
            return super.isPermanentlyDenied(activity, permission);
        }
    }

    @Override
    public boolean isGranted(final Context context, final String permission) {
        if (PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")) {
            return PermissionHelper.checkGranted(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        } else if (PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_IMAGES")
                && !PermissionHelper.checkGranted(context, "android.permission.READ_MEDIA_IMAGES")) {
            return PermissionHelper.checkGranted(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        } else if (PermissionHelper.isSame(permission, "android.permission.READ_MEDIA_VIDEO")
                && !PermissionHelper.checkGranted(context, "android.permission.READ_MEDIA_VIDEO")) {
            return PermissionHelper.checkGranted(context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        } else {
            return super.isGranted(context, permission);
        }
    }
}
