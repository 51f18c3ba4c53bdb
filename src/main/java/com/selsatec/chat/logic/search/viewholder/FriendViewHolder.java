/*
 * Fills a search-result row for one friend. The name line shows the remark when one is set,
 * otherwise the nickname, with keyword matches colored. When a remark exists but the keyword did
 * not match it, the nickname appears in the extra-info line so the user can see why the row
 * matched. The avatar is reset to a placeholder, then either generated from a letter and the user
 * id when no avatar file name is set, or loaded from that file.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.util.StringUtils;

public class FriendViewHolder extends AbstractViewHolder<UserEntity> {
    public void bindFriend(String keyword, UserEntity friend, boolean showCategory) {
        // 隐藏“好友”分组的分组标题栏（这种方式添加上去的头）
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        // 设置categoryView的文字
        this.categoryView.setText(showCategory ?
                this.itemView.getContext().getString(R.string.portal_activity_partner) : null);

        String nickname = friend.getNickname();
        String remark = friend.getFriendRemark();

         // 初始隐藏“更多信息”
        this.moreInfoView.setVisibility(View.GONE);

        // 显示真实姓名：当备注名用于显示好友的真实姓名时
        boolean mshowRealNick = !StringUtils.isEmpty(remark, true);
        // 搜索的关键字是否在备注名中匹配到
        boolean mshowNickname = mshowRealNick && keyword != null && remark.toLowerCase().contains(keyword.toLowerCase());
        // 显示好友的备注名，同时在“更多信息”中显示昵称
        if(mshowRealNick){
            // 若将搜索的关键字在备注名中匹配到，则带算红显示
            if(mshowNickname){
                // Reached only when the remark contains the keyword, case-insensitively, so the
                // extra-info line stays hidden. If buildHighlightedText returns null, the plain
                // remark is shown.
                SpannableStringBuilder redBuilder = WidgetUtils
                        .buildHighlightedText(this.fragment.getContext(), remark, keyword, R.color.common_list_light_red_for_text);
                this.nameView.setText(redBuilder != null ? redBuilder : remark);
            }
            else{
                // 姓名直接赋值
                this.nameView.setText(remark);

                // 显示“更多信息”
                this.moreInfoView.setVisibility(View.VISIBLE);
                // 显示昵称
                SpannableStringBuilder redBuilder = WidgetUtils
                        .buildHighlightedText(this.fragment.getContext(), nickname, keyword, R.color.common_list_light_red_for_text);
                // The label prefix is added only around the highlighted text. When
                // buildHighlightedText returns null, the bare nickname is shown without it.
                this.moreInfoView.setText(redBuilder != null ? new SpannableStringBuilder("昵称: ").append(redBuilder) : nickname);
            }
        }
        // 只显示昵称
        else{
            // 若将搜索的关键字在nickname中匹配到，则带算红显示
            SpannableStringBuilder redBuilder = WidgetUtils
                    .buildHighlightedText(this.fragment.getContext(), nickname, keyword, R.color.common_list_light_red_for_text);
            this.nameView.setText(redBuilder != null ? redBuilder : nickname);
        }

        //显示头像
        Glide.with(fragment).clear(this.avatarView);
        // Clearing Glide first cancels any request still pending from an earlier bind of this
        // recycled view, so an older avatar cannot land after this placeholder is set.
        this.avatarView.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
        //显示头像
        String userAvatarFileName = friend.getUserAvatarFileName();
        // TextUtils.isEmpty covers both null and "". The letter avatar takes the remark when set,
        // otherwise the nickname, and uses the user id as seed. A name that passes this check but
        // counts as empty for StringUtils.isEmpty(..., true) matches neither branch and keeps the
        // placeholder.
        if(TextUtils.isEmpty(userAvatarFileName)){
            // 头像为空，生成默认头像
            String firstLetter = com.selsatec.chat.walletNew.AvatarGenerator.firstLetter(TextUtils.isEmpty(friend.getFriendRemark()) ? friend.getNickname() : friend.getFriendRemark());
            Bitmap defaultAvatar = com.selsatec.chat.walletNew.AvatarGenerator.generateAvatar(firstLetter, friend.getUser_uid());
            avatarView.setImageBitmap(defaultAvatar);
        }else if(!StringUtils.isEmpty(userAvatarFileName, true)){
            // 头像不为空，使用用户头像
            AvatarLoader.loadCircleAvatarForFragment(fragment, friend.getUser_uid(), userAvatarFileName, avatarView, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
        }
    }

    public FriendViewHolder(Fragment fragment, View rootView) {
        super(fragment, rootView);
    }
}
