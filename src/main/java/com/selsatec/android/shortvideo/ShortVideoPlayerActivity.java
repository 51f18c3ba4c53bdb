/*
 * Plays one short video, either from a local file path or from a URL that is first downloaded into
 * a save directory, and can copy the played file into the device's DCIM gallery folder.
 * initDataFromIntent fills dataType, dataSource and savedDir, and onDataLoaded picks one of three
 * routes: play the local path, reuse an earlier download of at least 100 KB, or start a
 * VideoDownloadTask. That task's success callback sets savedPath and starts playback, and its
 * failure callback shows an error. Two static concurrent sets are shared by every instance:
 * downloadingPaths holds the local paths being downloaded, keyed as savedDir plus the URL's last
 * segment without its query, and waitingScreens holds screens that found their key already in that
 * set. When a download succeeds or fails, every waiting screen reruns onDataLoaded.
 */
package com.selsatec.android.shortvideo;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

import app.common.AsyncDownloader;
import app.common.ImageIntents;
import app.qrcode.StatusBarUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 该界面用于简单查看视频文件的作用。
 */public class ShortVideoPlayerActivity extends DataLoadableActivity
{
	private final static String TAG = "ShortVideoPlayerActivity";
	// ======================================== 本类中使用到的常量定义 Start ========================================

	/** 正在下载中的视频文件本地路径集合（用于防止重复创建下载任务）。 */
	private static final Set downloadingPaths = Collections.newSetFromMap(new ConcurrentHashMap());

	/** 等待其它界面中同一文件下载结束的界面集合（下载结束后重新加载）。 */
	private static final Set waitingScreens = Collections.newSetFromMap(new ConcurrentHashMap());

	// ======================================== 本类中使用到的常量定义 End ==========================================
	
	/** 将要被播放的视频文件的类型（类型不同，播放时的地址可能也有所不同）。 */
	protected int dataType = 0;
	/** 将要被播放的视频数据源：如果type = 0时，此属性存储的是视频文件的完整路径；如果type = 2，此属性存储的是视频文件的在线网络地址。 */
	protected String dataSource = null;
	/** 视频文件在网络URL的情况下下载后的存储目录。*/
	protected String savedDir = null;

	/** 将要被播放的视频文件的完整路径。本地视频时，此变量与视频数据源一致，在线网络视频时，此变量为指向视频下载后的指定文件路径。*/
	protected String savedPath = null;
	/** 视频文件播放用播放器的控制器对象，通过此变量即可对播放启停、完成、出错等事件进行处理。*/
	private VideoPlayWrapper player = null;
	/** 视频播放视图的承载容器父布局对象。 */
	protected ViewGroup videoContainer = null;
	/** 视频播放的加载状态进度显示提示视图。 */
	protected VideoHintView progressView = null;
	/** 关闭按钮。 */
	protected Button closeButton = null;
	/** 下载按钮。 */
	protected Button downloadButton = null;

	/** 从网络加载视频用的异步任务（仅在网络视频时才会用到）. */
	private VideoDownloadTask downloadTask = null;

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		// 设置Activity的布局资源文件和状态条透明样式
		this.setContentView(R.layout.common_short_video_player_activity);
		StatusBarUtils.setTransparentForToolbar(this, findViewById(R.id.toolbar), 0);
		
		// 初始化界面内用到的各UI组件
		this.videoContainer = (ViewGroup)this.findViewById(R.id.common_short_video_player_ac_viewVideoFL);
		this.closeButton = (Button) this.findViewById(R.id.common_short_video_player_ac_closeBtn);
		this.downloadButton = (Button) this.findViewById(R.id.common_short_video_player_ac_downloadBtn);

		// 视频播放器的控制器对象
		this.player = new VideoPlayWrapper(this)
		{
			@Override
			protected void onPlaybackStopped(boolean isError)
			{
				super.onPlaybackStopped(isError);
				// A normal end of playback leaves the screen as it is; only a stop caused by an
				// error replaces the hint with the play-error message.
				if(isError)
				{
					showError(getString(R.string.shortvideo_play_error));
				}
			}
		};
		
		// 加载状态提示视图
		this.progressView  = new VideoHintView(this);
	}

	@Override
	protected void onAfterInit()
	{
		this.closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShortVideoPlayerActivity.this.finish();
			}
		});
		
		// Saving copies the file at savedPath, so it only has something to copy after the
		// local-path route or a finished download has set savedPath.
		this.downloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveVideoToGallery();
			}
		});
	}

	/**
	 * Nothing is fetched here; onDataLoaded ignores its argument and works only from the fields
	 * set by initDataFromIntent.
	 */
	@Override
	protected DataFromServer requestData(String... params) {
		return null;
	}

	/**
	 * Also re-entered with null by notifyWaitingScreens, so every step must be repeatable. A
	 * second run re-checks the local file, the shared download set and this screen's own task
	 * before creating anything.
	 */
	@Override
	protected void onDataLoaded(Object data)
	{
		Log.d("VideoDownloadProgress", "【进度调试】refreshToView被调用: mVideoDataType=" + this.dataType + ", mVideoDataSrc=" + this.dataSource);

		// A missing source stops here with the parameter error and plays nothing.
		if(this.dataSource == null)
		{
			this.showError(this.getString(R.string.shortvideo_param_error));
			return;
		}

		try
		{
			// Only the path and URL types are handled; any other dataType falls through the switch
			// and leaves the screen unchanged.
			switch (this.dataType)
			{
				// -- 本地文件类型视频
				case ImageIntents.DATA_TYPE_PATH:
					// A local file is played directly, so savedPath is the source itself and the
					// save button is usable at once.
					this.savedPath = this.dataSource;
					if(this.downloadButton != null) {
						this.downloadButton.setVisibility(View.VISIBLE);
					}
					this.showVideo();
					break;
				// -- 在线视频的类型（参数中给出的是在线网络文件地址）
				case ImageIntents.DATA_TYPE_URL:
					// 先检查本地文件是否已存在，如果存在且大小合理，直接播放
					Log.d("VideoDownloadProgress", "【进度调试】refreshToView: 处理URL类型视频，准备检查本地文件或下载");
					// 需要根据URL生成本地文件路径来检查
					String urlFileName = null;
					// Example: a source of "a/b/clip.mp4?x=1" gives "clip.mp4". A source without
					// any "/" leaves the name null, so no key is built and neither the local-file
					// reuse nor the shared-download check applies.
					if (this.dataSource != null && this.dataSource.contains("/")) {
						urlFileName = this.dataSource.substring(this.dataSource.lastIndexOf("/") + 1);
						// 如果文件名包含查询参数，去掉查询参数部分
						if (urlFileName.contains("?")) {
							urlFileName = urlFileName.substring(0, urlFileName.indexOf("?"));
						}
					}

					String normalizedDownloadKey = null;
					// With savedDir "/data/v" and name "clip.mp4" the key is "/data/v/clip.mp4".
					// The same string is used for the file check, the shared set and the removal
					// in onFailure.
					if (urlFileName != null && !urlFileName.isEmpty() && this.savedDir != null) {
						normalizedDownloadKey = this.savedDir + File.separator + urlFileName;
						java.io.File localFile = new java.io.File(normalizedDownloadKey);
						if (localFile.exists() && localFile.length() > 0) {
							// 检查文件是否完整（至少大于100KB，避免部分下载的文件）
							long fileSize = localFile.length();
							Log.d("VideoDownloadProgress", "【进度调试】发现已存在的文件: path=" + normalizedDownloadKey + ", size=" + fileSize);
							// The threshold is 100 * 1024 = 102400 bytes. A leftover file of 50000
							// bytes is treated as a partial download and fetched again, while one
							// of 200000 bytes plays without any network use.
							if (fileSize >= 100 * 1024) {  // 至少100KB
								Log.i(TAG, "【查看视频界面】本地文件已存在且大小合理，直接播放: " + normalizedDownloadKey);
								this.savedPath = normalizedDownloadKey;
								this.showVideo();
								return;
							} else {
								Log.d(TAG, "【查看视频界面】本地文件存在但很小，可能是部分下载，继续下载流程: " + normalizedDownloadKey + ", size=" + fileSize);
							}
						} else {
							Log.d(TAG, "【查看视频界面】本地文件不存在或不完整，需要下载: " + normalizedDownloadKey);
						}
					}

					// 检查是否正在下载相同文件
					if (normalizedDownloadKey != null && downloadingPaths.contains(normalizedDownloadKey)) {
						Log.d("VideoDownloadProgress", "【进度调试】文件正在下载中（从Set检测到），不重复创建任务: " + normalizedDownloadKey);
						// 保持下载状态显示，不创建新任务
						if (this.progressView != null) {
							this.progressView.setHintState(true, true);
						}
						// Another screen is already downloading this file, so this screen only
						// waits. When that download ends it reruns onDataLoaded and either finds
						// the finished file or, with the key gone, starts its own download.
						waitingScreens.add(this);
						return;
					}

					// 检查是否有正在下载的任务
					if(this.downloadTask != null) {
						// This handles a rerun on the same screen while its own task is alive. A
						// PENDING or RUNNING task is kept, and only the hint is put back into the
						// download state with its current percentage.
						AsyncTask.Status taskStatus = this.downloadTask.getStatus();
						Log.d("VideoDownloadProgress", "【进度调试】检查已有下载任务: status=" + taskStatus + ", task=" + this.downloadTask.hashCode());
						if (taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING) {
							// 任务正在进行中，不要重复创建，保留当前进度显示
							Log.d("VideoDownloadProgress", "【进度调试】下载任务已存在，不重复创建: " + taskStatus + ", 当前进度=" + (this.progressView != null ? this.progressView.getProgress() : -1));
							if (this.progressView != null) {
								// 获取当前进度并恢复显示（确保下载状态正确，进度不重置）
								int currentProgress = this.progressView.getProgress();
								this.progressView.setHintState(true, true);  // 确保是下载状态
								// 恢复保存的进度（如果有）
								if (currentProgress > 0) {
									this.progressView.setProgress(currentProgress);
								}
							}
							return;  // 不创建新任务，让现有任务继续
						} else {
							// 任务已完成或失败，可以创建新任务
							Log.d("VideoDownloadProgress", "【进度调试】已有任务状态为" + taskStatus + "，可以创建新任务");
							// A FINISHED task cannot be executed again, so the reference is
							// dropped and a new task is built below.
							this.downloadTask = null;
						}
					}

					// 从网络加载视频。。。
					Log.d("VideoDownloadProgress", "【进度调试】创建新下载任务: url=" + this.dataSource);
					if(this.downloadButton != null) {
						// The button stays hidden while downloading because savedPath does not yet
						// point at a complete file.
						this.downloadButton.setVisibility(View.GONE);
					}
					
					if (normalizedDownloadKey != null) {
						// The key is added before the task starts, so any screen that checks for
						// the same file from now on waits instead of starting a second download.
						downloadingPaths.add(normalizedDownloadKey);
					}

					// 创建新任务
					this.downloadTask = new VideoDownloadTask(this, this.dataSource, this.savedDir);
					Log.d("VideoDownloadProgress", "【进度调试】下载任务对象: " + this.downloadTask.hashCode());
					// AsyncTask runs onPreExecute, onProgressUpdate and the result callbacks on
					// the main thread, so they may touch views directly.
					this.downloadTask.execute();
					break;
			}
		}
		catch (OutOfMemoryError e)
		{
			// OutOfMemoryError is not an Exception, so it needs its own catch; it gets its own
			// message instead of the invalid-data one.
			Log.e(TAG, e.getMessage(), e);
			this.showError(this.getString(R.string.shortvideo_out_of_memory));
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			this.showError(this.getString(R.string.shortvideo_data_invalid));
		}
	}

	/**
	 * Shared error display used by parameter, load, play and memory failures. It sets the error
	 * icon and the given text on progressView.
	 */
	protected void showError(String errMsg)
	{
		this.progressView.setHintState(true, false)
						 .setHintImage(R.drawable.common_short_video_player_error_icon)
						 .setHintText(errMsg);
	}
	
	private void showVideo()
	{
		// The container is made visible and the no-video hint hidden before playback of savedPath
		// starts; the save button is then offered.
		this.videoContainer.setVisibility(View.VISIBLE);
		this.progressView.setNoVideoVisible(false);
		this.player.play(this.savedPath);
		
		if(this.downloadButton != null) {
			this.downloadButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 将视频保存到相册
	 */
	private void saveVideoToGallery()
	{
		// savedPath is null until a local path is taken or a download succeeds, so a save before
		// that only shows a toast.
		if(this.savedPath == null || this.savedPath.isEmpty())
		{
			Toast.makeText(this, getString(R.string.shortvideo_file_not_exist), Toast.LENGTH_SHORT).show();
			Log.w(TAG, "【下载视频】mVideoFileSavedPath为空，无法下载");
			return;
		}
		
		try
		{
			File sourceFile = new File(this.savedPath);
			if(!sourceFile.exists())
			{
				Toast.makeText(this, getString(R.string.shortvideo_file_not_exist), Toast.LENGTH_SHORT).show();
				Log.w(TAG, "【下载视频】视频文件不存在：" + this.savedPath);
				return;
			}
			
			// Android 10及以上版本使用MediaStore API
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 the file is written through MediaStore into DCIM/RainbowChat.
				// The row is inserted with IS_PENDING 1 so it is hidden until its bytes are
				// complete.
				ContentValues values = new ContentValues();
				String fileName = sourceFile.getName();
				values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
				// The MIME type is always recorded as video/mp4, whatever the file's extension.
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/RainbowChat");
				values.put(MediaStore.Video.Media.IS_PENDING, 1);
				
				// insert can return null, in which case nothing is written and a save-failed toast
				// is shown.
				Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null)
				{
					try (OutputStream outputStream = getContentResolver().openOutputStream(uri);
						 FileInputStream inputStream = new FileInputStream(sourceFile))
					{
						byte[] buffer = new byte[8192];
						int len;
						while ((len = inputStream.read(buffer)) != -1)
						{
							outputStream.write(buffer, 0, len);
						}
						outputStream.flush();
						
						// Only IS_PENDING is sent in the update, switching it to 0, which makes
						// the finished video visible to other apps.
						values.clear();
						values.put(MediaStore.Video.Media.IS_PENDING, 0);
						getContentResolver().update(uri, values, null, null);
						
						Toast.makeText(this, getString(R.string.shortvideo_save_success), Toast.LENGTH_SHORT).show();
						Log.i(TAG, "【下载视频】视频保存成功：" + uri);
					}
					catch (Exception e)
					{
						// A failed copy deletes the inserted row so no half-written entry remains.
						// The rethrow reaches the outer catch, which shows the reason.
						getContentResolver().delete(uri, null, null);
						throw e;
					}
				}
				else
				{
					Toast.makeText(this, getString(R.string.shortvideo_save_failed), Toast.LENGTH_SHORT).show();
					Log.e(TAG, "【下载视频】无法创建MediaStore Uri");
				}
			}
			else
			{
				// Android 9及以下版本使用传统方式
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				// Before Android 10 the file is copied straight into the public DCIM/RainbowChat
				// folder, which is created on first use.
				File rainbowChatDir = new File(dir, "RainbowChat");
				if (!rainbowChatDir.exists())
				{
					rainbowChatDir.mkdirs();
				}
				
				// The destination keeps the source name; FileOutputStream truncates any existing
				// file of that name, so saving twice overwrites the first copy.
				File destFile = new File(rainbowChatDir, sourceFile.getName());
				try (FileInputStream inputStream = new FileInputStream(sourceFile);
					 FileOutputStream outputStream = new FileOutputStream(destFile))
				{
					byte[] buffer = new byte[8192];
					int len;
					while ((len = inputStream.read(buffer)) != -1)
					{
						outputStream.write(buffer, 0, len);
					}
					outputStream.flush();
				}
				
				ContentValues values = new ContentValues();
				// DATA holds the absolute path, and DATE_ADDED and DATE_MODIFIED are in seconds,
				// hence the division by 1000.
				values.put(MediaStore.Video.Media.DATA, destFile.getAbsolutePath());
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				values.put(MediaStore.Video.Media.DISPLAY_NAME, sourceFile.getName());
				values.put(MediaStore.Video.Media.SIZE, destFile.length());
				values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
				values.put(MediaStore.Video.Media.DATE_MODIFIED, destFile.lastModified() / 1000);
				
				Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				
				// The media scan broadcast is sent whether or not the insert returned a Uri; a
				// null Uri is only logged.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(destFile));
				sendBroadcast(mediaScanIntent);
				
				Toast.makeText(this, getString(R.string.shortvideo_save_success), Toast.LENGTH_SHORT).show();
				Log.i(TAG, "【下载视频】视频保存成功：" + destFile.getAbsolutePath() + ", Uri: " + uri);
			}
		}
		catch (Exception e)
		{
			// A null exception message becomes an empty string so the formatted toast does not
			// show the word null.
			String errorMsg = e.getMessage() != null ? e.getMessage() : "";
			Toast.makeText(this, getString(R.string.shortvideo_save_failed_with_reason, errorMsg), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "【下载视频】保存视频时出错", e);
		}
	}

	/** Reloads every screen waiting for another screen's download once a download ends. */
	private static void notifyWaitingScreens()
	{
		// It iterates over an array snapshot and removes each screen first. A screen that re-adds
		// itself during its own rerun is therefore not visited again in this pass; it waits for
		// the next download to end.
		for (Object screen : waitingScreens.toArray())
		{
			waitingScreens.remove(screen);
			ShortVideoPlayerActivity activity = (ShortVideoPlayerActivity) screen;
			// Finishing or destroyed screens are still removed from the set but are not reloaded.
			if (!activity.isFinishing() && !activity.isDestroyed())
			{
				activity.onDataLoaded(null);
			}
		}
	}

	@Override
	public void finish()
	{
		// Removing the screen here keeps a closed screen from being held in the static set or
		// reloaded later. The player is released before the base finish runs.
		waitingScreens.remove(this);
		// 播放器资源释放
		this.player.release();
		
		super.finish();
	}

	@Override
	protected void initDataFromIntent() {
		// The parsed list is read by position: 0 is the type, 1 the source and 2 the save
		// directory. The casts and the unboxing of position 0 depend on that shape.
		ArrayList dataList = ImageIntents.parseShortVideoPlayerIntent(this.getIntent());
		this.dataType = (Integer) dataList.get(0);
		this.dataSource = (String) dataList.get(1);
		this.savedDir = (String) dataList.get(2);
	}

	private class VideoDownloadTask extends AsyncDownloader.DownloadTask
	{
		public VideoDownloadTask(Context context, String dataSrc, String fileSavedDir)
		{
			super(context, dataSrc, fileSavedDir);
		}

		@Override
		protected void onPreExecute()
		{
			Log.d(TAG, "【查看视频界面】马上开始从网络加载视频" + ShortVideoPlayerActivity.this.dataSource + "。。。。");
			Log.d("VideoDownloadProgress", "【进度调试】onPreExecute: task=" + this.hashCode() + ", 当前进度=" + (ShortVideoPlayerActivity.this.progressView != null ? ShortVideoPlayerActivity.this.progressView.getProgress() : -1));
			
			// 不要重置进度，保留当前进度（可能已经从恢复逻辑设置了）
			int currentProgress = (ShortVideoPlayerActivity.this.progressView != null) ? ShortVideoPlayerActivity.this.progressView.getProgress() : -1;
			// The percentage read just before is put back after the hint is switched to its
			// loading look, so a screen that already showed progress does not drop to zero.
			ShortVideoPlayerActivity.this.progressView.setHintState(true, true)
					.setHintImage(R.drawable.null_pic)
					.setHintText(ShortVideoPlayerActivity.this.getString(R.string.shortvideo_loading));
			
			// 如果之前有保存的进度，恢复它（不重置为0）
			if (currentProgress > 0 && ShortVideoPlayerActivity.this.progressView != null) {
				ShortVideoPlayerActivity.this.progressView.setProgress(currentProgress);
				Log.d("VideoDownloadProgress", "【进度调试】onPreExecute: 恢复进度=" + currentProgress);
			}
			
			// 隐藏下载按钮，防止重复点击
			if(ShortVideoPlayerActivity.this.downloadButton != null) {
				// Hidden so the save button cannot be used before the download completes.
				ShortVideoPlayerActivity.this.downloadButton.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// Only the first published value is used, as a percentage for the hint view.
			Integer progress = values[0];
			ShortVideoPlayerActivity.this.progressView.setProgress(progress);
		}

		@Override
		protected void onSuccess(String savedPath)
		{
			Log.i(TAG, "【查看视频界面】从网络加载视频" + ShortVideoPlayerActivity.this.dataSource + "成功完成！【OK】");
			try{
				// savedPath is set and the task reference cleared before notifying, so a rerun of
				// onDataLoaded on this screen starts from a finished state.
				ShortVideoPlayerActivity.this.savedPath = savedPath;
				ShortVideoPlayerActivity.this.downloadTask = null;
				
				if (savedPath != null) {
					// The set entry is removed using the path the downloader returns, which is
					// cleared only when it equals the key built in onDataLoaded.
					downloadingPaths.remove(savedPath);
				}
				// Waiting screens are reloaded now, before this screen's own 200 ms playback
				// delay.
				notifyWaitingScreens();
				
				// 设置进度为100%，显示下载完成
				if (ShortVideoPlayerActivity.this.progressView != null) {
					// Progress is set to 100 and playback delayed 200 ms so the full bar is shown
					// before the video replaces it.
					ShortVideoPlayerActivity.this.progressView.setProgress(100);
					Log.d("VideoDownloadProgress", "【进度调试】下载完成，设置进度为100%");
				}
				
				// 延迟一点时间再开始播放，确保进度100%显示给用户看到
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// If the screen is closing during the delay, playback is skipped, because
						// the player was already released in finish.
						if (ShortVideoPlayerActivity.this.isFinishing()) {
							return;
						}
						try {
							ShortVideoPlayerActivity.this.showVideo();
						}
						catch (Exception e) {
							Log.e(TAG, "【查看视频界面】播放视频时出错", e);
							ShortVideoPlayerActivity.this.showError(ShortVideoPlayerActivity.this.getString(R.string.shortvideo_play_failed));
						}
					}
				}, 200); // 延迟200ms开始播放
			}
			catch (Exception e) {
				Log.e(TAG, "【查看视频界面】从网络加载视频时失败：videoDataSrc="+ShortVideoPlayerActivity.this.dataSource+", mSavedDir="+ShortVideoPlayerActivity.this.savedDir+"：", e);
				// A failure after the download itself still clears the task and the set entry so
				// the file can be fetched again.
				ShortVideoPlayerActivity.this.downloadTask = null;
				
				if (savedPath != null) {
					downloadingPaths.remove(savedPath);
				}
				
				ShortVideoPlayerActivity.this.showError(ShortVideoPlayerActivity.this.getString(R.string.shortvideo_load_failed));
			}
		}

		@Override
		protected void onFailure(Exception e)
		{
			Log.w(TAG, "【查看视频界面】从网络加载视频" + ShortVideoPlayerActivity.this.dataSource + "发生了异常，原因：" + e.getMessage(), e);
			ShortVideoPlayerActivity.this.downloadTask = null;
			
			String savedFileName = null;
			// The failure callback has no saved path, so it rebuilds the same key from the URL and
			// savedDir exactly as onDataLoaded did.
			if (ShortVideoPlayerActivity.this.dataSource != null && ShortVideoPlayerActivity.this.dataSource.contains("/")) {
				savedFileName = ShortVideoPlayerActivity.this.dataSource.substring(ShortVideoPlayerActivity.this.dataSource.lastIndexOf("/") + 1);
				if (savedFileName.contains("?")) {
					savedFileName = savedFileName.substring(0, savedFileName.indexOf("?"));
				}
			}
			if (savedFileName != null && !savedFileName.isEmpty() && ShortVideoPlayerActivity.this.savedDir != null) {
				String normalizedDownloadKey = ShortVideoPlayerActivity.this.savedDir + File.separator + savedFileName;
				downloadingPaths.remove(normalizedDownloadKey);
			}
			// Waiting screens rerun onDataLoaded. With the key gone and no usable file, each one
			// starts its own download.
			notifyWaitingScreens();
			
			ShortVideoPlayerActivity.this.showError(ShortVideoPlayerActivity.this.getString(R.string.shortvideo_load_failed));
		}
	}
}
