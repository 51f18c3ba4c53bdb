package app.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a directory, under the file name it asks for (a file servlet's file_name
 * parameter), else the last segment of the URL's path (query dropped).
 * The file is written beside its final name and renamed when complete, so a half-written file is
 * never taken for a downloaded one.
 */
public class AsyncDownloader {
    private static final String TAG = AsyncDownloader.class.getSimpleName();

    public interface ProgressListener {
        void onProgress(int percent);
    }

    /** The file name a URL is saved under. */
    public static String fileNameOf(String url) {
        String asked = android.net.Uri.parse(url).getQueryParameter("file_name");
        if (asked != null) {
            asked = new File(asked).getName();
            if (!asked.isEmpty() && !asked.equals(".") && !asked.equals(".."))
                return asked;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        return q >= 0 ? name.substring(0, q) : name;
    }

    /**
     * Downloads url into dir now and returns the saved path; an existing file is kept unless
     * overwrite. timeoutMs 0 uses the default timeout, a null fileName the URL's.
     */
    public static String download(String url, String dir, int timeoutMs, String fileName, boolean overwrite)
            throws IOException {
        return download(url, dir, timeoutMs, fileName, overwrite, null);
    }

    static String download(String url, String dir, int timeoutMs, String fileName, boolean overwrite,
                           ProgressListener listener) throws IOException {
        if (url == null || dir == null)
            throw new IOException("url or dir missing");
        File target = new File(dir, fileName != null ? fileName : fileNameOf(url));
        if (target.exists() && target.length() > 0 && !overwrite)
            return target.getAbsolutePath();
        File parent = target.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        File part = new File(target.getPath() + ".part");
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs > 0 ? timeoutMs : 15000);
        conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : 30000);
        long total = conn.getContentLengthLong();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[16 * 1024];
            long done = 0;
            int lastPercent = -1, n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (listener != null && total > 0) {
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent)
                        listener.onProgress(lastPercent = percent);
                }
            }
            if (total > 0 && done != total)
                throw new IOException("incomplete download " + done + "/" + total);
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (target.exists())
            target.delete();
        if (!part.renameTo(target))
            throw new IOException("cannot rename " + part);
        return target.getAbsolutePath();
    }

    /**
     * Downloads in the background; onPreExecute and onProgressUpdate (percent) run on the main
     * thread, then onSuccess(savedPath) or onFailure(e).
     */
    public abstract static class DownloadTask extends AsyncTask<Void, Integer, Object> {
        protected final Context context;
        protected final String url;
        protected final String savedDir;

        public DownloadTask(Context context, String url, String savedDir) {
            this.context = context;
            this.url = url;
            this.savedDir = savedDir;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                return download(url, savedDir, 0, null, false, p -> publishProgress(p));
            } catch (Exception e) {
                Log.w(TAG, "download failed: " + url, e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof String)
                onSuccess((String) result);
            else
                onFailure((Exception) result);
        }

        protected void onSuccess(String savedPath) {
            onDownloadDone(savedPath);
        }

        protected void onFailure(Exception e) {
            onDownloadFailed(e);
        }

        protected void onDownloadDone(String savedPath) {
        }

        protected void onDownloadFailed(Exception e) {
        }
    }
}
