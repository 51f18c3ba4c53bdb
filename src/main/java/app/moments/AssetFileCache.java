/*
 * Copies a bundled asset into the app's cache directory once and returns the copy's absolute path,
 * reusing a non-empty earlier copy on later calls. It also offers prefix checks that tell
 * "asset:"-style paths and http/https URLs apart.
 */
package app.moments;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 简单的封装：
 * 1. 将 assets 中的文件复制到缓存目录，并返回本地绝对路径；
 * 2. 识别 http 开头的远程地址。
 */
public abstract class AssetFileCache {

  public static boolean isAssetPath(String path) {
    return path != null && path.startsWith("asset:");
  }

  public static boolean isHttpUrl(String path) {
    return path != null && (path.startsWith("http://") || path.startsWith("https://"));
  }

  public static String getCachedFilePath(Context context, String assetPath) {
    if (context == null || TextUtils.isEmpty(assetPath)) {
      return null;
    }
    // Slashes and backslashes become underscores, so a nested asset path maps to one flat cache
    // file name; for example "img/a.jpg" becomes "moments_demo_img_a.jpg".
    String fileName = "moments_demo_" + assetPath.replace('/', '_').replace('\\', '_');
    File target = new File(context.getCacheDir(), fileName);
    // A zero-length file is treated as absent, so an empty leftover is copied again.
    if (target.exists() && target.length() > 0) {
      return target.getAbsolutePath();
    }

    try (InputStream input = context.getAssets().open(assetPath);
         FileOutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int len;
      while ((len = input.read(buffer)) != -1) {
        output.write(buffer, 0, len);
      }
      output.flush();
      return target.getAbsolutePath();
    } catch (Exception ignored) {
      // A partly written file is deleted because its non-zero length would otherwise make the
      // check above reuse it as a complete copy.
      if (target.exists()) {
        target.delete();
      }
      return null;
    }
  }
}
