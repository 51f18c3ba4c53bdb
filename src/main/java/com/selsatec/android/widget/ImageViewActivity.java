package com.selsatec.android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.selsatec.chat.R;

import java.io.InputStream;

/**
 * 全屏查看一张本地图片（路径或 uri），底部按钮区默认隐藏；子类显示发送按钮，
 * 点击时由 compressAndSend 处理已载入的 bitmap。
 */
public abstract class ImageViewActivity extends ActivityRoot {

    private static final String TAG = "ImageViewActivity";
    /** 图片来源类型：0 为本地路径，1 为 uri */
    public static final String EXTRA_IMAGE_DATA_TYPE = "imageDataType";
    public static final String EXTRA_IMAGE_PATH = "imagePath";
    public static final String EXTRA_TO_USER_ID = "toUserId";
    public static final String EXTRA_CHAT_TYPE = "chatType";

    protected int imageDataType;
    protected String imagePath;
    protected String toUserId;
    protected String chatType;
    /** 载入的图片，载入失败时为 null */
    protected Bitmap bitmap;
    /** “原图”选项 */
    protected CompoundButton originalOption;
    private ImageView imageView;
    private ViewGroup buttonLayout;
    private Button sendButton;

    /** 发送按钮的处理 */
    protected abstract void compressAndSend();

    @Override
    protected void initDataFromIntent() {
        imageDataType = getIntent().getIntExtra(EXTRA_IMAGE_DATA_TYPE, 0);
        imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        toUserId = getIntent().getStringExtra(EXTRA_TO_USER_ID);
        chatType = getIntent().getStringExtra(EXTRA_CHAT_TYPE);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.widget_image_view_titleBar;
        setContentView(R.layout.widget_image_view);
        onSetupViews(savedInstanceState);
        bitmap = loadBitmap();
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            WidgetUtils.showToast(this, getString(R.string.chat_sendpic_image_view_image_not_valid), WidgetUtils.ToastType.WARN);
        }
    }

    /** 取界面上的各控件；子类覆盖时先调用本方法 */
    protected void onSetupViews(Bundle savedInstanceState) {
        imageView = findViewById(R.id.widget_image_view_image);
        buttonLayout = findViewById(R.id.widget_image_view_buttonLayout);
        sendButton = findViewById(R.id.widget_image_view_sendBtn);
        originalOption = findViewById(R.id.widget_image_view_original);
        sendButton.setOnClickListener(v -> compressAndSend());
    }

    private Bitmap loadBitmap() {
        if (imagePath == null) {
            return null;
        }
        try {
            if (imageDataType == 1) {
                try (InputStream in = getContentResolver().openInputStream(Uri.parse(imagePath))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            return BitmapFactory.decodeFile(imagePath);
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "图片载入失败: " + imagePath, e);
            return null;
        }
    }

    public ViewGroup getButtonLayout() {
        return buttonLayout;
    }

    public Button getSendButton() {
        return sendButton;
    }
}
