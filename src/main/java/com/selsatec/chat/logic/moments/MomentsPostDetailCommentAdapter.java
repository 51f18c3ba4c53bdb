/*
 * Renders a moment's comments as a RecyclerView list. setItems copies the given comments into an
 * internal list and rebinds every row. Each bind fills one row's nickname, optional time, text and
 * avatar, and a tap on the row goes to the single registered listener, if there is one. Replies
 * are formatted with the target's display name when that name resolves to a non-empty string. The
 * avatar is a generated letter bitmap or a default drawable, and a remote image is requested only
 * when the comment has both an avatar file name and a sender id.
 */
package com.selsatec.chat.logic.moments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.MomentItem;
import app.moments.MomentsNicknames;
import app.moments.MomentsTimeText;

import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.walletNew.AvatarGenerator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MomentsPostDetailCommentAdapter
        extends RecyclerView.Adapter<MomentsPostDetailCommentAdapter.CommentViewHolder> {

    public interface OnCommentClickListener {
        void onCommentClick(MomentItem.MomentComment comment, View itemView);
    }

    /**
     * Adapter-owned copy of the comments. The caller's list is not kept, so later changes to it
     * reach the adapter only through another setItems call.
     */
    private final List<MomentItem.MomentComment> items = new ArrayList<>();
    private OnCommentClickListener listener;

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.moments_post_detail_comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        MomentItem.MomentComment comment = items.get(position);
        holder.nickname.setText(MomentsNicknames.resolveDisplayName(comment.fromUid, comment.nickname));
        String commentTimeText = MomentsTimeText.formatCommentTime(
                holder.itemView.getContext(), comment.commentTime);
        // Visibility is set in both branches because a recycled holder keeps whatever state the
        // last row it showed left behind.
        if (TextUtils.isEmpty(commentTimeText)) {
            holder.time.setVisibility(View.GONE);
        } else {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(commentTimeText);
        }
        // A non-empty resolved target name turns the row into a reply, built from the name and the
        // content through the format resource. Otherwise only the content is shown.
        String replyToName = MomentsNicknames.resolveDisplayName(comment.toUid, comment.toName);
        if (!TextUtils.isEmpty(replyToName)) {
            holder.text.setText(holder.itemView.getContext().getString(
                    R.string.moments_detail_comment_reply_format,
                    replyToName,
                    comment.content));
        } else {
            holder.text.setText(comment.content);
        }
        loadAvatar(holder.avatar, comment);
        // The lambda captures this position's comment and replaces the listener left by an earlier
        // bind of the recycled view. With no listener registered, dispatchItemClick makes the tap
        // a no-op.
        holder.itemView.setOnClickListener(v -> dispatchItemClick(comment, v));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnCommentClickListener(OnCommentClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument clears the list. Any non-null list, including an empty one, replaces the
     * contents wholesale.
     */
    public void setItems(List<MomentItem.MomentComment> comments) {
        items.clear();
        if (comments != null) {
            items.addAll(comments);
        }
        notifyDataSetChanged();
    }

    private void dispatchItemClick(MomentItem.MomentComment comment, View itemView) {
        if (listener != null) {
            listener.onCommentClick(comment, itemView);
        }
    }

    /**
     * The letter comes from the nickname, but a bitmap is generated only when fromUid is
     * non-empty. Without a sender id, the row can only fall back to the default drawable.
     */
    private static void loadAvatar(CircleImageView avatarView, MomentItem.MomentComment comment) {
        String avatarLetter = AvatarGenerator.firstLetter(comment.nickname);
        String avatarUserId = comment.fromUid;
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(avatarUserId)) {
            bitmap = AvatarGenerator.generateAvatar(avatarLetter, avatarUserId);
        }
        // With both a file name and a sender id, the remote loader gets the letter bitmap, or else
        // the default drawable, as its placeholder. The early return keeps the local assignment
        // below from overwriting that request.
        if (!TextUtils.isEmpty(comment.avatarFileName) && !TextUtils.isEmpty(avatarUserId)) {
            Drawable placeholder = bitmap != null
                    ? new BitmapDrawable(avatarView.getResources(), bitmap)
                    : avatarView.getContext().getDrawable(R.drawable.default_avatar_yuan_60_3x);
            AvatarLoader.loadS3Avatar(
                    avatarView.getContext(),
                    avatarUserId,
                    comment.avatarFileName,
                    avatarView,
                    20,
                    placeholder,
                    false,
                    false);
            return;
        }
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        } else {
            avatarView.setImageResource(R.drawable.default_avatar_yuan_60_3x);
        }
    }

    /**
     * Holds the four child views, looked up once per inflated row, so that binds avoid repeated
     * findViewById calls.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView nickname;
        final TextView time;
        final TextView text;

        CommentViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.moments_detail_comment_avatar);
            nickname = itemView.findViewById(R.id.moments_detail_comment_nickname);
            time = itemView.findViewById(R.id.moments_detail_comment_time);
            text = itemView.findViewById(R.id.moments_detail_comment_text);
        }
    }
}
