/*
 * Shows the launch splash screen and decides which screen to open next. onCreate loads the
 * TrustWalletCore native library, sets up the wallet asset manager and HTTP key service, and
 * records whether a share started the app. It then fades in the splash layout and requests
 * permissions once the fade ends. When permissions are granted, checkBiometricThenRoute either
 * starts biometric authentication or calls routeNextScreen directly; the biometric callbacks route
 * only on success. routeNextScreen opens the privacy agreement on first use, starts an auto-login
 * when stored login info allows it, or otherwise opens the logout-login screen. The
 * launchedFromShare field is mirrored in MyApplication and decides what happens after a successful
 * auto-login.
 */
package com.selsatec.chat.logic.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.biometric.BiometricPrompt;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.BiometricCallback2;
import com.selsatec.chat.utils.BiometricHelper;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selvanor.framework.dto.LoginInfo2;
import com.leon.funwallet.CryptoAssetManager;
import com.leon.funwallet.KeyService;
import com.leon.funwallet.tokenSupport.HttpData;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import app.common.AppUtils;

import callsettings.WalletStore;

import app.account.AccountService;

import app.permission.PermissionRequester;

import ui.StatusBars;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * App 启动入口 Activity（Splash Screen）
 *
 * <p>作为应用冷启动的第一个页面，负责完成以下职责：
 * <ul>
 *   <li>加载 TrustWalletCore Native 库并初始化钱包相关组件</li>
 *   <li>判断是否首次启动，必要时清理 Wallet 地址缓存</li>
 *   <li>判断是否首次使用，分发到隐私协议或后续界面</li>
 *   <li>检测生物识别开关，支持指纹/面容预检</li>
 *   <li>执行自动登录逻辑</li>
 * </ul>
 *
 * @see BaseActivity
 * @see LoginActivity
 */
public class LaunchScreenActivity extends BaseActivity implements BiometricCallback2 {

    /** SharedPreferences 文件名：存储首次安装标识 */
    public static String PREF_FILE_NAME = "first_pref";
    /** 生物识别是否启用的 SharedPreferences key */
    public static String BIOMETRIC_CHECK_KEY = "CHECK_BIOMETRIC_PREFERENCES";
    /** 是否由外部 Intent 分享唤起 */
    private boolean launchedFromShare = false;

    /**
     * Activity 创建时的初始化入口。
     *
     * <p>执行顺序：
     * <ol>
     *   <li>加载 TrustWalletCore native 库 → {@link System#loadLibrary}</li>
     *   <li>初始化加密资产管理器 → {@link CryptoAssetManager#init}</li>
     *   <li>初始化 HTTP 密钥服务 → {@link KeyService}</li>
     *   <li>处理外部 Intent（分享唤起标记）</li>
     *   <li>设置透明状态栏、导航栏</li>
     *   <li>显示 Splash 动画，播放淡入效果</li>
     *   <li>动画结束后请求权限，授权后执行 {@link #checkBiometricThenRoute}</li>
     * </ol>
     *
     * @param savedInstanceState 保存的状态 Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Load Trust Wallet core C++ implementations
        System.loadLibrary("TrustWalletCore");
        // Initialize crypto asset manager
        CryptoAssetManager.getInstance().init(getApplicationContext());
        // Initialize HTTP key service
        HttpData.keyService = new KeyService(getApplicationContext());

        // The share flag is read once here and written to both the field and
        // MyApplication.launchedFromShare; without the extra it is false.
        Intent i = getIntent();
        // The intent is null-checked before its extra is read; if it is null, both share flags
        // keep their previous values.
        if (i != null) {
            MyApplication.launchedFromShare = launchedFromShare = i.getBooleanExtra("isFromShare", false);
        }
        // The account service is initialised with the application instance before any routing or
        // login can run.
        AccountService.getInstance().init(MyApplication.getInstance());

        // A second instance started from the launcher icon while the task already has a root is
        // finished. finish() does not return, so the rest of onCreate still runs on that instance.
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
            }
        }

        MyApplication.appHealthCheckFlag = 1;

        // Translucent bars are set before super.onCreate, the same order LoginActivity.onCreate
        // uses.
        StatusBars.setTranslucentStatus(this, true);
        StatusBars.setTranslucentNavigation(this, true);
        super.onCreate(savedInstanceState);

        // The layout is inflated into a View the code keeps, so the fade animation can be started
        // on it directly.
        View view = View.inflate(this, R.layout.main_splash_activity_v9_light, null);
        setContentView(view);
        // The view fades from 20% to full opacity over 2000 ms. Permissions are requested only in
        // onAnimationEnd, so routing waits at least those two seconds.
        AlphaAnimation anim = new AlphaAnimation(0.2F, 1.0F);
        anim.setDuration(2000L);
        view.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // On grant, onPermissionsGranted runs the biometric check and routing. On denial,
                // showPermissionDeniedDialog explains the problem and then closes the screen.
                PermissionRequester.requestPermissions(LaunchScreenActivity.this,
                        (o, arg) -> this.onPermissionsGranted(o, arg),
                        (o, arg) -> this.showPermissionDeniedDialog(o, arg), false);
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }

            private void onPermissionsGranted(Observable o, Object arg) {
                checkBiometricThenRoute();
            }

            private void showPermissionDeniedDialog(Observable o, Object arg) {
                // The denial callback's arg is treated as the list of denied permissions, which is
                // formatted into the message together with the app name.
                List deniedPerms = (List) arg;
                String msg = AppUtils.getFormattedString(LaunchScreenActivity.this, R.string.rb_permission_fail_to_exite, AppUtils.getAppName(LaunchScreenActivity.this), deniedPerms);
                // The dialog cannot be cancelled and has only one button, which finishes the
                // activity, so the app does not continue without the permissions.
                new AlertDialogs.AlertDialogBuilder(LaunchScreenActivity.this).setCancelable(false)
                        .setTitle(getResString(R.string.common_permission_alert)).setMessage(msg).setPositiveButton(getResString(R.string.general_got_it),
                        (dialog, which) -> onPermissionDialogDismissed(dialog, which)).show();
            }

            private void onPermissionDialogDismissed(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * 首次使用检查后进入后续界面。
     *
     * <p>首次使用时进入隐私协议页；存在可自动登录的本地登录信息时执行自动登录；
     * 否则启动 {@link ActivityIntents#getLogoutLoginIntent} 给出的界面并结束本页。
     */
    private void routeNextScreen() {
        // Detect first install, Clean the address cache of wallet
        SharedPreferences settingspreferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        // A missing "isFirstIn" key counts as a first install, as does a stored value of true;
        // either case clears the stored wallet addresses.
        if (!settingspreferences.contains("isFirstIn")
                || settingspreferences.getBoolean("isFirstIn", true)) {
            new WalletStore(LaunchScreenActivity.this).clearAddresses();
        }

        // "isFirstUse" defaults to true, so a fresh install goes to the privacy agreement.
        SharedPreferences preferences = getSharedPreferences("isFirstUse", MODE_PRIVATE);
        boolean isFirstUse = preferences.getBoolean("isFirstUse", true);

        if (isFirstUse) {
            // This branch does not finish the launch screen, unlike the logout-login branch below.
            startActivity(new Intent(LaunchScreenActivity.this, SplashPrivacyAgreementActivity.class));
        } else {
            LoginInfoToSave info = LoginInfoStore.getLoginInfo(this);
            if (info != null) {
                String loginName = info.getLoginName();
                String loginPsw = info.getLoginPsw();
                String walletAddress = info.getUser_walletaddress();
                String walletAddressTRON = info.getUser_walletaddress_tron();
                String walletAddressTON = info.getUser_walletaddress_ton();
                String walletAddressSOLANA = info.getUser_walletaddress_solana();

                // Auto-login needs a non-null main wallet address and the auto-login flag. The
                // TRON, TON and Solana addresses are passed even when they are null.
                if (walletAddress != null && info.isAutoLogin()) {
                    Observer successObserver = (o, arg) -> onAutoLoginSucceeded(o, arg);
                    LoginInfo2 loginInfo2 = LoginHelper.buildLoginInfo(
                            this, loginName, loginPsw, walletAddress, walletAddressTRON, walletAddressTON, walletAddressSOLANA);
                    // The login runs on LoginHelper.loginExecutor, and onAutoLoginSucceeded runs
                    // only on success.
                    new LoginHelper.LoginTask(this, loginInfo2, null, successObserver)
                            .executeOnExecutor(LoginHelper.loginExecutor);
                    // No task-end observer: it runs whatever the outcome and would log out the login
                    // under way. This screen stays open until the IM login opens the main screen.
                    return;
                }
            }
            // Reached when there is no stored info, the main address is null, or auto-login is
            // off.
            startActivity(ActivityIntents.getLogoutLoginIntent(this));
            this.finish();
        }
    }

    /**
     * 自动登录成功（IM 登录完成）后的回调：交给 {@link LoginHelper#navigateToMain} 处理。
     */
    private void onAutoLoginSucceeded(Observable o, Object arg) {
        // For a share launch, the global flag is cleared so later starts are not treated as
        // shares. RESULT_OK is returned to the caller instead of opening the main screen.
        if (launchedFromShare) {
            // started by ShareReceiveActivity (request 100), which sends the shared files once logged in
            MyApplication.launchedFromShare = false;
            setResult(RESULT_OK);
            finish();
            return;
        }
        LoginHelper.navigateToMain(this);
    }

    // ==================== Biometric Authentication Methods ====================

    /**
     * 检查生物识别开关状态，决定是否触发身份验证。
     *
     * <p>如果用户启用了生物识别（指纹/面容），则触发系统生物识别验证，
     * 结果由回调处理。
     *
     * <p>若用户未启用生物识别或系统版本过低，直接执行首次使用检查。
     */
    private void checkBiometricThenRoute() {
        // The same string is used as both the preferences file name and the key. A missing value
        // means biometrics are off.
        SharedPreferences biometricPrefs = getSharedPreferences(BIOMETRIC_CHECK_KEY, MODE_PRIVATE);
        boolean isBiometricEnabled = biometricPrefs.getBoolean(BIOMETRIC_CHECK_KEY, false);

        if (isBiometricEnabled) {
            // Authentication runs only on API 28 and above. Older systems log a warning and route
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The activity acts as both host and BiometricCallback2. The return means routing
                // happens only from onBiometricSuccess.
                BiometricHelper biometricHelper = new BiometricHelper(this, this);
                biometricHelper.authenticate();
                return;
            } else {
                Log.w("LaunchScreenActivity", "系统版本过低，跳过生物识别验证");
            }
        }
        routeNextScreen();
    }

    /**
     * 生物识别验证错误处理（v2 回调）。
     * 用户取消类错误仅记录日志，其他错误显示 Toast 提示。
     *
     * @see BiometricCallback2
     */
    @Override
    public void onBiometricError(int errorCode, CharSequence errString) {
        // 错误码 10、13、5 属于取消类错误：只记录日志，不 toast、不加载登录界面
        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                || errorCode == BiometricPrompt.ERROR_CANCELED) {
            // After a cancel the splash stays on screen, because nothing routes or closes the
            // activity here.
            Log.d("LaunchScreenActivity", "用户取消认证，退出应用: errorCode=" + errorCode);
            return;
        }
        // 其他错误显示 toast
        ToastUtil.toastLongMessage(getString(R.string.biometric_authentication_error_prefix) + errString);
    }

    /**
     * 生物识别验证失败回调（v2 回调）。
     * 提示用户验证失败，不跳转登录界面。
     *
     * @see BiometricCallback2
     */
    @Override
    public void onBiometricFailed() {
        // A failed match only shows a toast; no route is taken.
        ToastUtil.toastLongMessage(getString(R.string.biometric_authentication_failed_message));
    }

    /**
     * 生物识别验证成功回调（v2 回调）。
     * 验证通过后直接执行首次使用检查。
     *
     * @see BiometricCallback2
     */
    @Override
    public void onBiometricSuccess() {
        // Only successful authentication leads on to first-use checking and login.
        routeNextScreen();
    }

}
