/*
 * Runs downloads of received chat files off the main thread with AsyncTask. A subclass supplies
 * the completion and error callbacks and may override reportProgress. doInBackground returns the
 * file's path, the caught exception, or null when cancelled, and onPostExecute turns a path or an
 * exception into the matching callback.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background file transfers of received chat files.
 */
public class FileTasks {

    /**
     * Downloads url into dir/fileName, appending to what is already there: the request asks for the
     * bytes from the current length on (a Range header), so a cancelled (paused) task resumes where it stopped.
     * Progress (percent of fileLength, as an Integer[]) goes to onProgressUpdate, then
     * onDownloadComplete(path) or onDownloadError(e); a cancelled task reports neither.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public abstract static class DownloadTask extends AsyncTask {
        private static final String TAG = "FileTasks";
        protected final Context context;
        private final String url;
        private final File file;
        // The expected total size. At 0 or below, both the percent progress and the final size
        // check are skipped.
        private final long fileLength;

        public DownloadTask(Context context, String url, String dir, String fileName, long fileLength) {
            this.context = context;
            this.url = url;
            this.file = new File(dir, fileName);
            this.fileLength = fileLength;
        }

        /** Reports the file as downloaded without going to the network. */
        public void finishDirectly() {
            // Runs on the caller's thread and does not check that the file exists.
            onDownloadComplete(file.getAbsolutePath());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists())
                    dir.mkdirs();
                // Bytes already on disk from an earlier run become the resume point.
                long done = file.exists() ? file.length() : 0;
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (done > 0)
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                // If the server answers with anything other than 206, done returns to 0, and the
                // file is then opened without append, so it is rewritten from its first byte. The
                // cast expects an HTTP(S) URL; for any other kind, the resulting exception is
                // returned as an error by the catch below.
                if (done > 0 && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                    done = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buf = new byte[32 * 1024];
                    int n;
                    // Cancellation is checked before each read, so a cancelled task stops after at
                    // most one more 32 KiB block.
                    while (!isCancelled() && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        if (fileLength > 0)
                            publishProgress((Object[]) new Integer[]{(int) (done * 100 / fileLength)});
                    }
                }
                // The partial file stays on disk, which is what a later run resumes from.
                if (isCancelled())
                    return null;
                // For example, 900 of 1000 bytes ends here as an error, and the next run asks for
                // bytes=900-.
                if (fileLength > 0 && done != fileLength)
                    throw new IOException("downloaded " + done + " of " + fileLength + " bytes");
                return file.getAbsolutePath();
            } catch (Exception e) {
                Log.w(TAG, "download failed: " + url, e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof String)
                onDownloadComplete((String) result);
            else if (result instanceof Exception)
                onDownloadError((Exception) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Integer[]) values);
        }

        // No-op by default; values[0] holds the percent.
        protected void reportProgress(Integer... values) {
        }

        protected abstract void onDownloadComplete(String filePath);

        protected abstract void onDownloadError(Exception e);
    }
}
