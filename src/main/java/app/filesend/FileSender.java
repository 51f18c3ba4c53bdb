/*
 * Takes a file the user picked, copies it into app-owned storage where needed, and routes it into
 * a chat send, and also drives chunked uploads of large files. handleFilePickResult reads either a
 * list of plain paths or a content Uri from the result Intent; picked images are copied to the
 * temp picture path, and Uri content is copied into the chat file root inside an AsyncHttpTask.
 * Both routes end in sendFile, which picks the short-video sender, the image preview screen or
 * FileSender2 by extension. sendBigFile checks the UploadManager and queues a BigFileUploader task
 * keyed by the file MD5. Its UploadCallback turns uploader events into Message status changes, a
 * database write on failure and observer notifications.
 */
package app.filesend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observer;

import app.upload.BigFileUploader;
import app.upload.UploadListener;
import app.upload.UploadManager;

import app.util.AudioFiles;
import app.common.AndroidVersion;
import app.common.AppUtils;
import app.common.ImageIntents;
import app.common.UriFileUtils;
import app.shortvideo.ShortVideoSender;
import app.util.StringUtils;
import chat.sendmedia.SendMediaHelper;
import com.selsatec.chat.network.http.ServerHosts;

public abstract class FileSender{
    /**
     * The version suffix is appended so log lines from different builds can be told apart under
     * the same tag.
     */
    public static final String TAG = FileSender.class.getSimpleName()+ AndroidVersion.getVersionSuffix();

    /**
     * 启动实际的大文件上传。
     * 不论是否是分块，都调用大文件上传接口，其中chunk是上传首片位置。
     * 不分块：chunk=1
     * 分块：chunk>=1
     * @param uploadManager
     * @param callback 文件上传回调
     * @param fileName 文件名
     * @param filePath 完整文件路径
     * @param fileMd5 文件的指纹（md5值）
     * @param chunk 上传的首片位置
     *
     */
    private static void startBigFileUpload(final UploadManager uploadManager, final UploadCallback callback, String fileName, String filePath,final String fileMd5, int chunk) {
        // Every failure path reports -1 for errorCode, chunk and chunks, because no upload has
        // started; callback must be non-null here.
        if(uploadManager == null) {
            Log.w(TAG, "【大文件上传】UploadManager不能是null，本次上传取消!");
            callback.onFailure(fileName, fileMd5, filePath,-1,-1,-1);
        } else {
            Log.i(TAG, "【大文件上传】要上传的大文件路径是：" + filePath + "， 上传马上开始.......");
            // The MD5 is also the task id, which is what sendBigFile's isUploadingById(fileMd5)
            // check looks for to refuse a second upload of the same content.
            BigFileUploader.Builder builder = new BigFileUploader.Builder();
            builder.setFileName(fileName);
            builder.setTaskId(fileMd5);
            builder.setUrl(ServerHosts.toServer("https://upload.example/BigFileUploader"));
            builder.setFilePath(filePath);
            // Chunk numbers are 1-based: 1 starts a fresh upload, and a larger value resumes from
            // that chunk.
            builder.setChunk(chunk);
            builder.setFileMd5(fileMd5);
            builder.setListener(callback);
            // The manager runs the task; progress, pause, success and failure reach the caller
            // only through the callback set as listener above.
            uploadManager.addUploadTask(builder.build());
        }
    }

    /**
     * Maps a file name to a file-type drawable by its extension, ignoring case; a name with no
     * extension, or one not listed, gets file_type_unknow. Example: "Report.XLSX" gives "xlsx",
     * which matches the excel branch.
     */
    public static int getFileIconRes(String fileName) {
        int iconResId = R.drawable.file_type_unknow;

        String subfix = AudioFiles.getExtension(fileName);
        if (subfix != null) {
            subfix = subfix.toLowerCase();

            // The negated test handles the two Excel extensions in the outer else, so the inner
            // chain only sees everything else.
            if ((!"xls".equals(subfix)) && (!"xlsx".equals(subfix))) {
                if ("gif".equals(subfix)) iconResId = R.drawable.file_type_gif;
                else if (("html".equals(subfix)) || ("htm".equals(subfix))) iconResId = R.drawable.file_type_html;
                else if (("jpg".equals(subfix)) || ("jpeg".equals(subfix))) iconResId = R.drawable.file_type_jpg;
                else if ("mp4".equals(subfix)) iconResId = R.drawable.file_type_mp4;
                else if ("pdf".equals(subfix)) iconResId = R.drawable.file_type_pdf;
                else if ("png".equals(subfix)) iconResId = R.drawable.file_type_png;
                else if (("ppt".equals(subfix)) || ("pptx".equals(subfix))) iconResId = R.drawable.file_type_ppt;
                else if ("rar".equals(subfix)) iconResId = R.drawable.file_type_rar;
                else if ("txt".equals(subfix)) iconResId = R.drawable.file_type_txt;
                else if ("apk".equals(subfix)) iconResId = R.drawable.file_type_apk;
                else if (("doc".equals(subfix)) || ("docx".equals(subfix))){
                    iconResId = R.drawable.file_type_word;
                } else if (("zip".equals(subfix)) || ("7z".equals(subfix)) || ("gz".equals(subfix)) || ("tar".equals(subfix))) {
                    iconResId = R.drawable.file_type_zip;
                } else {
                    iconResId = R.drawable.file_type_unknow;
                }
            } else {
                iconResId = R.drawable.file_type_excel;
            }
        }

        return iconResId;
    }

    /**
     * Callers pass a file name, and the extension is taken from it. It
     * returns true only for gif, jpg, jpeg and png; a null argument gives false.
     */
    public static boolean isImageFile(String fileName)
    {
        boolean isImage = false;
        if (fileName != null) {
            // The extension is taken from the name and lowercased, so "photo.JPG" yields "jpg" and
            // counts as an image.
            String ext = AudioFiles.getExtension(fileName).toLowerCase();
            ext = ext.toLowerCase();
            if ("gif".equals(ext))
                isImage = true;
            else if ("jpg".equals(ext))
                isImage = true;
            else if ("jpeg".equals(ext))
                isImage = true;
            else if ("png".equals(ext))
                isImage = true;
        }

        return isImage;
    }

    /**
     * Returns a constant true, so sendBigFile always takes the direct-upload branch starting at
     * chunk 1, and the server resume query runs only if this returns false.
     */
    private static boolean isS3Enabled() {
        return true;
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before comparing. The trailing separator
     * stops a sibling such as "/data/files2/x" from matching base "/data/files". Example: dir
     * "/data/files" with name "../x" canonicalises to "/data/x", which fails the prefix test.
     */
    private static boolean isInsideDir(String dir, File file) throws IOException {
        String base = new File(dir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Recognises mpg, mpeg, 3gp, mp4, avi and mpe, ignoring case; null gives false. Because
     * sendFile tests this before isImageFile, an mp4 always goes to the short-video flow.
     */
    public static boolean isVideoFile(String fileName)
    {
        boolean isVideo = false;

        if (fileName != null) {
            String ext = AudioFiles.getExtension(fileName).toLowerCase();
            if ("mpg".equals(ext))
                isVideo = true;
            else if ("mpeg".equals(ext))
                isVideo = true;
            else if ("3gp".equals(ext))
                isVideo = true;
            else if ("mp4".equals(ext))
                isVideo = true;
            else if ("avi".equals(ext))
                isVideo = true;
            else if ("mpe".equals(ext))
                isVideo = true;
        }
        return isVideo;
    }

    /**
     * 处理文件选择后的结果，并将选中的文件发送给指定会话。
     * @param act 现有的上下文（通常是Activity）
     * @param requestCode 启动新的Activity时的请求码
     * @param resultCode 任务执行后的结果码
     * @param intent
     * @param usedFor the chat type as the chat screens pass it ("0" friend, "1" guest, "2" group)
     * @param toId the receiver's uid or group id
     * @param chatId the guest's nickname, else null
     */
    public static void handleFilePickResult(Activity act, int requestCode, int resultCode, Intent intent, String usedFor, String toId, String chatId) {
        // A cancelled or failed pick only logs its codes, and nothing is sent.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "【SendFile】requestCode = " + requestCode);
            Log.d(TAG, "【SendFile】resultCode = " + resultCode);
            Log.d(TAG, "【SendFile】data = " + intent);
            return;
        }

        // A null Intent, or one whose "used" extra is not "1", goes to the path-list branch, where
        // a null Intent just logs. Only "1" selects the content-Uri branch below.
        if (intent == null ? true : !"1".equals(intent.getStringExtra("used"))) {
            if(intent != null){
                // Only the first path is used; the picker is opened in single-selection mode.
                List<String> list = intent.getStringArrayListExtra("paths");
                if ((list != null) && (list.size() > 0)) {
                    final String filePath = list.get(0);
                    Log.i(TAG, "【文件选择(<Android Q)】选中了发送的文件"+filePath);
                    // 不合法的文件路径，本次发送将无法继续
                    if(StringUtils.isEmpty(filePath, true)) {
                        WidgetUtils.showAlertDialog(act, act.getResources().getString(R.string.general_error), "无效的文件路径，本次发送未能继续！");
                        return;
                    }
                    else {
                            //本次选择的文件是image，则复制文件到图片临时处理路径
                            if(isImageFile(AudioFiles.getFileName(filePath))) {
                                // Images are sent from a copy in the temp picture path, so later
                                // image processing works independently of the user's original
                                // file.
                                String copyToPath = SendMediaHelper.getTempPicPath();
                                //图片的临时处理路径可用
                                if(copyToPath != null) {
                                    boolean copyOK = false;
                                    // An exception during the copy is logged and leaves copyOK
                                    // false, so it is reported the same way as a copy that
                                    // returned false.
                                    try {
                                        //将本次选择的文件拷贝到图片临时处理路径（此时独立于原图片的位置）
                                        copyOK = AudioFiles.copyFile(new File(filePath), new File(copyToPath));
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }

                                    if(copyOK) {
                                        Log.i(TAG, "【文件选择(<Android Q)】此次选择的文件是图片，它的原始路径是："+filePath+"，已成功复制到图片消息的临时处理路径："+copyToPath+"。即将进入图片消息的完整处理和发送逻辑。。。。");
                                        //向指定对象发送文件
                                        sendFile(act, usedFor, toId, chatId, copyToPath);
                                    } else {
                                        WidgetUtils.showToast(act,act.getString(R.string.chat_sendpic_image_sdcar_error)+"[copy faild!]", WidgetUtils.ToastType.WARN);
                                    }
                                }
                                //图片的临时处理路径不可用
                                else {
                                    WidgetUtils.showToast(act,act.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
                                }
                            }
                            //本次选择的文件不是image（比如是文件、小视频等），则直接向指定对象发送文件
                            else {
                                //向指定对象发送文件
                                sendFile(act, usedFor, toId, chatId, filePath);
                            }
                    }
                }
            }
            else {
                Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
            }
        } else {
            if ((intent != null) && (intent.getData() != null)) {
                Uri uri = null;
                // On supported versions the read/write grant bits from the result are kept as a
                // persistable permission, so the Uri stays readable after this call. Other flags
                // are masked off because takePersistableUriPermission accepts only those two.
                if(AndroidVersion.isSupported()){
                    uri = intent.getData();
                    int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    act.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }
                else {
                    uri = intent.getData();
                }

                // Name, type, size and last-modified time are read from the Uri. A null result
                // means nothing can be checked, so the send stops with a log.
                final UriFileUtils.FileInfo fileInfo = UriFileUtils.getFileInfo(act, uri);
                if(fileInfo != null) {
                    Log.i(TAG, "通过Uri获取到了文件信息了，name="+fileInfo.getName()+"、type="+fileInfo.getType()+"、size="+fileInfo.getSize()+"、lastModified="+fileInfo.getLastModified());

                    // An empty display name or a non-positive size is rejected before any copy is
                    // attempted.
                    if(StringUtils.isEmpty(fileInfo.getName(), true) || fileInfo.getSize() <= 0) {
                        WidgetUtils.showAlertDialog(act, act.getResources().getString(R.string.general_error), "无效的文件名或大小，本次发送未能继续！");
                        return;
                    }
                    // 最大可发送2 GB限制
                    else if(fileInfo.getSize() > 2147483648L || fileInfo.getSize() <= 0) {
                            Log.w(TAG, "【SendFile】要发送的文件["+uri+"]大小非法，(MAX="+2147483648L+"字节)，本地发送没有继续！");
                            WidgetUtils.showAlertDialog(act, "文件超限提示", "Uri指向的文件过大，当前允许最大发送"+ StringUtils.formatSize((double)2147483648L, 0)+"，本次发送已取消！");
                        }
                        else {
                            try {
                                // The copy runs inside doWork, and its result, either the copied
                                // path or null, is handed to onWorkFinished, which decides whether
                                // to send. The message string is what the task shows while
                                // working.
                                new AsyncHttpTask(act, "文件读取中，请稍候.."){
                                    @Override
                                    protected Object doWork(Object[] params) {
                                        return copyUriToLocal((Uri[]) params);
                                    }

                                    protected String copyUriToLocal(Uri... params){
                                        try{
                                            String name = fileInfo.getName();

                                            String rootDir = ChatFilePaths.getFileRootDirWithSlash();
                                            // The target name is the Uri's display name under the
                                            // chat file root. Images are redirected to the temp
                                            // picture path instead, so the containment check below
                                            // applies only to non-image names.
                                            String copyToPath = rootDir + name;
                                            // 如果本次Uri文件所指定的是图片，则copy到图片临时处理路径
                                            if(FileSender.isImageFile(name)) {
                                                copyToPath = SendMediaHelper.getTempPicPath();
                                            }
                                            else if(rootDir != null && !isInsideDir(rootDir, new File(copyToPath))) {
                                                Log.w(TAG, "Uri文件名["+name+"]不是有效的文件名，本次发送取消！");
                                                return null;
                                            }

                                            // 未能取到可用路径，本次发送取消处理
                                            if(copyToPath == null) {
                                                WidgetUtils.showToast(act,act.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
                                                return null;
                                            }

                                            File copyToFile = new File(copyToPath);
                                            // 每次都从Uri复制到私有空间中，同名同大小的旧文件内容可能不同
                                            Log.i(TAG, "Uri文件["+params[0]+"]复制马上开始，fileInfo.getSize()="+fileInfo.getSize()+"、fileInfo.getLastModified()="+fileInfo.getLastModified());
                                            long start = System.currentTimeMillis();
                                            // copyToFile reports success as a boolean; on false
                                            // the method returns null so no send happens.
                                            boolean copyIsOK = UriFileUtils.copyToFile(params[0], copyToFile);
                                            // 复制成功
                                            if(copyIsOK) {
                                                long spent = System.currentTimeMillis() - start;
                                                Log.i(TAG, "Uri文件["+params[0]+"]复制到私有目录完成【成功】，总耗时"+spent+"毫秒"
                                                        +"，复制后的位置是："+copyToPath);
                                            }
                                            // 复制失败
                                            else {
                                                Log.i(TAG, "Uri文件["+params[0]+"]复制到私有目录完成【失败】!");

                                                return null;
                                            }

                                            return copyToPath;
                                        } catch (Exception e) {
                                            Log.w(TAG, e);
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onWorkFinished(Object copyToPathObj){
                                        // Activity仍可用时才继续发送
                                        if(act != null) {
                                            // Only a String path goes on to sendFile; every
                                            // failure path above yields null and ends in a toast
                                            // instead.
                                            if(copyToPathObj != null && copyToPathObj instanceof String) {
                                                String copyToPath = (String)copyToPathObj;
                                                // 向指定对象发送文件
                                                FileSender.sendFile(act, usedFor, toId, chatId, copyToPath);
                                            }
                                            else {
                                                Log.w(TAG, "文件复制完成，但完成后的copyToPath==null，有可能是复制失败了！");
                                                WidgetUtils.showToast(context, "Uri文件数据读取失败，发送已被取消！", WidgetUtils.ToastType.WARN);
                                            }
                                        }
                                    }
                                }.execute(new Uri[]{uri});
                            } catch (Exception e) {
                                Log.w(TAG, e);
                                WidgetUtils.showAlertDialog(act, act.getResources().getString(R.string.general_error), "Uri文件数据准备时出现异常，本次发送已取消！");
                            }
                        }
                    }
                else {
                    Log.w(TAG, "通过Uri获取到的Uri信息为null，发送没有继续！");
                }
            }
        }
    }

    /**
     * 打开文件选择器。
     * @param act
     */
    public static void openFilePicker(Activity act) {
        // Opens a single-selection picker starting in the chat file root. Request code 1004 is the
        // code the activity's result callback receives with the chosen path.
        new LFilePicker()
                .withActivity(act)
                .withRequestCode(1004)
                .withMutilyMode(false)
                .withMyDefualtDir(ChatFilePaths.getFileRootDir())
                .start();
    }

    /**
     * The observer is told only about a finished upload, with null arguments, through
     * onUploadFinished. Failures go through the callback's onFailure, which marks the message
     * failed, writes that to the database and notifies the upload manager's own observer.
     */
    public static void sendBigFile(final Context context, final String fileName, final String filePath, final String fileMd5, final Message message, final Observer observer) {
        UploadCallback callback = new UploadCallback(context, message) {
            @Override
            protected void onUploadFinished() {
                if(observer != null) {
                    observer.update(null, null);
                }
            }
        };
        UploadManager uploadManager = MyApplication.getInstance(context).getIMClientManager().getUploadManager();
        // 如果上传管理器是null，直接走上传失败的流程来处理（就是说要告知界面错误状态哦）
        if(uploadManager == null) {
            // Without a manager the message is still pushed into the failed state, so the UI shows
            // an error rather than a send that never ends.
            callback.onFailure(fileName, fileMd5, filePath,-1,-1,-1);
            WidgetUtils.showAlertDialog(context, "提示", "文件上传失败，请重启APP后再试！");
        }
        // 上传管理器可用，就可以执行下面的逻辑了哦
        else {
            // 已存在相同的上传任务，则本次不需要再造这个任务
            if (uploadManager.isUploadingById(fileMd5)) {
                Log.w(TAG, "【大文件上传】要上传大文件："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
                callback.onFailure(fileName, fileMd5, filePath,-1,-1,-1);
            }
            else{
                // All three values are required: the name and path build the task, and the MD5 is
                // its id and the resume key.
                if(filePath != null && fileName != null && fileMd5 != null) {
                    UserEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
                    if(localUser != null) {
                        // 如果启用S3协议，则直接上传
                        if(isS3Enabled()) {
                            Log.i(TAG, "【大文件上传】S3 已启用，跳过 1015-23-7 大文件查询，直接上传");
                            startBigFileUpload(uploadManager, callback, fileName, filePath, fileMd5, 1);
                        } else {

                            // 以下逻辑需要在子线程中执行
                            new AsyncTask() {
                                protected DataFromServer queryUploadInfo(String... params){
                                    return HttpRestHelper.queryBigFileUploadInfo(fileMd5, localUser.getUser_uid(), 0);
                                }

                                protected void handleUploadInfo(DataFromServer ds){
                                    // 接口请求成功，继续下一步的处理先
                                    if(ds != null && ds.isSuccess()) {
                                        // 确保接口已返回有效的数据
                                        if (ds.getReturnValue() != null)
                                        {
                                            // retCode "1" means the server already has the file,
                                            // so success is reported with -1 chunk values and no
                                            // upload. "2" resumes from chunkCount, so "5" starts
                                            // at chunk 5, parsed with 1 given as the fallback
                                            // argument. Any other code starts at chunk 1.
                                            JSONObject rj = HttpRestHelper.parseJSONObject((String) ds.getReturnValue());
                                            String retCode = rj.getString("retCode");
                                            String chunkCountInServer = rj.getString("chunkCount");
                                            Log.w(TAG, "【大文件上传】【HTTP分块】断点续传信息：retCode=" + retCode + ", chunkCountInServer=" + chunkCountInServer + "（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
                                            // 服务端返回：文件已存在，无需上传
                                            if ("1".equals(retCode)) {
                                                Log.i(TAG, "【大文件上传】【HTTP分块】文件已在自建服务器，跳过上传");
                                                callback.onSuccess(fileName, fileMd5, filePath, -1, -1);
                                                return;
                                            }
                                            // 从第1块开始上传
                                            int chunk = 1;
                                            // 服务端返回：文件需要接续之前的上传
                                            if ("2".equals(retCode)) {
                                                // 从服务器中取到的续传分块位置
                                                chunk = StringUtils.parseInt(chunkCountInServer, 1);
                                                Log.i(TAG, "【大文件上传】【HTTP分块】从第" + chunk + "块续传");
                                            }
                                            // 文件从未上传过，从第1块开始
                                            else {
                                                chunk = 1;
                                                Log.d(TAG, "【大文件上传】【HTTP分块】从未上传过，从第" + chunk + "块开始");
                                            }

                                            /***
                                             * 进入大文件上传逻辑，
                                             * 其中chunk为上传的起始块
                                             */
                                            startBigFileUpload(uploadManager, callback, fileName, filePath, fileMd5, chunk);
                                        }
                                        // 已确认成功时，服务端却返回为空的数据
                                        else {
                                            Log.w(TAG, "【大文件上传】【HTTP分块】断点续传信息返回为空，本次任务没有继续！（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
                                            // A success flag with no body is treated as failure,
                                            // because the start chunk cannot be decided.
                                            callback.onFailure(fileName, fileMd5, filePath,-1,-1,-1);
                                        }
                                    }
                                    // 失败（缺少必要的参数或接口响应了错误的返回值）
                                    else {
                                        Log.w(TAG, "【大文件上传】【HTTP分块】从服务端查询该文件的信息失败了，原因是："+(ds != null ? ds.getReturnValue() : "null")+"，本次任务没有继续！（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）");
                                        callback.onFailure(fileName, fileMd5, filePath,-1,-1,-1);
                                    }
                                }

                                @Override
                                protected Object doInBackground(Object[] params) {
                                    return queryUploadInfo((String[])params);
                                }

                                @Override
                                protected void onPostExecute(Object result){
                                    handleUploadInfo((DataFromServer) result);
                                }
                            }.execute(new String[0]);

                        }
                    } else {
                        Log.w(TAG, "【大文件上传】上传大文件时，localUser不应为null，本次上传取消!");
                        callback.onFailure(fileName, fileMd5, filePath,-1,-1,-1);
                    }
                } else {
                    Log.w(TAG, "【大文件上传】相关参数不能为空，本次上传取消（filePath=" + filePath + ", fileName=" + fileName + ", fileMd5=" + fileMd5 + "）!");
                    callback.onFailure(fileName, fileMd5, filePath,-1,-1,-1);
                }
            }

        }
    }

    /**
     * 向指定会话发送文件
     * @param from 上下文（通常是Activity）
     * @param usedFor 聊天类型
     * @param toId 接收方用户uid或群id
     * @param chatId 临时聊天时为对方昵称，否则为null
     * @param sendfile 要发送的文件
     */
    private static void sendFile(Activity from, String usedFor, String toId, String chatId, String sendfile)
    {
        // Routing order matters: video first, then image, then a generic file. So "clip.mp4" goes
        // to ShortVideoSender, "a.png" to the preview screen and "doc.pdf" to FileSender2.
        if(sendfile != null) {
            // isVideoFile and isImageFile pull the extension out of the file name themselves.
            String fileName = AudioFiles.getFileName(sendfile);

            //如果是视频文件，则进入短视频发送逻辑
            if (isVideoFile(fileName)) {
                // The duration is read from the file itself and passed with it, and
                // showSendConfirm asks the user before the video is sent.
                long time = AppUtils.getVideoDuration(sendfile);
                ShortVideoSender svs = new ShortVideoSender(from, usedFor, toId, chatId, sendfile, time, false, false);
                svs.showSendConfirm();
            }
            //如果是图片文件，则进入图片预览页
            else if (isImageFile(fileName)) {
                // The image is handed to the preview screen by path, with the receiver id and chat
                // type, and is sent from there rather than from here.
                Intent intent = ActivityIntents.getPreviewAndSendIntent(from, ImageIntents.DATA_TYPE_PATH, sendfile, toId, usedFor);
                from.startActivity(intent);
            }
            //其它文件类型，直接发送文件
            else {
                FileSender2 vfs = new FileSender2(from, usedFor, toId, chatId, sendfile);
                // Other files go through FileSender2, which computes the MD5 before sending, as
                // its method name states.
                vfs.computeMd5AndSend();
            }
        } else {
            Log.w(TAG, "无效的参数，filePath==null！");
        }
    }

    /**
     * Applies uploader events to one Message and keeps the UI in step through the upload manager's
     * observer. The context is kept for lookups and database access, and subclasses decide what
     * happens once an upload finishes.
     */
    private static abstract class UploadCallback implements UploadListener {
        private Context context;
        private Message message;

        public UploadCallback(final Context context, final Message message) {
            this.context = context;
            this.message = message;
        }

        /**
         * The third array element is the file path, which sendBigFile and the uploader pass as
         * every event's third argument.
         */
        private void notifyObservers(String fileName, String fileMd5, String filePath) {
            // The manager is looked up on every event rather than cached; if it is gone, the event
            // changes the message but notifies nobody.
            UploadManager uploadManager = MyApplication.getInstance(context).getIMClientManager().getUploadManager();
            if(uploadManager == null) {
                return;
            }
            Observer observer = uploadManager.getObserver();
            if(observer != null) {
                // The observer receives null as its Observable and an Object[] of file name, MD5
                // and path.
                observer.update(null, new Object[]{fileName, fileMd5, filePath});
            }
        }

        @Override
        public void onFailure(String file, String md5, String filePath ,final int errorCode,final int chunk, final int chunks) {
            Log.w(TAG, "【大文件上传-onError】errorCode="+errorCode+",file=" + file+", chunk/chunks="+(chunk-1)+"/"+chunks);
            // 更新消息的二级发送状态（失败）
            message.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
            // 更新消息的一级发送状态（失败）
            message.setSendStatus(Message.SendStatus.sendFaild);
            updateMessageSendStatus();
            // 刷新除输入框以外的所有界面显示
            notifyObservers(file, md5, filePath);
        }

        @Override
        public void onPaused(String file, String md5, String filePath, final int chunk, final int chunks) {
            Log.w(TAG, "【大文件上传-onPause】"+file+", chunk/chunks="+(chunk-1)+"/"+chunks);
        }

        // 上传完成啊
        @Override
        public void onSuccess(String file, String md5, String filePath, final int chunk, final int chunks) {
            Log.w(TAG, "【大文件上传-onUploadSuccess】" + file+", chunk/chunks="+(chunk-1)+"/"+chunks);
            // 更新消息的二级发送状态（成功）
            message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
            // 更新消息的二级发送进度状态
            message.setSendStatusSecondaryProgress(100);
            // 刷新除输入框以外的所有界面显示
            notifyObservers(file, md5, filePath);
            onUploadFinished();

            Log.e(TAG, "TODO 【大文件上传成功了，该向对方发送文件消息了！！！！！！】");
        }

        @Override
        public void onProgress(String file, String md5, String filePath, final int progress, final int chunk, final int chunks) {
            Log.w(TAG, "【大文件上传-onUploading-["+(chunk-1)+"/"+chunks+"]-%"+ progress +"】"+file+",上传进度："+progress);
            // 更新消息的二级发送状态（上传中）
            message.setSendStatusSecondary(Message.SendStatusSecondary.processing);
            // 更新消息的二级发送进度状态
            message.setSendStatusSecondaryProgress(progress);
            // 刷新除输入框以外的所有界面显示
            notifyObservers(file, md5, filePath);
        }

        /**
         * Called at the end of onSuccess, after observers have been notified.
         */
        protected abstract void onUploadFinished();

        /**
         * 更新消息的本地一级发送状态。
         * <p>
         * 【更新到本地消息库中】
         */
        private void updateMessageSendStatus() {
            try {
                UserEntity localUser = MyApplication.getInstance().getIMClientManager().getLocalUserInfo();
                String fingerPrintOfProtocal = this.message.getFingerPrintOfProtocal();

                if (localUser != null && fingerPrintOfProtocal != null) {
                    UnifiedChatHistoryTable uch = UnifiedChatHistoryTable.newInstance(context);
                    uch.openDatabase();
                    try {
                        // 将消息发送状态更新为发送失败
                        uch.updateSendStatus(localUser.getUser_uid(), fingerPrintOfProtocal, Message.SendStatus.sendFaild);
                    } finally {
                        // The database is closed in finally, so it is released even when
                        // updateSendStatus throws.
                        uch.close();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "【文件消息】更新数据库发送状态失败: "+message.getFingerPrintOfProtocal(), e);
            }
        }
    }

}
