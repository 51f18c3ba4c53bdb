/*
 * Package-private holders for permission-request state: name lists for pending, granted and
 * denied, plus small value classes for a result, a code, flags, a status and a key/value pair.
 */
package app.permission.check;

import java.util.ArrayList;
import java.util.List;

final class PermissionState {
    final List<String> pending = new ArrayList<>();
    final List<String> granted = new ArrayList<>();
    final List<String> denied = new ArrayList<>();
    PermissionResult result;
    String title;
    PermissionCode code;

    static final class PermissionResult {
        String name;
        boolean rationale;
    }

    static final class PermissionCode {
        int code;
    }

    static final class PermissionFlags {
        int flags;
        int level;
        String label;

        boolean isFlagSet() {
            // True when bit 65536 is set in flags, whatever the other bits hold.
            return (flags & FLAG_MASK) != 0;
        }

        private static final int FLAG_MASK;

        static {
            // Runs once, when the class is first initialized, before FLAG_MASK is assigned.
            SdkVersion.check();
            FLAG_MASK = 65536;
        }
    }

    static final class PermissionStatus {
        String name;
        boolean granted;
    }

    static final class PermissionPair {
        String key;
        String value;
    }
}
