/*
 * Holds the one signed-in IM session for the application. The constructor sets the socket server
 * target and runs initialize, which builds the listeners, registers them with AccountService, sets
 * the process-wide transport options and creates the caches. setCurrentUser or setLocalUserInfo
 * then binds a user, which switches the database and loads that user's keys. logoutAndRelease,
 * reached through many alias names, stops the service, detaches the listeners, drops the user and
 * caches and resets the database; initialize must run again (prepareWalletSession) before the
 * caches can be used. Two locked maps hold pending messages by gid and notifications by key until
 * each is taken once.
 */
package app.session;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.GroupChatStore;
import com.selsatec.chat.cache.PrivateChatStore;
import com.selsatec.chat.cache.FaceDataProvider;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.ObservableCounter;
import com.selsatec.chat.cache.UserCache;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.bigfile.BigFileDownloadManager;
import com.selsatec.chat.sqlite.DatabaseManager;
import com.selsatec.chat.utils.LocaleUtils;
import com.selsatec.chat.utils.RSAEncryptionHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

import app.account.AccountService;
import app.call.CallScreen;
import app.call.SessionCleaner;
import chat.ui.RevokeManager;
import app.chat.ui.ThrottleRegistry;
import app.im.ImEventDispatcher;
import app.im.LoginSessionHandler;
import app.im.QosLostNotifier;
import app.transport.SendConfig;
import app.transport.SendEngine;
import app.upload.UploadManager;
import app.util.ThreadUtils2;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import security.DatabaseKeyManager;

/**
 * IM会话管理
 * 
 * 负责IM SDK的初始化与释放、当前登录用户及会话状态、
 * 各类缓存对象以及暂存的待处理消息和通知。
 */
public class ImSessionManager {
    
    /**
     * Log tag used by the instance methods and by the static logout task and token reader.
     */
    private static String TAG = "d";
    
    // 应用的上下文
    private final Application application;
    
    // 初始化状态
    private boolean initialized;
    
    // lifecycle 管理组件
    private LoginSessionHandler loginSessionHandler = null;
    /**
     * These listener objects, together with loginSessionHandler, are built in initialize and
     * registered with AccountService. logoutAndRelease detaches them but leaves these fields set,
     * so their getters return the old instances until initialize replaces them.
     */
    private ImEventDispatcher eventDispatcher = null;
    private QosLostNotifier qosLostNotifier = null;
    
    // 应用状态数据
    private UserEntity currentUser = null;
    /**
     * The caches below are created in initialize and set to null by logoutAndRelease, so every
     * getter for them returns null between a logout and the next initialize.
     */
    private PrivateChatStore privateChatStore = null;
    private GroupChatStore groupChatStore = null;
    private AlarmsProvider alarmsProvider = null;
    private FriendCache friendCache = null;
    private UserCache userCache = null;
    private GroupCache groupCache = null;
    /**
     * Not built in initialize: getFaceDataProvider creates it on first use, and again after a
     * logout has nulled it.
     */
    private FaceDataProvider faceDataProvider = null;
    private ObservableCounter friendRequestCounter = null;
    /**
     * uploadManager, bigFileManager and revokeManager are created in initialize and are not nulled
     * by logoutAndRelease. A later initialize replaces them.
     */
    private UploadManager uploadManager = null;
    private BigFileDownloadManager bigFileManager = null;
    private RevokeManager revokeManager = null;
    /**
     * These session strings change only through their setters, and all three are nulled on logout.
     */
    private String sessionKey = null;
    private String sessionAlias = null;
    private String sessionName = null;
    /**
     * Set by setCallbackHandler and nulled by logoutAndRelease.
     */
    private CallScreen callScreen = null;
    /**
     * A plain flag with no locking, and logoutAndRelease does not reset it.
     */
    private boolean loginInProgress = false;
    
    // 临时存储
    private final Map pendingMessages = new HashMap<>();
    /**
     * Both maps are raw-typed: pendingMessages holds a List of PendingMessage per gid and
     * pendingNotifications a List of PendingNotification per key. Each map is guarded by
     * synchronizing on the map itself.
     */
    private final Map pendingNotifications = new HashMap<>();

    static {
        // Runs once when the class loads, before any constructor.
        WidgetUtils.configValue = 31;
    }
    
    public ImSessionManager(Application application) {
        this.application = application;
        // Construction sets the socket target and then runs initialize, so a new instance already
        // has its listeners and caches.
        configureSocket();
    }

    // ==================== Socket/连接配置 ====================

    /**
     * 获取当前用户的token
     *
     * @return 当前用户的token，如果未登录则返回null
     */
    public static String getCurrentUserToken() {
        try {
            // Goes through the application's core manager, not this instance. Any exception on the
            // way is logged and gives null, the same result as having no user.
            UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
            if (currentUser != null) {
                return currentUser.getToken();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
    }

    private void configureSocket() {
        // ConfigEntity fields are static, so each new manager rewrites the same process-wide
        // server target before initialize runs.
        ConfigEntity.serverIP = "im.server.example";
        ConfigEntity.serverPort = 9919;
        initialize();
    }
    
    // ==================== 应用的生命周期管理 ====================
    
    /**
     * 校验错误码：错误码非空且不为"0"时，使用当前用户UID向服务端查询并返回结果
     * @param friendUid 好友的UID
     * @param code 验证错误代码
     * @return 查询结果，无法查询时返回false
     */
    private boolean verifyUserCode(String friendUid, String code) {
        // Registered as the verify-code listener in initialize. A null, empty or "0" code means
        // there is nothing to check, so it returns false with no network call; for example, code
        // "0" stops here.
        if (code == null || code.isEmpty() || DigitStrings.ZERO.equals(code)) {
            return false;
        }
        
        // Also returns false when no user is bound or the bound user has no uid, so a logged-out
        // session never runs the query.
        UserEntity currentUser = getCurrentUser();
        if(null == currentUser) return false;
        String currentUserUid = currentUser.getUser_uid();
        
        if(currentUserUid == null || currentUserUid.isEmpty()){
            return false;
        }
        
        // Runs a REST query for the relation keyed by the current uid and the code, then returns
        // whether that relation is marked as blocked.
        return HttpRestHelper.isFriendBlocked(HttpRestHelper.queryFriendRelation(currentUserUid, code));
    }
    
    /**
     * 清理本地会话数据
     */
    private void clearLocalData() {
        // Called on a background thread from logoutAndRelease, after the cache fields have already
        // been dropped.
        SessionCleaner.getInstance(application).clear();
    }

    /**
     * 重置初始化状态
     */
    private void resetInitialized() {
        // Clearing the flag lets the next initialize call rebuild the listeners and caches.
        initialized = false;
    }

    /**
     * 在后台发送注销请求，完成后释放IM资源并通知观察者
     * @param context 上下文
     * @param observer 完成后回调的观察者，可为null
     */
    public static void doLogout(Context context, Observer observer) {
        // The logout request is sent off the main thread; the release then runs in onPostExecute.
        // The observer is passed as the task's only parameter.
        new AsyncTask() {
            private Observer callback = null;

            @Override
            protected Integer doInBackground(Object... params) {
                // -1 means the request was not sent. It is returned when no user is bound or when
                // sending throws.
                int code = -1;
                try {
                    if (params != null) {
                        // execute always passes exactly one element, the observer, which may
                        // itself be null.
                        callback = (Observer) params[0];
                    }
                    // The logout packet is sent only when a user is logged in, but the release
                    // below runs in every case.
                    if (MyApplication.from(context).getCoreManager().getCurrentUser() != null) {
                        // sendLogout returns 0 when the request went out. onLogoutSent logs any
                        // other code as a failure.
                        code = SendEngine.getInstance().sendLogout();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "错误发生于doLogout:sendLoginout时：" + e.getMessage(), e);
                }
                return code;
            }

            // Called from onPostExecute, so it runs after doInBackground has returned its code.
            protected void onLogoutSent(Integer code) {
                // Logs the send result only while a user is still bound, so a session that had no
                // user logs nothing here.
                if (MyApplication.from(context).getCoreManager().getCurrentUser() != null) {
                    if (code.intValue() == 0) {
                        Log.d(LoginActivity.class.getSimpleName(), "注销登陆请求已成功发出！");
                    } else {
                        Log.w(LoginActivity.class.getSimpleName(),
                                "注销登陆请求发送失败。错误码是：" + code + "！");
                    }
                }
                try {
                    // The release runs whatever the send code was, so a failed logout packet still
                    // tears down the local session. If the release throws, the exception is logged
                    // and the observer is still notified.
                    MyApplication.from(context).getCoreManager().logoutAndRelease();
                } catch (Exception e) {
                    Log.e(TAG, "错误发生于logoutMobileIMSDK:onPostExecute:releaseMobileIMSDK()时："
                            + e.getMessage(), e);
                }
                Observer observerToNotify = callback;
                if (observerToNotify != null) {
                    // The observer receives update(null, null) purely as a signal that the logout
                    // is done.
                    observerToNotify.update(null, null);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // result is the boxed code from doInBackground, which always returns a value, so
                // code.intValue() always has an Integer to read.
                onLogoutSent((Integer) result);
            }
        }.execute(observer);
    }
    
    /**
     * 退出应用程序并释放所有资源的公共方法
     */
    public void logoutAndRelease() {
        // 停止IM服务
        AccountService.getInstance().stopService();
        
        // 重置初始化状态
        resetInitialized();
        
        // 移除各监听器
        AccountService.getInstance().setLoginListener(null);
        // Detaches the listeners that initialize set on AccountService. The listener objects stay
        // referenced by this manager's fields.
        AccountService.getInstance().setMessageListener(null);
        AccountService.getInstance().setQosNotifyListener(null);

        // 清理用户session状态
        currentUser = null;
        // currentUser is cleared directly rather than through setCurrentUser. The database reset
        // happens as the last step of this method.
        sessionName = null;
        sessionAlias = null;
        sessionKey = null;
        
        // 释放缓存对象
        friendCache = null;
        // After these assignments every cache getter and alias returns null until initialize runs
        // again. getFaceDataProvider is the exception, since it rebuilds its provider on demand.
        userCache = null;
        groupCache = null;
        privateChatStore = null;
        groupChatStore = null;
        alarmsProvider = null;
        faceDataProvider = null;
        friendRequestCounter = null;
        callScreen = null;
        
        // 清除所有节流记录
        ThrottleRegistry.getInstance().clear();
        
        // 清除待撤回消息
        revokeManager.clearPending();

        // 在后台线程上清理本地会话数据
        ThreadUtils2.execute(() -> clearLocalData());

        // 重置为默认数据库
        DatabaseManager.resetToDefaultDatabase();
    }
    
    // ==================== 会话管理 ====================
    
    /**
     * 设置用户的会话密钥
     * @param sessionKey 新的会话密钥
     */
    public void setSessionKey(String sessionKey) {
        // A plain store with no validation. logoutAndRelease nulls all three session strings.
        this.sessionKey = sessionKey;
    }
    
    /**
     * 设置用户的会话名称
     * @param sessionName 新的会话名称
     */
    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }
    
    /**
     * 设置用户的会话别名
     * @param sessionAlias 新的会话别名
     */
    public void setSessionAlias(String sessionAlias) {
        this.sessionAlias = sessionAlias;
    }
    
    /**
     * 设置或更新回调处理程序
     * @param newCallback 新的回调处理程序
     */
    public void setCallbackHandler(CallScreen newCallback) {
        this.callScreen = newCallback;
    }
    
    // ==================== 用户管理 ====================
    
    /**
     * 设置应用程序的当前用户
     * @param user 当前用户
     * @throws IllegalArgumentException 初始化密钥失败时
     */
    public void setCurrentUser(UserEntity user) {
        // The field is assigned before the key setup, so it stays set even when that setup throws
        // and the exception is rethrown.
        this.currentUser = user;

        try {
            // 重置加密助手
            RSAEncryptionHelper.reset();

            // For a non-null user the order is fixed: switch to that uid's database, then load the
            // private key, then initialize the database key from the uid and public key.
            if(user != null) {
                final String userUid = user.getUser_uid();
                final String publicKey = user.getPublicKey();

                // Logs only the hash of the public key, never the key text; a null key is logged
                // as "null".
                Log.d(TAG, "setLocalUserInfo: uid=" + userUid + ", publicKeyHash="
                        + (publicKey == null ? "null" : publicKey.hashCode()));

                // 1. 切换到该用户的数据库
                DatabaseManager.switchDatabase(userUid);

                // 2. 初始化RSAEncryptionHelper的私钥
                RSAEncryptionHelper.preparePrivateKey(user.getPrivateKey());

                // 3. 初始化数据库密钥
                DatabaseKeyManager.initialize(
                        userUid,
                        publicKey
                );
            } else {
                // A null user resets to the default database and clears the database passphrase.
                Log.d(TAG, "setLocalUserInfo: clearing key");

                // 1. 重置为默认数据库
                DatabaseManager.resetToDefaultDatabase();
                
                // 2. 清除数据库密钥
                DatabaseKeyManager.clearPassphrase();
            }
        } catch (IllegalArgumentException e) {
            // 记录错误、清除密钥并重新抛出异常
            Log.e(TAG, "初始化数据库密钥失败：" + e.getMessage(), e);
            // Only IllegalArgumentException clears the passphrase before being rethrown. Any other
            // exception passes through and leaves the key state wherever the steps above stopped.
            DatabaseKeyManager.clearPassphrase();
            throw e;
        }
    }
    
    /**
     * 设置登录进度标志
     */
    public void setLoginInProgress(boolean inProgress) {
        this.loginInProgress = inProgress;
    }
    
    /**
     * 检查是否为当前用户
     */
    public boolean isCurrentUser(String userId) {
        UserEntity currentUser = getCurrentUser();
        // Returns false when no user is bound or userId is null; otherwise it is an exact,
        // case-sensitive match on the bound uid.
        return currentUser != null && userId != null && userId.equals(currentUser.getUser_uid());
    }
    
    /**
     * 按gid暂存待处理消息
     */
    public void addPendingMessage(String from, String fp, String gid, long dt) {
        // Locking the map keeps adds and takes for the same gid from losing entries. The first
        // message for a gid creates its list, and later ones are appended, duplicates included;
        // two calls for gid g1 leave one list holding two messages.
        synchronized (pendingMessages) {
            if (!pendingMessages.containsKey(gid)) {
                pendingMessages.put(gid, new ArrayList());
            }
            ((List<PendingMessage>)pendingMessages.get(gid))
                .add(new PendingMessage(from, fp, gid, dt));
        }
    }
    
    /**
     * 按key暂存待处理通知
     */
    public void addPendingNotification(PendingNotification notification) {
        synchronized (pendingNotifications) {
            // The notification supplies its own key. HashMap accepts a null key, so all
            // notifications with a null key are grouped together.
            String key = notification.getKey();
            if (!pendingNotifications.containsKey(key)) {
                pendingNotifications.put(key, new ArrayList());
            }
            ((List<PendingNotification>)pendingNotifications.get(key)).add(notification);
        }
    }

    /**
     * 取出并移除指定gid下暂存的消息，没有时返回空列表
     */
    public List takePendingMessages(String gid) {
        List list;
        synchronized (pendingMessages) {
            list = (List) pendingMessages.get(gid);
            if (list == null) {
                return new ArrayList<>();
            }
            // Take-once: the list is removed while the lock is held. A second call for the same
            // gid gets a new empty list, and that empty list is not stored.
            pendingMessages.remove(gid);
        }
        // The returned list is no longer in the map, so the caller owns it, and later adds for
        // that gid start a new list.
        return list;
    }

    /**
     * 取出并移除指定key下暂存的通知，没有时返回空列表
     */
    public List takePendingNotifications(String key) {
        List list;
        synchronized (pendingNotifications) {
            list = (List) pendingNotifications.get(key);
            if (list == null) {
                return new ArrayList<>();
            }
            pendingNotifications.remove(key);
        }
        return list;
    }
    
    /**
     * 使用系统根证书创建用于客户端的SslContext实例。
     */
    public SslContext createSslContext() {
        SslContext sslCtx = null;
        try {
            // forClient with no trust manager uses the platform's default trust store. The server
            // certificate is checked against the system roots and no client certificate is sent.
            sslCtx = SslContextBuilder.forClient()
                    .build();
            Log.d(TAG, "【IMCORE-TCP】已开启SSL/TLS加密(单向认证)，且sslContext创建成功。");
        }catch(Exception e) {
            // On failure the error is logged and null is returned, and initialize stores that null
            // in SendConfig.sslContext.
            Log.w(TAG, "【IMCORE-TCP】创建sslContext时出错，原因是：" + e.getMessage(), e);
        }
        return sslCtx;
    }
    
    // ==================== 初始化 ====================
    
    /**
     * 设置和配置IM功能
     */
    public void initialize() {
        // Guarded by initialized, so repeat calls such as the constructor's call or
        // prepareWalletSession do nothing until logoutAndRelease clears the flag.
        if (!initialized) {
            // 使用适当的locale创建上下文用于IM功能
            Context localizedContext = createLocalizedContext();
            
            // 初始化IM助手和处理程序
            loginSessionHandler = new LoginSessionHandler(localizedContext);
            // The handlers receive the localized context instead of the application, so resources
            // they resolve from it follow the locale chosen by createLocalizedContext.
            eventDispatcher = new ImEventDispatcher(localizedContext);
            qosLostNotifier = new QosLostNotifier(localizedContext);
            
            // 配置MobileIMSDK客户端
            AccountService.getInstance().init(application);

            // The listeners are registered after AccountService.init has run.
            AccountService.getInstance().setLoginListener(loginSessionHandler);
            AccountService.getInstance().setMessageListener(eventDispatcher);
            AccountService.getInstance().setQosNotifyListener(qosLostNotifier);

            // verifyUserCode is passed as a method reference bound to this instance.
            AccountService.getInstance().setVerifyCodeListener(this::verifyUserCode);
            
            ConfigEntity.setSenseMode(ConfigEntity.SenseMode.MODE_5S);
            // These transport settings are static and process-wide. Automatic reconnect is off,
            // the packet size limit is 1024*10 = 10240, retries are set to 0, and the SSL context
            // is whatever createSslContext returned, which may be null.
            AccountService.reconnectEnabled = false;
            SendConfig.maxPacketSize = 1024*10;
            SendConfig.retryTimes = 0;
            SendConfig.sslContext = createSslContext();
            
            // 初始化各种缓存对象
            friendCache = new FriendCache();
            // Each run creates new caches, so a rebuilt session starts with none of the previous
            // user's cached data.
            userCache = new UserCache();
            groupCache = new GroupCache();
            privateChatStore = new PrivateChatStore();
            groupChatStore = new GroupChatStore();
            alarmsProvider = new AlarmsProvider(application);
            friendRequestCounter = new ObservableCounter();

            uploadManager = new UploadManager(application);

            bigFileManager = new BigFileDownloadManager(application);
            
            // 初始化任务管理器
            revokeManager = new RevokeManager();

            // Set last, so if any step above throws, the next call runs the whole setup again.
            initialized = true;
        }
    }
    
    
    // ==================== Getters ====================
    
    /**
     * 获取当前用户实例
     */
    public UserEntity getCurrentUser() {
        return currentUser;
    }
    
    /**
     * 检查是否有登录进行中
     */
    public boolean isLoginInProgress() {
        return loginInProgress;
    }
    
    /**
     * 获取会话密钥
     */
    public String getSessionKey() {
        return sessionKey;
    }
    
    /**
     * 获取会话名称
     */
    public String getSessionName() {
        return sessionName;
    }
    
    /**
     * 获取会话别名
     */
    public String getSessionAlias() {
        return sessionAlias;
    }
    
    /**
     * 获取IM助手
     */
    public LoginSessionHandler getImHelper() {
        return loginSessionHandler;
    }
    
    /**
     * 获取SDK处理程序
     */
    public ImEventDispatcher getSdkHandler() {
        return eventDispatcher;
    }
    
    /**
     * 获取联系人缓存
     */
    public PrivateChatStore getContactCache() {
        // Some getter names differ from the types they return. getContactCache returns the private
        // chat store, getRecentCache and getUserCache return the same UserCache, getGroupCache
        // returns the GroupChatStore, and getChatCache returns the FriendCache.
        return privateChatStore;
    }

    /**
     * 获取最近联系人缓存
     */
    public UserCache getRecentCache() {
        return userCache;
    }

    /**
     * 获取群组缓存
     */
    public GroupChatStore getGroupCache() {
        return groupChatStore;
    }

    /**
     * 获取用户缓存
     */
    public UserCache getUserCache() {
        return userCache;
    }

    /**
     * 获取消息缓存
     */
    public AlarmsProvider getMessageCache() {
        return alarmsProvider;
    }
    
    /**
     * 获取聊天缓存
     */
    public FriendCache getChatCache() {
        return friendCache;
    }
    
    /**
     * 获取配置缓存
     */
    public ObservableCounter getConfigCache() {
        // Returns the friend-request counter.
        return friendRequestCounter;
    }
    
    /**
     * 获取HTTP助手
     */
    public UploadManager getHttpHelper() {
        return uploadManager;
    }
    
    /**
     * 获取大文件管理器
     */
    public BigFileDownloadManager getBigFileManager() {
        return bigFileManager;
    }
    
    /**
     * 获取任务管理器
     */
    public RevokeManager getTaskManager() {
        return revokeManager;
    }
    
    /**
     * 获取回调处理程序
     */
    public CallScreen getCallbackHandler() {
        return callScreen;
    }
    
    /**
     * 获取人脸数据提供者
     */
    public FaceDataProvider getFaceDataProvider() {
        // Lazy: created on the first call with the application context and kept until
        // logoutAndRelease nulls it; the next call then creates a new one.
        if (faceDataProvider == null) {
            faceDataProvider = new FaceDataProvider(application);
        }
        return faceDataProvider;
    }
    
    // ==================== 调用方使用的其他名称 ====================

    public UserEntity getLocalUserInfo() { return currentUser; }
    /**
     * All of these aliases return the same currentUser field.
     */
    public UserEntity getLocalUser() { return currentUser; }
    public UserEntity getLoginUser() { return currentUser; }
    public UserEntity getUserEntity() { return currentUser; }
    public UserEntity getSelfUser() { return currentUser; }
    public UserEntity getUserInfo() { return currentUser; }
    public void setLocalUserInfo(UserEntity user) {
        // The token is recorded by uid before setCurrentUser runs, so it is kept even if key setup
        // then throws. It is recorded only when the user, uid and token are all non-null.
        if (user != null && user.getUser_uid() != null && user.getToken() != null)
            sessionTokens.put(user.getUser_uid(), user.getToken());
        setCurrentUser(user);
    }

    /** Each user's session token by uid, kept after a logout clears the user: its REST logout (-2), sent after that, names the uid. */
    private static final Map<String, String> sessionTokens = new java.util.concurrent.ConcurrentHashMap<>();

    /** The token of the uid's session, forgotten once its logout takes it. */
    public static String takeSessionToken(String uid) { return uid == null ? null : sessionTokens.remove(uid); }
    public boolean isLocalUser(String userId) { return isCurrentUser(userId); }

    /**
     * All five names return the same AlarmsProvider field.
     */
    public AlarmsProvider getAlarmsProvider() { return alarmsProvider; }
    public AlarmsProvider getAlarmsManager() { return alarmsProvider; }
    public AlarmsProvider getAlarmCache() { return alarmsProvider; }
    public AlarmsProvider getSessionsProvider() { return alarmsProvider; }
    public AlarmsProvider getBadgeProvider() { return alarmsProvider; }

    /** The group whose chat screen is open (its messages count as read), or null. */
    private String currentChattingGroupId;
    /**
     * A plain field that logoutAndRelease does not reset.
     */
    public String getCurrentChattingGid() { return currentChattingGroupId; }
    public void setCurrentChattingGroupId(String gid) { currentChattingGroupId = gid; }

    /** The IM dispatcher's gift-received slot, as the contacts tab sets and clears it. */
    public interface ObserverSlot { void setObserver(Observer observer); }
    /**
     * The lambda reads eventDispatcher each time setObserver runs, so it targets the dispatcher
     * current at that moment, not the one present when getMessageObservable was called.
     */
    public ObserverSlot getMessageObservable() { return observer -> eventDispatcher.setGiftReceivedObserver(observer); }
    /** Rebuilds the session after a logout, before another wallet logs in (wallet switcher). */
    public void prepareWalletSession() { initialize(); }

    /**
     * Each alias group below returns a single field. After a logout, the nulled caches return null
     * through every alias.
     */
    public GroupCache getGroupsProvider() { return groupCache; }
    public GroupCache getGroupInfoProvider() { return groupCache; }
    public GroupCache getGroupProvider() { return groupCache; }
    public GroupCache getGroupStore() { return groupCache; }

    public FriendCache getFriendCache() { return friendCache; }
    public FriendCache getFriendsProvider() { return friendCache; }
    public FriendCache getFriendsListProvider() { return friendCache; }
    public FriendCache getRosterProvider() { return friendCache; }
    public FriendCache getFriendManager() { return friendCache; }
    public FriendCache getFriendProvider() { return friendCache; }
    public FriendCache getFriendList() { return friendCache; }

    public UserCache getStrangersProvider() { return userCache; }
    public UserCache getStrangerCache() { return userCache; }
    public UserCache getGuestsProvider() { return userCache; }
    public UserCache getUsersProvider() { return userCache; }
    public UserCache getUserInfoProvider() { return userCache; }

    public PrivateChatStore getMessagesProvider() { return privateChatStore; }
    public PrivateChatStore getQosAckHandler() { return privateChatStore; }
    public PrivateChatStore getSingleChatMessagesProvider() { return privateChatStore; }

    public GroupChatStore getGroupMessagesProvider() { return groupChatStore; }
    public GroupChatStore getGroupsMessagesProvider() { return groupChatStore; }
    public GroupChatStore getGroupChatMessagesProvider() { return groupChatStore; }

    public ObservableCounter getFriendReqBadgeProvider() { return friendRequestCounter; }
    public ObservableCounter getFriendRequestManager() { return friendRequestCounter; }

    public UploadManager getUploadManager() { return uploadManager; }
    public BigFileDownloadManager getBigFileDownloadManager() { return bigFileManager; }
    /**
     * The face and emoji aliases go through getFaceDataProvider, so they also create the provider
     * lazily.
     */
    public FaceDataProvider getFaceEntityManager() { return getFaceDataProvider(); }
    public FaceDataProvider getEmojiManager() { return getFaceDataProvider(); }

    public LoginSessionHandler getImEvents() { return loginSessionHandler; }
    public ImEventDispatcher getObserverCenter() { return eventDispatcher; }
    /** Where a video call screen listens for the caller's cancel. */
    public ImEventDispatcher getCallNotifier() { return eventDispatcher; }
    public ImEventDispatcher getRealTimeCallProvider() { return eventDispatcher; }
    public ImEventDispatcher getMessageEventListener() { return eventDispatcher; }
    /** The open guest chat's observer of message events. */
    public AlarmsProvider.ObserverSlot getMessageEvents() { return messageEvents; }
    /**
     * Final and created once per manager, so logoutAndRelease never replaces this slot object.
     */
    private final AlarmsProvider.ObserverSlot messageEvents = new AlarmsProvider.ObserverSlot();
    /** Switching account (another wallet): the session is released as on logout. */
    public void reset() { logoutAndRelease(); }
    public void resetState() { logoutAndRelease(); }
    public PrivateChatStore getChatMessageList() { return privateChatStore; }
    public GroupChatStore getGroupMessageList() { return groupChatStore; }

    /** Uid of the one-to-one chat (friend or stranger) on screen, or null; its messages raise no notification. */
    private String currentChattingUid;

    public String getCurrentChattingUid() { return currentChattingUid; }

    /**
     * Like the group id, it is not reset by logoutAndRelease.
     */
    public void setCurrentChattingUid(String uid) { currentChattingUid = uid; }

    /**
     * Despite their names, both methods take and remove, so a second call with the same key
     * returns an empty list.
     */
    public List getPendingMessages(String gid) { return takePendingMessages(gid); }
    public List getCachedMessages(String key) { return takePendingNotifications(key); }
    public GroupCache getGroupMembersProvider() { return groupCache; }
    public GroupCache getGroupMemberCache() { return groupCache; }
    public UserCache getUserTable() { return userCache; }
    public UserCache getUserManager() { return userCache; }
    public PrivateChatStore getMessageManager() { return privateChatStore; }
    public AlarmsProvider getMessageProvider() { return alarmsProvider; }
    /**
     * These instance aliases run logoutAndRelease synchronously and send nothing to the server.
     * Only the static logout(Context, Observer) sends a logout request first.
     */
    public void releaseMobileIMSDK() { logoutAndRelease(); }
    public void logout() { logoutAndRelease(); }
    public static void logout(Context context, Observer observer) { doLogout(context, observer); }

    // ==================== 临时数据的内部类 ====================
    
    public class PendingMessage {
        /**
         * A non-static inner class, so each instance holds a reference to its manager. gid is
         * stored but has no getter, since the list is already filed under that gid.
         */
        private String from;
        private String fp;
        private String gid;
        private long dt;
        
        public PendingMessage(String from, String fp, String gid, long dt) {
            this.from = from;
            this.fp = fp;
            this.gid = gid;
            this.dt = dt;
        }
        
        public String getFrom() { return from; }
        public String getFp() { return fp; }
        public long getDt() { return dt; }
    }
    
    /**
     * Static, so it can be built without a manager. getKey decides which list
     * addPendingNotification puts it in.
     */
    public static class PendingNotification {
        private String key;
        private String title;
        private String body;
        private long time;
        
        public PendingNotification(String key, String title, String body, long time) {
            this.key = key;
            this.title = title;
            this.body = body;
            this.time = time;
        }
        
        public String getTitle() { return title; }
        public String getBody() { return body; }
        public long getTime() { return time; }
        public String getKey() { return key; }
    }
    
    /**
     * 为IM功能创建具有适当locale的上下文
     * 使用用户选择的语言，如果没有则使用系统默认语言
     */
    private Context createLocalizedContext() {
        // 首先尝试使用应用程序保存的语言设置
        SharedPreferences pref = application.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        // A saved, non-empty code from AppSettings takes priority. Otherwise the system locale is
        // mapped to a supported code.
        String languageCode = pref.getString("selectedLanguage", null);
        
        // 如果没有保存的语言，回退到系统locale
        if (languageCode == null || languageCode.isEmpty()) {
            Locale systemLocale = Locale.getDefault();
            String language = systemLocale.getLanguage();
            String country = systemLocale.getCountry();
            // For example, language zh with country CN gives zh_CN, and an empty country gives
            // just zh.
            String systemLanguageCode = country.isEmpty() ? language : language + "_" + country;
            
            // 检查我们是否支持系统locale
            if (LocaleUtils.LANGUAGE_NAMES.containsKey(systemLanguageCode)) {
                // The full language_country code is preferred when it is supported.
                languageCode = systemLanguageCode;
            } else if (LocaleUtils.LANGUAGE_NAMES.containsKey(language)) {
                // 回退到不带国家的语言
                if (language.equals("zh") && (country.equals("TW") || country.equals("HK"))) {
                    // This branch runs only when the full code is unsupported but the bare
                    // language is supported. For example, system locale zh with country HK becomes
                    // zh_TW.
                    languageCode = "zh_TW";
                } else {
                    languageCode = language;
                }
            } else {
                // A language that is not supported even without its country falls back to en.
                languageCode = "en"; // 默认为英语
            }
        }
        
        // 创建适当的locale
        Locale locale;
        if (languageCode.equals("zh_TW")) {
            // 处理繁体中文
            locale = new Locale("zh", "TW");
        } else if (languageCode.contains("_")) {
            // 处理带国家的语言
            String[] parts = languageCode.split("_");
            // Only the first two parts are used: pt_BR gives Locale("pt", "BR"), and a_b_c gives
            // Locale("a", "b").
            locale = new Locale(parts[0], parts[1]);
        } else {
            // 处理仅语言
            locale = new Locale(languageCode);
        }
        
        // 为应用程序全局设置默认locale
        Locale.setDefault(locale);
        
        // 创建具有选定locale的配置并返回上下文
        Configuration config = application.getResources().getConfiguration();
        config.setLocale(locale);
        // createConfigurationContext returns a new context whose resources resolve with the chosen
        // locale.
        return application.createConfigurationContext(config);
    }


    /** The IM connection's reconnect polling, paused on logout. */
    public AccountService getPollingManager() {
        // Returns the shared AccountService singleton, the same one that initialize configures and
        // logoutAndRelease stops.
        return AccountService.getInstance();
    }
}
