/*
 * Checks for a newer APK of the running app, downloads it and opens the system installer for it.
 * doUpdate first asks isDownloadNeeded whether a cached APK in the app cache directory already
 * matches targetVersion, or whether any cached APK exists when the target is 0. If so, it installs
 * that APK at once. Otherwise it shows a progress dialog and starts a worker thread that streams
 * the URL into the cached file, reports byte counts to DownloadHandler, then checks the file and
 * hands it to installApk on the UI thread. installApk opens the installer only when the archive
 * parses and has the same package name and signatures as the running app, and sixty seconds later
 * compares version codes.
 */
package app.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.AppUtils;
import com.selsatec.chat.walletNew.WalletListLoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * @desc  检查新版本是否有效的辅助类，它适合在客户端启动时启动一个新线程进行新版本检查，会在必要时自动从真实文件地址下载最新客户端版本。
 */
public class AutoUpdateDaemon {
	private final static String TAG = "d";

	/**
	 * Used as the Context for package queries, dialogs and toasts and as the target of
	 * runOnUiThread; the constructors already dereference it, so it must be non-null from
	 * construction on.
	 */
	public Activity activity = null;
	/**
	 * Created in showProgressDialog and touched both by runnables posted from the download thread
	 * and by DownloadHandler; the success path sets it to null after dismissing, while the error
	 * paths only dismiss it.
	 */
	private ProgressDialog progressDialog;
	// APK的下载URL，其文件名必须以".apk"结尾
	private String downloadUrl = null;
	// 服务端新版的版本号
	private int targetVersion = 0;

	/**
	 * Written on the download thread and read by DownloadHandler; it stays at or below 0 when the
	 * server gives no usable length, and that turns off percentage updates.
	 */
	private long totalBytes = 0; // APK总大小
	private long downloadedBytes = 0; // 已下载的字节数

	/**
	 * Upper bound for a single read in the copy loop: 8 * 1024 = 8192 bytes.
	 */
	private final int bufferSize = 8 * 1024; // 8K blocks

	/**
	 * Both handlers use the no-argument Handler constructor, so they bind to the Looper of the
	 * thread that constructs this object; building it on the main thread is what makes progress
	 * updates and the delayed install check run there.
	 */
	private DownloadHandler progressHandler = new DownloadHandler();
	private Thread downloadThread = null; // 下载线程引用

	// 主线程Handler，用于延迟操作
	private Handler mainHandler = new Handler();

	// 记录当前应用版本号，用于检测安装是否成功
	private int currentVersion = 0;

	// 标记是否已经启动安装流程
	private boolean awaitingInstall = false;

	/**
	 * 构造一个检测新版本是否有效的辅助类对象（未指定服务端新版的版本号）
	 * 
	 * @param activity
	 *            Activity当前活动对象
	 * @param downloadUrl
	 *            直接指向最要客户端下载地址的URL，它直接用于download过程
	 */
	public AutoUpdateDaemon(Activity activity, String downloadUrl) {
		this.activity = activity;
		this.downloadUrl = downloadUrl;
		// A target of 0 means no version is known: isDownloadNeeded then installs any parseable
		// cached APK, and the dialog message leaves out the version.
		this.targetVersion = 0;

		// 记录当前应用版本号
		this.currentVersion = getCurrentVersionCode();

		Log.d(TAG, "【AutoUpdateDaemon】构造函数：下载URL=" + downloadUrl + ", 当前应用版本号=" + currentVersion);
	}

	/**
	 * 构造一个检测新版本是否有效的辅助类对象
	 * 
	 * @param activity
	 *            Activity当前活动对象
	 * @param downloadUrl
	 *            直接指向最要客户端下载地址的URL，它直接用于download过程
	 * @param targetVersion
	 *            服务端新版的版本号
	 */
	public AutoUpdateDaemon(Activity activity, String downloadUrl, String targetVersion) {
		this.activity = activity;
		this.downloadUrl = downloadUrl;

		// 记录当前应用版本号
		this.currentVersion = getCurrentVersionCode();

		try {
			// A non-numeric string, such as "abc", falls back to 0, so this instance then behaves
			// like one built with the two-argument constructor.
			this.targetVersion = Integer.valueOf(targetVersion);
		} catch (NumberFormatException e) {
			Log.w(TAG, "【AutoUpdateDaemon】版本号格式错误: " + targetVersion + "，将使用0作为默认值", e);
			this.targetVersion = 0;
		}

		Log.d(TAG, "【AutoUpdateDaemon】构造函数：下载URL=" + downloadUrl + ", 目标版本号="
				+ this.targetVersion + ", 当前应用版本号=" + currentVersion);
	}

	/**
	 * 检测是否需要下载新版本APK文件。
	 * 
	 * @return 如果当前没有最新版APK文件（需要重新下载）则返回true;否则返回false。
	 */
	private boolean isDownloadNeeded() throws IOException {
		// 本地新版APK文件
		File f = getApkFile();
		Log.d(TAG, "【AutoUpdateDaemon】检查本地APK文件: " + f.getAbsolutePath()
				+ ", 是否存在: " + f.exists());

		boolean isDownloadNeeded = true;
		// 如果之前下载的新版APK文件不存在
		if (!f.exists()) {
			Log.d(TAG, "【AutoUpdateDaemon】本地APK文件不存在，需要下载");
			isDownloadNeeded = true;
		} else {
			// APK文件存在,得到本地新版APK的版本号
			PackageInfo packageInfo = activity
					.getPackageManager()
					.getPackageArchiveInfo(f.getAbsolutePath(),
							PackageManager.GET_ACTIVITIES);
			// getPackageArchiveInfo returns null for a file that cannot be parsed as an APK.
			if (packageInfo != null) {
				// Example: with target 42, a cached APK of version 42 is installed directly, while
				// a cached 41 falls to the else branch and is downloaded again over the same file;
				// with target 0, any cached version above 0 is installed.
				final int fVersion = packageInfo.versionCode;
				Log.d(TAG, "【AutoUpdateDaemon】本地APK版本: " + fVersion + ", 需要下载的版本: " + targetVersion);

				// 当服务器返回的版本号为0时，本地已存在APK文件则直接弹出安装界面
				// 当服务器版本号大于0时，检查本地APK版本是否与目标版本一致
				if (targetVersion > 0 && fVersion == targetVersion) {
					// 之前下载的APK版本和这次需要更新的完全一样，直接弹出安装对话框
					Log.d(TAG, "【AutoUpdateDaemon】本地已存在相同版本的APK，直接安装");
					isDownloadNeeded = false;

					// runOnUiThread runs the install immediately if this is already the UI thread
					// and posts it otherwise; in both cases this method returns false, and
					// doUpdate skips the download.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							installApk(f);
						}
					});
				} else if (targetVersion == 0 && fVersion > 0) {
					// 服务器版本号为0，但本地已存在APK文件，直接弹出安装界面
					Log.d(TAG, "【AutoUpdateDaemon】服务器版本号为0，但本地存在APK(版本: "
							+ fVersion + ")，直接安装");
					isDownloadNeeded = false;

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							installApk(f);
						}
					});
				} else {
					Log.d(TAG, "【AutoUpdateDaemon】本地APK版本(" + fVersion + ")与目标版本("
							+ targetVersion + ")不一致，需要重新下载");
					isDownloadNeeded = true;
				}
			} else {
				// Also reached when getApkFile has just created an empty placeholder file, because
				// an empty archive cannot be parsed.
				Log.d(TAG, "【AutoUpdateDaemon】本地APK文件损坏或无法读取，需要重新下载");
				isDownloadNeeded = true;
			}
		}
		return isDownloadNeeded;
	}

	/**
	 * 检查安装结果，判断版本号是否已更新
	 * 如果版本号未变化，说明用户可能取消了安装或安装失败
	 */
	private void checkInstallResult() {
		// Runs from the 60000 ms delayed post in installApk; it does nothing unless an install is
		// pending, and every branch clears the flag, so a later post finds it false and returns.
		try {
			// 仅在等待安装时检查，避免重复检查
			if (!awaitingInstall) {
				Log.d(TAG, "【AutoUpdateDaemon】不再等待安装，取消检查");
				return;
			}

			int newVersion = getCurrentVersionCode();
			Log.d(TAG, "【AutoUpdateDaemon】检查安装结果：当前版本号=" + newVersion + ", 之前版本号=" + currentVersion);

			// Compares against the version code read in the constructor; an unchanged code after
			// 60 seconds is taken as not installed, and nothing beyond logging follows.
			if (newVersion != currentVersion) {
				// 版本号已更新，说明安装成功
				Log.d(TAG, "【AutoUpdateDaemon】✅ 应用已更新，版本号从 " + currentVersion + " 升级到 " + newVersion);
				awaitingInstall = false;
			} else {
				// 版本号未变化，可能用户还未完成安装或取消了安装
				Log.w(TAG, "【AutoUpdateDaemon】版本号未变化（" + newVersion + "），可能用户还未完成安装或取消了安装");
				awaitingInstall = false;

				if (activity != null && !activity.isFinishing()) {
					Log.d(TAG, "【AutoUpdateDaemon】安装检查完成，如果用户取消了安装，下次启动时会再次提示");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "【AutoUpdateDaemon】检查安装结果时出错: " + e.getMessage(), e);
			awaitingInstall = false;
		}
	}

	/**
	 * 下载远程文件并保存到本地。并且更新进度及状态等信息以便及时显示在主UI线程中
	 */
	private void downloadApk(String apkurl) {
		// The streams are declared outside the try so the finally block can close whichever is
		// still open; the success path sets each to null after closing it so finally does not
		// close it again.
		InputStream is = null;
		FileOutputStream fos = null;

		// 验证URL格式
		if (!URLUtil.isNetworkUrl(apkurl)) {
			// Only http and https URLs pass URLUtil.isNetworkUrl, and null or empty input fails
			// it; a failure shows a toast and returns before any connection is made.
			String info = apkurl + " 不是一个合法的URL地址!";
			Log.e(TAG, "【AutoUpdateDaemon】" + info);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WidgetUtils.showToast(activity, "下载地址格式错误",
							WidgetUtils.ToastType.ERROR);
				}
			});
			return;
		}

		try {
			// ========== 1. 建立网络连接 ==========
			Log.d(TAG, "【AutoUpdateDaemon】开始连接URL: " + apkurl);
			URL url = new URL(apkurl);
			URLConnection urlConn = url.openConnection();
			// The read timeout is 60000 ms and the connect timeout 30000 ms; hitting either raises
			// an IOException that ends in the download-failed toast.
			urlConn.setReadTimeout(60000); // 读取超时：60秒
			urlConn.setConnectTimeout(30000); // 连接超时：30秒
			urlConn.connect();

			// ========== 2. 获取文件大小 ==========
			this.totalBytes = urlConn.getContentLength();
			// getContentLength returns -1 when the length is unknown or larger than
			// Integer.MAX_VALUE, so the raw Content-Length header is parsed as a long as a
			// fallback, which covers files over 2 GB.
			if (this.totalBytes <= 0) {
				// 如果无法获取文件大小，尝试从响应头获取
				String contentLengthHeader = urlConn.getHeaderField("Content-Length");
				if (contentLengthHeader != null && !contentLengthHeader.isEmpty()) {
					try {
						this.totalBytes = Long.parseLong(contentLengthHeader);
					} catch (NumberFormatException e) {
						Log.w(TAG, "【AutoUpdateDaemon】无法解析Content-Length: " + contentLengthHeader);
					}
				}
			}
			Log.d(TAG, "【AutoUpdateDaemon】服务器返回的文件大小: " + this.totalBytes + " 字节");

			// Without a usable size the dialog switches to an indeterminate spinner, and the loop
			// below sends no progress messages.
			if (this.totalBytes <= 0) {
				Log.w(TAG, "【AutoUpdateDaemon】无法获取文件大小，将使用不确定进度条");
				// 即使无法获取文件大小，也继续下载，但使用不确定进度条
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setIndeterminate(true);
					}
				});
			}

			// ========== 3. 准备接收下载的数据 ==========
			is = urlConn.getInputStream();
			if (is == null) {
				throw new RuntimeException("输入流为null");
			}

			// 文件要写到哪
			final File saveFile = getApkFile();
			Log.d(TAG, "【AutoUpdateDaemon】准备写入文件: " + saveFile.getAbsolutePath());
			// Opening the stream truncates any older or partial copy in the cached file before the
			// first write.
			fos = new FileOutputStream(saveFile);

			// ========== 4. 下载文件内容 ==========
			int numread;
			byte buf[] = new byte[bufferSize];
			downloadedBytes = 0;

			// 循环从输入流读入字节，每次读bufferSize个字节
			while ((numread = is.read(buf)) > 0) {
				fos.write(buf, 0, numread);
				downloadedBytes += numread;

				// 更新下载进度（只有在总大小已知时才更新进度条）
				if (this.totalBytes > 0) {
					Message msg = new Message();
					// The running total is truncated to int here; DownloadHandler masks it back to
					// an unsigned value, which stays exact up to 4294967295 bytes.
					msg.arg1 = (int) downloadedBytes;
					progressHandler.sendMessage(msg);
				}
			}

			// ========== 5. 下载完成，刷新并关闭文件 ==========
			// 数据可能还缓存在文件输出流的缓冲区中，必须先刷新并关闭文件流，确保数据完全写入磁盘
			fos.flush();
			Log.i(TAG, "【AutoUpdateDaemon】下载完成！文件大小: " + downloadedBytes + " 字节");

			// An empty body is turned into an exception so that it ends in the generic error toast
			// and never reaches an install attempt.
			if (downloadedBytes <= 0) {
				throw new RuntimeException("下载的文件为空");
			}

			fos.flush();

			// 同步文件到磁盘，确保文件元数据（包括文件大小）已更新
			try {
				// fsync pushes data and metadata to storage before the length check and package
				// parsing below read the file back; a failure here is only logged.
				fos.getFD().sync();
			} catch (Exception syncEx) {
				Log.w(TAG, "【AutoUpdateDaemon】同步文件到磁盘失败: " + syncEx.getMessage());
			}

			// 关闭文件输出流
			fos.close();
			fos = null; // 标记已关闭，防止finally块中再次关闭

			Log.d(TAG, "【AutoUpdateDaemon】文件流已关闭并同步到磁盘");

			// 关闭输入流
			is.close();
			is = null;

			// ========== 6. 验证并安装APK ==========
			// 等待200毫秒，确保文件系统完成文件大小更新
			Thread.sleep(200);

			// 重新检查文件状态，确保文件存在
			if (!saveFile.exists()) {
				throw new RuntimeException("下载的文件不存在: " + saveFile.getAbsolutePath());
			}

			// The length is read from the file system after closing, so it reflects what reached
			// storage; a mismatch with downloadedBytes is only logged.
			long fileSize = saveFile.length();
			Log.d(TAG, "【AutoUpdateDaemon】验证下载文件：路径=" + saveFile.getAbsolutePath() +
					", 文件大小=" + fileSize + " 字节" +
					", 下载字节数=" + downloadedBytes);

			if (fileSize <= 0) {
				throw new RuntimeException("下载的文件大小为0，文件可能损坏");
			}

			// 文件大小与记录的下载字节数不一致时只记录警告
			if (fileSize != downloadedBytes) {
				Log.w(TAG, "【AutoUpdateDaemon】警告：文件大小(" + fileSize +
						")与下载字节数(" + downloadedBytes + ")不匹配，但继续尝试安装");
			}

			// 验证APK文件完整性
			PackageManager pm = activity.getPackageManager();
			// Parsing the closed file confirms it is a readable APK before the UI is touched; a
			// null result throws and ends in the generic handler.
			PackageInfo info = pm.getPackageArchiveInfo(
					saveFile.getAbsolutePath(),
					PackageManager.GET_ACTIVITIES);

			if (info == null) {
				throw new RuntimeException("下载的文件不是有效的APK文件，无法解析包信息");
			}

			Log.d(TAG, "【AutoUpdateDaemon】✅ 下载的APK版本号: " + info.versionCode +
					", 包名: " + info.packageName);

			// 关闭进度对话框并安装APK
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Setting the field to null makes any later DownloadHandler message skip the
					// progress update.
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog.dismiss();
						progressDialog = null;
					}

					Log.i(TAG, "【AutoUpdateDaemon】开始自动安装APK");
					installApk(saveFile);
				}
			});
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so it must be caught first;
			// every handler dismisses the dialog and shows its toast through runOnUiThread because
			// this code runs on the worker thread.
			final String errorMsg = e.getMessage();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog.dismiss();
					}
					WidgetUtils.showToast(activity, "下载地址格式错误: " + errorMsg,
							WidgetUtils.ToastType.ERROR);
				}
			});
			Log.e(TAG, "【AutoUpdateDaemon】URL格式错误: " + e.getMessage(), e);
		} catch (IOException e) {
			final String errorMsg = e.getMessage();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog.dismiss();
					}
					WidgetUtils.showToast(activity, "下载失败: " + errorMsg,
							WidgetUtils.ToastType.ERROR);
				}
			});
			Log.e(TAG, "【AutoUpdateDaemon】下载失败: " + e.getMessage(), e);
		} catch (Exception e) {
			// Catches the RuntimeExceptions thrown above for an empty, missing or unparseable
			// file, plus InterruptedException from the sleep.
			final String errorMsg = e.getMessage();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog.dismiss();
					}
					WidgetUtils.showToast(activity, "下载时遇到错误: " + errorMsg,
							WidgetUtils.ToastType.ERROR);
				}
			});
			Log.e(TAG, "【AutoUpdateDaemon】下载异常: " + e.getMessage(), e);
		} finally {
			// 确保资源被正确关闭
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					Log.w(TAG, "【AutoUpdateDaemon】finally块中关闭文件输出流时出错: " + e.getMessage(), e);
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					Log.w(TAG, "【AutoUpdateDaemon】finally块中关闭输入流时出错: " + e.getMessage(), e);
				}
			}
		}
	}

	/** 在一个新线程中开始下载安装包 */
	private void startDownload(String downURLStr) {
		// 检查是否已经有下载线程在运行
		if (downloadThread != null && downloadThread.isAlive()) {
			// Returns without doing anything while an earlier download thread is still alive, so a
			// second thread does not start writing the same file.
			return;
		}

		// 构造下载线程，用于执行阻塞的下载操作
		downloadThread = new Thread(new DownloadTask(downURLStr));

		// 启动下载线程
		downloadThread.start();
	}

	/**
	 * 获取当前应用程序版本号(从PackageInfo中判断)
	 */
	private int getCurrentVersionCode() {
		// Reads the installed versionCode of this app's own package and returns 0 if the lookup
		// fails; the constructors store this value as currentVersion.
		try {
			PackageInfo packageInfo = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "【AutoUpdateDaemon】无法获取当前应用版本号", e);
			return 0;
		}
	}

	/** 取得待下载的APK文件名 */
	private String getApkFileName() {
		System.out.println("downURL==" + downloadUrl);
		// The URL must be non-null, contain '/' and end in .apk in any letter case; otherwise the
		// method shows an error toast and returns an empty name. Example: a URL ending in
		// /dl/app-2.apk yields app-2.apk.
		if (this.downloadUrl == null
				|| this.downloadUrl.lastIndexOf('/') == -1
				|| !this.downloadUrl.toLowerCase().endsWith(".apk")) {
			WidgetUtils.showToast(activity, "服务端的新版程序配置信息有错，downURL="
					+ this.downloadUrl, WidgetUtils.ToastType.ERROR);
			return "";
		}
		return this.downloadUrl.substring(this.downloadUrl.lastIndexOf('/') + 1);
	}

	/***************************************************************************
	 * 取得下载的程序存放在本地后的文件地址。文件不存在时会先创建一个空文件，
	 * 后续的程序可以用这个地址操作这个文件，如安装、删除等操作。
	 */
	private File getApkFile() throws IOException {
		// The same name, derived from downloadUrl, serves the existence check, the download and
		// the install, so the cached file is reused across runs; createNewFile leaves an empty
		// file that later fails parsing.
		File apkFile = new File(AppUtils.getDefaultCacheDir() , this.getApkFileName());
		// 如果文件不存在，则创建新文件
		if (!apkFile.exists()) {
			apkFile.createNewFile();
		}
		return apkFile;
	}

	/**
	 * 启动系统安装界面的辅助方法
	 * 
	 * @param apkFile APK文件对象
	 * @return true如果成功启动安装界面，false如果失败
	 */
	private boolean launchInstallIntent(File apkFile) {
		// Returns true only when an installer activity resolves and startActivity does not throw.
		// On API 26 and above without the unknown-sources permission, it opens that settings page
		// for this package and returns false, so the caller also shows a launch-failure toast and
		// the user must start the update again.
		try {
			// 检查Android 8.0+的未知来源安装权限
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
				Log.d(TAG, "【AutoUpdateDaemon】Android 8.0+ 安装权限检查: " + canInstall);
				if (!canInstall) {
					Log.w(TAG, "【AutoUpdateDaemon】没有安装权限，需要请求权限");
					Uri packageURI = Uri.parse("package:" + activity.getPackageName());
					Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						activity.startActivity(intent);
						Log.d(TAG, "【AutoUpdateDaemon】已跳转到权限设置页面，请允许安装未知来源应用");
						if (activity != null && !activity.isFinishing()) {
							WidgetUtils.showToast(activity, "请在设置中允许安装未知来源应用，然后重新点击更新", WidgetUtils.ToastType.WARN);
						}
						return false; // 需要用户手动授权，暂时返回false
					} catch (Exception e) {
						Log.e(TAG, "【AutoUpdateDaemon】无法跳转到权限设置页面: " + e.getMessage(), e);
						if (activity != null && !activity.isFinishing()) {
							WidgetUtils.showToast(activity, "无法打开权限设置，请手动在设置中允许安装未知来源应用", WidgetUtils.ToastType.ERROR);
						}
						return false;
					}
				}
			}

			// 构建安装Intent
			Intent result = new Intent(Intent.ACTION_VIEW);
			result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Exposes the cache file as a content URI through the FileProvider with this
			// authority; getUriForFile throws IllegalArgumentException when the file lies outside
			// the provider's configured paths, and the outer catch turns that into false.
			Uri apkUri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.gt.pigeon.android.provider", apkFile);


			//增加读写权限
			result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			result.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


			// The package-archive MIME type is what routes this view intent to the system package
			// installer.
			result.setDataAndType(apkUri, "application/vnd.android.package-archive");

			Log.d(TAG, "【AutoUpdateDaemon】准备启动安装Intent: URI=" + apkUri.toString());
			Log.d(TAG, "【AutoUpdateDaemon】Intent Action: " + result.getAction());
			Log.d(TAG, "【AutoUpdateDaemon】Intent Type: " + result.getType());

			// 检查是否有活动可以处理这个Intent
			if (result.resolveActivity(activity.getPackageManager()) != null) {
				// 启动安装界面
				activity.startActivity(result);
				Log.d(TAG, "【AutoUpdateDaemon】✅ 安装Intent已启动，请在弹出的安装界面中点击'安装'按钮");
				return true;
			} else {
				Log.e(TAG, "【AutoUpdateDaemon】没有应用可以处理安装Intent");
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG, "【AutoUpdateDaemon】启动安装Intent失败: " + e.getMessage(), e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 安装apk
	 * 
	 * @param apkFile
	 *            apk文件
	 */
	private void installApk(File apkFile) {
		// Both callers reach this through runOnUiThread, which it needs because it shows toasts
		// and starts activities. A missing, unreadable, unparseable or mis-signed file, or any
		// exception, shows a toast and calls jumpToWallet, which finishes the current activity; a
		// failed launch only shows a toast.
		try {
			// 检查Activity是否还在运行
			if (activity == null || activity.isFinishing()) {
				Log.e(TAG, "【AutoUpdateDaemon】Activity已销毁，无法安装APK");
				return;
			}

			// 详细的调试日志：文件信息和完整路径
			Log.d(TAG, "【AutoUpdateDaemon】开始安装APK文件: " + apkFile.getAbsolutePath());
			Log.d(TAG, "【AutoUpdateDaemon】文件是否存在: " + apkFile.exists());
			Log.d(TAG, "【AutoUpdateDaemon】文件大小: " + apkFile.length() + " 字节");
			Log.d(TAG, "【AutoUpdateDaemon】文件是否可读: " + apkFile.canRead());

			if (!apkFile.exists()) {
				Log.e(TAG, "【AutoUpdateDaemon】APK文件不存在，无法安装");
				WidgetUtils.showToast(activity, "APK文件不存在，无法安装", WidgetUtils.ToastType.ERROR);
				jumpToWallet();
				return;
			}

			if (!apkFile.canRead()) {
				Log.e(TAG, "【AutoUpdateDaemon】APK文件不可读，无法安装");
				WidgetUtils.showToast(activity, "APK文件不可读，无法安装", WidgetUtils.ToastType.ERROR);
				jumpToWallet();
				return;
			}

			// GET_SIGNATURES is needed so that the archive's signatures are filled in for
			// isSignedLikeCurrentApp.
			PackageInfo info = activity.getPackageManager()
					.getPackageArchiveInfo(apkFile.getAbsolutePath(),
							PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
			if (info == null) {
				Log.e(TAG, "【AutoUpdateDaemon】APK文件无效，无法解析");
				WidgetUtils.showToast(activity, "下载的APK文件已损坏", WidgetUtils.ToastType.ERROR);
				jumpToWallet();
				return;
			}

			// 校验APK的包名和签名是否与当前应用一致
			if (!isSignedLikeCurrentApp(info)) {
				Log.e(TAG, "【AutoUpdateDaemon】APK包名或签名与当前应用不一致，无法安装");
				// Deleting the rejected file means the next isDownloadNeeded finds no parseable
				// APK and downloads again rather than offering it once more.
				apkFile.delete();
				WidgetUtils.showToast(activity, "APK文件签名校验失败，无法安装", WidgetUtils.ToastType.ERROR);
				jumpToWallet();
				return;
			}

			Log.d(TAG, "【AutoUpdateDaemon】APK文件验证通过，版本号: " + info.versionCode);

			// 启动安装Intent
			boolean success = launchInstallIntent(apkFile);
			Log.d(TAG, "【AutoUpdateDaemon】安装启动结果: " + success);

			// The flag is set before the 60000 ms post so that checkInstallResult does its
			// comparison rather than returning early.
			if (success) {
				// 安装界面已启动，标记等待安装
				awaitingInstall = true;
				Log.d(TAG, "【AutoUpdateDaemon】✅ 安装界面已启动，将在60秒后检查安装结果");

				// 延迟检查安装结果（60秒后）
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkInstallResult();
					}
				}, 60000); // 60秒 = 60000毫秒
			} else {
				// 启动失败
				awaitingInstall = false;
				Log.w(TAG, "【AutoUpdateDaemon】❌ 安装启动失败");
				if (activity != null && !activity.isFinishing()) {
					// 提示用户手动安装
					WidgetUtils.showToast(activity, "无法启动安装界面，请手动安装下载的APK文件", WidgetUtils.ToastType.ERROR);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "【AutoUpdateDaemon】安装APK文件失败: " + e.getMessage(), e);
			e.printStackTrace();
			if (activity != null && !activity.isFinishing()) {
				WidgetUtils.showToast(activity, "安装失败: " + e.getMessage(), WidgetUtils.ToastType.ERROR);
			}
			jumpToWallet();
		}
	}

	/**
	 * 判断APK包信息的包名和签名是否与当前已安装应用一致
	 */
	private boolean isSignedLikeCurrentApp(PackageInfo archiveInfo) {
		try {
			// The package name must match exactly before signatures are compared at all.
			if (archiveInfo == null || !activity.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo current = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] archiveSigs = archiveInfo.signatures;
			Signature[] currentSigs = current.signatures;
			// An archive with no signatures is rejected outright.
			if (archiveSigs == null || currentSigs == null || archiveSigs.length == 0) {
				return false;
			}
			// Comparing as sets ignores order and duplicates, so the check passes only when both
			// sides hold the same distinct signatures; for example, archive {A} against current
			// {A, B} fails.
			Set<Signature> a = new HashSet<>(Arrays.asList(archiveSigs));
			Set<Signature> b = new HashSet<>(Arrays.asList(currentSigs));
			return a.equals(b);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "【AutoUpdateDaemon】无法获取当前应用签名", e);
			return false;
		}
	}

	/**
	 * 跳转到钱包列表界面
	 */
	private void jumpToWallet() {
		try {
			Log.d(TAG, "【AutoUpdateDaemon】跳转到钱包列表界面");
			// CLEAR_TOP with NEW_TASK brings up WalletListLoginActivity and removes activities
			// above an existing instance; the current activity is then finished, and any failure
			// is shown as a toast.
			Intent intent = new Intent(activity, WalletListLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			activity.finish();
		} catch (Exception e) {
			Log.e(TAG, "【AutoUpdateDaemon】跳转到钱包列表失败: " + e.getMessage(), e);
			WidgetUtils.showToast(activity, "跳转失败: " + e.getMessage(), WidgetUtils.ToastType.ERROR);
		}
	}

	/**
	 * Must run before startDownload so that the worker's UI callbacks and DownloadHandler find a
	 * dialog. The maximum is 100 because DownloadHandler sets percentages, not bytes, and the
	 * dialog cannot be closed by back press or an outside tap. Example: targetVersion 42 appends
	 * "(版本号:42)" to the message.
	 */
	public void showProgressDialog() {
		// 使用自定义主题创建进度对话框
		progressDialog = new ProgressDialog(activity,
				R.style.DownloadProgressDialogTheme);

		// 构建消息文本，包含版本号
		String message = "正在下载新版";
		if (targetVersion > 0) {
			message += " (版本号:" + targetVersion + ")";
		}
		message += "...";
		progressDialog.setMessage(message);

		// 设置进度条显示模式为水平条形
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// 初始化进度条信息
		progressDialog.setMax(100); // 最大进度值
		progressDialog.setProgress(0); // 当前进度值

		// 设置对话框属性：不允许点击其他地方关闭，确保用户能看到完整信息
		progressDialog.setCancelable(false); // 不允许取消，确保下载完成
		progressDialog.setCanceledOnTouchOutside(false); // 不允许点击外部关闭

		// 先显示对话框，确保窗口已创建
		progressDialog.show();

		// 设置固定标题：新版下载
		progressDialog.setTitle("新版下载中");
	}

	/** 检查更新 */
	public  void doUpdate() throws IOException {
		// The IOException can only come from getApkFile creating the placeholder file inside
		// isDownloadNeeded; the download runs on its own thread and reports its errors by toast.
		Log.d(TAG, "【AutoUpdateDaemon】doUpdate() 开始执行，URL=" + downloadUrl);

		if (isDownloadNeeded()) {
			Log.d(TAG, "【AutoUpdateDaemon】需要下载，开始下载文件");
			showProgressDialog();
			startDownload(downloadUrl);
		} else {
			Log.d(TAG, "【AutoUpdateDaemon】本地已存在相同版本的APK，跳过下载");
		}
	}

	/**
	 * （内部类）构造一个新线程来下载APK安装包
	 */
	private class DownloadTask implements Runnable {
		private String url;

		public DownloadTask(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// Delegates directly to downloadApk, so all error handling for the worker thread lives
			// there.
			downloadApk(url);
		}

	}

	/**
	 * （内部类）downloadApk()在下载过程中，当下载了一部分文件之后，通过handler通知前台主线程的UI更新
	 * 概述：消息的arg1字段为已下载字节数，用于更新进度；消息的obj字段不为null时表示下载出错
	 */
	private class DownloadHandler extends Handler {
		/**
		 * Runs on the Looper of the thread that built this object, so it may touch the dialog
		 * directly.
		 */
		@Override
		public void handleMessage(Message msg) {
			// 如果消息不是错误消息且进度对话框存在，则更新进度
			if (msg.obj == null && progressDialog != null) {
				// 检查文件总大小是否有效
				if (totalBytes > 0) {
					// Message.arg1是int类型，当下载字节数超过2GB时会变成负数
					// 使用位运算将int转换为long的无符号值（0到2^32-1）
					long unsignedDownloadedBytes = msg.arg1 & 0xFFFFFFFFL;

					// 计算进度百分比（0-100）
					int progress = (int) ((unsignedDownloadedBytes * 100) / totalBytes);
					// 确保进度值在0-100范围内
					if (progress > 100) {
						// Clamping covers a body longer than the declared length; for example, 110
						// bytes received against 100 declared would give 110.
						progress = 100;
					} else if (progress < 0) {
						progress = 0;
					}
					// Example: 3145728 of 10485760 bytes gives 314572800 / 10485760 = 30.
					progressDialog.setProgress(progress);

					// 设置进度条下方的提示信息，显示已下载/总大小（大小单位：KB或MB）
					String progressText;
					// 将字节转换为KB（1 KB = 1024 字节）
					long downloadedKB = unsignedDownloadedBytes / 1024;
					// Totals under 1024 KB are shown in KB; for example, a 512000-byte file shows
					// 500KB as its total, while a 10485760-byte file shows 10.0MB with one
					// decimal.
					long totalKB = totalBytes / 1024;

					// 如果文件较小（不足1MB），显示为KB，否则显示为MB
					if (totalKB < 1024) {
						// 文件较小，显示为KB
						progressText = "正在下载新版 (" + downloadedKB + "KB / " + totalKB + "KB)";
					} else {
						// 文件较大，显示为MB（保留一位小数）
						double downloadedMB = unsignedDownloadedBytes / (1024.0 * 1024.0);
						double totalMB = totalBytes / (1024.0 * 1024.0);
						progressText = String.format("正在下载新版 (%.1fMB / %.1fMB)", downloadedMB, totalMB);
					}

					// 更新进度对话框的消息文本
					progressDialog.setMessage(progressText);
				}
			} else if (msg.obj != null) {
				// 下载过程出现异常，显示错误信息并关闭进度对话框
				Boolean isError = (Boolean) msg.obj;
				// Any message with a non-null obj is treated as an error, whatever its value: it
				// shows a toast and closes the dialog without clearing the field.
				WidgetUtils.showToast(activity, "下载出错，请检查网络和存储空间",
						WidgetUtils.ToastType.ERROR);
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
			}
		}
	}
}
