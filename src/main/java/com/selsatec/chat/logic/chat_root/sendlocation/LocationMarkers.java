/*
 * Builds Google Maps marker icons for users on the location screen: a default pin descriptor and a
 * circular avatar framed by a colored ring. loadMarker resolves the avatar file name through
 * LocationAvatars and turns it into an S3 URL. It loads the URL with Glide and reports both
 * descriptors through MarkerCallback. When there is no URL or the load fails, it uses a locally
 * generated letter avatar instead. A static pendingKeys set, keyed by user id plus avatar file
 * name, drops repeat requests while a load for the same key is in flight. The pin's pixel height
 * is computed once and cached.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selsatec.chat.network.http.S3Url;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import app.avatar.AvatarUtils;
import cache.key.ObjectKey;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashSet;
import java.util.Set;

/**
 * 定位地图Marker (ring + Glide头像合成)
 */
public abstract class LocationMarkers {
    public static final int MY_COLOR = LocationAvatars.MY_COLOR;
    public static final int OTHER_COLOR = Color.parseColor("#FF8A00");

    // 正在加载中的Marker key,避免重复加载
    private static final Set<String> pendingKeys = new HashSet<>();
    /**
     * The value -1 means not yet computed; getMarkerSize fills it in once and returns it from then
     * on.
     */
    private static int cachedMarkerSize = -1;

    public static BitmapDescriptor createMarkerDescriptor(Context context, String userId) {
        int color = getMarkerColor(userId);
        // Only other users' pins are tinted; the login user's pin keeps the drawable's own colors,
        // so the color argument has no effect in that case.
        return BitmapDescriptorFactory.fromBitmap(decodeMarkerIcon(context, color, !isSelf(userId)));
    }

    public static int getMarkerOffset(Context context) {
        // Example at density 2: the pin is capped at 53 px and 2 dp rounds to 4 px, giving an
        // offset of 57 px.
        return getMarkerSize(context) + dpToPx(context, 2);
    }

    public static BitmapDescriptor createAvatarMarker(Context context, String groupId, String userId, String nickName) {
        Bitmap avatar = loadAvatarBitmap(context, groupId, userId, nickName);
        // This synchronous variant uses only the locally generated avatar and makes no network
        // request.
        return BitmapDescriptorFactory.fromBitmap(drawMarkerBitmap(context, avatar, getMarkerColorForUser(userId)));
    }

    /**
     * 构建Marker缓存key。
     */
    private static String buildCacheKey(String groupId, String userId) {
        LocationAvatars.AvatarInfo avatarInfo = LocationAvatars.resolveAvatar(groupId, userId);
        // The resolved file name is part of the key, so a user whose avatar file changes gets a
        // new key and can load again even while an older request is still pending.
        return userId + "|" + avatarInfo.fileName;
    }

    /**
     * 用walletNew.AvatarGenerator生成本地头像位图。
     */
    // 作用:通过群ID和用户ID加载本地位图头像数据,用于地图Marker fallback。
    private static Bitmap loadAvatarBitmap(Context context, String groupId, String userId, String nickName) {
        String displayName = LocationAvatars.resolveDisplayName(groupId, userId, nickName);
        Bitmap bitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(displayName), userId);
        if (bitmap != null) {
            return bitmap;
        }
        // A blank transparent 36 dp bitmap stands in when the generator returns null, so
        // drawCircleMarker, which reads the avatar's size, always gets a non-null bitmap.
        int markerSize = dpToPx(context, 36);
        return Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888);
    }

    /**
     * 用头像位图生成Marker并回调。
     */
    private static void deliverBitmap(Context context, Bitmap avatar, int customColor,
                                      BitmapDescriptor defaultDescriptor, MarkerCallback callback) {
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(drawMarkerBitmap(context, avatar, customColor));
        callback.onMarkerReady(defaultDescriptor, descriptor);
    }

    public interface MarkerCallback {
        void onMarkerReady(BitmapDescriptor defaultDescriptor, BitmapDescriptor avatarDescriptor);
    }

    private static Bitmap drawMarkerBitmap(Context context, Bitmap avatar, int ringColor) {
        int avatarSize = dpToPx(context, 36);
        // The 1 px floor keeps the ring visible on very low-density screens where 2.5 dp would
        // round to 0.
        int strokeWidth = Math.max(1, dpToPx(context, 2.5f));
        // Example at density 2: the avatar is 72 px and the stroke 5 px, so the bitmap is 82 px
        // square; the avatar sits at (5,5) and the ring radius of 41 px fills the bitmap exactly.
        int size = avatarSize + strokeWidth * 2;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float avatarLeft = strokeWidth;
        float avatarTop = strokeWidth;
        drawCircleMarker(canvas, avatar, avatarLeft, avatarTop, avatarSize, strokeWidth, ringColor);
        return result;
    }

    /**
     * 作用:把头像位图绘制成圆形并加彩色外环。
     */
    private static void drawCircleMarker(Canvas canvas, Bitmap avatar, float avatarLeft, float avatarTop,
                                         int avatarSize, int strokeWidth, int ringColor) {
        // The avatar is scaled only when its size differs, which avoids an extra copy when it
        // already matches.
        Bitmap scaled = (avatar.getWidth() == avatarSize && avatar.getHeight() == avatarSize)
                ? avatar : Bitmap.createScaledBitmap(avatar, avatarSize, avatarSize, true);
        float radius = avatarSize / 2f;
        float avatarCenterX = avatarLeft + radius;
        float avatarCenterY = avatarTop + radius;

        // 彩色外环自身的实心圆;外环半径比头像半径大一个描边宽度
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.FILL);
        float ringRadius = radius + strokeWidth;
        // The ring is drawn as a filled disk first; the clipped avatar drawn on top covers all of
        // it except a band one stroke wide.
        canvas.drawCircle(avatarCenterX, avatarCenterY, ringRadius, ringPaint);

        // 头像: 干净的圆形裁切
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        // Save and restoreToCount limit the circular clip to the avatar drawing so it does not
        // stay on the canvas.
        int saveCount = canvas.save();
        Path avatarPath = new Path();
        avatarPath.addCircle(avatarCenterX, avatarCenterY, radius, Path.Direction.CW);
        canvas.clipPath(avatarPath);
        RectF avatarRect = new RectF(avatarLeft, avatarTop, avatarLeft + avatarSize, avatarTop + avatarSize);
        canvas.drawBitmap(scaled, null, avatarRect, bitmapPaint);
        canvas.restoreToCount(saveCount);
        // Only the copy made here is recycled; the caller's bitmap, which may come from Glide, is
        // left alone.
        if (scaled != avatar) {
            scaled.recycle();
        }
    }

    public static int getMarkerSize(Context context) {
        if (cachedMarkerSize > 0) {
            return cachedMarkerSize;
        }
        // The size is measured on the tinted other-user variant and cached for the process, so
        // later density changes are not picked up.
        Bitmap bitmap = decodeMarkerIcon(context, OTHER_COLOR, true);
        // Clamping to at least 1 keeps the cached value positive, so the check above succeeds on
        // every later call.
        cachedMarkerSize = Math.max(1, bitmap.getHeight());
        return cachedMarkerSize;
    }

    public static boolean isSelf(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        return loginUser != null && userId.equals(loginUser.getUser_uid());
    }

    /**
     * 地图Marker的默认位置图标,可按颜色着色并限制最大尺寸。
     */
    // 作用:作为地图Marker的基础占位图。
    private static Bitmap decodeMarkerIcon(Context context, int color, boolean colored) {
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_location_my_postion);
        // If the drawable cannot be decoded, a transparent square of the maximum pin size is
        // returned instead.
        if (source == null) {
            int size = dpToPx(context, 32 * 0.8333333f);
            return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        if (colored) {
            Bitmap tinted = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tinted);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // SRC_IN keeps the source's alpha and replaces its color, so the pin keeps its shape
            // but takes the given color.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, 0, 0, paint);
            source.recycle();
            source = tinted;
        }

        int maxSize = dpToPx(context, 32 * 0.8333333f);
        int width = source.getWidth();
        int height = source.getHeight();
        int largest = Math.max(width, height);
        // Icons are only scaled down, never up.
        if (largest <= maxSize) {
            return source;
        }

        // Example: a 120x160 source with a 53 px limit gives scale 0.33125, so the icon becomes
        // 40x53.
        float scale = (float) maxSize / (float) largest;
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        // createScaledBitmap can return the same bitmap when the size is unchanged, so the source
        // is recycled only when a new bitmap was created.
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    public static void loadMarker(Context context, String groupId, String userId, String nickName,
                                  MarkerCallback callback) {
        String key = buildCacheKey(groupId, userId);
        synchronized (pendingKeys) {
            // When the key is already pending, the call returns without ever invoking the
            // callback.
            if (!pendingKeys.add(key)) {
                return;
            }
        }

        boolean isMe = isSelf(userId);
        int fallbackColor = getMarkerColor(userId);
        int ringColor = getMarkerColorForUser(userId);
        BitmapDescriptor fallback = createMarkerDescriptor(context, userId);
        // The local avatar is built before the load starts, so both the no-URL path and the
        // failure path have a bitmap ready.
        Bitmap localAvatar = loadAvatarBitmap(context, groupId, userId, nickName);
        LocationAvatars.AvatarInfo avatarInfo = LocationAvatars.resolveAvatar(groupId, userId);
        String imageUrl = resolveAvatarUrl(userId, avatarInfo.fileName);

        if (TextUtils.isEmpty(imageUrl)) {
            // Without a URL the marker is delivered synchronously, and the key is released right
            // away.
            deliverBitmap(context, localAvatar, ringColor, fallback, callback);
            synchronized (pendingKeys) { pendingKeys.remove(key); }
            return;
        }

        RequestOptions options = new RequestOptions().dontAnimate().centerCrop();
        if (!TextUtils.isEmpty(avatarInfo.fileName)) {
            // Keying Glide's caches on the file name ties each cached image to that file name.
            options = options.signature(new ObjectKey(avatarInfo.fileName));
        }
        if (avatarInfo.fromFallback) {
            // fallback 来源的头像使用单独的磁盘缓存策略
            options = options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        }

        // Using the application context keeps the request from being bound to an activity's
        // lifecycle.
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .apply(options)
                .into(new CustomTarget() {
                    public void showBitmap(Bitmap resource, Transition transition) {
                        deliverBitmap(context, resource, ringColor, fallback, callback);
                        synchronized (pendingKeys) { pendingKeys.remove(key); }
                    }

                    @Override
                    public void onResourceReady(Object resource, Transition transition) {
                        // The target is a raw CustomTarget, so the resource arrives as Object and
                        // is cast here.
                        showBitmap((Bitmap) resource, transition);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // On failure the local avatar is delivered and the key is released, so a
                        // later call can try the load again.
                        deliverBitmap(context, localAvatar, ringColor, fallback, callback);
                        synchronized (pendingKeys) { pendingKeys.remove(key); }
                    }
                });
    }

    private static int dpToPx(Context context, float dp) {
        // Rounds half up: 2.5 dp at density 2 gives (int)(5.5) = 5 px, and 36 dp gives 72 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getMarkerColor(String userId) {
        return isSelf(userId) ? MY_COLOR : OTHER_COLOR;
    }

    public static int getMarkerColorForUser(String userId) {
        // This returns the same values as getMarkerColor, because MY_COLOR is copied from
        // LocationAvatars.MY_COLOR.
        return isSelf(userId) ? LocationAvatars.MY_COLOR : OTHER_COLOR;
    }

    /**
     * 根据文件名或 userId 构造头像完整 URL。
     */
    private static String resolveAvatarUrl(String userId, String avatarFileName) {
        if (!TextUtils.isEmpty(avatarFileName)) {
            String relativePath = avatarFileName;
            // Names without a known prefix are treated as user avatars: "abc.jpg" becomes
            // "Avatar/User/abc.jpg", while "Avatar/Group/x.png" stays unchanged.
            if (!avatarFileName.startsWith("Avatar/User/") && !avatarFileName.startsWith("Avatar/Group/")) {
                relativePath = "Avatar/User/" + avatarFileName;
            }
            return S3Url.buildS3Url(relativePath);
        }
        // fallback: 按 userId 构造 URL
        return AvatarUtils.buildUserAvatarUrl(userId);
    }
}
