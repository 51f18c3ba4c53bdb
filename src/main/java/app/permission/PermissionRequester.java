package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

/**
 * Asks for runtime permissions and reports the answer to two observers: granted.update(null, list
 * of the permissions asked) or denied.update(null, list of the refused ones); either observer may
 * be null. When every permission is held already, granted is told at once. With anyIsEnough one
 * granted permission of the set counts as success (fine or coarse location). The named forms pick
 * the set a screen needs.
 */
public final class PermissionRequester {

    private static final String TAG = "PermissionRequester";

    private PermissionRequester() {
    }

    /** What the launch screen asks for when it names no permission: posting notifications. */
    private static String[] defaultPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0];
    }

    public static void requestPermissions(Context ctx, Observer granted, Observer denied,
                                          boolean anyIsEnough, String... permissions) {
        if (permissions == null || permissions.length == 0) {
            permissions = defaultPermissions();
        }
        List<String> refused = refused(ctx, permissions);
        if (refused.isEmpty() || (anyIsEnough && refused.size() < permissions.length)) {
            notify(granted, Arrays.asList(permissions));
            return;
        }
        FragmentActivity activity = findActivity(ctx);
        if (activity == null || activity.getSupportFragmentManager().isStateSaved()) {
            notify(denied, refused);
            return;
        }
        RequestFragment f = new RequestFragment();
        f.permissions = permissions;
        f.granted = granted;
        f.denied = denied;
        f.anyIsEnough = anyIsEnough;
        activity.getSupportFragmentManager().beginTransaction().add(f, TAG).commitNow();
    }

    public static void request(Context ctx, Observer granted, Observer denied,
                               boolean anyIsEnough, String... permissions) {
        requestPermissions(ctx, granted, denied, anyIsEnough, permissions);
    }

    public static void requestCamera(Context ctx, Observer granted, Observer denied) {
        requestPermissions(ctx, granted, denied, false, Manifest.permission.CAMERA);
    }

    /** Microphone (voice messages, profile voice). */
    public static void requestRecordAudio(Context ctx, Observer granted, Observer denied) {
        requestPermissions(ctx, granted, denied, false, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestRecordAudioPermission(Context ctx, Observer granted, Observer denied) {
        requestRecordAudio(ctx, granted, denied);
    }

    public static void requestPermission(Context ctx, Observer granted, Observer denied) {
        requestRecordAudio(ctx, granted, denied);
    }

    /** Camera and microphone (calls, short video recording). */
    public static void requestCallPermissions(Context ctx, Observer granted, Observer denied) {
        requestPermissions(ctx, granted, denied, false,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestMediaPermissions(Context ctx, Observer granted, Observer denied) {
        requestCallPermissions(ctx, granted, denied);
    }

    public static void requestVideoPermissions(Context ctx, Observer granted, Observer denied) {
        requestCallPermissions(ctx, granted, denied);
    }

    public static void observe(Context ctx, Observer granted, Observer denied) {
        requestCallPermissions(ctx, granted, denied);
    }

    public static void addObserver(Context ctx, Observer granted, Observer denied) {
        requestCallPermissions(ctx, granted, denied);
    }

    private static List<String> refused(Context ctx, String[] permissions) {
        List<String> out = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED) {
                out.add(p);
            }
        }
        return out;
    }

    private static void notify(Observer o, List<String> list) {
        if (o != null) {
            o.update(null, list);
        }
    }

    private static FragmentActivity findActivity(Context ctx) {
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof FragmentActivity) {
                return (FragmentActivity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /** Headless fragment that asks the system once and reports the result. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        Observer granted;
        Observer denied;
        boolean anyIsEnough;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Re-created by the system without its request: nothing to report.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] results) {
            List<String> refusedList = new ArrayList<>();
            for (int i = 0; i < perms.length; i++) {
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    refusedList.add(perms[i]);
                }
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (perms.length > 0 && (refusedList.isEmpty() || (anyIsEnough && refusedList.size() < perms.length))) {
                PermissionRequester.notify(granted, Arrays.asList(perms));
            } else {
                PermissionRequester.notify(denied, refusedList.isEmpty() ? Arrays.asList(permissions) : refusedList);
            }
        }
    }
}
