/*
 * Shows the signed-in user's profile and lets them edit their nickname, status text, description
 * and gender, open their photo and voice lists, copy their ID, toggle a biometric preference,
 * clear downloaded media caches, log out, or cancel the account. onInitData binds the views, takes
 * the self user from the core manager, sizes the cache and starts a background fetch whose avatar
 * file name is merged back in; onAfterInit, which uses the buttons found there, wires the click
 * handlers. Each edit dialog runs a new SubmitUserInfoTask with an integer request type and its
 * arguments. The task picks the HTTP call off the UI thread, then updates the user object and
 * redraws the views. Cancellation runs from the title-bar popup through two confirmation dialogs
 * to a type-4 request, and on success follows the same logout path as the exit button.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.AppUtils;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.tokenSupport.Constants;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import app.avatar.AvatarMenuHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import callsettings.WalletStore;

import app.util.StringUtils;

/**
 * Data loading from the base class is switched off (setAutoLoad(false), requestData returns null).
 * All content comes from the core manager's self user, the background fetch and the submit tasks.
 */
public class UserActivity extends DataLoadableActivity{
    private final static String TAG = UserActivity.class.getSimpleName();
    /**
     * Detail rows and counters filled by refreshUserInfoView, setPhotosCountView and
     * setVoicesCountView.
     */
    private TextView nameView, emailView, sexView, whatsUpView, captionView, photosCountView, voicesCountView;
    /**
     * All of these except clearCacheButton and titleBarButton get listeners in onAfterInit.
     * passwordButton is wired there too, although onInitData hides it.
     */
    private Button nickNameButton, qrCodeButton, sexButton, whatsUpButton, captionButton, passwordButton,
    photosButton, voicesButton, exitButton, avatarButton;
    /**
     * The avatar used by refreshUserInfoView. refreshAvatar looks the same view up again by id
     * instead of using this field.
     */
    private CircleImageView avatarView = null;
    /**
     * Self user from the core manager; it may be null, and most view code checks for that.
     * SubmitUserInfoTask.onPostExecute writes successful edits into this object before redrawing.
     */
    private UserEntity user;

    /**
     * Created in onInitData after the views are bound. It receives every activity result other
     * than request codes 1 and 2.
     */
    private AvatarMenuHelper avatarMenuHelper = null;

    /**
     * Static, so the one-second click window in isFastClick is shared by every instance of this
     * screen.
     */
    private static long lastClickTime = 0L;

    private Button clearCacheButton, titleBarButton = null;
    /**
     * Replaced on each showPopupMenu call. onPopupClicked dismisses whichever instance was shown
     * last.
     */
    private PopupMenuDialog popupMenu=null;

    /**
     * Lazy cache for getFilesDirPath. An empty value means the path has not been read yet.
     */
    private static String filesDirPath = "";

    private CheckBox biometricSwitch;

    private LinearLayout chatIdCopyBlock;


    /**
     * Guard against starting two logout threads. It is set on the UI thread before a thread starts
     * and cleared in that thread's finally block, so it is read and written from both threads.
     */
    private boolean loggingOut = false;

    /** 通过反射设置Dialog的mShowing标识，以控制点击按钮后对话框是否关闭 */
    private void setDialogShowing(final DialogInterface dialog, boolean showing) {
        // Writes the dialog superclass's private mShowing field. This only works if that exact
        // class declares the field; any lookup or access failure is logged and the dialog keeps
        // its normal close behaviour.
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, showing);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * 递归计算文件或文件夹size
     */
    public static double getDirectorySizeGb(String filePath) {
        // 本地文件或文件夹大小
        double length = 0.0;

        // A missing path or a plain file returns 0.0; only directory contents are counted.
        // Subdirectories are handled by recursion, and a null from listFiles (e.g. an I/O error)
        // counts as empty.
        File file = new File(filePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File fileItem : files) {
                        if (fileItem.isFile()) {
                            // Bytes are divided by 1000 three times (decimal units), so a
                            // 2,500,000-byte file adds 0.0025.
                            length += ((double) fileItem.length() / 1000 / 1000 / 1000);
                        } else if (fileItem.isDirectory()) {
                            length += getDirectorySizeGb(fileItem.getAbsolutePath());
                        }
                    }
                }
            }
        }

        return length;
    }

    /**
     * Checks run in a fixed order, and the first failure sets an error on the relevant field and
     * returns false. Only the mismatch case flags two fields.
     */
    private boolean validatePasswordForm(TextView oldPsw, TextView newPsw, TextView repeatNewPsw) {
        String oldPswString = String.valueOf(oldPsw.getText());
        String newPswString = String.valueOf(newPsw.getText());
        String repeatNewPswString = String.valueOf(repeatNewPsw.getText());
        if (StringUtils.isEmpty(oldPswString)) {
            oldPsw.setError(getStringById(R.string.user_info_update_user_psw_invalid_hint1));
            return false;
        }
        if (StringUtils.isEmpty(newPswString)) {
            newPsw.setError(getStringById(R.string.user_info_update_user_psw_invalid_hint2));
            return false;
        }
        if (StringUtils.isEmpty(repeatNewPswString)) {
            repeatNewPsw
                    .setError(getStringById(R.string.user_info_update_user_psw_invalid_hint3));
            return false;
        }
        // Equality is tested before length. For "abc"/"abc" the match passes and the next check
        // then rejects the length of 3.
        if (!newPswString.equals(repeatNewPswString)) {
            newPsw.setError(getStringById(R.string.user_info_update_user_psw_new_psw_not_equal));
            repeatNewPsw.setError(getStringById(R.string.user_info_update_user_psw_new_psw_not_equal));
            return false;
        }
        // Minimum length is 6 characters, counted as Java string length.
        if (newPswString.length() < 6) {
            newPsw.setError(getStringById(R.string.user_info_update_user_psw_length));
            return false;
        }
        // The new password must differ from the old one even after passing every other check.
        if (oldPswString.equals(newPswString)) {
            newPsw.setError(getStringById(R.string.user_info_update_user_psw_old_equal_new));
            return false;
        }

        return true;
    }

    /**
     * Empties a directory tree of files while leaving every directory, including subdirectories,
     * in place. A failed delete or a non-directory path is only logged, never thrown.
     */
    public static void deleteDirectoryContents(String path) {
        File directory = new File(path);

        // Check if the specified path is a directory
        if (directory.isDirectory()) {
            // Get a list of files and directories in the directory
            File[] files = directory.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // Delete the file
                        boolean deleted = file.delete();
                        if (!deleted) {
                            Log.e("tag","Failed to delete file: " + file.getAbsolutePath());
                        }
                    } else if (file.isDirectory()) {
                        // Recursively delete files in the subdirectory
                        deleteDirectoryContents(file.getAbsolutePath());
                    }
                }

            }
        } else {
            Log.e("tag","The given path is not a directory: " + path);
        }
    }

    /**
     * Final confirmation for account cancellation. Only its OK button reaches
     * onCancellationConfirmed and the type-4 request.
     */
    private void showCancellationDialog() {
        new AlertDialogBuilder(UserActivity.this)
                .setTitle(getStringById(R.string.general_tip))
                .setMessage(getStringById(R.string.cancellation_submit_tips))
                .setPositiveButton(getStringById(R.string.ok),
                        (dialog, which) -> onCancellationConfirmed(dialog, which))
                .setNegativeButton(getStringById(R.string.general_cancel), null)
                .show();
    }


    /**
     * First of the two cancellation dialogs, opened from the popup. Its confirm button does not
     * submit anything; it opens showCancellationDialog.
     */
    private void showLogoutDialog() {
        new AlertDialogBuilder(UserActivity.this)
                .setTitle(getStringById(R.string.general_tip))
                .setMessage(getStringById(R.string.seed_phrase_tips))
                .setPositiveButton(getStringById(R.string.logout_confirm),
                        (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton(getStringById(R.string.general_cancel), null)
                .show();
    }

    /**
     * Reads the application files directory once and reuses it, both for sizing the caches and for
     * deleting them.
     */
    public static String getFilesDirPath() {
        if (TextUtils.isEmpty(filesDirPath)) {
            filesDirPath = MyApplication.getInstance().getFilesDir().getAbsolutePath();
        }
        return filesDirPath;
    }


    /**
     * Returns true when the previous accepted click was less than 1000 ms ago; only accepted
     * clicks move the timestamp. With the last accepted click at 0, a click at 400 is rejected and
     * one at 1100 is accepted. A negative elapsed time, such as after a clock change, counts as
     * accepted.
     */
    private boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastClickTime;
        if (0L < elapsed && elapsed < 1000L) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    private void onCancellationConfirmed(DialogInterface dialog, int which) {
        // Type 4 sends Constants.addressETH and the user id, which doInBackground passes to
        // updateWalletAddress. user must be non-null here.
        new SubmitUserInfoTask().execute(4, Constants.addressETH , user.getUser_uid());
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        // Only advances to the second confirmation dialog.
        showCancellationDialog();
    }

    private void showWhatsUpEditor(View view) {
        final View editView = getLayoutInflater().inflate(R.layout.user_info_update_whatsup,
                (ViewGroup) findViewById(R.id.user_info_update_what_s_up_LL));
        final EditText whatsUpView = (EditText) editView.findViewById(R.id.user_info_update_whatsupView);
        final TextView lengthCountView = (TextView) editView.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView);
        WidgetUtils.bindLengthCounter(whatsUpView, lengthCountView);
        // Prefilled with the current status text, or empty when there is no user.
        whatsUpView.setText(user == null ? "" : user.getWhatsUp());
        // 设置为可编辑状态
        WidgetUtils.setTextEditable(whatsUpView, true);
        // 默认焦点
        whatsUpView.requestFocus();

        new AlertDialogBuilder(UserActivity.this)
                .setTitle(getStringById(R.string.user_info_what_s_up))
                .setView(editView)
                .setIcon(R.drawable.user_info_edit_icon_whatsup)
                .setPositiveButton(getStringById(R.string.general_save),
                        (dialog, which) -> onWhatsUpSaved(whatsUpView, dialog, which))
                .setNegativeButton(getStringById(R.string.general_cancel), null)
                .show();
    }

    /**
     * Compares the trimmed input with the current description (null treated as ""). A request is
     * sent only when they differ. The untrimmed text is what gets submitted and later stored, so "
     * hi " against "hi" sends nothing, but "hello " is sent with its trailing space.
     */
    private void onCaptionSaved(EditText etCaption, DialogInterface dialog, int which) {
        // 提交新的描述到服务器
        if (!(user.getUserDesc() == null ? "" : user.getUserDesc()).equals(etCaption.getText().toString().trim())) {
            new SubmitUserInfoTask().execute(3, etCaption.getText().toString(), user.getUser_uid());
        }
    }

    private void showCaptionEditor(View view) {
        final View editView = getLayoutInflater().inflate(R.layout.user_info_update_othercaption,
                (ViewGroup) findViewById(R.id.user_info_update_othercaption_LL));
        final EditText captionView = (EditText) editView.findViewById(R.id.user_info_update_othercaptionView);
        final TextView lengthCountView = (TextView) editView.findViewById(R.id.user_info_other_caption_form_moreDescLengthCountView);
        WidgetUtils.bindLengthCounter(captionView, lengthCountView);
        captionView.setText(user == null ? "" : user.getUserDesc());
        // 设置为可编辑状态
        WidgetUtils.setTextEditable(captionView, true);

        new AlertDialogBuilder(UserActivity.this)
                .setTitle(getStringById(R.string.user_info_other_caption))
                .setIcon(R.drawable.user_info_edit_icon_othercaption)
                .setView(editView).setPositiveButton(getStringById(R.string.general_save),
                        (dialog, which) -> onCaptionSaved(captionView, dialog, which))
                .setNegativeButton(getStringById(R.string.general_cancel), null)
                .show();
    }

    /**
     * Sends "1" when the male button is checked and "0" otherwise. The request is skipped only
     * when the user is already male and male stays selected; a female user keeping female still
     * sends "0".
     */
    private void onGenderSelected(RadioButton genderRadio, DialogInterface dia, int which) {
        if (!user.isMan() || !genderRadio.isChecked()) {
            new SubmitUserInfoTask().execute(6, genderRadio.isChecked() ? "1" : "0", user.getUser_uid());
        }
    }

    private void showGenderEditor(View view) {
        final View editView = getLayoutInflater().inflate(R.layout.user_info_update_gender,
                (RadioGroup) findViewById(R.id.user_info_update_gender_radio_group));
        final RadioButton genderRadio = (RadioButton) editView.findViewById(R.id.user_info_update_gender_male);
        final RadioButton genderFemaleRadio = (RadioButton) editView.findViewById(R.id.user_info_update_gender_female);
        // A missing user preselects the female option.
        if (user != null && user.isMan()) {
            genderRadio.setChecked(true);
        } else {
            genderFemaleRadio.setChecked(true);
        }

        new AlertDialogBuilder(UserActivity.this)
                .setTitle(getStringById(R.string.user_info_update_gender_title))
                .setIcon(R.drawable.user_info_edit_icon_sex)
                .setView(editView).setPositiveButton(getStringById(R.string.general_save),
                        (dialog, which) -> onGenderSelected(genderRadio, dialog, which))
                .setNegativeButton(getStringById(R.string.general_cancel), null)
                .show();
    }

    /**
     * Validation runs inside the positive-button callback. Toggling mShowing decides whether the
     * dialog stays open, so a failed form keeps the user's input on screen.
     */
    private void onPasswordSaved(final EditText oldPswText, final EditText newPswText, final EditText repeatNewPswText, final DialogInterface dia, int which) {
        boolean validate = validatePasswordForm(oldPswText, newPswText, repeatNewPswText);
        if (validate) {
            String oldPswString = String.valueOf(oldPswText.getText());
            String newPswString = String.valueOf(newPswText.getText());
            // Argument order is type, old, new, user id, matching resetPassword(args[1], args[2],
            // args[3]) in doInBackground.
            new SubmitUserInfoTask().execute(1, oldPswString, newPswString, user.getUser_uid());
            // 校验通过，允许对话框关闭
            setDialogShowing(dia, true);
        } else {
            // 校验失败，保持对话框显示
            setDialogShowing(dia, false);
        }
    }

    /**
     * Restores mShowing to true, so an earlier failed validation does not stop Cancel from closing
     * the dialog.
     */
    private void onPasswordCancelled(DialogInterface dialog, int which) {
        // 恢复对话框可关闭状态
        setDialogShowing(dialog, true);
    }

    private void showPasswordEditor(View view) {
        final View editView = getLayoutInflater().inflate(R.layout.user_info_update_user_psw,
                (ViewGroup) findViewById(R.id.user_info_update_user_psw_LL));
        final EditText oldPswText = (EditText) editView.findViewById(R.id.user_info_update_user_psw_old_psw);
        final EditText newPswText = (EditText) editView.findViewById(R.id.user_info_update_user_psw_new_psw);
        final EditText repeatNewPswText = (EditText) editView.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);
        oldPswText.setText("");
        newPswText.setText("");
        repeatNewPswText.setText("");
        new AlertDialogBuilder(UserActivity.this)
                .setTitle(getStringById(R.string.user_info_update_psw_title))
                .setView(editView).setPositiveButton(getStringById(R.string.general_save),
                        (dialog, which) -> onPasswordSaved(oldPswText, newPswText, repeatNewPswText, dialog, which))
                .setNegativeButton(getStringById(R.string.general_cancel),
                        (dialog, which) -> onPasswordCancelled(dialog, which))
                .show();
    }

    /**
     * Request code 1 is matched in onActivityResult to update the photo counter. The "new" flag is
     * cleared even when there is no user.
     */
    private void onPhotosClicked(View view) {
        if (user != null){
            startActivityForResult(ActivityIntents.getPhotosViewIntent(UserActivity.this, user.getUser_uid(), true), 1);
        }
        // 新标识处理
        LoginInfoStore.setBoolean(UserActivity.this, "__my_profile_photo_new__", false);
        updateNewFlags();
    }

    /**
     * Request code 2 is matched in onActivityResult to update the voice counter.
     */
    private void onVoicesClicked(View view) {
        if (user != null){
            startActivityForResult(ActivityIntents.getPVoiceViewIntent(UserActivity.this, user.getUser_uid(), true), 2);
        }
        // 新标识处理
        LoginInfoStore.setBoolean(UserActivity.this, "__my_profile_voice_new__", false);
        updateNewFlags();
    }

    /**
     * Runs on a worker thread started by startLogoutTask. The finally block clears loggingOut even
     * if removing the address or opening the login page throws.
     */
    private void logoutAndClearSession() {
        try {
            (new WalletStore(this)).removeAddress(Constants.addressETH);
            AppUtils.openLoginPage(this);
        } finally {
            loggingOut = false;
        }
    }

    /**
     * Repeated confirm taps while a logout thread is running are ignored until that thread
     * finishes.
     */
    private void startLogoutTask(DialogInterface dialog, int which) {
        if (loggingOut) {
            return;
        }

        loggingOut = true;
        new Thread(this::logoutAndClearSession).start();
    }

    // 显示退出确认对话框
    private void showLogoutConfirm(View view) {
        new AlertDialogBuilder(UserActivity.this)
                .setTitle(getStringById(R.string.general_are_u_sure))
                .setMessage(getStringById(R.string.main_more_msg_tone_exit_to_login))
                .setPositiveButton(getStringById(R.string.general_ok),
                        (dialog, which) -> startLogoutTask(dialog, which))
                .setNegativeButton(getStringById(R.string.general_cancel), null)
                .show();
    }

    /**
     * A null intent from ActivityIntents means nothing opens.
     */
    private void openQrCode(View view){
        Intent intent = ActivityIntents.getAddUserQrIntent(getActivityContext());
        if(null != intent) {
            startActivity(intent);
        }
    }

    private void openAvatarMenu(View view){
        if(null != avatarMenuHelper) {
            avatarMenuHelper.show();
        }
    }

    private void onNicknameSaved(EditText nickNameView, DialogInterface dialog, int which) {
        // An empty nickname only shows a toast; the dialog has already been closed by its button.
        if (StringUtils.isEmpty(nickNameView.getText().toString())) {
            Toast.makeText(UserActivity.this,
                    R.string.user_info_update_nick_name_validate,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // 提交新的nick name到服务器
        if (!user.getNickname().equals(nickNameView.getText().toString().trim())) {
            new SubmitUserInfoTask()
                    .execute(5, nickNameView.getText().toString().trim(), user.getUser_uid());
        }
    }

    // 显示用户昵称的editor
    private void showNicknameEditor(View view) {
        final View editView = getLayoutInflater().inflate(R.layout.user_info_update_user_nickname,
                (ViewGroup) findViewById(R.id.user_info_update_user_nickname_LL));
        final EditText nickNameView = (EditText) editView
                .findViewById(R.id.user_info_update_user_nicknameView);
        // 显示当前昵称
        nickNameView.setText(user == null ? "" : user.getNickname());
        // 设置为可编辑状态
        WidgetUtils.setTextEditable(nickNameView, true);

        new AlertDialogBuilder(this)
                .setTitle(getStringById(R.string.user_info_update_nick_name_title)).setView(editView)
                .setPositiveButton(getStringById(R.string.general_save),
                        (dialog, which) -> onNicknameSaved(nickNameView, dialog, which))
                .setNegativeButton(getStringById(R.string.general_cancel), null)
                .show();
    }

    /**
     * Same rule as onCaptionSaved: the trimmed text is compared against the current status (null
     * as ""), and the untrimmed text is sent as type 2.
     */
    private void onWhatsUpSaved(EditText whatsUpView, DialogInterface dialog, int which) {
        // 提交新的签名到服务器
        if (!(user.getWhatsUp() == null ? "" : user.getWhatsUp()).equals(whatsUpView.getText().toString().trim())) {
            new SubmitUserInfoTask().execute(2, whatsUpView.getText().toString(), user.getUser_uid());
        }
    }

    /**
     * Each request uses a fresh instance. doInBackground stores the type and arguments in fields
     * that onPostExecute reads afterwards. Types: 0 profile (nickname and sex), 1 password, 2
     * status text, 3 description, 4 wallet address, 5 nickname, 6 sex, 7 avatar file name.
     */
    protected class SubmitUserInfoTask extends AsyncHttpTask {
        /* 请求类型：1表示提交的是password修改，否则为其它用户信息 */
        private int requestType = 0;
        /**
         * The whole varargs array; index 0 is the request type, so the first payload value is
         * index 1 and the user id is the last element.
         */
        private Object[] requestArgs = null;

        /**
         * 标准构造方法。
         */
        public SubmitUserInfoTask(){
            // Passes the activity and the "submitting" text to the base HTTP task.
            super(UserActivity.this, UserActivity.this.getStringById(R.string.general_submitting));
        }

        /**
         * Same steps as UserActivity.logoutAndClearSession, run on the thread started by the
         * type-4 success branch, with the shared loggingOut flag cleared in finally.
         */
        private void logout() {
            try {
                (new WalletStore(UserActivity.this)).removeAddress(Constants.addressETH);
                AppUtils.openLoginPage(UserActivity.this);
            } finally {
                UserActivity.this.loggingOut = false;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The request's return value is handled as a status string. "1" means success. For a password request,
            // "2" means the old password was wrong. Anything else, including null, counts as
            // failure.
            String rs = result instanceof DataFromServer ? (String) ((DataFromServer) result).getReturnValue() : (String) result;
            int tip;

            // The general success or error tip is chosen first; the branches below override it per
            // request type.
            boolean success = "1".equals(rs);

            if (success){
                tip = R.string.user_info_update_success;
            }
            else{
                tip = R.string.general_error;
            }

            // Password requests change no local data. Only the tip changes when the server reports
            // "2".
            if (requestType == 1) {
                if ("2".equals(rs)) {
                    tip = R.string.user_info_update_user_psw_old_psw_false;
                }
            }
            else if (requestType == 0) {
                if (!success) {
                    tip = R.string.user_info_update_failure;
                }
                else {
                    // 提交成功后更新本地数据model
                    user.setNickname((String) requestArgs[1]);
                    user.setUser_sex((String) requestArgs[2]);
                    refreshUserInfoView();
                }
            }
            else if (requestType == 5) {
                if (!success) {
                    tip = R.string.user_info_update_failure;
                }
                else {
                    // 提交成功后更新本地数据model
                    user.setNickname((String) requestArgs[1]);
                    refreshUserInfoView();
                }
            }
            else if (requestType == 6) {
                if (!success) {
                    tip = R.string.user_info_update_failure;
                }
                else {
                    // 提交成功后更新本地数据model
                    user.setUser_sex((String) requestArgs[1]);
                    refreshUserInfoView();
                }
            }
            else if (requestType == 7) {
                if (!success) {
                    tip = R.string.user_info_update_failure;
                }
                else {
                    // 提交成功后更新本地数据model
                    user.setUserAvatarFileName((String) requestArgs[1]);
                    refreshUserInfoView();
                }
            }
            // 修改WhatsUp直接处理成功的UI
            else if (requestType == 2) {
                // Types 2 and 3 keep the general error tip on failure, unlike types 0, 5, 6 and 7,
                // which switch to the update-failure text.
                if (success) {
                    // 提交成功后更新本地数据model
                    user.setWhatsUp((String) requestArgs[1]);
                    refreshUserInfoView();
                }
            }
            // 修改描述直接处理成功的UI
            else if (requestType == 3) {
                if (success) {
                    // 提交成功后更新本地数据model
                    user.setUserDesc((String) requestArgs[1]);
                    refreshUserInfoView();
                }
            }
            else if(requestType == 4){
                // On success the account is logged out on a worker thread. If a logout is already
                // running, the early return also skips the result toast.
                if (success) {
                    // 注销成功后退出登录
                    if (loggingOut) {
                        return;
                    }

                    loggingOut = true;
                    new Thread(this::logout).start();
                }
            }

            // Reached for every type except a type-4 success while a logout is already running.
            AppUtils.showResultToast(UserActivity.this, success, tip, 0);
        }

        @Override
        protected DataFromServer doInBackground(Object... args) {
            // Runs on the background thread. The fields set here are read later by onPostExecute
            // on the UI thread.
            requestArgs = args;

            // args[0] must be an Integer, because the cast unboxes it.
            requestType = (int) args[0];
            if (requestType == 1) {
                return HttpRestHelper.resetPassword((String)args[1], (String)args[2], (String)args[3]);
            }
            else if (requestType == 0){
                return HttpRestHelper.updateUserProfile((String)args[1], (String)args[2], (String)args[3]);
            }
            else if(requestType == 5){
                return HttpRestHelper.updateNickname((String)args[1], (String)args[2]);
            }
            else if(requestType == 6){
                return HttpRestHelper.updateUserSex((String)args[1], (String)args[2]);
            }
            else if (requestType == 7) {
                return HttpRestHelper.updateUserAvatar((String)args[1], (String)args[2]);
            }
            else if(requestType == 2){
                return HttpRestHelper.updateStatusMessage((String)args[1], (String)args[2]);
            }
            else if(requestType == 3){
                return HttpRestHelper.updateUserDesc((String)args[1], (String)args[2]);
            }
            else if(requestType == 4){
                return HttpRestHelper.updateWalletAddress((String) args[1], (String) args[2]);
            }
            else if (requestType == 0) {
                // 返回一个失败的结果
                DataFromServer data = new DataFromServer();
                data.setSuccess(false);
                return data;
            }

            // Any other type returns null, which onPostExecute treats as a failure because the
            // status is not "1".
            return null;
        }
    }

    /**
     * Writes to the preferences object opened in onInitData, where the same constant serves as
     * both file name and key. apply() stores the value asynchronously. The button argument is not
     * used.
     */
    private static void saveBiometricSetting(SharedPreferences sharedPreferences, CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // 保存开关状态
        editor.putBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, isChecked);
        editor.apply();
    }

    /**
     * Leaves the screen after the toast, so the clear-cache button text is never recalculated;
     * finish() then reports RESULT_OK.
     */
    private void showClearCacheDone() {
        ToastUtil.toastShortMessage(getString(R.string.clear_cache_tips));
        onBackPressed();
    }

    private void clearCache(View view) {
        // Deletion runs synchronously on the UI thread. Only the confirmation is delayed, by 300
        // ms.
        clearCacheFiles();

        new Handler(Looper.getMainLooper()).postDelayed(this::showClearCacheDone, 300L);
    }

    /**
     * Runs on the UI thread after fetchSelfInfo. It does nothing if the screen is closing. From
     * the server data, only a non-empty avatar file name is copied onto the core manager's self
     * user; all other fields are ignored.
     */
    private void onSelfInfoLoaded(UserEntity serverUser) {
        if (isFinishing()) {
            return;
        }
        UserEntity localUser = MyApplication.getApplication(this).getCoreManager().getSelfUser();
        if (localUser != null && serverUser != null && !TextUtils.isEmpty(serverUser.getUserAvatarFileName())) {
            localUser.setUserAvatarFileName(serverUser.getUserAvatarFileName());
            refreshAvatar();
        }
    }

    /**
     * Runs on a worker thread started only when user is non-null. A failed request or a parse
     * error leaves serverUser null, which onSelfInfoLoaded ignores.
     */
    private void fetchSelfInfo() {
        String userId = user.getUser_uid();
        // 请求服务器获取用户信息
        DataFromServer dataFromServer = HttpRestHelper.queryFriendInfo(false, null, userId);
        UserEntity serverUser = null;
        if (dataFromServer != null && dataFromServer.isSuccess() && dataFromServer.getReturnValue() != null) {
            try {
                serverUser = HttpRestHelper.parseUserEntity((String)dataFromServer.getReturnValue());
            } catch (Exception e) {
                Log.w(TAG, "解析本人用户信息失败", e);
            }
        }
        // Effectively-final copy so the lambda can capture it.
        UserEntity finalUser = serverUser;
        runOnUiThread(() -> onSelfInfoLoaded(finalUser));
    }

    private void copyChatId(View view) {
        String chatId = user.getUser_uid();
        // Copies the user id as a plain-text clip labelled "text", then confirms with a long
        // toast.
        ClipboardManager cmb = (ClipboardManager) getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cp = ClipData.newPlainText("text", chatId);
        cmb.setPrimaryClip(cp);
        ToastUtil.toastLongMessage(getString(R.string.abstract_chat_message_copy_sucess));
    }

    @Override
    protected void onAfterInit() {
        // Only the title-bar button is debounced, through isFastClick.
        titleBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止快速点击
                if (isFastClick()) {
                    return;
                }
                showPopupMenu();
            }
        });
        qrCodeButton.setOnClickListener((View v) -> openQrCode(v));
        avatarButton.setOnClickListener((View v) -> openAvatarMenu(v));
        nickNameButton.setOnClickListener((View v) -> showNicknameEditor(v));
        whatsUpButton.setOnClickListener((View v) ->showWhatsUpEditor(v));
        captionButton.setOnClickListener((View v) ->showCaptionEditor(v));
        sexButton.setOnClickListener((View v) -> showGenderEditor(v));
        passwordButton.setOnClickListener((View v) -> showPasswordEditor(v));
        photosButton.setOnClickListener((View v) -> onPhotosClicked(v));
        voicesButton.setOnClickListener((View v) -> onVoicesClicked(v));
        exitButton.setOnClickListener((View v) -> showLogoutConfirm(v));
        // The copy-ID block is not wired here; refreshUserInfoView sets its listener each time it
        // runs with a user.
        super.onAfterInit();
    }

    /**
     * Deletes the files under the same five directories that updateCacheSizeText measures. The two
     * path lists have to change together.
     */
    public void clearCacheFiles(){
        deleteDirectoryContents(getFilesDirPath()+"/image/download/");
        deleteDirectoryContents(getFilesDirPath()+"/file/download/");
        deleteDirectoryContents(getFilesDirPath()+"/video/download/");
        deleteDirectoryContents(getFilesDirPath()+"/record/download/");
        deleteDirectoryContents(getCacheDir().getAbsolutePath() + "/documents");
    }


    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // Set before setContentView and getTitleBar below.
        titleBarId = R.id.user_info_title_bar;

        setContentView(R.layout.user_info);

        // Adds the right-hand title-bar button that onAfterInit wires to showPopupMenu.
        titleBarButton = getTitleBar().addRightButton(R.drawable.morn_btn);

        avatarView = (CircleImageView) findViewById(R.id.main_more_settings_avatarView);
        chatIdCopyBlock = (LinearLayout) findViewById(R.id.chat_id_copy_block);
        nameView = (TextView) findViewById(R.id.user_info_name_text);
        emailView = (TextView) findViewById(R.id.user_info_email_text);
        sexView = (TextView) findViewById(R.id.user_info_sex_text);
        passwordButton = (Button)findViewById(R.id.user_info_update_psw_btn);
        passwordButton.setVisibility(View.GONE);
        whatsUpView = (TextView) findViewById(R.id.user_info_update_whatsup_text);
        captionView = (TextView) findViewById(R.id.user_info_update_othercaption_text);
        photosCountView = (TextView) findViewById(R.id.user_info_photos_count);
        voicesCountView = (TextView) findViewById(R.id.user_info_voices_count);
        nickNameButton = (Button)findViewById(R.id.user_info_nick_nameBtn);
        qrCodeButton = (Button) findViewById(R.id.user_info_other_qrcodeBtn);
        sexButton = (Button)findViewById(R.id.user_info_sexBtn);
        whatsUpButton = (Button) findViewById(R.id.user_info_what_s_up_btn);
        captionButton = (Button) findViewById(R.id.user_info_other_captionBtn);
        photosButton = (Button) findViewById(R.id.user_info_photosBtn);
        voicesButton = (Button) findViewById(R.id.user_info_profilevoicesBtn);
        exitButton = (Button)findViewById(R.id.user_info_exitSystemBtn);
        avatarButton = (Button)findViewById(R.id.user_info_avatar_btn);
        biometricSwitch = (CheckBox)findViewById(R.id.biometric_authentication_switch);
        final String sharedPreferencesKey = LaunchScreenActivity.BIOMETRIC_CHECK_KEY;
        // The biometric constant names both the preferences file and the key inside it. The switch
        // starts unchecked when nothing is stored.
        SharedPreferences sharedPreferences = getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
        boolean isChecked = sharedPreferences.getBoolean(sharedPreferencesKey, false);
        biometricSwitch.setChecked(isChecked);
        // Attached after setChecked, so loading the stored state does not write it straight back.
        biometricSwitch.setOnCheckedChangeListener((buttonView, checked) -> saveBiometricSetting(sharedPreferences, buttonView, checked));

        // Must be assigned before refreshUserInfoView and refreshAvatar below, which skip all user
        // fields when it is null.
        user = MyApplication.getApplication(this).getCoreManager().getSelfUser();

        clearCacheButton = (Button) findViewById(R.id.clear_cache_Btn);
        // clearCacheButton is looked up just before this call because updateCacheSizeText writes
        // its text.
        updateCacheSizeText();
        clearCacheButton.setOnClickListener((View v) -> clearCache(v));

        setTitle(R.string.user_info_title);
        // Base-class loading is off because requestData returns nothing. Content comes from the
        // self user, the background fetch and the submit tasks.
        setAutoLoad(false);

        updateNewFlags();

        refreshUserInfoView();

        avatarMenuHelper = new AvatarMenuHelper(this, findViewById(R.id.main_more_settings_avatarView));
        refreshAvatar();

        if (user != null) {
            // The fetch runs off the UI thread because it makes a blocking HTTP call.
            new Thread(this::fetchSelfInfo).start();
        }
    }

    @Override
    protected DataFromServer requestData(String... params) {
        // Unused for loading because auto-load is off in onInitData.
        return null;
    }

    @Override
    protected void onDataLoaded(Object data) {

    }

    // 刷新头像
    public void refreshAvatar() {
        // Builds a letter avatar from the nickname's first letter and the user id. With no avatar
        // file name, that bitmap is shown directly; otherwise it becomes the placeholder for
        // AvatarLoader, falling back to a bundled drawable when generation returns null. Does
        // nothing without a user or the view.
        if (user != null) {
            Bitmap bitmap = AvatarGenerator.generateAvatar(
                    AvatarGenerator.firstLetter(user.getNickname()), user.getUser_uid()
            );

            CircleImageView avatarView = (CircleImageView) findViewById(R.id.main_more_settings_avatarView);
            if (avatarView == null) {
                return;
            }

            String userAvatarFileName = user.getUserAvatarFileName();

            if (TextUtils.isEmpty(userAvatarFileName)) {
                avatarView.setImageBitmap(bitmap);
            } else {
                Drawable placeholder;
                if (bitmap != null) {
                    placeholder = new BitmapDrawable(getResources(), bitmap);
                }
                else {
                    placeholder = ContextCompat.getDrawable(this, R.drawable.default_avatar_yuan_60_3x);
                }
                AvatarLoader.loadS3Avatar(
                        this, user.getUser_uid(), userAvatarFileName, avatarView, 30, placeholder, false, false
                );
            }
        }
    }

    public void showPopupMenu() {
        // A new popup is built on each call and shown at the bottom centre over the title bar.
        popupMenu = new PopupMenuDialog(UserActivity.this, (View view) -> onPopupClicked(view));
        popupMenu.showAtLocation((View) UserActivity.this.findViewById(R.id.user_info_title_bar),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void finish() {
        // Every exit, including the one after clearing the cache, reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 1 and 2 come from onPhotosClicked and onVoicesClicked. A missing
        // "__current_count_" extra reads as 0, which hides the counter.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    int count = b.getInt("__current_count_");
                    if (requestCode == 1) {
                        photosCountView.setText(String.valueOf(count));
                        setPhotosCountView(count);
                    }
                    else if (requestCode == 2) {
                        voicesCountView.setText(String.valueOf(count));
                        setVoicesCountView(count);
                    }
                }
            }

            // Photo and voice results never reach avatarMenuHelper.
            return;
        }

        // Every other request code is treated as an avatar-menu result.
        avatarMenuHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void onPopupClicked(View view) {
        popupMenu.dismiss();
        // Only the cancellation button's id leads to the logout dialog; the popup's cancel button
        // uses the dismiss listener instead.
        if (view.getId() == R.id.details_popmenu_dialog_btn_cancellation) {
            showLogoutDialog();
        }
    }

    private void loadNewItemCounts() {
        // Anonymous subclass whose two callbacks push the server counts into the counter views. It
        // runs on every refreshUserInfoView, so each successful edit queries the counts again.
        new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, user.getUser_uid()) {
            @Override
            protected void onPVoiceCount(int voice_count) {
                setVoicesCountView(voice_count);
            }

            @Override
            protected void onPhotoCount(int photo_count) {
                setPhotosCountView(photo_count);
            }
        }.execute();

    }

    private void refreshUserInfoView(){
        // Fills the header (nickname, "ID: " plus user id, status) and the detail rows. An empty
        // status shows a placeholder in the header, and the detail rows use a trimmed emptiness
        // check to decide whether to show hint text.
        Log.e(TAG, "----> u=" + user);
        if(user != null){
            Log.e(TAG, "----> u is not null");
            ((TextView) findViewById(R.id.main_more_settings_currentUserInfoView)).setText(user.getNickname());
            ((TextView) findViewById(R.id.main_more_settings_kchatIdView)).setText("ID: "+user.getUser_uid());
            ((TextView) findViewById(R.id.main_more_settings_whatsUp)).setText(
                    TextUtils.isEmpty(user.getWhatsUp()) ? getString(R.string.contact_no_status) : user.getWhatsUp()
            );

            String firstLetter = AvatarGenerator.firstLetter(user.getNickname());
            Bitmap coloredBitmap = AvatarGenerator.generateAvatar(firstLetter, user.getUser_uid());

            // Same avatar rule as refreshAvatar, applied to the avatarView field found in
            // onInitData.
            String userAvatarFileName = user.getUserAvatarFileName();

            if (TextUtils.isEmpty(userAvatarFileName)) {
                avatarView.setImageBitmap(coloredBitmap);
            }
            else {
                Drawable placeholder = null;
                if (coloredBitmap != null) {
                    placeholder = new BitmapDrawable(getResources(), coloredBitmap);
                }
                else {
                    placeholder = ContextCompat.getDrawable(this, R.drawable.default_avatar_yuan_60_3x);
                }
                AvatarLoader.loadS3Avatar(
                        this, user.getUser_uid(), userAvatarFileName, avatarView, 30, placeholder, false, false
                );
            }

            // Set again on every refresh; the new listener replaces the old one.
            chatIdCopyBlock.setOnClickListener((View v) -> copyChatId(v));

            nameView.setText(user.getNickname());
            emailView.setText(user.getUser_mail());
            // Any value for which isMan() is false is shown as female.
            sexView.setText(getStringById(user.isMan() ? R.string.user_info_sex_male
                    : R.string.user_info_sex_female));
            whatsUpView.setText(!StringUtils.isEmptyWithTrim(user.getWhatsUp(), true) ?
                    user.getWhatsUp() : getStringById(R.string.user_info_what_s_up_enter_hint));
            captionView.setText(!StringUtils.isEmptyWithTrim(user.getUserDesc(), true) ?
                    user.getUserDesc() : getStringById(R.string.user_info_other_caption_hint));

            Log.e(TAG, "----> u.getUserAvatarFileName=" + user.getUserAvatarFileName()
                    + ", isNull?" + (user.getUserAvatarFileName() == null));

            if (StringUtils.isEmpty(user.getUserAvatarFileName())) {
                Log.e(TAG, "----> u.isMan?" + user.isMan());
            }

            loadNewItemCounts();
        }
    }

    private void updateNewFlags() {
        final View photosNewFlag = findViewById(R.id.user_info_photos_viewNewFlag);
        final View voicesNewFlag = findViewById(R.id.user_info_voices_viewNewFlag);

        // 新标识处理
        if (LoginInfoStore.getBoolean(UserActivity.this, "__my_profile_photo_new__", true)) {
            photosNewFlag.setVisibility(View.VISIBLE);
        } else {
            photosNewFlag.setVisibility(View.GONE);
        }

        if (LoginInfoStore.getBoolean(UserActivity.this, "__my_profile_voice_new__", true)) {
            voicesNewFlag.setVisibility(View.VISIBLE);
        } else {
            voicesNewFlag.setVisibility(View.GONE);
        }
    }

    private void setVoicesCountView(int voice_count) {
        // Zero or a negative count hides the counter instead of showing "0".
        if (voice_count > 0) {
            voicesCountView.setVisibility(View.VISIBLE);
            voicesCountView.setText(String.valueOf(voice_count));
        }
        else {
            voicesCountView.setVisibility(View.GONE);
        }
    }

    private void setPhotosCountView(int photo_count) {
        // Same rule as the voice counter: only positive counts are shown.
        if (photo_count > 0) {
            photosCountView.setVisibility(View.VISIBLE);
            photosCountView.setText(String.valueOf(photo_count));
        }
        else {
            photosCountView.setVisibility(View.GONE);
        }
    }

    public void updateCacheSizeText(){
        double imageCacheSize = getDirectorySizeGb(getFilesDirPath() + "/image/download/");
        double fileCacheSize = getDirectorySizeGb(getFilesDirPath() + "/file/download/");
        double videoCacheSize = getDirectorySizeGb(getFilesDirPath() + "/video/download/");
        double recordCacheSize = getDirectorySizeGb(getFilesDirPath() + "/record/download/");
        double documentCacheSize = getDirectorySizeGb(getCacheDir().getAbsolutePath() + "/documents");
        // Sums the five directories measured in decimal GB; these are the same paths
        // clearCacheFiles empties.
        double allCacheSize = imageCacheSize + fileCacheSize + videoCacheSize + recordCacheSize + documentCacheSize;
        NumberFormat f = new DecimalFormat ("#.##");
        String cacheSize = "";
        // Totals of 1 GB or more are shown in GB with up to two decimals (1.5 gives "1.5GB").
        // Smaller totals are multiplied by 1000 and shown in MB, so 0.0123456 GB gives "12.35MB"
        // and an empty cache gives "0MB".
        if (allCacheSize >= 1) {
            cacheSize = f.format(allCacheSize);
            clearCacheButton.setText(getString(R.string.clear_cache) +  " " + cacheSize + "GB");
        } else {
            double tempSize = 1000 * allCacheSize;
            cacheSize = f.format(tempSize);
            clearCacheButton.setText(getString(R.string.clear_cache) +  " " + cacheSize + "MB");
        }
    }

    /**
     * 标题栏右侧按钮弹出的底部菜单。
     */
    private class PopupMenuDialog extends BottomSheetPopup {
        /**
         * Found in initViews from the popup layout passed to the constructor.
         */
        private Button cancellationButton, cancelButton;
        @Override
        protected void initViews(View v){
            cancellationButton = (Button) v.findViewById(R.id.details_popmenu_dialog_btn_cancellation);

            cancelButton = (Button) v.findViewById(R.id.details_popmenu_dialog_btn_cancel);
            // The plain cancel button only closes the sheet.
            cancelButton.setOnClickListener(getDismissListener());

            cancellationButton.setOnClickListener(clickListener);
        }

        public PopupMenuDialog(Activity context, View.OnClickListener clickListener){
            // Passes the activity, the click listener, the popup layout and the id of its inner
            // layout to the base sheet.
            super(context, clickListener, R.layout.details_activity_popmenu_dialog, R.id.details_popmenu_dialog_pop_layout);
        }
    }
}
