/*
 * Feeds a user profile screen's RecyclerView: position 0 is a header bound by an outside listener,
 * then one row per timeline item, then an optional loading footer. Each post row shows the date
 * label from MomentsTimeline, collapsible text whose expanded state is kept per post id, and a
 * horizontal strip of thumbnails. A video post shows one play thumbnail; otherwise each image path
 * gets its own thumbnail. Taps on the row, the date column, the body, the text, or empty space in
 * the strip go to the post click listener. Thumbnail taps open the video player or the image
 * preview instead.
 */
package com.selsatec.chat.logic.moments;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.moments.ImagePreviewLauncher;
import app.moments.MomentsImageLoader;
import app.moments.MomentsVideoPlayer;
import app.moments.VideoThumbLoader;

import com.selsatec.chat.R;

import model.MomentItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MomentsUserProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_POST = 1;
    private static final int TYPE_FOOTER = 2;

    public interface HeaderBindListener {
        void onHeaderBind(HeaderViewHolder holder);
    }

    public interface PostClickListener {
        void onPostClick(MomentItem post);
    }

    /**
     * Timeline rows in display order; the adapter position of each row is its index plus 1,
     * because the header comes first.
     */
    private final List<MomentsTimeline.TimelineItem> items = new ArrayList<>();
    /**
     * Ids of posts whose text is expanded; cleared whenever setPosts replaces the rows, so a new
     * list starts collapsed.
     */
    private final Set<String> expandedIds = new HashSet<>();

    private HeaderBindListener headerListener;
    private boolean hasFooter;
    private PostClickListener postClickListener;

    public void setHeaderListener(HeaderBindListener headerListener) {
        this.headerListener = headerListener;
    }

    /**
     * Rebinds everything only when the flag actually changes, because it adds or removes the last
     * position.
     */
    public void setHasFooter(boolean hasFooter) {
        if (this.hasFooter == hasFooter) {
            return;
        }
        this.hasFooter = hasFooter;
        notifyDataSetChanged();
    }

    public void setPostClickListener(PostClickListener postClickListener) {
        this.postClickListener = postClickListener;
    }

    public void setPosts(List<MomentsTimeline.TimelineItem> posts) {
        items.clear();
        expandedIds.clear();
        if (posts != null) {
            items.addAll(posts);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The header is always counted. For example, 3 rows with a footer give 5 positions: header
        // at 0, posts at 1 to 3, and the footer at 4.
        int count = 1 + items.size();
        if (hasFooter) {
            count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // The footer check comes after the header check, so with no posts and a footer the footer
        // sits at position 1.
        if (hasFooter && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_POST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View header = inflater.inflate(R.layout.moments_user_profile_header, parent, false);
            return new HeaderViewHolder(header);
        }
        if (viewType == TYPE_FOOTER) {
            View footer = inflater.inflate(R.layout.moments_feed_loading_footer, parent, false);
            return new FooterViewHolder(footer);
        }
        View post = inflater.inflate(R.layout.moments_user_profile_post_item, parent, false);
        return new PostViewHolder(post);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header's content is entirely up to the listener; without one, the inflated layout
        // stays unbound.
        if (holder instanceof HeaderViewHolder) {
            if (headerListener != null) {
                headerListener.onHeaderBind((HeaderViewHolder) holder);
            }
            return;
        }
        if (holder instanceof PostViewHolder) {
            // Subtracts 1 to skip the header when indexing into items.
            bindPost((PostViewHolder) holder, items.get(position - 1));
            return;
        }
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).startLoadingAnimation();
        }
    }

    private void bindPost(PostViewHolder holder, MomentsTimeline.TimelineItem entry) {
        MomentItem post = entry.post;
        MomentsTimeline.DateLabel dateLabel = entry.label;
        // A row without a label hides its date block as INVISIBLE rather than GONE, so it keeps
        // the same column width as labelled rows and posts stay aligned.
        if (dateLabel != null && dateLabel.hasLabel) {
            holder.dateBlock.setVisibility(View.VISIBLE);
            holder.datePrimary.setText(dateLabel.primaryText);
            if (!TextUtils.isEmpty(dateLabel.secondaryText)) {
                holder.dateSecondary.setVisibility(View.VISIBLE);
                holder.dateSecondary.setText(dateLabel.secondaryText);
            } else {
                holder.dateSecondary.setVisibility(View.GONE);
            }
        } else {
            holder.dateBlock.setVisibility(View.INVISIBLE);
            holder.datePrimary.setText(null);
            holder.dateSecondary.setVisibility(View.GONE);
        }

        // The collapse helper reads expandedIds for this post id and reports toggles through
        // onExpandChanged.
        TextCollapseHelper.bindCollapsibleText(holder.postContent, holder.expandToggle,
                post.getContent(), post.getPostId(), expandedIds,
                (postId, expanded) -> onExpandChanged(holder, postId, expanded));

        // Holders are recycled, so thumbnails left from a previously bound post are removed before
        // new ones are added.
        holder.mediaRow.removeAllViews();
        // A video post shows only its video thumbnail, even if it also has image paths.
        if (post.isVideo()) {
            holder.mediaScroll.setVisibility(View.VISIBLE);
            addVideoThumb(holder, post);
        } else if (post.getImagePaths() != null && !post.getImagePaths().isEmpty()) {
            holder.mediaScroll.setVisibility(View.VISIBLE);
            int imageIndex = 0;
            for (String path : post.getImagePaths()) {
                // Each thumbnail remembers its index, so the preview opens at the image that was
                // tapped.
                addMediaThumb(holder, path, post.getImagePaths(), imageIndex++);
            }
        } else {
            holder.mediaScroll.setVisibility(View.GONE);
        }
        bindPostClicks(holder, post);
    }

    /**
     * The same post click is set on several nested views so that a tap on any of them opens the
     * post. The media strip instead receives a touch listener, so that taps on thumbnails still
     * reach their own click handlers.
     */
    private void bindPostClicks(PostViewHolder holder, MomentItem post) {
        View.OnClickListener openPostDetail = v -> onPostClicked(post, v);
        holder.itemView.setOnClickListener(openPostDetail);
        holder.dateColumn.setOnClickListener(openPostDetail);
        holder.postBody.setOnClickListener(openPostDetail);
        holder.postContent.setOnClickListener(openPostDetail);
        holder.mediaScroll.setOnTouchListener((v, event) ->
                onMediaTouch(holder, openPostDetail, v, event));
    }

    private void onPostClicked(MomentItem post, View anchor) {
        if (postClickListener != null && post != null) {
            postClickListener.onPostClick(post);
        }
    }

    // A touch released on the media strip outside any thumbnail counts as a post click.
    private static boolean onMediaTouch(PostViewHolder holder, View.OnClickListener openPostDetail,
                                        View v, MotionEvent event) {
        // A hidden strip never consumes the touch. Returning false in every other case lets the
        // strip scroll and lets thumbnail clicks run.
        if (holder.mediaScroll.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP
                && !isTouchInside(holder.mediaScroll, holder.mediaRow, event)) {
            openPostDetail.onClick(v);
            return true;
        }
        return false;
    }

    /**
     * Records the new state by post id, then rebinds the row so the text and toggle reflect it; if
     * the holder is no longer bound to a position, only the set is updated.
     */
    private void onExpandChanged(PostViewHolder holder, String postId, boolean expanded) {
        if (expanded) {
            expandedIds.add(postId);
        } else {
            expandedIds.remove(postId);
        }
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    /**
     * Shows a play overlay. When the post has neither a video path nor a thumbnail path, a
     * placeholder image is used; otherwise the loader is given both paths.
     */
    private void addVideoThumb(PostViewHolder holder, MomentItem post) {
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View media = inflater.inflate(R.layout.moments_user_profile_media_thumb, holder.mediaRow, false);
        ImageView image = media.findViewById(R.id.moments_profile_media_image);
        ImageView play = media.findViewById(R.id.moments_profile_media_play);
        play.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(post.getVideoPath()) && TextUtils.isEmpty(post.getThumbPath())) {
            image.setImageResource(R.drawable.moments_image_placeholder);
        } else {
            VideoThumbLoader.displayThumb(holder.itemView.getContext(), post.getVideoPath(), post.getThumbPath(), image);
        }
        View.OnClickListener openVideo = v -> openVideo(post, holder, v);
        media.setClickable(true);
        media.setOnClickListener(openVideo);
        holder.mediaRow.addView(media);
    }

    /**
     * Image thumbnails hide the play overlay; a tap opens the preview over the full path list at
     * this thumbnail's index.
     */
    private void addMediaThumb(PostViewHolder holder, String imagePath, List<String> imagePaths, int imageIndex) {
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        View media = inflater.inflate(R.layout.moments_user_profile_media_thumb, holder.mediaRow, false);
        ImageView image = media.findViewById(R.id.moments_profile_media_image);
        ImageView play = media.findViewById(R.id.moments_profile_media_play);
        play.setVisibility(View.GONE);
        MomentsImageLoader.loadImage(image, imagePath);
        View.OnClickListener openViewer = v -> openImageViewer(holder, imagePaths, imageIndex, v);
        media.setClickable(true);
        media.setOnClickListener(openViewer);
        holder.mediaRow.addView(media);
    }

    private static void openVideo(MomentItem post, PostViewHolder holder, View anchor) {
        // A video post with an empty path shows a thumbnail, but tapping it does nothing.
        if (!TextUtils.isEmpty(post.getVideoPath())) {
            MomentsVideoPlayer.playVideo(holder.itemView.getContext(), post.getVideoPath());
        }
    }

    private static void openImageViewer(PostViewHolder holder, List<String> imagePaths, int imageIndex, View anchor) {
        ImagePreviewLauncher.launch(holder.itemView.getContext(), imagePaths, imageIndex);
    }

    /**
     * Maps each thumbnail's bounds into the scroll view's content coordinates, then subtracts its
     * scroll offset, so the rectangle is in the same local coordinates as the touch event. An
     * empty strip always counts as outside.
     */
    private static boolean isTouchInside(View scroll, ViewGroup mediaRow, MotionEvent event) {
        if (!(scroll instanceof ViewGroup) || mediaRow.getChildCount() == 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        ViewGroup scrollGroup = (ViewGroup) scroll;
        Rect frame = new Rect();
        for (int i = 0; i < mediaRow.getChildCount(); i++) {
            View child = mediaRow.getChildAt(i);
            frame.set(0, 0, child.getWidth(), child.getHeight());
            scrollGroup.offsetDescendantRectToMyCoords(child, frame);
            frame.offset(-scrollGroup.getScrollX(), -scrollGroup.getScrollY());
            if (frame.contains((int) x, (int) y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the header views for HeaderBindListener, which fills them in; this adapter never reads
     * them itself.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView coverImage;
        final View coverFrost;
        final View bottomColumn;
        final TextView nicknameView;
        final CircleImageView avatarView;
        final TextView signatureView;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.moments_user_profile_header_root);
            coverImage = itemView.findViewById(R.id.moments_user_profile_cover);
            coverFrost = itemView.findViewById(R.id.moments_user_profile_cover_frost);
            bottomColumn = itemView.findViewById(R.id.moments_user_profile_bottom_column);
            nicknameView = itemView.findViewById(R.id.moments_user_profile_nickname);
            avatarView = itemView.findViewById(R.id.moments_user_profile_avatar);
            signatureView = itemView.findViewById(R.id.moments_user_profile_signature);
        }
    }

    /**
     * One post row: the date column on one side, and the body with its text, expand toggle and
     * media strip on the other.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
        final View dateColumn;
        final View dateBlock;
        final TextView datePrimary;
        final TextView dateSecondary;
        final View postBody;
        final TextView postContent;
        final TextView expandToggle;
        final HorizontalScrollView mediaScroll;
        final LinearLayout mediaRow;

        PostViewHolder(@NonNull View itemView) {
            super(itemView);
            dateColumn = itemView.findViewById(R.id.moments_profile_date_column);
            dateBlock = itemView.findViewById(R.id.moments_profile_date_block);
            datePrimary = itemView.findViewById(R.id.moments_profile_date_primary);
            dateSecondary = itemView.findViewById(R.id.moments_profile_date_secondary);
            postBody = itemView.findViewById(R.id.moments_profile_post_body);
            postContent = itemView.findViewById(R.id.moments_profile_post_content);
            expandToggle = itemView.findViewById(R.id.moments_profile_post_expand_toggle);
            mediaScroll = itemView.findViewById(R.id.moments_profile_media_scroll);
            mediaRow = itemView.findViewById(R.id.moments_profile_media_row);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        private final ImageView loadingIcon;

        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            loadingIcon = itemView.findViewById(R.id.moments_feed_footer_loading_icon);
        }

        /**
         * Starts the loading icon's frame animation each time the footer is bound, but only when
         * its drawable is an AnimationDrawable.
         */
        void startLoadingAnimation() {
            if (loadingIcon != null && loadingIcon.getDrawable() instanceof android.graphics.drawable.AnimationDrawable) {
                ((android.graphics.drawable.AnimationDrawable) loadingIcon.getDrawable()).start();
            }
        }
    }
}
