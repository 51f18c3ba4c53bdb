/*
 * Binds interaction notification rows: sender name, relative time, a body styled differently for
 * likes, an avatar with a generated placeholder, and a preview. The preview is a video thumbnail,
 * an image or text. Rows are replaced in full or appended page by page, and a tap passes the row's
 * item to the listener.
 */
package com.selsatec.chat.logic.moments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.moments.VideoThumbLoader;
import app.moments.MomentsTimeText;
import app.moments.MomentsNicknames;
import app.moments.MomentNotificationUtils;

import model.AvatarInfo;

import com.selsatec.chat.R;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selsatec.chat.cache.AvatarLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MomentsInteractionNotificationAdapter extends RecyclerView.Adapter<MomentsInteractionNotificationAdapter.NotificationViewHolder> {

    /**
     * 通知点击监听接口。
     * <p>
     * 用于把点击事件交回列表页统一处理。
     * </p>
     */
    public interface OnItemClickListener {
        void onItemClick(AvatarInfo item);
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatarView;
        final TextView nicknameView;
        final TextView bodyView;
        final TextView timeView;
        final ImageView previewImageView;
        final TextView previewTextView;

        NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.moments_interaction_item_avatar);
            nicknameView = itemView.findViewById(R.id.moments_interaction_item_nickname);
            bodyView = itemView.findViewById(R.id.moments_interaction_item_body);
            timeView = itemView.findViewById(R.id.moments_interaction_item_time);
            previewImageView = itemView.findViewById(R.id.moments_interaction_item_preview_image);
            previewTextView = itemView.findViewById(R.id.moments_interaction_item_preview_text);
        }
    }

    /**
     * Copy owned by the adapter, filled by replaceItems and appendItems; elements are cast to
     * AvatarInfo on bind.
     */
    private final List items = new ArrayList();

    private OnItemClickListener listener;

    /**
     * 追加分页通知数据，用于上滑加载下一页。
     */
    public void appendItems(List newItems) {
        // Null or empty pages are skipped, so no empty range insert is notified.
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        int oldSize = items.size();
        items.addAll(newItems);
        // The insert starts at the old size. For example, 30 rows plus 20 new ones is notified as
        // 20 rows inserted at index 30.
        notifyItemRangeInserted(oldSize, newItems.size());
    }

    /**
     * 填充通知列表。
     *
     * @param newItems 最新通知列表
     */
    public void replaceItems(List newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * 设置通知点击监听接口。
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.moments_interaction_notification_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        AvatarInfo item = (AvatarInfo) items.get(position);
        String nickname = MomentsNicknames.resolveSenderName(item);
        holder.nicknameView.setText(nickname);
        holder.timeView.setText(MomentsTimeText.formatRelativeTime(holder.itemView.getContext(), item.createdAt));

        // Both branches set visibility, text, color and size, because recycled holders would
        // otherwise keep the previous row's style.
        if (MomentNotificationUtils.isLikeNotification(item)) {
            holder.bodyView.setVisibility(View.VISIBLE);
            holder.bodyView.setText(R.string.moments_like_prefix);
            holder.bodyView.setTextColor(0xFF576B95);
            holder.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        } else {
            String contentText = MomentNotificationUtils.getNotificationText(holder.itemView.getContext(), item);
            holder.bodyView.setVisibility(View.VISIBLE);
            holder.bodyView.setText(contentText);
            holder.bodyView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.gray_dark_for_contentbutton));
            holder.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        bindAvatar(holder, item);
        bindPreview(holder, item);

        //进行点击事件监听
        holder.itemView.setOnClickListener(view -> dispatchItemClick(item, view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 展示发送者头像，加载失败或加载中时以生成的头像占位。
     */
    private void bindAvatar(NotificationViewHolder holder, AvatarInfo item) {
        // Generated on every bind from the first letter of the resolved sender name and the sender
        // uid. It is shown directly when there is no avatar file, and otherwise used as the
        // loader's placeholder.
        Bitmap fallbackAvatar = AvatarGenerator.generateAvatar(
                AvatarGenerator.firstLetter(MomentsNicknames.resolveSenderName(item)),
                item.senderUid
        );
        if (TextUtils.isEmpty(item.senderAvatarFileName)) {
            // 没有头像地址时直接使用生成的头像
            holder.avatarView.setImageBitmap(fallbackAvatar);
            // Returns before any remote load is started for this row.
            return;
        }
        boolean useDiskCache = false;
        Drawable drawable;
        // If generation returned null, the bundled default avatar drawable is the placeholder
        // instead.
        if (fallbackAvatar != null) {
            drawable = new BitmapDrawable(holder.itemView.getResources(), fallbackAvatar);
        } else {
            drawable = holder.itemView.getContext().getDrawable(R.drawable.default_avatar_yuan_60_3x);
        }
        AvatarLoader.loadS3Avatar(
                holder.itemView.getContext(),
                item.senderUid,
                item.senderAvatarFileName,
                holder.avatarView,
                22,
                drawable,
                useDiskCache,
                false
        );
    }

    /**
     * 绑定预览：有图片预览时展示图片，否则展示文本摘要。
     */
    private void bindPreview(NotificationViewHolder holder, AvatarInfo item) {
        // Both previews are hidden first so a recycled holder never shows the previous row's
        // preview.
        holder.previewImageView.setVisibility(View.GONE);
        holder.previewTextView.setVisibility(View.GONE);
        // 没有图片预览时改为展示文本摘要
        if(!MomentNotificationUtils.hasMedia(item)) {
            // Text appears only when non-empty; otherwise the row shows no preview at all.
            String previewText = MomentNotificationUtils.getPostText(item);
            if (!TextUtils.isEmpty(previewText)) {
                holder.previewTextView.setVisibility(View.VISIBLE);
                holder.previewTextView.setText(previewText);
            }
            return;
        }

        holder.previewImageView.setVisibility(View.VISIBLE);

        // A previewType of 2 goes to VideoThumbLoader with the video and cover URLs; every other
        // type loads thumbUrl as an image.
        if(item.previewType == 2){
            VideoThumbLoader.displayThumb(
                    holder.itemView.getContext()
                    , item.videoUrl
                    , item.coverUrl
                    , holder.previewImageView
            );
        } else {
            // thumbUrl is passed for both URL arguments, and the same placeholder drawable is used
            // for both drawable arguments.
            AvatarLoader.loadImageAvatarWithPlaceholder(
                    holder.itemView.getContext(),
                    item.thumbUrl,
                    item.thumbUrl,
                    holder.previewImageView,
                    0,
                    R.drawable.moments_image_placeholder,
                    R.drawable.moments_image_placeholder,
                    false,
                    false
            );
        }
    }

    /**
     * 统一处理通知项点击事件。
     */
    private void dispatchItemClick(AvatarInfo item, View view) {
        // Taps are ignored until a listener is set.
        if (listener != null) {
            listener.onItemClick(item);
        }
    }
}
