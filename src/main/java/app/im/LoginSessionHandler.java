/*
 * Reacts to IM connection lifecycle events: login result, disconnect and kickout. Each login
 * result stores the server timestamp and builds the message-sync range. On success it fires and
 * clears the one-shot connect observer, then starts post-login work: cache resets, friend and
 * group syncs counted down on a latch, and once both finish a foreground sync service. The sync
 * start point comes from a per-user fingerprint and timestamp cached in SharedPreferences, or else
 * from the newest entry in the local contact and group caches. An atomic flag makes kickout
 * handling run once until the next successful login.
 */
package app.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.service.MessageSyncForegroundService;
import com.selsatec.chat.utils.AppUtils;

import java.text.MessageFormat;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import app.account.AccountService;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import event.LoginListener;

import app.chat.friend.OfflineFriendRequestTask;

import app.util.ThreadUtils2;

import app.session.ImSessionManager;

public class LoginSessionHandler implements LoginListener
{
	private static final String TAG = "f";
	private Context context;
	private Observer connectObserver = null;
	private Observer disconnectObserver = null;
	/**
	 * Set by the first onKickout and cleared only in startSyncTasks, that is, after a successful
	 * login.
	 */
	private final AtomicBoolean kickoutHandled = new AtomicBoolean(false);

	public LoginSessionHandler(Context context)
	{
		this.context = context;
	}

	@Override
	public void onLoginResult(int errorCode, String errorMsg, Long timestamp)
	{
		WidgetUtils.loginMessage = errorMsg;
		MyApplication.loginTimestamp = timestamp;
		// buildLoginParams reads MyApplication.loginTimestamp as the end of the pull range, so the
		// timestamp must be stored on the line above before this call.
		MyApplication.messageSyncParams = buildLoginParams(context);
		Log.e("LoginSync", "ssss::" + MyApplication.messageSyncParams.getStartFingerprint());
		// Code 0 is success. The connect observer is cleared after one update, so each
		// registration fires only once.
		if (errorCode == 0)
		{
			Log.i(TAG, "连接IM服务器成功！服务端响应码=" + errorCode);
			if (connectObserver != null)
			{
				connectObserver.update(null, errorCode);
				connectObserver = null;
			}
			// Runs on every successful login result, including reconnects; startMessageSyncService
			// skips starting a second sync if one is already running.
			startSyncTasks();
		} else {
			WidgetUtils.showToast(context, MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), errorCode), WidgetUtils.ToastType.ERROR);
			Log.e(TAG, "与IM服务器连接失败，错误代码：" + errorCode);
			// Only code 1025 logs the account out and shows the dialog; any other failure code
			// shows just the toast.
			if (errorCode == 1025) {
				Log.e(TAG, "与IM服务器连接失败，原因是token校验失败，马上提示用户并告之重新登录！");
				AccountService.getInstance().logout();

				com.selsatec.chat.utils.AppUtils.showTokenInvalidDialogAsync(context, context.getString(R.string.token_invalid_title), context.getString(R.string.token_invalid_content_for_socket));

			}
		}
		// The disconnect observer is notified after every login result, success or failure, with a
		// null argument.
		if (disconnectObserver != null)
		{
			disconnectObserver.update(null, null);
		}
	}

	@Override
	public void onDisconnected(int errorCode)
	{
		Log.e(TAG, "服务器连接已断开，error：" + errorCode);
		if (disconnectObserver != null)
		{
			disconnectObserver.update(null, null);
		}
		// After a disconnect every contact in the chat cache is marked offline, since presence is
		// unknown until the next login.
		MyApplication.getInstance().getCoreManager().getChatCache().markAllOffline();
	}

	@Override
	public void onKickout(PKickoutInfo kickoutInfo)
	{
		// compareAndSet lets only the first caller proceed even if kickouts arrive concurrently;
		// later ones return here until startSyncTasks clears the flag.
		if (!kickoutHandled.compareAndSet(false, true))
		{
			Log.w(TAG, "已处理过被踢事件，本次忽略，code=" + kickoutInfo.getCode());
			return;
		}
		Log.e(TAG, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code：" + kickoutInfo.getCode());
		String kickoutShowMsg;
		// Code 1 picks the duplicate-login prompt, 2 the admin prompt, and any other code the
		// generic prompt.
		if (kickoutInfo.getCode() == 1)
		{
			kickoutShowMsg = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
		}
		else if (kickoutInfo.getCode() == 2)
		{
			kickoutShowMsg = context.getString(R.string.kickout_prompt_comtent_for_admin);
		}
		else
		{
			kickoutShowMsg = context.getString(R.string.kickout_prompt_comtent_others);
		}

		com.selsatec.chat.utils.AppUtils.showTokenInvalidDialogAsync(context, context.getString(R.string.kickout_prompt_title), kickoutShowMsg);
	}

	private void startSyncTasks() {
		// Re-arms kickout handling for the new session.
		kickoutHandled.set(false);
		ImSessionManager coreManager = MyApplication.getInstance().getCoreManager();
		coreManager.getMessageCache().reset();
		try
		{
			if (coreManager.getContactCache() != null)
			{
				coreManager.getContactCache().restoreGhostForSendingMessages(context, 2000);
			}
			if (coreManager.getGroupCache() != null)
			{
				coreManager.getGroupCache().restoreGhostForSendingMessages(context, 2000);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "restoreGhostForSendingMessages failed: " + e.getMessage());
		}

		// 两项加载任务都完成后再启动消息同步
		CountDownLatch latch = new CountDownLatch(2);
		// Set here; cleared again on the skip, start-failure and interrupt paths so the alarms
		// title stops showing sync as starting.
		com.selsatec.chat.MyApplication.messageSyncStarting = true;
		ThreadUtils2.runOnUiThread(LoginSessionHandler::refreshAlarmsTitle);
		coreManager.getFriendCache().syncFriendsFromServer(context, latch);
		coreManager.getGroupsProvider().syncGroupsInBackground(context, latch);
		// Waiting happens off the UI thread, because latch.await blocks.
		ThreadUtils2.runInBackground(() -> awaitSyncTasks(latch));
		// The offline friend-request task starts immediately and does not wait for the latch.
		new OfflineFriendRequestTask(context).execute();
	}

	private static void refreshAlarmsTitle() {
		try {
			com.selsatec.chat.logic.main.MainActivity mainActivity = com.selsatec.chat.logic.main.MainActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.refreshAlarms();
			}
		} catch (Exception e) {
			Log.w(TAG, "updateAlarmsFragmentTitle (early receiving title) skip: " + e.getMessage());
		}
	}

	private void startMessageSyncService() {
		// 同步任务已在运行时不再重复启动
		if (com.selsatec.chat.logic.main.loginimpl.MessageSyncHelper.isSyncRunning()) {
			android.util.Log.w("ChatBaseEventListener", "⚠️ 消息同步任务已在运行，跳过创建新实例（可能是网络重连触发）");
			com.selsatec.chat.MyApplication.messageSyncStarting = false;
			try {
				com.selsatec.chat.logic.main.MainActivity mainActivity = com.selsatec.chat.logic.main.MainActivity.getInstance();
				if (mainActivity != null) {
					mainActivity.refreshAlarms();
				}
			} catch (Exception e) {
				Log.w(TAG, "updateAlarmsFragmentTitle after skip sync skip: " + e.getMessage());
			}
			return;
		}

		// 启动前台服务进行消息同步，启动失败不应导致整个登录流程崩溃
		android.content.Intent syncServiceIntent = new android.content.Intent(this.context, MessageSyncForegroundService.class);
		try {
			// API 26 and above need startForegroundService; older versions use startService.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				this.context.startForegroundService(syncServiceIntent);
			} else {
				this.context.startService(syncServiceIntent);
			}
		} catch (RuntimeException e) {
			// 处于后台时可能无法启动前台服务，下次回到前台再同步
			Log.w(TAG, "无法启动补库前台服务（可能处于后台），下次进前台时可再同步: " + e.getMessage());
			com.selsatec.chat.MyApplication.messageSyncStarting = false;
			try {
				com.selsatec.chat.logic.main.MainActivity mainActivity = com.selsatec.chat.logic.main.MainActivity.getInstance();
				if (mainActivity != null) {
					mainActivity.refreshAlarms();
				}
			} catch (Exception e2) {
				Log.w(TAG, "updateAlarmsFragmentTitle after FGS failure skip: " + e2.getMessage());
			}
		}
	}

	private static void refreshAlarmsTitleOnInterrupt() {
		try {
			com.selsatec.chat.logic.main.MainActivity mainActivity = com.selsatec.chat.logic.main.MainActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.refreshAlarms();
			}
		} catch (Exception e) {
			Log.w(TAG, "updateAlarmsFragmentTitle after latch interrupt skip: " + e.getMessage());
		}
	}

	private void awaitSyncTasks(CountDownLatch latch) {
		try
		{
			// Blocks until both syncs count down, then posts the service start to the UI thread.
			latch.await();
			ThreadUtils2.runOnUiThread(this::startMessageSyncService);
		}
		catch (InterruptedException e)
		{
			Log.e("LoginSync", "等待任务中断", e);
			// Restores the interrupt status that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			com.selsatec.chat.MyApplication.messageSyncStarting = false;
			ThreadUtils2.runOnUiThread(LoginSessionHandler::refreshAlarmsTitleOnInterrupt);
		}
	}


	public String getCachedFingerprint(Context context, String uid) {
		// An empty uid returns "", the same value as a missing entry, which buildLoginParams
		// treats as having no cache.
		if (TextUtils.isEmpty(uid)) return "";
		//从 SharedPreferences 加载 KEY 为 last_fingerprint_$uid 的指纹码，默认值 ""
		SharedPreferences prefs = context.getSharedPreferences("fingerprint_cache", Context.MODE_PRIVATE);
		return prefs.getString("last_fingerprint_" + uid, "");
	}

	public long getCachedTimestamp(Context context, String uid) {
		if (TextUtils.isEmpty(uid)) return 0L;
		SharedPreferences prefs = context.getSharedPreferences("fingerprint_time_cache", Context.MODE_PRIVATE);
		return prefs.getLong("last_timestamp_" + uid, 0L);
	}

	/**
	 * apply writes asynchronously, but the in-memory preferences return the new value immediately.
	 */
	public void saveFingerprint(Context context, String uid, String fingerprint) {
		if (TextUtils.isEmpty(uid)) return;
		SharedPreferences prefs = context.getSharedPreferences("fingerprint_cache", Context.MODE_PRIVATE);
		prefs.edit().putString("last_fingerprint_" + uid, fingerprint).apply();
		android.util.Log.d(TAG, "保存指纹码缓存: uid=" + uid + ", fingerprint=" + fingerprint);
	}

	public void saveTimestamp(Context context, String uid, long timestamp) {
		if (TextUtils.isEmpty(uid)) return;
		SharedPreferences prefs = context.getSharedPreferences("fingerprint_time_cache", Context.MODE_PRIVATE);
		prefs.edit().putLong("last_timestamp_" + uid, timestamp).apply();
		android.util.Log.d(TAG, "保存时间戳缓存: uid=" + uid + ", timestamp=" + timestamp);
	}

	/**
	 * Keys of the KeyValueEntry results act as timestamps (0 means none) and values as
	 * fingerprints. Trace: contact key 1700, group key 1800 picks the group entry; equal keys also
	 * pick the group. A cached pair wins only when its fingerprint is non-empty and its timestamp
	 * is positive. MyApplication.syncStartFingerprint is updated only when the cache is rebuilt,
	 * not when the cached pair is used.
	 */
	private com.selsatec.chat.logic.main.loginimpl.MessageParams buildLoginParams(Context context) {
		com.selsatec.chat.logic.main.loginimpl.MessageParams params = new com.selsatec.chat.logic.main.loginimpl.MessageParams();
		String uid = MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid();

		com.selsatec.chat.logic.main.loginimpl.KeyValueEntry contactResult = MyApplication.getInstance().getCoreManager().getContactCache().queryLatestFingerprint(context);
		com.selsatec.chat.logic.main.loginimpl.KeyValueEntry groupResult = MyApplication.getInstance().getCoreManager().getGroupCache().queryLatestFingerprint(context);

		// 1. 检查数据库是否为空
		boolean isDbEmpty = contactResult.getKey() == 0 && groupResult.getKey() == 0;

		String dbFingerprint = "";
		long dbTimestamp = 0;

		if (!isDbEmpty) {
			// 比较两者的指纹码时间戳，取较新的
			if (contactResult.getKey() > groupResult.getKey()) {
				dbFingerprint = contactResult.getValue();
				dbTimestamp = contactResult.getKey();
			} else {
				dbFingerprint = groupResult.getValue();
				dbTimestamp = groupResult.getKey();
			}
		}

		// 2. 数据库为空时，强制重置缓存
		String finalFingerprint;
		long finalTimestamp;

		String cachedFingerprint = getCachedFingerprint(context, uid);
		long cachedTimestamp = getCachedTimestamp(context, uid);

		// With both caches empty, the stored pair is overwritten with "" and 0 so that a stale
		// fingerprint from an earlier database cannot skip messages.
		if (isDbEmpty) {
			finalFingerprint = "";
			finalTimestamp = 0;
			// 清空缓存，保证下次从头拉取
			MyApplication.syncStartFingerprint = finalFingerprint;
			saveFingerprint(context, uid, finalFingerprint);
			saveTimestamp(context, uid, finalTimestamp);
			android.util.Log.d(TAG, "数据库为空，从头开始拉取消息: fingerprint=" + finalFingerprint + ", timestamp=" + finalTimestamp);
		} else {
			// 3. 判断缓存的指纹码是否有效，否则用数据库最新值
			if (!TextUtils.isEmpty(cachedFingerprint) && cachedTimestamp > 0) {
				finalFingerprint = cachedFingerprint;
				finalTimestamp = cachedTimestamp;
				android.util.Log.d(TAG, "使用缓存的指纹码和时间戳: fingerprint=" + finalFingerprint + ", timestamp=" + finalTimestamp);
			} else {
				finalFingerprint = dbFingerprint;
				finalTimestamp = dbTimestamp;
				// 存入内存与缓存
				MyApplication.syncStartFingerprint = finalFingerprint;
				saveFingerprint(context, uid, finalFingerprint);
				saveTimestamp(context, uid, finalTimestamp);
				android.util.Log.d(TAG, "保存新的指纹码和时间戳: fingerprint=" + finalFingerprint + ", timestamp=" + finalTimestamp);
			}
		}

		// The pull ends at the login timestamp, which onLoginResult stores before calling this
		// method.
		long endTimestamp = MyApplication.loginTimestamp;

		params.setLuid(uid);
		// The remote uid is left empty.
		params.setRuid("");
		params.setStartTimestamp(finalTimestamp);
		params.setEndTimestamp(endTimestamp);
		// 这是客户端拉取的开始指纹
		params.setStartFingerprint(finalFingerprint);

		return params;
	}

	public void setConnectObserver(Observer connectObserver) {
		this.connectObserver = connectObserver;
	}


	public void setDisconnectObserver(Observer disconnectObserver) {
		this.disconnectObserver = disconnectObserver;
	}
}
