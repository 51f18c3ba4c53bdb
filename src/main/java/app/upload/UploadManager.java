/*
 * Runs file uploads on a fixed pool of 20 threads and tracks each task and its Future by task id.
 * addUploadTask picks an HTTP client by the task's URL, sets the task to state 0, records it and
 * submits it. It skips a task when that task, or the task already stored under its id, is in state
 * 1. getTask and isUploadingById look tasks up by the same id, and an unknown id gets a new
 * placeholder task stored under it.
 */
package app.upload;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;

import app.common.HttpClientFactory;
import app.common.InsecureHttps;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 大文件上传管理器。
 * 基于线程池并发执行 BigFileUploader 上传任务（最大 20 个线程）。
 * 任务及其 Future 均以 taskId 为键保存在内部 Map 中；
 * https 地址的任务使用启用了 https 设置的 OkHttpClient。
 */
public class UploadManager {
	private static Context appContext;
	private Map futures;	//保存线程执行结果
	private Map uploadTasks;	//保存上传任务
	private ExecutorService executor;
	/**
	 * Read only once, in the constructor, so changing it later does not resize the running pool.
	 */
	private int maxThreads = 20;

	private OkHttpClient httpClient;
	private Observer observer = null;

	public UploadManager(Context ctx){
		super();
		appContext = ctx;

		initHttpClient();
		executor = Executors.newFixedThreadPool(maxThreads);
		futures = new HashMap();
		uploadTasks = new HashMap();
	}

	private OkHttpClient createHttpClient(boolean isHttpsEnabled) {
		// Multiplied into seconds below, so the connect, read and write timeouts are each 1000
		// seconds.
		final int mTimeout = 1000;

		OkHttpClient.Builder b = new OkHttpClient.Builder();
		b.connectTimeout(mTimeout*1L, TimeUnit.SECONDS);
		b.readTimeout(mTimeout*1L, TimeUnit.SECONDS);
		b.writeTimeout(mTimeout*1L, TimeUnit.SECONDS);

		// Each HTTPS task gets a freshly built client with the factory's hostname verifier, socket
		// factory and trust manager; plain URLs share the single client from initHttpClient.
		if (isHttpsEnabled) {
			Log.i(UploadManager.class.getSimpleName(), "【HTTPS】将为此大文件上传启用https设置。。。");
			HttpClientFactory httpsClientFactory = HttpClientFactory.getInstance(MyApplication.getInstance());
			b.hostnameVerifier(httpsClientFactory.getHostnameVerifier());
			b.sslSocketFactory(httpsClientFactory.getSocketFactory(), httpsClientFactory.getTrustManager());
		}

		return b.build();
	}

	private void initHttpClient(){
		httpClient = createHttpClient(false);
	}

	// 状态 1 表示正在上传
	private boolean isUploading(BigFileUploader uploadTask){
		return uploadTask!=null && uploadTask.getState() == 1;
	}

	/**
	 * Gives the task a new builder that carries over only its state, file name, URL and task id,
	 * then returns the same object.
	 */
	private BigFileUploader resetTask(BigFileUploader t) {
		BigFileUploader.Builder b = new BigFileUploader.Builder();
		b.setState(t.getState())
			.setFileName(t.getFileName())
			.setUrl(t.getUrl())
			.setTaskId(t.getTaskId());

		t.setBuilder(b);
		
		return t;
	}

	public void addUploadTask(BigFileUploader uploadTask){
		Log.i(UploadManager.class.getSimpleName(), "【大文件上传管理器】addUploadTask被调用: uploadTask=" + uploadTask
				+ ", id=" + (uploadTask != null ? uploadTask.getTaskId() : "null")
				+ ", url=" + (uploadTask != null ? uploadTask.getUrl() : "null")
				+ ", fileName=" + (uploadTask != null ? uploadTask.getFileName() : "null"));
		// Both checks are needed: the incoming object may be idle while a different object with
		// the same id is still in state 1.
		if(uploadTask != null && !isUploading(uploadTask)
				&& !isUploading((BigFileUploader) uploadTasks.get(uploadTask.getTaskId()))){
			uploadTask.setClient(InsecureHttps.isHttps(uploadTask.getUrl())?createHttpClient(true):httpClient);//根据是否https设定不同的httpclient
			uploadTask.setState(0);
			// Replaces any earlier task under this id; the Future stored below likewise overwrites
			// the earlier one.
			uploadTasks.put(uploadTask.getTaskId(), uploadTask);
			Log.i(UploadManager.class.getSimpleName(), "【大文件上传管理器】准备提交任务到线程池: id=" + uploadTask.getTaskId() + ", url=" + uploadTask.getUrl());
			Future future = executor.submit(uploadTask);
			futures.put(uploadTask.getTaskId(), future);
			Log.i(UploadManager.class.getSimpleName(), "【大文件上传管理器】任务已提交到线程池: id=" + uploadTask.getTaskId());
		} else if (uploadTask == null) {
			Log.w(UploadManager.class.getSimpleName(), "【大文件上传管理器】uploadTask为null，任务未提交");
		} else {
			Log.w(UploadManager.class.getSimpleName(), "【大文件上传管理器】任务正在上传中，跳过重复提交: id=" + uploadTask.getTaskId());
		}
	}

	public Observer getObserver() {
		return observer;
	}

	public BigFileUploader getTask(String id){
		BigFileUploader uploadTask = (BigFileUploader) uploadTasks.get(id);

		if(uploadTask == null){
			// An unknown id yields a placeholder built from an empty builder and stored under the
			// requested id, so later lookups return that same object.
			uploadTask = resetTask(new BigFileUploader.Builder().build());

			uploadTasks.put(id, uploadTask);
		}

		return uploadTask;
	}

	public boolean isUploadingById(String taskId){
		// Goes through getTask, so checking an unknown id also stores a placeholder for it.
		BigFileUploader uploadTask = getTask(taskId);
		return isUploading(uploadTask);
	}

	public void setObserver(Observer o) {
		observer = o;
	}
}
