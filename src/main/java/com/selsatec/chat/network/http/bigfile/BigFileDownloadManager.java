/*
 * Runs one file download at a time and reports its progress to a single DownloadListener.
 * startDownload cancels any earlier task and records the file's md5, dir, name and length. It then
 * checks the local file to skip the download or resume it, and starts a FileTasks.DownloadTask
 * whose callbacks update fileStatus and call the listener. pauseTask drops only the task, so those
 * file fields stay in place for a restart. cancelTask clears them through resetState when a task
 * exists. The fields are shared by the public methods and the anonymous task's callbacks.
 */
package com.selsatec.chat.network.http.bigfile;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import common.FileTasks;
import app.filesend.ChatFilePaths;

/** 
 * 大文件下载管理器
 */
public class BigFileDownloadManager {

	private static final String TAG = "BigFileDownloadManager";
	private String fileMd5, fileName,fileDir;
	private long fileLength;
	private Context context;

	private DownloadListener listener = null;
	
	public enum FileStatus {
		FILE_COMPLETE,
		FILE_DOWNLOADING,
		FILE_DOWNLOAD_PAUSE,
		FILE_NOT_COMPLETE};
	/**
	 * Null before any download starts and after resetState.
	 */
	private FileStatus fileStatus = null;

	public abstract static class DownloadListener {
		// 下载进度
		protected abstract void onProgress(String fileMd5,
				Integer... progress);
		// 下载开始,第一次回调
		protected abstract void onStart(String fileMd5);

		// 下载失败
		protected abstract void onError(String fileMd5, Exception ex);

		// 下载成功
		protected abstract void onComplete(String fileMd5, String filePath);

		// 下载暂停
		protected abstract void onPause(String fileMd5);

		// 下载取消
		protected abstract void onCancel(String fileMd5);
	}

	public BigFileDownloadManager(Context c)
	{
       this.context = c;
	}
	public void cancelTask(boolean enableCancelCallback) {
		Log.d(TAG, "[大文件下载管理器] cancelTask()已被调用。。");
		// Captured before resetState nulls fileMd5, so onCancel still gets the md5 of the
		// cancelled file.
		String cancelledMd5 = fileMd5;
		logState();
        AsyncTask fileDownloadTask = task;
		// 任务存在则停止任务
		if (fileDownloadTask != null) {
			try {
				fileDownloadTask.cancel(true);
				resetState();
				Log.i(TAG, "[大文件下载管理器] cancelTask()成功【OK】");
			} catch (Exception e) {
				Log.w(TAG, "[大文件下载管理器] cancelTask()时发生了异常【NO】", e);
			}
		}
		// Set after the reset, so the status ends as FILE_NOT_COMPLETE rather than null. It is
		// also set when no task was running.
		fileStatus = FileStatus.FILE_NOT_COMPLETE;
		if (enableCancelCallback && listener != null) {
			listener.onCancel(cancelledMd5);
		}
	}
	
	private FileTasks.DownloadTask task = null;

	public void resetState(){
		task = null;
		fileName = fileDir = fileMd5 = null;
		fileLength = 0;
		fileStatus = null;
	}

	public String getFileName(){
		return fileName;
	}
	public FileStatus getFileStatus(){
		return fileStatus;
	}
	public boolean isSameFile(String md5){
		// Case-insensitive match; false when either side is null.
		return fileMd5 != null && md5 != null && fileMd5.toLowerCase().equals(md5.toLowerCase());
	}

	public boolean isDownloading() {
		return FileStatus.FILE_DOWNLOADING.equals(fileStatus);
	}
	public boolean isPaused() {
		return FileStatus.FILE_DOWNLOAD_PAUSE.equals(fileStatus);
	}

	public void pauseTask() {
		Log.d(TAG, "[大文件下载管理器] pauseTask()已被调用。。");
		logState();

        AsyncTask fileDownloadTask = task;
		// 任务存在则停止任务
		if (fileDownloadTask != null) {
			try {
				fileDownloadTask.cancel(true);
				// Only the task reference is dropped. md5, name, dir and length are kept, so a
				// later startDownload with the same values can resume.
				task = null;
				Log.i(TAG, "[大文件下载管理器] pauseTask()成功【OK】");
			} catch (Exception e) {
				Log.w(TAG, "[大文件下载管理器] pauseTask()时发生了异常【NO】", e);
			}
		}
		// Paused is set, and onPause fires, even when no task was running.
		fileStatus = FileStatus.FILE_DOWNLOAD_PAUSE;
		if(listener != null){
			listener.onPause(fileMd5);
		}
	}
	public void logState(){
		Log.w(TAG, "[大文件下载管理器] [fileStatus="+fileStatus+", isDownloading?"+isDownloading()
				+"]fileName="+fileName
				+", fileDir="+fileDir
				+", fileMd5="+fileMd5
				+", fileLen="+fileLength);
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}


	/**
	 * 确保同时只下载一个文件
	 * @param _fileMd5 文件MD5，用于生成下载地址
	 * @param _currentLength 当前任务的下载偏移，即从哪里开始下载目标文件
	 * @param _fileDir 保存文件的目录名称
	 * @param _fileName 实际保存的文件名
	 * @param _fileLength 需要下载的文件的大小，用执行本任务成功的边界条件判断
	 */
	public void startDownload(final String _fileMd5,
                              final long _currentLength,
                              final String _fileDir,
                              final String _fileName,
                              final long _fileLength) {
		// onCancel fires whenever a listener is set, even if nothing was running. On the first
		// call its md5 is still null.
		cancelTask(true);// 取消以前的下载任务，并通知onCancel回调
		this.fileMd5 = _fileMd5;
		this.fileDir = _fileDir;
		this.fileName = _fileName;
		this.fileLength = _fileLength;
		long currentLength = _currentLength;

        String archiveFileName = ChatFilePaths.getBaseName(_fileName);
		// The local file is checked only when a name and dir are given. Otherwise the caller's
		// offset is used as is.
		if(_fileName!=null && !_fileName.isEmpty() && _fileDir !=null) {
			String _realFileName = _fileDir + File.separator + (archiveFileName != null ? archiveFileName : _fileName);
			File archiveFile = new File(_realFileName);
			// For example, with _fileLength 1000 and a local file of 1000 bytes, onComplete fires
			// and no task is built. A zero _fileLength never counts as complete here.
			if (archiveFile.exists() && archiveFile.length() == _fileLength && _fileLength > 0) {
				Log.i(TAG, "[大文件下载管理器]本地文件已存在且完整，无需下载: " + _realFileName);
				fileStatus = FileStatus.FILE_COMPLETE;
				if (listener != null)
				{
					//file已经存在，不用下载了，直接给回调
					listener.onComplete(fileMd5, _realFileName);
				}
				return;
			}else{
				// For example, a local file of 400 bytes out of 1000 overrides the caller's offset
				// with 400. A local file longer than _fileLength keeps the caller's offset.
				if(archiveFile.exists() && archiveFile.length()>0 && archiveFile.length() < _fileLength){
					Log.d(TAG, "[大文件下载管理器]本地文件存在但不完整，将断点续传: "+_realFileName+", 已下载="+ archiveFile.length()+", 总大小="+_fileLength);
					currentLength = archiveFile.length();
				}else{
					Log.d(TAG, "[大文件下载管理器]本地文件不存在或不完整，需要下载: "+_realFileName);
				}
			}
		}
		final String request_file_url = ChatFilePaths.buildDownloadUrl(context,fileMd5, currentLength, fileName);

		Log.d(TAG, "[大文件下载管理器]马上开始从" + request_file_url
				+ "下载文件数据了。。。。。。。。");
		logState();
		String archiveFileNameToDownload = archiveFileName != null ? archiveFileName : fileName;
		task = new FileTasks.DownloadTask(
				context, request_file_url, fileDir,
				archiveFileNameToDownload,
				fileLength){
			private int lastProgress = -1;
			@Override
			protected void onDownloadError(Exception e) {
				Log.e(TAG, "[大文件下载管理器] onPostExecute_onException -------------", e);
				logState();
				
				// pauseTask runs first, so the listener gets onPause and then onError. The file
				// fields stay in place for a retry.
				pauseTask();// 暂停当前任务
				if(listener != null)
					listener.onError(fileMd5, e);
			}
			@Override
			protected void onDownloadComplete(String _filePath)
			{
				Log.i(TAG, "[大文件下载管理器] onPostExecute_onSucess("+_filePath+") -------------");
				logState();

				fileStatus = FileStatus.FILE_COMPLETE;
				if(listener != null){
					listener.onComplete(fileMd5, _filePath);
				}
			}
			
			/**
			 * 进度有变化时才通知监听器
			 *
			 * @param values
			 */
			protected void reportProgress(Integer... values) {
				// Only the first value is compared. For a stream of 5, 5, 6 the listener gets 5
				// and 6.
				if(values[0]!=lastProgress){
					Log.d(TAG,
							"[大文件下载管理器] onProgressUpdate("
									+ values[0] + ") -------------");
					if (listener != null) {
						listener.onProgress(fileMd5, values);
					}
					lastProgress = values[0];
				}
			}
			
			@Override
			protected void onPreExecute() 
			{
				Log.d(TAG, "[大文件下载管理器] onPreExecute -------------");
				logState();
				//记载防抖变量，默认-1，用于屏蔽重复的进度回调
				this.lastProgress = -1;

				fileStatus = FileStatus.FILE_DOWNLOADING;
				if (listener != null) {
					listener.onStart(fileMd5);
				}
			}

			@Override
			protected void onProgressUpdate(Object[] values) {
				this.reportProgress((Integer[])values);
			}
		};
		// When the offset already equals the length, including 0 of 0, the task is finished
		// through finishDirectly instead of being executed.
		if (currentLength == fileLength) {
			Log.i(
					TAG,
					"[大文件下载管理器] 文件"
							+ _fileName
							+ "已经下载完成了，本次任务不需要真的从网络下载！(_currentLength="
							+ currentLength + ", _fileLength=" + fileLength
							+ ")");
			task.finishDirectly();
		} else {
			task.execute();
		}
	}
}
