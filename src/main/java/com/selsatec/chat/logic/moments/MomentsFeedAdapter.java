/*
 * Drives a scrolling moments feed: adapter positions are laid out as one header row at position 0,
 * an optional interaction-entry row at position 1 when the unread interaction count is positive,
 * one row per post, and an optional loading footer as the last row. Callers push data in through
 * setPosts, setInteraction, setLoadingFooterShown, removePost and updatePublishProgress, and each
 * of these sends the matching RecyclerView notification. Every post row is rebuilt by bindItem
 * from its MomentItem. User actions go back out through the listener interfaces. The current user
 * id decides which of those actions a row offers.
 */
package com.selsatec.chat.logic.moments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.moments.GridLayoutMath;
import app.moments.ImagePreviewLauncher;
import app.moments.ImageSizeUtils;
import app.moments.MediaSizeCalculator;
import app.moments.MomentsNicknames;
import app.moments.MomentsTimeText;
import app.moments.MomentsVideoPlayer;
import app.moments.AssetFileCache;
import app.moments.VideoThumbLoader;

import model.AvatarInfo;
import model.MomentItem;

import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.walletNew.AvatarGenerator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MomentsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_LOADING_FOOTER = 2;
    private static final int TYPE_INTERACTION_ENTRY = 3;

    /**
     * Receives taps on a post's action button together with that button as the anchor view. Local
     * posts never reach it.
     */
    public interface OnPostClickListener {
        void onPostClick(MomentItem post, View anchorView);
    }

    /**
     * Comment taps split by author: own comments go to onCommentClick with the tapped text view,
     * and everyone else's go to onReplyToComment.
     */
    public interface OnCommentActionListener {
        void onReplyToComment(MomentItem post, MomentItem.MomentComment comment);

        void onCommentClick(MomentItem post, MomentItem.MomentComment comment, View anchorView);
    }

    public interface OnDeleteListener {
        void onDelete(MomentItem post);
    }

    /**
     * Lets the host fill the header's cover, avatar and nickname. Without one, header rows are
     * left unbound.
     */
    public interface HeaderBinder {
        void onHeaderBind(HeaderViewHolder holder);
    }

    public interface OnInteractionEntryClickListener {
        void onInteractionEntryClick();
    }

    /**
     * Backing list for post rows. Index i here is adapter position i + getHeaderCount().
     */
    private final List<MomentItem> posts = new ArrayList<>();
    /**
     * Moment ids whose text is shown expanded. The set is cleared on every setPosts, so a fresh
     * list starts with all posts collapsed.
     */
    private final Set<String> expandedIds = new HashSet<>();
    /**
     * When true, one extra row is appended after the last post and bound as a loading footer.
     */
    private boolean loadingFooterShown;
    /**
     * Compared with post and comment owner ids to decide delete buttons, mention hints, avatar
     * click routing and comment click routing. Setting it does not trigger a rebind.
     */
    private String currentUserId;

    private OnPostClickListener postActionClickListener;
    private OnCommentActionListener commentActionListener;
    private OnDeleteListener deleteListener;
    private HeaderBinder headerBinder;
    /**
     * The entry row exists only while this is above zero. The three strings after it are cached so
     * the row can be rebound without the original AvatarInfo.
     */
    private int interactionCount;
    private String interactionAvatar;
    private String interactionName;
    private String interactionSummary;
    private OnInteractionEntryClickListener interactionEntryClickListener;


    /**
     * Converts dp to pixels with rounding to nearest. For example, 20dp at density 2.75 gives 55.0
     * + 0.5, which truncates to 55, while at density 2.8 it gives 56.5, which truncates to 56.
     */
    private static int dpToPx(View view, int dp) {
        float density = view.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * The header row always counts, and the interaction entry counts only while interactionCount >
     * 0. This keeps the post offset at either 1 or 2.
     */
    private int getHeaderCount() {
        return 1 + (hasInteraction() ? 1 : 0);
    }

    /**
     * Maps an adapter position to an index in posts. With an interaction entry shown, adapter
     * position 2 is posts index 0.
     */
    private int toDataPosition(int adapterPos) {
        return adapterPos - getHeaderCount();
    }

    /**
     * Ownership is false for a null post, an unset current user, or a post with an empty owner id,
     * so nothing is treated as owned until both ids are known.
     */
    private boolean isPostByCurrentUser(MomentItem post) {
        if (post == null || TextUtils.isEmpty(currentUserId)) return false;
        String postOwnerId = post.getUserId();
        if (TextUtils.isEmpty(postOwnerId)) return false;
        return currentUserId.equals(postOwnerId);
    }

    private boolean isCommentByCurrentUser(MomentItem.MomentComment comment) {
        if (comment == null || TextUtils.isEmpty(currentUserId)) return false;
        return currentUserId.equals(comment.fromUid);
    }

    /**
     * Prefers the liker objects and resolves each uid and nickname to a display name, skipping
     * null likers and empty names. It falls back to the plain likes list only when there are no
     * likers or none of them yields a name. The fallback resolves names without a uid and keeps
     * empty results.
     */
    private List<String> getLikeNames(MomentItem post) {
        List<MomentItem.MomentLiker> likers = post != null ? post.getLikers() : null;
        if (likers != null && !likers.isEmpty()) {
            List<String> result = new ArrayList<>();
            for (MomentItem.MomentLiker liker : likers) {
                if (liker == null) continue;
                String name = MomentsNicknames.resolveDisplayName(liker.uid, liker.nickname);
                if (!TextUtils.isEmpty(name)) result.add(name);
            }
            if (!result.isEmpty()) return result;
        }

        List<String> likes = post != null ? post.getLikes() : null;
        if (likes == null || likes.isEmpty()) return new ArrayList<>();
        List<String> result = new ArrayList<>(likes.size());
        for (String like : likes) {
            result.add(MomentsNicknames.resolveDisplayName(null, like));
        }
        return result;
    }

    /**
     * Appends the names joined by "、" after the prefix and colours only the names with the link
     * colour, leaving the prefix in the view's normal colour.
     */
    private CharSequence buildLikeText(Context context, String prefix, List<String> likeNames) {
        SpannableStringBuilder likeText = new SpannableStringBuilder(prefix);
        int nameStart = likeText.length();
        likeText.append(TextUtils.join("、", likeNames));
        int linkColor = ContextCompat.getColor(context, R.color.moments_link_text);
        likeText.setSpan(new ForegroundColorSpan(linkColor), nameStart, likeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return likeText;
    }

    private CharSequence buildCommentText(MomentItem item, List<MomentItem.MomentComment> comments, int commentTextColor, int linkColor) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < comments.size(); i++) {
            MomentItem.MomentComment comment = comments.get(i);
            // The separator is appended before each line except the first, so the text never ends
            // with a newline.
            if (i > 0) builder.append("\n");

            int start = builder.length();
            int fromNameStart = builder.length();
            builder.append(MomentsNicknames.resolveDisplayName(comment.fromUid, comment.nickname));
            builder.setSpan(new ForegroundColorSpan(linkColor), fromNameStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The "@target" part is added only when the comment has a target name. A comment with
            // only a toUid shows no target.
            if (!TextUtils.isEmpty(comment.toName)) {
                int toStart = builder.length();
                builder.append("@");
                builder.append(MomentsNicknames.resolveDisplayName(comment.toUid, comment.toName));
                builder.setSpan(new ForegroundColorSpan(linkColor), toStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(": ");

            int contentStart = builder.length();
            builder.append(comment.content);
            builder.setSpan(new ForegroundColorSpan(commentTextColor), contentStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int end = builder.length();
            // Click spans are added only when someone can receive them. bindLikesAndComments
            // enables link movement under the same condition.
            if (commentActionListener != null) {
                final boolean isMine = isCommentByCurrentUser(comment);
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (isMine) {
                            commentActionListener.onCommentClick(item, comment, widget);
                        } else {
                            commentActionListener.onReplyToComment(item, comment);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * Holds the header's views, looked up once. The host fills them through HeaderBinder, and
     * bindHeader wires the clicks.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final View headerRoot;
        final ImageView coverImage;
        final View coverFrostOverlay;
        final TextView changeCoverButton;
        final View profileRow;
        final CircleImageView avatar;
        final TextView nickname;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerRoot = itemView.findViewById(R.id.moments_header_root);
            coverImage = itemView.findViewById(R.id.moments_cover_image);
            coverFrostOverlay = itemView.findViewById(R.id.moments_cover_frost_overlay);
            changeCoverButton = itemView.findViewById(R.id.moments_change_cover_btn);
            profileRow = itemView.findViewById(R.id.moments_header_profile_row);
            avatar = itemView.findViewById(R.id.moments_header_avatar);
            nickname = itemView.findViewById(R.id.moments_header_nickname);
        }
    }

    /**
     * Caches every sub-view of a post row so rebinding after recycling avoids repeated
     * findViewById calls. Each bind step sets visibility both ways because a recycled holder keeps
     * whatever the previous post left.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView nickname;
        final TextView content;
        final TextView expandToggle;
        final View videoContainer;
        final ImageView videoThumb;
        final RecyclerView imageGrid;
        final TextView mentionHint;
        final TextView time;
        final TextView location;
        final ImageView visibilityIcon;
        final ImageView deleteButton;
        final View publishingBar;
        final ProgressBar publishingProgress;
        final TextView publishingPercent;
        final TextView publishingText;
        final TextView likeSummary;
        final ImageView actionButton;
        final View commentArea;
        final TextView likeList;
        final View likeCommentDivider;
        final TextView commentList;

        PostViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.moments_item_avatar);
            nickname = itemView.findViewById(R.id.moments_item_nickname);
            content = itemView.findViewById(R.id.moments_item_content);
            expandToggle = itemView.findViewById(R.id.moments_item_expand_toggle);
            videoContainer = itemView.findViewById(R.id.moments_item_video_container);
            videoThumb = itemView.findViewById(R.id.moments_item_video_thumb);
            imageGrid = itemView.findViewById(R.id.moments_item_image_grid);
            mentionHint = itemView.findViewById(R.id.moments_item_mention_hint);
            time = itemView.findViewById(R.id.moments_item_time);
            location = itemView.findViewById(R.id.moments_item_location);
            visibilityIcon = itemView.findViewById(R.id.moments_item_visibility_icon);
            deleteButton = itemView.findViewById(R.id.moments_item_delete);
            publishingBar = itemView.findViewById(R.id.moments_item_publishing_bar);
            publishingProgress = itemView.findViewById(R.id.moments_item_publishing_progress);
            publishingPercent = itemView.findViewById(R.id.moments_item_publishing_percent);
            publishingText = itemView.findViewById(R.id.moments_item_publishing_text);
            likeSummary = itemView.findViewById(R.id.moments_item_like_summary);
            actionButton = itemView.findViewById(R.id.moments_item_action_btn);
            commentArea = itemView.findViewById(R.id.moments_item_comment_area);
            likeList = itemView.findViewById(R.id.moments_item_like_list);
            likeCommentDivider = itemView.findViewById(R.id.moments_item_like_comment_divider);
            commentList = itemView.findViewById(R.id.moments_item_comment_list);
        }
    }

    static class InteractionEntryViewHolder extends RecyclerView.ViewHolder {
        final View chip;
        final CircleImageView avatar;
        final TextView text;

        InteractionEntryViewHolder(View itemView) {
            super(itemView);
            chip = itemView.findViewById(R.id.moments_feed_interaction_entry_chip);
            avatar = itemView.findViewById(R.id.moments_feed_interaction_entry_avatar);
            text = itemView.findViewById(R.id.moments_feed_interaction_entry_text);
        }
    }

    static class LoadingFooterViewHolder extends RecyclerView.ViewHolder {
        final ImageView loadingIcon;

        LoadingFooterViewHolder(View itemView) {
            super(itemView);
            loadingIcon = itemView.findViewById(R.id.moments_feed_footer_loading_icon);
        }

        /**
         * Starts the footer icon only when its drawable is a frame animation. Other drawables are
         * left static.
         */
        void startLoadingAnimation() {
            if (loadingIcon != null && loadingIcon.getDrawable() != null
                    && loadingIcon.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) loadingIcon.getDrawable()).start();
            }
        }
    }

    public void setPostActionClickListener(OnPostClickListener listener) {
        this.postActionClickListener = listener;
    }

    public void setCommentActionListener(OnCommentActionListener listener) {
        this.commentActionListener = listener;
    }

    public void setDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Replaces the whole list and refreshes every row. A null list clears the feed but keeps the
     * header and any interaction entry.
     */
    public void setPosts(List<MomentItem> data) {
        posts.clear();
        expandedIds.clear();
        if (data != null) posts.addAll(data);
        notifyDataSetChanged();
    }

    public void setHeaderBinder(HeaderBinder headerBinder) {
        this.headerBinder = headerBinder;
    }

    /**
     * A positive count with null info keeps the previously cached sender avatar, name and summary.
     * A zero or negative count with null info clears them. Negative counts are stored as 0.
     */
    public void setInteraction(int interactionCount, AvatarInfo avatarInfo) {
        boolean wasVisible = hasInteraction();
        this.interactionCount = Math.max(0, interactionCount);
        if (avatarInfo != null) {
            this.interactionAvatar = avatarInfo.senderAvatarFileName;
            this.interactionName = avatarInfo.senderNickname;
            this.interactionSummary = avatarInfo.content;
        } else if (interactionCount <= 0) {
            this.interactionAvatar = null;
            this.interactionName = null;
            this.interactionSummary = null;
        }
        boolean visible = hasInteraction();
        // Showing or hiding the entry shifts every post by one position, so a full refresh is
        // needed. Otherwise only the entry at position 1 changes.
        if (wasVisible != visible) {
            notifyDataSetChanged();
        } else if (visible) {
            notifyItemChanged(1);
        }
    }

    private boolean hasInteraction() {
        return interactionCount > 0;
    }

    /**
     * Repeated calls with the same value are ignored, so no redundant full refresh occurs.
     */
    public void setLoadingFooterShown(boolean shown) {
        if (loadingFooterShown == shown) return;
        loadingFooterShown = shown;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter position of the first post with this id, already offset by the header
     * rows, or NO_POSITION for an empty id or no match.
     */
    public int findPositionById(String momentId) {
        if (TextUtils.isEmpty(momentId)) return RecyclerView.NO_POSITION;
        for (int i = 0; i < posts.size(); i++) {
            if (momentId.equals(posts.get(i).getMomentId())) return i + getHeaderCount();
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Scans from the end, so with duplicate ids only the last one is removed. The notification
     * uses the position shifted by the header count so the right row animates out.
     */
    public void removePost(String momentId) {
        if (TextUtils.isEmpty(momentId)) return;
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (momentId.equals(posts.get(i).getMomentId())) {
                posts.remove(i);
                notifyItemRemoved(i + getHeaderCount());
                return;
            }
        }
    }

    public void setCurrentUserId(String userId) {
        this.currentUserId = userId;
    }

    public void setInteractionEntryClickListener(OnInteractionEntryClickListener listener) {
        this.interactionEntryClickListener = listener;
    }

    /**
     * Called from a row's expand toggle with the holder's position at click time, which keeps the
     * refresh aimed at the right row after earlier rows are inserted or removed.
     */
    private void setExpanded(int position, String momentId, boolean expanded) {
        if (expanded) {
            expandedIds.add(momentId);
        } else {
            expandedIds.remove(momentId);
        }
        notifyItemChanged(position);
    }

    public interface OnAvatarClickListener {
        void onAvatarClick(MomentItem post);
    }

    private OnAvatarClickListener avatarClickListener;

    public void setAvatarClickListener(OnAvatarClickListener listener) {
        this.avatarClickListener = listener;
    }

    /**
     * Local posts ignore the action button. bindPublishStatus also hides it for them, so this
     * check covers the case where it is still tapped.
     */
    private void onPostActionClick(MomentItem post, PostViewHolder holder, View view) {
        if (post.isLocalPost()) return;
        if (postActionClickListener != null) {
            postActionClickListener.onPostClick(post, holder.actionButton);
        }
    }

    /**
     * Taps on the header avatar, profile row and nickname are all forwarded as a cover click.
     */
    private void onHeaderClick(View view) {
        if (coverClickListener != null) {
            coverClickListener.onCoverClick();
        }
    }

    private static void openImagePreview(PostViewHolder holder, List<String> urls, int index) {
        ImagePreviewLauncher.launch(holder.itemView.getContext(), urls, index);
    }

    private void onInteractionEntryClick(View view) {
        if (interactionEntryClickListener != null) {
            interactionEntryClickListener.onInteractionEntryClick();
        }
    }


    private static void openVideo(MomentItem post, View view) {
        MomentsVideoPlayer.playVideo(view.getContext(), post.getVideoUrl());
    }

    /**
     * Used when the current user taps their own post avatar, so it behaves the same as the header.
     */
    private void onCoverClick(View view) {
        if (coverClickListener != null) coverClickListener.onCoverClick();
    }

    /**
     * Registered only by bindAvatarClick after it has checked that avatarClickListener is not
     * null.
     */
    private void onAvatarClick(MomentItem post, View view) {
        avatarClickListener.onAvatarClick(post);
    }

    /**
     * Returns whether the button is shown so bindLocation can reserve width for it. The listener
     * is cleared on the hidden path so a recycled row cannot delete a post it no longer shows.
     */
    private boolean bindDeleteButton(PostViewHolder holder, MomentItem post) {
        if (isPostByCurrentUser(post)) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(v -> onDeleteClick(post, v));
            return true;
        }
        holder.deleteButton.setVisibility(View.GONE);
        holder.deleteButton.setOnClickListener(null);
        return false;
    }

    /**
     * Returns whether the lock icon is shown, which is also used to reserve location width.
     */
    private boolean bindPrivateIcon(PostViewHolder holder, MomentItem post) {
        boolean isPrivate = post != null && post.isPrivate();
        holder.visibilityIcon.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
        return isPrivate;
    }

    private void onDeleteClick(MomentItem post, View view) {
        if (deleteListener != null) deleteListener.onDelete(post);
    }

    private void bindHeader(HeaderViewHolder holder) {
        holder.avatar.setOnClickListener(this::onHeaderClick);
        holder.profileRow.setOnClickListener(this::onHeaderClick);
        holder.nickname.setOnClickListener(this::onHeaderClick);
    }

    /**
     * Own posts route the avatar tap to the cover listener. Other users' posts with an owner id
     * and a registered listener route it to onAvatarClick. Every other case sets a null listener,
     * which clears any handler left on a recycled row.
     */
    private void bindAvatarClick(CircleImageView avatar, MomentItem post) {
        View.OnClickListener clickListener = null;
        if (!TextUtils.isEmpty(currentUserId) && currentUserId.equals(post.getUserId())) {
            clickListener = this::onCoverClick;
        } else if (!TextUtils.isEmpty(post.getUserId()) && avatarClickListener != null) {
            avatar.setOnClickListener(v -> onAvatarClick(post, v));
            return;
        }
        avatar.setOnClickListener(clickListener);
    }

    /**
     * A letter avatar generated from the nickname and user id is always built first. With no
     * avatar file it is shown directly. Otherwise it becomes the placeholder for the remote load,
     * and a bundled drawable is used instead when generation returns null.
     */
    private void bindAvatar(CircleImageView avatar, MomentItem post) {
        String letters = AvatarGenerator.firstLetter(post.getNickname());
        Bitmap defaultAvatar = AvatarGenerator.generateAvatar(letters, post.getUserId());
        if (TextUtils.isEmpty(post.getAvatar())) {
            avatar.setImageBitmap(defaultAvatar);
            return;
        }
        Drawable defaultDrawable = defaultAvatar != null
                ? new BitmapDrawable(avatar.getResources(), defaultAvatar)
                : ContextCompat.getDrawable(avatar.getContext(), R.drawable.default_avatar_yuan_60_3x);
        AvatarLoader.loadS3Avatar(avatar.getContext(), post.getUserId(), post.getAvatar(), avatar,
                20, defaultDrawable, false, false);
    }

    /**
     * Rebuilds an AvatarInfo from the cached fields so the helper gets the same shape
     * setInteraction received. Returns null while there is no interaction.
     */
    private AvatarInfo buildInteractionInfo() {
        if (interactionCount <= 0) return null;
        AvatarInfo avatarInfo = new AvatarInfo();
        avatarInfo.senderAvatarFileName = interactionAvatar;
        avatarInfo.senderNickname = interactionName;
        avatarInfo.content = interactionSummary;
        return avatarInfo;
    }

    /**
     * Only the chip is clickable. The root row is made non-clickable so taps beside the chip do
     * nothing.
     */
    private void bindInteractionEntry(InteractionEntryViewHolder holder) {
        MomentsInteractionHelper.setInteractionEntry(
                holder.chip,
                holder.avatar,
                holder.text,
                interactionCount,
                buildInteractionInfo());
        holder.itemView.setClickable(false);
        holder.itemView.setOnClickListener(null);
        holder.chip.setOnClickListener(this::onInteractionEntryClick);
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself. Any view
     * type other than the three listed gets a post row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.moments_header, parent, false);
            return new HeaderViewHolder(headerView);
        }
        if (viewType == TYPE_INTERACTION_ENTRY) {
            View entryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.moments_feed_interaction_entry, parent, false);
            return new InteractionEntryViewHolder(entryView);
        }
        if (viewType == TYPE_LOADING_FOOTER) {
            View footerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.moments_feed_loading_footer, parent, false);
            return new LoadingFooterViewHolder(footerView);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.moments_feed_item, parent, false);
        return new PostViewHolder(view);
    }

    /**
     * Sets three states. A post that is not publishing hides the bar. A publishing post with a
     * corrupt source shows a red error and no progress. A normal publishing post shows the
     * spinner, the hint, and a percent only when a non-negative progress is known. The percent is
     * truncated, so 42.9 shows as "42%". The action button is hidden for local posts regardless of
     * state.
     */
    private void bindPublishStatus(PostViewHolder holder, MomentItem item) {
        boolean publishing = item.isPublishing();
        holder.publishingBar.setVisibility(publishing ? View.VISIBLE : View.GONE);
        holder.actionButton.setVisibility(item.isLocalPost() ? View.GONE : View.VISIBLE);
        if (!publishing) {
            holder.publishingPercent.setVisibility(View.GONE);
            return;
        }
        if (item.isSourceCorrupt()) {
            holder.publishingProgress.setVisibility(View.GONE);
            holder.publishingPercent.setVisibility(View.GONE);
            holder.publishingText.setText(R.string.moments_publish_source_corrupt);
            holder.publishingText.setTextColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.red_for_text));
            return;
        }

        holder.publishingProgress.setVisibility(View.VISIBLE);
        holder.publishingText.setText(R.string.moments_publishing_hint);
        holder.publishingText.setTextColor(
                ContextCompat.getColor(holder.itemView.getContext(), R.color.black_white));
        float progress = item.getPublishProgress();
        if (item.hasPublishProgress() && progress >= 0f) {
            holder.publishingPercent.setVisibility(View.VISIBLE);
            holder.publishingPercent.setText(String.format(Locale.getDefault(), "%d%%", (int) progress));
        } else {
            holder.publishingPercent.setVisibility(View.GONE);
        }
    }

    /**
     * Shrinks the location's maximum width by 20dp for each icon shown beside it, with a floor of
     * 48dp. For example, at density 2 with a base of 300px and both icons, the limit is 300 - 80 =
     * 220px. A base of 100px would give 100 - 80 = 20px, which is raised to 96px.
     */
    private void bindLocation(PostViewHolder holder, MomentItem item,
                              boolean hasDeleteIcon, boolean hasPrivateIcon) {
        holder.time.setText(MomentsTimeText.formatRelativeTime(holder.itemView.getContext(), item.getCreateTime()));
        int widthBase = holder.itemView.getResources()
                .getDimensionPixelSize(R.dimen.moments_item_location_max_width);
        // Leave room for the private and delete icons next to the location
        int occupiedByIcons = 0;
        if (hasPrivateIcon) occupiedByIcons += dpToPx(holder.itemView, 20);
        if (hasDeleteIcon) occupiedByIcons += dpToPx(holder.itemView, 20);
        // The floor keeps the location visible even when the base width minus icon space is small
        // or negative.
        int maxLocationWidth = Math.max(dpToPx(holder.itemView, 48), widthBase - occupiedByIcons);
        holder.location.setMaxWidth(maxLocationWidth);
        if (item.hasLocation()) {
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(item.getLocation());
        } else {
            holder.location.setVisibility(View.GONE);
            holder.location.setText("");
        }
    }

    /**
     * On their own posts, authors see the list of people they mentioned. On other people's posts,
     * a user sees a short hint only when their id is in the mention list. In every other case the
     * hint is hidden and cleared.
     */
    private void bindMentions(PostViewHolder holder, MomentItem item) {
        if (holder.mentionHint == null || item == null) return;
        if (isPostByCurrentUser(item)) {
            List<String> names = item.getMentionNames();
            if (names != null && !names.isEmpty()) {
                List<String> userIds = item.getMentionUserIds();
                List<String> displayNames = new ArrayList<>(names.size());
                for (int i = 0; i < names.size(); i++) {
                    // Ids are matched to names by index. A name with no id at that index is
                    // resolved by name alone.
                    String userId = userIds != null && i < userIds.size() ? userIds.get(i) : null;
                    displayNames.add(MomentsNicknames.resolveDisplayName(userId, names.get(i)));
                }
                holder.mentionHint.setVisibility(View.VISIBLE);
                holder.mentionHint.setText(holder.itemView.getContext().getString(
                        R.string.moments_mention_users_prefix) + TextUtils.join("、", displayNames));
                return;
            }
        } else {
            List<String> userIds = item.getMentionUserIds();
            if (!TextUtils.isEmpty(currentUserId) && userIds != null && userIds.contains(currentUserId)) {
                holder.mentionHint.setVisibility(View.VISIBLE);
                holder.mentionHint.setText(R.string.moments_mention_me);
                return;
            }
        }
        holder.mentionHint.setVisibility(View.GONE);
        holder.mentionHint.setText("");
    }

    /**
     * Full bind of a post row. Delete and privacy visibility are decided before bindLocation
     * because it needs both results to size the location. Exactly one of the video container or
     * the image grid is shown.
     */
    private void bindItem(PostViewHolder holder, MomentItem post, int adapterPosition) {
        holder.nickname.setText(MomentsNicknames.resolveDisplayName(post.getUserId(), post.getNickname()));
        TextCollapseHelper.bindCollapsibleText(holder.content, holder.expandToggle, post.getContent(), post.getMomentId(),
                expandedIds, (momentId, expanded) -> setExpanded(holder.getAdapterPosition(), momentId, expanded));
        boolean hasDeleteIcon = bindDeleteButton(holder, post);
        boolean hasPrivateIcon = bindPrivateIcon(holder, post);
        bindMentions(holder, post);
        bindLocation(holder, post, hasDeleteIcon, hasPrivateIcon);
        bindPublishStatus(holder, post);
        bindAvatar(holder.avatar, post);
        bindAvatarClick(holder.avatar, post);
        if (post.isVideo()) {
            bindVideo(holder, post);
            holder.imageGrid.setVisibility(View.GONE);
        } else {
            holder.videoContainer.setVisibility(View.GONE);
            bindImageGrid(holder, post);
        }
        bindLikesAndComments(holder, post);
        holder.actionButton.setOnClickListener(v -> onPostActionClick(post, holder, v));
    }

    /**
     * The grid reference width is the screen width minus 82dp. One image is sized from its own
     * dimensions. Several images get square cells computed from the reference width, the 4px
     * spacing and the count. A new layout manager and adapter are created on every bind, so
     * nothing from a recycled post carries over.
     */
    private void bindImageGrid(PostViewHolder holder, MomentItem post) {
        List<String> images = post.getImages();
        if (!post.hasImages()) {
            holder.imageGrid.setVisibility(View.GONE);
            return;
        }
        holder.imageGrid.setVisibility(View.VISIBLE);
        final int imageCount = images.size();
        int lm = GridLayoutMath.columnCountFor(imageCount);
        int referenceWidth = holder.itemView.getResources().getDisplayMetrics().widthPixels
                - dpToPx(holder.itemView, 82);
        int spanSpacing = dpToPx(holder.itemView, 4);

        int itemWidth, itemHeight;

        if (imageCount == 1) {
            int[] size = computeImageSize(holder, post, images.get(0), referenceWidth);
            itemWidth = size[0];
            itemHeight = size[1];
        } else {
            itemWidth = GridLayoutMath.computeItemWidth(referenceWidth, spanSpacing, imageCount);
            itemHeight = itemWidth;
        }

        ViewGroup.LayoutParams layoutParams = holder.imageGrid.getLayoutParams();
        if (imageCount == 1) {
            layoutParams.width = itemWidth;
        } else {
            // Four images use a width computed from the cell size and spacing. Other counts use
            // -1, which is ViewGroup.LayoutParams.MATCH_PARENT.
            layoutParams.width = (imageCount == 4) ? GridLayoutMath.calcTotalWidth(itemWidth, spanSpacing) : -1;
        }
        holder.imageGrid.setLayoutParams(layoutParams);

        GridLayoutManager layoutManager = new GridLayoutManager(holder.itemView.getContext(), lm);
        holder.imageGrid.setLayoutManager(layoutManager);

        // Old decorations are removed first because they accumulate on a recycled grid and would
        // add spacing again on every bind. A single image gets no decoration.
        while (holder.imageGrid.getItemDecorationCount() > 0) {
            holder.imageGrid.removeItemDecorationAt(0);
        }
        if (imageCount > 1) {
            holder.imageGrid.addItemDecoration(
                    new MomentsImageGridSpacingDecoration(lm, spanSpacing));
        }

        MomentsImageGridAdapter imageGridAdapter = new MomentsImageGridAdapter();
        imageGridAdapter.setItemSize(itemWidth, itemHeight);
        imageGridAdapter.replaceItems(images);
        // The preview receives the full image list and the tapped index so it can page through all
        // of the post's images.
        imageGridAdapter.setItemClickListener(index -> openImagePreview(holder, images, index));
        holder.imageGrid.setAdapter(imageGridAdapter);
    }

    /**
     * Sizes both the thumbnail and its container from the same width-based calculation as images.
     * The container gets LinearLayout params when its current params are of another type. Both
     * views start playback, so a tap anywhere on the frame works.
     */
    private void bindVideo(PostViewHolder holder, MomentItem post) {
        holder.videoContainer.setVisibility(View.VISIBLE);
        int baseW = holder.itemView.getResources().getDisplayMetrics().widthPixels - dpToPx(holder.itemView, 82);
        int[] size = MediaSizeCalculator.calcFitSize(holder.itemView.getContext(), baseW, post.getVideoWidth(), post.getVideoHeight());
        ViewGroup.LayoutParams imgParams = holder.videoThumb.getLayoutParams();
        if (imgParams != null) {
            imgParams.width = size[0];
            imgParams.height = size[1];
            holder.videoThumb.setLayoutParams(imgParams);
        }
        ViewGroup.LayoutParams frameParams = holder.videoContainer.getLayoutParams();
        if (frameParams instanceof LinearLayout.LayoutParams) {
            frameParams.width = size[0];
            frameParams.height = size[1];
            holder.videoContainer.setLayoutParams(frameParams);
        } else {
            holder.videoContainer.setLayoutParams(new LinearLayout.LayoutParams(size[0], size[1]));
        }
        VideoThumbLoader.displayThumb(holder.itemView.getContext(), post.getVideoUrl(), post.getVideoCover(), holder.videoThumb);
        View.OnClickListener playListener = v -> openVideo(post, v);
        holder.videoContainer.setOnClickListener(playListener);
        holder.videoThumb.setOnClickListener(playListener);
    }

    /**
     * Uses the post's stored dimensions. When those are missing, it reads them from the file only
     * for non-http paths, which avoids a network fetch during bind. With no usable size it falls
     * back to a square of at most 180dp; for example, density 3 and a reference width of 900px
     * give 540×540.
     */
    private int[] computeImageSize(PostViewHolder holder, MomentItem post, String imageUrl, int referenceWidth) {
        int width = post.getImageWidth();
        int height = post.getImageHeight();
        if ((width <= 0 || height <= 0) && !TextUtils.isEmpty(imageUrl) && !AssetFileCache.isHttpUrl(imageUrl)) {
            int[] local = ImageSizeUtils.getImageSize(imageUrl);
            width = local[0];
            height = local[1];
        }
        if (width > 0 && height > 0) {
            return ImageSizeUtils.thumbSize(holder.itemView.getContext(), referenceWidth, width, height);
        }
        int fallbackSize = Math.min(referenceWidth, dpToPx(holder.itemView, 180));
        return new int[]{fallbackSize, fallbackSize};
    }

    /**
     * The whole comment area is hidden only when there are neither likes nor comments. Likes are
     * detected from the plain likes list, while their names may come from likers. The like summary
     * view is hidden on every path. The divider shows only when both parts are present.
     */
    private void bindLikesAndComments(PostViewHolder holder, MomentItem post) {
        boolean hasLikes = post.getLikes() != null && !post.getLikes().isEmpty();
        boolean hasComments = post.getComments() != null && !post.getComments().isEmpty();
        if (!hasLikes && !hasComments) {
            holder.commentArea.setVisibility(View.GONE);
            holder.likeSummary.setVisibility(View.GONE);
            return;
        }
        holder.commentArea.setVisibility(View.VISIBLE);
        holder.likeSummary.setVisibility(View.GONE);
        if (hasLikes) {
            holder.likeList.setVisibility(View.VISIBLE);
            holder.likeList.setText(buildLikeText(holder.itemView.getContext(),
                    holder.itemView.getContext().getString(R.string.moments_like_prefix),
                    getLikeNames(post)));
        } else {
            holder.likeList.setVisibility(View.GONE);
        }
        if (hasComments) {
            holder.commentList.setVisibility(View.VISIBLE);
            Context context = holder.commentList.getContext();
            int commentTextColor = ContextCompat.getColor(context, R.color.moments_comment_body_text);
            int linkColor = ContextCompat.getColor(context, R.color.moments_link_text);
            holder.commentList.setText(buildCommentText(post, post.getComments(), commentTextColor, linkColor));

            // Link movement is required for the ClickableSpans to receive taps. A transparent
            // highlight avoids a coloured flash on the tapped line. Without a listener, the
            // movement method is cleared so a recycled row does not keep it.
            if (commentActionListener != null) {
                holder.commentList.setMovementMethod(LinkMovementMethod.getInstance());
                holder.commentList.setHighlightColor(Color.TRANSPARENT);
            } else {
                holder.commentList.setMovementMethod(null);
            }
        } else {
            holder.commentList.setVisibility(View.GONE);
            holder.commentList.setMovementMethod(null);
        }
        holder.likeCommentDivider.setVisibility(hasLikes && hasComments ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatches on holder class rather than view type. Post rows index posts after removing the
     * header offset. A header is bound only when a HeaderBinder is set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder && headerBinder != null) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerBinder.onHeaderBind(headerViewHolder);
            bindHeader(headerViewHolder);
            return;
        }
        if (holder instanceof InteractionEntryViewHolder) {
            bindInteractionEntry((InteractionEntryViewHolder) holder);
            return;
        }
        if (holder instanceof PostViewHolder) {
            bindItem((PostViewHolder) holder, posts.get(toDataPosition(position)), position);
            return;
        }
        if (holder instanceof LoadingFooterViewHolder) {
            LoadingFooterViewHolder footerViewHolder = (LoadingFooterViewHolder) holder;
            footerViewHolder.startLoadingAnimation();
        }
    }

    /**
     * Recognised string payloads rebind only one part of a post row. Any other payload, or no
     * payload, falls through to the full bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Partial rebinds: interaction payload wins over publish progress
        if (holder instanceof PostViewHolder && !payloads.isEmpty()) {
            boolean updateInteraction = false;
            boolean updatePublishProgress = false;
            for (Object payload : payloads) {
                if ("interaction".equals(payload)) {
                    updateInteraction = true;
                    continue;
                }
                if ("publish_progress".equals(payload)) {
                    updatePublishProgress = true;
                }
            }
            if (updateInteraction) {
                bindLikesAndComments((PostViewHolder) holder, posts.get(toDataPosition(position)));
                return;
            }
            if (updatePublishProgress) {
                bindPublishStatus((PostViewHolder) holder, posts.get(toDataPosition(position)));
                return;
            }
        }
        onBindViewHolder(holder, position);
    }

    /**
     * Header rows plus posts, plus one when the footer is shown. For example, an interaction
     * entry, five posts and a footer give 2 + 5 + 1 = 8.
     */
    @Override
    public int getItemCount() {
        int count = getHeaderCount() + posts.size();
        return loadingFooterShown ? count + 1 : count;
    }

    /**
     * The order of checks decides overlaps: position 0 is always the header, position 1 is the
     * entry only while interactions exist, and the last position is the footer only when shown.
     * Everything else is a post.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_HEADER;
        if (hasInteraction() && position == 1) return TYPE_INTERACTION_ENTRY;
        if (loadingFooterShown && position == getItemCount() - 1) {
            return TYPE_LOADING_FOOTER;
        }
        return TYPE_ITEM;
    }

    public interface OnCoverClickListener {
        void onCoverClick();
    }

    /**
     * Target for header taps and for the current user's own avatar taps in post rows.
     */
    private OnCoverClickListener coverClickListener;

    public void setCoverClickListener(OnCoverClickListener listener) {
        this.coverClickListener = listener;
    }

    /**
     * Stores the new progress on the matching item and notifies with the "publish_progress"
     * payload, so only the publishing bar is rebound instead of reloading the images and avatar.
     * Unknown ids and empty ids are ignored.
     */
    public void updatePublishProgress(String momentId, float progress) {
        if (TextUtils.isEmpty(momentId)) return;
        for (int i = 0; i < posts.size(); i++) {
            MomentItem p = posts.get(i);
            if (momentId.equals(p.getMomentId())) {
                p.setPublishProgress(progress);
                notifyItemChanged(i + getHeaderCount(), "publish_progress");
                return;
            }
        }
    }



}
