/*
 * Runs one screen for turning off, first setting or changing the secondary login password, with
 * its behaviour chosen once from the "mode" intent extra. onInitData settles the mode, then builds
 * the title, the view references and the field visibility from it. The confirm button goes through
 * onConfirmClick to one of three validators. The setup and reset validators end in a confirmation
 * dialog, while disable submits directly, and all three reach submitPasswordRequest, which calls
 * changePassword. Only a reply code of 1 updates SecondPwdStore for the current user and finishes
 * with RESULT_OK; code 2, other codes and request failures show a toast and keep the page open.
 */
package com.selsatec.chat.logic.more;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import secondpwd.SecondPwdStore;

/**
 * 二次登录设置页面
 * 支持关闭、设置、重置二次登录密码的功能
 * 根据mode参数显示不同的UI和逻辑
 */
public class SecondaryLoginSettingActivity extends ActivityRoot {

    private static final String TAG = SecondaryLoginSettingActivity.class.getSimpleName();

    /** 模式：setup-设置，reset-重置，disable-关闭 */
    private String mode = "setup";

    /** 原密码布局（reset模式显示） */
    private LinearLayout oldPasswordLayout;
    private TextView tvOldPasswordLabel;
    private EditText etOldPassword;

    /** 新密码布局（setup和reset模式显示） */
    private LinearLayout newPasswordLayout;
    private TextView tvNewPasswordLabel;
    private EditText etNewPassword;
    private TextView tvPasswordRule;

    /** 确认密码布局（setup和reset模式显示） */
    private LinearLayout confirmPasswordLayout;
    private TextView tvConfirmPasswordLabel;
    private EditText etConfirmPassword;
    private TextView tvWarning;

    /** 禁用时的密码布局（disable模式显示） */
    private LinearLayout disablePasswordLayout;
    private TextView tvDisablePasswordLabel;
    /**
     * The text of this field is sent to the server as the old password, with an empty new
     * password.
     */
    private EditText etDisablePassword;

    /** 确认按钮 */
    private Button btnConfirm;

    /**
     * 初始化数据和视图
     * 
     * @param savedInstanceState 保存的实例状态
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // 获取模式参数
        mode = getIntent().getStringExtra("mode");
        // A missing extra (null) and an empty string both fall back to setup. Any other unknown
        // value, such as "x", keeps its raw string but still behaves as setup, because every
        // ternary and switch on mode sends unknown values to the setup branch. mode must be
        // settled here, before initTitle and updateVisibility read it. updateVisibility also needs
        // the view references that initViews looks up after setContentView.
        if (TextUtils.isEmpty(mode)) {
            mode = "setup";
        }

        // 设置标题栏ID
        this.titleBarId = R.id.secondary_login_title_bar;
        
        // 设置布局内容
        setContentView(R.layout.activity_secondary_login_setting);

        // 初始化标题
        initTitle();
        
        // 初始化视图
        initViews();
        
        // 根据模式更新UI可见性
        updateVisibility();
    }

    /**
     * 在初始化之后执行
     */
    @Override
    protected void onAfterInit() {
        // 设置确认按钮点击事件
        btnConfirm.setOnClickListener(v -> onConfirmClick(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        // Uses the same mode strings as updateVisibility: disable and reset have their own titles,
        // and setup or any unknown mode gets the general one. mode.equals cannot throw here,
        // because onInitData replaces null with setup.
        String title = mode.equals("disable") ? getString(R.string.second_login_turn_off) : 
                       (mode.equals("reset") ? getString(R.string.second_login_reset_password) : 
                       getString(R.string.second_login_title));
        setTitle(title);
    }

    /**
     * 初始化所有视图组件引用
     */
    private void initViews() {
        // 原密码布局
        oldPasswordLayout = findViewById(R.id.layout_old_password);
        tvOldPasswordLabel = findViewById(R.id.tv_old_password_label);
        etOldPassword = findViewById(R.id.edit_old_password);

        // 新密码布局
        newPasswordLayout = findViewById(R.id.layout_new_password);
        tvNewPasswordLabel = findViewById(R.id.tv_new_password_label);
        etNewPassword = findViewById(R.id.edit_new_password);
        tvPasswordRule = findViewById(R.id.tv_password_rule);

        // 确认密码布局
        confirmPasswordLayout = findViewById(R.id.layout_confirm_password);
        tvConfirmPasswordLabel = findViewById(R.id.tv_confirm_password_label);
        etConfirmPassword = findViewById(R.id.edit_confirm_password);
        tvWarning = findViewById(R.id.tv_warning);

        // 禁用密码布局
        disablePasswordLayout = findViewById(R.id.layout_disable_password);
        tvDisablePasswordLabel = findViewById(R.id.tv_disable_password_label);
        etDisablePassword = findViewById(R.id.edit_disable_password);

        // 确认按钮
        btnConfirm = findViewById(R.id.btn_confirm);
    }

    /**
     * 根据模式更新各个视图的可见性
     * - disable模式：只显示验证密码输入框
     * - reset模式：显示原密码、新密码和确认密码
     * - setup模式：显示新密码和确认密码
     */
    private void updateVisibility() {
        // A switch on a String throws on null, which the default in onInitData rules out. The rows
        // shown for each mode must match the fields that onConfirmClick's validator reads for that
        // same mode.
        switch (mode) {
            case "disable":
                oldPasswordLayout.setVisibility(View.GONE);
                newPasswordLayout.setVisibility(View.GONE);
                confirmPasswordLayout.setVisibility(View.GONE);
                disablePasswordLayout.setVisibility(View.VISIBLE);
                break;
            case "reset":
                oldPasswordLayout.setVisibility(View.VISIBLE);
                newPasswordLayout.setVisibility(View.VISIBLE);
                confirmPasswordLayout.setVisibility(View.VISIBLE);
                disablePasswordLayout.setVisibility(View.GONE);
                break;
            case "setup":
            default:
                oldPasswordLayout.setVisibility(View.GONE);
                newPasswordLayout.setVisibility(View.VISIBLE);
                confirmPasswordLayout.setVisibility(View.VISIBLE);
                disablePasswordLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 确认按钮点击事件处理
     * 
     * @param v 被点击的视图
     */
    private void onConfirmClick(View v) {
        // Branches on the same values as updateVisibility, so each validator reads only fields the
        // user can see; unknown modes fall through to the setup validator.
        switch (mode) {
            case "disable":
                verifyDisablePassword();
                break;
            case "reset":
                verifyResetPassword();
                break;
            case "setup":
            default:
                verifySetupPassword();
                break;
        }
    }

    /**
     * 验证禁用模式的密码
     * 检查：非空、长度6-12位
     */
    private void verifyDisablePassword() {
        // The input is trimmed before every check, so "  abc123  " counts as the six characters
        // "abc123", and input made only of whitespace counts as empty.
        String password = etDisablePassword.getText().toString().trim();
        
        // 验证：非空
        if (TextUtils.isEmpty(password)) {
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_enter_password), 
                    WidgetUtils.ToastType.WARN);
            etDisablePassword.requestFocus();
            return;
        }

        // 验证：密码长度6-12位
        if (password.length() < 6) {
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_verification_password_too_short), 
                    WidgetUtils.ToastType.WARN);
            etDisablePassword.requestFocus();
            return;
        }

        // Checks run in the order empty, too short, too long, and each returns after its toast and
        // puts focus back on the field. For example, a 13-character entry passes the first two
        // checks and stops here. A password that passes goes straight to the server as the old
        // password with an empty new one, and no dialog is shown.
        if (password.length() > 12) {
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_verification_password_too_long), 
                    WidgetUtils.ToastType.WARN);
            etDisablePassword.requestFocus();
            return;
        }

        // 验证通过，直接提交（无需显示确认弹窗）
        submitPasswordRequest(password, "");
    }

    /**
     * 验证重置模式的密码
     * 检查：原密码和新密码的有效性
     */
    private void verifyResetPassword() {
        // All three fields are trimmed up front. The old password is checked first, so if the old
        // field is empty, no message about the new passwords appears.
        String oldPassword = etOldPassword.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // 验证：旧密码非空
        if (TextUtils.isEmpty(oldPassword)) {
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_enter_old_password), 
                    WidgetUtils.ToastType.WARN);
            etOldPassword.requestFocus();
            return;
        }

        // 验证：旧密码长度6-12位
        if (oldPassword.length() < 6) {
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_verification_password_too_short), 
                    WidgetUtils.ToastType.WARN);
            etOldPassword.requestFocus();
            return;
        }

        // The old password gets the same 6 to 12 character bounds and the same messages as the
        // disable field. The new passwords are checked only after it passes.
        if (oldPassword.length() > 12) {
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_verification_password_too_long), 
                    WidgetUtils.ToastType.WARN);
            etOldPassword.requestFocus();
            return;
        }

        // 验证新密码
        if (!validateNewPasswords(newPassword, confirmPassword)) {
            // validateNewPasswords has already shown its toast and moved focus, so this only stops
            // before the dialog.
            return;
        }

        // 验证通过，显示确认弹窗
        showConfirmDialog(oldPassword, newPassword);
    }

    /**
     * 验证设置模式的密码
     * 检查：新密码和确认密码的有效性
     */
    private void verifySetupPassword() {
        // Setup has no old password, so after validation the dialog opens with an empty old
        // password, which is passed on to changePassword unchanged.
        String newPassword = etNewPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        // 验证新密码
        if (!validateNewPasswords(newPassword, confirmPassword)) {
            return;
        }

        // 验证通过，显示确认弹窗
        showConfirmDialog("", newPassword);
    }

    /**
     * 验证新密码
     * 检查：非空、长度6-12位、两次一致
     * 
     * @param newPassword 新密码
     * @param confirmPassword 确认密码
     * @return 验证是否通过
     */
    private boolean validateNewPasswords(String newPassword, String confirmPassword) {
        // 验证：新密码非空
        if (TextUtils.isEmpty(newPassword)) {
            // Stops at the first rule that fails, in this order: new password empty, new shorter
            // than 6, new longer than 12, confirmation empty, the two differ.
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_enter_new_password), 
                    WidgetUtils.ToastType.WARN);
            etNewPassword.requestFocus();
            return false;
        }

        // 验证：新密码长度6-12位
        if (newPassword.length() < 6) {
            // A new password that is too short shows the rule text, not the too-short message used
            // for the old and disable fields.
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_password_rule), 
                    WidgetUtils.ToastType.WARN);
            etNewPassword.requestFocus();
            return false;
        }

        if (newPassword.length() > 12) {
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_verification_password_too_long), 
                    WidgetUtils.ToastType.WARN);
            etNewPassword.requestFocus();
            return false;
        }

        // 验证：确认密码非空
        if (TextUtils.isEmpty(confirmPassword)) {
            // The confirmation has no length check of its own. Once the new password is 6 to 12
            // characters, any confirmation outside that range fails the equality test below.
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_confirm_new_password), 
                    WidgetUtils.ToastType.WARN);
            etConfirmPassword.requestFocus();
            return false;
        }

        // 验证：两次密码一致
        if (!newPassword.equals(confirmPassword)) {
            // The comparison is on trimmed text, so "abc123" and "abc123 " match. "abc123" against
            // "abc124" fails here, and focus moves to the confirmation field.
            WidgetUtils.showToast(this, 
                    getString(R.string.second_login_twice_inconsistent), 
                    WidgetUtils.ToastType.WARN);
            etConfirmPassword.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * 显示确认弹窗
     * 询问用户是否确认让其他设备退出登录
     * 
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    private void showConfirmDialog(String oldPassword, String newPassword) {
        // The request is sent only from the positive button. The negative button has a null
        // listener, so cancelling sends nothing and the page stays open with the fields as typed.
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(getString(R.string.general_tip))
                .setMessage(getString(R.string.second_login_logout_other_devices_confirm))
                .setPositiveButton(getString(R.string.general_ok), (dialog, which) -> {
                    // 用户确认后提交请求
                    onLogoutConfirmed(oldPassword, newPassword, dialog, which);
                })
                .setNegativeButton(getString(R.string.general_cancel), null)
                .show();
    }

    /**
     * 处理确认按钮点击后的逻辑
     * 调用HTTP请求
     * 
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @param dialog 确认对话框
     * @param which 按钮索引
     */
    private void onLogoutConfirmed(String oldPassword, String newPassword, DialogInterface dialog, int which) {
        // 调用HTTP请求
        submitPasswordRequest(oldPassword, newPassword);
    }

    /**
     * 提交密码修改请求
     * 通过API调用后端接口完成密码设置/重置/关闭
     * code=1 成功，code=2 原密码错误，其他值为失败
     * 
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    private void submitPasswordRequest(String oldPassword, String newPassword) {
        // userId is read once here and captured by the task, so the same id goes to changePassword
        // and later keys SecondPwdStore.
        String userId = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
        
        // 使用AsyncHttpTask发起异步网络请求
        new AsyncHttpTask(this) {
            // Device info is gathered inside requestServer and sent along with both passwords and
            // userId. In disable mode newPassword is empty, and in setup mode oldPassword is
            // empty.
            @Override
            protected DataFromServer requestServer(Object... params) {
                // 获取设备信息
                String deviceInfo = LoginHelper.getDeviceInfo(SecondaryLoginSettingActivity.this);
                // 调用changePassword接口
                return HttpRestHelper.changePassword(oldPassword, newPassword, userId, deviceInfo);
            }

            @Override
            protected void onSuccess(Object result) {
                // 解析返回值
                int code = 0;
                // The reply may arrive as an Integer or a String. Any other type, including null,
                // leaves code at 0 and ends in the general failure branch. For example, "2" parses
                // to 2 and shows the old-password error, while " 1" fails to parse, is logged, and
                // counts as a failure.
                if (result instanceof Integer) {
                    code = (int) result;
                } else if (result instanceof String) {
                    try {
                        // 尝试直接解析为数字
                        code = Integer.parseInt((String) result);
                    } catch (NumberFormatException e) {
                        // 如果不是数字，记录日志
                        Log.e(TAG, "返回值格式错误: " + result);
                        code = 0;
                    }
                }

                // Only code 1 changes local state. Disable clears the stored password for userId,
                // and every other mode stores newPassword under it. The page then reports
                // RESULT_OK and closes.
                if (code == 1) {
                    // 成功
                    Log.d(TAG, "二次登录验证密码操作成功: mode=" + mode);
                    
                    // 根据不同模式保存或删除本地密码
                    if ("disable".equals(mode)) {
                        // 关闭模式：删除本地保存的密码
                        SecondPwdStore.clear(SecondaryLoginSettingActivity.this, userId);
                        String message = getString(R.string.second_login_disabled_success);
                        WidgetUtils.showToast(SecondaryLoginSettingActivity.this, message, WidgetUtils.ToastType.OK);
                    } else {
                        // 设置或重置模式：保存新密码
                        SecondPwdStore.save(SecondaryLoginSettingActivity.this, userId, newPassword);
                        
                        // 根据模式显示不同的成功消息
                        String message;
                        // Setup and any unknown mode both get the enabled message; only reset has
                        // its own.
                        if ("reset".equals(mode)) {
                            message = getString(R.string.second_login_password_reset_success);
                        } else {
                            message = getString(R.string.second_login_has_endabled);
                        }
                        WidgetUtils.showToast(SecondaryLoginSettingActivity.this, message, WidgetUtils.ToastType.OK);
                    }
                    
                    // 返回结果并关闭页面
                    SecondaryLoginSettingActivity.this.setResult(RESULT_OK);
                    SecondaryLoginSettingActivity.this.finish();
                } else if (code == 2) {
                    // 原密码错误
                    Log.e(TAG, "二次登录验证密码操作失败: 原密码不正确");
                    // The page stays open so the entered password can be corrected. In disable
                    // mode, the password checked here is the one typed into the disable field.
                    String errorMsg = getString(R.string.second_login_old_password_error);
                    WidgetUtils.showToast(SecondaryLoginSettingActivity.this, errorMsg, WidgetUtils.ToastType.ERROR);
                } else {
                    // 其他错误
                    Log.e(TAG, "二次登录验证密码操作失败: returnValue=" + code);
                    String errorMsg = getString(R.string.second_login_verification_failed);
                    WidgetUtils.showToast(SecondaryLoginSettingActivity.this, errorMsg, WidgetUtils.ToastType.ERROR);
                }
            }

            @Override
            protected void onFailed(Object errMsg) {
                // 网络错误处理
                String msg = errMsg != null ? errMsg.toString() : "网络错误";
                // errMsg is only logged, with a fixed text when it is null. The user sees the same
                // general failure message as for unknown codes, and no local state changes.
                Log.e(TAG, "二次登录验证密码操作请求失败: " + msg);
                String errorMsg = getString(R.string.second_login_verification_failed);
                WidgetUtils.showToast(SecondaryLoginSettingActivity.this, errorMsg, WidgetUtils.ToastType.ERROR);
            }
        }.executeTask();
    }
}
