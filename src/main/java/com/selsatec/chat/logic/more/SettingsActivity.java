/*
 * Shows the settings screen and runs two logout paths that share the loggingOut flag. The exit
 * button asks once, then on a new thread removes the stored ETH wallet address and opens the login
 * page. The title-bar button, debounced by isDoubleClick, opens a bottom popup. Its ok button
 * leads through two confirmation dialogs to a type 4 ServerRequestTask, which sends the ETH
 * address and user id to updateWalletAddress and does the same local logout only on a "1" reply.
 * The screen also saves the biometric switch to preferences and opens the theme and storage pages.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.AppUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.tokenSupport.Constants;

import callsettings.WalletStore;

/**
 * 应用设置页面
 * 提供应用相关的各种设置选项和配置功能
 */
public class SettingsActivity extends DataLoadableActivity {
    /** 标题栏按钮 */
    private Button titleBarButton = null;
    /** 账户管理弹出菜单对话框 */
    private PopMenuDialog popMenu = null;
    /** 防抖动的最后点击时间戳 */
    private static long lastClickTime;
    /** 注销中标志，防止重复注销 */
    private boolean loggingOut = false;
    /** 版本信息显示按钮 */
    private Button currentVersionButton = null;
    /** 夜间模式设置按钮 */
    private Button darkModeButton;
    /** 指纹/生物识别开关复选框 */
    private CheckBox biometricSwitch;

    /** 注销系统按钮 */
    private Button exitSystemButton = null;
    /** 清除缓存按钮 */
    private Button clearCacheButton;
    /** 当前用户实体对象 */
    private UserEntity user;

    /**
     * 关闭页面前设置返回结果
     */
    @Override
    public void finish() {
        // Every call to finish reports RESULT_OK, whatever led to it.
        setResult(RESULT_OK); 
        super.finish();
    }

    /**
     * 初始化界面和数据
     * 设置各种UI控件、初始化生物识别开关状态及用户信息
     * @param savedInstanceState 之前保存的实例状态
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // titleBarId is assigned before setContentView, and getTitleBar is used only after the
        // layout is set.
        titleBarId = R.id.settings_title_bar;
        setContentView(R.layout.settings_activity_layout);

        // 初始化标题栏按钮
        titleBarButton = getTitleBar().addButton(R.drawable.morn_btn);

        // 初始化版本信息按钮和显示文本
        currentVersionButton = (Button) findViewById(R.id.main_more_settings_currentVersionBtn);
        TextView currentVersionInactiveView = (TextView) findViewById(R.id.main_more_settings_currentVersionInfoView);
        currentVersionInactiveView.setText(LoginHelper.buildUserAgent(this));

        // 初始化设置选项按钮
        darkModeButton = (Button) findViewById(R.id.main_more_settings_darkmode);

        exitSystemButton = (Button) findViewById(R.id.main_more_settings_exitSystemBtn);

        // 初始化生物识别开关
        biometricSwitch = (CheckBox) findViewById(R.id.biometric_authentication_switch);
        // The preferences file and the key inside it share the name BIOMETRIC_CHECK_KEY. A missing
        // value reads as off.
        SharedPreferences biometricPreferences = getSharedPreferences(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, MODE_PRIVATE);
        boolean isBiometricEnabled = biometricPreferences.getBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, false);//获取指纹开关状态
        // The switch is set before its listener is attached, so restoring the saved state does not
        // write it back.
        biometricSwitch.setChecked(isBiometricEnabled);

        // 生物识别开关状态变化监听
        biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                saveBiometricSwitch(biometricPreferences, buttonView, isChecked));
        //获取当前用户
        user =  MyApplication.getApplication(this).getCoreManager().getLocalUserInfo();
        clearCacheButton = (Button) findViewById(R.id.clear_cache_Btn);
        // 清除缓存按钮点击监听
        clearCacheButton.setOnClickListener(this::openStorageManagement);

        setTitle(R.string.widget_title_bar_setting);
        setAutoLoad(false);
    }

    /**
     * 打开存储管理页面
     * @param view 被点击的视图
     */
    private void openStorageManagement(View view) {
        startActivity(new Intent(this, StorageManagementActivity.class));
    }

    /**
     * 页面初始化完成后的回调
     * 设置各种按钮的点击监听器
     */
    @Override
    protected void onAfterInit() {
        // 标题栏按钮点击监听
        titleBarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Two taps within a second open only one popup; see isDoubleClick for the window.
                if (!isDoubleClick()) { 
                    showPopMenu(); // 显示弹出菜单
                }
            }
        });

        // 夜间模式设置按钮点击监听
        darkModeButton.setOnClickListener(this::openDarkModeSettings);


        // 注销系统按钮点击监听
        exitSystemButton.setOnClickListener(this::showLogoutDialog);

        super.onAfterInit();
    }

    /**
     * 显示弹出菜单
     * 在界面底部显示包含注销选项的弹出菜单
     */
    public void showPopMenu() {
        /**
         * 弹出菜单点击事件处理
         */
        View.OnClickListener itemsOnClick = new View.OnClickListener() {

            public void onClick(View v) {
                // The popup is dismissed first. Only the ok button's id then continues to
                // showLogoutConfirm; any other id just closes the popup.
                popMenu.dismiss();
                switch (v.getId()) {
                    case R.id.accout_popmenu_dialog_btn_ok:
                        showLogoutConfirm(); // 显示注销确认对话框
                        break;
                }
            }

        };
        // 创建并显示弹出菜单
        popMenu = new PopMenuDialog(this, itemsOnClick);
        // A new popup is built on each call and kept in popMenu, which the click listener above
        // dismisses.
        popMenu.showAtLocation((View) findViewById(R.id.settings_title_bar),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 打开暗黑模式设置页面
     * @param view 被点击的视图
     */
    private void openDarkModeSettings(View view) {
        startActivity(new Intent(this, SelectThemeActivity.class));
    }

    /**
     * 显示注销确认对话框
     * @param view 被点击的视图
     */
    private void showLogoutDialog(View view) {
        // This path logs out locally without any server request, unlike the title-bar popup path.
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(getResString(R.string.general_are_u_sure))
                .setMessage(getResString(R.string.main_more_msg_tone_exit_to_login))
                .setPositiveButton(getResString(R.string.general_ok), (dialog, which) -> startLogout(dialog, which)) // 确认按钮
                .setNegativeButton(getResString(R.string.general_cancel), null) // 取消按钮
                .show();
    }

    /**
     * 执行注销操作
     * 清除本地数据并跳转到登录页面
     * @param dialog 对话框接口
     * @param which 被点击的按钮索引
     */
    private void startLogout(DialogInterface dialog, int which) {
        // 防止重复点击
        if (loggingOut) {
            // loggingOut is set before the thread starts, so a second confirm during a running
            // logout does nothing. The flag is cleared when performLogout ends.
            return;
        }
        loggingOut = true;
        // Removing the address and opening the login page run on a new thread, not the main
        // thread.
        new Thread(this::performLogout).start();
    }

    /**
     * 执行注销操作
     * 清除本地数据并跳转到登录页面
     */
    private void performLogout() {
        // finally resets loggingOut even if removing the address or opening the login page throws,
        // so a later logout is not blocked.
        try {
            // 清除钱包地址
            new WalletStore(this).removeAddress(Constants.addressETH);
            // 跳转到登录页面
            AppUtils.openLoginPage(this);
        } finally {
            loggingOut = false; // 重置注销中标志
        }
    }

    /**
     * 保存生物识别开关状态
     * 将开关状态保存到SharedPreferences
     * @param preferences SharedPreferences实例
     * @param buttonView 开关按钮
     * @param isChecked 开关状态
     */
    private static void saveBiometricSwitch(SharedPreferences preferences, CompoundButton buttonView, boolean isChecked) {
        // Writes under the same key that onInitData reads. apply updates the in-memory value at
        // once and writes to disk later.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, isChecked);
        editor.apply();
    }


    /**
     * 显示注销确认对话框
     * 再次确认用户是否真的要注销
     */
    private void showLogoutConfirm() {
        // First of two dialogs on the popup path. Its confirm opens showCancellationConfirm, and
        // only that second confirm sends the request.
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(getResString(R.string.general_tip))
                .setMessage(getResString(R.string.seed_phrase_tips))
                .setPositiveButton(getResString(R.string.logout_confirm), (dialog, which) -> onLogoutConfirmed(dialog, which)) // 确认按钮
                .setNegativeButton(getResString(R.string.general_cancel), null) // 取消按钮
                .show();
    }

    /**
     * 显示注销确认对话框
     * 再次确认用户是否真的要注销
     */
    private void showCancellationConfirm() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(getResString(R.string.general_tip))
                .setMessage(getResString(R.string.cancellation_submit_tips))
                .setPositiveButton(getResString(R.string.ok), (dialog, which) -> onCancellationConfirmed(dialog, which)) // 确认按钮
                .setNegativeButton(getResString(R.string.general_cancel), null) // 取消按钮
                .show();
    }

    /**
     * 注销确认回调
     * 显示二次确认对话框
     * @param dialog 对话框接口
     * @param which 被点击的按钮索引
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        showCancellationConfirm();
    }
    private void onCancellationConfirmed(DialogInterface dialog, int which) {
        // Request type 4 carries the ETH address and the uid of the user read in onInitData.
        // ServerRequestTask routes it to updateWalletAddress and handles the reply in onSuccess.
        new ServerRequestTask().executeTask(4,  Constants.addressETH,user.getUser_uid()); // 执行注销请求
    }

    /**
     * 数据加载抽象方法实现
     * 当前页面不需要额外的数据加载
     * @param result 加载的数据
     */
    @Override
    protected void onDataLoaded(Object result) {

    }

    /**
     * 从服务器请求数据的抽象方法实现
     * 当前页面不需要额外的服务器请求
     * @param values 请求参数
     * @return 服务器响应数据
     */
    @Override
    protected DataFromServer requestData(String... values) {
        // Returns null because this screen loads no data; onDataLoaded is empty to match.
        return null;
    }



    /**
     * 注销确认对话框
     * 提供注销和取消选项
     */
    private class PopMenuDialog extends BottomSheetPopup {
        /** 注销按钮 */
        private Button okButton;
        /** 取消按钮 */
        private Button cancelButton;

        /**
         * 构造注销确认对话框
         * @param context 上下文
         * @param itemOnClick 按钮点击监听器
         */
        public PopMenuDialog(Activity context, View.OnClickListener itemOnClick) {
            super(context, itemOnClick, R.layout.accout_activity_popmenu_dialog, R.id.accout_popmenu_dialog_pop_layout);
        }

        @Override
        protected void bindViews(View view) {
            okButton = view.findViewById(R.id.accout_popmenu_dialog_btn_ok);
            cancelButton = view.findViewById(R.id.accout_popmenu_dialog_btn_cancel);
            // Cancel uses the popup's own cancel listener, while ok is wired to the inherited
            // itemClickListener.
            cancelButton.setOnClickListener(getCancelListener());
            okButton.setOnClickListener(itemClickListener);
        }
    }

    /**
     * 服务器请求任务
     * 处理用户信息更新相关的网络请求
     */
    protected class ServerRequestTask extends AsyncHttpTask {
        /** 请求类型 */
        private int requestType = 0;
        /** 请求参数 */
        private Object[] requestArgs = null;

        /**
         * 构造服务器请求任务
         */
        public ServerRequestTask() {
            super(SettingsActivity.this, SettingsActivity.this.getResString(R.string.general_submitting));
        }


        /**
         * 后台执行注销操作
         * 清除本地数据并跳转到登录页面
         */
        private void logoutInBackground() {
            // The same local logout as performLogout, reached only after the server replies "1".
            // It clears loggingOut in finally even when a step throws.
            try {
                new WalletStore(SettingsActivity.this).removeAddress(Constants.addressETH);
                AppUtils.openLoginPage(SettingsActivity.this);
            } finally {
                loggingOut = false; // 重置注销中标志
            }
        }

        @Override
        protected DataFromServer requestServer(Object... params) {
            // params[0] must be an Integer request type, followed by the string arguments for that
            // type. Types 0 to 4 each call a different HttpRestHelper method, and any other type
            // returns null. This screen only sends type 4.
            requestArgs = params;
            requestType = (Integer) requestArgs[0];
            if (requestType == 1) { // 修改密码
                return HttpRestHelper.resetPassword(
                        (String) requestArgs[1], (String) requestArgs[2], (String) requestArgs[3]);
            }
            if (requestType == 0) {
                return HttpRestHelper.updateUserProfile(
                        (String) requestArgs[1], (String) requestArgs[2], (String) requestArgs[3]);
            }
            if (requestType == 2) {
                return HttpRestHelper.updateStatusMessage((String) requestArgs[1], (String) requestArgs[2]);
            }
            if (requestType == 3) {
                return HttpRestHelper.updateUserDesc((String) requestArgs[1], (String) requestArgs[2]);
            }
            if (requestType == 4) { // 注销系统
                return HttpRestHelper.updateWalletAddress((String) requestArgs[1], (String) requestArgs[2]);
            }
            if (requestType == 0) {
                // 创建默认响应
                DataFromServer res = new DataFromServer();
                res.setSuccess(false);
                return res;
            }
            return null;

        }

        @Override
        protected void onSuccess(Object result) {
            // Only type 4 replies are handled; replies to other types are ignored.
            if (requestType == 4) { // 注销
                // Only a String reply equal to "1" counts as success. An Integer 1 or any other
                // value shows the error toast, and no logout starts.
                String returnCode = result instanceof String ? (String) result : null; // 解析服务器返回结果
                if("1".equals(returnCode)){
                    // If a logout from the exit button or from an earlier reply is already
                    // running, this returns before the toast. Otherwise the flag is set before the
                    // thread starts.
                    if (loggingOut) {
                        return;
                    }
                    loggingOut = true;
                    new Thread(this::logoutInBackground).start();
                }
                AppUtils.showResultToast(SettingsActivity.this, ("1".equals(returnCode)),
                        "1".equals(returnCode) ? R.string.user_info_update_success: R.string.general_error, Toast.LENGTH_SHORT);

            }
        }
    }

    /**
     * 页面返回结果回调
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 防抖动时间间隔（毫秒） */
    long doubleClickInterval = 1000;

    /**
     * 检查是否为重复点击
     * 用于防止用户快速重复点击导致的问题
     * @return 如果是重复点击返回true，否则返回false
     */
    private boolean isDoubleClick() {
        // lastClickTime is static, so the window spans every instance of this screen, and it is
        // updated only on accepted clicks. For example, after a click accepted at 5000 ms, a tap
        // at 5600 gives 600 and is ignored, and a tap at 6200 gives 1200 and is accepted. The
        // first tap sees lastClickTime as 0 and is accepted. An elapsed time of 0 or less, such as
        // after the clock moves back, is also accepted.
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastClickTime;
        if (0 < elapsed && elapsed < doubleClickInterval) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }
}
