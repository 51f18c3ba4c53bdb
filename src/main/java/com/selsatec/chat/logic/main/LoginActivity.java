/*
 * Runs the wallet welcome screen and holds the static logout routines other screens call. If any
 * wallet address is stored, onCreate goes straight to WalletListLoginActivity; otherwise
 * onInitData builds a full-screen video background with create and import buttons, wired in
 * onAfterInit. Creating a wallet generates an HD key and runs LoginHelper.LoginTask with the new
 * chain addresses, and success leads to LoginHelper.navigateToMain. Logout goes showExitConfirm,
 * then onExitConfirmed, logout and logoutInternal. logoutInternal decides from the per-thread skip
 * flag and userInitiated whether to cancel S3 uploads and delete the account database, logs out of
 * IM, and then runs clearLocalSession. A background task afterwards blanks the stored wallet
 * addresses and calls the logout API.
 */
package com.selsatec.chat.logic.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.AlertCallback;
import com.selsatec.android.widget.VideoBackgroundView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.BusinessIntelligence;
import com.selsatec.chat.logic.import_seed.ImportWalletActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.sqlite.DatabaseManager;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.NotificationHelper2;
import com.selsatec.chat.walletNew.WalletListLoginActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.framework.dto.LogoutInfo;
import com.example.common.ChatWalletHelper;
import com.leon.funwallet.CryptoAssetManager;
import com.leon.funwallet.tokenSupport.Constants;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;

import app.common.ActivityStack;

import app.s3.S3UploadManager;

import app.session.ImSessionManager;

import callsettings.WalletStore;

import app.account.AccountService;

import security.DatabaseKeyManager;

import ui.StatusBars;

import java.util.Observable;
import java.util.Observer;

/**
 * 钱包入口页 Activity
 *
 * <p>以视频为背景，提供两个入口按钮：
 * <ol>
 *   <li><b>创建钱包</b> - 生成新钱包并提交登录</li>
 *   <li><b>导入钱包</b> - 跳转 {@link ImportWalletActivity}</li>
 * </ol>
 *
 * <p>同时提供退出确认弹窗与退出登录的静态方法。
 *
 * @see WalletListLoginActivity
 */
public class LoginActivity extends ActivityRoot {

    /**
     * The log tag is also used by the static logout helpers.
     */
    public static final String TAG = "LoginActivity";

    private View loginFormBackground;

    private EditText accountEditText = null;
    private EditText passwordEditText = null;
    private CheckBox agreeCheckBox = null;

    private Button firstButton = null;
    private Button secondButton = null;
    private Button thirdButton = null;
    private Button createWalletButton = null; // 创建钱包
    private Button importWalletButton = null; // 导入钱包


    /** 为 true 时 logout 一定取消 S3 上传，且不删除账号 DB */
    private static final ThreadLocal<Boolean> skipLogoutFlag = new ThreadLocal<Boolean>() {
        // Each thread starts with false until setSkipLogoutFlag is called on that thread.
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * 设置当前线程的 logout 标记，用完应调用 {@link #clearSkipLogoutFlag()}。
     */
    public static void setSkipLogoutFlag(boolean skip) {
        // The flag is per-thread, so it only affects a logoutInternal call made on the same
        // thread. Calls from other threads still see false.
        skipLogoutFlag.set(skip);
    }

    public static void clearSkipLogoutFlag() {
        // remove() drops the entry, so the next get on this thread returns the initial value,
        // false.
        skipLogoutFlag.remove();
    }

    public static boolean isSkipLogoutFlag() {
        Boolean flag = skipLogoutFlag.get();
        // A missing entry is treated as false.
        return flag != null && flag;
    }

    /**
     * 判断是否应该取消 S3 上传。规则：
     * <ul>
     *   <li>显式 {@link #setSkipLogoutFlag(boolean) skipLogoutFlag=true} → <b>取消</b></li>
     *   <li>{@code userInitiated=true}（用户明确知情退出） → <b>不取消</b></li>
     *   <li>其他 → <b>取消</b></li>
     * </ul>
     */
    private static boolean shouldCancelUploads(Observer eventCallback, boolean userInitiated) {
        // Worked cases: flag true gives cancel whatever userInitiated is; flag false and
        // userInitiated true gives no cancel; flag false and userInitiated false gives cancel.
        if (isSkipLogoutFlag()) return true;   // 标记优先
        return !userInitiated;                 // 非用户操作才取消
    }



    /**
     * 退出确认弹窗，点击「确定」后调用 {@link #logout} 退出登录。
     *
     * @param activity        来源 Activity
     * @param eventCallback   未使用
     * @param isGoToLoginPage 退出后是否跳转登录页
     * @param onLoggedOut     登出完成回调，可为 null
     */
    public static void showExitConfirm(final Activity activity, AlertCallback eventCallback,
                                       boolean isGoToLoginPage, final Observer onLoggedOut) {
        // OK routes to onExitConfirmed, which logs out. Cancel has no listener, so it only
        // dismisses the dialog.
        new AlertDialogs.AlertDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.general_are_u_sure)).setMessage(activity.getResources().getString(R.string.login_form_exit_app_tip)).setPositiveButton(activity.getResources().getString(R.string.general_ok), (dialog, which) -> onExitConfirmed(activity, isGoToLoginPage, onLoggedOut, dialog, which)).setNegativeButton(activity.getResources().getString(R.string.general_cancel), null).show();
    }


    /**
     * 不带 {@link AlertCallback} 的退出确认弹窗。
     */
    public static void showExitConfirmDefault(final Activity activity, boolean isGoToLoginPage, Observer onLoggedOut) {
        // Passes a null AlertCallback, which showExitConfirm does not read.
        showExitConfirm(activity, null, isGoToLoginPage, onLoggedOut);
    }

    /**
     * 退出登录（用户主动）。
     *
     * <p>内部调用 {@link #logoutInternal}，userInitiated=true。</p>
     *
     * @param context         Context
     * @param isGoToLoginPage true → 跳转登录页；false → 仅结束堆栈中的 Activity
     * @param onLoggedOut     登出完成后执行，可为 null
     */
    public static void logout(Context context, boolean isGoToLoginPage, final Observer onLoggedOut) {
        // userInitiated=true, so uploads are kept and the account database is deleted unless the
        // skip flag is set on this thread.
        logoutInternal(context, isGoToLoginPage, onLoggedOut, true);
    }

    /**
     * 退出登录内部实现。
     *
     * <p>是否取消 S3 上传见 {@link #shouldCancelUploads}；仅当 {@code userInitiated=true}
     * 且未取消上传时，才删除当前账号的数据库。</p>
     */
    public static void logoutInternal(final Context context, final boolean isGoToLoginPage,
                                      final Observer onLoggedOut, boolean userInitiated) {
        Log.e("", "whylogout");

        // 捕获当前用户实体，供异步阶段使用
        final UserEntity currentUser = MyApplication.getInstance().getCoreManager().getLocalUser();

        // Example: logout(...) with the flag unset gives cancelUploads=false and
        // deleteAccountDb=true. With the flag set, or userInitiated=false, uploads are cancelled
        // and the database is kept.
        final boolean cancelUploads = shouldCancelUploads(onLoggedOut, userInitiated);
        // 仅用户主动退出且未取消上传时删除账号 DB
        final boolean deleteAccountDb = userInitiated && !cancelUploads;
        if (cancelUploads) {
            try {
                // Throwable is caught so that a failure in the upload manager cannot stop the
                // logout.
                S3UploadManager.getInstance().cancelAllUploads();
            } catch (Throwable e) {
                Log.w(TAG, "cancelAllUploads skip: " + e.getMessage());
            }
        }

        // This callback is the single point where local cleanup happens, and it runs before the
        // caller's onLoggedOut, which receives null arguments.
        final Observer logoutEventCallback = new Observer() {

            @Override
            public void update(Observable o, Object arg) {
                clearLocalSession(context, isGoToLoginPage, deleteAccountDb, currentUser);

                if (onLoggedOut != null) {
                    onLoggedOut.update(null, null);
                }
            }
        };
        // When connected, cleanup waits for the IM logout callback. Otherwise the IM SDK is
        // released and cleanup runs at once on the calling thread.
        if (AccountService.getInstance().isConnectedToServer()) {
            // 已连接服务器：异步登出 IM
            ImSessionManager.logout(context, logoutEventCallback);
        } else {
            try {
                MyApplication.getInstance().getCoreManager().releaseMobileIMSDK();
            } catch (Exception e) {
                Log.e(TAG, "错误发生于logoutMobileIMSDK:!isConnectedToServer:releaseMobileIMSDK()时：" + e.getMessage(), e);
            }
            // In this path clearLocalSession, including any navigation, runs before polling is
            // paused and before the background task starts.
            logoutEventCallback.update(null, null);
        }

        // Polling is paused in both paths, right after the IM logout is started or finished.
        MyApplication.getInstance().getCoreManager().getPollingManager().pause();

        // Network and storage work runs off the UI thread. With no current user the task does
        // nothing, so neither the logout API nor the TUI logout is called.
        new AsyncTask() {
            protected Object doInBackground(Object[] params) {
                if (currentUser != null) {
                    // call logout api
                    LogoutInfo logoutInfo = new LogoutInfo();
                    logoutInfo.setUid(currentUser.getUser_uid());
                    SharedPreferences loginPre = context.getSharedPreferences("login_info", MODE_PRIVATE);
                    // The device info reads "manufacturer model_suffix", and the suffix is empty
                    // when "bi_random_suffix" is missing.
                    String deviceStr = loginPre.getString("bi_random_suffix","");
                    BusinessIntelligence businessIntelligence = new BusinessIntelligence(context);
                    logoutInfo.setDeviceInfo(businessIntelligence.getManufacturer() + " " + businessIntelligence.getModel()+ "_"+deviceStr);
                    logoutInfo.setOsType(HttpRestHelper.getOsType(context));
                    logoutInfo.setNeedClearDeviceToken("1");
                    LoginInfoToSave loginInfoToSave = LoginInfoStore.getLoginInfo(context);
                    // The stored login info's four addresses are set to empty strings and the
                    // static Constants addresses are cleared, then saveLoginInfo is called with
                    // the context.
                    if (loginInfoToSave != null) {
                        loginInfoToSave.setUser_walletaddress("");
                        loginInfoToSave.setUser_walletaddress_tron("");
                        loginInfoToSave.setUser_walletaddress_ton("");
                        loginInfoToSave.setUser_walletaddress_solana("");
                    }
                    Constants.addressETH = "";
                    Constants.addressTRON = "";
                    Constants.addressTON = "";
                    Constants.addressSOLANA = "";
                    LoginInfoStore.saveLoginInfo(context);
                    // TUI logout runs only when a user is logged in, and its result is ignored
                    // because both callbacks are empty.
                    if(TUILogin.isUserLogined()) {
                        TUILogin.logout(new TUICallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                            }
                        });
                    }
                    // The server logout request is sent last, after the local address state has
                    // been cleared.
                    HttpRestHelper.logout(logoutInfo);
                }
                return null;
            }
        }.execute();
    }

    /**
     * 清理本地会话状态，跳转登录页或结束堆栈中的 Activity。
     *
     * <p>执行清理的内容：
     * <ul>
     *   <li>重置全局标记位</li>
     *   <li>删除账号数据库及其指纹码缓存（仅 {@code deleteAccountDb=true} 时）</li>
     *   <li>释放数据库加密密钥</li>
     *   <li>清除通知</li>
     * </ul>
     *
     * @param context             当前 context
     * @param shouldGoToLoginPage 是否跳转到登录页
     * @param deleteAccountDb     是否删除当前账号数据库
     * @param currentUser         当前正在退出的用户实体，可为 {@code null}（此时不删除账号 DB）
     */
    public static void clearLocalSession(final Context context, final boolean shouldGoToLoginPage,
                                         boolean deleteAccountDb, UserEntity currentUser) {
        // These global flags are reset so the next login starts from the app's initial UI state.
        MyApplication.enteredHome = false;
        MyApplication.enteredEvaActivity = false;
        MyApplication.imAnimationShown = false;
        MyApplication.pageLoaded = false;
        MyApplication.lastLeftActivity = null;
        MyApplication.pendingNotificationMessage = null;
        MyApplication.splashLoaded = false;
        MyApplication.inputMethodShown = false;
        MyApplication.circleSelectionLoaded = false;

        // Deletion needs both the flag and a non-empty uid; a null user or an empty uid skips it.
        if (deleteAccountDb && currentUser != null && !TextUtils.isEmpty(currentUser.getUser_uid())) {
            try {
                // 删除指定账号的数据库文件
                DatabaseManager.deleteAccountDatabase(context, currentUser.getUser_uid());
                Log.i(TAG, "已删除账号数据库: " + currentUser.getUser_uid());

                // 清除该账号的指纹码缓存
                clearFingerprintCache(context, currentUser.getUser_uid());
            } catch (Exception e) {
                // A failed deletion is only logged, and the passphrase and notification cleanup
                // below still run.
                Log.e(TAG, "删除账号数据库时发生异常", e);
            }
        }

        // The database passphrase is cleared on every logout, whether or not the database was
        // deleted.
        DatabaseKeyManager.clearPassphrase();

        // Clear any notification that is showing
        NotificationHelper2.clearNotifications(context);
        // Either opens the login screen through the activity stack or finishes every activity it
        // tracks. Failures while finishing are logged, not thrown.
        if (shouldGoToLoginPage) {
            ActivityStack.getInstance().goToLogin(context);
        } else {
            try {
                ActivityStack.getInstance().finishAll();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 清除指定账号的指纹码缓存。
     *
     * <p>清除以下缓存：
     * <ul>
     *   <li>指纹码缓存：{@code last_fingerprint_{userId}}</li>
     *   <li>指纹码时间戳缓存：{@code last_timestamp_{userId}}</li>
     * </ul>
     *
     * @param context    Context 对象
     * @param userId     指定账号的 UID
     */
    private static void clearFingerprintCache(Context context, String userId) {
        // A null context or an empty uid returns without touching either preferences file.
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }
        try {
            android.content.SharedPreferences fingerprintPrefs = context.getSharedPreferences("fingerprint_cache", Context.MODE_PRIVATE);
            // Each key is "last_fingerprint_" plus the uid, removed with apply(), which writes in
            // the background.
            fingerprintPrefs.edit()
                    .remove("last_fingerprint_" + userId)
                    .apply();

            android.content.SharedPreferences timePrefs = context.getSharedPreferences("fingerprint_time_cache", Context.MODE_PRIVATE);
            // Timestamps live in a separate file, under "last_timestamp_" plus the uid.
            timePrefs.edit()
                    .remove("last_timestamp_" + userId)
                    .apply();

            Log.i(TAG, "已清除账号指纹码缓存: " + userId);
        } catch (Exception e) {
            Log.e(TAG, "清除指纹码缓存时发生异常", e);
        }
    }

    /**
     * 用户在退出确认弹窗中点击「确定」后的处理：调用 {@link #logout} 执行登出。
     *
     * @param activity        来源 Activity
     * @param isGoToLoginPage 退出后是否跳转登录页
     * @param onLoggedOut     登出完成回调
     * @param dialog          弹窗
     * @param which           点击的按钮标识
     */
    private static void onExitConfirmed(final Activity activity, final boolean isGoToLoginPage,
                                        final Observer onLoggedOut,
                                        DialogInterface dialog, int which) {
        // The dialog and button index are ignored; only the logout arguments are passed on.
        LoginActivity.logout(activity, isGoToLoginPage, onLoggedOut);
    }

    /**
     * 创建钱包后的登录回调，交给 {@link LoginHelper#navigateToMain} 处理。
     */
    private void onWalletCreated(final Observable o, final Object arg) {
        // Called only when the create-wallet login succeeds.
        LoginHelper.navigateToMain(getThisActivity());
    }

    /**
     * 创建钱包点击处理。
     *
     * <p>先检查钱包数量是否达上限，
     * 然后生成 HD 钱包并用各链地址提交登录。
     *
     * @param v 被点击的 View
     */
    private void onCreateWalletClick(View v) {
        WalletStore ws = new WalletStore(this);
        // Creation stops with a toast when the wallet store reports it is full.
        if (ws.isFull()) {
            WidgetUtils.showToast(this, getString(R.string.only_10_accounts));
            return;
        }

        ChatWalletHelper walletHelper = new ChatWalletHelper(getApplicationContext());
        // A new HD key is created and the asset manager is initialised again. The TRON, TON and
        // Solana addresses are read from the static Constants fields only after these two calls,
        // so this order matters.
        walletHelper.createHDKey();

        CryptoAssetManager.getInstance().init(getApplicationContext());
        String walletAddress = walletHelper.currentWallet.address;
        String walletAddressTRON = Constants.addressTRON;
        String walletAddressTON = Constants.addressTON;
        String walletAddressSolana = Constants.addressSOLANA;
        Observer eventCallback = (o, arg) -> onWalletCreated(o, arg);
        // A wallet-only login uses an empty login name and password.
        LoginInfo2 loginInfo2 = LoginHelper.buildLoginInfo(
                this, "", "", walletAddress, walletAddressTRON, walletAddressTON, walletAddressSolana);
        // onWalletCreated runs on success; no task-end observer is passed.
        new LoginHelper.LoginTask(this, loginInfo2, null, eventCallback).executeOnExecutor(LoginHelper.loginExecutor);
    }

    /**
     * 导入钱包点击处理。
     *
     * <p>先检查钱包数量是否达上限，
     * 然后跳转 {@link ImportWalletActivity}。
     *
     * @param v 被点击的 View
     */
    private void onImportWalletClick(View v) {
        WalletStore ws = new WalletStore(this);
        // The import path has the same size limit as creation.
        if (ws.isFull()) {
            WidgetUtils.showToast(this, getString(R.string.only_10_accounts));
            return;
        }
        Intent intent = new Intent(this, ImportWalletActivity.class);
        // Marks the import as the first one, started from this welcome screen.
        intent.putExtra("extra_is_first_import", true);
        startActivity(intent);
    }

    /**
     * 初始化
     *
     * @param savedInstanceState 参数描述
     * @see #initData()
     */
    @Override
    protected void initActivity(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState);
        // initData is called after the base initialisation.
        initData();
    }

    @Override
    protected void initTopBar() {
    }

    /**
     * The buttons are looked up in onInitData, so this relies on the base class calling onInitData
     * before onAfterInit.
     */
    @Override
    protected void onAfterInit() {
        // Set up click listeners for the new wallet buttons
        createWalletButton.setOnClickListener(v -> onCreateWalletClick(v));
        importWalletButton.setOnClickListener(v -> onImportWalletClick(v));
    }

    /**
     * 初始化界面：透明全屏窗口、视频背景与入口按钮
     *
     * @param savedInstanceState 参数描述
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // A transparent window and layout flags let the content draw behind the status and
        // navigation bars.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // Welcome page: video background with import/create wallet buttons
        setContentView(R.layout.login_form_v9);

        // Initialize views
        createWalletButton = (Button) findViewById(R.id.button_create);
        importWalletButton = (Button) findViewById(R.id.button_import);
        loginFormBackground = findViewById(R.id.login_form_bg);

        // Setup video background
        final VideoBackgroundView videoBackground = (VideoBackgroundView) findViewById(R.id.video_background);
        // When the layout has no video view, the window setup is skipped and only the title is
        // set.
        if (videoBackground != null) {
            // Disable fitsSystemWindows on the root child of the content view
            View contentView = findViewById(android.R.id.content);
            if (contentView != null) {
                if (contentView instanceof ViewGroup) {
                    ViewGroup contentParent = (ViewGroup) contentView;
                    if (contentParent.getChildCount() > 0) {
                        // fitsSystemWindows is turned off on the first child of the content view
                        // so it draws under the system bars instead of being padded.
                        View rootChild = contentParent.getChildAt(0);
                        if (rootChild != null) {
                            rootChild.setFitsSystemWindows(false);
                        }
                    }
                }
            }
            
            // Set video background height to the screen height
            // Post to ensure layout is ready
            videoBackground.post(new Runnable() {
                // Runs after the view is attached, and sets the video height to the display height
                // from getSize. Both the video and its parent are asked to lay out again.
                @Override
                public void run() {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point screenSize = new Point();
                    display.getSize(screenSize);
                    int screenHeight = screenSize.y;
                    
                    View parentView = (ViewGroup) videoBackground.getParent();
                    if (parentView != null) {
                        ViewGroup.LayoutParams params = videoBackground.getLayoutParams();
                        if (params != null) {
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            params.height = screenHeight;
                            videoBackground.setLayoutParams(params);
                            videoBackground.requestLayout();
                            
                            // Force parent to re-layout so VideoView gets new size
                            parentView.requestLayout();
                        }
                    }
                }
            });

            // The bundled asset is copied to the cache and then played.
            videoBackground.copyAssetToCacheAndPlay(this, "row/video_ini.mp4");
        }

        setTitle(getText(R.string.app_name2));
    }

    protected void initData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        StatusBars.setTranslucentStatus(this, true);
        StatusBars.setTranslucentNavigation(this, true);
        super.onCreate(savedInstanceState);
        // When any wallet address is stored, the wallet list login screen opens and this screen
        // finishes. super.onCreate has already run by then.
        if (new WalletStore(this).getAddressCount() > 0) {
            startActivity(new Intent(this, WalletListLoginActivity.class));
            finish();
        }
    }

    /**
     * Back does not close the screen directly; it shows the exit confirmation, and confirming logs
     * out and goes to the login page.
     */
    @Override
    public void onBackPressed() {
        // Back triggers the exit confirmation; confirming it logs out and goes to the login page.
        // Welcome page: always show exit confirmation, then go to the login page
        showExitConfirmDefault(getThisActivity(), true, null);
    }


}
