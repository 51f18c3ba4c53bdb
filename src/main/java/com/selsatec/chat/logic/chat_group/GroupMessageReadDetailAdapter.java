/*
 * Backs the read-detail list with its own copy of the members and shows each row's name and
 * avatar. submitList replaces that copy wholesale. Each bind builds a letter avatar from the name
 * and uid. It is shown directly when there is no avatar file name; otherwise it is passed to
 * AvatarLoader.loadS3Avatar as the fallback image.
 */
package com.selsatec.chat.logic.chat_group;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.walletNew.AvatarGenerator;

import app.chat.group.GroupMemberItem;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageReadDetailAdapter extends RecyclerView.Adapter<GroupMessageReadDetailAdapter.MemberViewHolder> {

    private final List<GroupMemberItem> items = new ArrayList<>();

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show until the next submit. A null list clears the rows.
     */
    public void submitList(List<GroupMemberItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // A full rebind, with no item-level diffing.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_message_read_detail_member_item, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        GroupMemberItem item = items.get(position);
        holder.nameView.setText(item.getName());
        String userId = item.getUid();
        // Built on every bind, even when a file will be loaded. A null uid is replaced with an
        // empty string before generating.
        Bitmap fallback = AvatarGenerator.generateAvatar(
                AvatarGenerator.firstLetter(item.getName()),
                userId != null ? userId : "");
        BitmapDrawable fallbackDrawable = new BitmapDrawable(holder.itemView.getResources(), fallback);

        if (TextUtils.isEmpty(item.getAvatarFileName())) {
            holder.avatarView.setImageDrawable(fallbackDrawable);
        } else {
            com.selsatec.chat.cache.AvatarLoader.loadS3Avatar(
                    holder.itemView.getContext(),
                    userId,
                    item.getAvatarFileName(),
                    holder.avatarView,
                    20,
                    fallbackDrawable,
                    false,
                    false);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the avatar and name views once per inflated row so binds can reuse them.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {

        final CircleImageView avatarView;
        final TextView nameView;

        MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.group_message_read_detail_avatar);
            nameView = itemView.findViewById(R.id.group_message_read_detail_name);
        }
    }
}
