/*
 * Shows the user's conversation rows and opens the chat behind a tapped row. onCreateView builds
 * the two header holders, the list and the view-model observers. Changes to alarms or badges
 * rebuild the rows from AlarmsProvider in reload, while friend-status changes only redraw the rows
 * already there. onResume binds the world chat row again, refreshes the net-fail row, rebuilds the
 * list and asks for unread counts. onResume and onInterceptTouch rely on the fields that
 * onCreateView sets. The static openers choose a friend, temp or group chat intent and pass it
 * through startLocated, which adds the locate extras.
 */
package com.selsatec.chat.logic.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.chat_root.model.DelConversationData;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.List;

import app.alarm.AlarmMessageDto;
import app.chat.delete.DeleteConversationDialog;
import app.chat.forward.MessageSender;
import app.chat.guest.GuestMessageSender;
import chat.ui2.BbsAlarmViewHolder;
import chat.ui2.NetFailViewHolder;

/**
 * The conversation list ("Chats" tab): one row per friend, guest and group chat and the friend
 * request row, from AlarmsProvider; the world chat row (BbsAlarmViewHolder) and the net-fail
 * row (NetFailViewHolder) above it. Tapping a row opens its chat and clears its unread count,
 * a long press offers to delete the conversation.
 */
public class AlarmsFragment extends Fragment {

    /** Extras the chat screens read to scroll to and highlight one message. */
    public static final String EXTRA_LOCATE_MESSAGE_FP = "locate_message_fp";
    /**
     * These values must stay equal to AbstractChattingActivity's constants of the same names,
     * which its initDataFromIntent reads from the intent.
     */
    public static final String EXTRA_LOCATE_MESSAGE_TIME = "locate_message_time";

    /**
     * The view model and both holders are null until onCreateView runs, which is why
     * onInterceptTouch checks netFailHolder.
     */
    private AlarmsViewModel viewModel;
    private BbsAlarmViewHolder bbsHolder;
    private NetFailViewHolder netFailHolder;
    /**
     * The adapter is created once with the fragment, so it keeps its last rows if the view is
     * rebuilt.
     */
    private final AlarmsAdapter adapter = new AlarmsAdapter();

    /** Opens the one-to-one chat with uid (a guest chat when uid isn't a friend), at the given message if any. */
    public static void startChatActivity(Context context, String uid, String nickname, String highlightFp, long dateMs) {
        // A null context or uid opens nothing and gives no error.
        if (context == null || uid == null) {
            return;
        }
        // The friends list decides the screen, not the caller. A uid that is not in it gets a temp
        // chat intent, which is the only intent that uses nickname.
        boolean friend = MyApplication.getInstance().getCoreManager().getFriendsListProvider().containsFriend(uid);
        Intent intent = friend ? ActivityIntents.getFriendChattingIntent(context, uid)
                : ActivityIntents.getTempChattingIntent(context, uid, nickname);
        startLocated(context, intent, highlightFp, dateMs);
    }

    /** Opens the group chat of gid (its cached entity when group is null), at the given message if any. */
    public static void startGroupChatHighlight(Context context, String gid, GroupEntity group, String highlightFp, long dateMs) {
        if (context == null || gid == null) {
            return;
        }
        // A world-chat gid gets a locally created group. Any other gid is looked up, and a failed
        // lookup leaves the name null (see below).
        if (group == null) {
            group = GroupEntity.isWorldChat(gid) ? com.selsatec.chat.cache.GroupCache.createWorldGroup()
                    : MyApplication.getInstance().getCoreManager().getGroupInfoProvider().findGroup(gid);
        }
        String gname = group == null ? null : group.getG_name();
        startLocated(context, ActivityIntents.getGroupChattingIntent(context, gid, gname), highlightFp, dateMs);
    }

    private static void startLocated(Context context, Intent intent, String highlightFp, long dateMs) {
        // Both extras are added only with a fingerprint, so dateMs is ignored without one.
        // openAlarm passes null and 0L and so opens the chat at its normal position.
        if (highlightFp != null) {
            intent.putExtra(EXTRA_LOCATE_MESSAGE_FP, highlightFp);
            intent.putExtra(EXTRA_LOCATE_MESSAGE_TIME, dateMs);
        }
        context.startActivity(intent);
    }

    /** Touches reach here before the activity's views take them; the net-fail row follows the connection. */
    public void onInterceptTouch(MotionEvent ev) {
        // Only ACTION_DOWN triggers a refresh, which gives one refresh per gesture instead of one
        // per move event.
        if (netFailHolder != null && ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            netFailHolder.refresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.main_alarms_fragment, container, false);
        bbsHolder = new BbsAlarmViewHolder(this, root);
        netFailHolder = new NetFailViewHolder(this, root);
        ListView listView = root.findViewById(R.id.main_alarms_listView);
        listView.setAdapter(adapter);
        // The clicked position indexes straight into the adapter's rows.
        listView.setOnItemClickListener((parent, view, position, id) -> openAlarm(adapter.getItem(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            AlarmMessageDto alarm = adapter.getItem(position);
            // Option id 1 deletes the conversation for both sides; any other id deletes it only on
            // this device.
            DeleteConversationDialog.showDeleteConversationDialog(getActivity(), alarm.getTitle(),
                    optionId -> deleteConversation(alarm, optionId == 1));
            // Returning true consumes the long press, so the item click does not also open the
            // chat.
            return true;
        });

        // The view model is scoped to this fragment, so it outlives view recreation.
        viewModel = new ViewModelProvider(this).get(AlarmsViewModel.class);
        // The observers use the view lifecycle owner, so they are removed with the view and are
        // not added twice when the view is created again.
        viewModel.getAlarmsLiveData().observe(getViewLifecycleOwner(), v -> reload());
        viewModel.getLatestAlarmLiveData().observe(getViewLifecycleOwner(), bbsHolder::bind);
        // Friend status only redraws the current rows; it does not rebuild them from the provider.
        viewModel.getFriendStatusLiveData().observe(getViewLifecycleOwner(), info -> adapter.notifyDataSetChanged());
        viewModel.getBadgeLiveData().observe(getViewLifecycleOwner(), v -> reload());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The world chat row gets the provider's stored world-group alarm on every resume, in
        // addition to the view model's latest-alarm updates.
        bbsHolder.refresh();
        bbsHolder.bind(getAlarmsProvider().findAlarmByType(AlarmsProvider.TYPE_GROUP, GroupEntity.DEFAULT_GROUP_ID_FOR_BBS));
        netFailHolder.refresh();
        // reload runs here as well as in the observers, so the list is current even if no live
        // data changed while the fragment was paused.
        reload();
        viewModel.requestUnreadCount();
    }

    private AlarmsProvider getAlarmsProvider() {
        return MyApplication.getInstance().getCoreManager().getAlarmsProvider();
    }

    /** Rows of the list: every alarm except the world chat, which has its own row above. */
    private void reload() {
        List<AlarmMessageDto> rows = new ArrayList<>();
        // The loop runs over a copy of the provider's items, so changes to that list during the
        // loop cannot affect it. Each item is cast to AlarmMessageDto.
        for (Object o : new ArrayList<Object>(getAlarmsProvider().getAlarms().getItems())) {
            AlarmMessageDto alarm = (AlarmMessageDto) o;
            // Only a group-type alarm with the world chat id is skipped. A non-group alarm that
            // happens to have that id stays in the list.
            if (!(alarm.getMessageType() == AlarmsProvider.TYPE_GROUP && GroupEntity.isWorldChat(alarm.getDataId()))) {
                rows.add(alarm);
            }
        }
        // The new list replaces the adapter's list as is; it is not copied.
        adapter.setRows(rows);
    }

    /** Deletes the chat's messages and row here; "for both" also tells the other user (type 95). */
    private void deleteConversation(AlarmMessageDto alarm, boolean forBoth) {
        int type = alarm.getMessageType();
        if (forBoth) {
            // The data carries the conversation id, its type, the current time and the constant 1.
            DelConversationData data = new DelConversationData(alarm.getDataId(), type, System.currentTimeMillis(), 1);
            // Only friend and guest chats send the remote delete. A group conversation deleted
            // "for both" is only cleared on this device.
            if (type == AlarmsProvider.TYPE_FRIEND) MessageSender.sendDelConversation(getActivity(), alarm.getDataId(), data, null);
            else if (type == AlarmsProvider.TYPE_GUEST) GuestMessageSender.sendDelConversation(getActivity(), alarm.getDataId(), alarm.getTitle(), data, null);
        }
        // A friend-request row has no chat messages to clear, so only its row is removed.
        if (type == AlarmsProvider.TYPE_FRIEND || type == AlarmsProvider.TYPE_GUEST || type == AlarmsProvider.TYPE_GROUP)
            AlarmsProvider.clearConversation(getActivity(), AlarmsProvider.chatTypeOfAlarm(type), alarm.getDataId());
        // The row is removed by dataId whatever its type.
        getAlarmsProvider().removeAlarm(alarm.getDataId());
    }

    private void openAlarm(AlarmMessageDto alarm) {
        // the friend and guest chats read the unread count (to send their read receipt) and clear it themselves
        if (alarm.getMessageType() != AlarmsProvider.TYPE_FRIEND && alarm.getMessageType() != AlarmsProvider.TYPE_GUEST)
            getAlarmsProvider().resetFlagNum(alarm.getMessageType(), alarm.getDataId());
        // The default branch covers friend, guest and any other type. startChatActivity then picks
        // a friend or temp chat from the friends list, not from the alarm type.
        switch (alarm.getMessageType()) {
            case AlarmsProvider.TYPE_FRIEND_REQUEST:
                startActivity(ActivityIntents.getFriendsReqListIntent(getActivity()));
                break;
            case AlarmsProvider.TYPE_GROUP:
                // The group is passed as null so startGroupChatHighlight looks it up, or creates
                // it for the world chat.
                startGroupChatHighlight(getActivity(), alarm.getDataId(), null, null, 0L);
                break;
            default:
                startChatActivity(getActivity(), alarm.getDataId(), alarm.getTitle(), null, 0L);
                break;
        }
    }

    /**
     * getItemId returns the position, so ids are not stable across reloads.
     */
    private class AlarmsAdapter extends BaseAdapter {
        private List<AlarmMessageDto> rows = new ArrayList<>();

        void setRows(List<AlarmMessageDto> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public AlarmMessageDto getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row has every field set again below, so no text or badge is left over
            // from its previous alarm.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.main_alarms_list_item, parent, false);
            AlarmMessageDto alarm = getItem(position);
            ((TextView) v.findViewById(R.id.main_alarms_item_titleView)).setText(alarm.getTitle());
            ((TextView) v.findViewById(R.id.main_alarms_item_msgView)).setText(alarm.getAlarmContent());
            ((TextView) v.findViewById(R.id.main_alarms_item_dateView)).setText(alarm.getDateText());
            TextView flag = v.findViewById(R.id.main_alarms_item_flagNumView);
            int unread = alarm.getUnreadCount();
            flag.setText(String.valueOf(unread));
            // The badge is hidden when the unread count is zero or negative.
            flag.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            ImageView head = v.findViewById(R.id.main_alarms_item_headIconView);
            // The avatar is looked up by the row's dataId, which is a user id or a group id
            // depending on the row.
            AvatarLoader.loadImageAvatarForFragment(AlarmsFragment.this, alarm.getDataId(), alarm.getAvatarFileName(),
                    head, 25, R.drawable.default_avatar_yuan_50_3x, true, false);
            return v;
        }
    }
}
