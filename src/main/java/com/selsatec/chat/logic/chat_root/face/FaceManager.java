/*
 * Keeps a process-wide registry of face groups and emoji, builds a group of asset images with
 * display names, and loads face images into image views through Glide. All public methods are
 * static and go through one lazily created instance. registerGroup stores a group by id and, for
 * emoji groups, also indexes each face by its key; buildGroupFromAssets creates the faces and then
 * calls registerGroup. Image loading uses an Emoji's own icon directly; for other faces it looks
 * the face up in its group to get a URL, then applies auto-mirroring in a Glide listener once the
 * resource is ready.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.chat.MyApplication;
import com.tencent.qcloud.tuicore.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bumptech.glide.request.target.Target;

public class FaceManager {
    /**
     * Emoji of every registered emoji group, keyed by face key in insertion order; a repeated key
     * replaces the value but keeps its first position. It is written only inside the synchronized
     * registerGroup.
     */
    private final Map emojiByKey = new LinkedHashMap();
    /**
     * Registered groups keyed by group id; registering the same id again replaces the earlier
     * group.
     */
    private final Map groupsById = new ConcurrentHashMap();
    /**
     * Display names for group 1, read at index face number minus one, so face 1 would take the
     * first of these 48 entries and face 48 the last.
     */
    private final String[] emojiNamesSet1 = {"[Exploding Head]", "[Partying Face]", "[Smiling Face with Heart-Eyes]", "[Winking Face]", "[Smirking Face]", "[Kissing Face]", "[Face Screaming in Fear]", "[Smiling Face]", "[Sleeping Face]", "[Grinning Squinting Face]", "[Rolling on the Floor Laughing]", "[Zany Face]", "[Face with Symbols on Mouth]", "[Face with Steam From Nose]", "[Hot Face]", "[Smiling Face with Halo]", "[Yawning Face]", "[Upside-Down Face]", "[Face with Hand Over Mouth]", "[Lying Face]", "[Disguised Face]", "[Frowning Face]", "[Hatching Chick]", "[Zipper-Mouth Face]", "[Saluting Face]", "[Face with Raised Eyebrow]", "[Shaking Face]", "[Money-Mouth Face]", "[Smiling Face with Hearts]", "[Sneezing Face]", "[Handshake]", "[Love-You Gesture]", "[Victory Hand]", "[Raised Hand]", "[Backhand Index Pointing Up]", "[Backhand Index Pointing Down]", "[Backhand Index Pointing Left]", "[OK Hand]", "[Clapping Hands]", "[Thumbs Up]", "[Folded Hands]", "[Palms Up Together]", "[Oncoming Fist]", "[Pinching Hand]", "[Backhand Index Pointing Right]", "[Alien]", "[Rose]", "[Heart Broken]"};
    /**
     * Display names for every group id other than 1. It has 26 entries, so such groups can only
     * use face numbers 1 to 26; a higher number throws ArrayIndexOutOfBoundsException.
     */
    private final String[] emojiNamesSet2 = {"[Smiling Face with Heart-Eyes]", "[Sneezing Face]", "[Victory Hand]", "[Downcast Face with Sweat]", "[Hushed Face]", "[Face Vomiting]", "[Angry Face]", "[Fearful Face]", "[Flushed Face]", "[Face with Steam From Nose]", "[Waving Hand]", "[Person Gesturing No]", "[Smiling Face with Hearts]", "[Nose Pick]", "[Crying Face]", "[Saluting Face]", "[Hammer]", "[Partying Face]", "[Enraged Face]", "[Smiling Face with Sunglasses]", "[Sleeping Face]", "[Face with Hand Over Mouth]", "[Grinning Face with Sweat]", "[Face with Tears of Joy]", "[Thinking Face]", "[Face Screaming in Fear]"};
    private final Context appContext = MyApplication.getInstance().getApplicationContext();

    private FaceManager() {
    }

    /**
     * Stamps the group with its id before storing it. For an emoji group every face must be an
     * Emoji, since each is cast before being indexed. The method is synchronized on the class, so
     * concurrent registrations do not interleave writes to the LinkedHashMap.
     */
    public static synchronized void registerGroup(int groupId, FaceGroup faceGroup) {
        faceGroup.setIndex(groupId);
        getInstance().groupsById.put(Integer.valueOf(groupId), faceGroup);
        if (faceGroup.isEmojiGroup()) {
            Iterator it = faceGroup.getFaces().iterator();
            while (it.hasNext()) {
                ChatFace chatFace = (ChatFace) it.next();
                getInstance().emojiByKey.put(chatFace.getFaceKey(), (Emoji) chatFace);
            }
        }
    }

    private static FaceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The nested holder is initialized on first access to INSTANCE, so JVM class initialization
     * gives lazy, thread-safe creation without explicit locking.
     */
    private abstract static class SingletonHolder {
        private static final FaceManager INSTANCE = new FaceManager();
    }

    /**
     * Builds group groupId from asset images numbered firstFace to lastFace inclusive. For
     * assetName "lottie_default" and face 5 this gives asset "lottie_default/lottie_default_5.png"
     * and key "lottie_default_5". An empty range registers a group with no faces.
     */
    private void buildGroupFromAssets(int groupId, String assetName, int firstFace, int lastFace) {
        FaceGroup faceGroup = new FaceGroup();
        faceGroup.setSpanCount(8);
        faceGroup.setRowCount(3);
        // The group's tag always points at image number 2 of the asset folder, whatever range is
        // built; for "lottie_default" that is the first face loadLottieDefault creates.
        faceGroup.setTag("file:///android_asset/" + assetName + "/" + assetName + "_2.png");
        while (firstFace <= lastFace) {
            CustomFace customFace = new CustomFace();
            customFace.setAssetPath(assetName + "/" + assetName + "_" + firstFace + ".png");
            String faceKey = assetName + "_" + firstFace;
            customFace.setFaceKey(faceKey);
            // The name array is chosen by group id, not by asset name. With loadLottieDefault,
            // face 2 reads index 1, "[Partying Face]", and face 48 reads index 47, "[Heart
            // Broken]", so index 0 is never used there.
            customFace.setFaceName(groupId == 1 ? this.emojiNamesSet1[firstFace - 1] : this.emojiNamesSet2[firstFace - 1]);
            // Each face is 42 dp square, converted to pixels for the current screen density.
            customFace.setWidth(ScreenUtil.dip2px(42.0f));
            customFace.setHeight(ScreenUtil.dip2px(42.0f));
            faceGroup.addFace(faceKey, customFace);
            firstFace++;
        }
        // Registering only after the loop means registerGroup sees the full face list; an existing
        // group with the same id is replaced.
        registerGroup(groupId, faceGroup);
    }

    public static List getGroups() {
        // Returns a fresh copy, so callers can change the list without touching the registry; the
        // order follows ConcurrentHashMap iteration, not registration order.
        return new ArrayList(getInstance().groupsById.values());
    }

    public static void loadLottieDefault() {
        // Builds group 1 from faces 2 to 48 inclusive, which is 47 faces.
        getInstance().buildGroupFromAssets(1, "lottie_default", 2, 48);
    }

    // Loads a face image into the view, mirroring it when the face is auto-mirrored.
    private void loadFaceIcon(ChatFace chatFace, ImageView imageView, boolean asBitmap) {
        // A null view or a null face makes the call a no-op, and no request is started.
        if (imageView != null) {
            if (chatFace != null) {
                String faceUrl = "";
                // Emoji load their own icon and skip the group lookup below.
                if (chatFace instanceof Emoji) {
                    ((RequestBuilder) Glide.with(MyApplication.getInstance().getApplicationContext()).load(((Emoji) chatFace).getIcon()).disallowHardwareConfig()).apply(new RequestOptions().error(android.R.drawable.ic_menu_report_image)).listener(new RequestListener() {
                        // Returning false lets Glide still place the drawable into the view after
                        // the flag is set.
                        public boolean applyMirror(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            if (chatFace.isAutoMirrored()) {
                                drawable.setAutoMirrored(true);
                            }
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
                            // Returning false lets Glide show the error drawable set on the
                            // request.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return applyMirror((Drawable) resource, model, target, dataSource, isFirstResource);
                        }
                    }).into(imageView);
                    return;
                }
                // Other faces are resolved through their group by key. If the face has no group or
                // the key is not found, faceUrl stays the empty string and groupFace stays null.
                FaceGroup faceGroup = chatFace.getFaceGroup();
                ChatFace foundFace = null;
                if (faceGroup != null && (foundFace = faceGroup.findFace(chatFace.getFaceKey())) != null) {
                    faceUrl = foundFace.getFaceUrl();
                }
                // Copied into an effectively final local so the listeners below can capture it.
                ChatFace groupFace = foundFace;
                if (asBitmap) {
                    ((RequestBuilder) Glide.with(MyApplication.getInstance().getApplicationContext()).asBitmap().load(faceUrl).disallowHardwareConfig()).apply(new RequestOptions().error(android.R.drawable.ic_menu_report_image)).listener(new RequestListener() {
                        // When mirroring, the listener sets the bitmap itself and returns true,
                        // which tells Glide the resource is handled and must not be set again. The
                        // drawable created by setImageBitmap is then flagged as auto-mirrored.
                        public boolean applyMirror(Bitmap bitmap, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            if (groupFace.isAutoMirrored()) {
                                imageView.setImageBitmap(bitmap);
                                imageView.getDrawable().setAutoMirrored(true);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return applyMirror((Bitmap) resource, model, target, dataSource, isFirstResource);
                        }
                    }).into(imageView);
                } else {
                    ((RequestBuilder) Glide.with(MyApplication.getInstance().getApplicationContext()).load(faceUrl).disallowHardwareConfig()).apply(new RequestOptions().error(android.R.drawable.ic_menu_report_image)).listener(new RequestListener() {
                        // A null groupFace, left by a failed lookup, leaves the drawable
                        // unmirrored.
                        public boolean applyMirror(Drawable drawable, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            if (groupFace != null && groupFace.isAutoMirrored()) {
                                drawable.setAutoMirrored(true);
                            }
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return applyMirror((Drawable) resource, model, target, dataSource, isFirstResource);
                        }
                    }).into(imageView);
                }
            }
        }
    }

    public static void showFace(ChatFace chatFace, ImageView imageView) {
        // Always requests a bitmap load, so for non-Emoji faces mirroring is applied by setting
        // the bitmap directly on the view.
        getInstance().loadFaceIcon(chatFace, imageView, true);
    }
}
