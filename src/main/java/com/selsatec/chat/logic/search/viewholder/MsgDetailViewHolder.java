/*
 * Fills a row for one matching chat message: the send time, a keyword-highlighted snippet of the
 * text from highlightKeyword, and the sender's name and avatar. If the sender is the logged-in
 * user, their current profile is used. Otherwise the friend cache is tried, then the
 * recent-contacts cache and the stored single-user notification records. Whichever source supplies
 * an avatar file name passes it to AvatarLoader. With none, a letter avatar is generated from the
 * resolved name and the sender id.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.alarm.AlarmMessageDto;
import app.session.ImSessionManager;

import app.util.StringUtils;

public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailContentDTO>{

    /**
     * Shows the message time. The constructor looks it up as this layout's extra view.
     */
    protected TextView dateView;

    public MsgDetailViewHolder(Fragment fragment, View rootView) {
        super(fragment, rootView);
        this.dateView = rootView.findViewById(R.id.search_result_item_dateView);
    }

    public void bindMsgDetail(String keyword, MsgDetailContentDTO md, boolean showCategory) {
        // 隐藏“好友”分组的分组标题栏（这种方式添加上去的头）
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        // 设置categoryView的文字
        this.categoryView.setText(showCategory ?
                this.itemView.getContext().getString(R.string.chat_history) : null);

        // 显示聊天时间
        this.dateView.setText(TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(md.getDate()), false, false));

        // 更多信息:显示具体的聊天历史内容(把命中的关键字高亮显示）
        this.moreInfoView.setText(highlightKeyword(md.getText(), keyword));

        //显示头像
        Glide.with(fragment).clear(this.avatarView);
        // Clearing the Glide request before setting the placeholder stops a pending load from an
        // earlier binding of this recycled view from replacing it.
        this.avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
        // 注意：
        // 1，需要区分senderId是不是就是在登录用户自已，如果是就要使用本地（缓存）数据头像，这是适当的
        // 2，否则的话，就从好友缓存中进行获取，如果没获取到就只能使用rivista保存的头像（可能滞后），
        // 3，如果rivista中也没有，就只能生成默认头像了
        String senderId = md.getSenderId();
        // Starts as the DTO's name, and the source that supplies the avatar below may replace it.
        // It is the text finally shown and the source of the generated avatar's letter.
        String senderName = md.getSenderDisplayName();
        //显示头像
        String avatarFileName = null;

        //注是自已就用缓存，这是最新的用户资料，是最有效的（因用户资料变更缓存就会得到更新）
        ImSessionManager coreManager = MyApplication.getInstance().getCoreManager();

        // Read up front but used only when the sender is the logged-in user. If it is null, the
        // DTO's name and a generated avatar are used.
        UserEntity self = coreManager.getCurrentUser();

        // 是自已
        boolean fromSelf = coreManager.isCurrentUser(senderId);
        // 头像是否使用磁盘缓存
        boolean useDiskCache = false;

        // fromSelf is true when the sender is the logged-in user. A null senderId skips all
        // lookups, leaving the placeholder and the DTO's display name.
        if(senderId != null){
            // 不是自已？
            if(!fromSelf){
                // A friend supplies the avatar file name and the nickname combined with the
                // remark. Disk caching is turned on only when that file name counts as empty for
                // StringUtils.isEmpty(..., true).
                UserEntity u = MyApplication.getInstance().getCoreManager().getChatCache().getFriendByUid(senderId);
                //若有头像
                if(u != null){
                    //用于显示头像
                    avatarFileName = u.getUserAvatarFileName();
                    senderName = u.getNickNameWithRemark();
                    //判断取缓存的头像还是原始的rivista默认图标
                    useDiskCache = StringUtils.isEmpty(avatarFileName, true);
                }
                else{
                    // 此时说明当前登录用户没有添加该好友为好友（双向），则从最近联系人数据库中查询
                    try {
                        // Any exception from the recent-contacts lookup is swallowed, so the
                        // fallback to the notification record below still runs.
                        UserEntity recentUser = MyApplication.getInstance().getCoreManager().getRecentCache().getUser(senderId);
                        if(recentUser != null && !TextUtils.isEmpty(recentUser.getUserAvatarFileName())){
                            avatarFileName = recentUser.getUserAvatarFileName();
                        }
                    } catch (Exception e) {
                        //do nothing
                    }

                    // 从存储的'单用户通知'（rivista）中获取头像和名称
                    if(TextUtils.isEmpty(avatarFileName)){
                        // The stored notification record is the last source. When its avatar field
                        // is empty, its extra string is used as the file name instead, and that
                        // may itself be empty.
                        AlarmMessageDto am = MyApplication.getInstance().getCoreManager().getMessageCache().getAlarmMessage(AlarmsProvider.TYPE_GUEST, senderId);
                        if(am != null && !TextUtils.isEmpty(am.getAvatarFileName())){
                            avatarFileName = am.getAvatarFileName();
                        }
                        else if(am != null){
                            // 兼容无头像数据，使用保存的历史原始头像文件名
                            avatarFileName = am.getExtraString1();
                        }
                    }
                    // 取名称
                    senderName = MsgSummaryViewHolder.getSenderDisplayName(senderId);
                    // 此时使用的都是小图
                    useDiskCache = true;
                }
            }
            else{
                // For the logged-in user, the current profile supplies both avatar and nickname,
                // replacing the DTO's name.
                if(self != null){
                    avatarFileName = self.getUserAvatarFileName();
                    senderName = self.getNickname();
                }
            }
            // Whichever source was used, an empty file name leads to a generated letter avatar
            // seeded by the sender id instead of a load.
            if(TextUtils.isEmpty(avatarFileName)){
                // 头像为空，生成默认头像
                String firstLetter = com.selsatec.chat.walletNew.AvatarGenerator.firstLetter(senderName);
                Bitmap defaultAvatar = com.selsatec.chat.walletNew.AvatarGenerator.generateAvatar(firstLetter, senderId);
                avatarView.setImageBitmap(defaultAvatar);
            }else{
                AvatarLoader.loadCircleAvatarForFragment(fragment, senderId,
                        avatarFileName, avatarView, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, useDiskCache, false);
            }
        }

        // Set last, because any branch above may have replaced the name.
        this.nameView.setText(senderName);
    }
}
