/*
 * Shows which group members have read a given message and which have not, in two tabs over one
 * list. Callers build the launch intent with createIntent, and initDataFromIntent reads back the
 * group id and message date. After init, onAfterInit wires the tab clicks and starts
 * loadReadReceipts. That method runs GroupMemberUtils.splitMembersByReadState in the background,
 * stores the two member lists, writes the counts into the tab titles and opens the read tab.
 * switchTab recolors both tabs and hands the chosen list to the adapter.
 */
package com.selsatec.chat.logic.chat_group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.R;

import app.chat.group.GroupMemberItem;
import app.chat.group.GroupMemberUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageReadDetailActivity extends ActivityRoot {

    /**
     * Keys shared by createIntent and initDataFromIntent; both sides must use the same strings.
     */
    private static final String EXTRA_GROUP_ID = "extra_group_id";
    private static final String EXTRA_MESSAGE_DATE = "extra_message_date";
    private static final String EXTRA_MESSAGE_FINGERPRINT = "extra_message_fingerprint";

    private TextView readTab;
    private TextView unreadTab;
    private RecyclerView memberList;

    private GroupMessageReadDetailAdapter adapter;

    private String groupId;
    private long messageDate;
    /**
     * Both lists stay null until the load finishes. A tab tap before then submits null, which the
     * adapter shows as an empty list.
     */
    private List<GroupMemberItem> readMembers;
    private List<GroupMemberItem> unreadMembers;

    public static Intent createIntent(Context context,
                                      String groupId,
                                      long messageDate,
                                      String messageFingerPrint) {
        Intent intent = new Intent(context, GroupMessageReadDetailActivity.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_MESSAGE_DATE, messageDate);
        intent.putExtra(EXTRA_MESSAGE_FINGERPRINT, messageFingerPrint);
        return intent;
    }

    @Override
    protected void initDataFromIntent() {
        Intent intent = getIntent();
        groupId = intent.getStringExtra(EXTRA_GROUP_ID);
        // A missing date defaults to 0, which loadReadReceipts rejects.
        messageDate = intent.getLongExtra(EXTRA_MESSAGE_DATE, 0L);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.group_message_read_detail_title_bar;
        setContentView(R.layout.group_message_read_detail_activity);
        setTitle(R.string.group_message_read_detail_title);
        CustomeTitleBar bar = getTitleBar();
        if (bar != null) {
            bar.setBottomShadowLineVisible(true);
        }

        readTab = findViewById(R.id.group_message_read_detail_tab_read);
        unreadTab = findViewById(R.id.group_message_read_detail_tab_unread);
        memberList = findViewById(R.id.group_message_read_detail_list);

        adapter = new GroupMessageReadDetailAdapter();
        memberList.setLayoutManager(new LinearLayoutManager(this));
        memberList.setAdapter(adapter);
    }

    @Override
    protected void onAfterInit() {
        readTab.setOnClickListener(this::onReadTabClick);
        unreadTab.setOnClickListener(this::onUnreadTabClick);
        // Tab listeners are attached before loading starts, so tapping a tab before results arrive
        // only shows an empty list.
        loadReadReceipts();
    }

    private void onReadTabClick(View v) {
        switchTab(true);
    }

    private void onUnreadTabClick(View v) {
        switchTab(false);
    }

    private void loadReadReceipts() {
        // Needs a non-empty group id and a positive message date. Otherwise the page closes
        // without loading.
        if (TextUtils.isEmpty(groupId) || messageDate <= 0L) {
            finish();
            return;
        }
        new AsyncHttpTask(this, true) {
            @Override
            protected Object doInBackground(Object... params) {
                return GroupMemberUtils.splitMembersByReadState(GroupMessageReadDetailActivity.this,
                        groupId, messageDate);
            }

            @Override
            protected void onPostExecute(Object result) {
                GroupMemberUtils.MemberPartition partition;
                // Any other result, such as null, becomes two empty lists, so the tabs read 0 and
                // the list is empty.
                if (result instanceof GroupMemberUtils.MemberPartition) {
                    partition = (GroupMemberUtils.MemberPartition) result;
                } else {
                    partition = new GroupMemberUtils.MemberPartition(new ArrayList<>(), new ArrayList<>());
                }
                readMembers = partition.first;
                unreadMembers = partition.second;
                updateTabTitles();
                // The read tab is the one shown once results arrive.
                switchTab(true);
            }
        }.execute();
    }

    private void switchTab(boolean read) {
        // The selected tab gets the light blue text color and the other gets the hint color.
        readTab.setTextColor(ContextCompat.getColor(this, read
                ? R.color.common_list_light_blue_for_text
                : R.color.common_list_hint_text));
        unreadTab.setTextColor(ContextCompat.getColor(this, read
                ? R.color.common_list_hint_text
                : R.color.common_list_light_blue_for_text));
        adapter.submitList(read ? readMembers : unreadMembers);
    }

    private void updateTabTitles() {
        // Null-safe counts. For example, 3 read and 5 unread fill the two format strings with 3
        // and 5.
        int readCount = readMembers != null ? readMembers.size() : 0;
        int unreadCount = unreadMembers != null ? unreadMembers.size() : 0;
        readTab.setText(getString(R.string.group_message_read_detail_tab_read_format, readCount));
        unreadTab.setText(getString(R.string.group_message_read_detail_tab_unread_format, unreadCount));
    }
}
