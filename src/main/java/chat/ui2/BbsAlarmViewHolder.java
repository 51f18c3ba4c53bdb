/*
 * Drives the fixed bulletin-board row in an alarm list. It looks up the row's views once and, when
 * the row is tapped, opens the group chat for the world group. bind fills the message panel with
 * date, badge count, emoji-rendered text and avatar; for a null message it hides that panel and
 * shows the hint panel instead. refresh only updates the silence icon, so it is separate from
 * bind.
 */
package chat.ui2;

import app.alarm.AlarmMessageDto;

import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.face.FaceSpanUtils;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import app.util.StringUtils;

public class BbsAlarmViewHolder {
    private Fragment fragment;
    private View root;

    private ViewGroup layout = null;
    private ViewGroup messageLayout = null;
    private ViewGroup hintLayout = null;

    private ImageView headIcon = null;
    private TextView dateView = null;//date time
    private TextView flagNumView = null;
    private TextView titleView = null;
    private TextView msgView = null;
    private ImageView silenceIcon = null;

    public BbsAlarmViewHolder(Fragment fragment, View root) {
        this.fragment = fragment;
        this.root = root;

        // findViews must run before bindClick, because the click listener is set on the layout
        // that findViews looks up.
        this.findViews();
        this.bindClick();
    }

    private void bindClick() {
        this.layout.setOnClickListener((view) -> {
            this.onClick(view);
        });
    }

    private void findViews() {
        this.layout = root.findViewById(R.id.main_alarms_bbs_layout);

        this.messageLayout = root.findViewById(R.id.main_alarms_bbs_message_alarmRL);
        this.hintLayout = root.findViewById(R.id.main_alarms_bbs_click_hintRL);

        this.headIcon = root.findViewById(R.id.main_alarms_bbs_message_alarm_headIconView);
        this.dateView = root.findViewById(R.id.main_alarms_bbs_message_alarm_dateView);
        this.flagNumView = root.findViewById(R.id.main_alarms_bbs_message_alarm_flagNumView);
        this.titleView = root.findViewById(R.id.main_alarms_bbs_message_alarm_titleView);
        this.msgView = root.findViewById(R.id.main_alarms_bbs_message_alarm_msgView);
        //bbs slience.
        silenceIcon = root.findViewById(R.id.main_alarms_bbs_silenceImageView);
    }

    private void onClick(android.view.View view) {
            // The target group is built by GroupCache.createWorldGroup on each tap; it is not
            // taken from the bound message.
            GroupEntity curGroup = GroupCache.createWorldGroup();
            fragment.startActivity(ActivityIntents.getGroupChattingIntent(fragment.getActivity(), curGroup.getG_id(), curGroup.getG_name()));
    }

    private void updateSilenceIcon() {
        // The silenced flag is read on every call for the default bulletin-board group id, and it
        // picks between the silence icon and the member icon.
        if (LoginInfoStore.isSilenced(this.fragment.getActivity(), GroupEntity.DEFAULT_GROUP_ID_FOR_BBS)) {
            silenceIcon.setImageResource(R.drawable.bbs_chatting_layout_silence_icon);
        } else {
            silenceIcon.setImageResource(R.drawable.bbs_chatting_layout_member_icon);
        }
    }

    private void setMessageVisible(boolean on) {
        // The two panels are exclusive: whichever one is VISIBLE, the other is GONE.
        this.messageLayout.setVisibility(on ? View.VISIBLE : View.GONE);
        this.hintLayout.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    public void refresh() {
        this.updateSilenceIcon();
    }

    public void bind(AlarmMessageDto alarmMessageVo) {
        if (alarmMessageVo != null) {
            dateView.setText(alarmMessageVo.getDateText());
            flagNumView.setText(alarmMessageVo.getFlagNum());
            titleView.setText(alarmMessageVo.getTitle());

            //add face
            int faceSpanSizePx = (int) ((msgView).getTextSize() * 1.2);
            // Emoji spans are sized at 1.2 times the message text size, truncated to an int: 30px
            // text gives 36px square faces.
            SpannableString ss = FaceSpanUtils.buildFaceSpannable(fragment.getActivity(),
                    alarmMessageVo.getAlarmContent(), faceSpanSizePx, faceSpanSizePx, 0);
            msgView.setText(ss);

            // The badge is hidden when the parsed count is zero or less.
            if (StringUtils.toInt(alarmMessageVo.getFlagNum()) <= 0) {
                flagNumView.setVisibility(View.GONE);
            } else {
                flagNumView.setVisibility(View.VISIBLE);
            }

            // The avatar is keyed by the message's data id.
            AvatarLoader.loadImageAvatarForFragment(
                    fragment,
                    alarmMessageVo.getDataId(),
                    null,//bbs
                    headIcon,
                    25,
                    R.drawable.default_avatar_yuan_50_3x,
                    true,
                    false);
            this.setMessageVisible(true);
        } else {
            this.setMessageVisible(false);
        }
    }
}
