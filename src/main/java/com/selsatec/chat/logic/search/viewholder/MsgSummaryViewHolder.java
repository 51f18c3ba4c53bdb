/*
 * Fills a row that sums up the matches in one conversation. With exactly one match it shows that
 * message's date and a highlighted snippet; otherwise it hides the date and shows a count. A
 * one-to-one chat (chat type 0) takes the peer's name and avatar from the friend cache, then the
 * recent-contacts cache, then stored single-user notification records. Any other chat type is
 * treated as a group and looked up in the groups provider. getSenderDisplayName is also used by
 * MsgDetailViewHolder for senders who are not friends.
 */
package com.selsatec.chat.logic.search.viewholder;

import app.alarm.AlarmMessageDto;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.util.StringUtils;

public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummaryContentDTO> {
    /**
     * Returns the title of the stored guest notification record for the sender. Without a record,
     * it builds a fixed label followed by the UID in full-width parentheses, so unknown senders
     * still get a distinct name.
     */
    public static String getSenderDisplayName(String senderId) {
        // 从缓存获取存储的'单用户通知'（rivista）中获取头像和名称
        AlarmMessageDto am = MyApplication.getInstance().getCoreManager().getMessageCache().getAlarmMessage(AlarmsProvider.TYPE_GUEST, senderId);
        return am != null ? am.getTitle() : new StringBuilder()
                .append("陌生人")
                .append("（UID: ").append(senderId).append("）")
                .toString();
    }

    /**
     * Shows the single match's time and is hidden for multi-match summaries.
     */
    protected TextView dateView;

    public MsgSummaryViewHolder(Fragment fragment, View rootView) {
        super(fragment, rootView);
        this.dateView = rootView.findViewById(R.id.search_result_item_dateView);
    }

    public void bindMsgSummary(String keyword, MsgSummaryContentDTO summary, boolean showCategory) {
        // 隐藏“好友”分组的分组标题栏（这种方式添加上去的头）
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        // 设置categoryView的文字
        this.categoryView.setText(showCategory ?
                this.itemView.getContext().getString(R.string.chat_history) : null);

        // Exactly one match shows that message's time and snippet. Zero or several matches show
        // the count instead.
        if((summary.getResultCount() == 1)) {
            this.dateView.setVisibility(View.VISIBLE);
            this.dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(summary.getDate()), false, false));
            // 更多信息:显示具体的聊天历史内容(把命中的关键字高亮显示）
            this.moreInfoView.setText(highlightKeyword(summary.getText(), keyword));
        }
        else{
            // The date is hidden and its text cleared, so a recycled row bound earlier to a single
            // match does not keep that old date.
            this.dateView.setVisibility(View.GONE);
            this.dateView.setText(null);
            // 更多信息:显示相关的聊天历史条数
            this.moreInfoView.setText(this.fragment.getString(R.string.search_result_related_count_format, String.valueOf(summary.getResultCount())));
        }

        //显示头像
        String name = null;
        // Cancels any avatar load still pending from an earlier bind of this recycled view before
        // a new image is set.
        Glide.with(fragment).clear(this.avatarView);
        // Chat type 0 is handled as a one-to-one chat, where dataId is the peer's id. Every other
        // value goes to the group branch.
        if(summary.getChatType() == 0){
            this.avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);

            // 先从好友缓存中获取，没获取到就使用最近联系人或'单用户通知'中保存的头像，都没有就生成默认头像
            String dataId = summary.getDataId();
            String senderId = dataId;
            // With a null dataId no lookup runs: name stays null, the name view is cleared and the
            // placeholder avatar remains.
            if(senderId != null){
                //显示头像
                String avatarFileName = null;
                // 头像是否使用磁盘缓存
                boolean useDiskCache;

                // 从好了缓存获取
                UserEntity u = MyApplication.getInstance().getCoreManager().getChatCache().getFriendByUid(senderId);
                //若有头像
                if(u != null){
                    //用于显示头像
                    avatarFileName = u.getUserAvatarFileName();
                    name = u.getNickNameWithRemark();
                    // useDiskCache has no initial value, so Java requires both branches to assign
                    // it before the load call uses it. For a friend, caching is on only when the
                    // avatar file name counts as empty for StringUtils.isEmpty(..., true).
                    useDiskCache = StringUtils.isEmpty(avatarFileName, true);
                }
                else {
                    // Any exception from the recent-contacts lookup is swallowed, so the
                    // notification-record fallback still runs.
                    try {
                        UserEntity recentUser = MyApplication.getInstance().getCoreManager().getRecentCache().getUser(senderId);
                        if (recentUser != null && !TextUtils.isEmpty(recentUser.getUserAvatarFileName())) {
                            avatarFileName = recentUser.getUserAvatarFileName();
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                    if (TextUtils.isEmpty(avatarFileName)) {
                        // 从存储的'单用户通知' 中获取头像和名称
                        AlarmMessageDto am = MyApplication.getInstance().getCoreManager().getMessageCache().getAlarmMessage(AlarmsProvider.TYPE_GUEST, senderId);
                        // When the record has no avatar field, its extra string becomes the file
                        // name, and that may itself be empty.
                        if (am != null && !TextUtils.isEmpty(am.getAvatarFileName())) {
                            avatarFileName = am.getAvatarFileName();
                        } else if (am != null) {
                            // 兼容无头像数据，使用保存的历史原始头像文件名
                            avatarFileName = am.getExtraString1();
                        }
                    }
                    // 此时使用的都是小图（使用缓存的备注名）
                    name = getSenderDisplayName(senderId);
                    // Non-friend peers always use disk caching and take their name from
                    // getSenderDisplayName, whatever source gave the avatar. Unlike
                    // MsgDetailViewHolder, there is no logged-in-user check here.
                    useDiskCache = true;
                }

                // An empty file name from every source leads to a letter avatar built from the
                // resolved name and seeded by the peer id.
                if(TextUtils.isEmpty(avatarFileName)){
                    // 头像为空，生成默认头像
                    String firstLetter = com.selsatec.chat.walletNew.AvatarGenerator.firstLetter(name);
                    Bitmap defaultAvatar = com.selsatec.chat.walletNew.AvatarGenerator.generateAvatar(firstLetter, senderId);
                    avatarView.setImageBitmap(defaultAvatar);
                }else{
                    AvatarLoader.loadCircleAvatarForFragment(fragment, senderId,
                            avatarFileName, avatarView, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, useDiskCache, false);
                }
            }
        }
        else {
            //显示头像（**默认头像**）
            this.avatarView.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);

            // 是群聊天
            String dataId = summary.getDataId(); // 此时为群id
            // 没有群缓存时显示群id
            String groupName = dataId;
            // Without a group id, or when the groups provider has no entry, the generic group icon
            // stays and the raw id, or null, is shown as the name.
            if(dataId != null) {
                GroupEntity g = MyApplication.getInstance().getCoreManager().getGroupsProvider().findGroup(dataId);
                if(g != null) {
                    // 群名，优先使用g.getG_name()，如果为空，则使用g.getG_id()
                    String gName = g.getG_name();
                    String gId = g.getG_id();
                    // The letter comes from the group name, or from the id when the name is empty.
                    // A null bitmap leaves the loader's default drawable null.
                    Bitmap bmp = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(TextUtils.isEmpty(gName) ? gId : gName), gId);
                    BitmapDrawable defaultDrawable = null;
                    if(bmp != null) {
                        defaultDrawable = new BitmapDrawable(this.fragment.getContext().getResources(), bmp);
                    }

                    // 加载群头像（以生成的头像作为默认图）
                    AvatarLoader.loadGroupAvatarWithDrawable(Glide.with(fragment),
                            dataId, g.getGroupAvatarFileName(),
                            avatarView,
                            false, defaultDrawable);

                    // 使用缓存的群名称
                    groupName = g.getG_name();
                }
            }

            name = groupName;
        }

        // Set once after both branches, so the shown name matches whichever source was used.
        this.nameView.setText(name);
    }
}
