/*
 * Lets the user replace their own avatar. show() starts the camera or a gallery picker, and the
 * host activity must pass its results to handleActivityResult. That method takes the picture and
 * crops it to a centred square of AVATAR_SIZE pixels. The picture is written as a JPEG under a
 * name built from the uid and the file hash, then uploaded. Only after the upload succeeds and the
 * server accepts the new name is the local user record updated, older cached avatars cleared and
 * the view refreshed. Any failure along the way ends in a toast.
 */
package app.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.io.FileOutputStream;

import app.common.AppUtils;

/**
 * 修改自己头像的菜单：拍照或从相册选图，裁成正方形缩到 AVATAR_SIZE，存入头像缓存目录
 * （{uid}_{md5}.jpg），经 UserAvatarUploadTask 上传到 S3 的 Avatar/User/ 下，再告诉服务器新的头像文件名。
 */
public class AvatarMenuHelper {
    private static final String TAG = "AvatarMenuHelper";
    /**
     * Both request codes are the only ones handleActivityResult accepts, so the host must start
     * and forward results with these values.
     */
    public static final int REQUEST_TAKE_PHOTO = 3011;
    public static final int REQUEST_PICK_PHOTO = 3012;
    private static final int AVATAR_SIZE = 200;

    private final Activity activity;
    /**
     * Only an ImageView gets the new bitmap; any other view is left as it is.
     */
    private final View avatarView;

    public AvatarMenuHelper(Activity activity, View avatarView) {
        this.activity = activity;
        this.avatarView = avatarView;
    }

    /** 弹出“拍照 / 从相册选择”菜单。 */
    public void show() {
        new AlertDialog.Builder(activity)
                .setItems(new CharSequence[]{activity.getString(R.string.avatar_menu_take_photo),
                        activity.getString(R.string.avatar_menu_from_album)}, (dialog, which) -> {
                    // Index 0 is the first menu item, take photo; any other index opens the image
                    // picker.
                    if (which == 0) {
                        startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
                    } else {
                        startForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO);
                    }
                })
                .setNegativeButton(R.string.general_cancel, null)
                .show();
    }

    /**
     * The catch covers a device with no app for the intent, giving a toast instead of a crash.
     */
    private void startForResult(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.w(TAG, e);
            Toast.makeText(activity, R.string.avatar_menu_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** 处理拍照/选图的结果；其它请求码不处理。 */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes pass through untouched, so a host can forward every
        // result here.
        if (resultCode != Activity.RESULT_OK || data == null
                || (requestCode != REQUEST_TAKE_PHOTO && requestCode != REQUEST_PICK_PHOTO)) {
            return;
        }
        try {
            Bitmap picked = null;
            // A picker returns a content Uri, while a camera result without a Uri may carry a
            // small bitmap in the "data" extra, which is tried next.
            Uri uri = data.getData();
            if (uri != null) {
                picked = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
            } else {
                Bundle extras = data.getExtras();
                if (extras != null && extras.get("data") instanceof Bitmap) {
                    picked = (Bitmap) extras.get("data");
                }
            }
            if (picked == null) {
                Toast.makeText(activity, R.string.avatar_menu_no_image, Toast.LENGTH_SHORT).show();
                return;
            }
            upload(squareAvatar(picked));
        } catch (Exception e) {
            Log.w(TAG, e);
            Toast.makeText(activity, R.string.avatar_menu_no_image, Toast.LENGTH_SHORT).show();
        }
    }

    private static Bitmap squareAvatar(Bitmap src) {
        int side = Math.min(src.getWidth(), src.getHeight());
        // A centred crop: a 400x300 picture gives side 300 and offsets (50, 0), and the crop is
        // then scaled to 200x200.
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    private void upload(Bitmap avatar) throws Exception {
        final UserEntity user = MyApplication.getInstance().getCoreManager().getSelfUser();
        String dir = AvatarUtils.getAvatarCacheDir(activity);
        if (user == null || dir == null) {
            Toast.makeText(activity, R.string.avatar_menu_upload_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        new File(dir).mkdirs();
        // The picture goes to a temporary name first, because the final name needs the MD5 of the
        // written file.
        File tmp = new File(dir, "upload_" + user.getUser_uid() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The name carries the content hash, so a new picture gets a new name.
        final String fileName = AvatarUtils.buildCachedAvatarFileName(user.getUser_uid(), AppUtils.getFileMd5(tmp.getAbsolutePath()));
        final File file = new File(dir, fileName);
        // A failed rename throws, and handleActivityResult catches it and shows the no-image
        // toast.
        if (!tmp.renameTo(file)) {
            throw new java.io.IOException("rename failed: " + file);
        }
        new AvatarUtils.UserAvatarUploadTask(activity) {
            @Override
            protected void onUploadSucceeded(Bitmap afterUploadBitmap) {
                // The server update runs on its own thread. Its result is brought back with
                // runOnUiThread, because onAvatarSaved shows toasts and touches views.
                new Thread(() -> {
                    boolean saved = HttpRestHelper.updateUserAvatar(fileName, user.getUser_uid()).isSuccess();
                    activity.runOnUiThread(() -> onAvatarSaved(saved, user, fileName, afterUploadBitmap));
                }).start();
            }

            @Override
            protected void onUploadFailed() {
                Toast.makeText(activity, R.string.avatar_menu_upload_failed, Toast.LENGTH_SHORT).show();
            }
        }.execute(file.getAbsolutePath(), fileName, user.getToken(), user.getUser_uid(), avatar);
    }

    private void onAvatarSaved(boolean saved, UserEntity user, String fileName, Bitmap avatar) {
        // When the server refuses, the file has already been uploaded, but the user record and the
        // cached avatars stay unchanged.
        if (!saved) {
            Toast.makeText(activity, R.string.avatar_menu_upload_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        user.setUserAvatarFileName(fileName);
        // Cached avatars of this uid other than fileName are cleared, so the new file is kept.
        AvatarUtils.clearOldAvatars(activity, user.getUser_uid(), fileName);
        if (avatarView instanceof ImageView) {
            ((ImageView) avatarView).setImageBitmap(avatar);
        }
    }
}
