package com.selsatec.chat.logic.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.moments.MomentNotificationUtils;
import app.moments.MomentsNicknames;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import model.AvatarInfo;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Static helpers for the moments interaction entry: a count label plus the avatar of the first
 * notification.
 */
public abstract class MomentsInteractionHelper {

    public interface InteractionCountCallback {
        void onCount(int count, AvatarInfo firstInfo);
    }

    private static void setAvatar(Context context, CircleImageView entryAvatar, AvatarInfo info) {
        String userID = null;
        String avatarFileName = null;

        // info may be null; userID and avatarFileName then stay null and the entry falls back to the
        // letter avatar.
        if (info != null) {
            userID = info.senderUid;
        }
        if (info != null) {
            avatarFileName = info.senderAvatarFileName;
        }

        String senderName = MomentsNicknames.resolveSenderName(info);
        String firstLetter = AvatarGenerator.firstLetter(senderName);
        Bitmap letterBitmap = AvatarGenerator.generateAvatar(firstLetter, userID);
        // The letter bitmap is built first so it serves both as the whole avatar when there is no
        // URL and as the loading placeholder.
        if (TextUtils.isEmpty(avatarFileName)) {
            entryAvatar.setImageBitmap(letterBitmap);
            return;
        }

        // If letter generation returned null, the bundled default avatar becomes the placeholder
        // instead.
        Drawable placeholder = letterBitmap != null
                ? new BitmapDrawable(context.getResources(), letterBitmap)
                : context.getDrawable(R.drawable.default_avatar_yuan_60_3x);
        AvatarLoader.loadS3Avatar(
                context,
                userID,
                avatarFileName,
                entryAvatar,
                11,
                placeholder,
                false,
                false
        );
    }

    public static void setInteractionEntry(View entryHost, CircleImageView entryAvatar, TextView entryText, int count, AvatarInfo firstInfo) {
        if (entryHost == null || entryText == null) {
            return;
        }
        // Zero or negative counts hide the whole entry instead of showing a zero.
        if (count <= 0) {
            entryHost.setVisibility(View.GONE);
            return;
        }
        entryHost.setVisibility(View.VISIBLE);
        entryText.setText(entryHost.getContext().getString(R.string.moments_interaction_entry_format, count));
        if (entryAvatar != null) {
            setAvatar(entryHost.getContext(), entryAvatar, firstInfo);
        }
    }

    public static void fetchInteractionCount(InteractionCountCallback callback) {
        if (callback == null) {
            return;
        }
        // Without a signed-in user the callback runs synchronously on the caller's thread with (0,
        // null).
        UserEntity me = MyApplication.getInstance().getAccountManager().getCurrentUser();
        if (me == null) {
            callback.onCount(0, null);
            return;
        }
        // The callback runs on this worker thread, not the main thread, so callers must switch
        // threads before touching views.
        new Thread(() -> fetchInteractionCountAsync(me, callback)).start();
    }

    private static void fetchInteractionCountAsync(UserEntity me, InteractionCountCallback callback) {
        DataFromServer response = MomentNotificationUtils.fetchNotifications(me, null, 1);
        boolean bizSuccess = MomentNotificationUtils.isBizSuccess(response);
        int unread = bizSuccess ? MomentNotificationUtils.getUnreadCount(response) : 0;
        // A failed business response counts as zero unread, and firstInfo is only looked up when
        // something is unread.
        AvatarInfo firstInfo = bizSuccess && unread > 0 ? MomentNotificationUtils.getFirstNotification(response) : null;
        callback.onCount(unread, firstInfo);
    }
}
