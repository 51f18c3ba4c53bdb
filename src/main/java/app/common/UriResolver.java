package app.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Finds the file behind a file: or MediaStore content: Uri (before Android Q, where the media
 * column still holds a path). Null when there is none.
 */
public class UriResolver {
    public static File resolveFile(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null)
            return uri.getPath() != null ? new File(uri.getPath()) : null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor c = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String path = c.getString(0);
                return path != null ? new File(path) : null;
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}
