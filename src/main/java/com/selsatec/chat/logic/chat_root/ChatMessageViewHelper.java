/*
 * Turns chat message records into the views of a list row. `inflateLayout` picks the row layout
 * from the message type and direction. `bindMessageContent` sets the shared time and read-state
 * views, then switches on the type to fill the content views. It hands images, video thumbnails,
 * location previews, Lottie animations, avatars and quoted messages to the private loaders further
 * down. The send-status helpers turn a message's secondary send state into status views, and for
 * pending image or voice messages they also start the upload. State lives on the recycled holder
 * and its views: tags hold the bound Lottie key and a pending margin task. Asynchronous loads end
 * by calling the adapter's `notifyDataSetChanged`.
 */
package com.selsatec.chat.logic.chat_root;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.BidiFormatter;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.AsyncImageLoader;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.RedEnvelopeClaimCache;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.chat_friend.gift.GiftManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.logic.chat_root.face.FaceSpanUtils;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.GroupVoipRecordMeta;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.LottieMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.RedEnvelopeMeta;
import com.selsatec.chat.logic.chat_root.model.RichTextMessageData;
import com.selsatec.chat.logic.chat_root.model.SendMeta;
import com.selsatec.chat.logic.chat_root.model.VoiceMeta;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.utils.ButtonsAdapter;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.tencent.imsdk.base.ThreadUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import chatlist.ChatItemViewHolder;
import chatlist.LinkMovementHelper;

import chat.ui.QuoteBar;

import app.filesend.ChatFilePaths;
import app.filesend.FileSender;

import app.common.AsyncDownloader;
import app.common.BitmapLoader;
import app.common.ImageIntents;

import app.voice.VoiceFileUtils;

import app.shortvideo.VideoFileUtils;

import app.alarm.AlarmMessageDto;

import app.qrcode.QrCodeUtils;

import chat.sendmedia.LocalImagePathHelper;

import ui.RoundedImages;

import app.util.StringUtils;

import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.network.http.ServerHosts;

/**
 * A holder of static helpers with no instance state; callers in the same package use its
 * package-private static methods directly, so nothing here depends on an instance or on
 * construction order.
 */
public abstract class ChatMessageViewHelper {
    /**
     * Shared log tag for most messages here; the video thumbnail path logs under its own
     * "thumbDebug" and "ShortVideoThumb" tags instead.
     */
    private static final String TAG = "m";

    /**
     * Callback target for rich-text buttons: the link is opened with the recycler's context, so
     * `openLink` can start activities from the row's own context.
     */
    private static void openButtonLink(RecyclerView recyclerView, String link) {
        openLink(link, recyclerView.getContext());
    }

    /**
     * Sets a placeholder at once and then starts a remote avatar load. For `chatType` 0 the
     * placeholder is a generated letter avatar; for any other type it is a group icon, replaced by
     * a generated group avatar once the group is found. `errorIconRes` and `defaultIconRes` of -1
     * mean "use the built-in default drawable". A null `avatar` makes the whole call a no-op.
     */
    private static void loadAvatar(Context context, int chatType, String targetUid, String avatarFileName, String targetName, CircleImageView avatar, int errorIconRes, int defaultIconRes) {
        if (avatar != null) {
            // Cancels any Glide request still running for this recycled view, so an avatar
            // requested for a previous row cannot arrive after the new placeholder is set.
            Glide.with(context).clear(avatar);
            // Only the value 0 takes the person branch; every other chat type, including
            // contact-card group types passed through from `bindMessageContent`, is handled as a
            // group.
            if (chatType == 0) {
                // 好友
                if (defaultIconRes == -1) {
                    defaultIconRes = R.drawable.main_alarms_chat_message_icon;
                }
                // The letter comes from the first available of display name, uid, then the literal
                // fallback; for example an empty name with uid "u42" gives a letter taken from
                // "u42".
                String name4Show = TextUtils.isEmpty(targetName) ? (targetUid != null ? targetUid : "未定义") : targetName;
                // The uid is the second argument to the generator, and an empty string is passed
                // when the uid is null, so the generator never receives null.
                Bitmap bitmap = AvatarGenerator.generateAvatar(
                        AvatarGenerator.firstLetter(name4Show),
                        targetUid != null ? targetUid : ""
                );
                // If the generator returns null, the resource drawable chosen above is used
                // instead, so the avatar always gets some image before the remote load starts.
                Drawable friendDefaultDrawable = bitmap != null
                        ? new BitmapDrawable(context.getResources(), bitmap)
                        : context.getResources().getDrawable(defaultIconRes);
                // Shown at once so the row never shows the previous occupant's avatar while the
                // remote image is still loading.
                avatar.setImageDrawable(friendDefaultDrawable);
                if (targetUid != null) {
                    String image = avatarFileName;
                    // When the message carries no avatar file name, it is looked up in order:
                    // cached friend info, then the guest alarm record's avatar file name, then
                    // that record's snippet text.
                    if (TextUtils.isEmpty(image)) {
                        // 好友头像文件名为空，则尝试从本地缓存获取头像文件名
                        UserEntity friend = MyApplication.getInstance().getCoreManager().getFriendsProvider().getFriendInfo(targetUid);
                        if (friend != null) {
                            image = friend.getUserAvatarFileName();
                        } else {
                            // Any exception from the alarms lookup is swallowed; `image` then
                            // stays empty and the remote loader is still called with that empty
                            // name.
                            try {
                                AlarmsProvider alarmsProvider = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
                                if (alarmsProvider != null) {
                                    AlarmMessageDto acmd = alarmsProvider.findAlarmByType(AlarmsProvider.TYPE_GUEST, targetUid);
                                    if (acmd != null && !TextUtils.isEmpty(acmd.getAvatarFileName())) {
                                        image = acmd.getAvatarFileName();
                                    } else {
                                        // Reached when no guest record exists or its avatar name
                                        // is empty; the snippet returned for the guest entry is
                                        // used as the file name.
                                        image = alarmsProvider.getAlarmSnippet(AlarmsProvider.TYPE_GUEST, targetUid);
                                    }
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                    // The generated placeholder doubles as the loader's placeholder, so a failed
                    // or slow remote load still leaves the letter avatar in place.
                    AvatarLoader.loadS3Avatar(
                            context,
                            targetUid,
                            image,
                            avatar,
                            errorIconRes,
                            friendDefaultDrawable,
                            true,
                            false);
                }
            } else {
                // 群组
                defaultIconRes = defaultIconRes == -1 ? R.drawable.groupchat_groups_icon_default : defaultIconRes;
                // The default group icon is set before the group lookup, so an unknown group id
                // leaves exactly this drawable and starts no remote load.
                avatar.setImageDrawable(context.getResources().getDrawable(defaultIconRes));
                if (targetUid != null) {
                    GroupEntity g = MyApplication.getInstance().getCoreManager().getGroupsProvider()
                            .findGroup(targetUid);
                    // Only a group found in the local provider gets a generated placeholder and a
                    // remote avatar request.
                    if (g != null) {
                        String groupName = g.getG_name();
                        // A null or empty group name falls back to the group id for the letter,
                        // e.g. an unnamed group "g17" gets its letter from "g17".
                        String name = (groupName != null && !groupName.isEmpty()) ?
                                groupName : g.getG_id();
                        String letter = AvatarGenerator.firstLetter(name);
                        Bitmap groupBitmap = AvatarGenerator.generateAvatar(letter, g.getG_id());
                        // A null placeholder is passed on if generation fails; the loader then
                        // works without a custom placeholder drawable.
                        BitmapDrawable groupPlaceholder =
                                groupBitmap != null
                                        ? new BitmapDrawable(
                                        context.getResources(),
                                        groupBitmap)
                                        : null;
                        AvatarLoader.loadGroupAvatarWithDrawable(
                                Glide.with(context),
                                targetUid,
                                g.getGroupAvatarFileName(),
                                avatar,
                                false,
                                groupPlaceholder);
                    }
                }
            }
        }
    }

    /**
     * 加载图片（支持圆角、默认图与失败图）
     */
    private static void loadImageWithPlaceholder(final Context context, final BaseAdapter adapter, ImageView imgMvMsgPhoto, String src4load, String imageFileNameForLocal, AsyncImageLoader decodeHelper, int defaultDrawResId, final int errorDrawableResId, final int cornerRadiusDp, final int borderWidthDp, final int borderColor){
        // The loader returns a cached bitmap at once, or null, and later reports through the
        // callback. The synchronous result is handled at the end of this method, and the callback
        // covers a later finish. A value of -1 for the drawable ids, or a radius of 0 or less,
        // turns the matching feature off.
        Bitmap photo = decodeHelper.loadBitmap(imgMvMsgPhoto,src4load, imageFileNameForLocal, new AsyncImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap bitmap) {
                // 添加圆角处理
                if (cornerRadiusDp > 0) {
                    // The radius is given in dp and turned into pixels here; border width and
                    // color are passed through unchanged to the rounding helper.
                    RoundedImages.setRoundedImage(context, bitmap, imageView,
                            WidgetUtils.dip2px(context, cornerRadiusDp),
                            borderWidthDp,
                            borderColor);
                } else {
                    imageView.setImageBitmap(bitmap);
                }

                // Runs after every successful asynchronous load so the list re-lays out rows whose
                // image size may have changed.
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailed(ImageView imageView) {
                // With -1 the failure callback leaves the view as it is, which keeps whatever
                // placeholder was set synchronously.
                if (errorDrawableResId != -1) {
                    if (cornerRadiusDp > 0) {
                        RoundedImages.loadRoundedImage(context,
                                errorDrawableResId,
                                imageView,
                                WidgetUtils.dip2px(context, cornerRadiusDp),
                                borderWidthDp,
                                borderColor);
                    } else {
                        imageView.setImageResource(errorDrawableResId);
                    }
                }
            }
        });
        // Null means nothing is cached yet and the callback will fire later; a bitmap means the
        // image is shown now.
        if (photo == null) {
            if (defaultDrawResId != -1) {
                if (cornerRadiusDp > 0) {
                    RoundedImages.loadRoundedImage(context,
                            errorDrawableResId,
                            imgMvMsgPhoto,
                            WidgetUtils.dip2px(context, cornerRadiusDp),
                            borderWidthDp,
                            borderColor);
                } else {
                    imgMvMsgPhoto.setImageResource(defaultDrawResId);
                }
            }
        } else {
            if (cornerRadiusDp > 0) {
                RoundedImages.setRoundedImage(context,
                        photo,
                        imgMvMsgPhoto,
                        WidgetUtils.dip2px(context, cornerRadiusDp),
                        borderWidthDp,
                        borderColor);
            } else {
                imgMvMsgPhoto.setImageBitmap(photo);
            }
        }

    }
    /**
     * 图片加载，支持尺寸处理
     */
    private static void loadPhotoThumbnail(final Context context, final BaseAdapter adapter, ImageView imgMvMsgPhoto, String src4load, String imageFileNameForLocal, AsyncImageLoader decodeHelper, int imageWidth, int imageHeight){
        // Image-message thumbnail loader. It sizes the view from the message's stored width and
        // height before the bitmap arrives, so rows do not jump once it does. The same size rules
        // are applied in three places: the cached-bitmap path (via `applyImageBitmap`), the
        // asynchronous failure path, and the not-yet-loaded path.
        Bitmap photo = decodeHelper.loadBitmapWithSize(imgMvMsgPhoto,src4load, imageFileNameForLocal, new AsyncImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap bitmap) {
                if (bitmap != null) {
                    // A null bitmap on success skips sizing, but the adapter is still notified
                    // below.
                    applyImageBitmap(context, bitmap, imageView, imageWidth, imageHeight);
                }
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailed(ImageView imageView) {
                // 确保加载失败时也有合理的尺寸
                if (imageWidth > 0 && imageHeight > 0) {
                    // 有尺寸信息的情况
                    int screenWidth = getScreenWidth(context);
                    // Sizes are based on the full screen width and height reported by
                    // `getScreenWidth` and `getScreenHeight`, not on the list's own width.
                    int screenHeight = getScreenHeight(context);
                    // Both caps are fractions of the screen width: for a 1080-pixel width,
                    // maxWidth is 702 and maxHeight is 918.
                    int maxWidth = (int)(screenWidth * 0.65f);
                    int maxHeight = (int)(screenWidth * 0.85f);

                    int displayWidth, displayHeight;
                    // 判断是否为超长图片
                    boolean isSuperLongImage = imageHeight > imageWidth && imageHeight > imageWidth * 3.0f;
                    // Super-long means more than three times taller than wide: 300x1200 qualifies,
                    // 300x800 does not. Such images get 40% of the screen height at maxWidth, e.g.
                    // 960 high on a 2400-pixel screen.
                    if (isSuperLongImage) {
                        displayHeight = (int)(screenHeight * 0.4f);
                        displayWidth = maxWidth;
                    } else if (imageHeight > imageWidth) {
                        // Tall images fill maxHeight and scale the width: 600x1200 on a 1080
                        // screen gives 918 high and 918*600/1200 = 459 wide.
                        displayHeight = maxHeight;
                        displayWidth = (maxHeight * imageWidth) / imageHeight;
                        if (imageHeight > imageWidth * 5) {
                            displayWidth = maxWidth;
                        }
                    } else {
                        // Wide or square images fill maxWidth and scale the height: 1000x500 gives
                        // 702 wide and 351 high.
                        displayWidth = maxWidth;
                        displayHeight = (maxWidth * imageHeight) / imageWidth;
                    }
                    // Floors of 180 by 90 pixels keep very small or extreme images tappable; a
                    // 2000x100 image would otherwise be 702x35 and becomes 702x90.
                    displayWidth = Math.max(displayWidth, 180);
                    displayHeight = Math.max(displayHeight, 90);
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    // Views without layout params keep their current size; only the image is
                    // changed.
                    if (params != null) {
                        params.width = displayWidth;
                        params.height = displayHeight;
                        imageView.setLayoutParams(params);
                    }
                    // Super-long failures get a rounded outline clip and the raw failure drawable,
                    // then return early so the bitmap-rounding default below is not applied on
                    // top.
                    if (isSuperLongImage) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        int radius = WidgetUtils.dip2px(context, 6.0f);
                        final int finalWidth = displayWidth;
                        final int finalHeight = displayHeight;
                        imageView.setClipToOutline(true);
                        imageView.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                // The outline uses the captured target size instead of the view's
                                // measured size, so the clip is correct even before the new layout
                                // params take effect.
                                outline.setRoundRect(0, 0, finalWidth, finalHeight, radius);
                            }
                        });
                        imageView.setImageResource(R.drawable.chatting_send_pic_faild);
                        return;
                    }
                } else {
                    // 没有尺寸信息时，使用默认尺寸
                    float screenWidth = getScreenWidth(context);
                    // With no stored size, the placeholder uses 65% by 85% of the screen width
                    // (702x918 on a 1080 screen), clamped to the same 180 by 90 floors.
                    int friendSize = Math.max((int) (screenWidth * 0.65f), 180);
                    int friendHeight = Math.max((int) (screenWidth * 0.85f), 90);
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    if (params != null) {
                        params.width = friendSize;
                        params.height = friendHeight;
                        imageView.setLayoutParams(params);
                    }
                }
                // 普通图片加载失败时设置默认图片，超长图片失败时前面已经return了
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Decoded into a bitmap and rounded through `setDefaultImage`, so the failure
                // image matches the rounded look of loaded photos.
                setDefaultImage(context,R.drawable.chatting_send_pic_faild, imageView);
            }
        }, imageWidth, imageHeight);//当通过文件名查询到本地图片时，会返回所缓存的位图，如无则返回null
        // Nothing cached yet: the pending placeholder is sized with the same rules, so the final
        // bitmap keeps the same size and the row does not jump.
        if (photo == null) {
            // 图片尚未加载时设置默认图片和合理的尺寸
            if (imageWidth > 0 && imageHeight > 0) {
                // 与正常图片尺寸计算逻辑保持一致
                int screenWidth = getScreenWidth(context);
                int screenHeight = getScreenHeight(context);
                int maxWidth = (int) (screenWidth * 0.65f);
                int maxHeight = (int) (screenWidth * 0.85f);

                int displayWidth;
                int displayHeight;

                // 判断是否为超长图片
                boolean isSuperLongImage = imageHeight > imageWidth * 3.0f;

                // The same three-way split as the failure path, applied to the loading
                // placeholder.
                if (isSuperLongImage) {
                    // 超长图片：高度限制为屏幕高度的40%
                    displayHeight = (int) (screenHeight * 0.4f);
                    displayWidth = maxWidth; // 保持宽度接近最大宽度
                } else if (imageHeight > imageWidth) {
                    // 高图：限制最大高度为maxHeight，按比例计算宽度
                    displayHeight = maxHeight;
                    displayWidth = (maxHeight * imageWidth) / imageHeight;
                    if (imageHeight > imageWidth * 5) {
                        displayWidth = maxWidth;
                    }
                } else {
                    // 宽图或正方形图：限制最大宽度为maxWidth，按比例计算高度
                    displayWidth = maxWidth;
                    displayHeight = (maxWidth * imageHeight) / imageWidth;
                }

                // 设置最小尺寸
                displayWidth = Math.max(displayWidth, 180);
                displayHeight = Math.max(displayHeight, 90);

                // 设置ImageView的尺寸
                ViewGroup.LayoutParams params = imgMvMsgPhoto.getLayoutParams();
                if (params != null) {
                    params.width = displayWidth;
                    params.height = displayHeight;
                    imgMvMsgPhoto.setLayoutParams(params);
                }

                // The super-long placeholder is clipped with an outline and shown as-is; the early
                // return skips the rounded `setDefaultImage` below.
                if (isSuperLongImage) {
                    // 为超长图片添加圆角处理
                    int radius = WidgetUtils.dip2px(context, 6.0f);
                    final int finalWidth = displayWidth;
                    final int finalHeight = displayHeight;
                    imgMvMsgPhoto.setClipToOutline(true);
                    imgMvMsgPhoto.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, finalWidth, finalHeight, radius);
                        }
                    });
                    imgMvMsgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // While loading, the "pending" drawable is used; the failure callback later
                    // swaps in the "failed" drawable.
                    imgMvMsgPhoto.setImageResource(R.drawable.chatting_send_pic_defalt);
                    return; // 直接返回，不需要再调用setDefaultImage
                }
            } else {
                // 没有尺寸信息时，使用默认尺寸
                float screenWidth = getScreenWidth(context);
                int friendSize = Math.max((int) (screenWidth * 0.65f), 180);
                int friendHeight = Math.max((int) (screenWidth * 0.85f), 90);

                ViewGroup.LayoutParams params = imgMvMsgPhoto.getLayoutParams();
                if (params != null) {
                    params.width = friendSize;
                    params.height = friendHeight;
                    imgMvMsgPhoto.setLayoutParams(params);
                }
            }

            // 普通图片设置默认图片
            imgMvMsgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Normal-image placeholder, rounded like real photos. The callback replaces it when
            // the load finishes.
            setDefaultImage(context,R.drawable.chatting_send_pic_defalt, imgMvMsgPhoto);
        } else {
            // 根据位图尺寸和参数设置适当的显示尺寸
            applyImageBitmap(context,photo, imgMvMsgPhoto, imageWidth, imageHeight);
        }
    }
    /**
     * Location previews use the same fixed default drawable for both "loading" and "failed".
     * Radius, border width and border color are all -1, so no rounding is applied.
     */
    private static void loadLocationPreview(Context context, BaseAdapter adapter, ImageView imgMvMsgPhoto, String picUrl, String imageFileNameForLocal, AsyncImageLoader decodeHelper) {
        // 加载图片
        loadImageWithPlaceholder(context,adapter,imgMvMsgPhoto,picUrl,imageFileNameForLocal,decodeHelper,
                R.drawable.chatting_location_preview_default, R.drawable.chatting_location_preview_default, -1, -1, -1);
    }
    /**
     * 加载视频缩略图
     * @param imageFileNameForLocal 本地文件名（用于保存和查找本地文件）
     * @param imageUrl HTTP URL（用于从网络加载）
     */
    private static void loadVideoThumbnail(final Context context, final BaseAdapter adapter, ImageView imgMvMsgPhoto, String imageUrl, String imageFileNameForLocal, AsyncImageLoader decodeHelper, int imageWidth, int imageHeight){
        // Video thumbnail loader. It first decodes a non-empty local file from the video image
        // directory and only then falls back to the asynchronous loader. A successful network load
        // is written back to that directory, so later binds find it on the first step. The
        // placeholder sizes and failure sizes follow the same rules as photo thumbnails.
        Log.d("thumbDebug", "【视频缩略图加载】开始加载: imageUrl=" + imageUrl + ", imageFileNameForLocal=" + imageFileNameForLocal);

        // 优先尝试从本地加载缩略图，避免从网络重复下载
        if (imageFileNameForLocal != null && !imageFileNameForLocal.isEmpty()) {
            // The directory comes with a trailing slash, so the file name is simply appended to
            // it.
            String localDir = VideoFileUtils.getImageDirWithSlash();
            Log.d("thumbDebug", "【视频缩略图加载】本地目录: " + localDir);
            if (localDir != null) {
                String localPath = localDir + imageFileNameForLocal;
                File localFile = new File(localPath);
                // The local file is used only when its canonical path lies inside the thumbnail
                // directory, it exists, and it is not empty. A zero-length file therefore falls
                // through to the network load.
                Log.d("thumbDebug", "【视频缩略图加载】检查本地文件: " + localPath + ", exists=" + localFile.exists() + ", length=" + (localFile.exists() ? localFile.length() : 0L));

                // 如果本地文件存在，直接加载，不下载
                if (isInsideDir(localDir, localFile) && localFile.exists() && localFile.length() > 0) {
                    Log.i("thumbDebug", "【视频缩略图加载】✅ 本地文件存在，直接加载: " + localPath);
                    BitmapFactory.Options options = null;
                    // Sampling options are computed only when the message has a size; with null
                    // options the file is decoded at full size.
                    if (imageWidth > 0 && imageHeight > 0) {
                        options = BitmapLoader.getSampleOptions(localPath, imageWidth, imageHeight);
                    }
                    try {
                        Bitmap photo = BitmapFactory.decodeFile(localPath, options);
                        if (photo != null) {
                            Log.i("thumbDebug", "【视频缩略图加载】✅ 本地文件加载成功，尺寸: " + photo.getWidth() + "x" + photo.getHeight());
                            // Missing message dimensions are replaced by the decoded bitmap's own
                            // size, so `applyImageBitmap` never gets zero sizes on this path.
                            applyImageBitmap(context, photo, imgMvMsgPhoto, imageWidth > 0 ? imageWidth : photo.getWidth(), imageHeight > 0 ? imageHeight : photo.getHeight());
                            // Returning here skips the asynchronous loader completely, so a local
                            // hit causes no network request.
                            adapter.notifyDataSetChanged();
                            return;
                        } else {
                            Log.w("thumbDebug", "【视频缩略图加载】⚠️ 本地文件存在但decodeFile返回null: " + localPath);
                        }
                    } catch (Exception e) {
                        // Decode errors are logged and the method goes on to the network path
                        // below instead of failing the bind.
                        Log.w("thumbDebug", "【视频缩略图加载】⚠️ 加载本地视频缩略图失败，将尝试从网络加载: " + localPath, e);
                    }
                } else {
                    Log.d("thumbDebug", "【视频缩略图加载】本地文件不存在或不完整，将尝试从网络加载");
                }
            } else {
                Log.w("thumbDebug", "【视频缩略图加载】⚠️ 本地目录为null");
            }
        } else {
            Log.w("thumbDebug", "【视频缩略图加载】⚠️ imageFileNameForLocal为null或空，将尝试从网络加载");
        }

        // 如果本地文件不存在，才从网络加载
        Log.d("thumbDebug", "【视频缩略图加载】使用AsyncBitmapLoader从网络加载: imageUrl=" + imageUrl);
        Log.d("thumbDebug", "【视频缩略图加载】使用AsyncBitmapLoader从网络加载: imageUrl=" + imageUrl);
        // The request size falls back to 450x450 when the message has no stored video size.
        Bitmap photo = decodeHelper.loadBitmapWithSize(imgMvMsgPhoto, imageUrl, imageFileNameForLocal, new AsyncImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap bitmap) {
                Log.i("thumbDebug", "【视频缩略图加载】✅ AsyncBitmapLoader加载成功，尺寸: " + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null"));
                if (bitmap != null) {
                    // As on the local path, the bitmap's own size replaces missing message
                    // dimensions.
                    int w = imageWidth > 0 ? imageWidth : bitmap.getWidth();
                    int h = imageHeight > 0 ? imageHeight : bitmap.getHeight();
                    applyImageBitmap(context, bitmap, imageView, w, h);
                    // 下载完成后保存到本地（如果本地文件不存在）
                    if (imageFileNameForLocal != null && !imageFileNameForLocal.isEmpty()) {
                        String localDir = VideoFileUtils.getImageDirWithSlash();
                        if (localDir != null) {
                            File localFile = new File(localDir + imageFileNameForLocal);
                            if (isInsideDir(localDir, localFile) && !localFile.exists()) {
                                try {
                                    if (localFile.getParentFile() != null && !localFile.getParentFile().exists()) {
                                        // Missing parent folders are created first, so the save
                                        // does not fail on a fresh install.
                                        localFile.getParentFile().mkdirs();
                                    }
                                    // Saved with a quality argument of 75; any Throwable is caught
                                    // and logged so a failed save never breaks the displayed
                                    // thumbnail.
                                    BitmapLoader.saveToFile(bitmap, 75, localFile);
                                } catch (Throwable t) {
                                    Log.w("thumbDebug", "【视频缩略图】保存到本地失败: " + localFile.getAbsolutePath(), t);
                                }
                            }
                        }
                    }
                }
                // Called even when the bitmap is null, matching the photo loader's success path.
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onFailed(ImageView imageView) {
                Log.w("thumbDebug", "【视频缩略图加载】❌ AsyncBitmapLoader加载失败");
                // 确保加载失败时也有合理的尺寸
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Unknown size: the view is set to 65% by 85% of the screen width, with the 180 by
                // 90 floors.
                if (imageWidth <= 0 || imageHeight <= 0) {
                    float screenWidth = getScreenWidth(context);
                    int friendSize = (int) (screenWidth * 0.65f);
                    int maxSize = Math.max(friendSize, 180);
                    int minSize = Math.max((int) (screenWidth * 0.85f), 90);
                    if (params != null) {
                        params.width = maxSize;
                        params.height = minSize;
                        imageView.setLayoutParams(params);
                    }
                } else {
                    // 有尺寸信息的情况
                    int screenWidth = getScreenWidth(context);
                    int screenHeight = getScreenHeight(context);
                    int maxWidth = (int)(screenWidth * 0.65f);
                    int maxHeight = (int)(screenWidth * 0.85f);

                    int displayWidth, displayHeight;
                    // 判断是否为超长图片
                    boolean isSuperLongImage = imageHeight > imageWidth && imageHeight > imageWidth * 3.0f;
                    if (isSuperLongImage) {
                        displayHeight = (int)(screenHeight * 0.4f);
                        displayWidth = maxWidth;
                    } else if (imageHeight > imageWidth) {
                        displayHeight = maxHeight;
                        displayWidth = (maxHeight * imageWidth) / imageHeight;
                        if (imageHeight > imageWidth * 5) {
                            displayWidth = maxWidth;
                        }
                    } else {
                        displayWidth = maxWidth;
                        displayHeight = (maxWidth * imageHeight) / imageWidth;
                    }
                    displayWidth = Math.max(displayWidth, 180);
                    displayHeight = Math.max(displayHeight, 90);
                    if (params != null) {
                        params.width = displayWidth;
                        params.height = displayHeight;
                        imageView.setLayoutParams(params);
                    }
                    if (isSuperLongImage) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        int radius = WidgetUtils.dip2px(context,6.0f);
                        final int finalWidth = displayWidth;
                        final int finalHeight = displayHeight;
                        imageView.setClipToOutline(true);
                        imageView.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                outline.setRoundRect(0, 0, finalWidth, finalHeight, radius);
                            }
                        });
                        // The video failure path uses the default video thumbnail drawable both as
                        // the loading image and as the failure image.
                        imageView.setImageResource(R.drawable.common_default_short_video_thumb_120dp_3x);
                        return;
                    }
                }
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                setDefaultImage(context,R.drawable.common_default_short_video_thumb_120dp_3x, imageView);
            }
        }, imageWidth > 0 ? imageWidth : 450, imageHeight > 0 ? imageHeight : 450);
        // Nothing cached: the placeholder is sized with the same rules and shows the default video
        // thumbnail.
        if (photo == null) {
            // 尚未加载时设置默认图片和合理的尺寸
            if (imageWidth > 0 && imageHeight > 0) {
                int screenWidth = getScreenWidth(context);
                int screenHeight = getScreenHeight(context);
                int maxWidth = (int) (screenWidth * 0.65f);
                int maxHeight = (int) (screenWidth * 0.85f);
                int displayWidth;
                int displayHeight;
                boolean isSuperLongImage = imageHeight > imageWidth * 3.0f;
                if (isSuperLongImage) {
                    displayHeight = (int) (screenHeight * 0.4f);
                    displayWidth = maxWidth;
                } else if (imageHeight > imageWidth) {
                    displayHeight = maxHeight;
                    displayWidth = (maxHeight * imageWidth) / imageHeight;
                    if (imageHeight > imageWidth * 5) {
                        displayWidth = maxWidth;
                    }
                } else {
                    displayWidth = maxWidth;
                    displayHeight = (maxWidth * imageHeight) / imageWidth;
                }

                displayWidth = Math.max(displayWidth, 180);
                displayHeight = Math.max(displayHeight, 90);
                ViewGroup.LayoutParams params = imgMvMsgPhoto.getLayoutParams();
                if (params != null) {
                    params.width = displayWidth;
                    params.height = displayHeight;
                    imgMvMsgPhoto.setLayoutParams(params);
                }
                if (isSuperLongImage) {
                    int radius = WidgetUtils.dip2px(context,6.0f);
                    final int finalWidth = displayWidth;
                    final int finalHeight = displayHeight;
                    imgMvMsgPhoto.setClipToOutline(true);
                    imgMvMsgPhoto.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            outline.setRoundRect(0, 0, finalWidth, finalHeight, radius);
                        }
                    });
                    imgMvMsgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgMvMsgPhoto.setImageResource(R.drawable.common_default_short_video_thumb_120dp_3x);
                    return;
                }
            } else {
                float screenWidth = getScreenWidth(context);
                int friendSize = Math.max((int) (screenWidth * 0.65f), 180);
                int friendHeight = Math.max((int) (screenWidth * 0.85f), 90);
                ViewGroup.LayoutParams params = imgMvMsgPhoto.getLayoutParams();
                if (params != null) {
                    params.width = friendSize;
                    params.height = friendHeight;
                    imgMvMsgPhoto.setLayoutParams(params);
                }
            }
            imgMvMsgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            setDefaultImage(context,R.drawable.common_default_short_video_thumb_120dp_3x, imgMvMsgPhoto);
        } else {
            // A cached bitmap is shown now, with its own size standing in for missing message
            // dimensions.
            int w = imageWidth > 0 ? imageWidth : photo.getWidth();
            int h = imageHeight > 0 ? imageHeight : photo.getHeight();
            applyImageBitmap(context, photo, imgMvMsgPhoto, w, h);
        }
    }

    /**
     * 更新单文件发送状态显示（图片、视频、文件消息共用）
     */
    static void updateFileSendStatus(Message m, ChatItemViewHolder holder) {
        // Maps the secondary send state of an image, video or file message onto the holder's
        // status layout and progress bar. Only `none` and `processOk` reach the shared
        // hide-and-reset step after the switch.
        switch (m.getSendStatusSecondary()) {
            case Message.SendStatusSecondary.none:
                break;
            // Pending shows the layout but leaves the progress bar as it is.
            case Message.SendStatusSecondary.pending:
                // 等待中：显示状态
                holder.sendStatusSecondaryLayout.setVisibility(View.VISIBLE);
                return;
            // Processing copies the message's stored progress into the bar on every bind.
            case Message.SendStatusSecondary.processing:
                // 进行中：显示状态和进度
                holder.sendStatusSecondaryLayout.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(m.getSendStatusSecondaryProgress());
                return;
            // The final progress is written before the layout is hidden below, so the bar holds
            // its final value if it is shown again.
            case Message.SendStatusSecondary.processOk:
                // 成功：更新进度后隐藏状态
                holder.progressBar.setProgress(m.getSendStatusSecondaryProgress());
                break;
            // Failure shows the layout with the failure hint; the last argument hides the
            // ProgressBar children.
            case Message.SendStatusSecondary.processFaild:
                // 失败：显示失败提示
                setSendStatusViews(holder.sendStatusSecondaryLayout, holder.tvSendStatusSecondaryHint, true, MyApplication.getInstance().getString(R.string.chat_sendpic_send_status_sencondary_hint_faild), false);
                return;
            // Unknown states return without touching any view, so the previous binding's status
            // display stays.
            default:
                return;
        }
        // 隐藏状态并重置进度
        holder.sendStatusSecondaryLayout.setVisibility(View.GONE);
        // Resetting the message's progress to 0 means a later retry starts from an empty bar.
        m.setSendStatusSecondaryProgress(0);
    }
    /**
     * 更新文件发送状态显示，等待中时开始上传
     * @param mode mode==1表示图片，mode==2表示语音；mode==2时不显示状态文字
     * @param sendObserver 上传成功后回调，参数为 {文件路径, 消息指纹}
     */
    static void updateVoiceSendStatus(Context ctx, final Message m, View layMvMsgSendStatus, TextView tvSecondSendStatusHint,Observer sendObserver, int msgType) {
        // Binds the secondary send state for a voice or image message. When the state is pending
        // it also starts the upload, passing a callback that moves the message through processing,
        // failed or ok. Voice messages never show the hint text or the status layout; every branch
        // hides it for them.
        boolean showHint = msgType != MsgType.TYPE_VOICE;
        switch (m.getSendStatusSecondary()) {
            // The upload is started from the bind itself, while the message is still pending; the
            // callback's `processing()` then moves it out of this state.
            case Message.SendStatusSecondary.pending:
                // 等待中：显示状态并开始上传
                if (showHint) {
                    showSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, true, ctx.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));
                } else {
                    hideSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, false);
                }
                // A null text means there is no local path to upload, so only the status view is
                // updated.
                if (m.getText() != null) {
                    final String uri = m.getText();
                    final String fingerPrintOfProtocal = m.getFingerPrintOfProtocal();
                    // The callback captures the message and the views of this bind; it changes the
                    // in-memory message and these views directly.
                    Message.SendStatusSecondaryResult statusResult = new Message.SendStatusSecondaryResult() {
                        @Override
                        public void processing() {
                            m.setSendStatusSecondary(Message.SendStatusSecondary.processing);
                            if (showHint) {
                                showSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, true, ctx.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
                            } else {
                                hideSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, false);
                            }
                        }

                        @Override
                        public void processFaild() {
                            // A failure marks both the secondary and the primary send status as
                            // failed, so the message shows as failed on the next bind.
                            m.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
                            m.setSendStatus(Message.SendStatus.sendFaild);
                            try {
                                UserEntity me = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
                                if (me != null && fingerPrintOfProtocal != null) {
                                    // The table is opened per failure and closed in finally. The
                                    // write is skipped when there is no local user or fingerprint,
                                    // and any exception is only logged.
                                    UnifiedChatHistoryTable table = UnifiedChatHistoryTable.getInstance(ctx);
                                    table.open();
                                    try {
                                        table.updateSendStatus(me.getUser_uid(), fingerPrintOfProtocal, Message.SendStatus.sendFaild);
                                    } finally {
                                        table.close();
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "【语音消息】更新数据库发送状态失败: " + fingerPrintOfProtocal, e);
                            }
                        }

                        @Override
                        public void processOk() {
                            // On success the spinner is hidden, and the observer receives a
                            // two-element array: the upload path or uri first, then the protocol
                            // fingerprint.
                            m.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
                            // 上传/发送完成后隐藏转圈
                            hideSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, false);
                            if (sendObserver != null) {
                                sendObserver.update(null, new Object[]{uri, fingerPrintOfProtocal});
                            }
                        }
                    };
                    // Only image and voice types start an upload; any other type in pending state
                    // just shows or hides the status.
                    if (msgType == MsgType.TYPE_IMAGE) {
                        LocalImagePathHelper.uploadImage(
                                ctx,
                                uri,
                                statusResult, false);
                    } else if (msgType == MsgType.TYPE_VOICE) {
                        VoiceFileUtils.sendVoice(
                                ctx,
                                uri,
                                statusResult, false);
                    }
                }
                break;

            // Processing and failed states come back here on rebinds and only refresh the views;
            // they start no new upload.
            case Message.SendStatusSecondary.processing:
                // 进行中
                if (showHint) {
                    showSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, true, ctx.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
                } else {
                    hideSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, false);
                }
                break;

            case Message.SendStatusSecondary.processFaild:
                // 失败
                if (showHint) {
                    setSendStatusViews(layMvMsgSendStatus, tvSecondSendStatusHint, true, ctx.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild), false);
                } else {
                    hideSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, false);
                }
                break;

            // None and ok both hide the layout and its ProgressBar children without changing the
            // hint text.
            case Message.SendStatusSecondary.none:
            case Message.SendStatusSecondary.processOk:
                // 成功或无状态：隐藏状态
                hideSendStatus(layMvMsgSendStatus, tvSecondSendStatusHint, false);
                break;

            default:
                break;
        }
    }
    /**
     * 更新发送进度文字显示
     */
    static void updateSendProgressText(Message m, ChatItemViewHolder holder) {
        // Text-based progress display: the hint shows the percent sign first and then the number,
        // e.g. 45 shows as "%45".
        switch (m.getSendStatusSecondary()) {
            case Message.SendStatusSecondary.pending:
                // 等待：显示初始进度文字
                holder.sendStatusSecondaryLayout.setVisibility(View.VISIBLE);
                // Pending always shows "%0", whatever progress is stored.
                holder.tvSendStatusSecondaryHint.setText("%0");
                break;

            case Message.SendStatusSecondary.processing:
                // 进行中：显示进度文字
                holder.sendStatusSecondaryLayout.setVisibility(View.VISIBLE);
                holder.tvSendStatusSecondaryHint.setText("%" + m.getSendStatusSecondaryProgress());
                break;

            case Message.SendStatusSecondary.processFaild:
                // 失败：显示失败提示
                setSendStatusViews(holder.sendStatusSecondaryLayout, holder.tvSendStatusSecondaryHint, true, MyApplication.getInstance().getString(R.string.chat_sendpic_send_status_sencondary_hint_faild), false);
                break;

            // None and ok hide the layout and clear the text, so a recycled row does not show
            // stale progress.
            case Message.SendStatusSecondary.none:
            case Message.SendStatusSecondary.processOk:
                // 成功或无状态：隐藏文字
                holder.sendStatusSecondaryLayout.setVisibility(View.GONE);
                holder.tvSendStatusSecondaryHint.setText("");
                break;

            default:
                break;
        }
    }

    /** 重置 Lottie 视图与占位图状态，避免复用时残留 */
    private static void resetLottieView(LottieAnimationView lottie, ImageView placeholder) {
        // Stops and rewinds the animation and empties the placeholder, so a recycled view shows
        // nothing from the previous message before the new one loads.
        lottie.cancelAnimation();
        lottie.setProgress(0f);
        lottie.setVisibility(View.GONE);
        placeholder.setImageDrawable(null);
        placeholder.setVisibility(View.GONE);
    }

    /** 解析当前 Lottie 视图绑定的 key，用于异步校验 */
    private static String resolveLottieTag(LottieAnimationView lottie, Message m, String lottieName, String lottieDisplayName) {
        // An existing string tag wins, and `bindLottieMessage` sets that tag, so replays started
        // by a click use the key of the current binding; without a tag the key is built from the
        // message or the names.
        String lottieTag = lottie.getTag() instanceof String ? (String) lottie.getTag() : null;

        if (!TextUtils.isEmpty(lottieTag)) {
            return lottieTag;
        }

        // 如果没有tag，使用message key或创建临时key
        return buildMessageKey(m, lottieName, lottieDisplayName);
    }

    /**
     * 将消息内容写入 ViewHolder 的 UI 视图（文本、图片、语音、文件等）
     */
    static void bindMessageContent(Context ctx, BaseAdapter listAdapter, ChatItemViewHolder holder, int chatType, String friendId, String chatMessageContent, final int contentMessageType, AsyncImageLoader asyncImageLoader, boolean isMe, QuoteMeta quoteMeta, long fpTime, int readedStatus, boolean needRtbTime, Map face, String myUid, int sendStatus) {
        // For chat types 0 to 2 and the content types listed in `videoRoundCheck`, a failed send
        // status is shown as sending in this method only; the message itself is not changed.
        if (videoRoundCheck(chatType, contentMessageType) && sendStatus == Message.SendStatus.sendFaild) {
            sendStatus = Message.SendStatus.sending;
        }

        // 设置时间和已读状态
        if (holder.tvDetailTime != null) {
            // The time is formatted once and written to all three time views that exist, so every
            // layout variant shows the same value.
            String app_dateString = formatTime(fpTime);
            if (holder.tvDetailTime != null) holder.tvDetailTime.setText(app_dateString);
            if (holder.tvDetailTimeHorizontal != null) holder.tvDetailTimeHorizontal.setText(app_dateString);
            if (holder.tvDetailTimeVertical != null) holder.tvDetailTimeVertical.setText(app_dateString);

            // The edited flag is shown only for text messages with `needRtbTime` set, and hidden
            // for every other case.
            setEditedFlagVisibility(holder, contentMessageType == MsgType.TYPE_TEXT && needRtbTime);

            // 设置文字颜色
            if (isMe) {
                // Own messages show the read icons unless the send failed; the time color depends
                // on the bubble style of the type.
                ImageView layMvmsgSelfStatus = holder.ivIsRead;
                // After the sending override above, only types outside that check can still have
                // failed status here.
                if (sendStatus == Message.SendStatus.sendFaild) {
                    if (layMvmsgSelfStatus != null) layMvmsgSelfStatus.setVisibility(View.GONE);
                    if (holder.ivIsReadHorizontal != null) holder.ivIsReadHorizontal.setVisibility(View.GONE);
                    if (holder.ivIsReadVertical != null) holder.ivIsReadVertical.setVisibility(View.GONE);
                } else {
                    if (layMvmsgSelfStatus != null) layMvmsgSelfStatus.setVisibility(View.VISIBLE);
                    if (holder.ivIsReadHorizontal != null) holder.ivIsReadHorizontal.setVisibility(View.VISIBLE);
                    if (holder.ivIsReadVertical != null) holder.ivIsReadVertical.setVisibility(View.VISIBLE);
                }
                // 修改文字颜色为浅灰，避免对比度过高
                if (contentMessageType == MsgType.TYPE_TEXT || contentMessageType == MsgType.TYPE_VOIP$RECORD || contentMessageType == MsgType.TM_TYPE_GROUP_VOIP_RECORD) {
                    // 文本等消息设置为浅灰色
                    if (holder.tvDetailTime != null) holder.tvDetailTime.setTextColor(holder.tvDetailTime.getResources().getColor(R.color.white_60_percent));
                    if (holder.tvDetailTimeHorizontal != null) holder.tvDetailTimeHorizontal.setTextColor(holder.tvDetailTimeHorizontal.getResources().getColor(R.color.white_60_percent));
                    if (holder.tvDetailTimeVertical != null) holder.tvDetailTimeVertical.setTextColor(holder.tvDetailTimeVertical.getResources().getColor(R.color.white_60_percent));
                    setEditedFlagTextColor(holder,holder.tvDetailTime.getResources().getColor(R.color.white_60_percent));
                } else {
                    // Other own message types use white for the main time view and the edited
                    // flags; the horizontal and vertical time views keep their current colors.
                    holder.tvDetailTime.setTextColor(holder.tvDetailTime.getResources().getColor(R.color.white));
                    setEditedFlagTextColor(holder,holder.tvDetailTime.getResources().getColor(R.color.white));
                }
            } else {
                // Received messages never show read icons, so they are hidden on all three
                // variants.
                if (holder.ivIsRead != null) holder.ivIsRead.setVisibility(View.GONE);
                if (holder.ivIsReadHorizontal != null) holder.ivIsReadHorizontal.setVisibility(View.GONE);
                if (holder.ivIsReadVertical != null) holder.ivIsReadVertical.setVisibility(View.GONE);
                int fontColorRes;
                // Text and voip records use the muted "other" color; the listed media and wallet
                // types use white; everything else falls back to the muted color.
                if (contentMessageType == MsgType.TYPE_TEXT || contentMessageType == MsgType.TYPE_VOIP$RECORD) {
                    // 文本等消息设置为浅灰色
                    if (holder.tvDetailTime != null) holder.tvDetailTime.setTextColor(holder.tvDetailTime.getResources().getColor(R.color.chat_timer_other_color));
                    if (holder.tvDetailTimeHorizontal != null) holder.tvDetailTimeHorizontal.setTextColor(holder.tvDetailTimeHorizontal.getResources().getColor(R.color.chat_timer_other_color));
                    if (holder.tvDetailTimeVertical != null) holder.tvDetailTimeVertical.setTextColor(holder.tvDetailTimeVertical.getResources().getColor(R.color.chat_timer_other_color));
                    // `fontColorRes` carries the chosen color to the edited flags below, so they
                    // always match the main time view.
                    fontColorRes = R.color.chat_timer_other_color;
                } else if (contentMessageType == MsgType.TYPE_REDENVOLOPE ||
                        contentMessageType == MsgType.TYPE_SEND ||
                        contentMessageType == MsgType.TYPE_IMAGE ||
                        contentMessageType == MsgType.TYPE_FILE ||
                        contentMessageType == MsgType.TYPE_CONTACT ||
                        contentMessageType == MsgType.TYPE_LOTTIE ||
                        contentMessageType == MsgType.TYPE_SHORTVIDEO) {
                    holder.tvDetailTime.setTextColor(holder.tvDetailTime.getResources().getColor(R.color.white));
                    fontColorRes = R.color.white;
                } else {
                    holder.tvDetailTime.setTextColor(holder.tvDetailTime.getResources().getColor(R.color.chat_timer_other_color));
                    fontColorRes = R.color.chat_timer_other_color;
                }
                setEditedFlagTextColor(holder,holder.tvDetailTime.getResources().getColor(fontColorRes));
            }

            // 设置已读状态图标
            if (sendStatus != Message.SendStatus.sendFaild) {
                // 0 selects the unread icon and 1 the read icon; any other value leaves the icon
                // from the previous binding.
                if (readedStatus == 0) {
                    if (holder.ivIsRead != null) holder.ivIsRead.setImageResource(R.drawable.ic_unread_black);
                    if (holder.ivIsReadHorizontal != null) holder.ivIsReadHorizontal.setImageResource(R.drawable.ic_unread_black);
                    if (holder.ivIsReadVertical != null) holder.ivIsReadVertical.setImageResource(R.drawable.ic_unread_black);
                } else if (readedStatus == 1) {
                    if (holder.ivIsRead != null) holder.ivIsRead.setImageResource(R.drawable.ic_isread_white);
                    if (holder.ivIsReadHorizontal != null) holder.ivIsReadHorizontal.setImageResource(R.drawable.ic_isread_white);
                    if (holder.ivIsReadVertical != null) holder.ivIsReadVertical.setImageResource(R.drawable.ic_isread_white);
                }
            }
        }

        // 按消息类型设置内容
        switch (contentMessageType) {
            // Image messages are either JSON with size fields or a bare file name from the older
            // format. The case returns early, so none of the text layout logic below runs for
            // images.
            case MsgType.TYPE_IMAGE: {
                int imageWidth;
                int imageHeight;
                String photoName = chatMessageContent;
                ImageMeta photoInfo;

                // 解析 JSON 格式（新消息），否则使用旧格式和默认尺寸
                if (chatMessageContent.contains("photoWidth") && (photoInfo = ImageMeta.fromJSON(chatMessageContent)) != null) {
                    // The JSON is parsed only when the text contains "photoWidth" and parsing
                    // succeeds; otherwise the whole content is taken as the photo name.
                    photoName = photoInfo.getPhotoName();
                    imageWidth = photoInfo.getPhotoWidth();
                    imageHeight = photoInfo.getPhotoHeight();
                } else {
                    // Old-format messages have no stored size, so a 500x500 square drives the
                    // placeholder and display sizing.
                    imageWidth = 500;
                    imageHeight = 500;
                }

                if (photoName != null) {
                    // 1. 生成本地文件名，用于本地保存和查找
                    String localFileName = ChatFilePaths.getBaseName(photoName);
                    // When no base name can be taken, the full photo name is used as the local
                    // cache name.
                    if (localFileName == null || localFileName.isEmpty()) {
                        localFileName = photoName;
                    }

                    // 2. 生成 HTTP URL
                    String httpURL = LocalImagePathHelper.getImageUrl(ctx, photoName, false);
                    // 3. 自己发送的图片消息本地不存在时（如多端登录），在后台静默下载原图
                    if (isMe) {
                        // For own messages the thumbnail directory is checked; a missing file
                        // starts a background download of the original without blocking the bind.
                        String localPath = LocalImagePathHelper.getThumbDir() + localFileName;
                        File localFile = new File(localPath);
                        if (!localFile.exists()) {
                            String originalImageUrl = LocalImagePathHelper.getImageUrl(ctx, photoName, false);
                            final String finalPhotoName = photoName;
                            // The download runs on a new plain thread on every bind where the file
                            // is still missing; the thread writes to the full-image directory and
                            // touches no views.
                            new Thread(() -> downloadOriginalImage(originalImageUrl, finalPhotoName)).start();
                        }
                    }
                    // 4. 加载缩略图
                    loadPhotoThumbnail(ctx, listAdapter, holder.ivContentIcon, httpURL, localFileName, asyncImageLoader, imageWidth, imageHeight);
                }
                return;
            }
            case MsgType.TYPE_VOICE: {
                // A null content returns before any view is changed, leaving the previous duration
                // text.
                if (chatMessageContent == null) {
                    return;
                }
                // 语音时长
                int durationSeconds = VoiceMeta.resolveDurationSecForUi(chatMessageContent);
                // Duration seconds followed by two apostrophes, e.g. 5 seconds shows as 5''.
                holder.tvContent.setText(String.valueOf(durationSeconds) + "''");
                break;
            }
            case MsgType.TYPE_GIFT$SEND:
            case MsgType.TYPE_GIFT$GET: {
                // 礼物消息
                GiftsMeta giftsMeta = GiftManager.getInstance().getGiftsMeta(false);
                if (giftsMeta.isHasLoaded()) {
                    // Unknown gift ids leave the icon and description untouched and still return.
                    if (giftsMeta.getGift(chatMessageContent) != null) {
                        GiftsMeta.showGiftDrawable(ctx, holder.ivContentIcon, giftsMeta.getGift(chatMessageContent).getRes_drawable_id());
                        if (holder.tvContentDesc != null && contentMessageType == MsgType.TYPE_GIFT$GET) {
                            holder.tvContentDesc.setText(giftsMeta.getGift(chatMessageContent).getRes_dialogue());
                        }
                        if (holder.tvContentDesc != null && contentMessageType == MsgType.TYPE_GIFT$SEND) {
                            holder.tvContentDesc.setText(String.valueOf(giftsMeta.getGift(chatMessageContent).getPrice()));
                        }
                    }
                    return;
                }
                // 礼物数据未加载，加载完成后再显示
                new GiftManager.GiftsLoadTask(ctx).setShowProgress(false)
                        .execute(giftsMeta, new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                // The loader's observer receives the loaded gift metadata as
                                // `data`; the lookup and display are then repeated on the holder
                                // captured by this bind.
                                Gift gift = ((GiftsMeta) data).getGift(chatMessageContent);
                                if (gift != null) {
                                    GiftsMeta.showGiftDrawable(ctx, holder.ivContentIcon, gift.getRes_drawable_id());
                                    if (holder.tvContentDesc != null && contentMessageType == MsgType.TYPE_GIFT$GET) {
                                        holder.tvContentDesc.setText(gift.getRes_dialogue());
                                    }
                                    if (holder.tvContentDesc != null && contentMessageType == MsgType.TYPE_GIFT$SEND) {
                                        holder.tvContentDesc.setText(String.valueOf(gift.getPrice()));
                                    }
                                } else {
                                    Log.w(TAG, "gm.getGift(giftIdent) is null!!!!");
                                }
                            }
                        });
                return;
            }
            case MsgType.TYPE_FILE: {
                // A null parse result leaves all file views as they were.
                FileMeta fileMsg = FileMeta.fromJSON(chatMessageContent);
                if (fileMsg != null) {
                    String fileName = fileMsg.getFileName();
                    fileMsg.getFileMd5();
                    long size = fileMsg.getFileLength();
                    // The name is shown with its id prefix removed; if stripping gives null, the
                    // raw name is shown.
                    String displayName = ChatFilePaths.stripUuidPrefix(fileName);
                    holder.tvContent.setText(displayName == null ? fileName : displayName);
                    holder.tvContentDesc.setText(StringUtils.formatFileSize(size, 2));
                    // The icon is chosen from the file name, e.g. by its type.
                    holder.ivContentIcon.setImageDrawable(ctx.getResources().getDrawable(FileSender.getFileIconRes(fileName)));
                }
                return;
            }
            case MsgType.TYPE_SHORTVIDEO: {
                // Short-video rows show the duration in the content text and load the thumbnail
                // through the video loader.
                FileMeta fileMsg = FileMeta.fromJSON(chatMessageContent);
                if (fileMsg != null) {
                    String fileName = fileMsg.getFileName();
                    String md5 = fileMsg.getFileMd5();
                    fileMsg.getFileLength();
                    int videoWidth = fileMsg.getVideoWidth();
                    int videoHeight = fileMsg.getVideoHeight();
                    if (fileName != null) {
                        int secs;
                        // 视频文件：优先使用消息中的总时长（毫秒）转秒显示
                        if (fileMsg.getDuration() > 0) {
                            // The duration is stored in milliseconds and rounded up with a floor
                            // of 1: 61500 ms shows 62 seconds, and 200 ms shows 1 second.
                            secs = Math.max(1, (int) Math.ceil(fileMsg.getDuration() / 1000.0));
                        } else {
                            // 没有时长时从本地文件获取，失败则使用默认值
                            int localSecs = VideoFileUtils.getDurationSeconds(fileName);
                            // Without a stored duration the local file is probed; 0 or a negative
                            // result is shown as 1 second.
                            secs = localSecs <= 0 ? 1 : localSecs;
                        }
                        String timerStr = TimeToolKit.getMMSSFromSS(secs);
                        holder.tvContent.setText(timerStr);
                    }
                    // The local thumbnail name comes from the video file name, and the download
                    // URL also includes the md5, so each video maps to one thumbnail file.
                    String imgLocalSavedName = VideoFileUtils.buildThumbFileName(fileName);
                    String httpURL = VideoFileUtils.getThumbDownloadUrl(ctx, fileName, imgLocalSavedName, md5);
                    Log.d("ShortVideoThumb", "[短视频消息-列表] fileName=" + fileName + " fileMd5=" + md5 + " imgLocalSavedName=" + imgLocalSavedName + " httpURL=" + httpURL);
                    loadVideoThumbnail(ctx, listAdapter, holder.ivContentIcon, httpURL, imgLocalSavedName, asyncImageLoader, videoWidth, videoHeight);
                }
                return;
            }
            case MsgType.TYPE_CONTACT: {
                // Contact cards show a name, a description line, a user-or-group label and an
                // avatar; a null parse leaves the views as they were.
                ContactMeta card = ContactMeta.fromJSON(chatMessageContent);
                if (card != null) {
                    TextView mvContent = holder.tvContent;
                    TextView mvCardDesc = holder.tvContentDesc;
                    TextView mvCardType = holder.tvContactType;
                    CircleImageView mvCardAvatar = holder.ivContentIconRound;

                    String uid = card.getUid();//联系人ID
                    String name = card.getNickName();//联系人名称
                    // An empty nickname is replaced by the literal placeholder, which also becomes
                    // the avatar's display name.
                    if (StringUtils.isEmpty(name)) {
                        name = "未定义";
                    }
                    mvContent.setText(name);
                    // The card's own description wins; otherwise a "UID: " or group-id prefix is
                    // chosen from the card type, e.g. a user card with uid "u7" shows "UID: u7".
                    mvCardDesc.setText(card.getDesc()!=null?card.getDesc():(card.getType()==ContactMeta.TYPE_USER ? "UID: " : "群ID: ") + (uid != null? uid : "未定义"));
                    // 设置联系人类型
                    mvCardType.setText(card.getType() == ContactMeta.TYPE_USER ? R.string.general_card_user_desc : R.string.general_card_group_desc);

                    // The card type is passed as `chatType`, so `loadAvatar` uses the person
                    // branch only when that type equals 0; an error resource of 0 and a default of
                    // -1 are passed.
                    loadAvatar(ctx, card.getType(), uid, card.getAvatar(), name, mvCardAvatar,
                            0, -1);
                }
                return;
            }
            case MsgType.TYPE_LOCATION: {
                // 位置消息
                LocationMeta locationInfo = LocationMeta.fromJSON(chatMessageContent);
                // A null parse returns without touching the location views.
                if (locationInfo != null) {
                    String locationTitle = locationInfo.getLocationTitle();
                    String locationContent = locationInfo.getLocationContent();
                    String prewviewImgFileName = locationInfo.getPrewviewImgFileName();

                    // 标题为空时显示默认值
                    if (holder.tvContent != null) {
                        // Blank or whitespace-only titles are replaced by the generic location
                        // string.
                        holder.tvContent.setText(StringUtils.isBlank(locationTitle, true)
                                ? ctx.getResources().getString(R.string.general_location_desc)
                                : locationTitle);
                    }

                    // 内容为空时显示经纬度
                    if (holder.tvContentDesc != null) {
                        // Without a description the coordinates are shown, e.g. "Lat:31.2
                        // Lng:121.5".
                        String latLng = "Lat:" + locationInfo.getLatitude() + "  Lng:" + locationInfo.getLongitude();
                        holder.tvContentDesc.setText(StringUtils.isBlank(locationContent, true) ? latLng : locationContent);
                    }

                    if (holder.ivContentIcon != null) {
                        // 如果有预览图文件名，从 S3 加载
                        if (!StringUtils.isBlank(prewviewImgFileName, true)) {
                            // When a preview file exists, the overlay icon is hidden so it does
                            // not cover the downloaded map image.
                            ImageView locationOverlayIcon = holder.ivLocationOverlayIcon;
                            if (locationOverlayIcon != null) {
                                locationOverlayIcon.setVisibility(View.GONE);
                            }

                            // The URL is built from the preview file name; the local cache name is
                            // its base name, or the full name when the base name is blank.
                            String picUrl = buildPreviewImageUrl(ctx, prewviewImgFileName, false);
                            String imageFileNameForLocal = ChatFilePaths.getBaseName(prewviewImgFileName);
                            if (StringUtils.isBlank(imageFileNameForLocal, true)) {
                                imageFileNameForLocal = prewviewImgFileName;
                            }

                            // 加载图片
                            loadLocationPreview(ctx, listAdapter, holder.ivContentIcon, picUrl, imageFileNameForLocal, asyncImageLoader);
                            return;
                        }
                        // 没有预览图，使用默认图
                        ImageView locationOverlayIcon = holder.ivLocationOverlayIcon;
                        if (locationOverlayIcon != null) {
                            locationOverlayIcon.setVisibility(View.VISIBLE);
                        }
                        // With no preview, the overlay icon is shown on top of the default preview
                        // drawable.
                        holder.ivContentIcon.setImageResource(R.drawable.chatting_location_preview_default);
                        return;
                    }
                }
                return;
            }
            case MsgType.TYPE_VOIP$RECORD: {
                // VOIP通话记录消息
                VoipRecordMeta voipRecord = VoipRecordMeta.fromJSON(chatMessageContent);
                // A null parse returns without changing the voip views.
                if (voipRecord != null) {
                    int voipType = voipRecord.getVoipType();
                    int iconRes;

                    if (isMe) {
                        // Voip type 0 uses the voice icon and any other value the video icon; own
                        // and received messages use different drawable sets.
                        iconRes = (voipType == 0 ? R.drawable.chatting_voip_record_voice_self : R.drawable.chatting_voip_record_video_self);
                    } else {
                        iconRes = (voipType == 0 ? R.drawable.chatting_voip_record_voice : R.drawable.chatting_voip_record_video);
                    }

                    int recordType = voipRecord.getRecordType();
                    String tips = null;
                    // Record types 0 to 3 choose cancelled, rejected, timed-out or duration text;
                    // other values leave `tips` null, which clears the text.
                    switch (recordType) {
                        case 0:
                            // 取消
                            tips = ctx.getResources().getString(R.string.voip_record_cancel_common);
                            break;
                        case 1:
                            // 拒绝
                            tips = ctx.getResources().getString(R.string.voip_record_reject_common);
                            break;
                        case 2:
                            // 超时
                            tips = ctx.getResources().getString(R.string.voip_record_timeout_common);
                            break;
                        case 3:
                            // 通话时长
                            int duration = voipRecord.getDuration();
                            // A duration of 0 or less is shown as "00:00" instead of being
                            // formatted.
                            if(duration > 0){
                                tips = MessageFormat.format(
                                        ctx.getResources().getString(R.string.voip_video_duration_common),
                                        TimeToolKit.getMMSSFromSS(duration));
                            } else {
                                tips = MessageFormat.format(
                                        ctx.getResources().getString(R.string.voip_video_duration_common),
                                        "00:00");
                            }
                            break;
                        default:
                            break;
                    }
                    if (holder.tvContent != null) {
                        holder.tvContent.setText(tips);
                    }

                    // 设置图标
                    if (holder.ivContentIcon != null) {
                        holder.ivContentIcon.setImageDrawable(ctx.getResources().getDrawable(iconRes));
                    }
                    // 将时间块与内容行叠放在同一个FrameLayout中，时间显示在右下角
                    if (holder.contentMainLayout != null && holder.tvContent != null) {
                        // Moves the time block inside a FrameLayout stacked over the content row,
                        // with the time at the bottom end. After the first pass the time block's
                        // parent is that FrameLayout, so the LinearLayout check fails on later
                        // binds of the same view and the restructuring is not repeated.
                        View timeWrapper = holder.contentMainLayout.findViewById(R.id.time_read_block);
                        if (timeWrapper != null) {
                            ViewParent p = timeWrapper.getParent();
                            if (p instanceof LinearLayout) {
                                LinearLayout tsLL = (LinearLayout) p;
                                // Only a vertical parent is reshaped; other parent layouts are
                                // left unchanged.
                                if (tsLL.getOrientation() == LinearLayout.VERTICAL) {
                                    View pairHost = null;
                                    // The first horizontal LinearLayout child of the parent is
                                    // taken as the content row to stack with the time.
                                    for (int i = 0; i < tsLL.getChildCount(); i++) {
                                        View c = tsLL.getChildAt(i);
                                        if (c instanceof LinearLayout) {
                                            LinearLayout ll = (LinearLayout) c;
                                            if (ll.getOrientation() == LinearLayout.HORIZONTAL) {
                                                pairHost = ll;
                                                break;
                                            }
                                        }
                                    }
                                    // With no horizontal row found, nothing is moved.
                                    if (pairHost != null) {
                                        tsLL.removeView(timeWrapper);
                                        tsLL.removeView(pairHost);
                                        // Both views are removed before being re-added, because a
                                        // view can have only one parent; the new frame goes at the
                                        // end of the vertical parent.
                                        FrameLayout stackFrame = new FrameLayout(ctx);
                                        stackFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                        stackFrame.addView(pairHost, new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        // Bottom-end gravity puts the time in the bottom corner of
                                        // the content row, with 8dp of start margin.
                                        lp.gravity = Gravity.END | Gravity.BOTTOM;
                                        lp.leftMargin = WidgetUtils.dip2px(ctx,8f);
                                        stackFrame.addView(timeWrapper, lp);
                                        tsLL.addView(stackFrame);

                                        float density = ctx.getResources().getDisplayMetrics().density;
                                        // Right padding of 52dp plus 4dp keeps the text from
                                        // running under the stacked time; at density 3 that is 156
                                        // + 12 = 168 pixels.
                                        int reserve = (int)(52f * density) + (int)(4f * density);
                                        holder.tvContent.setPadding(
                                                holder.tvContent.getPaddingLeft(),
                                                holder.tvContent.getPaddingTop(),
                                                reserve,
                                                holder.tvContent.getPaddingBottom()
                                        );
                                        // The moved time view gets the same muted color split by
                                        // direction as the main time color above.
                                        TextView mvMsgDetailTime = (TextView) timeWrapper.findViewById(R.id.mv_msg_detail_time);
                                        if (mvMsgDetailTime != null) {
                                            mvMsgDetailTime.setTextColor(mvMsgDetailTime.getResources().getColor(isMe ? R.color.white_60_percent : R.color.chat_timer_other_color));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            case MsgType.TYPE_RICHTEXT: {
                // Rich-text rows hide the plain text view and show a description, a picture and a
                // list of action buttons.
                RichTextMessageData richData = RichTextMessageData.fromJson(
                        chatMessageContent
                );
                if (richData != null) {
                    holder.tvContent.setVisibility(View.GONE);

                    ImageView messagePicture = holder.ivMessagePicture;
                    TextView messageDescription = holder.tvMessageDescription;
                    // Description color depends on direction: white for own messages, the theme's
                    // black-white color for others.
                    messageDescription.setTextColor(isMe ? messageDescription.getResources().getColor(R.color.white) : messageDescription.getResources().getColor(R.color.black_white));
                    RecyclerView buttonsRecyclerView = holder.buttonsRecyclerView;

                    messageDescription.setText(richData.getMessageDescription());

                    // The picture URL is loaded straight into the view with Glide; tapping the
                    // picture opens the image viewer for that URL.
                    Glide.with(ctx)
                            .load(richData.getMessagePictureUrl())
                            .into(messagePicture);

                    messagePicture.setOnClickListener(v -> {
                        openPictureViewer(ctx, richData, v);
                    });

                    RecyclerView finalButtonsRecyclerView = buttonsRecyclerView;
                    // A fresh layout manager and adapter are set on every bind, so buttons from a
                    // previous message never stay on a recycled row.
                    buttonsRecyclerView.setLayoutManager(new LinearLayoutManager(ctx));
                    ButtonsAdapter adapter = new ButtonsAdapter(
                            ctx,
                            richData.getInteractionRows(),
                            link -> {
                                // Each button press hands its link to `openLink` through the
                                // recycler's context.
                                openButtonLink(finalButtonsRecyclerView, link);
                            }
                    );
                    buttonsRecyclerView.setAdapter(adapter);
                }
                return;
            }
            case MsgType.TYPE_LOTTIE: {
                // Lottie动画消息
                LottieMeta lottieInfo = LottieMeta.fromJSON(chatMessageContent);
                // A null parse leaves the Lottie views as they were.
                if (lottieInfo != null) {
                    String lottieName = lottieInfo.getLottieName();
                    String lottieDisplayName = lottieInfo.getLottieDisplayName();
                    Message message = null;
                    // The message object is taken only when the quote argument is itself a
                    // Message; otherwise it is null, so the key comes from the names and no
                    // auto-play happens.
                    if (quoteMeta instanceof Message) {
                        message = (Message) quoteMeta;
                    }
                    bindLottieMessage(message, lottieName, lottieDisplayName, holder.lottieViewBlock, holder.lottieAnimationView, holder.gifImageView, lottieInfo);

                    // The click listener is set again on each bind; a tap replays once with a null
                    // message, so the current view tag picks the key.
                    holder.contentMainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 点击时重新播放一次
                            playLottie(true, lottieName, lottieDisplayName, holder.lottieViewBlock, holder.lottieAnimationView, holder.gifImageView, lottieInfo, null);
                        }
                    });
                }
                return;
            }
            case MsgType.TM_TYPE_LOCATION_SHARE: {
                // 位置共享消息
                TextView tvTitle = holder.tvContent;
                // The location-share bubble always uses the fixed sharing string.
                if (tvTitle != null) {
                    tvTitle.setText(ctx.getString(R.string.chat_location_sharing_bubble_text));
                    tvTitle.setAlpha(1.0f);
                    // Full opacity and no movement method clear alpha and link handling left by a
                    // text message that used this view before.
                    tvTitle.setMovementMethod(null);
                }
                if (holder.ivContentIcon != null) {
                    holder.ivContentIcon.setVisibility(View.VISIBLE);
                    holder.ivContentIcon.setImageResource(isMe ? R.drawable.img_chat_locationsharing_self
                            : R.drawable.img_chat_locationsharing_sender);
                }
                if (holder.tvContentDesc != null) {
                    holder.tvContentDesc.setVisibility(View.GONE);
                }
                return;
            }
            case MsgType.TYPE_SEND: {
                // 转账消息
                SendMeta info = SendMeta.fromJSON(chatMessageContent);
                // A null parse breaks out of the switch and leaves the transfer views as they
                // were.
                if (info == null) {
                    break;
                }

                TextView title = holder.tvContent;        // 标题（显示币种）
                TextView desc = holder.tvContentDesc;            // 金额
                View token = holder.tvTransferTokenAddress;       // 合约地址
                ImageView icon = holder.ivTransferChainIcon;          // 链图标
                info.getFromUuid();
                info.getToUuid();
                String amount = info.getAmount();
                info.getTxHash();
                info.getToWalletAddress();
                String chainId = info.getChainId();
                info.getChainName();
                info.getFromWalletAddress();
                info.getCheckTransferTime();
                String tokenName = info.getTokenName();
                String tokenAddress = info.getTokenAddress();
                info.getDisplayAmount();

                // Token name and amount are wrapped as left-to-right text, so right-to-left
                // surrounding text cannot reorder symbols or digits.
                title.setText(wrapBidiText(tokenName));              // 显示币种
                desc.setText(wrapBidiText(amount));                  // 显示金额

                // token显示合约地址（如果是0x0000...则隐藏）
                if (tokenAddress.equals("0x0000000000000000000000000000000000000000")) {
                    // The address row is hidden when the address equals the fixed literal above;
                    // any other address is shown, also wrapped as left-to-right text.
                    token.setVisibility(View.GONE);
                } else {
                    token.setVisibility(View.VISIBLE);
                    ((TextView)token).setText(wrapBidiText(tokenAddress));  // 显示合约地址
                }

                // 设置链图标（使用chainId）
                if (chainId != null) {
                    // Each known chain id string picks a chain drawable; a null or unknown id
                    // leaves whatever icon the recycled view already showed.
                    if (chainId.equals("1")) {
                        icon.setImageResource(R.drawable.ic_token_eth);
                    } else if (chainId.equals("56")) {
                        icon.setImageResource(R.drawable.ic_binance_logo);
                    } else if (chainId.equals("195")) {
                        // 波场
                        icon.setImageResource(R.drawable.icon_tron_frame);
                    } else if (chainId.equals("100")) {
                        // TON
                        icon.setImageResource(R.drawable.icon_ton_frame);
                    } else if (chainId.equals("102")) {
                        // SOLANA
                        icon.setImageResource(R.drawable.icon_solana_frame);
                    }
                }
                break;
            }
            case MsgType.TYPE_REDENVOLOPE: {
                // 红包消息
                RedEnvelopeMeta info = RedEnvelopeMeta.fromJSON(chatMessageContent);
                // A null parse breaks out of the switch without touching the envelope views.
                if (info == null) {
                    break;
                }

                TextView title = holder.tvContent;
                TextView desc = holder.tvContentDesc;
                View token = holder.tvTransferTokenAddress;
                ImageView icon = holder.ivTransferChainIcon;
                info.getTokenAddress();
                info.getChainName();
                String tokenId = info.getChainId();
                info.getRedEnvelopeNum();
                String redEnvelopeHash = info.getRedEnvelopeId();
                String symbol = info.getTokenName();
                info.getRedEnvelopePwd();
                info.getRedEnvelopeAmount();

                // 设置标题
                title.setText(wrapBidiText(title.getResources().getString(R.string.red_envelope)));
                // 设置描述（币种）
                desc.setText(wrapBidiText(symbol));
                // token address不显示
                token.setVisibility(View.GONE);
                // 设置链图标
                if (tokenId != null) {
                    // Same chain-id-to-icon mapping as transfers; unknown ids keep the previous
                    // icon.
                    if (tokenId.equals("1")) {
                        icon.setImageResource(R.drawable.ic_token_eth);
                    } else if (tokenId.equals("56")) {
                        icon.setImageResource(R.drawable.ic_binance_logo);
                    } else if (tokenId.equals("195")) {
                        // 波场
                        icon.setImageResource(R.drawable.icon_tron_frame);
                    } else if (tokenId.equals("100")) {
                        // TON
                        icon.setImageResource(R.drawable.icon_ton_frame);
                    } else if (tokenId.equals("102")) {
                        // SOLANA
                        icon.setImageResource(R.drawable.icon_solana_frame);
                    }
                }

                // 已领取标记（仅UI）
                String currentUid = (MyApplication.getInstance() != null && MyApplication.getInstance().getCoreManager() != null && MyApplication.getInstance().getCoreManager().getLocalUserInfo() != null)
                        ? MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid()
                        : null;
                // The claimed flag is read from a local cache keyed by the current user and
                // envelope id; a missing app instance, core manager or user gives a null uid for
                // that lookup.
                boolean isClaimed = RedEnvelopeClaimCache.isClaimed(ctx, currentUid, redEnvelopeHash);
                // 查找带背景的气泡视图
                View bubble = holder.tvContent;
                // Walks up from the content text to the first ancestor with either bubble id that
                // has a background; if no such ancestor is found before the tree ends, `bubble` is
                // null and no dimming is applied.
                while (bubble != null) {
                    if (bubble.getId() == R.id.mv_redenvelope_bubble || bubble.getId() == R.id.mv_chatcontent_main_layout) {
                        if (bubble.getBackground() != null) {
                            break;
                        }
                    }
                    if (bubble.getParent() instanceof View) {
                        bubble = (View) bubble.getParent();
                    } else {
                        bubble = null;
                        break;
                    }
                }
                // 已领取则置灰
                if (bubble != null) {
                    if (bubble.getBackground() != null) {
                        // `mutate()` gives this view its own drawable state, so the 60% alpha (153
                        // of 255) does not spread to other bubbles that share the same background
                        // resource.
                        bubble.getBackground().mutate().setAlpha(isClaimed ? (int) (255 * 0.60f) : 255);
                    }
                    // Both branches set alpha explicitly, so a recycled row bound to an unclaimed
                    // envelope goes back to full opacity.
                    bubble.setAlpha(isClaimed ? 0.80f : 1.0f);
                }
                break;
            }
            case MsgType.TM_TYPE_GROUP_VOIP_RECORD:
            // These record types get no content binding here.
            case MsgType.TM_TYPE_LOCATION_SHARE_END:
                break;

            default: {
                // 检查 mvContent 是否为 null，如果为 null 则跳过处理（避免 NPE）
                if (holder.tvContent == null) {
                    // Layouts without a content text view, such as the system-info layout, stop
                    // here before any measuring.
                    Log.w(TAG, "mvContent 为 null，跳过文本内容设置（消息类型: " + contentMessageType + "）");
                    return;
                }
                // 清除之前的测量回调，避免干扰
                if (holder.quoteLayout != null) {
                    // The margin task from an earlier bind is stored under this tag id on the
                    // quote layout; removing it stops an old task from moving this row's time
                    // block after the view is reused.
                    Object pendingMarginTask = holder.quoteLayout.getTag(R.id.time_read_block);
                    if (pendingMarginTask instanceof Runnable) {
                        holder.quoteLayout.removeCallbacks((Runnable) pendingMarginTask);
                    }
                    holder.quoteLayout.setTag(R.id.time_read_block, null);
                }
                if (holder.tvContent != null) {
                    holder.tvContent.removeCallbacks(null);
                }
                if (holder.contentMainLayout != null) {
                    holder.contentMainLayout.removeCallbacks(null);
                }
                if (holder.llTimeReadBlockHorizontal != null) {
                    holder.llTimeReadBlockHorizontal.removeCallbacks(null);
                }

                // 重置布局约束，确保复用的 ViewHolder 不保留之前的状态
                if (holder.tvContent != null) {
                    // 移除最大宽度限制，让文本按自然宽度显示
                    holder.tvContent.setMaxWidth(Integer.MAX_VALUE);
                    // Max width and right padding are reset before measuring, so values set for a
                    // previous message cannot affect this one.
                    int currentPaddingRight = holder.tvContent.getPaddingRight();
                    holder.tvContent.setPadding(
                            holder.tvContent.getPaddingLeft(),
                            holder.tvContent.getPaddingTop(),
                            0, // 重置为0
                            holder.tvContent.getPaddingBottom()
                    );
                }
                // The bubble's minimum width is cleared for the same reason; the single-line
                // branch may set it again below.
                if (holder.contentMainLayout != null) {
                    // 重置最小宽度
                    holder.contentMainLayout.setMinimumWidth(0);
                }

                // 没有引用时，调整时间区域的左边距
                if (quoteMeta == null || StringUtils.isEmpty(quoteMeta.getQuote_content())) {
                    // Without a quote, the inline time block gets a start margin of 8dp for own
                    // messages and -8dp for received ones, e.g. 24 or -24 pixels at density 3.
                    if (holder.llTimeReadBlockHorizontal != null && holder.llTimeReadBlockHorizontal.getParent() instanceof FrameLayout) {
                        FrameLayout.LayoutParams marginLayoutParams = (FrameLayout.LayoutParams) holder.llTimeReadBlockHorizontal.getLayoutParams();
                        if (marginLayoutParams != null) {
                            float density = ctx.getResources().getDisplayMetrics().density;
                            int leftMargin = isMe ? (int)(density * 8) : (int)(density * -8);
                            marginLayoutParams.leftMargin = leftMargin;
                            holder.llTimeReadBlockHorizontal.setLayoutParams(marginLayoutParams);
                        }
                    }
                }

                // 设置文本内容
                SpannableString spannableString = FaceSpanUtils.buildFaceSpannable(ctx, chatMessageContent, 50, 50, 0);
                // Face codes are turned into 50 by 50 image spans, and links get tap handling
                // through the shared movement method.
                holder.tvContent.setText(spannableString);
                holder.tvContent.setMovementMethod(LinkMovementHelper.getInstance());

                // 测量文本和布局
                String content = spannableString.toString();

                // 创建文本测量画笔，使用与气泡内相同的字体大小
                TextPaint paint = new TextPaint();
                // The measuring paint uses 13.5sp, which is assumed to match the bubble's text
                // size; a different XML text size would make the line-fit check wrong.
                paint.setTextSize(holder.tvContent.getResources().getDisplayMetrics().scaledDensity * 13.5f);
                paint.setAntiAlias(true);

                // 气泡可用宽度：屏幕宽度减去128dp
                int screenWidth = getScreenWidth(ctx);
                // The available width is the screen width minus 128dp, e.g. 1080 - 352 = 728
                // pixels at density 2.75.
                int bubbleAvailableWidth = screenWidth - WidgetUtils.dip2px(ctx,128);

                // 创建StaticLayout来精确测量文本
                StaticLayout staticLayout = new StaticLayout(content, paint, bubbleAvailableWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

                // The layout is built from the plain string, so face spans are measured as their
                // underlying characters, not as the 50 by 50 images.
                int textLineCount = staticLayout.getLineCount();

                // 获取最后一行文字宽度
                int lastLineWidth = 0;
                if (textLineCount > 0) {
                    // Only the last line's width matters here; on a single line it is the whole
                    // text's width.
                    lastLineWidth = (int) staticLayout.getLineWidth(textLineCount - 1);
                }

                boolean hasFaceReply = false;
                // Any reaction entry with a non-empty list of users counts as a reaction; empty
                // lists are ignored.
                if (face != null && !face.isEmpty()) {
                    for (Object value : face.values()) {
                        List<?> list = (List<?>) value;
                        if (list != null && !list.isEmpty()) {
                            hasFaceReply = true;
                            break;
                        }
                    }
                }

                // 时间块（已读状态）的宽度（dp转px）
                int timeStatusWidthDp = getBubbleMinWidth(isMe, needRtbTime);
                float density = ctx.getResources().getDisplayMetrics().density;
                // The reserved time width is 112 or 108 dp with the edited flag, otherwise 70 dp;
                // e.g. 70dp is 192 pixels at density 2.75.
                int timeStatusWidth = (int)(timeStatusWidthDp * density);

                // 时间块与文本之间的间距（dp转px）
                int safetyMargin = isMe ? (int)(8 * density) : (int)(-8 * density);

                String textPreview = content.length() > 20 ? content.substring(0, 20) + "..." : content;
                Log.d(TAG, "【单行判断调试】文本内容=\"" + textPreview + "\", textLineCount=" + textLineCount + ", lastLineWidth=" + lastLineWidth + ", timeBlockWidthPx=" + timeStatusWidth
                        + ", spacing=" + safetyMargin + ", bubbleAvailableWidth=" + bubbleAvailableWidth + ", hasFaceReply=" + hasFaceReply + ", textLength=" + content.length());

                // 判定逻辑：文字只有一行，且 文本宽度 + 时间块宽度 + 间距 < 气泡可用宽度，则单行
                boolean isSingleLine = false;
                // The text fits inline with the time when there is one line and text plus time
                // plus margin is narrower than the bubble; e.g. 300 + 192 + 22 = 514 < 728.
                if (textLineCount == 1 && lastLineWidth + timeStatusWidth + safetyMargin < bubbleAvailableWidth) {
                    isSingleLine = true;
                }
                int totalWidthNeeded = lastLineWidth + timeStatusWidth + safetyMargin;

                Log.d(TAG, "【单行判断调试】isSingleLine=" + isSingleLine + ", 计算: " + lastLineWidth + " + " + timeStatusWidth + " + " + safetyMargin + " = " + totalWidthNeeded + " < " + bubbleAvailableWidth);

                // The inline layout is applied only without reactions and when both the text and
                // the inline time block exist.
                if (isSingleLine && !hasFaceReply && holder.tvContent != null && holder.llTimeReadBlockHorizontal != null) {
                    if (totalWidthNeeded > bubbleAvailableWidth) {
                        // 加上时间后太宽：文本最大宽度 = 气泡可用宽度 - 时间宽度 - 间距
                        int tvContentMaxWidth = bubbleAvailableWidth - timeStatusWidth - safetyMargin;
                        if (tvContentMaxWidth > 0) {
                            holder.tvContent.setMaxWidth(tvContentMaxWidth);
                            int existingRightPadding = holder.tvContent.getPaddingRight();
                            holder.tvContent.setPadding(
                                    holder.tvContent.getPaddingLeft(),
                                    holder.tvContent.getPaddingTop(),
                                    0, // 重置padding，因为maxWidth已经限制了宽度
                                    holder.tvContent.getPaddingBottom()
                            );
                            Log.d(TAG, "【单行判断调试-限制maxWidth】文本=\"" + textPreview + "\", lastLineWidth=" + lastLineWidth + ", 估算时间宽度=" + timeStatusWidth + ", 总需要宽度=" + totalWidthNeeded + ", 可用宽度=" + bubbleAvailableWidth + ", 设置文本最大宽度=" + tvContentMaxWidth);
                        }
                    } else {
                        // 确认是单行：右侧padding为时间留出空间，时间挤到文字右侧
                        int timeMinWidth = timeStatusWidth + safetyMargin;
                        // Right padding equal to the time width plus margin leaves the inline time
                        // room at the end of the single line.
                        holder.tvContent.setMaxWidth(Integer.MAX_VALUE);
                        holder.tvContent.setPadding(
                                holder.tvContent.getPaddingLeft(),
                                holder.tvContent.getPaddingTop(),
                                timeMinWidth, // 右侧padding为时间留出空间
                                holder.tvContent.getPaddingBottom()
                        );
                        // 设置气泡的最小宽度（防止文字太短时时间撞墙）
                        if (holder.contentMainLayout != null) {
                            int bubblePaddingLeft = holder.contentMainLayout.getPaddingLeft();
                            int bubblePaddingRight = holder.contentMainLayout.getPaddingRight();
                            // The minimum bubble width is text plus time plus margin plus the
                            // bubble's own padding, so a one-word message still leaves room for
                            // the time without clipping it.
                            int bubbleMinWidth = totalWidthNeeded + bubblePaddingLeft + bubblePaddingRight;
                            holder.contentMainLayout.setMinimumWidth(bubbleMinWidth);
                            Log.d(TAG, "【单行判断调试-设置气泡宽度】文本宽度=" + lastLineWidth + ", 时间块宽度=" + timeStatusWidth + ", 间距=" + safetyMargin + ", 气泡padding=" + (bubblePaddingLeft + bubblePaddingRight) + ", 气泡最小宽度=" + bubbleMinWidth);
                        }
                        int finalPaddingRight = holder.tvContent.getPaddingRight();
                        if (holder.llTimeReadBlockHorizontal != null) {
                            View detailTime = holder.llTimeReadBlockHorizontal.findViewById(R.id.mv_msg_detail_time);
                            if (detailTime != null && detailTime.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                int timeLeftMargin = ((LinearLayout.LayoutParams) detailTime.getLayoutParams()).leftMargin;
                            }
                        }
                        Log.d(TAG, "【单行判断调试-设置padding】文本=\"" + textPreview + "\", lastLineWidth=" + lastLineWidth + ", 估算时间宽度=" + timeStatusWidth + ", 总需要宽度=" + totalWidthNeeded + ", 可用宽度=" + bubbleAvailableWidth + ", 设置paddingRight=" + timeMinWidth);
                    }
                } else if (isSingleLine && hasFaceReply && holder.tvContent != null && holder.llFaceReplyContainer != null) {
                    // 有表情回复的单行文本：估算表情回复宽度（仅用于日志），文本自然显示
                    int linearLayoutWidth = bubbleAvailableWidth - timeStatusWidth;

                    // 依据实际表情项数量计算（最多3项）
                    int faceItemCount = face != null ? face.size() : 0;
                    // At most three reactions are counted per row for this estimate, e.g. five
                    // reactions count as three.
                    int displayedCount = Math.min(faceItemCount, 3);
                    int maxFaceReplyWidth = linearLayoutWidth;
                    if (displayedCount > 0) {
                        maxFaceReplyWidth = linearLayoutWidth / displayedCount;
                    }
                    // The 120dp floor per reaction item is raised to the widest item's estimate
                    // plus 16dp when that estimate is larger.
                    int perFaceItemWidth = (int) (120 * density);

                    Log.d(TAG, "【单行判断调试-有表情-计算】文本=\"" + textPreview + "\", lastLineWidth=" + lastLineWidth + ", 估算时间宽度=" + timeStatusWidth + ", 估算表情容器宽度=" + linearLayoutWidth + ", 实际表情项数量=" + faceItemCount + ", 每行表情项数量=" + displayedCount + ", 每个表情项可用宽度=" + maxFaceReplyWidth + ", 单个表情项最小宽度=" + perFaceItemWidth
                            + ", 可用宽度=" + bubbleAvailableWidth);

                    // 特别标记22222消息的调试信息
                    boolean is22222Message = "22222".equals(textPreview);

                    int totalFaceContentWidth = 0;
                    int maxFaceContentWidth = 0;
                    if (face != null && !face.isEmpty()) {
                        StringBuilder faceLog = new StringBuilder("【表情项宽度计算】");
                        if (is22222Message) {
                            faceLog.append("【22222消息专用日志】");
                        }
                        // The unchecked cast assumes every reaction map entry is a String key with
                        // a list of user ids; each entry adds its estimated width to the total.
                        for (Map.Entry<String, List<String>> entry : (Set<Map.Entry<String, List<String>>>) face.entrySet()) {
                            List<String> ids = entry.getValue();
                            int count = ids != null ? ids.size() : 0;
                            // Per-item width comes from `computeReactionWidth` with that item's
                            // user count.
                            int faceContentWidth = computeReactionWidth(count, density);
                            totalFaceContentWidth += faceContentWidth;
                            faceLog.append(" 表情=");
                            faceLog.append(entry.getKey());
                            faceLog.append(", 头像数=");
                            faceLog.append(count);
                            faceLog.append(", 宽度=");
                            faceLog.append(faceContentWidth);
                            faceLog.append("px");
                            // This extra breakdown is logged only when the text preview equals
                            // that literal; layout is not affected.
                            if (is22222Message) {
                                int baseWidth = (int) (102 * density);
                                int avatarWidth;
                                if (count == 0) {
                                    avatarWidth = 0;
                                } else if (count <= 5) {
                                    avatarWidth = (int) (((count - 1) * 29 + 58) * density);
                                } else {
                                    avatarWidth = (int) (203 * density);
                                }
                                faceLog.append(" (基础=");
                                faceLog.append(baseWidth);
                                faceLog.append("px, 头像容器=");
                                faceLog.append(avatarWidth);
                                faceLog.append("px, 总计=");
                                faceLog.append(baseWidth + avatarWidth);
                                faceLog.append("px)");
                            }
                            if (faceContentWidth > maxFaceContentWidth) {
                                maxFaceContentWidth = faceContentWidth;
                            }
                        }
                        faceLog.append(", 总宽度=").append(totalFaceContentWidth)
                                .append("px, 最大宽度=").append(maxFaceContentWidth).append("px");
                        Log.d(TAG, faceLog.toString());
                    }
                    // All the reaction width figures here feed only the log lines; the only views
                    // changed in this branch are the text's max width and padding below.
                    int faceMargin = (int) (16 * density);

                    // 单个表情项宽度不小于120dp
                    int maxFaceContentWidthWithMargin = maxFaceContentWidth + faceMargin;
                    if (is22222Message) {
                        Log.d(TAG, "【22222消息专用日志-宽度计算】最大内容宽度=" + maxFaceContentWidth + "px, margin=" + faceMargin + "px, 包含margin后=" + maxFaceContentWidthWithMargin + "px");
                    }
                    if (maxFaceContentWidthWithMargin < perFaceItemWidth) {
                        if (is22222Message) {
                            Log.d(TAG, "【22222消息专用日志】最大宽度(" + maxFaceContentWidthWithMargin + ") < 最小宽度(" + perFaceItemWidth + ")，使用最小宽度");
                        }
                    } else {
                        perFaceItemWidth = maxFaceContentWidthWithMargin;
                    }

                    // 表情项之间的margin：一项16dp，两项24dp，其他32dp
                    if (displayedCount != 1) {
                        // The total margin grows with the item count: 16dp for one item, 24dp for
                        // two, 32dp for three.
                        faceMargin = (int) (density * (displayedCount == 2 ? 24 : 32));
                    }
                    int estimatedFaceReplyWidth = totalFaceContentWidth + faceMargin;

                    if (is22222Message) {
                        Log.d(TAG, "【22222消息专用日志-宽度估算】");
                        Log.d(TAG, "  实际表情项数量=" + faceItemCount);
                        Log.d(TAG, "  每行表情项数量=" + displayedCount);
                        Log.d(TAG, "  文本所需宽度=" + lastLineWidth + "px");
                        Log.d(TAG, "  表情项总内容宽度（估算）=" + totalFaceContentWidth + "px");
                        Log.d(TAG, "  总margin=" + faceMargin + "px");
                        Log.d(TAG, "  表情回复所需宽度（估算）=" + estimatedFaceReplyWidth + "px");
                        Log.d(TAG, "  注意：实际宽度将在布局完成后测量并设置气泡宽度");
                    }

                    Log.d(TAG, "【单行判断调试-有表情-实际宽度计算】最大表情项宽度=" + perFaceItemWidth + ", 可用宽度=" + maxFaceReplyWidth);

                    // 清除最大宽度限制和右侧padding，让文本自然显示
                    holder.tvContent.setMaxWidth(Integer.MAX_VALUE);
                    // With reactions, the text keeps its natural width and zero right padding; the
                    // reaction row handles the time.
                    holder.tvContent.setPadding(
                            holder.tvContent.getPaddingLeft(),
                            holder.tvContent.getPaddingTop(),
                            0,
                            holder.tvContent.getPaddingBottom()
                    );

                    Log.d(TAG, "【单行判断调试-有表情】文本自然显示，表情回复宽度由face_reply_time_row控制");
                } else if (holder.tvContent != null) {
                    // 多行时，时间放在下面一行，不需要右侧padding
                    int calculatedMaxWidth = bubbleAvailableWidth
                            + WidgetUtils.dip2px(ctx,35);
                    // Multi-line text gets the bubble width plus 35dp as its cap, e.g. 728 + 96 =
                    // 824 pixels at density 2.75.
                    holder.tvContent.setMaxWidth(calculatedMaxWidth);
                    // 清除可能设置的右侧padding
                    int currentRightPadding = holder.tvContent.getPaddingRight();
                    int currentLeftPadding = holder.tvContent.getPaddingLeft();
                    holder.tvContent.setPadding(
                            currentLeftPadding,
                            holder.tvContent.getPaddingTop(),
                            0,
                            holder.tvContent.getPaddingBottom()
                    );
                    Log.d(TAG, "【单行判断调试】多行文本，设置文本最大宽度=" + calculatedMaxWidth + " (bubbleAvailableWidth=" + bubbleAvailableWidth + " + 头像宽度35dp)");
                }

                // 根据isSingleLine和hasFaceReply显示/隐藏各个时间状态区域
                if (hasFaceReply) {
                    // 有表情回复：只显示face_reply_time_row
                    if (holder.llTimeReadBlockHorizontal != null) {
                        // Exactly one time area is visible in every case: the reaction row when
                        // there are reactions, otherwise inline for single lines and stacked below
                        // for multi-line text.
                        holder.llTimeReadBlockHorizontal.setVisibility(View.GONE);
                    }
                    if (holder.llTimeReadBlock != null) {
                        holder.llTimeReadBlock.setVisibility(View.GONE);
                    }
                    if (holder.flFaceReplyTimeRow != null) {
                        holder.flFaceReplyTimeRow.setVisibility(View.VISIBLE);
                    }
                } else {
                    // 无表情回复：根据单行/多行决定显示哪个状态
                    if (holder.flFaceReplyTimeRow != null) {
                        holder.flFaceReplyTimeRow.setVisibility(View.GONE);
                    }
                    if (isSingleLine) {
                        // 单行文本：使用内嵌的时间状态区域
                        if (holder.llTimeReadBlockHorizontal != null) {
                            holder.llTimeReadBlockHorizontal.setVisibility(View.VISIBLE);
                        }
                        if (holder.llTimeReadBlock != null) {
                            holder.llTimeReadBlock.setVisibility(View.GONE);
                        }
                    } else {
                        // 多行文本：时间状态堆叠在下方
                        if (holder.llTimeReadBlockHorizontal != null) {
                            holder.llTimeReadBlockHorizontal.setVisibility(View.GONE);
                        }
                        if (holder.llTimeReadBlock != null) {
                            holder.llTimeReadBlock.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // 处理引用信息显示
                bindQuoteContent(ctx, holder, chatType, friendId, quoteMeta);

                // 如果有引用，布局完成后调整时间区域的左边距（必须在绑定引用内容后调用）
                if (quoteMeta != null && !StringUtils.isEmpty(quoteMeta.getQuote_content())) {
                    // The margin task is posted only when a quote is present and both layouts
                    // exist; it must come after `bindQuoteContent`, because it measures the quote
                    // layout filled there.
                    if (holder.quoteLayout != null && holder.llTimeReadBlockHorizontal != null) {
                        // Runs after layout, because the quote layout's real width is not known
                        // during binding.
                        Runnable marginTask = new Runnable() {
                            @Override
                            public void run() {
                                int bubbleHeight = holder.quoteLayout.getHeight();
                                int bubbleWidth = holder.quoteLayout.getWidth();
                                // A zero width or height means layout has not happened yet; the
                                // task then posts itself again every 50ms until the quote layout
                                // has a size.
                                if (bubbleHeight != 0 && bubbleWidth != 0) {
                                    // 以 max(文本宽度, 引用区域宽度) 为参考宽度
                                    int textWidth = 0;
                                    if (holder.tvContent != null) {
                                        textWidth = holder.tvContent.getWidth();
                                        if (textWidth == 0) {
                                            // 如果宽度为 0，使用测量后的宽度
                                            holder.tvContent.measure(
                                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                            );
                                            // If the text has not been laid out yet, it is
                                            // measured with no limits to get its natural width.
                                            textWidth = holder.tvContent.getMeasuredWidth();
                                        }
                                    }
                                    // Measuring the time block with no limits gives its natural
                                    // width, whatever size it currently has.
                                    holder.llTimeReadBlockHorizontal.measure(
                                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                    );
                                    int timeBlockWidth = holder.llTimeReadBlockHorizontal.getMeasuredWidth();

                                    int maxScreenWidth = ctx.getResources().getDisplayMetrics().widthPixels - WidgetUtils.dip2px(ctx,128);
                                    int maxReferenceWidth = Math.max(textWidth, bubbleWidth);
                                    float displayMetrics = ctx.getResources().getDisplayMetrics().density;
                                    int relativeMargin = (int)(displayMetrics * 4); // 保持 4dp 的间距
                                    // The time is aligned to the right edge of the wider of text
                                    // and quote, minus 4dp; e.g. text 400, quote 500, time 150,
                                    // margin 11 gives 339.
                                    int leftMargin = maxReferenceWidth - timeBlockWidth - relativeMargin;

                                    // 确保不超出气泡右边缘
                                    if (leftMargin + timeBlockWidth > maxScreenWidth) {
                                        // The right edge is kept within the bubble cap; e.g. with
                                        // a 728 cap and a 150 time block the margin is at most 728
                                        // - 150 - 11 = 567.
                                        leftMargin = maxScreenWidth - timeBlockWidth - relativeMargin;
                                    }

                                    if (holder.llTimeReadBlockHorizontal.getParent() instanceof FrameLayout) {
                                        FrameLayout.LayoutParams marginLayoutParams = (FrameLayout.LayoutParams) holder.llTimeReadBlockHorizontal.getLayoutParams();
                                        // Changes of 5 pixels or less are ignored, so small
                                        // differences between passes do not trigger new layout
                                        // requests.
                                        if (Math.abs(marginLayoutParams.leftMargin - leftMargin) > 5) { // 只有变化超过5px时才更新，避免频繁调整
                                            marginLayoutParams.leftMargin = leftMargin;
                                            holder.llTimeReadBlockHorizontal.setLayoutParams(marginLayoutParams);
                                        }
                                    }
                                } else {
                                    // 如果高度或宽度为0，继续等待布局完成
                                    holder.quoteLayout.postDelayed(this, 50);
                                }
                            }
                        };
                        // The task is stored under the tag so the next bind of this holder can
                        // cancel it before posting its own.
                        holder.quoteLayout.setTag(R.id.time_read_block, marginTask);
                        holder.quoteLayout.post(marginTask);
                    }
                }
                break;
            }
        }
    }

    /**
     * 绑定引用内容显示
     *
     * @param ctx        Context
     * @param holder     ViewHolder
     * @param chatType   聊天类型
     * @param myFriendId 会话对方ID
     * @param quoteMeta  引用元数据
     */
    static void bindQuoteContent(Context ctx, ChatItemViewHolder holder,
                                 int chatType, String myFriendId, QuoteMeta quoteMeta) {
        // Any exception while binding the quote is caught; the quote area is then hidden and the
        // description cleared, so a bad quote never breaks the row.
        try {
            // 检查是否有引用内容
            if (quoteMeta == null || StringUtils.isEmpty(quoteMeta.getQuote_content())) {
                // 无引用，隐藏引用显示区域
                if (holder.quoteLayout != null) {
                    // With no quote, the quote area is hidden and the description text cleared,
                    // removing any quote left by the row's previous message.
                    holder.quoteLayout.setVisibility(View.GONE);
                }
                if (holder.tvContentDesc != null) {
                    holder.tvContentDesc.setText(null);
                }
                return;
            }

            // 有引用，显示引用区域
            if (holder.quoteLayout == null) {
                // Layouts without a quote area ignore quotes completely.
                return; // 这个 holder 没有引用布局
            }
            holder.quoteLayout.setVisibility(View.VISIBLE);

            // 计算引用文本的最大宽度
            int screenWidth = getScreenWidth(ctx);
            // Text caps come from the bubble width: 60dp less when a thumbnail or icon sits beside
            // the text, 25dp less for text-only quotes.
            int bubbleMaxWidth = screenWidth - WidgetUtils.dip2px(ctx,128);
            int maxTextWidth = bubbleMaxWidth - WidgetUtils.dip2px(ctx,60); // 带图片时的最大宽度
            int wideTextWidth = bubbleMaxWidth - WidgetUtils.dip2px(ctx,25); // 纯文字时的最大宽度

            // 被引用的消息已撤回
            if (quoteMeta.getQuote_status() == 1) {
                // Status 1 shows only the revoked notice, without a sender prefix or thumbnail.
                String strLocationGo = ctx.getResources().getString(
                        R.string.abstract_chat_message_list_view_quote_revoked
                );
                holder.quoteIconLayout.setVisibility(View.GONE);
                holder.ivContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
                holder.tvContentDesc.setText(strLocationGo);
                if (holder.tvContentDesc != null) {
                    holder.tvContentDesc.setMaxWidth(wideTextWidth);
                }
                return;
            }

            // The quoted content is reduced to a short preview for its type; an empty preview is
            // replaced by the generic unknown-content string.
            String summ = MessageExt.parseMessageContentPreview(
                    ctx,
                    quoteMeta.getQuote_content(),
                    quoteMeta.getQuote_type()
            );
            if (StringUtils.isEmpty(summ)) {
                summ = ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unknow);
            }

            // 引用名字
            String quoteFName = QuoteBar.resolveSenderName(
                    ctx, chatType, myFriendId,
                    quoteMeta.getQuote_sender_uid(),
                    quoteMeta.getQuote_sender_nick());

            String showQuoteFNick;
            if (!StringUtils.isEmpty(quoteFName)) {
                // A resolved sender name is shown as "<name>: " before the preview; without a name
                // the preview stands alone.
                showQuoteFNick = quoteFName + ": ";
            } else {
                showQuoteFNick = "";
            }
            String showSumm = showQuoteFNick + summ;

            // 清除之前的图片加载
            Glide.with(ctx).clear(holder.ivContentIcon);

            // The thumbnail view is cleared of pending Glide loads before the switch, so an image
            // requested for a previous quote cannot appear on this one.
            switch (quoteMeta.getQuote_type()) {
                case MsgType.TYPE_IMAGE: {
                    // 图片消息：显示缩略图
                    holder.quoteIconLayout.setVisibility(View.VISIBLE);
                    holder.ivContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
                    holder.ivQuoteTypeIcon.setVisibility(View.GONE);
                    holder.tvContentDesc.setText(showQuoteFNick);
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(maxTextWidth);
                    }
                    String quoteContent = quoteMeta.getQuote_content();
                    // As in the main image case, quoted content with "photoWidth" is parsed as
                    // JSON; otherwise the content itself is the image name.
                    String quoteImageName = quoteContent.contains("photoWidth")
                            ? ImageMeta.fromJSON(quoteContent).getPhotoName() : quoteContent;
                    if (quoteImageName != null) {
                        String imageUrl = LocalImagePathHelper.getImageUrl(ctx, quoteImageName, false);
                        // Quote thumbnails use a corner value of 5, with the quote default
                        // drawable as both placeholder and error image.
                        AvatarLoader.loadImageAvatarWithPlaceholder(
                                ctx,
                                imageUrl,
                                quoteImageName,
                                holder.ivContentIcon,
                                5,
                                R.drawable.chatting_msg_item_quote_default,
                                R.drawable.chatting_msg_item_quote_default,
                                false,
                                false
                        );
                    }
                    break;
                }
                case MsgType.TYPE_VOICE:
                    // 语音消息
                    holder.quoteIconLayout.setVisibility(View.GONE);
                    holder.ivContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
                    holder.ivQuoteTypeIcon.setVisibility(View.GONE);
                    holder.tvContentDesc.setText(showSumm);
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(wideTextWidth);
                    }
                    break;

                case MsgType.TYPE_GIFT$SEND:
                case MsgType.TYPE_GIFT$GET:
                    // 礼物消息
                    holder.quoteIconLayout.setVisibility(View.GONE);
                    holder.tvContentDesc.setText(showSumm);
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(wideTextWidth);
                    }
                    break;

                case MsgType.TYPE_FILE: {
                    // 文件消息：显示文件图标
                    holder.quoteIconLayout.setVisibility(View.VISIBLE);
                    holder.ivQuoteTypeIcon.setVisibility(View.GONE);
                    String fileUnknowName = ctx.getResources().getString(
                            R.string.abstract_chat_message_list_view_quote_filebad
                    );
                    FileMeta fileQ = FileMeta.fromJSON(quoteMeta.getQuote_content());
                    // When the file JSON cannot be parsed, the unreadable-file string is used as
                    // the name, so the icon lookup still gets a name.
                    String fileName = fileQ != null ? fileQ.getFileName() : fileUnknowName;
                    holder.tvContentDesc.setText(showSumm);
                    holder.ivContentIcon.setImageDrawable(
                            ctx.getResources().getDrawable(FileSender.getFileIconRes(fileName))
                    );
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(maxTextWidth);
                    }
                    break;
                }
                case MsgType.TYPE_SHORTVIDEO: {
                    // 短视频消息：显示缩略图和播放图标
                    holder.quoteIconLayout.setVisibility(View.VISIBLE);
                    holder.ivContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
                    holder.ivQuoteTypeIcon.setVisibility(View.VISIBLE);
                    holder.ivQuoteTypeIcon.setImageResource(R.drawable.chatting_msg_item_quote_shortvideo_play_icon);
                    holder.tvContentDesc.setText(showQuoteFNick);
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(maxTextWidth);
                    }

                    FileMeta fileQ = FileMeta.fromJSON(quoteMeta.getQuote_content());
                    if (fileQ != null) {
                        String fileVideoName = fileQ.getFileName();
                        String fileVideoMd5 = fileQ.getFileMd5();

                        // 本地缩略图文件名与缩略图的http url
                        String imgLocalSavedName = VideoFileUtils.buildThumbFileName(fileVideoName);
                        // Quoted videos use the same thumbnail name and URL rules as the main
                        // video bubble, so both share one cached thumbnail file.
                        String httpURL = VideoFileUtils.getThumbDownloadUrl(ctx,fileVideoName,imgLocalSavedName,fileVideoMd5);
                        Log.d("ShortVideoThumb", "[短视频消息-引用] fileName=" + fileVideoName + " fileMd5=" + fileVideoMd5 + " imgLocalSavedName=" + imgLocalSavedName + " httpURL=" + httpURL);

                        AvatarLoader.loadImageAvatarWithPlaceholder(
                            ctx,
                            httpURL,
                            imgLocalSavedName,
                            holder.ivContentIcon,
                            5,
                            R.drawable.chatting_msg_item_quote_default,
                            R.drawable.chatting_msg_item_quote_default,
                            false,
                            false
                        );
                    }
                    break;
                }
                case MsgType.TYPE_CONTACT: {
                    // 名片消息
                    holder.quoteIconLayout.setVisibility(View.GONE);
                    holder.ivContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
                    holder.ivQuoteTypeIcon.setVisibility(View.GONE);
                    // A placeholder suffix is written first and replaced by the card's nickname
                    // when one can be parsed.
                    holder.tvContentDesc.setText(showSumm + " 未知用户");
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(wideTextWidth);
                    }
                    ContactMeta uinfo = ContactMeta.fromJSON(quoteMeta.getQuote_content());
                    if (uinfo != null) {
                        uinfo.getUid();
                        String nick = uinfo.getNickName();
                        if (!StringUtils.isEmpty(nick)) {
                            holder.tvContentDesc.setText(showSumm + " " + nick);
                        }
                    }
                    break;
                }
                case MsgType.TYPE_LOCATION:
                    // 位置消息
                    holder.quoteIconLayout.setVisibility(View.VISIBLE);
                    holder.ivQuoteTypeIcon.setVisibility(View.GONE);
                    holder.ivContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_location);
                    holder.tvContentDesc.setText(showSumm);
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(maxTextWidth);
                    }
                    break;

                case MsgType.TYPE_VOIP$RECORD:
                    // 实时音视频记录不支持引用
                    holder.quoteIconLayout.setVisibility(View.GONE);
                    holder.tvContentDesc.setText(ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unsupported));
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(wideTextWidth);
                    }
                    Log.w(TAG, "不支持实时音视频聊天记录消息的引用和显示！");
                    break;

                case MsgType.TM_TYPE_GROUP_VOIP_RECORD: {
                    // 群通话记录
                    holder.quoteIconLayout.setVisibility(View.GONE);
                    GroupVoipRecordMeta groupCallRecord = GroupVoipRecordMeta.fromJSON(quoteMeta.getQuote_content());
                    if (groupCallRecord != null) {
                        String showMessage = "";
                        // Started and no-response records name the user, falling back to the user
                        // id when there is no nickname; other record types show an empty string.
                        switch (groupCallRecord.getRecordType()) {
                            case GroupVoipRecordMeta.RECORD_TYPE_STARTED:
                                showMessage = MessageFormat.format(
                                        ctx.getResources().getString(R.string.group_call_started),
                                        groupCallRecord.getRecordNickname() != null ? groupCallRecord.getRecordNickname() : groupCallRecord.getRecordUserId());
                                break;
                            case GroupVoipRecordMeta.RECORD_TYPE_NO_RESPONSE:
                                showMessage = MessageFormat.format(
                                        ctx.getResources().getString(R.string.group_call_no_response),
                                        groupCallRecord.getRecordNickname() != null ? groupCallRecord.getRecordNickname() : groupCallRecord.getRecordUserId());
                                break;
                            case GroupVoipRecordMeta.RECORD_TYPE_ENDED:
                                showMessage = ctx.getResources().getString(R.string.group_call_ended);
                                break;
                            default:
                                break;
                        }
                        holder.tvContentDesc.setText(showMessage);
                    } else {
                        holder.tvContentDesc.setText(ctx.getResources().getString(R.string.abstract_chat_message_list_view_quote_unsupported));
                    }
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(wideTextWidth);
                    }
                    break;
                }
                default: {
                    // 文本等其他消息
                    holder.quoteIconLayout.setVisibility(View.GONE);
                    // Text quotes get face spans at 50 by 50, the same as the main text.
                    SpannableString spannableString = FaceSpanUtils.buildFaceSpannable(ctx, showSumm, 50, 50, 0);
                    holder.tvContentDesc.setText(spannableString);
                    if (holder.tvContentDesc != null) {
                        holder.tvContentDesc.setMaxWidth(wideTextWidth);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // The failure path leaves the row in the same state as a message with no quote.
            if (holder.quoteLayout != null) {
                holder.quoteLayout.setVisibility(View.GONE);
            }
            if (holder.tvContentDesc != null) {
                holder.tvContentDesc.setText(null);
            }
            Log.w(TAG, e);
        }
    }

    /**
     * 隐藏消息发送状态（通用）
     */
    static void hideSendStatus(View gLayMvmsgSendStatus, TextView mSendStatusInfo, boolean visible) {
        // Passes `visible` both as the layout flag and as the ProgressBar flag with no text;
        // callers here always pass false, which hides both.
        setSendStatusViews(gLayMvmsgSendStatus, mSendStatusInfo, visible, null, visible);
    }


    /**
     * 显示消息发送状态（通用）
     */
    static void showSendStatus(View gLayMvmsgSendStatus, TextView mSendStatusInfo, boolean visible, String text) {
        // Shows the layout, the ProgressBar and the given text together when `visible` is true.
        setSendStatusViews(gLayMvmsgSendStatus, mSendStatusInfo, visible, text, visible);
    }


    /**
     * 设置发送状态视图（通用）
     *
     * @param gLayMvmsgSendStatus 状态布局视图
     * @param mSendStatusInfo 状态文本视图（可为null）
     * @param visible 是否显示状态
     * @param text 状态文本（可为null，为null时不修改文本）
     * @param showProgressBar 是否显示ProgressBar（仅在visible为true时生效）
     */
    static void setSendStatusViews(View gLayMvmsgSendStatus, TextView mSendStatusInfo, boolean visible, String text, boolean showProgressBar) {
        // 设置状态布局的可见性
        if (gLayMvmsgSendStatus != null) {
            // A null layout skips both the visibility change and the ProgressBar search; the text
            // is still set if given.
            if (visible) {
                gLayMvmsgSendStatus.setVisibility(View.VISIBLE);
            } else {
                gLayMvmsgSendStatus.setVisibility(View.GONE);
            }

            // 在容器的直接子视图中查找并设置ProgressBar的可见性
            if (gLayMvmsgSendStatus instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) gLayMvmsgSendStatus;
                // Only direct ProgressBar children are toggled; a bar nested deeper keeps its own
                // visibility.
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child instanceof ProgressBar) {
                        child.setVisibility(visible && showProgressBar ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }

        // 设置状态文本
        if (mSendStatusInfo != null && text != null) {
            // A null text leaves the current hint unchanged, so callers that only hide or show
            // keep the last message.
            mSendStatusInfo.setText(text);
        }
    }

    /**
     * Binds a Lottie message to a possibly recycled view. An animation already playing for the
     * same key is left alone. A view reused for another key is stopped and reset. Both views are
     * then tagged with the new key so delayed loads can check it, and the message decides whether
     * to auto-play once or only prepare.
     */
    private static void bindLottieMessage(Message message, String lottieName, String lottieDisplayName, RelativeLayout root, LottieAnimationView lottie, ImageView placeholder, LottieMeta meta) {
        String key = buildMessageKey(message, lottieName, lottieDisplayName);
        String boundKey = lottie.getTag() instanceof String ? (String) lottie.getTag() : null;

        // 正在播放：同一条消息则不打断，否则立即停止
        if (lottie.isAnimating()) {
            // The same key while animating means the same message was bound again, e.g. after a
            // list refresh; returning here keeps playback from restarting.
            if (TextUtils.equals(key, boundKey)) {
                return;
            }
            lottie.cancelAnimation();
        }

        // 消息变化时重置视图状态
        if (!TextUtils.equals(key, boundKey)) {
            // Reset runs only when the key changes, so rebinding the same message keeps its
            // current frame.
            resetLottieView(lottie, placeholder);
        }

        // 设置标签
        lottie.setTag(key);
        // Both views carry the key; the delayed loaders compare the animation view's tag against
        // their own key before they touch anything.
        placeholder.setTag(key);

        // 判断是否需要自动播放一次
        if (message != null && message.lottieShouldPlayOnce) {
            // Auto-play is requested only when the message's one-shot flag is set; the runnable
            // clears that flag so later binds only prepare the first frame.
            playLottie(true, lottieName, lottieDisplayName, root, lottie, placeholder, meta, message);
        } else {
            playLottie(false, lottieName, lottieDisplayName, root, lottie, placeholder, meta, null);
        }
    }

    // 加载并播放 assets/lottie_default/（名称含 default）或 lottie_alien/ 下的动画（异步校验标签防错乱）
    private static class LottieLoadRunnable implements Runnable {
        /**
         * Captured at post time; `tagKey` is the binding that requested the load, checked again
         * when the runnable runs.
         */
        private final LottieAnimationView lottieView;
        private final String tagKey;
        private final ImageView imageView;
        private final String lottieName;
        private final RelativeLayout rootLayout;
        private final boolean shouldPlay;
        private final Message messageToClear;

        LottieLoadRunnable(LottieAnimationView lottieView, String tagKey, ImageView imageView,
                String lottieName, RelativeLayout rootLayout, boolean shouldPlay, Message messageToClear) {
            this.lottieView = lottieView;
            this.tagKey = tagKey;
            this.imageView = imageView;
            this.lottieName = lottieName;
            this.rootLayout = rootLayout;
            this.shouldPlay = shouldPlay;
            this.messageToClear = messageToClear;
        }

        @Override
        public void run() {
            // If the view was rebound to another message before this runs, the load is dropped so
            // it cannot overwrite the new content.
            if (!isLottieTagMatching(lottieView, tagKey)) return;
            try {
                lottieView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                lottieView.cancelAnimation();
                // Names containing "default" load from the default asset folder, others from the
                // alien folder, e.g. "cat" becomes "lottie_alien/cat.json".
                lottieView.setAnimation((lottieName.contains("default") ? "lottie_default/" : "lottie_alien/") + lottieName + ".json");
                // A repeat count of 0 plays the animation once.
                lottieView.setRepeatCount(0);
                lottieView.setProgress(0f);
                ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
                Context context = rootLayout.getContext();
                // The container is set to 150 by 150 dp for animated display.
                lp.width = WidgetUtils.dip2px(context, 150f);
                lp.height = WidgetUtils.dip2px(context, 150f);
                rootLayout.setLayoutParams(lp);
                if (shouldPlay) {
                    lottieView.playAnimation();
                }
                // 只自动播放一次
                if (messageToClear != null) {
                    // Clearing the one-shot flag here means only the first successful load
                    // auto-plays; later binds just prepare.
                    messageToClear.lottieShouldPlayOnce = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With `shouldPlayOnce` false, default-named animations show a static PNG and all others are
     * prepared at frame 0 without playing. With true, the load and single play go through
     * `LottieLoadRunnable`. UI work is posted through `ThreadUtils.runOnUiThread`, except the PNG
     * path, which runs directly.
     */
    private static void playLottie(boolean shouldPlayOnce, String lottieName, String lottieDisplayName, RelativeLayout root, LottieAnimationView lottie, ImageView placeholder, LottieMeta meta, Message m) {
        String key = resolveLottieTag(lottie, m, lottieName, lottieDisplayName);

        if(!shouldPlayOnce){
            // Default-named animations at rest are shown as a 105 by 105 dp PNG from the default
            // asset folder instead of being animated.
            if (lottieName.contains("default")) {
                // default 动画显示为静态 PNG
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                Context context = root.getContext();
                lp.width = WidgetUtils.dip2px(context,105f);
                lp.height = WidgetUtils.dip2px(context,105f);
                root.setLayoutParams(lp);
                lottie.setVisibility(View.GONE);
                placeholder.setVisibility(View.VISIBLE);
                lottie.cancelAnimation();
                // Glide loads the PNG from the app assets without hardware bitmaps; a failed load
                // shows the platform's broken-image drawable.
                lottie.setProgress(0f);
                // 加载 default 资源的 PNG 到 ImageView
                ((RequestBuilder) Glide.with(context)
                        .load("file:///android_asset/lottie_default/" + lottieName + ".png")
                        .disallowHardwareConfig()
                ).apply(new RequestOptions().error(android.R.drawable.ic_menu_report_image)).into(placeholder);
                return;
            }
            // 只准备动画，停在第一帧，点击后再播放
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The prepare step is also checked against the key, so a recycled view is not
                    // given another message's animation.
                    if (!isLottieTagMatching(lottie, key)) return;
                    try {
                        lottie.setVisibility(View.VISIBLE);
                        placeholder.setVisibility(View.GONE);
                        lottie.cancelAnimation();
                        // This path only runs for names without "default", so it always uses the
                        // alien folder.
                        String animationPath = "lottie_alien/" + lottieName + ".json";

                        lottie.setAnimation(animationPath);
                        lottie.setRepeatCount(0);
                        lottie.setProgress(0f);
                        ViewGroup.LayoutParams lp = root.getLayoutParams();
                        Context context = root.getContext();
                        lp.width = WidgetUtils.dip2px(context,150f);
                        lp.height = WidgetUtils.dip2px(context,150f);
                        root.setLayoutParams(lp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else{
            // 需要播放一次（新消息或点击）
            ThreadUtils.runOnUiThread(new LottieLoadRunnable(lottie, key, placeholder, lottieName, root, shouldPlayOnce, m));
        }
    }
    /**
     * 图片加载失败或未加载时的默认图片
     */
    private static void setDefaultImage(Context context,int resId, ImageView imgMvMsgPhoto) {
        // 将资源图片转换为Bitmap，然后使用圆角加载器
        Bitmap btmDefault= BitmapLoader.decodeResource(context, resId);
        // A resource that cannot be decoded leaves the view unchanged.
        if (btmDefault != null) {
            setRoundedImage(context,btmDefault,imgMvMsgPhoto);
        }
    }

    /**
     * 设置圆角图片
     */
    private static void setRoundedImage(Context context, Bitmap bitmap, ImageView imgMvMsgPhoto) {
        // Default images and normal photos are shown with a 6dp corner radius and a border width
        // of 1.
        RoundedImages.setRoundedImage(context, bitmap, imgMvMsgPhoto, WidgetUtils.dip2px(context,6), 1, R.color.white);
    }

    private static void setEditedFlagTextColor(ChatItemViewHolder holder,int color) {
        // Each of the three edited-flag variants is colored only if the layout has it.
        if (holder.tvEditedFlag!=null) holder.tvEditedFlag.setTextColor(color);
        if (holder.tvEditedFlagHorizontal!=null) holder.tvEditedFlagHorizontal.setTextColor(color);
        if (holder.tvEditedFlagVertical!=null) holder.tvEditedFlagVertical.setTextColor(color);
    }

    private static void setEditedFlagVisibility(ChatItemViewHolder holder, boolean visible) {
        // The three variants share one visibility, so whichever one the layout shows matches the
        // others.
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (holder.tvEditedFlag!=null) holder.tvEditedFlag.setVisibility(visibility);
        if (holder.tvEditedFlagHorizontal!=null) holder.tvEditedFlagHorizontal.setVisibility(visibility);
        if (holder.tvEditedFlagVertical !=null) holder.tvEditedFlagVertical.setVisibility(visibility);
    }

    /**
     * 生成或获取消息的唯一 key
     * 优先使用消息的指纹，如果没有则使用内容组合
     */
    private static String buildMessageKey(Message message, String lottieName, String lottieDisplayName) {
        // The protocol fingerprint is the key when present; otherwise "name|displayName", e.g.
        // "cat|Cat". Two unsent messages with the same animation therefore share a key.
        if (message != null && !TextUtils.isEmpty(message.getFingerPrintOfProtocal())) {
            return message.getFingerPrintOfProtocal();
        }
        // 如果没有消息指纹，使用内容作为唯一标识
        return lottieName + "|" + lottieDisplayName;
    }

    /**
     * 估算表情回复项的宽度（dp转px）
     * @param avatarCount 头像数量
     * @param density 屏幕密度
     * @return 表情回复项的宽度：基础42dp，加上头像部分（1-5个头像为20dp起每个加10dp，更多时为70dp）
     */
    private static int computeReactionWidth(int avatarCount, float density) {
        // 42dp base plus avatars: 0 users adds nothing, 1 to 5 add 20dp plus 10dp per extra user,
        // more than 5 add a flat 70dp. At density 2, 3 users give 84 + 80 = 164 pixels.
        int baseWidth = (int) (42 * density);
        return baseWidth + (avatarCount == 0 ? 0 :
                avatarCount <= 5
                        ? (int) (((avatarCount - 1) * 10 + 20) * density)
                        : (int) (density * 70)
        );
    }

    /**
     * 将消息时间戳格式化为显示用的 HH:mm 字符串
     */
    public static String formatTime(long timestamp) {
        // Uses the device's current time zone and a 24-hour "HH:mm" pattern, e.g. a time at 9:07
        // pm local shows as "21:07".
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime()
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private static void applyImageBitmap(Context context, Bitmap photo, ImageView imgMvMsgPhoto, int imageWidth, int imageHeight) {
        // A null bitmap returns before any sizing, so the view keeps its current placeholder and
        // size.
        if (photo == null) {
            return;
        }

        // 图片显示宽高限制：
        // 横图/正方形 → 宽=65% 屏幕宽, 高按比例
        // 竖图 → 高=85% 屏幕宽, 宽按比例
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        // Caps are fractions of the screen width: 702 and 918 pixels on a 1080-pixel screen.
        int maxWidth = (int)(screenWidth * 0.65f);
        int maxHeight = (int)(screenWidth * 0.85f);

        int finalDisplayWidth, finalDisplayHeight;

        // 判断是否为超长图片（高度超过宽度3倍）
        boolean isSuperLongImage = imageHeight > imageWidth && imageHeight > imageWidth * 3.0f;

        // Images more than three times taller than wide get 40% of the screen height at full width
        // and are center-cropped, e.g. 960x702 on a 1080x2400 screen.
        if (isSuperLongImage) {
            // 超长图片：高度限制为屏幕高度的40%，宽度保持最大宽度
            int maxSuperLongHeight = (int)(screenHeight * 0.4f);
            finalDisplayHeight = maxSuperLongHeight;
            finalDisplayWidth = maxWidth;
        } else {
            if (imageHeight > imageWidth) {
                // 高图限制最大高度为maxHeight
                finalDisplayHeight = maxHeight;
                // For tall images that are not super-long, the width scales with the 918 height
                // cap: 600x1200 gives 459 wide.
                finalDisplayWidth  = imageHeight <= imageWidth * 5
                        ? (maxHeight * imageWidth) / imageHeight :maxWidth;
            } else {
                // 横图或正方形：限制最大宽度为maxWidth
                finalDisplayWidth = maxWidth;
                // Wide or square images fill the width cap, and the height follows the aspect
                // ratio: 1000x500 gives 702x351.
                finalDisplayHeight = (maxWidth * imageHeight) / imageWidth;
            }
        }

        // 设置最小显示尺寸，避免图片过小
        finalDisplayWidth = Math.max(finalDisplayWidth, 180); // 最小宽度
        // The 180 by 90 pixel floors match those used by the placeholder paths, so the final
        // bitmap keeps the placeholder's size.
        finalDisplayHeight = Math.max(finalDisplayHeight, 90); // 最小高度

        Log.d(TAG, "【图片显示】最终尺寸: finalDisplayWidth=" + finalDisplayWidth + ", finalDisplayHeight=" + finalDisplayHeight);

        // 设置ImageView的尺寸
        ViewGroup.LayoutParams params = imgMvMsgPhoto.getLayoutParams();
        // Without layout params the size is left unchanged and only the image and scale type
        // change.
        if (params != null) {
            params.width = finalDisplayWidth;
            params.height = finalDisplayHeight;
            imgMvMsgPhoto.setLayoutParams(params);
        }

        // 设置图片缩放类型和圆角处理
        if (isSuperLongImage) {
            // 超长图片使用CENTER_CROP，聚焦中心，并裁剪为圆角
            imgMvMsgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Super-long images are clipped to a 6dp rounded outline at the computed size instead
            // of going through the rounded-bitmap helper.
            int radius = WidgetUtils.dip2px(context,6f);
            final int finalWidth = finalDisplayWidth;
            final int finalHeight = finalDisplayHeight;
            imgMvMsgPhoto.setClipToOutline(true);
            imgMvMsgPhoto.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, finalWidth, finalHeight, radius);
                }
            });
            // 设置图片
            imgMvMsgPhoto.setImageBitmap(photo);
        } else {
            // 普通图片使用fitCenter并应用圆角
            imgMvMsgPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Normal images are shown fit-center through the rounded-bitmap helper, like the
            // default images.
            setRoundedImage(context,photo, imgMvMsgPhoto);
        }
    }

    private static int getBubbleMinWidth(boolean isMe, boolean needRtbTime) {
        // Reserved width in dp for the inline time block: 112 for own and 108 for received
        // messages when the edited flag can appear, otherwise 70.
        return needRtbTime
                ? (isMe ? 112 : 108)
                : 70;
    }
    private static CharSequence wrapBidiText(String s) {
        // Null becomes an empty string; otherwise the text is isolated as left-to-right so
        // mixed-direction UI cannot reorder it.
        return s == null ? "" : BidiFormatter.getInstance(false).unicodeWrap(s, TextDirectionHeuristics.LTR);
    }

    private static String buildPreviewImageUrl(Context ctx, String prewviewImgFileName, boolean isMe) {
        // Blank names return null, and the caller only calls this for non-blank names.
        if (StringUtils.isBlank(prewviewImgFileName,true)) {
            return null;
        }

        String imageKey = prewviewImgFileName;
        // Keys are normalized: one leading slash is dropped and the folder prefix added if
        // missing, e.g. "/a.jpg" becomes "ChatPicture/a.jpg" and "ChatPicture/b.jpg" stays as it
        // is.
        if (imageKey.startsWith("/")) {
            imageKey = imageKey.substring(1);
        }
        if (!imageKey.startsWith("ChatPicture/")) {
            imageKey = "ChatPicture/" + imageKey;
        }
        // The storage base comes from `ServerHosts.toServer` applied to the fixed host constant,
        // then the normalized key is appended.
        return ServerHosts.toServer("https://s3.storage.example/") + imageKey;
    }


    private static int getScreenHeight(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // On API 30 and later the current window's bounds are used; earlier versions use the real
        // display metrics filled in above.
        int OsVer = Build.VERSION.SDK_INT;
        wm.getDefaultDisplay().getRealMetrics(dm);
        if (OsVer >= Build.VERSION_CODES.R) {
            android.graphics.Rect rect = wm.getCurrentWindowMetrics().getBounds();
            return rect.height();
        }
        return dm.heightPixels;
    }

    private static int getScreenWidth(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Same version split as the height helper, so width and height always come from the same
        // source on a given device.
        int OsVer = Build.VERSION.SDK_INT;
        wm.getDefaultDisplay().getRealMetrics(dm);
        if (OsVer >= Build.VERSION_CODES.R) {
            android.graphics.Rect rect = wm.getCurrentWindowMetrics().getBounds();
            return rect.width();
        }
        return dm.widthPixels;
    }

    private static void openLink(String link, Context ctx) {
        if (link.startsWith("singleChat://")) {
            String uid = link.substring(13);
            AlarmsFragment.startChatActivity(ctx, uid, null, null, 0L);
        } else if (link.startsWith("groupContact://")) {
            String[] parts = link.substring(15).split("_");
            String groupId = "";
            String inviterId = "";
            if (parts.length >= 2) {
                groupId = parts[0];
                inviterId = parts[1];
            }

            GroupEntity group = MyApplication.getInstance()
                    .getCoreManager()
                    .getGroupsProvider()
                    .findGroup(groupId);

            // Known groups open the group chat directly; unknown ones open the join screen with a
            // key built from group id and inviter.
            if (group != null) {
                AlarmsFragment.startGroupChatHighlight(
                        ctx,
                        groupId,
                        null,
                        null,
                        0L
                );
            } else {
                String key = QrCodeUtils.buildGroupKey(groupId, inviterId);
                ctx.startActivity(ActivityIntents.getJoinGroupIntent(ctx, key, 1));
            }
        } else {
            // Any other link is handed to the system as a view intent; if no app can handle it,
            // the error is logged and nothing else happens.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No activity to open link: " + link, e);
            }
        }
    }

    // 根据消息类型与收发方向加载列表项布局
    static View inflateLayout(LayoutInflater inflater, int msgType, boolean isMe){
        // Maps message type and direction to a row layout. Revoke, deletion and system-info types
        // share direction-free layouts, and unknown types fall back to the text layout. Inflation
        // errors retry with the text layout and finally return null, so callers must handle a null
        // view.
        try {
            int layoutId;
            switch (msgType) {
                case MsgType.TYPE_TEXT:
                    layoutId = isMe ? R.layout.chatting_list_item_right_text : R.layout.chatting_list_item_left_text;
                    break;
                case MsgType.TYPE_IMAGE:
                    layoutId = isMe ? R.layout.chatting_list_item_right_image : R.layout.chatting_list_item_left_image;
                    break;
                case MsgType.TYPE_VOICE:
                    layoutId = isMe ? R.layout.chatting_list_item_right_voice : R.layout.chatting_list_item_left_voice;
                    break;
                case MsgType.TYPE_GIFT$SEND:
                    layoutId = isMe ? R.layout.chatting_list_item_right_gift4send : R.layout.chatting_list_item_left_gift4send;
                    break;
                case MsgType.TYPE_GIFT$GET:
                    layoutId = isMe ? R.layout.chatting_list_item_right_gift4get : R.layout.chatting_list_item_left_gift4get;
                    break;
                case MsgType.TYPE_FILE:
                    layoutId = isMe ? R.layout.chatting_list_item_right_file : R.layout.chatting_list_item_left_file;
                    break;
                case MsgType.TYPE_SHORTVIDEO:
                    layoutId = isMe ? R.layout.chatting_list_item_right_shortvideo : R.layout.chatting_list_item_left_shortvideo;
                    break;
                case MsgType.TYPE_CONTACT:
                    layoutId = isMe ? R.layout.chatting_list_item_right_contact : R.layout.chatting_list_item_left_contact;
                    break;
                case MsgType.TYPE_LOCATION:
                    layoutId = isMe ? R.layout.chatting_list_item_right_location : R.layout.chatting_list_item_left_location;
                    break;
                case MsgType.TYPE_VOIP$RECORD:
                    layoutId = isMe ? R.layout.chatting_list_item_right_voip : R.layout.chatting_list_item_left_voip;
                    break;
                case MsgType.TYPE_RICHTEXT:
                    layoutId = isMe ? R.layout.chatting_list_item_right_richtext : R.layout.chatting_list_item_left_richtext;
                    break;
                case MsgType.TYPE_LOTTIE:
                    layoutId = isMe ? R.layout.chatting_list_item_right_lottie : R.layout.chatting_list_item_left_lottie;
                    break;
                case MsgType.TM_TYPE_LOCATION_SHARE:
                    layoutId = isMe ? R.layout.chatting_list_item_right_location_share : R.layout.chatting_list_item_left_location_share;
                    break;
                case MsgType.TYPE_SEND:
                    layoutId = isMe ? R.layout.chatting_list_item_right_send : R.layout.chatting_list_item_left_send;
                    break;
                case MsgType.TYPE_REDENVOLOPE:
                    layoutId = isMe ? R.layout.chatting_list_item_right_redenvelope : R.layout.chatting_list_item_left_redenvelope;
                    break;
                // Revoke and bulk-deletion types share one layout whatever the direction.
                case MsgType.TYPE_REVOKE:
                case MsgType.TM_TYPE_MULTI_DELETION:
                case MsgType.TM_TYPE_MULTI_DELETIONS:
                    layoutId = R.layout.chatting_list_item_revoked;
                    break;
                // Edit and clear-message types reuse the text bubble layouts.
                case MsgType.TYPE_EDIT:
                case MsgType.TM_TYPE_CLEAR_MSG:
                    layoutId = isMe ? R.layout.chatting_list_item_right_text : R.layout.chatting_list_item_left_text;
                    break;
                case MsgType.TYPE_SYSTEAM$INFO:
                case MsgType.TM_TYPE_AUTO_CLEAR_MSG:
                case MsgType.TM_TYPE_GROUP_VOIP_RECORD:
                case MsgType.TM_TYPE_LOCATION_SHARE_END:
                    // System-info style types return here directly, with the same null parent as
                    // the other inflations.
                    return inflater.inflate(R.layout.chatting_list_item_systeminfo, null);
                default:
                    // Unknown types are logged and shown with the text layout, so new message
                    // types still get a row.
                    Log.w(TAG, "未知的消息类型: " + msgType + "，使用文本消息布局作为默认布局");
                    layoutId = isMe ? R.layout.chatting_list_item_right_text : R.layout.chatting_list_item_left_text;
                    break;
            }
            // With a null parent, the layout's root layout parameters are not applied until the
            // adapter attaches the view.
            return inflater.inflate(layoutId, null);
        }catch (Exception ex){
            Log.w(TAG, "加载布局失败，消息类型: " + msgType, ex);
            // If the chosen layout fails to inflate, the text layout for the same direction is
            // tried once more.
            try {
                int fallbackLayout = isMe ? R.layout.chatting_list_item_right_text : R.layout.chatting_list_item_left_text;
                return inflater.inflate(fallbackLayout, null);
            }catch (Exception ex2){
                Log.e(TAG, "加载后备布局也失败", ex2);
                // Null is returned only when even the fallback inflation fails.
                return null;
            }
        }
    }

    private static boolean videoRoundCheck(int chatType, int contentMessageType) {
        // True for chat types 0 to 2 combined with text, Lottie, image, voice, file or short-video
        // content; `bindMessageContent` then shows a failed status as sending.
        return isBasicChatType(chatType) && (contentMessageType == MsgType.TYPE_TEXT
                ||  contentMessageType == MsgType.TYPE_LOTTIE
                ||  contentMessageType == MsgType.TYPE_IMAGE
                ||  contentMessageType == MsgType.TYPE_VOICE
                ||  contentMessageType == MsgType.TYPE_FILE
                ||  contentMessageType == MsgType.TYPE_SHORTVIDEO);
    }

    /**
     * 判断 Lottie 视图的 tag 是否仍是期望的值
     * <p>
     * 确保 View 没有被复用给其他item
     *
     * @param lottieView Lottie 视图
     * @param tagKey 期望的tag值
     * @return true表示可以继续，false表示视图已被复用
     */
    static boolean isLottieTagMatching(LottieAnimationView lottieView, String tagKey) {
        // A non-string or missing tag counts as null, so a view that was never tagged matches only
        // a null key.
        String currentTag = lottieView.getTag() instanceof String ?
                (String) lottieView.getTag() : null;
        return TextUtils.equals(tagKey, currentTag);
    }

    private static boolean isBasicChatType(int chatType) {
        // Only the values 0, 1 and 2 count as basic chat types here.
        return chatType == 0
                ||  chatType == 1
                ||  chatType == 2;
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            // Compares canonical paths with a trailing separator: "/d/t/x.jpg" is inside "/d/t",
            // but "/d/t/../x.jpg" resolves to "/d/x.jpg" and is not. The directory itself also
            // fails, and an IOException counts as outside.
            String base = new File(dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 异步下载原图（用于多端登录静默下载）
     */
    private static void downloadOriginalImage(String originalImageUrl, String photoName) {
        // Runs on the worker thread started in the image case; any exception is logged and never
        // reaches the UI.
        try {
            // 原图下载到 FullImagePath 目录
            String fullImagePath = LocalImagePathHelper.getFullImageDir();
            if (fullImagePath != null) {
                // The success log is written once the download call returns; a null full-image
                // directory skips both the download and the log.
                AsyncDownloader.download(originalImageUrl, fullImagePath, 0, null, false);
                Log.d(TAG, "【多端登录静默下载】原图下载完成: " + photoName);
            }
        } catch (Exception e) {
            Log.w(TAG, "【多端登录静默下载】原图下载失败: " + photoName, e);
        }
    }

    private static void openPictureViewer(Context ctx, RichTextMessageData richData, View v) {
        // The viewer is started with the message's picture URL and a null third argument, from the
        // context passed in by the click handler.
        Intent intent = ImageIntents.createViewIntent(
                ctx,
                richData.getMessagePictureUrl(),
                null
        );
        ctx.startActivity(intent);
    }
}
