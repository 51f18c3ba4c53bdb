/*
 * Launches an external app to view a local file, choosing the intent and MIME type from the file's
 * extension. openFile checks that the file exists, lowercases the text after the last dot, and
 * passes the path to one of three intent builders. Media and generic view intents reach the file
 * through a FileProvider content URI from getFileUri. HTML files instead get a content URI under a
 * different authority built directly from the raw path. Any exception while building or launching
 * the intent is logged and yields false, so true means only that startActivity did not throw.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

public abstract class FileOpener {
    private static Intent createHtmlIntent(String filePath) {
        Uri richPath = Uri.parse(filePath)
                .buildUpon()
                .encodedAuthority("com.android.htmlfileprovider")
                .scheme("content")
                .encodedPath(filePath)
                .build();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(richPath, "text/html");

        // 授予对 URI 的临时访问权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Unlike createViewIntent, this adds CLEAR_TOP but not FLAG_ACTIVITY_NEW_TASK, so it relies on
     * the caller's context being able to start an activity in its own task.
     */
    private static Intent createMediaIntent(Context context, String filePath, String fileType) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        Uri fileUri = getFileUri(context, new File(filePath));
        intent.setDataAndType(fileUri, fileType);

        // 授予对 URI 的临时访问权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-activity context.
     */
    private static Intent createViewIntent(Context context, String filePath, String fileType) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(context, new File(filePath)), fileType);

        // 授予对 URI 的临时访问权限
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * 获取 Uri
     *
     * @param context 上下文
     * @param file    对应的文件
     * @return uri
     */
    public static Uri getFileUri(Context context, File file) {
        // The authority must match the provider declared for the app. getUriForFile throws for
        // files outside the provider's configured paths, and openFile catches that exception.
        return FileProvider.getUriForFile(context.getApplicationContext(), "com.gt.pigeon.android.provider", file);
    }

    //按扩展名选择合适的应用打开文件
    public static boolean openFile(Context context, String path) {
        boolean result = false;

        try {
            /* 取得扩展名 */
            File f = new File(path);
            // A missing file returns false before any intent is built.
            if (!f.exists())
                return false;
            // "Report.PDF" gives "pdf". A name without a dot gives the whole name, because
            // lastIndexOf returns -1 and -1 + 1 = 0; for example "README" gives "readme", which
            // falls through to the wildcard type.
            String end = f.getName().substring(f.getName().lastIndexOf(".") + 1, f.getName().length()).toLowerCase(Locale.getDefault());
            if (end == null) {
                end = "";
            }
            /* 依扩展名的类型决定MimeType */
            Intent intent;

            // Audio and video go through the media builder; every other type uses the view
            // builder, except HTML.
            if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") ||
                    end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
                intent = createMediaIntent(context, path, "audio/*");
            } else if (end.equals("3gp") || end.equals("mp4")) {
                intent = createMediaIntent(context, path, "video/*");
            } else if (end.equals("jpg") || end.equals("gif") || end.equals("png") ||
                    end.equals("jpeg") || end.equals("bmp")) {
                intent = createViewIntent(context, path, "image/*");
            } else if (end.equals("apk")) {
                intent = createViewIntent(context, path, "application/vnd.android.package-archive");
            } else if (end.equals("html") || end.equals("htm")) {
                intent = createHtmlIntent(path);
            } else if (end.equals("ppt")) {
                intent = createViewIntent(context, path, "application/vnd.ms-powerpoint");
            } else if (end.equals("xls")) {
                intent = createViewIntent(context, path, "application/vnd.ms-excel");
            } else if (end.equals("doc")) {
                intent = createViewIntent(context, path, "application/msword");
            } else if (end.equals("pdf")) {
                intent = createViewIntent(context, path, "application/pdf");
            } else if (end.equals("chm")) {
                intent = createViewIntent(context, path, "application/x-chm");
            } else if (end.equals("txt")) {
                intent = createViewIntent(context, path, "text/plain");
            } else {
                // An unknown extension uses the wildcard type, so the system may offer any app
                // that accepts a generic view.
                intent = createViewIntent(context, path, "*/*");
            }
            // If no app handles the intent, startActivity throws ActivityNotFoundException; the
            // catch below turns that into a false result.
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            Log.w(FileOpener.class.getSimpleName(), e);
        }
        return result;
    }

}
