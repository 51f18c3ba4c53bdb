/*
 * Shows a user's avatar, blurred, as a cover image. loadAvatar picks a target frame size and
 * either draws a generated letter avatar or loads the remote avatar bitmap through Glide. When the
 * remote load fails, it falls back to the generated avatar. Every path ends in showBlurredBitmap,
 * which scales the bitmap to the frame, blurs it and puts the result on the ImageView.
 */
package app.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.S3Url;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarUtils;
import cache.key.ObjectKey;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class MomentsCoverLoader {

    /**
     * 显示模糊后的 Bitmap：将 bitmap 缩放到目标尺寸（可选）后高斯模糊写入 ImageView。
     *
     * @param bitmap     源图（用户头像或生成的首字母头像），为 null 时显示占位图
     * @param frameW     目标宽度（px），<=0 时跳过缩放
     * @param frameH     目标高度（px），<=0 时跳过缩放
     */
    private static void showBlurredBitmap(Context context, ImageView imageView, Bitmap bitmap,
                                          int frameW, int frameH)
    {
        if (bitmap == null)
        {
            imageView.setImageResource(R.drawable.moments_cover_placeholder);
            return;
        }
        // 将 bitmap 缩放到目标显示尺寸
        Bitmap scaled = bitmap;
        // Scaling is skipped when either frame side is non-positive or the bitmap already matches
        // the frame, so scaled may be the caller's own bitmap.
        if (frameW > 0 && frameH > 0 && (bitmap.getWidth() != frameW || bitmap.getHeight() != frameH))
        {
            scaled = Bitmap.createScaledBitmap(bitmap, frameW, frameH, true);
        }
        Bitmap blurred = BitmapBlurUtils.blurBitmap(context, scaled, 22f);
        // Only a copy made here is recycled, and only when blurring returned a different bitmap;
        // the input bitmap, which may belong to Glide, is never recycled by this method.
        if (scaled != bitmap && blurred != null && blurred != scaled)
        {
            scaled.recycle();
        }
        if (blurred != null)
        {
            imageView.setImageBitmap(blurred);
        }
        else
        {
            // If blurring returns null, the unblurred, possibly scaled bitmap is shown instead of
            // nothing.
            imageView.setImageBitmap(scaled);
        }
    }

    /**
     * 加载头像作为模糊背景图。
     * 无头像或加载失败时使用生成的首字母头像，同样做模糊处理。
     */
    public static void loadAvatar(Context context, ImageView imageView, UserEntity user)
    {
        if (context == null || imageView == null || user == null)
        {
            return;
        }
        // Before layout the view reports 0×0, so the screen width and the height from
        // MomentsImageLayout.calcImageHeight(context, false, 0) stand in as the frame.
        int frameW = imageView.getWidth() > 0 ? imageView.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        int frameH = imageView.getHeight() > 0 ? imageView.getHeight() : MomentsImageLayout.calcImageHeight(context, false, 0);
        String avatarFileName = user.getUserAvatarFileName();
        // Clearing cancels any earlier Glide request on this view, so a late result from a
        // previous user cannot overwrite the new cover.
        Glide.with(context).clear(imageView);
        if (TextUtils.isEmpty(avatarFileName))
        {
            // 无头像：生成首字母头像后模糊显示
            Bitmap placeholder = AvatarGenerator.generateAvatar(
                    AvatarGenerator.firstLetter(user.getNickname()),
                    user.getUser_uid());
            showBlurredBitmap(context, imageView, placeholder, frameW, frameH);
            return;
        }
        String url = buildAvatarUrl(user.getUser_uid(), avatarFileName);
        // The signature ties the cached bitmap to the avatar file name, so a new file name forces
        // a fresh load; override with centerCrop asks Glide for a bitmap already cropped to the
        // frame, which usually leaves showBlurredBitmap nothing to scale.
        Glide.with(context).asBitmap().load(url)
                .signature(new ObjectKey(avatarFileName))
                .override(frameW, frameH)
                .centerCrop()
                .into(new CustomViewTarget<ImageView, Bitmap>(imageView) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                    {
                        showBlurredBitmap(context, imageView, resource, frameW, frameH);
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder)
                    {
                        // When Glide releases the resource, the view is cleared again rather than
                        // given a placeholder.
                        Glide.with(context).clear(imageView);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable)
                    {
                        // The fallback uses the same inputs as the no-file path: the nickname's
                        // first letter and the uid.
                        Bitmap placeholder = AvatarGenerator.generateAvatar(
                                AvatarGenerator.firstLetter(user.getNickname()),
                                user.getUser_uid());
                        showBlurredBitmap(context, imageView, placeholder, frameW, frameH);
                    }
                });
    }

    /**
     * A name that already starts with Avatar/User/ or Avatar/Group/ is used as it is, and a bare
     * name is prefixed, so "a.jpg" becomes "Avatar/User/a.jpg". Only an empty name falls back to
     * the uid-based URL.
     */
    private static String buildAvatarUrl(String uid, String avatarFileName)
    {
        if (!TextUtils.isEmpty(avatarFileName))
        {
            if (avatarFileName.startsWith("Avatar/User/") || avatarFileName.startsWith("Avatar/Group/"))
            {
                return S3Url.buildS3Url(avatarFileName);
            }
            return S3Url.buildS3Url("Avatar/User/" + avatarFileName);
        }
        return AvatarUtils.buildUserAvatarUrl(uid);
    }
}
