/*
 * Builds and parses the local video and thumbnail file names and turns them into local cache
 * directories or download URLs. The duration is written at the front of a recorded file's name,
 * "<millis>_<body>.mp4", and read back by the parsers. Names may also start with an id of at least
 * 32 characters that contains '-', in which case the duration is the second '_' part. Thumbnail
 * URLs reuse the prefix parsed from the video name, and any method returns null when its input or
 * the local user info is missing.
 */
package app.shortvideo;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.S3Url;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;

import app.util.AudioFiles;
import com.selsatec.chat.network.http.ServerHosts;

/**
 * 视频文件(视频录制/发送、视频下载/显示等)相关代码的工具类。
 *
 */
public abstract class VideoFileUtils {
	private static String TAG = "a";

	/**
	 * 构建本地(因录制等操作产生的)视频文件名。
	 *
	 * @param filenameBody
	 *            用来构建本地(因录制等操作产生的)视频文件名的唯一标识
	 * @return 构建完成后的视频文件名
	 */
	public static String buildVideoFileName(long durationMs, String filenameBody) {
		// A null body yields null rather than a name, so callers must check the result.
		if (filenameBody == null) {
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		return durationMs + "_" + filenameBody + ".mp4";
	}

	/**
	 * 构建本地视频封面图文件名.
	 *
	 * @param originalFileName
	 *            原始视频文件名(无论是本地视频还是网络上的视频都适用)
	 */
	public static String buildThumbFileName(String originalFileName) {
		if (originalFileName == null) {
			Log.w(TAG, "无效的参数：videoFileName == null!");
			return null;
		}
		int last = originalFileName.lastIndexOf('/');
		// If '/' is the last character, the whole string is kept as the body.
		String filenameBody = (last >= 0 && last < originalFileName.length() - 1)
				? originalFileName.substring(last + 1)
				: originalFileName;
		if (filenameBody.contains("_")) {
			String[] ps = filenameBody.split("_", -1);
			// Only names shaped like "<id>_<duration>_<rest>.mp4" take this branch; e.g.
			// "<id>_5000_abc.mp4" becomes "<id>_thumb_abc.jpg", dropping the duration.
			if (ps.length >= 3 && ps[0].length() >= 32 && ps[0].contains("-")) {
				String fp = ps[0];
				String sp = ps[2];
				if (sp != null && sp.endsWith(".mp4")) {
					sp = sp.substring(0, sp.length() - 4);
				}
				return fp + "_thumb_" + (sp != null ? sp : "") + ".jpg";
			}
		}
		// Any other name falls back to the audio helper's base name with a ".jpg" extension.
		return AudioFiles.buildFileBaseName(originalFileName) + ".jpg";
	}

	/**
	 * 根据文件MD5构建本地视频封面图文件名.
	 *
	 * @param originalFileMd5
	 *            视频文件MD5(无论是本地视频还是网络上的视频都适用)
	 */
	public static String buildThumbFileNameFromMd5(String originalFileMd5) {
		if (originalFileMd5 == null) {
			Log.w(TAG, "无效的参数：videoFileMd5 == null!");
			return null;
		}

		return originalFileMd5 + ".jpg";
	}

	/**
	 * 从视频文件名中提取秒级的播放长度。
	 *
	 * @param videoFileName
	 *            视频文件名
	 * @return 如果参数为有效的视频文件名则返回时长，否则返回0
	 */
	public static int getDurationSeconds(String videoFileName) {
		long durationMills = getDurationMillis(videoFileName);
		// Integer division truncates, so 5999 ms gives 5 seconds; zero or a failed parse gives 0.
		return durationMills > 0 ? (int) (durationMills / 1000) : 0;
	}

	/**
	 * 从视频文件名中提取毫秒级的播放长度。
	 *
	 * @param videoFileName
	 *            视频文件名
	 * @return 如果参数为有效的视频文件名则返回时长，否则返回0
	 */
	public static long getDurationMillis(String videoFileName) {
		long durationMills = 0;
		if (videoFileName != null && videoFileName.contains("_")) {
			int last = videoFileName.lastIndexOf('/');
			String filenameBody = (last >= 0 && last < videoFileName.length() - 1)
					? videoFileName.substring(last + 1)
					: videoFileName;
			// The limit of -1 keeps trailing empty parts, so the part counts checked below stay
			// accurate.
			String[] ps = filenameBody.split("_", -1);
			String dp = null;
			// For "<id>_5000_x.mp4" the duration is "5000"; for "5000_body.mp4", as built above,
			// it is the first part.
			if (ps.length >= 2 && ps[0].length() >= 32 && ps[0].contains("-")) {
				dp = ps[1];
			} else if (ps.length >= 1) {
				dp = ps[0];
			}
			if (dp != null && !(dp.isEmpty())) {
				try {
					// Text that does not parse as a number leaves the result at 0 instead of
					// throwing.
					durationMills = Long.parseLong(dp);
				} catch (Exception e) {
				}
			}
		}
		return durationMills;
	}

	/**
	 * 从视频文件名中提取前缀部分，主要用于制作视频封面等。
	 *
	 * @param videoFileName
	 *            视频文件名(须带目录前缀)
	 * @return 如果参数为有效的视频文件名则返回时前缀部分，否则返回null
	 * @see #buildVideoFileName(long, String)
	 */
	public static String getFileNamePrefix(String videoFileName) {
		String resultFileNamePrefix = null;
		// A name without '/' always returns null, even if it contains '_'.
		if (videoFileName != null && videoFileName.contains("/")) {
			// ctt/20160428/1461822694297_5b865fbf6d9d5b8f77e38daf2e3ee220.mp4
			String prefixAndExt = videoFileName.substring(videoFileName.lastIndexOf('/') + 1);
			// 1461822694297_5b865fbf6d9d5b8f77e38daf2e3ee220.mp4
			int prefixIndex = prefixAndExt.indexOf('_');
			// If there is no '_', or the name after the last '/' starts with '_', the prefix stays
			// null.
			if (prefixIndex > 0) {
				resultFileNamePrefix = prefixAndExt.substring(0, prefixIndex);
			}
		}
		return resultFileNamePrefix;
	}

	/**
	 * 取得本地图片文件默认存储目录地址(路径)。
	 *
	 * @return 本地图片文件默认存储目录地址(路径)
	 */
	public static String getImageDir() {
		// 取默认的缓存路径
		File cacheDir = AppUtils.getDefaultCacheDir();
		// Returns null when the cache directory is missing; the subdirectory itself is neither
		// checked nor created.
		return cacheDir != null && cacheDir.exists()
				? cacheDir.getAbsolutePath() + "/rainbowchatx_pro/img"
				: null;
	}

	/**
	 * 取得本地图片文件默认存储目录地址(路径)，末尾带"/"分隔符。
	 *
	 * @return 本地图片文件默认存储目录地址(路径)
	 * @see #getImageDir()
	 */
	public static String getImageDirWithSlash() {
		String imageDir = getImageDir();
		return imageDir == null ? null : imageDir + "/";
	}

	/**
	 * 取得本地短视频文件默认存储目录地址(路径)。
	 *
	 * @return 本地短视频文件默认存储目录地址(路径)
	 */
	public static String getShortVideoDir() {
		// 取默认的缓存路径
		File cacheDir = AppUtils.getDefaultCacheDir();
		return cacheDir != null && cacheDir.exists()
				? cacheDir.getAbsolutePath() + "/rainbowchatx_pro/shortvideo"
				: null;
	}

	/**
	 * 取得本地短视频文件默认存储目录地址(路径)，末尾带"/"分隔符。
	 *
	 * @return 本地短视频文件默认存储目录地址(路径)
	 * @see #getShortVideoDir()
	 */
	public static String getShortVideoDirWithSlash() {
		String shortVideoDir = getShortVideoDir();
		return shortVideoDir == null ? null : shortVideoDir + "/";
	}

	/**
	 * 根据视频文件名生成视频下载URL地址。
	 *
	 * @param context
	 *            上下文
	 * @param videoFileName
	 *            视频文件名
	 * @param videoFileMd5
	 *            视频文件md5
	 * @return 视频文件的下载URL地址，为null表示获取失败
	 */
	public static String getVideoDownloadUrl(Context context, String videoFileName,
			String videoFileMd5) {
		// With no file name, the request goes to the server download route with the local user's
		// uid; otherwise the name is resolved as an S3 key under "ChatVideo/".
		if (videoFileName == null || videoFileName.isEmpty()) {
			MyApplication app = MyApplication.getApplication(context);
			UserEntity localUi = app.getCoreManager().getLocalUserInfo();
			return localUi != null
					? ServerHosts.toServer("https://file.app.example/ShortVideoDownloader")
							+ "?user_uid=" + localUi.getUser_uid() + "&file_name="
							+ videoFileName + "&file_md5=" + videoFileMd5
					: null;
		} else {
			return S3Url.buildS3Url("ChatVideo/" + videoFileName);
		}
	}

	/**
	 * 根据视频文件名生成视频缩略图片下载URL地址。
	 *
	 * @param context
	 *            上下文
	 * @param videoFileName
	 *            视频缩略图对应的视频文件名（可带目录前缀）
	 * @param thumbImageFileName
	 *            视频缩略图文件名
	 * @param videoFileMd5
	 *            视频文件md5
	 * @return 图片文件的下载URL地址，为null表示获取失败
	 */
	public static String getThumbDownloadUrl(Context context, String videoFileName,
			String thumbImageFileName, String videoFileMd5) {
		// The route is picked by whether the MD5 is present, not by the thumbnail name; without an
		// MD5 the server thumbnail route is used.
		if (videoFileMd5 == null || videoFileMd5.isEmpty()) {
			MyApplication app = MyApplication.getApplication(context);
			UserEntity localUi = app.getCoreManager().getLocalUserInfo();
			return localUi != null
					? ServerHosts.toServer("https://file.app.example/ShortVideoThumbDownloader")
							+ "?user_uid=" + localUi.getUser_uid() + "&thumb_image_file_name="
							+ thumbImageFileName + "&video_file_md5=" + videoFileMd5
					: null;
		} else {
			String fileNamePrefix = getFileNamePrefix(videoFileName);
			String filename = null;
			// A directory and a prefix are both needed, e.g. "ctt/20160428/1461822694297_x.mp4"
			// with MD5 m gives "ctt/20160428/1461822694297_thumb_m.jpg".
			if (videoFileName != null && videoFileName.contains("/") && fileNamePrefix != null) {
				String fileSubdir = videoFileName.substring(0, videoFileName.lastIndexOf('/'));
				filename = fileNamePrefix
						+ "_thumb_" + videoFileMd5
						+ ".jpg";
				filename = fileSubdir + '/' + filename;
			} else {
				// 视频文件名不带目录或前缀时，按视频MD5生成封面图文件名
				filename = "thumb_"
						+ buildThumbFileNameFromMd5(videoFileMd5);
			}
			return S3Url.buildS3Url("ChatVideo/" + filename);
		}
	}
}
