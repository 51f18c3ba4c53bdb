/*
 * Sets the app icon badge count for the single supported launcher by calling a method on a badge
 * content provider.
 */
package me.leolin.shortcutbadger.impl;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import me.leolin.shortcutbadger.Badger;

/**
 * 通过角标 ContentProvider 为 com.zui.launcher 设置应用角标
 */
public class ZukHomeBadger implements Badger {
    /**
     * Parsed once per instance and reused for each call.
     */
    private final Uri contentUri = Uri.parse("content://com.android.badge/badge");

    @Override
    public List<String> getSupportLaunchers() {
        return Collections.singletonList("com.zui.launcher");
    }

    @Override
    public void executeBadge(Context context, ComponentName componentName, int badgeCount) {
        Bundle extras = new Bundle();
        extras.putInt("app_badge_count", badgeCount);

        // The count travels in the extras Bundle, and the string argument is null.
        context.getContentResolver().call(contentUri, "setAppBadgeCount", null, extras);
    }
}
