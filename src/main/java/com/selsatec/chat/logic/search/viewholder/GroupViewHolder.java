/*
 * Fills a search-result row for one group: its name with keyword matches colored, and an avatar
 * loaded from the group's avatar file with a generated letter image as fallback. An extra-info
 * line explains how the group matched. The match kind comes from GroupSearchItem.getHitKind, and
 * buildGroupDetail turns it into text.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.search.model.GroupSearchItem;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;

public class GroupViewHolder extends  AbstractViewHolder<GroupSearchItem>{
    /**
     * Maps the hit kind to an explanation: 1 labels a plain keyword match, and 2 says both the
     * group name and its members matched. Both of these make the extra-info view visible. Any
     * other value returns null and leaves the view's visibility as the caller set it.
     */
    private String buildGroupDetail(int hitKind, String keyword) {
        switch(hitKind) {
            case 1:
                this.moreInfoView.setVisibility(View.VISIBLE);
                return "包含: " + keyword;
            case 2:
                this.moreInfoView.setVisibility(View.VISIBLE);
                return "群名称和群成员都包含: " + keyword;
        }

        return null;
    }

    public void bindGroup(String keyword, GroupSearchItem sgi, boolean showCategory) {
        final Context ctx = this.fragment.getContext();

        GroupEntity g = sgi.getGroup();
        // A missing group returns before any view is touched, after logging a warning.
        if(g == null) {
            Log.w(GroupViewHolder.class.getSimpleName(), "GroupViewHolder中无效的GroupEntity，g=null!");
            return;
        }

        // 隐藏“群”分组的分组标题栏（这种方式添加上去的头）
        this.itemView.findViewById(R.id.search_result_item_categoryLL).setVisibility(showCategory?View.VISIBLE:View.GONE);
        // 设置categoryView的文字
        this.categoryView.setText(showCategory ?
                this.itemView.getContext().getString(R.string.portal_activity_group) : null);

        //显示头像
        Glide.with(ctx).clear(this.avatarView);
        // The request is cleared and the generic group icon is set, so a view recycled from
        // another row does not keep that row's avatar. The icon stays when the group id is null.
        this.avatarView.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);
        if(g.getG_id() != null) {
            // 群名，优先使用g.getG_name()，如果为空，则使用g.getG_id()
            String gName = g.getG_name();
            // The letter comes from the group name, or from the id when the name is empty. The id
            // seeds the generation.
            Bitmap bmp = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(TextUtils.isEmpty(gName) ? g.getG_id() : gName), g.getG_id());
            BitmapDrawable defaultDrawable = null;
            // A null bitmap passes a null default drawable to the loader.
            if(bmp != null) {
                defaultDrawable = new BitmapDrawable(ctx.getResources(), bmp);
            }

            // 加载群头像（以生成的头像作为默认图）
            AvatarLoader.loadGroupAvatarWithDrawable(Glide.with(ctx),
                    g.getG_id(), g.getGroupAvatarFileName(),
                    avatarView,
                    false, defaultDrawable);
        }

        // 群昵称
        String g_name = g.getG_name();
        SpannableStringBuilder redBuilder = WidgetUtils
                .buildHighlightedText(ctx, g_name, keyword, R.color.common_list_light_red_for_text);
        // Falls back to the plain name when buildHighlightedText returns null.
        this.nameView.setText(redBuilder != null ? redBuilder : g_name);

        // 默认隐藏“更多信息”
        this.moreInfoView.setVisibility(View.GONE);
        // The view was hidden just above, so only hit kinds 1 and 2 show it, because
        // buildGroupDetail sets it visible for them. Calling these in the other order would hide
        // every explanation.
        String moreInfoText = buildGroupDetail(sgi.getHitKind(), keyword);
        this.moreInfoView.setText(moreInfoText == null?"": moreInfoText);
    }

    public GroupViewHolder(Fragment fragment, View rootView) {
        super(fragment, rootView);
    }
}
