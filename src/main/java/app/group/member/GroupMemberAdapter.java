/*
 * Backs a list of group members. setMembers rebuilds the item list from the members, capped, plus
 * marker entries: memberType -100 for an add tile and -101 for a remove tile. getView draws each
 * entry and routes taps to the GroupMemberListener given to setListener. setMembers also stores
 * the member count, group and owner flag, which getView reads later. Member rows take their name
 * from the friend record's remark when there is one, and their avatar from Glide, with a letter
 * bitmap as placeholder.
 */
package app.group.member;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.S3Url;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarUtils;
import cache.key.ObjectKey;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends BaseAdapter {
    /**
     * Holds the real members first, then the marker entries. getCount and getItem index straight
     * into this list.
     */
    private List<GroupMemberEntity> members = new ArrayList<>();
    /**
     * Kept as text and parsed with Integer.parseInt only when a remove tile is drawn, so it must
     * hold digits by then or getView throws NumberFormatException.
     */
    private String memberCount;
    private GroupEntity entity;
    private GroupMemberListener listener;
    private boolean isOwner;

    /**
     * add 、remove 固定占一位
     */
    public void setMembers(ArrayList<GroupMemberEntity> newMembers, Boolean isOwner, String memberCount, GroupEntity entity) {
        // The list is rebuilt on every call, so earlier members never linger; a null newMembers counts as
        // empty. isOwner is unboxed, so it must not be null.
        this.members.clear();
        List<GroupMemberEntity> memberList;
        if (newMembers == null) {
            memberList = new ArrayList<>();
        } else {
            memberList = newMembers;
        }

        // A private group seen by a non-owner gets members only, with no add or remove tile.
        // isOwner is false in this branch, so the cap is always 9.
        if(entity != null && entity.isPrivateGroup() && !isOwner){
            int size = memberList.size();
            size = Math.min(size, isOwner ? 8 : 9);
            if(size > 0){
                this.members.addAll(memberList.subList(0, size));
            }
        }else{
            // Every path gives at most 10 cells. With 12 members an owner sees 8 members, the add
            // tile and the remove tile; a non-owner of an open group sees 9 members and the add
            // tile.
            int size = memberList.size();
            size = Math.min(size, isOwner ? 8 : 9); // 群主8, 群成员9
            if (size > 0) {
                this.members.addAll(memberList.subList(0, size));
            }

            // 加号占位
            GroupMemberEntity addEntity = new GroupMemberEntity();
            // The -100 marker has no user data. getView checks memberType before it reads any
            // member field.
            addEntity.setMemberType(-100);
            this.members.add(addEntity);
        }

        // Owners get the remove tile last, after the add tile, in both branches.
        if (isOwner) {
            // 减号占位
            GroupMemberEntity removeEntity = new GroupMemberEntity();
            removeEntity.setMemberType(-101);
            this.members.add(removeEntity);
        }

        this.memberCount = memberCount;
        this.entity = entity;
        this.isOwner = isOwner;
        notifyDataSetChanged();
    }

    public void setListener(GroupMemberListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public GroupMemberEntity getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // On the first inflate the two views are looked up once and cached in the tag. Recycled
        // rows reuse them from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.group_member_item_layout, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.avatar = convertView.findViewById(R.id.group_member_icon);
            viewHolder.nameView = convertView.findViewById(R.id.group_member_name);
            convertView.setTag(viewHolder);;
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GroupMemberEntity item = getItem(position);
        // A recycled cell may still be loading an earlier member's avatar: cancel it before this
        // row sets its own image.
        Glide.with(convertView.getContext()).clear(viewHolder.avatar);

        // The add tile clears the name because a recycled row may still show a member's name.
        if (item.getMemberType() == -100) {  // 加号处理
            viewHolder.avatar.setVisibility(View.VISIBLE);
            viewHolder.avatar.setImageResource(R.drawable.img_group_addmember);
            viewHolder.nameView.setText("");
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onAddMemberClick(entity);
                    }
                }
            });
        } else if (item.getMemberType() == -101) {  // 减号处理
            // With a count of 1 or less, e.g. "1", the remove tile is hidden. Its click listener
            // is cleared so a recycled row cannot fire an earlier row's action.
            if (Integer.parseInt(memberCount) <= 1){
                viewHolder.avatar.setVisibility(View.GONE);
                viewHolder.nameView.setText("");
                convertView.setOnClickListener(null);
            }else{
                viewHolder.avatar.setVisibility(View.VISIBLE);
                viewHolder.avatar.setImageResource(R.drawable.img_group_reducemember);
                viewHolder.nameView.setText("");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onRemoveMemberClick(entity);
                        }
                    }
                });
            }
        } else {
            // 群成员信息
            viewHolder.avatar.setVisibility(View.VISIBLE);
            // The name comes from the friend's getNickNameWithRemark if it is non-empty, otherwise
            // the member nickname, otherwise the uid.
            String name = item.getNickname();
            if (!TextUtils.isEmpty(item.getUser_uid())) {
                UserEntity user = MyApplication.getInstance().getCoreManager().getFriendsProvider().getFriendInfo(item.getUser_uid());
                if (user != null) {
                    String nickNameWithRemark = user.getNickNameWithRemark();
                    if (!TextUtils.isEmpty(nickNameWithRemark)) {
                        name = nickNameWithRemark;
                    }
                }
            }
            viewHolder.nameView.setText(TextUtils.isEmpty(name) ? item.getUser_uid() : name);

            // 生成默认头像
            String displayName = TextUtils.isEmpty(item.getNickname()) ? item.getUser_uid() : item.getNickname();
            String firstLetter = AvatarGenerator.firstLetter(displayName);
            android.graphics.Bitmap transparentAvatar = AvatarGenerator.generateAvatar(
                    firstLetter,
                    item.getUser_uid()
            );
            // Stays null when the generator returns no bitmap. The stock group icon then takes its
            // place below.
            BitmapDrawable placeholderDrawable = null;
            if (transparentAvatar != null) {
                placeholderDrawable = new BitmapDrawable(convertView.getContext().getResources(), transparentAvatar);
            }

            // 最终 URL 处理
            if (TextUtils.isEmpty(item.getUserAvatarFileName())) {
                if (placeholderDrawable != null) {
                    viewHolder.avatar.setImageDrawable(placeholderDrawable);
                } else {
                    viewHolder.avatar.setImageResource(R.drawable.groupchat_groups_icon_default);
                }
            } else {
                // The URL is the S3 location under "Avatar/User/" plus the member's file name.
                String avatarUrl = (item.getUserAvatarFileName() != null && !item.getUserAvatarFileName().isEmpty())
                        ? S3Url.buildS3Url("Avatar/User/" + item.getUserAvatarFileName())
                        : AvatarUtils.buildUserAvatarUrl(item.getUser_uid());

                RequestOptions options = new RequestOptions();
                // dontAnimate makes Glide set the finished image directly, with no transition.
                options.dontAnimate();

                // 有生成的头像时用它，否则用默认群头像
                if (placeholderDrawable != null) {
                    options.placeholder(placeholderDrawable).error(placeholderDrawable);
                } else {
                    options
                            .placeholder(R.drawable.groupchat_groups_icon_default)
                            .error(R.drawable.groupchat_groups_icon_default);
                }

                if (item.getUserAvatarFileName() != null) {
                    // Adds the file name to Glide's cache key, so a member whose file name changes
                    // is fetched again rather than served from cache.
                    options.signature(new ObjectKey(item.getUserAvatarFileName()));
                }

                Glide.with(convertView.getContext())
                        .load(avatarUrl)
                        .apply(options)
                        .into(viewHolder.avatar);

            }

            // The tap handler captures this row's item, so it reports the member drawn here even
            // after the list is rebuilt.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMemberClick(item);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Caches the avatar and name views of one inflated row.
     */
    private class ViewHolder {
        private CircleImageView avatar;
        private TextView nameView;
    }
}
