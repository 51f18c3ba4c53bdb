/*
 * Uploads avatar images to S3 and manages the local avatar cache. Two abstract AsyncLoadTask
 * subclasses, one for user avatars and one for group avatars, run the upload on the background
 * thread. That thread blocks on a latch until an S3UploadManager callback reports the result, and
 * the result is then handed to the subclass callbacks on the UI side. Cached avatars are stored in
 * one shared directory and named "{uid}_{md5}.jpg". Lookup, deletion and the image viewer all rely
 * on the text before the first underscore to find a user's files. showAvatarImage opens the viewer
 * from a cached file when one fits, and from an S3 or legacy download URL otherwise.
 */
package app.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.S3Url;
import com.selsatec.chat.utils.AppUtils;

import java.io.File;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.common.ImageIntents;

import app.s3.S3UploadManager;
import com.selsatec.chat.network.http.ServerHosts;

/**
 * 业务流程中涉及到的头像处理工具类。
 */
public abstract class AvatarUtils
{
    /**
     * Used as the tag for most log calls here; the logs for a wrong parameter count use the task
     * class's simple name instead.
     */
    private final static String TAG = "a";
    
    /**
     * Callers execute this task with exactly five arguments: local file path, file name, jwt, user
     * uid and the Bitmap to show once the upload has succeeded. Subclasses decide what success and
     * failure mean for the UI.
     */
    public abstract static class UserAvatarUploadTask extends AsyncLoadTask
    {
        /**
         * Set from params[4] on the background thread and read later in onPostExecute. It is
         * passed to onUploadSucceeded on success and recycled on failure.
         */
        private Bitmap bitmap = null;
        private Activity activity = null;

        public UserAvatarUploadTask(Activity activity)
        {
            super(activity, activity.getString(R.string.user_info_avatar_uploading));
            this.activity = activity;
        }

        abstract protected void onUploadSucceeded(Bitmap afterUploadBitmap);

        abstract protected void onUploadFailed();
        
        @Override
        protected void onPostExecute(Object returnValue)
        {
            // doInBackground here always returns true or false, so this null guard only matters if
            // the base class delivers null. In that case neither callback runs.
            if(returnValue != null)
            {
                // 上传成功
                if((Boolean)returnValue == true)
                    onUploadSucceeded(this.bitmap);
                // 上传失败
                else
                {
                    // 上传失败后回收不再需要的位图对象
                    if(bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                    // The bitmap has already been recycled at this point, so a subclass must not
                    // draw the Bitmap it passed in as params[4] after a failure.
                    onUploadFailed();
                }
            }
        }
        
        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Any other argument count, including null, is logged and yields false. The casts
            // below sit outside the try block, so arguments of the wrong type throw instead of
            // returning false.
            if(params != null && params.length == 5)
            {
                // 本地头像文件的存储位置
                String avatarFullPath = (String)params[0];
                // 要与S3上的fileName一样
                String avatarFileName = (String)params[1];
                String jwt = (String)params[2];
                // 当前用户ID
                String userUid = (String)params[3];
                // 把本地的位图对象传过来，方便在成功上传后可以直接用来显示头像
                this.bitmap = (Bitmap)params[4];

                try
                {
                    // The S3 object key is the file name under a fixed prefix. For example,
                    // "42_ab12.jpg" becomes "Avatar/User/42_ab12.jpg". showAvatarImage builds its
                    // S3 URL from the same prefix, so the two must stay in step.
                    String key = "Avatar/User/" + avatarFileName;
                    File file = new File(avatarFullPath);
                    CountDownLatch latch = new CountDownLatch(1);
                    // A one-element array lets the anonymous callback write a result that this
                    // thread reads after the latch opens. It starts as false, so a timeout with no
                    // callback reads as failure.
                    final boolean[] success = {false};
                    // The fourth argument is 8 MiB, which is 8,388,608 bytes. The callbacks may
                    // run on another thread, and each terminal callback must count the latch down
                    // or the wait below lasts the full timeout.
                    S3UploadManager.getInstance().uploadFile(file, key, "image/jpeg", 8 * 1024 * 1024, new S3UploadManager.UploadCallback() {
                        @Override
                        public void onUploaded(String key, String fileUrl) {
                            success[0] = true;
                            latch.countDown();
                        }
                        @Override
                        public void onProgress(long uploadedBytes, long totalBytes, double percentage) {
                            // percentage is multiplied by 100 for display, so a value of 0.25 is
                            // logged as "25.0%".
                            Log.d(TAG, "头像上传进度: " + (percentage * 100) + "%");
                        }
                        @Override
                        public void onError(Exception e) {
                            success[0] = false;
                            Log.e(TAG, "头像上传到S3失败", e);
                            latch.countDown();
                        }
                    });
                    // The boolean returned by await is ignored. After five minutes without a
                    // callback the task simply returns the current flag, which is still false. An
                    // interruption lands in the catch block and also returns false.
                    latch.await(5, TimeUnit.MINUTES);
                    boolean result = success[0];
                    if (result) {
                        Log.d(TAG, "头像上传到S3成功: " + key);
                    }
                    return result;
                }
                catch (Exception e)
                {
                    // Catches exceptions thrown while starting the upload and InterruptedException
                    // from the wait. In both cases the task reports failure.
                    Log.e(TAG, "头像上传到S3异常", e);
                    return false;
                }
            }
            else
            {
                Log.e(
                        UserAvatarUploadTask.class.getSimpleName(),
                        "无效的参数个数："+(params == null?0:params.length)
                );
            }

            return false;
        }
    }
    
    /**
     * Same flow as UserAvatarUploadTask, with the same five-argument order. Only the S3 key prefix
     * and the log text differ.
     */
    public abstract static class GroupAvatarUploadTask extends AsyncLoadTask
    {
        private Bitmap bitmap = null;
        private Activity activity = null;

        public GroupAvatarUploadTask(Activity activity)
        {
            super(activity, activity.getString(R.string.user_info_avatar_uploading));
            this.activity = activity;
        }

        abstract protected void onUploadSucceeded(Bitmap afterUploadBitmap);

        abstract protected void onUploadFailed();
        
        @Override
        protected void onPostExecute(Object returnValue)
        {
            if(returnValue != null)
            {
                // 上传成功
                if((Boolean)returnValue == true)
                    onUploadSucceeded(this.bitmap);
                // 上传失败
                else
                {
                    // 上传失败后回收不再需要的位图对象
                    if(bitmap!=null && !bitmap.isRecycled())
                        bitmap.recycle();
                    onUploadFailed();
                }
            }
        }
        
        @Override
        protected Boolean doInBackground(Object... params)
        {
            if(params != null && params.length == 5)
            {
                // 本地头像文件的存储位置
                String avatarFullPath = (String)params[0];
                // 要与S3上的fileName一样
                String avatarFileName = (String)params[1];
                String jwt = (String)params[2];
                // 当前用户ID
                String userUid = (String)params[3];
                // 把本地的位图对象传过来，方便在成功上传后可以直接用来显示头像
                this.bitmap = (Bitmap)params[4];

                try
                {
                    // For example, a file name of "g7_cd34.jpg" gives the key
                    // "Avatar/Group/g7_cd34.jpg".
                    String key = "Avatar/Group/" + avatarFileName;
                    File file = new File(avatarFullPath);
                    CountDownLatch latch = new CountDownLatch(1);
                    final boolean[] success = {false};
                    S3UploadManager.getInstance().uploadFile(file, key, "image/jpeg", 8 * 1024 * 1024, new S3UploadManager.UploadCallback() {
                        @Override
                        public void onUploaded(String key, String fileUrl) {
                            success[0] = true;
                            latch.countDown();
                        }
                        @Override
                        public void onProgress(long uploadedBytes, long totalBytes, double percentage) {
                            Log.d(TAG, "群组头像上传进度: " + (percentage * 100) + "%");
                        }
                        @Override
                        public void onError(Exception e) {
                            success[0] = false;
                            Log.e(TAG, "群组头像上传到S3失败", e);
                            latch.countDown();
                        }
                    });
                    latch.await(5, TimeUnit.MINUTES);
                    boolean result = success[0];
                    if (result) {
                        Log.d(TAG, "群组头像上传到S3成功: " + key);
                    }
                    return result;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "群组头像上传到S3异常", e);
                    return false;
                }
            }
            else
            {
                Log.e(
                        UserAvatarUploadTask.class.getSimpleName(),
                        "无效的参数个数："+(params == null?0:params.length)
                );
            }

            return false;
        }
    }
    
    /**
     * 构造用户头像完整的http地址。
     *
     * @param uid 要构造头像地址的用户ID
     * @return 该用户头像完整的http地址
     */
    static public String buildUserAvatarUrl(String uid) {
        // The host comes from ServerHosts.toServer, and the uid is concatenated as is. For uid
        // "42" the path and query are
        // "/UserAvatarDownloader?action=ad&user_uid=42&enforceDawnload=1".
        return ServerHosts.toServer("https://file.msgserver.example")+"/UserAvatarDownloader"
            +"?"+"action=ad"
            +"&"+"user_uid="+uid // 用户uid
            +"&"+"enforceDawnload="+"1";
    }
    
    /**
     * 构造群组头像完整的http地址。
     *
     * @param gid 要构造头像地址的群组ID
     * @param groupAvatarFileName 本地缓存的头像文件名
     * @return 该群组头像完整的http地址
     */
    static public String buildGroupAvatarUrl(String gid, String groupAvatarFileName) {
        // For gid "g7" and file name "g7_cd34.jpg" the query is
        // "?action=ad&g_id=g7&enforceDawnload=1&user_local_cached_avatar=g7_cd34.jpg". Both values
        // are appended without encoding.
        return ServerHosts.toServer("https://file.msgserver.example")+"/GroupAvatarDownloader"
            +"?"+"action=ad"
            +"&"+"g_id="+gid // 群组id
            +"&"+"enforceDawnload="+"1"
            +"&"+"user_local_cached_avatar="+groupAvatarFileName; // 本地缓存的头像文件名
    }
    
    /**
     * Returns "<default cache dir>/rainbowchatx_pro/img", or null when the default cache directory
     * is null or missing. The img subdirectory itself is not created here, so every caller checks
     * whether it exists.
     */
    public static String getAvatarCacheDir(Context context)
    {
        File dir = AppUtils.getDefaultCacheDir();
        String rootPath = dir != null && dir.exists() ? dir.getAbsolutePath() : null;

        if(rootPath != null)
        {
            return rootPath + "/rainbowchatx_pro/img";
        }
        
        return null;
    }
    
    /**
     * 查找用户当前缓存了的头像图片。
     * <p>
     * 找不到时将返回null，找得到时，将返回该最新文件对象。
     * 
     * @param context
     * @param uid
     * @return
     */
    public static File findUserCachedAvatar(Context context, String uid)
    {
        // A null uid, a null cache path or a missing directory all return null before any listing
        // is done.
        String dir = getAvatarCacheDir(context);
        File dirFile = dir == null ? null : new File(dir);
        
        File retFile = null;
        
        // 目录不存在，则直接返回null，表示没有此人的头像缓存文件哦
        if(uid==null || dirFile == null || !dirFile.exists())
            return retFile;
        
        File[] fs = dirFile.listFiles();
        
        // 遍历文件，以便找出一个最新的文件对象
        if(fs != null && fs.length > 0) {
            for (File file : fs) {
                String name = file.getName();
                // The uid part is everything before the first underscore. For example,
                // "42_ab12.jpg" yields "42", and names without an underscore are ignored.
                int indexOf = name.indexOf("_");
                // 头像jpg文件存储时，是以{用户uid}开头
                // 所以这里取字符_（用户uid与md5间的分割字符）前面的字符串，即文件的用户uid
                if (indexOf != -1) {
                    String fileUid = name.substring(0, indexOf);
                    // 用户uid相同
                    if (fileUid != null && fileUid.equals(uid)) {
                        // 本次循环所得的时间戳更新
                        if (retFile == null || file.lastModified() > retFile.lastModified())
                            retFile = file;
                    }
                }
            }
        }

        if(retFile != null) {
            Log.d("AvatarSync", "getUserCachedAvatar uid=" + uid + " return=" + retFile.getAbsolutePath() + " name=" + retFile.getName());
        }

        return retFile;
    }
    
    /**
     * 圆形头像要存储时，文件名的命名规则。
     * <p>
     * 注：对头像图片文件来说，其文件名中前面即为用户uid，分割字符_后面才是文件内容的MD5值。
     * 
     * @param uid 用户uid
     * @param md5ForCachedAvatar 本头像文件的MD5
     * @return 存储时的文件名，如.../xxxx.jpg，就是这个返回的fileName
     */
    public static String buildCachedAvatarFileName(String uid, String md5ForCachedAvatar)
    {
        // Either null returns null after a warning, so callers must handle a null file name.
        if(uid == null || md5ForCachedAvatar == null)
        {
            Log.w(TAG, "无效的参数：uid == null || md5ForCachedAvatar == null!");
            return null;
        }
       
        // For example, uid "42" and md5 "ab12" give "42_ab12.jpg", which findUserCachedAvatar and
        // clearOldAvatars can later match by the "42" prefix.
        return uid + "_" + md5ForCachedAvatar + ".jpg";
    }
    
    public static void showAvatarImage(final Activity activity, final String uid, final String avatarFileName, final Observer observerAfterImageOpen) {
        Log.d("AvatarSync", "showAvatarImage uid=" + uid + " avatarFileName=" + avatarFileName);
        boolean hasAvatarFileName = avatarFileName != null && !avatarFileName.isEmpty();
        String localDir = getAvatarCacheDir(activity);
        // 精确头像文件优先
        File avatarFile = null;
        if (hasAvatarFileName && localDir != null) {
            File exact = new File(localDir, avatarFileName);
            // A zero-length file counts as missing, so an empty or partly written cache file is
            // never opened.
            boolean ok = exact.exists() && exact.length() > 0;
            Log.d("AvatarSync", "exact file " + exact.getAbsolutePath() + " exists=" + ok
                    + " length=" + (exact.exists() ? exact.length() : 0));
            if (ok) {
                avatarFile = exact;
            }
        }

        // The newest cached file for the uid is used only when no file name was given. When a name
        // was given but its file is absent, the method goes to the network even if an older cached
        // avatar exists.
        if (avatarFile == null && !hasAvatarFileName) {
            File fallback = findUserCachedAvatar(activity, uid);
            if (fallback != null) {
                avatarFile = fallback;
                Log.d("AvatarSync", "fallback getUserCachedAvatar path=" + avatarFile.getAbsolutePath()
                        + " name=" + avatarFile.getName());
            }
        } else if (avatarFile == null && hasAvatarFileName) {
            Log.d("AvatarSync", "exact file missing, skip fallback cache, load from network");
        }

        Intent intent;
        // The file is checked again because the fallback file may have been deleted after it was
        // found.
        if (avatarFile != null && avatarFile.exists()) {
            Log.d("AvatarSync", "open from file: " + avatarFile.getAbsolutePath());
            intent = ImageIntents.buildLocalImageIntent(activity, avatarFile.getAbsolutePath());
        } else {
            // A known file name maps to its S3 object under "Avatar/User/". Without one, the
            // legacy downloader URL keyed by uid is used.
            String remoteUrl = hasAvatarFileName
                    ? S3Url.buildS3Url("Avatar/User/" + avatarFileName)
                    : buildUserAvatarUrl(uid);
            Log.d("AvatarSync", (hasAvatarFileName ? "open from S3 URL: " : "open from legacy URL: ") + remoteUrl);
            // The cache directory passed here may be null when the default cache directory is
            // missing.
            intent = ImageIntents.buildRemoteImageIntent(activity, remoteUrl, getAvatarCacheDir(activity));
        }
        activity.startActivity(intent);
    }
    
    /**
     * 默认标识值。
     */
    public final static int DEFAULT_FLAG = 0;
    
    /**
     * 删除本人的旧头像缓存。
     * 
     * @param context
     * @param uid 当前自己的用户uid
     * @param avatarFileNameADeleteSkip 排除本参数指代的头像缓存文件（本参数可为null）
     */
    public static void clearOldAvatars(Context context, String uid, String avatarFileNameADeleteSkip)
    {
        // Deletes every cached file whose uid prefix equals uid, except one whose full name equals
        // avatarFileNameADeleteSkip. With a null skip name, all of that user's cached files go. A
        // null uid matches nothing, so nothing is deleted.
        String dir = getAvatarCacheDir(context);
        File dirFile = dir == null ? null : new File(dir);
        // 目录存在时才有需要尝试清除本用户自己的旧头像文件
        if(dirFile != null && dirFile.exists())
        {
            File[] fs = dirFile.listFiles();
           
            // 遍历文件，删除掉之前有的自己的头像文件缓存
            if(fs != null && fs.length > 0)
            {
                for (File file : fs)
                {
                    String name = file.getName();
                    int indexOf = name.indexOf("_");
                    // 头像jpg文件存储时，是以{用户uid}开头
                    // 所以这里取字符_（用户uid与md5间的分割字符）前面的字符串，即文件的用户uid
                    if(indexOf != -1)
                    {
                        String fileUid = name.substring(0, indexOf);
                        // 用户uid相同
                        if(fileUid != null && fileUid.equals(uid))
                        {
                            // 如果本参数avatarFileNameADeleteSkip不为null，则要检查本文件是否是要跳过不删除的缓存头像文件，否则就直接删除掉之
                            if(avatarFileNameADeleteSkip == null || !avatarFileNameADeleteSkip.equals(name))
                            {
                                // The result of delete is not checked, so a file that cannot be
                                // deleted stays in place and the loop goes on silently.
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Reached when the cache path is null or the directory does not exist. There is
            // nothing to delete in either case.
            Log.d(TAG, "【ChangeAvatar】用户的头像缓存目录不存，上传自已头像操作时无需尝试删除自已的头像缓存.");
        }
    }
}
