package app.moments;

import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public abstract class MediaUrls {

	public static String buildPicturePath(String momentId, String fingerPrint) {
		if (TextUtils.isEmpty(momentId) || TextUtils.isEmpty(fingerPrint)) {
			return null;
		}
		// The fingerprint is trimmed and lowercased, and ".jpg" is added unless it already ends in
		// .jpg or .jpeg; e.g. ("42", " AB12 ") gives "42/ab12.jpg".
		String fileName = fingerPrint.trim().toLowerCase(Locale.US);
		if (!fileName.endsWith(".jpg") && !fileName.endsWith(".jpeg")) {
			fileName = fileName + ".jpg";
		}
		return momentId + "/" + fileName;
	}

	public static String buildPictureUrlPath(String momentId, String fingerPrint) {
		String path = buildPicturePath(momentId, fingerPrint);
		return TextUtils.isEmpty(path) ? null : "MomentsPicture/" + path;
	}

	public static String buildVideoPath(String momentId, String fingerPrint, long durationMs, String codec) {
		if (TextUtils.isEmpty(momentId) || TextUtils.isEmpty(fingerPrint)) {
			return null;
		}
		return momentId + "/" + buildVideoFileName(fingerPrint, durationMs, codec);
	}

	/**
	 * Unlike pictures, the fingerprint is used as given; ("f1", 33000, " H264") gives
	 * "f1_33000_h264.mp4", and an empty codec gives "f1_33000_unknown.mp4".
	 */
	private static String buildVideoFileName(String fingerPrint, long durationMs, String codec) {
		StringBuilder builder = new StringBuilder();
		builder.append(fingerPrint);
		builder.append("_").append(durationMs);
		if (!TextUtils.isEmpty(codec)) {
			builder.append("_").append(codec.trim().toLowerCase(Locale.US));
		} else {
			builder.append("_unknown");
		}
		builder.append(".mp4");
		return builder.toString();
	}

	public static String buildVideoUrlPath(String momentId, String fingerPrint, long durationMs, String codec) {
		String path = buildVideoPath(momentId, fingerPrint, durationMs, codec);
		return TextUtils.isEmpty(path) ? null : "MomentsVideo/" + path;
	}

	public static String buildThumbPath(String momentId, String fingerPrint, long durationMs, String codec) {
		if (TextUtils.isEmpty(momentId) || TextUtils.isEmpty(fingerPrint)) {
			return null;
		}
		return momentId + "/" + buildThumbFileName(fingerPrint, durationMs, codec);
	}

	/**
	 * Same scheme as video names with "_thumb" after the fingerprint and a .jpg extension, e.g.
	 * "f1_thumb_33000_h264.jpg".
	 */
	private static String buildThumbFileName(String fingerPrint, long durationMs, String codec) {
		StringBuilder builder = new StringBuilder();
		builder.append(fingerPrint).append("_thumb");
		builder.append("_").append(durationMs);
		if (!TextUtils.isEmpty(codec)) {
			builder.append("_").append(codec.trim().toLowerCase(Locale.US));
		} else {
			builder.append("_unknown");
		}
		builder.append(".jpg");
		return builder.toString();
	}

	public static String buildThumbUrlPath(String momentId, String fingerPrint, long durationMs, String codec) {
		String path = buildThumbPath(momentId, fingerPrint, durationMs, codec);
		// Thumbnails share the "MomentsVideo/" prefix with their videos.
		return TextUtils.isEmpty(path) ? null : "MomentsVideo/" + path;
	}

	/**
	 * Keeps only the last name component of the path; an empty path, or one whose last component
	 * is empty, yields "file".
	 */
	public static String getSafeFileName(String path) {
		if (TextUtils.isEmpty(path)) {
			return "file";
		}
		return sanitizeFileName(new File(path).getName());
	}

	public static String getFingerPrint() {
		return Protocal.genFingerPrint();
	}

	public static long roundToSecond(long durationMs) {
		// Non-positive durations become 33000 ms; others are truncated down to whole seconds, so
		// 4999 becomes 4000.
		return durationMs <= 0 ? 33L * 1000L : (durationMs / 1000L) * 1000L;
	}

	/**
	 * Empty input is returned unchanged, so null stays null; full URLs and paths that already
	 * carry a known prefix pass through as they are.
	 */
	public static String toRemotePath(String bizPath, int cacheFileType) {
		if (TextUtils.isEmpty(bizPath)) {
			return bizPath;
		}
		if (bizPath.startsWith("http://")
				|| bizPath.startsWith("https://")
				|| bizPath.startsWith("MomentsPicture/")
				|| bizPath.startsWith("MomentsVideo/")
				|| bizPath.startsWith("Moments/Picture/")
				|| bizPath.startsWith("Moments/Video/")) {
			return bizPath;
		}

		// Type 2 selects the video prefix and any other value the picture prefix; e.g.
		// ("42/a.jpg", 1) gives "MomentsPicture/42/a.jpg".
		String prefix = (cacheFileType == 2)
				? "MomentsVideo"
				: "MomentsPicture";
		if (bizPath.startsWith(prefix + "/")) {
			return bizPath;
		}
		return prefix + "/" + bizPath;
	}

	private static String sanitizeFileName(String name) {
		if (TextUtils.isEmpty(name)) {
			return "file";
		}
		// Backslashes are replaced as well, because File treats only '/' as a separator on
		// Android.
		return name.replace("/", "_").replace("\\", "_");
	}
}
