/*
 * Delivers a launcher badge broadcast to every receiver that resolves it. On Android O and later,
 * setBadge first tries a copy of the intent with its action replaced, and falls back to the
 * unchanged intent if no receiver resolves that copy. sendBadgeIntent finds the receivers through
 * queryReceivers and sends one package-targeted copy to each.
 */
package app.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

public abstract class BadgeIntentUtils {

    public static List queryReceivers(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List list = manager.queryBroadcastReceivers(intent, 0);
        // A null result from the package manager becomes an empty list, so callers can test the
        // size without a null check.
        if (list == null) {
            list = Collections.emptyList();
        }
        return list;
    }

    public static void setBadge(Context context, Intent intent) throws ShortcutBadgeException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent customIntent = new Intent(intent);
            customIntent.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
            try {
                sendBadgeIntent(context, customIntent);
                return;
            } catch (ShortcutBadgeException e) {

            }
        }
        sendBadgeIntent(context, intent);
    }

    public static void sendBadgeIntent(Context context, Intent intent) throws ShortcutBadgeException {
        List<ResolveInfo> receivers = queryReceivers(context, intent);
        // An empty receiver list is reported as a ShortcutBadgeException, and setBadge relies on
        // that exception to fall back to the original intent.
        if (receivers.size() == 0) {
            throw new ShortcutBadgeException("unable to resolve intent: " + intent.toString());
        }
        for (ResolveInfo resolveInfo : receivers) {
            Intent badgeIntent = new Intent(intent);
            if (resolveInfo != null) {
                badgeIntent.setPackage(resolveInfo.resolvePackageName);
                context.sendBroadcast(badgeIntent);
            }
        }
    }
}
