/*
 * Lets the user view and change one group's settings. Each setting follows the same path: a row,
 * dialog or switch calls a per-setting method, and owner-only settings pass checkOwner first.
 * submit then sends the request off the main thread and, on success, applies the change to the
 * mutable groupInfo, stores it through the groups provider and redraws with refresh. groupInfo is
 * the shared state, and onActivityResult replaces it when a member screen or the provider has a
 * newer copy. The avatar path first writes a JPEG to the cache directory and uploads it, then goes
 * through submit like the rest.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.ChatBroadcasts;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.chat.group2.GroupJoinHelper;

/**
 * Group settings: name, notice, my nickname in the group, members (view/remove, invite, transfer
 * owner), message mute, auto-clear time, public/private type, the group QR card, clearing the
 * local history and quitting. Owner-only items are refused for other members.
 */
public class GroupInfoActivity extends ActivityRoot {

    /**
     * Request code for the image picker. It differs from the codes 1, 2 and 3 that openMembers
     * uses, so onActivityResult can tell the two kinds of result apart.
     */
    private static final int REQUEST_AVATAR = 10;

    GroupEntity groupInfo;
    private TextView nameView, noticeView, nicknameView, membersView, autoClearView;
    private CompoundButton muteSwitch, privateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group is the first element of the parsed intent arguments. Without it the screen
        // closes before any view is set up, so later methods read groupInfo without a null check.
        groupInfo = (GroupEntity) ActivityIntents.parseGroupInfoArgs(getIntent()).get(0);
        if (groupInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.group_info_activity);
        nameView = findViewById(R.id.group_info_name);
        noticeView = findViewById(R.id.group_info_notice);
        nicknameView = findViewById(R.id.group_info_nickname);
        membersView = findViewById(R.id.group_info_members);
        autoClearView = findViewById(R.id.group_info_auto_clear);
        muteSwitch = findViewById(R.id.group_info_mute);
        privateSwitch = findViewById(R.id.group_info_private);
        findViewById(R.id.group_info_name_row).setOnClickListener(v -> editName());
        findViewById(R.id.group_info_notice_row).setOnClickListener(v -> editNotice());
        findViewById(R.id.group_info_nickname_row).setOnClickListener(v -> editNickname());
        // The number passed to openMembers picks the member screen's mode and also serves as its
        // request code. Transfer additionally needs owner status.
        findViewById(R.id.group_info_members_row).setOnClickListener(v -> openMembers(1));
        findViewById(R.id.group_info_invite).setOnClickListener(v -> openMembers(2));
        findViewById(R.id.group_info_transfer).setOnClickListener(v -> { if (checkOwner()) openMembers(3); });
        findViewById(R.id.group_info_auto_clear_row).setOnClickListener(v -> chooseAutoClear());
        findViewById(R.id.group_info_avatar).setOnClickListener(v -> {
            if (checkOwner()) startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_AVATAR);
        });
        findViewById(R.id.group_info_qrcode).setOnClickListener(v ->
                startActivity(ActivityIntents.getJoinGroupQrIntent(this, groupInfo.getG_id())));
        findViewById(R.id.group_info_clear_history).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.group_info_clear_history_confirm)
                .setPositiveButton(R.string.general_ok, (d, w) -> new GroupInfoObserver(this).update(null, null))
                .setNegativeButton(R.string.general_cancel, null).show());
        findViewById(R.id.group_info_quit).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.group_info_quit_confirm)
                .setPositiveButton(R.string.general_ok, (d, w) -> quit())
                .setNegativeButton(R.string.general_cancel, null).show());
        refresh();
    }

    /**
     * Copies groupInfo and the stored mute flag into the views. It runs after every submit success
     * or failure, so the screen reflects stored state rather than what the user last tapped.
     */
    private void refresh() {
        nameView.setText(groupInfo.getG_name());
        noticeView.setText(groupInfo.getG_notice());
        nicknameView.setText(GroupCache.getGroupMemberNickname(this, groupInfo.getG_id()));
        membersView.setText(groupInfo.getG_member_count());
        Integer days = groupInfo.getAutoClearMessageTime();
        // A missing auto-clear time and 36500 both show the "no" label, matching the 36500 entry
        // that chooseAutoClear pairs with that label. Any other value is shown as a number.
        autoClearView.setText(days == null || days == 36500 ? getString(R.string.auto_clear_history_no) : String.valueOf(days));
        // The listener is removed before setChecked and put back afterwards. Otherwise syncing the
        // switch from stored state would fire setMute and send a request. The private switch below
        // is handled the same way.
        muteSwitch.setOnCheckedChangeListener(null);
        muteSwitch.setChecked(LoginInfoStore.isMuted(this, groupInfo.getG_id()));
        muteSwitch.setOnCheckedChangeListener((b, checked) -> setMute(checked));
        privateSwitch.setOnCheckedChangeListener(null);
        privateSwitch.setChecked(groupInfo.isPrivateGroup());
        privateSwitch.setOnCheckedChangeListener((b, checked) -> setPrivate(checked));
    }

    private UserEntity me() {
        return MyApplication.getInstance().getCoreManager().getLocalUserInfo();
    }

    /**
     * Owner status comes from GroupCache, not from groupInfo. A non-owner gets a warning toast and
     * false.
     */
    private boolean checkOwner() {
        if (GroupCache.isGroupOwner(groupInfo.getG_id())) {
            return true;
        }
        WidgetUtils.showToast(this, getString(R.string.group_info_owner_only), WidgetUtils.ToastType.WARN);
        return false;
    }

    private void openMembers(int usedFor) {
        Intent intent = ActivityIntents.getGroupMemberIntent(this, usedFor, groupInfo.getG_id(),
                GroupCache.isGroupOwner(groupInfo.getG_id()), null);
        startActivityForResult(intent, usedFor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AVATAR) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) uploadAvatar(data.getData());
            return;
        }
        // Every result other than the avatar picker's lands here, whatever its result code. A
        // group sent back in the "__updatedGroupInfo__" extra wins, else the provider's cached
        // copy is used. If neither exists, the current groupInfo stays and nothing is redrawn.
        GroupEntity updated = data == null ? null : (GroupEntity) data.getSerializableExtra("__updatedGroupInfo__");
        GroupEntity cached = getCoreManager().getGroupsProvider().findGroup(groupInfo.getG_id());
        if (updated != null || cached != null) {
            groupInfo = updated != null ? updated : cached;
            refresh();
        }
    }

    /**
     * The request receives the local user's uid only when submit runs, so callers can build it as
     * a lambda without looking the user up themselves.
     */
    private interface Request {
        DataFromServer send(String uid);
    }

    /** Runs the request in the background; on success applies the change to the cached group. */
    private void submit(Request request, Runnable onSuccess) {
        // With no local user, nothing is sent and no message is shown.
        UserEntity me = me();
        if (me == null) {
            return;
        }
        new AsyncLoadTask(this) {
            @Override
            protected Object sendRequest(String... params) {
                return request.send(me.getUser_uid());
            }

            @Override
            protected void onResult(Object result) {
                onSuccess.run();
                getCoreManager().getGroupsProvider().updateGroup(groupInfo);
                refresh();
                WidgetUtils.showToast(GroupInfoActivity.this, getString(R.string.general_successfully), WidgetUtils.ToastType.OK);
            }

            @Override
            protected void onFailed(Object result) {
                // On failure groupInfo is unchanged, so refresh puts a switch the user just
                // toggled back to its stored position.
                super.onFailed(result);
                refresh();
            }
        }.execute();
    }

    /**
     * The dialog's field starts with the current value. onOk receives the trimmed text only when
     * OK is tapped; cancelling does nothing.
     */
    private void editText(CharSequence current, java.util.function.Consumer<String> onOk) {
        EditText input = new EditText(this);
        input.setId(R.id.group_info_edit_input);
        input.setText(current);
        new AlertDialog.Builder(this).setView(input)
                .setPositiveButton(R.string.general_ok, (d, w) -> onOk.accept(input.getText().toString().trim()))
                .setNegativeButton(R.string.general_cancel, null).show();
    }

    private void editName() {
        if (!checkOwner()) return;
        editText(groupInfo.getG_name(), name -> {
            // An empty name is ignored. The rename request also carries the user's current
            // in-group nickname. On success, the title in the alarms list is updated and a
            // broadcast tells open chat screens the new name.
            if (TextUtils.isEmpty(name)) return;
            submit(uid -> HttpRestHelper.updateGroupName(name, groupInfo.getG_id(), uid,
                    GroupCache.getGroupMemberNickname(this, groupInfo.getG_id())), () -> {
                groupInfo.setG_name(name);
                getCoreManager().getAlarmsProvider().updateGroupTitle(AlarmsProvider.TYPE_GROUP, groupInfo.getG_id(), name, true);
                ChatBroadcasts.notifyGroupNameChanged(this, groupInfo.getG_id(), name);
            });
        });
    }

    private void editNotice() {
        if (!checkOwner()) return;
        // Unlike the name and the nickname, an empty notice is sent, so a notice can be cleared.
        editText(groupInfo.getG_notice(), notice -> submit(uid -> HttpRestHelper.updateGroupNotice(notice, uid, groupInfo.getG_id()),
                () -> groupInfo.setG_notice(notice)));
    }

    private void editNickname() {
        editText(nicknameView.getText(), nick -> {
            if (TextUtils.isEmpty(nick)) return;
            submit(uid -> HttpRestHelper.updateGroupNickname(nick, groupInfo.getG_id(), uid), () -> groupInfo.setNickname_ingroup(nick));
        });
    }

    /**
     * Any member may mute, because there is no owner check. The local mute flag is written only
     * after the server accepts, so on failure refresh rereads the old flag and the switch flips
     * back.
     */
    private void setMute(boolean mute) {
        submit(uid -> HttpRestHelper.setGroupMute(mute ? 1 : 0, groupInfo.getG_id(), uid),
                () -> LoginInfoStore.setMuted(this, mute, groupInfo.getG_id()));
    }

    private void setPrivate(boolean isPrivate) {
        // For a non-owner, refresh undoes the toggle, because it rereads groupInfo while the
        // listener is detached.
        if (!checkOwner()) {
            refresh();
            return;
        }
        // The type is sent as the string "1" when the switch is on and "0" when it is off. On
        // success it is stored the same way in groupInfo and in the provider.
        String type = isPrivate ? "1" : "0";
        submit(uid -> HttpRestHelper.updateGroupType(groupInfo.getG_id(), uid, type), () -> {
            groupInfo.setG_type(type);
            getCoreManager().getGroupsProvider().updateGroupType(this, groupInfo.getG_id(), type);
        });
    }

    private void chooseAutoClear() {
        if (!checkOwner()) return;
        // days and labels are parallel arrays, and the tapped index which selects from both. For
        // example, the third label sends 30, and the last sends 36500, which refresh shows with
        // the "no" label.
        final int[] days = {1, 7, 30, 36500};
        String[] labels = {getString(R.string.auto_clear_history_one_day), getString(R.string.auto_clear_history_one_week),
                getString(R.string.auto_clear_history_one_month), getString(R.string.auto_clear_history_no)};
        new AlertDialog.Builder(this).setItems(labels, (d, which) ->
                submit(uid -> HttpRestHelper.setGroupAutoClear(groupInfo.getG_id(), uid, days[which]),
                        () -> groupInfo.setAutoClearMessageTime(days[which]))).show();
    }

    /** The picked image goes to S3 (Avatar/Group/) as a JPEG, then the group's avatar file name to the server. */
    private void uploadAvatar(android.net.Uri uri) {
        android.graphics.Bitmap bitmap;
        // One name serves the cached file, the upload and the server update, so all three refer to
        // the same image. For example, group g1 at millisecond 1234 gives "g1_1234.jpg".
        String fileName = groupInfo.getG_id() + "_" + System.currentTimeMillis() + ".jpg";
        java.io.File file = new java.io.File(getCacheDir(), fileName);
        // Both streams close when the block ends. Input that does not decode as an image becomes
        // an exception, so a single error toast covers unreadable input and write failures, and
        // nothing is uploaded.
        try (java.io.InputStream in = getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            bitmap = android.graphics.BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new java.io.IOException("not an image");
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            WidgetUtils.showToast(this, getString(R.string.general_error), WidgetUtils.ToastType.ERROR);
            return;
        }
        UserEntity me = me();
        // The upload receives the file path, the file name, the session token, the uid (null with
        // no local user) and the decoded bitmap. The server is updated through submit only after a
        // successful upload.
        new app.avatar.AvatarUtils.GroupAvatarUploadTask(this) {
            @Override
            protected void onUploadSucceeded(android.graphics.Bitmap uploaded) {
                submit(uid -> HttpRestHelper.updateGroupAvatar(groupInfo.getG_id(), uid, fileName), () -> {
                    groupInfo.setGroupAvatarFileName(fileName);
                    getCoreManager().getGroupsProvider().markGroupImageUpdated(groupInfo);
                });
            }

            @Override
            protected void onUploadFailed() {
                WidgetUtils.showToast(GroupInfoActivity.this, getString(R.string.general_error), WidgetUtils.ToastType.ERROR);
            }
        }.execute(file.getAbsolutePath(), fileName, app.session.ImSessionManager.getCurrentUserToken(), me != null ? me.getUser_uid() : null, bitmap);
    }

    /**
     * Unlike submit, quitting goes ahead with no local user, passing null to quitGroup. Only a
     * result of Boolean.TRUE removes the group and its alarm locally and closes the screen with
     * result 2001. Any other result, null included, shows an error and leaves the screen open.
     */
    private void quit() {
        UserEntity me = me();
        new AsyncLoadTask(this) {
            @Override
            protected Object sendRequest(String... params) {
                return GroupJoinHelper.quitGroup(GroupInfoActivity.this, groupInfo.getG_id(), me);
            }

            @Override
            protected void onResult(Object result) {
                if (Boolean.TRUE.equals(result)) {
                    getCoreManager().getGroupsProvider().removeGroup(groupInfo.getG_id());
                    getCoreManager().getAlarmsProvider().removeGroupAlarm(groupInfo.getG_id());
                    setResult(2001);
                    finish();
                } else {
                    WidgetUtils.showToast(GroupInfoActivity.this, getString(R.string.general_error), WidgetUtils.ToastType.ERROR);
                }
            }
        }.execute();
    }
}
