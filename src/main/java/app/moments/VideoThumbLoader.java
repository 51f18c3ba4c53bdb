/*
 * Shows video thumbnails in ImageViews: a given thumbnail path is loaded as an image, otherwise
 * the first frame of the video is extracted on a new thread and kept in memory, keyed by video
 * path. pendingThumbs records the latest video path asked for on each view, so a late background
 * result is applied only if the view still wants that video. preloadThumb fills the cache ahead of
 * time for non-HTTP videos.
 */
package app.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.widget.ImageView;

import com.selsatec.chat.R;
import com.selsatec.chat.network.http.S3Url;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class VideoThumbLoader {

	/**
	 * Concurrent because background extraction threads write to it while the UI thread reads it.
	 */
	private static final Map<String, Bitmap> thumbCache = new ConcurrentHashMap<>();

	/** Video path most recently requested for each view. Accessed on the UI thread only. */
	private static final Map<ImageView, String> pendingThumbs = new WeakHashMap<>();

	/**
	 * Returns null when the path cannot be resolved or extraction throws; the retriever is
	 * released in every case.
	 */
	private static Bitmap extractVideoFrame(Context ctx, String videoPath) {
		String localPath = resolveLocalPath(ctx, videoPath);
		if (TextUtils.isEmpty(localPath)) {
			return null;
		}

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (AssetFileCache.isHttpUrl(localPath)) {
				// HTTP sources use the overload that takes request headers, here an empty map.
				retriever.setDataSource(localPath, new HashMap<String, String>());
			} else {
				retriever.setDataSource(localPath);
			}
			return retriever.getFrameAtTime(0L);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	private static void setBitmapOnView(ImageView imageView, Bitmap bmp) {
		imageView.setImageBitmap(bmp);
	}

	/**
	 * Runs off the UI thread; the frame is cached even if the view has moved on, so a later
	 * display of the same video hits the cache.
	 */
	private static void loadThumbInBackground(Context ctx, String videoPath, String cacheKey, ImageView imageView) {
		Bitmap bmp = extractVideoFrame(ctx, videoPath);
		if (bmp != null) {
			thumbCache.put(cacheKey, bmp);
		}

		if (bmp == null) {
			return;
		}

		// The view may have been given another video in the meantime, so the bitmap is set only if
		// the path recorded for it still matches.
		imageView.post(() -> {
			if (cacheKey.equals(pendingThumbs.get(imageView))) {
				setBitmapOnView(imageView, bmp);
			}
		});
	}

	private static void cacheThumb(Context ctx, String videoPath) {
		Bitmap bmp = extractVideoFrame(ctx, videoPath);
		if (bmp != null) {
			thumbCache.put(videoPath, bmp);
		}
	}

	public static void loadThumb(Context ctx, String videoPath, ImageView imageView) {
		displayThumb(ctx, videoPath, null, imageView);
	}

	public static void displayThumb(Context ctx, String videoPath, String thumbPath, ImageView imageView) {
		if (ctx == null || imageView == null) {
			return;
		}

		// Recorded first, so a background load started earlier for another video on this view is
		// ignored when it finishes.
		pendingThumbs.put(imageView, videoPath);
		// The placeholder stays visible if no thumbnail or frame can be produced.
		imageView.setImageResource(R.drawable.common_default_short_video_thumb_120dp_3x);
		String resolvedThumbPath = resolveThumbPath(thumbPath);
		if (!TextUtils.isEmpty(resolvedThumbPath)) {
			MomentsImageLoader.loadImage(imageView, resolvedThumbPath);
			return;
		}

		if (TextUtils.isEmpty(videoPath)) {
			return;
		}

		Bitmap cached = thumbCache.get(videoPath);
		// A recycled cached bitmap cannot be drawn, so the frame is extracted again.
		if (cached != null && !cached.isRecycled()) {
			imageView.setImageBitmap(cached);
			return;
		}

		new Thread(() -> loadThumbInBackground(ctx, videoPath, videoPath, imageView)).start();
	}

	public static void preloadThumb(Context ctx, String videoPath) {
		// Remote URLs are never preloaded, and paths already in the cache are not extracted again.
		if (ctx == null || TextUtils.isEmpty(videoPath) || AssetFileCache.isHttpUrl(videoPath)) {
			return;
		}

		if (thumbCache.containsKey(videoPath)) {
			return;
		}

		new Thread(() -> cacheThumb(ctx, videoPath)).start();
	}

	/**
	 * HTTP URLs and existing local files are used as given; anything else is treated as a business
	 * path under the video prefix (type 2) and turned into an S3 URL.
	 */
	private static String resolveThumbPath(String thumbPath) {
		if (TextUtils.isEmpty(thumbPath)) {
			return null;
		}
		if (AssetFileCache.isHttpUrl(thumbPath)) {
			return thumbPath;
		}
		File localFile = new File(thumbPath);
		if (localFile.exists()) {
			return thumbPath;
		}
		return S3Url.buildS3Url(MediaUrls.toRemotePath(thumbPath, 2));
	}

	private static String resolveLocalPath(Context ctx, String videoPath) {
		if (AssetFileCache.isAssetPath(videoPath)) {
			// The path, without its first six characters, is looked up in the asset file cache.
			return AssetFileCache.getCachedFilePath(ctx, videoPath.substring(6));
		}
		if (AssetFileCache.isHttpUrl(videoPath)) {
			return videoPath;
		}
		File file = new File(videoPath);
		// A missing local file gives null, so no frame is extracted.
		return file.exists() ? file.getAbsolutePath() : null;
	}
}
