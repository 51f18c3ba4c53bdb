/*
 * Lets the user choose whether push notifications show message details, and saves the choice to
 * the server. onInitData reads the stored mode from the local user, checks the matching radio
 * button, and attaches a listener that calls savePushContent only when the choice differs from
 * pushContentMode. SetPushContentTask sends the request. On success it updates the local user and
 * pushContentMode; otherwise it shows an error and puts the radio selection back to
 * pushContentMode. pushContentMode therefore holds the last value the server accepted.
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.util.LtrTextUtils;

/*
 * 通知设置
 */
public class NotificationSettingsActivity extends ActivityRoot {

    private UserEntity user;
    /**
     * Stays 1 when no local user is found. After loading, only a successful server response
     * changes it.
     */
    private int pushContentMode = 1; // 1=显示消息详情, 0=隐藏消息详情

    private RadioGroup pushContentGroup;
    private RadioButton simpleRadio;  // 隐藏消息详情
    private RadioButton detailedRadio; // 显示消息详情
    private TextView pushDescTextView;
    private TextView pushTitleTextView;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.notification_settings_title_bar;
        setContentView(R.layout.notification_settings_activity_layout);
        setTitle(R.string.notification_settings);

        user = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        if (user != null) {
            // Any stored value other than 0 checks the detailed option below.
            pushContentMode = user.getOriginalePushMessage();
        }

        pushContentGroup = findViewById(R.id.radio_group_push_content);
        simpleRadio = findViewById(R.id.radio_simple);
        detailedRadio = findViewById(R.id.radio_detailed);
        pushDescTextView = findViewById(R.id.tv_push_content_desc);
        pushTitleTextView = findViewById(R.id.tv_push_content_title);

        // Arabic LTR support
        if (LtrTextUtils.isArabicLocale(this)) {
            pushContentGroup.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
            pushContentGroup.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
            LtrTextUtils.forceLtrTextViewIfArabic(pushTitleTextView, this);
            LtrTextUtils.forceLtrTextViewIfArabic(detailedRadio, this);
            LtrTextUtils.forceLtrTextViewIfArabic(simpleRadio, this);
            LtrTextUtils.forceLtrTextViewIfArabic(pushDescTextView, this);
        }

        // 根据当前配置设置选中状态
        if (pushContentMode == 0) {
            simpleRadio.setChecked(true);
        } else {
            detailedRadio.setChecked(true);
        }

        pushContentGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps radio_simple to 0 and any other checked id to 1. Choosing the current mode
            // again sends nothing.
            int newMode = (checkedId == R.id.radio_simple) ? 0 : 1;
            if (newMode != pushContentMode) {
                savePushContent(newMode);
            }
        });
    }

    private void savePushContent(int newMode) {
        // Without a user or a user id, no request is sent. The error toast appears but the radio
        // keeps the new choice, because revertSelection is not called on this path.
        if (user == null || TextUtils.isEmpty(user.getUser_uid())) {
            WidgetUtils.showToast(this, getString(R.string.operation_failed), WidgetUtils.ToastType.ERROR);
            return;
        }
        SetPushContentTask task = new SetPushContentTask();
        task.runTask(newMode, user.getUser_uid());
    }

    private class SetPushContentTask extends AsyncHttpTask {

        /**
         * Set from the first request parameter and read in onResponse to update the user and
         * pushContentMode.
         */
        private int selectedMode = 0;

        public SetPushContentTask() {
            super(NotificationSettingsActivity.this, NotificationSettingsActivity.this.getString(R.string.general_submitting));
        }

        @Override
        protected DataFromServer request(Object... params) {
            // Parameters arrive in the order runTask received them: the mode as an Integer, then
            // the user id as a String.
            selectedMode = (Integer) params[0];
            String userId = (String) params[1];
            return HttpRestHelper.markOriginalPush(selectedMode, userId);
        }

        @Override
        protected void onResponse(Object result) {
            // Only a result whose string form is "1" counts as success. Anything else, including
            // null, is treated as a failure and the selection is reverted.
            if (result != null && result.toString().equals("1")) {
                user.setOriginalePushMessage(selectedMode);
                pushContentMode = selectedMode;
                WidgetUtils.showToast(NotificationSettingsActivity.this, getString(R.string.operation_success), WidgetUtils.ToastType.OK);
            } else {
                WidgetUtils.showToast(NotificationSettingsActivity.this, getString(R.string.operation_failed), WidgetUtils.ToastType.ERROR);
                revertSelection();
            }
        }

        @Override
        protected void onFailure(Object result) {
            WidgetUtils.showToast(NotificationSettingsActivity.this, getString(R.string.operation_failed), WidgetUtils.ToastType.ERROR);
            revertSelection();
        }

        private void revertSelection() {
            // The listener is removed while the radio is reset, so the programmatic setChecked
            // does not start another save. The same listener logic is then attached again.
            pushContentGroup.setOnCheckedChangeListener(null);
            if (pushContentMode == 0) {
                simpleRadio.setChecked(true);
            } else {
                detailedRadio.setChecked(true);
            }
            pushContentGroup.setOnCheckedChangeListener((group, checkedId) -> {
                int newMode = (checkedId == R.id.radio_simple) ? 0 : 1;
                if (newMode != pushContentMode) {
                    savePushContent(newMode);
                }
            });
        }
    }
}
