/*
 * Shows a swipeable full-screen pager of images and saves the visible one to the gallery. The
 * images come from one of two modes: chat messages or plain source strings. The two static
 * factories pack an ArrayList extra, and initDataFromIntent reads it back, choosing source mode
 * whenever the source-list extra is present. onInitData builds the views and the adapter and needs
 * currentIndex and the chosen list to be set first. The pager listener keeps currentIndex on the
 * visible page, so the title and saveCurrentImage act on the page the user sees. Both the adapter
 * and the save path use the same shared fields (useImageSources, messages or imageSources,
 * currentIndex), so they load and save the same image for a given position.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.im.dto.MsgType;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import chat.sendmedia.LocalImagePathHelper;

import app.common.AppUtils;

import app.qrcode.StatusBarUtils;

public class ImageViewPagerActivity extends DataLoadableActivity {
    private static final String TAG = "ImageViewPagerActivity";
    private static final String EXTRA_MESSAGES = "extra_messages";
    private static final String EXTRA_CURRENT_INDEX = "extra_current_index";
    private static final String EXTRA_CHAT_TYPE = "extra_chat_type";
    private static final String EXTRA_TO_ID = "extra_to_id";
    /**
     * If this extra is present, the activity runs in source mode, and any messages extra is then
     * ignored.
     */
    private static final String EXTRA_IMAGE_SOURCES = "extra_image_sources";
    private ViewPager viewPager;
    private TextView titleText;
    private Button saveButton;
    /**
     * Filled only when source mode is off; each element is shown as one page at the same position.
     */
    private List<Message> messages;
    private List<String> imageSources;  // 图片来源列表（URL、路径或资源ID）
    private boolean useImageSources = false;  // 是否使用图片来源模式
    /**
     * Zero-based index of the visible page. initDataFromIntent resets it to 0 when out of range,
     * and the page listener updates it on every swipe.
     */
    private int currentIndex;
    private int chatType;
    private String toId;
    private ImagePagerAdapter adapter;
    
    /**
     * 创建用于显示消息图片的Intent
     */
    public static Intent createIntentForMessages(Context context, List<Message> messages, 
                                                int currentIndex, int chatType, String toId) {
        Intent intent = new Intent(context, ImageViewPagerActivity.class);
        // The list is copied into an ArrayList so it goes in through the Serializable overload.
        // initDataFromIntent accepts the extra only if it reads back as an ArrayList.
        intent.putExtra(EXTRA_MESSAGES, new ArrayList<>(messages));
        intent.putExtra(EXTRA_CURRENT_INDEX, currentIndex);
        intent.putExtra(EXTRA_CHAT_TYPE, chatType);
        intent.putExtra(EXTRA_TO_ID, toId);
        return intent;
    }
    
    /**
     * 创建用于显示图片来源（URL、路径或资源ID）的Intent
     * @param imageSources 图片来源列表，支持URL（http/https）、本地路径或资源（res:drawable名称）
     */
    public static Intent createIntentForImageSources(Context context, List<String> imageSources, int currentIndex) {
        Intent intent = new Intent(context, ImageViewPagerActivity.class);
        // No chat type or target id is set here, so initDataFromIntent falls back to -1 and null
        // for those.
        intent.putExtra(EXTRA_IMAGE_SOURCES, new ArrayList<>(imageSources));
        intent.putExtra(EXTRA_CURRENT_INDEX, currentIndex);
        return intent;
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onSaveClicked(View v) {
        saveCurrentImage();
    }

    /** 将大图位图写入本地缓存路径，失败仅打日志。 */
    private void saveBitmapToFile(File file, Bitmap bitmap) {
        // A null or recycled bitmap is skipped silently, so nothing is written.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // A failed mkdirs is only logged; the FileOutputStream below then fails with an
            // IOException, which is logged in turn.
            if (!parent.mkdirs()) {
                Log.w(TAG, "【保存图片】创建缓存目录失败: " + parent.getAbsolutePath());
            }
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // The bitmap is always re-encoded as JPEG at quality 100, whatever the source format
            // was; try-with-resources closes the stream in every case.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                Log.w(TAG, "【保存图片】写入本地缓存 compress 失败: " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.w(TAG, "【保存图片】写入本地缓存失败: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Returns true only if the canonical path of the file lies strictly below the canonical path
     * of dir. Canonicalising first resolves ".." segments. For example, dir "/d/large/" with the
     * name "../x.jpg" resolves to "/d/x.jpg" and is rejected. The separator is appended so that
     * "/d/large2/x" cannot pass as being inside "/d/large". An IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, File file) {
        try {
            String base = new File(dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks only for the drawable type in the app's own package. It returns 0 both for an empty
     * name and for a name that is not found, and callers treat 0 as a failure.
     */
    private int getResourceId(String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            return 0;
        }
        return getResources().getIdentifier(resourceName, "drawable", getPackageName());
    }

    /**
     * Entry point of the save button. In message mode it resolves the file name from the message,
     * saves from the large-image cache if the file exists, and otherwise downloads the full-size
     * bitmap.
     */
    private void saveCurrentImage() {
        // 如果使用图片来源模式，调用相应的保存方法
        if (useImageSources) {
            saveImageFromSources();
            return;
        }
        
        // Relies on currentIndex being a valid index, which initDataFromIntent and the page
        // listener keep true.
        Message message = messages.get(currentIndex);
        // 仅处理图片消息（msgType 为 1）
        if (message.getMsgType() != MsgType.TYPE_IMAGE) {
            return;
        }

        // 获取图片文件名
        String imageName = message.getText();
        if (imageName != null && imageName.contains("photoWidth")) {
            ImageMeta imageMeta = ImageMeta.fromJSON(imageName);
            if (imageMeta != null) {
                imageName = imageMeta.getPhotoName();
            }
        }

        if (imageName != null) {
            // 加载图片并保存到相册
            String largePicFile = LocalImagePathHelper.getLargePicDir();

            // The name is appended to the directory string with no separator added. If the
            // directory lacked a trailing separator, "/d/large" + "x.jpg" would give
            // "/d/largex.jpg", which isInsideDir rejects.
            File filePath = new File(largePicFile + imageName);
            if (!isInsideDir(largePicFile, filePath)) {
                Log.w(TAG, "【保存图片】文件名无效，rawText=" + message.getText()
                        + ", fp=" + message.getFingerPrintOfProtocal());
                WidgetUtils.showToast(this, getString(R.string.image_load_failed));
                return;
            }

            if (filePath.exists()) {
                // 文件存在，直接保存
                Bitmap bitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath());
                if (bitmap != null) {
                    boolean saveSuccess = AppUtils.saveBitmap(this, bitmap);
                    if (saveSuccess) {
                        WidgetUtils.showToast(this, getString(R.string.image_save_to_gallery_ok));
                        bitmap.recycle();
                    } else {
                        WidgetUtils.showToast(this, getString(R.string.image_save_failed));
                    }
                } else {
                    // 【日志】用于供查
                    Log.w(TAG, "【保存图片】decodeFile 返回 null，路径存在但无法解码: absPath=" + filePath.getAbsolutePath()
                            + ", len=" + filePath.length() + ", fp=" + message.getFingerPrintOfProtocal()
                            + ", rawText=" + message.getText() + ", resolvedName=" + imageName);
                    WidgetUtils.showToast(this, getString(R.string.image_load_failed));
                }
            } else {
                // 文件不存在，从服务器加载
                String networkPic = LocalImagePathHelper.getPicDownloadUrl(this, imageName, false);
                Log.d(TAG, "【保存图片】本地无缓存，从网络拉取后保存: absPath=" + filePath.getAbsolutePath()
                        + ", url=" + networkPic);

                final Bitmap[] loadedBitmap = new Bitmap[1];
                // The request is bound to this activity's lifecycle. The listener only handles
                // failure; both callbacks return false, so the target still receives its normal
                // callbacks.
                Glide.with(this)
                    .asBitmap()
                    .load(networkPic)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target,
                                boolean isFirstResource) {
                            // No toast is shown once the activity is finishing.
                            if (isFinishing()) {
                                return false;
                            }
                            Log.w(TAG, "【保存图片】网络加载失败: model=" + model, e);
                            WidgetUtils.showToast(ImageViewPagerActivity.this,
                                    getString(R.string.image_load_failed));
                            return false;
                        }
                    })
                    .into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            loadedBitmap[0] = resource;
                            if (isFinishing()) {
                                // After the activity starts finishing, the downloaded bitmap is
                                // neither cached nor saved.
                                return;
                            }
                            try {
                                // 保存到本地路径
                                saveBitmapToFile(filePath, resource);
                                // 保存到相册
                                boolean ok = AppUtils.saveBitmap(ImageViewPagerActivity.this, resource);
                                String msg = ok
                                        ? getString(R.string.image_save_to_gallery_ok)
                                        : getString(R.string.image_save_failed);
                                WidgetUtils.showToast(ImageViewPagerActivity.this, msg);
                            } catch (Throwable t) {
                                // Any failure while caching or saving is only logged, and no toast
                                // follows.
                                Log.e(TAG, "【保存图片】保存过程异常", t);
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // Glide has reclaimed the bitmap, so the held reference is dropped.
                            loadedBitmap[0] = null;
                        }
                    });
            }
        } else {
            // 【日志】用于供查
            Log.w(TAG, "【保存图片】解析后文件名为 null，rawText=" + message.getText()
                    + ", fp=" + message.getFingerPrintOfProtocal());
        }
    }
    
    /**
     * 从图片来源保存图片（支持URL、本地路径、资源ID）
     */
    private void saveImageFromSources() {
        // In source mode the index is checked again here rather than assumed valid; out-of-range
        // or empty entries do nothing.
        if (imageSources == null || currentIndex < 0 || currentIndex >= imageSources.size()) {
            return;
        }
        
        String imageSource = imageSources.get(currentIndex);
        if (TextUtils.isEmpty(imageSource)) {
            return;
        }
        
        // 判断图片来源类型
        if (imageSource.startsWith("res:")) {
            // 本地资源ID
            String resourceName = imageSource.substring("res:".length());
            int resourceId = getResourceId(resourceName);
            if (resourceId == 0) {
                WidgetUtils.showToast(this, getString(R.string.image_load_failed));
                return;
            }
            // decodeResource returns null when the resource cannot be decoded into a bitmap, and
            // that shows the save-failed toast.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
            if (bitmap != null) {
                boolean saveSuccess = AppUtils.saveBitmap(this, bitmap);
                if (saveSuccess) {
                    WidgetUtils.showToast(this, getString(R.string.image_save_to_gallery_ok));
                } else {
                    WidgetUtils.showToast(this, getString(R.string.image_save_failed));
                }
            } else {
                WidgetUtils.showToast(this, getString(R.string.image_save_failed));
            }
        } else if (imageSource.startsWith("http://") || imageSource.startsWith("https://")) {
            // 网络URL
            Glide.with(this)
                .asBitmap()
                .load(imageSource)
                .into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Skips saving if the activity is already finishing when the download
                        // completes.
                        if (isFinishing()) {
                            return;
                        }
                        boolean saveSuccess = AppUtils.saveBitmap(ImageViewPagerActivity.this, resource);
                        String message = saveSuccess ? getString(R.string.image_save_to_gallery_ok)
                                                     : getString(R.string.image_save_failed);
                        WidgetUtils.showToast(ImageViewPagerActivity.this, message);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // no-op
                    }
                });
        } else {
            // 本地文件路径
            File file = new File(imageSource);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    boolean saveSuccess = AppUtils.saveBitmap(this, bitmap);
                    if (saveSuccess) {
                        WidgetUtils.showToast(this, getString(R.string.image_save_to_gallery_ok));
                    } else {
                        WidgetUtils.showToast(this, getString(R.string.image_save_failed));
                    }
                } else {
                    WidgetUtils.showToast(this, getString(R.string.image_save_failed));
                }
            } else {
                WidgetUtils.showToast(this, getString(R.string.image_load_failed));
            }
        }
    }

    private void updatePageIndicator() {
        // If the layout lacks the title view, the indicator is skipped.
        if (titleText == null) {
            return;
        }
        
        if (useImageSources && imageSources != null) {
            // The title shows a one-based position; for example, currentIndex 2 of 10 images reads
            // "3 / 10".
            titleText.setText((currentIndex + 1) + " / " + imageSources.size());
        } else if (messages != null) {
            titleText.setText((currentIndex + 1) + " / " + messages.size());
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // 初始化视图
        setContentView(R.layout.common_image_view_pager_layout);
        viewPager = findViewById(R.id.viewPager);
        titleText = findViewById(R.id.tvTitle);
        saveButton = findViewById(R.id.common_image_view_saveToGaleryBtn);
        Button btnClose = findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(this::onCloseClicked);
        }
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            StatusBarUtils.adjustToolbar(this, toolbar, 0f);
        }

        // 设置适配器
        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // The starting page is selected once the adapter exists, so the index refers to a page it
        // can supply.
        viewPager.setCurrentItem(currentIndex);
        // Called directly because the page listener is added only below, so this first selection
        // is not reported to it.
        updatePageIndicator();

        // 设置页面切换监听器
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeping currentIndex in step with the pager is what makes the save button act on
                // the visible page.
                currentIndex = position;
                updatePageIndicator();
            }
        });

        // 设置保存按钮点击事件
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    @Override
    protected DataFromServer requestData(String... strings) {
        // Nothing is fetched; all content comes from the intent extras.
        return null;
    }

    @Override
    protected void onDataLoaded(Object result) {
        // 不需要使用
    }

    @Override
    protected void initDataFromIntent() {
        // Reads the extras written by the two factories and decides the mode.
        Intent intent = getIntent();
        
        // 检查是否使用图片来源模式
        Serializable imageSourcesSerializable = intent.getSerializableExtra(EXTRA_IMAGE_SOURCES);
        // A missing extra is null and fails the instanceof test, so source mode stays off. Element
        // types are not checked by the cast.
        if (imageSourcesSerializable instanceof ArrayList) {
            imageSources = (ArrayList<String>) imageSourcesSerializable;
            useImageSources = true;
        }
        
        // 如果没有使用图片来源模式，尝试加载消息列表
        Serializable messagesSerializable = intent.getSerializableExtra(EXTRA_MESSAGES);
        // Messages are considered only when source mode was not chosen, so if both extras are
        // given the sources win.
        if (!useImageSources && messagesSerializable instanceof ArrayList) {
            messages = (ArrayList<Message>) messagesSerializable;
        }
        
        // Missing extras default to index 0, chat type -1 and a null target id.
        currentIndex = intent.getIntExtra(EXTRA_CURRENT_INDEX, 0);
        chatType = intent.getIntExtra(EXTRA_CHAT_TYPE, -1);
        toId = intent.getStringExtra(EXTRA_TO_ID);
        
        // 验证数据
        if (useImageSources) {
            if (imageSources == null || imageSources.isEmpty()) {
                Log.e(TAG, "图片列表为空，无法显示");
                // With nothing to show, the activity finishes after logging.
                finish();
                return;
            }
            
            if (currentIndex < 0 || currentIndex >= imageSources.size()) {
                // An out-of-range index is reset to the first page rather than clamped to the
                // last; for example, index 7 with 5 images becomes 0.
                currentIndex = 0;
            }
        } else {
            if (messages == null || messages.isEmpty()) {
                Log.e(TAG, "消息列表为空，无法显示");
                finish();
                return;
            }
            
            // The same reset applies in message mode.
            if (currentIndex < 0 || currentIndex >= messages.size()) {
                currentIndex = 0;
            }
        }
    }

    /**
     * Builds one page per position from the shared list chosen by useImageSources. A page is
     * created on demand and removed in destroyItem.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        
        @Override
        public int getCount() {
            if (useImageSources) {
                // A null list gives a count of 0, so the pager shows no pages.
                return imageSources != null ? imageSources.size() : 0;
            } else {
                return messages != null ? messages.size() : 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, then added to the container explicitly below, as
            // PagerAdapter expects.
            View itemView = getLayoutInflater().inflate(R.layout.common_image_view_pager_item, container, false);
            ImageView imageView = itemView.findViewById(R.id.imageView);
            ProgressBar progressBar = itemView.findViewById(R.id.progressBar);
            TextView hintText = itemView.findViewById(R.id.hintText);

            if (useImageSources) {
                // 从图片来源加载
                String imageSource = imageSources.get(position);
                loadThumbnail(imageSource, imageView, progressBar, hintText);
            } else {
                // 从消息加载
                Message message = messages.get(position);
                // Pages for non-image messages are left with the item layout's default content.
                if (message.getMsgType() == MsgType.TYPE_IMAGE) {
                    // 显示大图
                    loadLargeImage(message, imageView, progressBar, hintText);
                }
            }

            // 设置点击事件
            if (imageView instanceof TouchableImageView) {
                ((TouchableImageView) imageView).setOnSingleTapListener(() -> finish());
            } else {
                imageView.setOnClickListener(this::onCloseClicked);
            }

            container.addView(itemView);
            return itemView;
        }

        /**
         * Same effect as the activity's close handler, kept in the adapter for the page's image.
         */
        private void onCloseClicked(View v) {
            finish();
        }

        /**
         * Resolves the file name the same way as saveCurrentImage. It shows the cached file if it
         * exists, and otherwise loads the download URL straight into the view without writing the
         * cache.
         */
        private void loadLargeImage(Message message, ImageView imageView, ProgressBar progressBar, TextView hintText) {
            String imageName = message.getText();
            if (imageName != null && imageName.contains("photoWidth")) {
                ImageMeta imageMeta = ImageMeta.fromJSON(imageName);
                if (imageMeta != null) {
                    imageName = imageMeta.getPhotoName();
                    int photoWidth = imageMeta.getPhotoWidth();
                    int photoHeight = imageMeta.getPhotoHeight();
                }
            }

            // An unresolvable name shows the invalid-image hint and hides the progress bar.
            if (imageName == null) {
                // 【日志】用于供查
                Log.w(TAG, "【大图查看】文件名为 null，message.text=" + message.getText()
                        + ", fp=" + message.getFingerPrintOfProtocal());
                hintText.setText(getString(R.string.chat_sendpic_image_view_image_not_valid));
                progressBar.setVisibility(View.GONE);
                return;
            }

            String largePicFile = LocalImagePathHelper.getLargePicDir();

            File filePath = new File(largePicFile + imageName);
            // The same containment check as the save path, so a name outside the large-image
            // directory is treated as invalid here too.
            if (!isInsideDir(largePicFile, filePath)) {
                Log.w(TAG, "【大图查看】文件名无效，message.text=" + message.getText()
                        + ", fp=" + message.getFingerPrintOfProtocal());
                hintText.setText(getString(R.string.chat_sendpic_image_view_image_not_valid));
                progressBar.setVisibility(View.GONE);
                return;
            }
            // A local hit needs no progress indicator, so both the progress bar and the hint are
            // hidden before loading.
            if (filePath.exists()) {
                // 本地图片
                progressBar.setVisibility(View.GONE);
                hintText.setVisibility(View.GONE);
                Glide.with(ImageViewPagerActivity.this)
                        .load(filePath)
                        .into(imageView);
            } else {
                // 【日志】用于供查
                String networkPic = LocalImagePathHelper.getPicDownloadUrl(ImageViewPagerActivity.this, imageName, false);
                Log.w(TAG, "【大图查看】本地无文件，Glide 从网络加载: absPath=" + filePath.getAbsolutePath()
                        + ", fileName=" + imageName + ", fp=" + message.getFingerPrintOfProtocal()
                        + ", rawText=" + message.getText() + ", url=" + networkPic);
                // 网络图片
                progressBar.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(getString(R.string.chat_sendpic_image_view_imageloading));

                Glide.with(ImageViewPagerActivity.this)
                        .load(networkPic)
                        .listener(new RequestListener<android.graphics.drawable.Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                    Target<android.graphics.drawable.Drawable> target,
                                    boolean isFirstResource) {
                                // Glide can report a failure with no exception object, so both
                                // cases are logged.
                                if (e != null) {
                                    Log.w(TAG, "【大图查看】Glide 加载失败: model=" + model
                                            + ", fp=" + message.getFingerPrintOfProtocal(), e);
                                } else {
                                    Log.w(TAG, "【大图查看】Glide 加载失败(无异常对象): model=" + model
                                            + ", fp=" + message.getFingerPrintOfProtocal());
                                }
                                progressBar.setVisibility(View.GONE);
                                hintText.setText(getString(R.string.chat_sendpic_image_view_image_not_valid));
                                // Returning false lets Glide still pass the failure on to the
                                // ImageView target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(android.graphics.drawable.Drawable resource,
                                    Object model, Target<android.graphics.drawable.Drawable> target,
                                    DataSource dataSource, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                hintText.setVisibility(View.GONE);
                                // Returning false is what lets Glide go on to set the drawable
                                // into imageView; returning true would leave the page empty.
                                return false;
                            }
                        })
                        .into(imageView);
            }
        }

        /**
         * Loads the full source image scaled with fitCenter, using the same prefix rules as
         * saveImageFromSources.
         */
        private void loadThumbnail(String imageSource, ImageView imageView, ProgressBar progressBar, TextView hintText) {
            if (TextUtils.isEmpty(imageSource)) {
                hintText.setText(getString(R.string.chat_sendpic_image_view_image_not_valid));
                progressBar.setVisibility(View.GONE);
                return;
            }

            // 先隐藏进度条和提示文字
            progressBar.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);

            // 根据图片来源类型加载
            if (imageSource.startsWith("res:")) {
                // 本地资源ID
                String resourceName = imageSource.substring("res:".length());
                int resourceId = getResourceId(resourceName);
                // A drawable name that is not found shows the invalid-image hint instead.
                if (resourceId != 0) {
                    Glide.with(ImageViewPagerActivity.this)
                            .load(resourceId)
                            .fitCenter()
                            .into(imageView);
                } else {
                    hintText.setVisibility(View.VISIBLE);
                    hintText.setText(getString(R.string.chat_sendpic_image_view_image_not_valid));
                }
            } else if (imageSource.startsWith("http://") || imageSource.startsWith("https://")) {
                // 网络URL
                progressBar.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(getString(R.string.chat_sendpic_image_view_imageloading));

                Glide.with(ImageViewPagerActivity.this)
                        .load(imageSource)
                        .fitCenter()
                        .listener(new RequestListener<android.graphics.drawable.Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                    Target<android.graphics.drawable.Drawable> target,
                                    boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                hintText.setText(getString(R.string.chat_sendpic_image_view_image_not_valid));
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(android.graphics.drawable.Drawable resource,
                                    Object model, Target<android.graphics.drawable.Drawable> target,
                                    DataSource dataSource, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                hintText.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(imageView);
            } else {
                // 本地文件路径
                File file = new File(imageSource);
                // A missing local file gets the invalid-image hint; nothing is loaded.
                if (file.exists()) {
                    Glide.with(ImageViewPagerActivity.this)
                            .load(file)
                            .fitCenter()
                            .into(imageView);
                } else {
                    hintText.setVisibility(View.VISIBLE);
                    hintText.setText(getString(R.string.chat_sendpic_image_view_image_not_valid));
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as this position's key.
            container.removeView((View) object);
        }
    }
}
