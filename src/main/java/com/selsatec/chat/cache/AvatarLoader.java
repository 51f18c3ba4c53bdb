/*
 * Loads user and group avatars into image views through Glide. Each entry point first picks a URL:
 * a non-empty avatar file name becomes an S3 key under the user or group avatar prefix, and
 * otherwise AvatarUtils builds a URL from the uid or group id. The Context and Fragment variants
 * only obtain a RequestManager and delegate to the WithManager methods. Those end in
 * loadImageWithOptions for plain ImageViews or in loadCircleAvatarWithCallback for
 * CircleImageViews. The file name or a group timestamp is set as the Glide signature, so a new
 * value gives a fresh cache entry instead of a stale image.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.account.AccountService;
import app.avatar.AvatarUtils;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.S3Url;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class AvatarLoader {

    public static void loadImageAvatar(Context context, String uid, String fileName, ImageView target,
                                      int cornerRadius, int errorResId, boolean useDiskCache, boolean useMemoryCache) {
        // Glide.with(context) ties the request to that context's lifecycle, so the load is dropped
        // when the context goes away.
        RequestManager gm = Glide.with(context);
        loadImageAvatarWithManager(gm, uid, fileName, target, cornerRadius, errorResId, useDiskCache, useMemoryCache);
    }

    public static void loadCircleAvatar(Context context, String uid, String fileName, CircleImageView target,
                                      int cornerRadius, int errorResId, boolean useDiskCache, boolean useMemoryCache) {
        RequestManager gm = Glide.with(context);
        loadCircleAvatarWithManager(gm, uid, fileName, target, cornerRadius, errorResId, useDiskCache, useMemoryCache);
    }

    /**
     * This method builds its options inline instead of calling loadImageWithOptions. The given
     * Drawable serves as both the placeholder and the error image, and errorResId is not read.
     * Disk and memory caching depend only on the two flags, not on login state.
     */
    public static void loadS3Avatar(Context context, String uid, String avatarFileName, CircleImageView target,
                                      int errorResId, Drawable placeholder, boolean useDiskCache, boolean useMemoryCache) {
        RequestManager gm = Glide.with(context);
        String s3Url;
        // 如果 avatarFileName 为空，使用传统URL；否则构建S3 URL
        boolean hasAvatarFileName = avatarFileName != null && !avatarFileName.isEmpty();
        if (hasAvatarFileName) {
            // 检查 avatarFileName 是否已经包含完整路径
            String s3Key;
            // A name that already carries a prefix is used as the key unchanged. For example,
            // "Avatar/Group/g.png" stays as it is, while "a.png" becomes "Avatar/User/a.png", so a
            // bare name is always treated as a user avatar.
            if (avatarFileName.startsWith("Avatar/User/") || avatarFileName.startsWith("Avatar/Group/")) {
                // 已经包含路径，直接使用
                s3Key = avatarFileName;
                Log.d("GroupChatAvatar", "【S3头像加载】头像文件名已包含路径: " + avatarFileName);
            } else {
                // 不包含路径，添加路径前缀
                s3Key = "Avatar/User/" + avatarFileName;
            }
            s3Url = S3Url.buildS3Url(s3Key);
            Log.d("GroupChatAvatar", "【S3头像加载】使用S3 URL: uid=" + uid + ", avatarFileName=" + avatarFileName + ", s3Key=" + s3Key + ", url=" + s3Url);
        } else {
            // avatarFileName 为空，使用传统URL
            s3Url = AvatarUtils.buildUserAvatarUrl(uid);
            Log.d("GroupChatAvatar", "【S3头像加载】使用传统URL: uid=" + uid + ", avatarFileName=" + avatarFileName + ", isS3Enabled=" + true + ", hasAvatarFileName=" + hasAvatarFileName + ", url=" + s3Url);
        }
        
        // The signature is mixed into Glide's cache key. A changed file name therefore misses the
        // cache even when the URL is the same.
        BaseRequestOptions option = new RequestOptions();
        // 使用头像文件名作为缓存签名
        if (avatarFileName != null) {
            // The signature is set whenever the name is non-null, including the case where the URL
            // fell back to the uid-based one.
            option = (RequestOptions) option.signature(new cache.key.ObjectKey(avatarFileName));
        }
        ((RequestOptions) option.dontAnimate().placeholder(placeholder)).error(placeholder);
        if (useDiskCache) {
            option = option.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        }
        if (useMemoryCache) {
            option = option.skipMemoryCache(false);
        }
        gm.load(s3Url).apply(option).into(target);
    }

    public static void loadImageAvatarForFragment(Fragment fragment, String uid, String fileName, ImageView target,
                                                   int cornerRadius, int errorResId, boolean useDiskCache, boolean useMemoryCache) {
        RequestManager gm = Glide.with(fragment);
        loadImageAvatarWithManager(gm, uid, fileName, target, cornerRadius, errorResId, useDiskCache, useMemoryCache);
    }

    public static void loadCircleAvatarForFragment(Fragment fragment, String uid, String fileName, CircleImageView target,
                                                    int cornerRadius, int errorResId, boolean useDiskCache, boolean useMemoryCache) {
        RequestManager gm = Glide.with(fragment);
        loadCircleAvatarWithManager(gm, uid, fileName, target, cornerRadius, errorResId, useDiskCache, useMemoryCache);
    }

    /**
     * The URL is chosen the same way as in loadS3Avatar, but without the prefix check. A non-empty
     * fileName always gets "Avatar/User/" prepended. errorResId is passed in the placeholder slot
     * and -1 in the error slot, so only a placeholder is set, since loadImageWithOptions applies
     * only ids above zero.
     */
    public static void loadImageAvatarWithManager(RequestManager gm, String uid, String fileName, ImageView target,
                                                    int cornerRadius, int errorResId, boolean useDiskCache, boolean useMemoryCache) {
        boolean hasFileName = fileName != null && !fileName.isEmpty();
        String url = hasFileName ? 
            S3Url.buildS3Url("Avatar/User/" + fileName) : 
            AvatarUtils.buildUserAvatarUrl(uid);
        loadImageWithOptions(gm, url, fileName, target, cornerRadius, errorResId, -1, useDiskCache, useMemoryCache);
    }

    /**
     * This follows the same URL choice and the same argument mapping as
     * loadImageAvatarWithManager, with fileName used as the cache signature. The load goes through
     * the custom target so that the drawables are set directly on the CircleImageView.
     */
    public static void loadCircleAvatarWithManager(RequestManager gm, String uid, String fileName, CircleImageView target,
                                                     int cornerRadius, int errorResId, boolean useDiskCache, boolean useMemoryCache) {
        boolean hasFileName = fileName != null && !fileName.isEmpty();
        String url = hasFileName ? 
            S3Url.buildS3Url("Avatar/User/" + fileName) : 
            AvatarUtils.buildUserAvatarUrl(uid);
        loadCircleAvatarWithCallback(gm, url, fileName, target, cornerRadius, errorResId, -1, useDiskCache, useMemoryCache);
    }


    /**
     * A non-empty avatarFileName is loaded from the group prefix on S3. Otherwise AvatarUtils
     * builds the URL from groupId. The cache signature comes from the group cache's image
     * timestamp, not from the file name, and is null when no group cache is available.
     */
    public static void loadGroupAvatar(RequestManager gm, String groupId, String avatarFileName, CircleImageView target,
                                       boolean allowBigImage, int errorResId) {
        AccountService.getInstance().isLoggedIn();
        
        // 如果avatarFileName不为空，使用S3 URL；否则使用传统URL
        String url;
        boolean hasAvatarFileName = avatarFileName != null && !avatarFileName.isEmpty();
        if (hasAvatarFileName) {
            url = S3Url.buildS3Url("Avatar/Group/" + avatarFileName);
        } else {
            // 回退到传统URL
            url = AvatarUtils.buildGroupAvatarUrl(groupId, avatarFileName);
        }
        
        // 使用更新时间作为缓存签名
        String timeSign = null;
        GroupCache cache = MyApplication.getInstance().getCoreManager().getGroupsProvider();
        if (cache != null) {
            timeSign = cache.getGroupImageTimestamp(groupId);
        }
        
        // A value of -1 selects the default group icon for both the placeholder and the error
        // image. For example, errorResId = -1 gives the default icon twice, while errorResId = 5
        // gives 5 twice.
        int finalErrorResId = errorResId != -1 ? errorResId : R.drawable.groupchat_groups_icon_default;
        int placeholderResId = errorResId != -1 ? errorResId : R.drawable.groupchat_groups_icon_default;
        // Disk caching is always requested here, and allowBigImage is passed in the useMemoryCache
        // slot. Both take effect only when the user is logged in, because
        // loadCircleAvatarWithCallback checks login state.
        loadCircleAvatarWithCallback(gm, url, timeSign, target, 0,
                placeholderResId, finalErrorResId, true, allowBigImage);
    }

    /**
     * The URL and signature are built the same way as in loadGroupAvatar, but the options are set
     * here without any login check. A null placeholder falls back to the default group icon.
     */
    public static void loadGroupAvatarWithDrawable(RequestManager gm, String groupId, String avatarFileName, CircleImageView target,
                                                   boolean allowBigImage, Drawable placeholder) {
        // 如果avatarFileName不为空，使用S3 URL；否则使用传统URL
        String url;
        boolean hasAvatarFileName = avatarFileName != null && !avatarFileName.isEmpty();
        if (hasAvatarFileName) {
            url = S3Url.buildS3Url("Avatar/Group/" + avatarFileName);
        } else {
            // 回退到传统URL
            url = AvatarUtils.buildGroupAvatarUrl(groupId, avatarFileName);
        }
        
        // 使用更新时间作为缓存签名
        String timeSign = null;
        GroupCache cache = MyApplication.getInstance().getCoreManager().getGroupsProvider();
        if (cache != null) {
            timeSign = cache.getGroupImageTimestamp(groupId);
        }
        
        BaseRequestOptions option = new RequestOptions();
        // 只使用更新时间作为缓存签名，不使用文件名
        if (timeSign != null) {
            option = (RequestOptions) option.signature(new cache.key.ObjectKey(timeSign));
        }
        option.dontAnimate();
        if (placeholder != null) {
            ((RequestOptions) option.placeholder(placeholder)).error(placeholder);
        } else {
            ((RequestOptions) option.placeholder(R.drawable.groupchat_groups_icon_default))
                    .error(R.drawable.groupchat_groups_icon_default);
        }
        // Here allowBigImage turns the memory cache off for this load, which is the opposite of
        // how loadGroupAvatar uses the flag.
        if (allowBigImage) {
            option = option.skipMemoryCache(true);
        }
        gm.load(url).apply(option).into(target);
    }

    /**
     * uid is passed through unchanged as the load URL, and no URL is built from it.
     */
    public static void loadImageAvatarWithPlaceholder(Context context, String uid, String fileName, ImageView target,
                                                      int cornerRadius, int placeholderResId, int errorResId,
                                                      boolean useDiskCache, boolean useMemoryCache) {
        RequestManager gm = Glide.with(context);
        loadImageWithOptions(gm, uid, fileName, target, cornerRadius, placeholderResId, errorResId, useDiskCache, useMemoryCache);
    }

    /**
     * Options are added one by one, so any argument left at zero, negative or null simply leaves
     * Glide's own setting in place.
     */
    public static void loadImageWithOptions(RequestManager gm, String url, String fileName, ImageView target,
                                              int cornerRadius, int placeholderResId, int errorResId,
                                              boolean useDiskCache, boolean useMemoryCache) {
        BaseRequestOptions option = new RequestOptions();
        // 使用头像文件名作为缓存签名
        if (fileName != null) {
            option = (RequestOptions) option.signature(new cache.key.ObjectKey(fileName));
        }
        boolean loggedIn = AccountService.getInstance().isLoggedIn();
        // Both cache settings are applied only while logged in. When logged out, the caching flags
        // have no effect.
        if (useDiskCache && loggedIn) {
            option = option.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        }
        if (useMemoryCache && loggedIn) {
            option = option.skipMemoryCache(false);
        }
        // CenterCrop runs first and RoundedCorners second, so the corners are cut from the already
        // cropped image. cornerRadius goes through WidgetUtils.dip2px before it is used.
        if (cornerRadius > 0) {
            option = option.transform(new com.bumptech.glide.load.MultiTransformation(
                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    new RoundedCorners(WidgetUtils.dip2px(MyApplication.getInstance(), cornerRadius))
            ));
        }
        // Values of 0 and -1 skip these options, which is how callers leave the placeholder or
        // error image unset.
        if (placeholderResId > 0) {
            option = option.placeholder(placeholderResId);
        }
        if (errorResId > 0) {
            option = option.error(errorResId);
        }

        gm.load(url).apply(option).into(target);
    }

    /**
     * timeSign can be any string, for example a file name or a group timestamp, and becomes the
     * cache signature when it is non-null. cornerRadius is not used. The caching rules match
     * loadImageWithOptions, including the login gate.
     */
    public static void loadCircleAvatarWithCallback(RequestManager gm, String url, String timeSign,
                                                      CircleImageView target, int cornerRadius,
                                                      int placeholderResId, int errorResId,
                                                      boolean useDiskCache, boolean useMemoryCache) {
        BaseRequestOptions option = new RequestOptions();
        // 使用传入的签名作为缓存签名
        if (timeSign != null) {
            option = (RequestOptions) option.signature(new cache.key.ObjectKey(timeSign));
        }
        boolean loggedIn = AccountService.getInstance().isLoggedIn();
        if (useDiskCache && loggedIn) {
            option = option.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        }
        if (useMemoryCache && loggedIn) {
            option = option.skipMemoryCache(false);
        }
        if (placeholderResId > 0) {
            option = option.placeholder(placeholderResId);
        }
        if (errorResId > 0) {
            option = option.error(errorResId);
        }


        // Each callback writes the given drawable straight into the view. When the request is
        // cleared, for example because the view is reused, the view shows the placeholder again
        // instead of keeping the old image.
        gm.load(url).apply(option).into(new CustomViewTarget<CircleImageView, Drawable>(target) {
            public void setDrawable(Drawable drawable, Transition transition) {
                target.setImageDrawable(drawable);
            }

            @Override
            public void onResourceReady(Drawable resource, Transition transition) {
                setDrawable(resource, transition);
            }

            @Override
            protected void onResourceLoading(Drawable placeholder) {
                target.setImageDrawable(placeholder);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                target.setImageDrawable(errorDrawable);
            }

            @Override
            protected void onResourceCleared(Drawable placeholder) {
                // 加载被清除时显示占位图
                target.setImageDrawable(placeholder);
            }
        });
    }
}
