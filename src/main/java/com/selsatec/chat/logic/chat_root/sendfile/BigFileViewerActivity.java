/*
 * Shows one large file's icon, name and size, and drives a single button that downloads, pauses,
 * resumes or opens it through the shared download manager returned by getLocalIMData(). The intent
 * arguments are read into fields and checked. refreshStatus then asks the manager whether its
 * current task is this file, matched by MD5. If it is, the manager's status sets the button and
 * progress bar; if not, the local file on disk decides. A listener built once in onInitData is
 * attached to the manager in onResume and detached in onPause, so download callbacks update this
 * screen only while it is in the foreground. The downloaded byte count shown here comes from the
 * local file's length, which is also the resume offset passed to the manager.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager.DownloadListener;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager.FileStatus;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.framework.dto.DataFromServer;

import app.filesend.ChatFilePaths;
import app.util.AudioFiles;
import app.common.FileOpener;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * “大文件查看”界面，用于查看、下载（支持暂停和恢复）以及打开大文件。
 **/
public class BigFileViewerActivity extends DataLoadableActivity
{
	private static final String TAG = BigFileViewerActivity.class.getSimpleName();
	
	/**
	 * When false, the file is treated as already downloaded and the button only opens it; set from
	 * the fifth intent argument.
	 */
	private boolean isTaskEnabled = false;
	
	private String fileName;
	private String fileDir;
	private String fileMd5;
	/**
	 * Expected total size in bytes; a negative value from the intent becomes 0, which checkParams
	 * then rejects.
	 */
	private long fileLength;

	private ImageView fileIconView = null;
	private TextView fileNameView = null;
	private TextView fileSizeView = null;
	private ProgressBar downloadProgressBar = null;
	private Button operateButton = null;
	private TextView hintView = null;
	
	private DownloadListener downloadObserver = null;


	@Override
	protected void onAfterInit()
	{
		// Uses operateButton, which onInitData assigns with findViewById.
		operateButton.setOnClickListener(v -> onOperateClick(v));
	}

	@Override
	protected void onInitData(Bundle savedInstanceState)
	{
		titleBarId = R.id.big_file_viewer_activity_titleBar;
		setContentView(R.layout.big_file_viewer_activity);

		fileIconView = (ImageView) findViewById(R.id.big_file_viewer_activity_fileiconView);
		fileNameView = (TextView) findViewById(R.id.big_file_viewer_activity_filenameView);
		fileSizeView = (TextView) findViewById(R.id.big_file_viewer_activity_filesizeView);
		downloadProgressBar = (ProgressBar) findViewById(R.id.big_file_viewer_activity_downloadbar);
		operateButton = (Button) findViewById(R.id.big_file_viewer_activity_oprBtn);
		hintView = (TextView) findViewById(R.id.big_file_viewer_activity_hintView);
		
		// Both start hidden; refreshStatus, updateButton and showHint make them visible when
		// needed.
		downloadProgressBar.setVisibility(View.GONE);
		hintView.setVisibility(View.GONE);
		setTitle(getString(R.string.file_info_title));
		

		if (!checkParams())
		{
			finish();
		}

		// 文件显示的icon
		int iconRid = getFileIconRes(fileName);
		// getFileIconRes always returns a drawable id, using the unknown-type icon as the
		// fallback.
		fileIconView.setImageDrawable(getResources().getDrawable(iconRid));

		// 去除fileName最前面的uuid串
		String tmp = ChatFilePaths.stripUuidPrefix(fileName);
		// stripUuidPrefix may return null, in which case the full stored name is shown.
		fileNameView.setText(tmp == null ? fileName : tmp);

		// 初始化下载状态观察者对象
		initDownloadObserver();

		// 【状态刷新】刷新此文件的下载/暂停状态
		refreshStatus();
	}

	@Override
	protected DataFromServer requestData(String... params)
	{
		return null;
	}

	@Override
	protected void onDataLoaded(Object dataFromServer)
	{}

	@Override
	protected void initDataFromIntent()
	{
		// The list is positional: name, directory, MD5, length, task flag. A list built in a
		// different order fails these casts with ClassCastException, and a null Long or Boolean
		// fails on unboxing.
		ArrayList al = ActivityIntents.parseBigFileViewerArgs(this.getIntent());
		fileName = (String)al.get(0);
		fileDir = (String)al.get(1);
		fileMd5 = (String)al.get(2);
		fileLength = (Long)al.get(3);
		isTaskEnabled = (Boolean)al.get(4);
		
		Log.w(TAG, "【文件查看】Intent传进来的参数："
				+ "fileName=" + fileName + ", fileDir=" + fileDir 
				+ ", fileMd5=" + fileMd5 + ", fileLen=" + fileLength);
		
		// Clamping to 0 makes checkParams report the parameters as invalid, because it requires a
		// length greater than 0.
		if(this.fileLength < 0)
		{
			this.fileLength = 0;
		}
	}

	

	@Override
	protected void onPause()
	{
		super.onPause();
		//已退至后台，立即移除之
		getLocalIMData().getBigFileDownloadManager().setListener(null);
	}

	/**
	 * 回到前台时，重新设置下载状态观察者，以便观察下载是否完成等状态变化。
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		getLocalIMData().getBigFileDownloadManager().setListener(this.downloadObserver);
	}
	
	/**
	 * 检查文件查看手要的参数信息是否齐全。
	 * @return true表示参数齐全，否则参数有缺失
	 */
	private boolean checkParams()
	{
		// Passes only when name and directory are non-empty and the length is positive; fileMd5 is
		// not checked. For example, fileLength 0 gives false and shows the alert.
		final boolean ok = !(StringUtils.isEmpty(fileName)
								|| StringUtils.isEmpty(fileDir)
								|| this.fileLength <= 0);
		if(!ok)
		{
			WidgetUtils.showAlert(this, "提示", "无效的文件信息参数！");
			Log.w(TAG, "【文件查看】fileName=" + fileName + ", fileDir=" + fileDir + ", fileMd5=" + fileMd5 + ", fileLen=" + fileLength);
		}
		return ok;
	}

	/**
	 * 根据文件名来关取相应的显示大图标（即显示在便面上）。
	 * 
	 * @param fileName
	 *            文件名（必须包含类型后缀）
	 * @return 相对此文件类型的图标id
	 */
	public static int getFileIconRes(String fileName)
	{
		// The value -1 means no match. The suffix is lower-cased, so "A.JPG" gets the jpg icon,
		// while a missing extension or an unlisted one such as "mp3" falls through to
		// file_type_unknow_big.
		int result = -1;
		String suffix = AudioFiles.getExtension(fileName);
		if(suffix != null)
		{
			suffix = suffix.toLowerCase();
			if("xls".equals(suffix) || "xlsx".equals(suffix))
				result = R.drawable.file_type_excel_big;
			else if("gif".equals(suffix))
				result = R.drawable.file_type_gif_big;
			else if("html".equals(suffix) || "htm".equals(suffix))
				result = R.drawable.file_type_html_big;
			else if("jpg".equals(suffix) || "jpeg".equals(suffix))
				result = R.drawable.file_type_jpg_big;
			else if("mp4".equals(suffix))
				result = R.drawable.file_type_mp4_big;
			else if("pdf".equals(suffix))
				result = R.drawable.file_type_pdf_big;
			else if("png".equals(suffix))
				result = R.drawable.file_type_png_big;
			else if("ppt".equals(suffix) || "pptx".equals(suffix))
				result = R.drawable.file_type_ppt_big;
			else if("rar".equals(suffix))
				result = R.drawable.file_type_rar_big;
			else if("txt".equals(suffix))
				result = R.drawable.file_type_txt_big;
			else if("apk".equals(suffix))
				result = R.drawable.file_type_apk_big;
			else if("doc".equals(suffix) || "docx".equals(suffix))
				result = R.drawable.file_type_word_big;
			else if("zip".equals(suffix) || "7z".equals(suffix) || "gz".equals(suffix) || "tar".equals(suffix))
				result = R.drawable.file_type_zip_big;
		}
		
		return result<0?R.drawable.file_type_unknow_big:result;
	}
	
	/**
	 * 从本地的文件大小，来判断当前已下载了多少，给界面显示之用。
	 *  
	 * @return 当前下载了多少
	 */
	private long getCurrentLength()
	{
		// File.length() returns 0 for a missing file, so a download that has not started reads as
		// 0 bytes.
		return getLocalFile().length();
	}
	
	private File getLocalFile()
	{
		// When getBaseName returns null the raw fileName is used, so the path is fileDir, the
		// separator, then that name.
		String baseName = ChatFilePaths.getBaseName(this.fileName);
		return new File(this.fileDir + File.separator
				+ (baseName==null?this.fileName:baseName));
	}
	
	/**
	 * 根据此文件当前的下载状态，刷新操作按钮和下载进度条。
	 */
	private void refreshStatus()
	{
		// There are three outcomes. A disabled task or a complete file shows "open". If the
		// manager holds this MD5, its status is used and progress is shown while downloading or
		// paused. Otherwise the button shows "download", with progress only if partial bytes exist
		// on disk.
		if(isTaskEnabled)
		{
			File file = getLocalFile();
			if(!isFileComplete())
			{
				Log.i(TAG, file.getAbsolutePath() + " 未下载完成。。。");
				// 此次预查看进入的还一个未下载完成的文件
				BigFileDownloadManager cbfm = getLocalIMData().getBigFileDownloadManager();
				if(cbfm.isSameFile(fileMd5))
				{
					// 【当前任务】
					updateButton(cbfm.getFileStatus());
					if(cbfm.isDownloading() || cbfm.isPaused())
					{
						updateProgress(true);
					}
				}
				else
				{
					// 【非当前任务】显示本地“未下载”字样
					updateButton(FileStatus.FILE_NOT_COMPLETE);
					if(getCurrentLength() > 0)
					{
						// 文件虽不是当前任务的下载文件，但之前已下载了一部份，仍应显示该文件下载进度
						updateProgress(true);
					}
				}
			}
			else
			{
				// 文件已下载完成了
				updateButton(FileStatus.FILE_COMPLETE);
			}
		}
		else
		{
			// 文件已下载完成了
			updateButton(FileStatus.FILE_COMPLETE);
		}
	}
	
	private void initDownloadObserver()
	{
		downloadObserver = new DownloadListener()
		{
			// The manager reference is captured once, when onInitData builds this listener.
			private BigFileDownloadManager cbfm = getLocalIMData().getBigFileDownloadManager();

			private void refreshIfCurrent()
			{
				if(cbfm.isSameFile(fileMd5))
					updateButton(cbfm.getFileStatus());
			}
			
			@Override
			protected void onCancel(String fileMd5)
			{
				// The parameter fileMd5 shadows the field, so the activity's own MD5 is named
				// explicitly and compared against the manager's current task rather than against
				// the callback argument.
				if(cbfm.isSameFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onCancel被调用了！");
					refreshIfCurrent();
				}
				else
				{
					// 非本fileMd5的文件任务，对本当前文件的显示状态不当有任何影响
					Log.d(TAG, "[观察者实现类中-非当前任务] onCancel被调用了！");
				}
			}

			@Override
			protected void onPause(String fileMd5)
			{
				if(cbfm.isSameFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPause被调用了！");
					refreshIfCurrent();
				}
				else
				{
					Log.d(TAG, "[观察者实现类中-非当前任务] onPause被调用了！");
				}
			}

			@Override
			protected void onError(String fileMd5, Exception e)
			{
				if(cbfm.isSameFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onException被调用了！");
					refreshIfCurrent();
					// This hint stays visible until a later onStart for this file clears it with
					// showHint(null).
					BigFileViewerActivity.this.showHint("文件下载无法继续，请检查您的网络.");
					Log.d(TAG, "【文件查看】文件下载停止了，原因是：" + e.getMessage());
				}
				else
				{
					// 非本fileMd5的文件任务，对本当前文件的显示状态不当有任何影响
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onException被调用了！");
				}
			}

			@Override
			protected void onComplete(String fileMd5, String resultStr)
			{
				if(cbfm.isSameFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onSucess被调用了！");
					refreshIfCurrent();
				}
				else
				{
					// 非本fileMd5的文件任务，对本当前文件的显示状态不当有任何影响
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onSucess被调用了！");
				}
			}

			@Override
			protected void onStart(String fileMd5)
			{
				if(cbfm.isSameFile(BigFileViewerActivity.this.fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPreExecute被调用了！");
					refreshIfCurrent();
					// Restarting shows progress computed from the bytes already on disk and clears
					// any earlier error hint.
					BigFileViewerActivity.this.updateProgress(true);
					BigFileViewerActivity.this.showHint(null);
				}
				else
				{
					// 非本fileMd5的文件任务，对本当前文件的显示状态不当有任何影响
					Log.d(TAG, "[观察者实现类中-非当前任务] onPreExecute被调用了！");
				}
			}
			
			@Override
			protected void onProgress(String fileMd5, Integer... value)
			{
				if(cbfm.isSameFile(BigFileViewerActivity.this.fileMd5))
				{
					refreshIfCurrent();
					// value[0] is set directly as the bar's progress, whereas updateProgress
					// derives it from the local length; updateSizeText then reads the file length
					// again.
					downloadProgressBar.setProgress(value[0]);
					updateSizeText();
				}
			}

		};
	}

	/**
	 * 判断文件是否已下载完成（即本地文件的大小与大文件传输协议的文件大小相等）。
	 * @return true表示文件已在本地下载完成，否则未下载完成
	 */
	private boolean isFileComplete()
	{
		File file = getLocalFile();
		// Only an exact size match counts as complete. A local file larger than fileLength counts
		// as incomplete, and startDownload then refuses it.
		return file.exists() && file.length()==this.fileLength;
	}
	
	/**
	 * “开始下载”界面上的提示确认框的确认按钮被点击时将触发本方法.
	 * @see #doDownload()
	 */
	private void onConfirmDownload(BigFileDownloadManager cbfdm
			, DialogInterface dialog, int which)
	{
		// 先取消当前的下载任务，再开始新的下载任务
		cbfdm.cancelTask(true);
		startDownload(cbfdm);
	}
	
	/**
	 * 当用户点击此文件相对的下载按钮时将触发本方法。
	 */
	private void doDownload()
	{
		BigFileDownloadManager bfdm = getLocalIMData().getBigFileDownloadManager();
		Log.d(TAG, "【文件查看】[doDownload] bfdm=" + bfdm + ", bfdm.fileStatus=" + bfdm.getFileStatus());
		
		bfdm.logState();
		// A confirmation is asked only when the manager is actively downloading a different file.
		// A paused task for another file goes straight to startDownload without a cancel.
		if(!bfdm.isSameFile(fileMd5) && bfdm.isDownloading())
		{
			// 【后台下载】情形
			Log.d(TAG, "【文件查看】下载管理器中存在未完成的下载任务。。。");
			
			String fname = ChatFilePaths.stripUuidPrefix(bfdm.getFileName());
			fname = (fname == null?bfdm.getFileName():fname);
			
			new AlertDialogs.Builder(this).setTitle(R.string.general_prompt)
				.setMessage("\"" + fname + "\"正在后台下载中，"
						+ "开始新的下载前需先停止该文件的下载，确认要这样做吗？")
				.setPositiveButton(R.string.general_yes, (dialog, which) ->
				{
					onConfirmDownload(bfdm, dialog, which);
				})
				.setNegativeButton(R.string.general_no, null).show();
		}
		else
		{
			startDownload(bfdm);
		}
	}

	/**
	 * 不管是首次下载、恢复下载或重新下载。
	 * @see #doDownload()
	 */
	private void startDownload(BigFileDownloadManager cbfdm)
	{
		// checkParams shows its own alert when it fails.
		if(!checkParams())
			return;
		
		if(cbfdm == null)
		{
			return;
		}
		
		
		// The bytes on disk become the resume offset; for example, 40 MB present out of 100 MB
		// makes the manager start at 40 MB.
		long downloadLen = getCurrentLength();
		if(downloadLen <= 0)
			downloadLen = 0;
		
		// Extra bytes cannot be resumed from, so a hint is shown and no task is started.
		if(downloadLen > this.fileLength)
		{
			showHint("下载无法完成，原因是：文件大小异常.");
			Log.w(TAG, "【文件查看】文下载无法完成，原因是：currentLength=" + downloadLen + " > fileLength=" + this.fileLength);
			return;
		}
		
		cbfdm.startDownload(this.fileMd5
				, downloadLen
				, this.fileDir
				, this.fileName
				, this.fileLength);
	}

	/**
	 * “打开”操作的整个过程。
	 */
	private void openFile()
	{
		File file = getLocalFile();
		if(file.exists())
		{
			// A false result means no installed app could open this path.
			if(!FileOpener.openFile(this, file.getAbsolutePath()))
			{
				WidgetUtils.showAlert(this, "友情提示", "没有找到可以打开此文件的程序，请安装相关程序后再试！");
			}
		}
		else
			WidgetUtils.showAlert(this, "友情提示", "文件不存在，请稍后再试！");
	}

	/**
	 * 暂停文件的下载操作，可根据用户点击直接进行
	 */
	private void pauseDownload()
	{
		BigFileDownloadManager cbfdm = getLocalIMData().getBigFileDownloadManager();
		cbfdm.pauseTask();
		// The button is refreshed from the manager's status right after the pause call, not from a
		// later callback.
		updateButton(cbfdm.getFileStatus());
	}

	/**
	 * 根据文件的下载状态动态更换操作按钮
	 * @param status
	 */
	private void updateButton(FileStatus status)
	{
		// The value -1 marks a status with no mapping; the button and bar then stay unchanged, but
		// the size text is still refreshed.
		int buttonTextId = -1;
		int buttonBgId = -1;
		// The bar is hidden for complete and not-complete files, and kept visible while
		// downloading or paused.
		boolean progressVisible = true;
		switch (status)
		{
		case FILE_COMPLETE:
			buttonTextId = R.string.file_action_open;
			buttonBgId = R.drawable.common_btn_lightgreen_2019;
			progressVisible = false;
			break;
		case FILE_NOT_COMPLETE:
			buttonTextId = R.string.file_action_download;
			buttonBgId = R.drawable.common_btn_lightblue_2019;
			progressVisible = false;
			break;
		case FILE_DOWNLOADING:
			buttonTextId = R.string.file_action_pause_download;
			buttonBgId = R.drawable.common_btn_lightred_2019;
			break;
		case FILE_DOWNLOAD_PAUSE:
			buttonTextId = R.string.file_action_resume_download;
			buttonBgId = R.drawable.common_btn_lightblue_2019;
			break;
		default:
			break;
		}

		if (buttonTextId != -1)
		{
			operateButton.setText(buttonTextId);
			operateButton.setBackgroundResource(buttonBgId);
			downloadProgressBar.setVisibility(progressVisible
					? View.VISIBLE : View.GONE);
		}
		
		updateSizeText();
	}

	/**
	 * 更新文件下载的进度条
	 * 
	 * @param visible
	 */
	private void updateProgress(boolean visible)
	{
		if (visible)
		{
			downloadProgressBar.setVisibility(View.VISIBLE);
			long currentLength = getCurrentLength();
			
			int progress;
			// Because currentLength is never negative, this branch also catches fileLength 0 and
			// avoids dividing by zero. Otherwise, with 25 of 200 bytes, 25*100/200 gives 12; the
			// long arithmetic keeps large sizes from overflowing.
			if(currentLength >= this.fileLength)
				progress = 100;
			else
				progress = (int) (currentLength * 100 / this.fileLength);

			downloadProgressBar.setProgress(progress);
		}
		else
		{
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示本地下载文件提示信息到界面上。
	 */
	private void showHint(String hint)
	{
		// Null or blank text hides the hint view; otherwise it is shown.
		if(!StringUtils.isBlank(hint, true))
			hintView.setVisibility(View.VISIBLE);
		else
			hintView.setVisibility(View.GONE);
		
		hintView.setText(hint);
	}
	
	private void updateSizeText()
	{
		long currentLength = getCurrentLength();
		// Shows "current/total" only partway through, for example 1.5 MB of 10 MB; with no bytes
		// or a complete file it shows only the total.
		if(currentLength > 0 && currentLength != fileLength)
		{
			fileSizeView.setText(StringUtils.formatFileSize(currentLength, 2)
					+ "/" + StringUtils.formatFileSize(this.fileLength, 2));
		}
		else
		{
			fileSizeView.setText(StringUtils.formatFileSize(this.fileLength, 2));
		}
	}
	
	private void onOperateClick(View v)
	{
		// With the task disabled, every click just opens the file.
		if(isTaskEnabled)
		{
			BigFileDownloadManager cbfm = getLocalIMData().getBigFileDownloadManager();
			// 预览界面初始化时本文件的下载状态
			if(cbfm.isSameFile(fileMd5))
			{
				// 显示有未完成的下载任务（可能正在下载或暂停下载中）
				if(!isFileComplete())
				{
					Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=false]initListeners调用中。。（bfdm.getFileStatus()="
							+ cbfm.getFileStatus() + ")");
					
					// Statuses with no case here do nothing. FILE_COMPLETE still calls openFile
					// even though the local size did not match.
					switch (cbfm.getFileStatus())
					{
					case FILE_COMPLETE:
						// 显示：“打开”
						openFile();
						break;
					case FILE_DOWNLOAD_PAUSE:
					case FILE_NOT_COMPLETE:
						// 显示：“恢复下载”
						doDownload();
						break;
					case FILE_DOWNLOADING:
						// 显示：“暂停下载”
						pauseDownload();
						break;
					}
					
					// The button is refreshed after every branch so that it shows the status the
					// manager reached after the action.
					updateButton(cbfm.getFileStatus());
				}
				else
				{
					// 回显时本文件已下载完毕
					Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=true]initListeners调用中。。");
					openFile();
				}
			}
			else
			{
				// The manager is not handling this file, so the disk alone decides: download if
				// incomplete (which may ask to stop another download), otherwise open.
				if(!isFileComplete())
				{
					Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户应是点击 doDownload()了");
					doDownload();
				}
				else
				{
					Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户可以直接打开文件，因为文件已就绪。");
					openFile();
				}
			}
		}
		else
		{
			openFile();
		}
	}
	
}
