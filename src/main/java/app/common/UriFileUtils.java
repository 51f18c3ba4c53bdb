package app.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.selsatec.chat.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for files the system hands over as content or file Uris: name/type/size/date lookup and
 * copying the content into a private file.
 */
public final class UriFileUtils {

    private static final String TAG = "UriFileUtils";

    private UriFileUtils() {
    }

    /** What the provider reports about the file a Uri points at. */
    public static class FileInfo {
        String name;
        String type;
        long size;
        long lastModified;

        public String getName() { return name; }
        public String getType() { return type; }
        public long getSize() { return size; }
        public long getLastModified() { return lastModified; }
        public long length() { return size; }
    }

    public static class UriFileInfo extends FileInfo {
    }

    public static FileInfo getFileInfo(Context context, Uri uri) {
        return queryUriInfo(context, uri);
    }

    /** Name, MIME type, size and last-modified time of the Uri's file; null when it can't be read. */
    public static UriFileInfo queryUriInfo(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        UriFileInfo info = new UriFileInfo();
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File f = new File(uri.getPath());
            if (!f.exists()) {
                return null;
            }
            info.name = f.getName();
            info.size = f.length();
            info.lastModified = f.lastModified();
            info.type = context.getContentResolver().getType(uri);
            return info;
        }
        ContentResolver cr = context.getContentResolver();
        info.type = cr.getType(uri);
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (i >= 0) info.name = c.getString(i);
            i = c.getColumnIndex(OpenableColumns.SIZE);
            if (i >= 0 && !c.isNull(i)) info.size = c.getLong(i);
            i = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
            if (i >= 0 && !c.isNull(i)) info.lastModified = c.getLong(i);
        } catch (Exception e) {
            Log.w(TAG, "query " + uri + " failed", e);
            return null;
        }
        return info;
    }

    /** Copies what the Uri points at into file; false when it can't be opened or written. */
    public static boolean copyToFile(Uri uri, File file) {
        Context context = MyApplication.getInstance();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "copy " + uri + " -> " + file + " failed", e);
            return false;
        }
    }

    public static boolean copyUriToFile(Uri uri, File file) {
        return copyToFile(uri, file);
    }

    /**
     * The local file behind a Uri: the path of a file Uri, the media store's _data path of a content
     * Uri when it has one, else a copy of the content in the cache folder.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return new File(c.getString(0));
            }
        } catch (Exception e) {
            Log.d(TAG, "no _data for " + uri);
        }
        FileInfo info = queryUriInfo(context, uri);
        String name = info != null && info.name != null ? new File(info.name).getName() : "";
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = String.valueOf(uri.hashCode());
        }
        File copy = new File(context.getCacheDir(), name);
        return copyToFile(uri, copy) ? copy : null;
    }
}
