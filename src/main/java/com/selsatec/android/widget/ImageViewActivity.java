/*
 * Full-screen viewer that works out where an image comes from, loads it, and keeps the result in
 * bitmap for subclasses. onInitData sets the title bar id and layout and wires the views. It then
 * either decodes a local path or uri at once, or starts a download and decodes the file when it
 * arrives. showImage alone stores the bitmap and either displays it or warns, so a null path, a
 * failed decode and a failed download all end in the same warning toast.
 */
package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.selsatec.chat.R;

import java.util.ArrayList;

import app.common.AsyncDownloader;
import app.common.BitmapLoader;
import app.common.ImageIntents;

/**
 * 全屏查看一张图片。来源见 {@link ImageIntents}：本地路径、uri，或先下载到保存目录再显示的 URL。
 * 底部按钮区默认隐藏；子类（预览后发送/上传）显示发送按钮，点击时由 compressAndSend 处理已载入的 bitmap。
 */
public class ImageViewActivity extends ActivityRoot {

    /** 图片来源类型：ImageIntents.DATA_TYPE_PATH / DATA_TYPE_URI / DATA_TYPE_URL */
    protected int imageDataType;
    /** 本地路径、uri 或 URL */
    protected String imagePath;
    /** intent 的第一、二个附加字符串：发送界面的接收方和聊天类型（查看 URL 时第一个为保存目录） */
    protected String toUserId;
    protected String chatType;
    /** 载入的图片，未载入或载入失败时为 null */
    protected Bitmap bitmap;
    /** “原图”选项 */
    protected CompoundButton originalOption;
    private ImageView imageView;
    private ViewGroup buttonLayout;
    private Button sendButton;

    @Override
    protected void initDataFromIntent() {
        ArrayList<Object> args = ImageIntents.parseImageIntent(getIntent());
        // Each field is read from a fixed position in the list that parseImageIntent returns, so
        // these indexes must stay in step with that method.
        imageDataType = (Integer) args.get(0);
        imagePath = (String) args.get(1);
        toUserId = (String) args.get(4);
        chatType = (String) args.get(5);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.widget_image_view_titleBar;
        setContentView(R.layout.widget_image_view);
        // Views are bound before any image is loaded because showImage writes to imageView.
        onSetupViews(savedInstanceState);
        if (imageDataType == ImageIntents.DATA_TYPE_URL) {
            download();
        } else {
            // Local sources are decoded right here on this thread, and any type other than URI is
            // treated as a file path. A null path skips decoding and goes straight to the warning.
            showImage(imageDataType == ImageIntents.DATA_TYPE_URI
                    ? (imagePath == null ? null : BitmapLoader.loadBitmap(this, Uri.parse(imagePath)))
                    : (imagePath == null ? null : BitmapFactory.decodeFile(imagePath)));
        }
    }

    /** 取界面上的各控件；子类覆盖时先调用本方法 */
    protected void onSetupViews(Bundle savedInstanceState) {
        imageView = findViewById(R.id.widget_image_view_image);
        buttonLayout = findViewById(R.id.widget_image_view_buttonLayout);
        sendButton = findViewById(R.id.widget_image_view_sendBtn);
        originalOption = findViewById(R.id.widget_image_view_original);
        // The listener is attached for every instance, but compressAndSend is empty here, so a tap
        // does nothing unless a subclass overrides it.
        sendButton.setOnClickListener(v -> compressAndSend());
    }

    /** 发送按钮的处理（仅子类显示该按钮） */
    protected void compressAndSend() {
    }

    /** 下载到保存目录（未给出时用缓存目录），完成后显示；已下载过的直接用本地文件 */
    private void download() {
        String saveDir = toUserId != null ? toUserId : getCacheDir().getAbsolutePath();
        WidgetUtils.showToast(this, getString(R.string.chat_sendpic_image_view_imageloading), WidgetUtils.ToastType.INFO);
        new AsyncDownloader.DownloadTask(this, imagePath, saveDir) {
            @Override
            protected void onDownloadDone(String savedPath) {
                // A downloaded file that fails to decode gives null and ends in the same warning
                // as a failed download.
                showImage(BitmapFactory.decodeFile(savedPath));
            }

            @Override
            protected void onDownloadFailed(Exception e) {
                showImage(null);
            }
        }.execute();
    }

    private void showImage(Bitmap loaded) {
        // bitmap is replaced even with null, so after a failure a subclass's compressAndSend sees
        // null and must check for it.
        bitmap = loaded;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            WidgetUtils.showToast(this, getString(R.string.chat_sendpic_image_view_image_not_valid), WidgetUtils.ToastType.WARN);
        }
    }

    public ViewGroup getButtonLayout() {
        return buttonLayout;
    }

    public Button getSendButton() {
        return sendButton;
    }
}
