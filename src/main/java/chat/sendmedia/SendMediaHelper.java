/*
 * Picks photos and videos for one chat session and sends them. openCamera and openGallery launch
 * the system camera and gallery with request codes 1001 and 1002, and the host activity must
 * forward its onActivityResult here for either to have any effect. A camera shot goes to the
 * preview-and-send screen. Gallery picks are checked by handlePickedMedia: each image is copied to
 * an indexed temp file, compressed and sent directly when the compress observer fires, while a
 * single video is copied, checked for size and duration and handed to ShortVideoSender. The nested
 * SendPicChoiceDialog is a bottom sheet with take-photo, pick and cancel buttons.
 */
package chat.sendmedia;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import app.common.AndroidVersion;
import app.common.AppUtils;
import app.common.BitmapLoader;
import app.common.FileOpener;
import app.common.PhotoPicker;
import app.common.UriFileUtils;
import app.common.UriResolver;
import app.shortvideo.ShortVideoSender;

import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ImageMeta;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.utils.ActivityIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.util.AudioFiles;
import app.util.StringUtils;

/**
 * 负责聊天界面底部工具栏中发送图片、视频的逻辑
 */
public class SendMediaHelper
{
    /**
     * The tag carries the version suffix, so log lines from different Android versions can be told
     * apart.
     */
    private static final String logTag = SendMediaHelper.class.getSimpleName()+ AndroidVersion.getVersionSuffix();

    /** 所属的Activity */
    private Activity activity;

    /** 所属的视图 */
    private View anchorView;

    /**
     * Session and peer ids are handed unchanged to the preview intent, the direct image send and
     * the video sender, so every outgoing item targets the conversation given at construction.
     */
    private String sessionId;
    private String peerId;

    /**
     * 底部弹出的发送图片的提示框：选择操作
     */
    private SendPicChoiceDialog choiceDialog = null;

    /** 拍照图片的临时存储路径（首次使用时获取） */
    private String tempPicPath = null;


    public SendMediaHelper(Activity activity, View anchorView, String sessionId, String peerId)
    {
        this.activity = activity;
        this.anchorView = anchorView;
        this.sessionId = sessionId;
        this.peerId = peerId;

        initData();
        initLayout();
    }

    /**
     * 获取本地用户的发送图片临时存储路径.
     *
     * @return 本地用户的发送图片临时存储路径
     */
    public static String getTempPicPath()
    {
        // Stays null if the directory lookup throws, so callers must treat null as "storage
        // unavailable".
        String tempPicPath = null;

        try
        {
            // The directory is created on demand. The file name is fixed, so every call yields the
            // same path and each new photo overwrites the previous one.
            String path = LocalImagePathHelper.getTempFileDir();

            File file = new File(path);
            if (!file.exists())
            {
                file.mkdirs();
            }

            // 拍照后的图片存放于此路径，再交给预览发送界面使用
            tempPicPath = file.getAbsolutePath() + "/" + "local_sendpic_temp.jpg";
        }
        catch(Exception e)
        {
            Log.e(logTag, "【SendPic】读取本地用户的发送图片临时存储路径时出错了，"+e.getMessage(), e);
        }

        Log.d(logTag, "【SendPic】正在获取本地用户的发送图片临时存储路径：" + tempPicPath);

        return tempPicPath;
    }

    /**
     * 获取临时文件路径，支持批量发送时产生多个临时文件
     *
     * @param index 文件索引，用于批量发送时区分不同文件
     * @return 临时文件路径，如果创建失败则返回null
     */
    private String getIndexedTempPath(int index)
    {
        // Same directory as the camera temp file, but the index is added to the name. In a batch,
        // image 0 goes to local_sendpic_temp_0.jpg and image 1 to local_sendpic_temp_1.jpg, so
        // images in one pick do not overwrite each other.
        String path = null;
        try
        {
            String tempDirPath = LocalImagePathHelper.getTempFileDir();
            File tempDir = new File(tempDirPath);
            if (!tempDir.exists())
            {
                tempDir.mkdirs();
            }
            path = tempDir.getAbsolutePath() + "/local_sendpic_temp_" + index + ".jpg";
        }
        catch (Exception e)
        {
            Log.e(logTag, "【SendPic】创建临时文件路径时出错: " + e.getMessage(), e);
        }
        return path;
    }

    /**
     * 获取拍照用临时图片文件的 Uri.
     *
     * @return 临时图片文件的 Uri，路径不可用时返回 null
     */
    private Uri getTempPicUri()
    {
        /*
         * 相机拍摄好后将图片写入此Uri对应的文件，所以这里仅需要一个外部程序能写入的地方即可
         */
        String tempPicPath = getPicPath();
        // A null path means storage could not be prepared. Returning null lets onActivityResult
        // show the storage error instead of building a Uri from nothing.
        if (tempPicPath != null)
        {
            // The file is wrapped as a Uri so the external camera app can write to it. The camera
            // needs only a writable location, not existing content.
            return FileOpener.getFileUri(activity, new File(tempPicPath));
        }
        return null;
    }

    /**
     * 【直接发送版本】支持批量发送时的索引路径
     */
    private void processPicture(Uri selectedImage, String targetPath)
    {
        // Any failure in copy, load or compression ends with a warning toast for this image only.
        // Batch callers go on to the next image.
        try
        {
            Log.d(logTag, "【SendPic】开始处理图片文件（直接发送）: " + selectedImage);

            File targetFile = new File(targetPath);
            // 复制文件到指定路径
            boolean copied;
            // From Android Q on, the Uri's content is streamed straight into the target file.
            // Older versions first resolve the Uri to a real file path and copy file to file.
            if (AndroidVersion.isAndroidQ())
            {
                copied = UriFileUtils.copyUriToFile(selectedImage, targetFile);
            }
            else
            {
                File sourceFile = UriResolver.resolveFile(activity, selectedImage);
                copied = AudioFiles.copyFile(sourceFile, targetFile);
            }
            // When the copy fails the image is skipped before any bitmap is loaded, so no memory
            // is spent on it.
            if (!copied)
            {
                Log.e(logTag, "【SendPic】图片复制失败");
                WidgetUtils.showToast(
                        activity,
                        activity.getString(R.string.chat_sendpic_image_sdcar_error) + "[copy failed!]",
                        WidgetUtils.ToastType.WARN);
                return;
            }
            Log.d(logTag, "【SendPic】图片复制成功: " + targetFile.getAbsolutePath());

            // 验证图片有效性并获取尺寸信息
            Bitmap sourceBitmap;
            try
            {
                // 先加载源图片获取尺寸信息
                sourceBitmap = BitmapLoader.loadBitmap(activity, selectedImage);
                if (sourceBitmap == null)
                {
                    Log.e(logTag, "【SendPic】无法加载图片为 Bitmap");
                    WidgetUtils.showToast(activity, "图片加载失败", WidgetUtils.ToastType.WARN);
                    return;
                }
            }
            catch (OutOfMemoryError oom)
            {
                Log.e(logTag, "【SendPic】加载图片时内存溢出", oom);
                WidgetUtils.showToast(activity, "图片过大，无法处理", WidgetUtils.ToastType.WARN);
                return;
            }


            // 执行压缩和重命名
            Observer compressObserver = (o, arg) -> onCompressDone(sourceBitmap, o, arg);

            // The compressor receives the temp path and the decoded bitmap. The observer gets the
            // final file name, or null on failure. A false return means it never ran, so the
            // bitmap is recycled here.
            boolean success = PreviewAndSendActivity.compressAndRename(
                    activity,
                    0,
                    targetPath,
                    sourceBitmap,
                    75, // 压缩质量
                    compressObserver
            );

            if (!success)
            {
                Log.e(logTag, "【SendPic】图片压缩重命名失败");
                WidgetUtils.showToast(activity, "图片处理失败", WidgetUtils.ToastType.WARN);
                // Ownership of the bitmap: it is recycled here when compression does not start,
                // and otherwise in onCompressDone.
                if (!sourceBitmap.isRecycled()) sourceBitmap.recycle();
            }
        }
        catch (Exception e)
        {
            Log.e(logTag, "【SendPic】处理图片文件时出错", e);
            WidgetUtils.showToast(activity, "图片处理失败: " + e.getMessage(), WidgetUtils.ToastType.WARN);
        }
    }

    /**
     * 处理单个或者多个文件
     * @param data
     */
    private void handlePickedMedia(Intent data)
    {
        // A successful result can still arrive without data. Nothing is sent then.
        if (data == null)
        {
            Log.w(logTag, "【SendPic/Video】data is null");
            return;
        }

        // Images and videos are split by MIME type. Items whose type is null are dropped without
        // notice.
        List<Uri> imagesUris = new ArrayList<>();   // 存放图片
        List<Uri> videosUris = new ArrayList<>();   // 存放视频，最多1个

        // 处理多选情况
        ClipData clipData = data.getClipData();
        // Multi-select results arrive as ClipData. Unsupported types are only logged here, so the
        // rest of the selection is still sent.
        if (clipData != null)
        {
            int count = clipData.getItemCount();
            Log.d(logTag, "【SendPic/Video】多选模式，选中文件数: " + count);
            for (int i = 0; i < count; i++)
            {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null)
                {
                    // 判断文件类型（图片或视频）
                    String mimeType = activity.getContentResolver().getType(uri);

                    if (mimeType != null)
                    {
                        if (mimeType.startsWith("video/"))
                        {
                            videosUris.add(uri);
                        }
                        else if (mimeType.startsWith("image/"))
                        {
                            imagesUris.add(uri);
                        }
                        else
                        {
                            Log.w(logTag, "【SendPic/Video】不支持的文件类型: " + mimeType);
                        }
                    }
                }
            }
        }
        // 处理单选情况
        else if (data.getData() != null)
        {
            // In single selection an unsupported type gets a toast and stops processing, unlike
            // the multi-select branch.
            Uri uri = data.getData();
            String mimeType = activity.getContentResolver().getType(uri);

            if (mimeType != null)
            {
                if (mimeType.startsWith("video/"))
                {
                    videosUris.add(uri);
                }
                else if (mimeType.startsWith("image/"))
                {
                    imagesUris.add(uri);
                }
                else
                {
                    Log.w(logTag, "【SendPic/Video】不支持的文件类型: " + mimeType);
                    WidgetUtils.showToast(activity, "不支持的文件类型", WidgetUtils.ToastType.WARN);
                    return;
                }
            }
        }
        else
        {
            Log.w(logTag, "【SendPic/Video】没有选中任何文件");
            return;
        }

        // ==================== 数量限制校验 ====================
        int totalCount = imagesUris.size() + videosUris.size();

        // Limits are checked in order: nothing valid, more than 9 in total, more than 1 video. For
        // example, 8 images plus 2 videos (10) fails the total check, while 3 images plus 2 videos
        // (5) fails the video check.
        if (totalCount == 0)
        {
            Log.w(logTag, "【SendPic/Video】没有有效的文件");
            return;
        }

        if (totalCount > 9)
        {
            WidgetUtils.showToast(activity, "最多只能选择9个文件", WidgetUtils.ToastType.WARN);
            return;
        }

        if (videosUris.size() > 1)
        {
            WidgetUtils.showToast(activity, "最多只能选择1个视频", WidgetUtils.ToastType.WARN);
            return;
        }

        Log.d(logTag, "【SendPic/Video】验证通过：图片=" + imagesUris.size() + ", 视频=" + videosUris.size());

        // 1. 优先处理视频（如果存在）
        if (videosUris.size() > 0)
        {
            // After validation there is at most one video. It is started before the images, and
            // both flows run when the pick is mixed.
            Uri videoUri = videosUris.get(0);
            sendVideo(videoUri);  // 只取第一个视频
        }

        // 2. 处理图片
        if (imagesUris.size() > 0)
        {
            sendImages(imagesUris);
        }
    }

    /**
     * 批量处理图片文件，逐张压缩后直接发送
     *
     * @param imageUris 图片 URI 列表
     */
    private void sendImages(List<Uri> imageUris)
    {
        // The index comes from the list position, so temp names are unique within one batch and
        // reused by the next batch.
        if (imageUris == null || imageUris.isEmpty()) return;

        Log.d(logTag, "【SendPic】开始批量处理图片（直接发送），数量: " + imageUris.size());

        // 逐张处理图片，每张使用按索引区分的临时文件
        for (int i = 0; i < imageUris.size(); i++)
        {
            Uri selectedImage = imageUris.get(i);
            // A null path from getIndexedTempPath makes new File throw inside processPicture. That
            // image fails with a toast and the loop goes on.
            String targetPath = getIndexedTempPath(i);
            // 处理单张图片
            processPicture(selectedImage, targetPath);
        }
    }

    /**
     * 发送本地视频文件
     *
     * @param uri 视频文件的 Uri
     */
    private void sendVideo(Uri uri)
    {
        // Flow: pre-check size from the source, copy to a temp .mp4, check the copy's size again,
        // check duration, then hand it to ShortVideoSender. Temp files rejected by a check are
        // deleted.
        try
        {
            Log.d(logTag, "【SendVideo】开始处理视频文件: " + uri);
            long fileSize = 0;
            long duration = 0;
            // On Android Q and later only the size is queried from the Uri. Duration stays 0 and
            // is read later from the copied file.
            if (AndroidVersion.isAndroidQ())
            {
                UriFileUtils.UriFileInfo uriInfo = UriFileUtils.queryUriInfo(activity, uri);
                if (uriInfo != null)
                {
                    fileSize = uriInfo.length();
                }
            }
            else
            {
                // 检查视频文件大小限制
                File videoFile = UriResolver.resolveFile(activity, uri);
                if (videoFile != null && videoFile.exists())
                {
                    fileSize = videoFile.length();
                    duration = AppUtils.getVideoDuration(videoFile.getAbsolutePath());
                }
            }
            // The limit is 2147483648 bytes (2^31). A size that could not be read stays 0 and
            // passes, leaving the post-copy check as the firm limit.
            if (fileSize > 2147483648L)
            {
                Log.w(logTag, "【SendVideo】相册选择的视频文件过大，大小="
                        + fileSize + "字节(MAX=2147483648字节)，发送已取消！");
                Object[] strings = new Object[1];
                // Formats the limit as readable text for the alert message's placeholder.
                strings[0] = StringUtils.fromatSize(2147483648L, 0);
                WidgetUtils.showAlert(
                        activity,
                        activity.getString(R.string.chat_sendvideo_file_size_limit_title),
                        activity.getString(R.string.chat_sendvideo_file_size_limit_message, strings));
                return;
            }

            // 将视频复制到临时文件
            File destFile;
            String destPath = LocalImagePathHelper.getTempFileDir();
            File destDir = new File(destPath);
            if (!destDir.exists()) destDir.mkdirs();
            // The millisecond timestamp in the name keeps separate picks from overwriting an
            // earlier temp video.
            String videoFileName = "temp_video_" + System.currentTimeMillis() + ".mp4";
            destFile = new File(destPath, videoFileName);
            boolean copied;
            if (AndroidVersion.isAndroidQ())
            {
                copied = UriFileUtils.copyUriToFile(uri, destFile);
            }
            else
            {
                File sourceFile = UriResolver.resolveFile(activity, uri);
                copied = AudioFiles.copyFile(sourceFile, destFile);
            }
            if (copied)
            {
                Log.d(logTag, "【SendVideo】视频复制成功，路径: " + destFile.getAbsolutePath());
                String videoPath = destFile.getAbsolutePath();

                // ==================== 大小校验（硬限制）====================
                long actualFileSize = destFile.length();
                // Measured on the copy, so this check holds even when the size query before the
                // copy returned nothing.
                if (actualFileSize > 2147483648L)
                {
                    Log.w(logTag, "【SendVideo】复制后视频过大，大小=" + actualFileSize
                            + "字节(MAX=2147483648)");
                    Object[] strings = new Object[1];
                    strings[0] = StringUtils.fromatSize(2147483648L, 0);
                    WidgetUtils.showAlert(
                            activity,
                            activity.getString(R.string.chat_sendvideo_file_size_limit_title),
                            activity.getString(R.string.chat_sendvideo_file_size_limit_message, strings));
                    destFile.delete();
                    return;
                }

                // ==================== 时长校验 ====================
                // 如果时长为0，重新获取真实时长
                if (duration <= 0)
                {
                    duration = AppUtils.getVideoDuration(videoPath);
                }

                // 300000 ms is 5 minutes, which matches the 5 passed into the alert text.
                if (duration > 300000L)
                {
                    // 超过时长限制
                    Log.w(logTag, "【SendVideo】相册选择的视频文件时长过长，时长="
                            + duration + "毫秒(MAX=300000毫秒)，发送已取消！");
                    WidgetUtils.showAlert(
                            activity,
                            activity.getString(R.string.chat_sendvideo_duration_limit_title),
                            activity.getString(R.string.chat_sendvideo_duration_limit_message, String.valueOf(5)));
                    // 删除临时文件
                    if (destFile.exists()) destFile.delete();
                    return;
                }

                // 创建视频发送处理对象
                ShortVideoSender videoSender = new ShortVideoSender(
                        activity,
                        peerId,
                        sessionId,
                        null,
                        videoPath,
                        duration,
                        false,
                        false
                );
                videoSender.showSendConfirm();
                Log.d(logTag, "【SendVideo】视频发送处理已启动");
            }
            else
            {
                Log.e(logTag, "【SendVideo】视频复制失败");
                WidgetUtils.showToast(activity, "视频文件处理失败", WidgetUtils.ToastType.WARN);
            }
        } catch (Exception e) {
            Log.e(logTag, "【SendVideo】处理视频文件时出错", e);
            WidgetUtils.showToast(activity, "视频处理失败: " + e.getMessage(), WidgetUtils.ToastType.WARN);
        }
    }

    private void initLayout()
    {
    }

    private void initData()
    {
    }

    /**
     * 【直接发送版本】处理图片压缩完成后的结果
     * 压缩重命名后，直接发送图片
     *
     * @param image Bitmap 对象
     * @param bgCompress 压缩任务
     * @param compressedPath (String) 压缩后的图片路径
     */
    private void onCompressDone(Bitmap image, Observable bgCompress, Object compressedPath)
    {
        // compressedPath must be a String path or null. Any other type throws ClassCastException here.
        String filename = (String) compressedPath;

        // A null file name is the compressor's failure signal. The bitmap is still recycled here
        // because the caller gave up ownership when compression started.
        if (filename == null || image == null)
        {
            Log.e(logTag, "【SendPic】图片压缩重命名失败");
            WidgetUtils.showToast(activity, "图片处理失败", WidgetUtils.ToastType.WARN);
            if (image != null && !image.isRecycled())
            {
                image.recycle();
            }
            return;
        }

        // 从 Bitmap 获取图片尺寸
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        ImageMeta imgMeta = new ImageMeta(imgWidth, imgHeight, filename);

        // 直接发送图片
        PreviewAndSendActivity.sendImage(activity, sessionId, peerId, imgMeta);

        Log.d(logTag, "【SendPic】图片直接发送成功: " + filename);

        // 清理 Bitmap
        if (image != null && !image.isRecycled())
        {
            image.recycle();
        }
    }


    /**
     * 向系统请求从相册中选择图片或视频.
     */
    public void openGallery()
    {
        // The request code 1002 must match the gallery case in onActivityResult.
        PhotoPicker.pickFromGallery(activity, 1002);
    }

    /**
     * 向系统请求拍照.
     */
    public void openCamera()
    {
        // Requests a full-size photo written to the temp Uri. Code 1001 routes the result to the
        // preview screen.
        PhotoPicker.takePhoto(activity, 1001, getTempPicUri());
    }

    /**
     * Caches the fixed temp path on first use. A failed lookup is tried again on the next call
     * because the field stays null.
     */
    public String getPicPath()
    {
        if (tempPicPath == null) tempPicPath = getTempPicPath();
        return tempPicPath;
    }

    /**
     * 启动由调用者指定的Activity后的回调函数，用于获取它的返回值.
     *
     * @param requestCode 通过此值来判断是启动哪个Activity后返回的
     * @param resultCode 通过此值来判断Activity的执行结果
     * @param data 此Activity返回的数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are only logged. Nothing is sent and no temp file is
        // touched.
        if (resultCode != Activity.RESULT_OK)
        {
            Log.d(logTag, "【SendPic】requestCode = " + requestCode);
            Log.d(logTag, "【SendPic】resultCode = " + resultCode);
            Log.d(logTag, "【SendPic】data = " + data);
            return;
        }
        // 拍照图片的临时 Uri 和路径，不可用时提示存储错误
        Uri cameraUri = getTempPicUri();
        String cameraFilePath = getPicPath();
        // The storage check runs before the request code is looked at, so it applies to gallery
        // results as well as camera results.
        if (cameraUri == null || cameraFilePath == null)
        {
            WidgetUtils.showToast(activity, activity.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
            return;
        }
        switch (requestCode)
        {
            // 拍照完成
            case 1001:
                // The camera writes the photo to the temp file, so the path, not the returned
                // data, is passed to the preview screen.
                Log.d(logTag, "【SendPic】TAKE_BIG_PICTURE: data = " + data + ",data.getdata=" + (data != null ? data.getData() : "null"));
                // 进入照片预览Activity，以进入预览和发送
                activity.startActivity(ActivityIntents.getPreviewAndSendIntent(activity, 0, cameraFilePath, sessionId, peerId));
                break;
            // 从相册选择图片或视频（支持多选）
            case 1002:
                handlePickedMedia(data);
                break;
        }
    }

    /**
     * 发送图片或者视频对应的底部弹出框：
     * { 拍照、从相册中选择.}
     */
    public static class SendPicChoiceDialog extends BottomSheetPopup
    {
        /** 拍照 */
        private Button takePhotoBtn;
        /** 从相册中选择 */
        private Button pickPhotoBtn;
        /** 取消 */
        private Button cancelBtn;

        public SendPicChoiceDialog(Activity context, View.OnClickListener itemsOnClick)
        {
            // The base popup inflates this layout and uses the given root id as its content area.
            // The click listener passed in reaches the buttons in initViews.
            super(context, itemsOnClick, R.layout.chatting_list_view_sendpic_choice_dialog, R.id.chatting_list_view_sendpic_choice_dialog_pop_layout);
            // Allows the input method while the sheet is open, and adjust-resize keeps the sheet
            // visible above the keyboard.
            setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        @Override
        protected void initViews(View contentView)
        {
            // Cancel gets the base class's listener. Take-photo and pick share confirmListener,
            // which receives the clicked view and can tell the two apart by its id.
            this.takePhotoBtn = contentView.findViewById(R.id.chatting_list_view_sendpic_choice_dialog_btn_take_photo);
            this.pickPhotoBtn = contentView.findViewById(R.id.chatting_list_view_sendpic_choice_dialog_btn_pick_photo);
            this.cancelBtn = contentView.findViewById(R.id.chatting_list_view_sendpic_choice_dialog_btn_cancel);
            // 取消按钮
            this.cancelBtn.setOnClickListener(getListener());
            // 设置按钮监听
            this.pickPhotoBtn.setOnClickListener(confirmListener);
            this.takePhotoBtn.setOnClickListener(confirmListener);
        }
    }
}
