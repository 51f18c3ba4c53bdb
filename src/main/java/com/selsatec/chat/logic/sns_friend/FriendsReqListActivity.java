/*
 * Lists friend requests and hands each one to FriendReqProcessActivity. requestData fetches the
 * requests as a string through OfflineFriendRequestTask. onDataLoaded parses them into
 * FriendRequestItems, marking each unread when it is newer than the stored read time. It then
 * moves the read time, alarm entry and badge to match the newest request. Tapping a row starts the
 * process screen with request code 1. onActivityResult removes every row for the handled uid,
 * lowering the badges for each, and after an accepted request it opens the chat after a delay and
 * closes this list. The adapter shows an empty layout in place of the list whenever it has no
 * rows.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.BaseListAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.util.LtrTextUtils;

import app.chat.friend.OfflineFriendRequestTask;

import model.FriendRequestItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import app.util.StringUtils;

/**
 * “好友请求”列表的Activity.
 *
 */
public class FriendsReqListActivity extends DataLoadableActivity {

    private LinearLayout emptyLayout = null;
    private ListView listView;
    private FriendRequestAdapter adapter;


    /**
     * Adapter over FriendRequestItem rows that also switches between the list and the empty layout
     * whenever its data changes.
     */
    private class FriendRequestAdapter extends BaseListAdapter {

        public FriendRequestAdapter(Activity activityContext) {
            super(activityContext, R.layout.sns_friends_req_list_item);
        }

        /**
         * Goes through notifyDataSetChanged so that removing the last row shows the empty layout.
         */
        public void removeItem(int position) {
            this.listData.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View rowContentView, ViewGroup parent) {
            // Rows are reused, so each view of a reused row is reset below; otherwise the
            // visibility and images from its previous item would remain.
            boolean needFillView = rowContentView == null;

            FriendRequestItem item = (FriendRequestItem) this.listData.get(position);

            if (needFillView)
                rowContentView = this.inflater.inflate(this.layoutId, null);

            TextView titleTV = (TextView) rowContentView.findViewById(R.id.main_verification_reminders_list_item_titleView);
            TextView contentTV = (TextView) rowContentView.findViewById(R.id.main_verification_reminders_list_item_msgView);
            TextView timeTV = (TextView) rowContentView.findViewById(R.id.main_verification_reminders_list_item_dateView);
            CircleImageView iconImageView = (CircleImageView) rowContentView.findViewById(R.id.main_verification_reminders_list_item_iconView);
            ImageView arrowIco = (ImageView) rowContentView.findViewById(R.id.multi_chatting_list_view_arrowIco);
            Button agreeBtn = (Button) rowContentView.findViewById(R.id.multi_chatting_list_view_agreeBtn);
            titleTV.setText(item.getUser().getNickname());
            contentTV.setText(item.getContent());
            LtrTextUtils.forceLtrTextViewIfArabic(contentTV, this.context);//修复RTL和LTR错乱问题
            timeTV.setText(item.getTimeText());

            // 新的请求显示同意按钮
            if (item.isUnread()) {
                agreeBtn.setVisibility(View.VISIBLE);
                arrowIco.setVisibility(View.GONE);
                timeTV.setVisibility(View.GONE);
            } else {
                agreeBtn.setVisibility(View.GONE);
                arrowIco.setVisibility(View.VISIBLE);
                timeTV.setVisibility(View.VISIBLE);
            }
            // Clearing Glide cancels any load still aimed at this reused view so it cannot
            // overwrite the new row's avatar. The default drawable covers the row until the new
            // avatar is set.
            Glide.with(context).clear(iconImageView);
            iconImageView.setImageResource(R.drawable.default_avatar_yuan_50_3x);

            String faceFileName = null;
            String friendUid = null;
            if (item.getUser() != null) {
                faceFileName = item.getUser().getUserAvatarFileName();
                friendUid = item.getUser().getUser_uid();
            }
            if (TextUtils.isEmpty(faceFileName)) {
                // The placeholder uses the first letter of the remark, or of the nickname when no
                // remark is set, together with the uid.
                Bitmap defaultBitmap = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(TextUtils.isEmpty(item.getUser().getFriendRemark()) ? item.getUser().getNickname() : item.getUser().getFriendRemark()), friendUid);
                iconImageView.setImageBitmap(defaultBitmap);
            } else if (!StringUtils.isEmpty(faceFileName)) {
                AvatarLoader.loadCircleAvatar(this.context,friendUid , faceFileName, iconImageView, 25,
                        R.drawable.default_avatar_yuan_50_3x,false,false);
            }
            return rowContentView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Runs on every data change, including setListData and removeItem.
            if (this.getCount() <= 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Walks from the end so that removing a row does not shift rows not yet checked. Each removed
     * row lowers both the alarm unread count and the request badge by one, and the request time is
     * fetched again afterwards. Example: rows A, B, A with uid A remove index 2 and then index 0,
     * lowering each count by two.
     */
    private void removeRequestByUid(String uid) {
        for (int i = this.adapter.getCount() - 1; i >= 0; --i) {
            FriendRequestItem item = (FriendRequestItem) this.adapter.getItem(i);
            if (item.getUser() != null && item.getUser().getUser_uid().equals(uid)) {
                this.adapter.removeItem(i);
                MyApplication.getApplication(this).getIMClientManager().getAlarmsProvider().addUnreadBadge(AlarmsProvider.TYPE_FRIEND_REQUEST, null, -1);
                MyApplication.getInstance().getIMClientManager().getFriendReqBadgeProvider().addToCounter(-1, true);
            }
        }
        MyApplication.getApplication(this).getIMClientManager().getAlarmsProvider().fetchFriendRequestTime(this);
    }

    private void onRequestItemClick(
            final AdapterView parent
            , final View view
            , final int position
            , final long id) {
        FriendRequestItem item = (FriendRequestItem) this.adapter.getItem(position);

        if (item.getUser() != null) {
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(ActivityIntents.getFriendReqProcessIntent(FriendsReqListActivity.this, item.getUser()),1);
        } else {
            // A request without user data cannot be opened, so a non-cancelable notice is shown.
            new AlertDialogs.AlertDialogBuilder(FriendsReqListActivity.this)
                    .withCancelable(false)
                    .withTitle(getResString(R.string.general_prompt))
                    .withMessage(getResString(R.string.verification_reminders_goto_friendinfo_invalid_data))
                    .withOkButton(getResString(R.string.general_got_it), null)
                    .showDialog();
        }
    }

    /**
     * Opens the chat only if the uid is already in the friend list, but closes this list in both
     * cases.
     */
    private void openChatAndFinish(String userUid, String nickname) {
        if (MyApplication.getInstance().getIMClientManager().getFriendsListProvider().findFriend(userUid) != null) {
            AlarmsFragment.startChatActivity(this, userUid, nickname, null, 0L);
        }
        finish();
    }

    @Override
    protected void onAfterInit() {
        // 处理点击消息列表项的逻辑
        this.listView.setOnItemClickListener((parent, view, position, id) -> {
            this.onRequestItemClick(parent, view, position, id);
        });

    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        this.titleBarId = R.id.main_verification_reminders_list_titleBar;

        this.setContentView(R.layout.sns_friends_req_list_activity);
        this.emptyLayout = (LinearLayout) this.findViewById(R.id.main_verification_reminders_list_noAlarmsLL);
        this.listView = (ListView) this.findViewById(R.id.main_verification_reminders_list_listView);
        this.adapter = new FriendRequestAdapter(this);
        this.listView.setAdapter(this.adapter);

        this.setTitle(R.string.verification_reminders_title);
    }

    @Override
    protected DataFromServer requestData(String... params) {
        return OfflineFriendRequestTask.fetchOfflineRequests(this);
    }

    @Override
    protected void onDataLoaded(Object dateToView) {
        // A null result leaves the current rows untouched.
        if (dateToView != null) {
            ArrayList<UserEntity> requests = HttpRestHelper.parseUserList((String) dateToView);
            ArrayList<FriendRequestItem> list = new ArrayList<>();

            if(requests.size() > 0) {
                // Example: a stored read time of 1000 marks a request with time 1500 as unread and
                // one with time 900 as read.
                long lastReadTime = LoginInfoStore.getFriendReqReadTime(MyApplication.getInstance());
                for (UserEntity ue : requests) {
                    long requestTime = StringUtils.parseLong(ue.getEx10());
                    String note = ue.getEx1();
                    // Blank notes are replaced by the default reminder text.
                    if (StringUtils.isBlank(note, true)) {
                        note = getResString(R.string.verification_reminders_list_item_content);
                    }

                    FriendRequestItem item = new FriendRequestItem(note, requestTime, requestTime > lastReadTime, ue);
                    list.add(item);
                }
                // The first entry is taken as the newest. It becomes the alarm entry, the badge
                // drops to 0, and its time becomes the new read time, so these requests show as
                // read on the next load.
                UserEntity latest = requests.get(0);
                long latestTime = StringUtils.parseLong(latest.getEx10());
                MyApplication.getApplication(this).getIMClientManager().getAlarmsProvider().addFriendRequestAlarm(latest.getUser_uid(), latest.getNickname(), latestTime, 0, true, false);
                MyApplication.getApplication(this).getIMClientManager().getFriendReqBadgeProvider().setCount(0, true);
                LoginInfoStore.saveFriendReqReadTime(this, latestTime);
            }else{
                // With no requests, the alarm's unread mark is cleared and the badge is reset.
                MyApplication.getApplication(this).getIMClientManager().getAlarmsProvider().clearFriendRequestUnread();
                MyApplication.getApplication(this).getIMClientManager().getFriendReqBadgeProvider().reset(true);
            }
            this.adapter.setListData(list);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from the process screen started in onRequestItemClick that were
        // finished with RESULT_OK through setProcessResult.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String friendUid = data.getStringExtra("__friendInfoForInit__");
            String nickname = data.getStringExtra("fromNickname");
            boolean bAgress = data.getBooleanExtra("isAgress", false);
            // 如果是同意好友请求，则跳转到聊天界面
            if (bAgress) {
                // The row is removed right away below, while the chat opens 1500 ms later.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(() -> openChatAndFinish(friendUid, nickname), 1500);
            }
            removeRequestByUid(friendUid);

        }
    }
}
