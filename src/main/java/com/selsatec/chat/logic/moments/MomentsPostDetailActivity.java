/*
 * Shows one moment post from the JSON in the intent extra "moment_item_json": the author row,
 * collapsible text, an image grid or a video thumbnail, time, location, and an interaction area of
 * like avatars and comments. onInitData looks up the views, wires the comment composer and
 * buttons, and calls renderPost, which fills every part from the shared moment field. Likes are
 * applied locally first, and like, post-delete and comment-delete requests run on new threads
 * whose results come back through runOnUiThread. Each local change to moment is written to the
 * caches and to the activity result by recordUpdateResult, while a deleted post clears the caches
 * and closes with RESULT_OK. Missing liker avatars trigger profile fetches, and loadingUserIds
 * keeps at most one fetch per uid in flight.
 */
package com.selsatec.chat.logic.moments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.moments.CommentDeletePopup;
import app.moments.GridLayoutMath;
import app.moments.ImagePreviewLauncher;
import app.moments.ImageSizeUtils;
import app.moments.MediaSizeCalculator;
import app.moments.MomentJson;
import app.moments.MomentsActionPopup;
import app.moments.MomentsCache;
import app.moments.MomentsErrorUtils;
import app.moments.MomentsLog;
import app.moments.MomentsNicknames;
import app.moments.MomentsRequestHelper;
import app.moments.MomentsTimeText;
import app.moments.MomentsVideoPlayer;
import moments.UrlChecker;
import app.moments.VideoThumbLoader;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.ConfirmDialog;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.ThreadUtils2;

public class MomentsPostDetailActivity extends ActivityRoot {

    /**
     * The post on screen. Render and action methods dereference it without checks, which works
     * because onInitData finishes the screen when it is null. onMomentUpdated replaces it
     * outright, while the like and comment-delete paths change it in place.
     */
    private model.MomentItem moment;

    private CircleImageView avatarView;
    private TextView nicknameView;
    private TextView contentView;
    private TextView expandToggleView;
    private RecyclerView imageGridView;
    private FrameLayout videoContainer;
    private ImageView videoThumbView;
    private TextView timeView;
    private TextView locationView;
    private ImageView visibilityIcon;
    private ImageView deleteButton;
    private ImageView actionButton;
    private View interactionArea;
    private View likeRow;
    private LinearLayout likeAvatarsLayout;
    private View likeCommentDivider;
    private RecyclerView commentListView;

    private MomentsPostDetailCommentAdapter commentAdapter;
    private CommentComposer commentInputBar;
    private MomentsActionPopup actionPopup;
    private CommentDeletePopup commentActionPopup;

    /**
     * Read once in onInitData and null when there is no current user. In that case isOwnPost is
     * false and onCommentClicked never offers the delete menu.
     */
    private String currentUserId;
    /**
     * Ids of posts whose text is expanded. It is handed to TextCollapseHelper on every render and
     * updated only in onExpandChanged.
     */
    private final Set<String> expandedIds = new HashSet<>();
    /**
     * Uids with a profile request in flight. It is only read or changed on the UI thread, because
     * removals are posted back through runOnUiThread, so a plain HashSet is enough.
     */
    private final Set<String> loadingUserIds = new HashSet<>();

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.moments_post_detail_title_bar;
        setContentView(R.layout.moments_post_detail_activity);
        setTitle(R.string.moments_post_detail_title);

        // The moment is null when the extra is missing or MomentJson cannot parse it. Finishing
        // here, before any view lookup, keeps the render methods below from dereferencing null.
        if (moment == null) {
            MomentsLog.logWarn("[ProfileDetail] item null, finish");
            finish();
            return;
        }
        MomentsLog.logInfo("[ProfileDetail] initViews ok postId=" + moment.getId());
        MomentsNicknames.resolveNicknames(moment);

        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        currentUserId = currentUser != null ? currentUser.getUser_uid() : null;

        avatarView = (CircleImageView) findViewById(R.id.moments_detail_avatar);
        nicknameView = (TextView) findViewById(R.id.moments_detail_nickname);
        contentView = (TextView) findViewById(R.id.moments_detail_content);
        expandToggleView = (TextView) findViewById(R.id.moments_detail_expand_toggle);
        imageGridView = (RecyclerView) findViewById(R.id.moments_detail_image_grid);
        videoContainer = (FrameLayout) findViewById(R.id.moments_detail_video_container);
        videoThumbView = (ImageView) findViewById(R.id.moments_detail_video_thumb);
        timeView = (TextView) findViewById(R.id.moments_detail_time);
        locationView = (TextView) findViewById(R.id.moments_detail_location);
        visibilityIcon = (ImageView) findViewById(R.id.moments_detail_visibility_icon);
        deleteButton = (ImageView) findViewById(R.id.moments_detail_delete);
        actionButton = (ImageView) findViewById(R.id.moments_detail_action_btn);
        interactionArea = findViewById(R.id.moments_detail_interaction_area);
        likeRow = findViewById(R.id.moments_detail_like_row);
        likeAvatarsLayout = (LinearLayout) findViewById(R.id.moments_detail_like_avatars);
        likeCommentDivider = findViewById(R.id.moments_detail_like_comment_divider);
        commentListView = (RecyclerView) findViewById(R.id.moments_detail_comment_list);

        // Comment taps go to onCommentClicked, which opens either the delete menu or a reply,
        // depending on who wrote the comment.
        commentAdapter = new MomentsPostDetailCommentAdapter();
        commentListView.setLayoutManager(new LinearLayoutManager(this));
        commentListView.setAdapter(commentAdapter);
        commentAdapter.setOnCommentClickListener(this::onCommentClicked);

        // The composer reports a posted comment by handing a moment to onMomentUpdated, which
        // replaces the field and records the result.
        commentInputBar = new CommentComposer(this);
        commentInputBar.attach(findViewById(R.id.moments_comment_input_root));
        commentInputBar.setOnCommentListener(this::onMomentUpdated);

        deleteButton.setOnClickListener(this::onDeleteClicked);
        actionButton.setOnClickListener(this::onActionClicked);

        // Rendering runs last, after every view, listener and adapter is in place.
        renderPost();
    }

    @Override
    protected void initDataFromIntent() {
        // This is the same key recordUpdateResult writes, so the caller reads the edited moment
        // back under the key it sent.
        String json = getIntent().getStringExtra("moment_item_json");
        // Logs -1 for a missing extra, which sets it apart from an empty string of length 0.
        MomentsLog.logInfo("[ProfileDetail] initDataFromIntent jsonLen=" + (json != null ? json.length() : -1));
        moment = MomentJson.parseMoment(json);
        MomentsLog.logInfo("[ProfileDetail] parse item=" + (moment != null ? "postId=" + moment.getId() : "null"));
    }

    @Override
    public void onBackPressed() {
        // When the composer was open, dismiss closes it and the press is consumed. Only a later
        // back press records the result and leaves.
        if (commentInputBar != null && commentInputBar.dismiss()) {
            return;
        }
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the latest moment.
        recordUpdateResult();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Popups, the delete dialog and the composer are torn down here so none outlives the
        // activity window.
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
        dismissCommentPopup();
        dismissDeleteDialog();
        if (commentInputBar != null) commentInputBar.detach();
        super.onDestroy();
    }

    /**
     * Fills the header, text, media, footer and interaction area from moment. It runs again on
     * every expand or collapse, so each step resets the views it touches rather than appending to
     * them.
     */
    private void renderPost() {
        nicknameView.setText(MomentsNicknames.resolveDisplayName(moment.getUserUid(), moment.getNickname()));
        loadAvatar(avatarView, moment);

        // The helper reads expandedIds to choose the collapsed or expanded state and reports
        // toggles to onExpandChanged.
        TextCollapseHelper.bindCollapsibleText(
                contentView,
                expandToggleView,
                moment.getContentText(),
                moment.getId(),
                expandedIds,
                this::onExpandChanged);

        renderImageArea();

        timeView.setText(MomentsTimeText.formatPostTime(this, moment.getCreateTime()));

        boolean hasLocation = moment.hasLocation();
        locationView.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
        // The text is cleared as well as hidden, so an old location never remains on the view.
        locationView.setText(hasLocation ? moment.getLocation() : "");
        visibilityIcon.setVisibility(moment.isPublicVisible() ? View.VISIBLE : View.GONE);

        boolean ownPost = isOwnPost();
        deleteButton.setVisibility(ownPost ? View.VISIBLE : View.GONE);
        // The action button appears only when syncState is 0 and the post is not pending, the same
        // condition canInteract enforces.
        boolean showAction = moment.getSyncState() == 0 && !moment.isPending();
        actionButton.setVisibility(showAction ? View.VISIBLE : View.GONE);
        // ownPost is passed as hasDelete because the delete button is visible exactly when ownPost
        // is true.
        setLocationMaxWidth(ownPost, moment.isPublicVisible());

        refreshInteractionArea();
    }

    /**
     * Shows or hides the like row, comment list and divider. Whether likes exist is judged from
     * likeUids, even though renderLikeAvatars draws from the likers list when it has entries. With
     * neither likes nor comments, the whole area is hidden and nothing inside it is updated.
     */
    private void refreshInteractionArea() {
        boolean hasLikes = moment.getLikeUids() != null && !moment.getLikeUids().isEmpty();
        boolean hasComments = moment.getComments() != null && !moment.getComments().isEmpty();

        if (!hasLikes && !hasComments) {
            interactionArea.setVisibility(View.GONE);
            return;
        }
        interactionArea.setVisibility(View.VISIBLE);

        if (hasLikes) {
            likeRow.setVisibility(View.VISIBLE);
            renderLikeAvatars();
        } else {
            likeRow.setVisibility(View.GONE);
        }

        if (hasComments) {
            commentListView.setVisibility(View.VISIBLE);
            commentAdapter.setItems(moment.getComments());
        } else {
            commentListView.setVisibility(View.GONE);
        }

        // The divider appears only when both a like row and a comment list are visible.
        likeCommentDivider.setVisibility(hasLikes && hasComments ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears and rebuilds the avatar row on every refresh. A non-empty likers list is used first,
     * after fillUserInfo fills in missing uids and avatar names. Otherwise each likeUids entry is
     * turned into a temporary liker.
     */
    private void renderLikeAvatars() {
        likeAvatarsLayout.removeAllViews();
        java.util.List<model.MomentItem.MomentLiker> likers = moment.getLikers();
        if (likers != null && !likers.isEmpty()) {
            fillUserInfo(likers);
            for (int i = 0; i < likers.size(); i++) {
                addLikeAvatar(likers.get(i), i);
            }
            return;
        }

        java.util.List<String> likeUids = moment.getLikeUids();
        if (likeUids == null) {
            return;
        }
        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        String currentDisplayName = getCurrentNickname();
        // Each entry is treated as either a uid or a nickname. resolveUid maps it to a uid where
        // it can, and the raw value is the display-name fallback.
        for (int i = 0; i < likeUids.size(); i++) {
            String likeValue = likeUids.get(i);
            String resolvedUid = MomentsNicknames.resolveUid(null, likeValue);
            String displayName = MomentsNicknames.resolveDisplayName(resolvedUid, likeValue);
            model.MomentItem.MomentLiker liker;
            // An entry counts as the current user when it equals the current nickname or resolves
            // to the current uid. Only then does it get an avatar file name. For example, with
            // nickname "Ann", the entry "Ann" gets the current user's avatar, and other entries
            // get null and show only a generated avatar.
            if (currentUser != null && !TextUtils.isEmpty(likeValue)
                    && (TextUtils.equals(likeValue, currentDisplayName)
                    || (resolvedUid != null && TextUtils.equals(resolvedUid, currentUser.getUser_uid())))) {
                liker = new model.MomentItem.MomentLiker(
                        currentUser.getUser_uid(),
                        displayName,
                        currentUser.getUserAvatarFileName());
            } else {
                liker = new model.MomentItem.MomentLiker(resolvedUid, displayName, null);
            }
            addLikeAvatar(liker, i);
        }
    }

    /**
     * Builds one 22dp circular avatar, with a 6dp left gap for every avatar except the first. The
     * default image is set first, then a generated letter bitmap, and a remote load happens only
     * when both uid and avatar file name are known. With no uid and no name, the default image
     * remains.
     */
    private void addLikeAvatar(model.MomentItem.MomentLiker liker, int index) {
        CircleImageView avatar = new CircleImageView(this);
        // At density 3.0, 22dp becomes 22 * 3.0 + 0.5 = 66.5, which truncates to 66px.
        int size = dpToPx(22);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        if (index > 0) params.leftMargin = dpToPx(6);
        avatar.setLayoutParams(params);
        avatar.setImageResource(R.drawable.default_avatar_yuan_60_3x);

        String likerUid = liker != null ? liker.uid : null;
        String likerName = liker != null ? liker.nickname : null;
        String likerAvatar = liker != null ? liker.avatarFileName : null;

        String letter = com.selsatec.chat.walletNew.AvatarGenerator.firstLetter(likerName);
        // The seed prefers the uid and falls back to the name. When both are empty, no bitmap is
        // generated.
        String seed = !TextUtils.isEmpty(likerUid) ? likerUid : likerName;
        Bitmap bitmap = !TextUtils.isEmpty(seed)
                ? com.selsatec.chat.walletNew.AvatarGenerator.generateAvatar(letter, seed)
                : null;
        if (!TextUtils.isEmpty(likerUid) && !TextUtils.isEmpty(likerAvatar)) {
            Drawable placeholder = bitmap != null
                    ? new BitmapDrawable(getResources(), bitmap)
                    : getDrawable(R.drawable.default_avatar_yuan_60_3x);
            com.selsatec.chat.cache.AvatarLoader.loadS3Avatar(this, likerUid, likerAvatar, avatar, 20, placeholder, false, false);
        } else if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        }
        likeAvatarsLayout.addView(avatar);
    }

    /**
     * Author avatar. The generated letter bitmap, seeded by the author uid, is shown directly when
     * there is no avatar file name. Otherwise it becomes the placeholder for the remote load, and
     * the default drawable is used when generation returns null.
     */
    private void loadAvatar(CircleImageView avatarView, model.MomentItem item) {
        String nickname = item.getNickname();
        String avatarName = item.getAvatarFileName();
        Bitmap bitmap = com.selsatec.chat.walletNew.AvatarGenerator.generateAvatar(
                com.selsatec.chat.walletNew.AvatarGenerator.firstLetter(nickname),
                item.getUserUid());
        if (TextUtils.isEmpty(avatarName)) {
            if (bitmap != null) avatarView.setImageBitmap(bitmap);
            else avatarView.setImageResource(R.drawable.default_avatar_yuan_60_3x);
            return;
        }
        Drawable placeholder = bitmap != null
                ? new BitmapDrawable(getResources(), bitmap)
                : getDrawable(R.drawable.default_avatar_yuan_60_3x);
        com.selsatec.chat.cache.AvatarLoader.loadS3Avatar(this, item.getUserUid(), avatarName, avatarView, 20, placeholder, false, false);
    }

    /**
     * Both media views are hidden first because renderPost runs repeatedly. A video takes
     * precedence and the image grid is then never shown.
     */
    private void renderImageArea() {
        imageGridView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);

        if (moment.hasVideo()) {
            videoContainer.setVisibility(View.VISIBLE);
            // calcFitSize returns {width, height}, and the thumbnail and its container get the
            // same size, so the click area matches the picture.
            int[] size = MediaSizeCalculator.calcFitSize(
                    this, getImageMaxWidth(), moment.getVideoWidth(), moment.getVideoHeight());
            setViewSize(videoThumbView, size[0], size[1]);
            ViewGroup.LayoutParams lp = videoContainer.getLayoutParams();
            if (lp != null) {
                lp.width = size[0];
                lp.height = size[1];
                videoContainer.setLayoutParams(lp);
            }
            VideoThumbLoader.displayThumb(this, moment.getVideoUrl(), moment.getVideoCoverUrl(), videoThumbView);
            videoContainer.setOnClickListener(this::playVideo);
            return;
        }

        java.util.List<String> urls = moment.getImageUrls();
        if (urls == null || urls.isEmpty()) {
            return;
        }

        imageGridView.setVisibility(View.VISIBLE);
        int count = urls.size();
        int maxWidth = getImageMaxWidth();
        int columns = GridLayoutMath.columnCountFor(count);
        int spacingPx = dpToPx(4);
        int itemWidth;
        int itemHeight;
        // A single image keeps its own aspect ratio through computeImageSize. With several images,
        // each cell is a square of the computed width.
        if (count == 1) {
            int[] singleSize = computeImageSize(urls.get(0), maxWidth);
            itemWidth = singleSize[0];
            itemHeight = singleSize[1];
        } else {
            itemWidth = GridLayoutMath.computeItemWidth(maxWidth, spacingPx, count);
            itemHeight = itemWidth;
        }

        ViewGroup.LayoutParams lp = imageGridView.getLayoutParams();
        if (lp != null) {
            if (count == 1) {
                lp.width = itemWidth;
            } else {
                // With four images, the grid width comes from calcTotalWidth instead of filling
                // the parent. The single-image width matches the one cell.
                lp.width = count == 4 ? GridLayoutMath.calcTotalWidth(itemWidth, spacingPx) : ViewGroup.LayoutParams.MATCH_PARENT;
            }
            imageGridView.setLayoutParams(lp);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        imageGridView.setLayoutManager(layoutManager);
        // addItemDecoration accumulates, so old decorations are removed before adding one. Without
        // this, every re-render on an expand toggle would add another spacing layer.
        while (imageGridView.getItemDecorationCount() > 0) {
            imageGridView.removeItemDecorationAt(0);
        }
        // A single image gets no spacing decoration.
        if (count > 1) {
            imageGridView.addItemDecoration(new MomentsImageGridSpacingDecoration(columns, spacingPx));
        }

        MomentsImageGridAdapter adapter = new MomentsImageGridAdapter();
        adapter.setItemSize(itemWidth, itemHeight);
        adapter.replaceItems(urls);
        // The click hands the full URL list and the tapped position to the preview.
        adapter.setItemClickListener(position -> previewImage(urls, position));
        imageGridView.setAdapter(adapter);
    }

    /**
     * For example, a 1080px-wide screen at density 3.0 gives 1080 - 258 = 822px.
     */
    private int getImageMaxWidth() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        return screenWidth - dpToPx(86);
    }

    /**
     * Stored dimensions are tried first, then the size read from a local file. With neither, the
     * result is a square of min(maxWidth, 180dp), for example min(822, 540) = 540 at density 3.0.
     */
    private int[] computeImageSize(String url, int maxWidth) {
        int w = moment.getImageWidth();
        int h = moment.getImageHeight();
        // Without stored dimensions, read them from a local image file
        if ((w <= 0 || h <= 0) && !TextUtils.isEmpty(url)
                && !UrlChecker.isRemoteUrl(url)) {
            int[] size = ImageSizeUtils.getImageSize(url);
            w = size[0];
            h = size[1];
        }
        if (w > 0 && h > 0) {
            return ImageSizeUtils.thumbSize(this, maxWidth, w, h);
        }
        int square = Math.min(maxWidth, dpToPx(180));
        return new int[]{square, square};
    }

    private void previewImage(java.util.List<String> urls, int position) {
        ImagePreviewLauncher.launch(this, urls, position);
    }

    private void playVideo(View v) {
        if (!TextUtils.isEmpty(moment.getVideoUrl())) {
            MomentsVideoPlayer.playVideo(this, moment.getVideoUrl());
        }
    }

    /**
     * Starts from the dimen width and subtracts 20dp for each visible icon, with a floor of 48dp.
     * At density 3.0 with a 300px dimen and both icons, 300 - 120 = 180px. A 150px dimen would
     * give 30, which is raised to 144px.
     */
    private void setLocationMaxWidth(boolean hasDelete, boolean hasVisibility) {
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.moments_item_location_max_width);
        int occupied = 0;
        if (hasVisibility) {
            occupied += dpToPx(20);
        }
        if (hasDelete) {
            occupied += dpToPx(20);
        }
        locationView.setMaxWidth(Math.max(dpToPx(48), maxWidth - occupied));
    }

    /**
     * Only the interaction area is redrawn, because a new comment does not touch the header or
     * media.
     */
    private void onMomentUpdated(model.MomentItem updatedItem) {
        moment = updatedItem;
        refreshInteractionArea();
        recordUpdateResult();
    }

    /**
     * Blocked by canInteract, which shows its own toast. Any open popup is dismissed first so only
     * one exists, and the current like state sets up the new one.
     */
    private void showMoreMenu(View anchor) {
        if (!canInteract()) return;
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
        actionPopup = new MomentsActionPopup(this, isLikedByMe(), this::onPopupAction);
        actionPopup.showAboveView(anchor);
    }

    private void onActionClicked(View v) {
        showMoreMenu(v);
    }

    /**
     * Only the comment action dismisses the popup here. The like action leaves dismissal to the
     * popup itself.
     */
    private void onPopupAction(View v) {
        int id = v.getId();
        if (id == R.id.moments_action_like) {
            toggleLike();
        } else if (id == R.id.moments_action_comment) {
            if (actionPopup != null) actionPopup.dismiss();
            if (commentInputBar != null) {
                commentInputBar.beginComment(moment);
            }
        }
    }

    /**
     * Closes the action popup and the composer panel before showing the menu. A comment without an
     * id cannot be deleted, because deleteComment needs a numeric id, so the user gets a toast
     * instead.
     */
    private void showCommentMenu(model.MomentItem.MomentComment comment, View anchor) {
        if (comment == null || anchor == null) return;

        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
        if (commentInputBar != null && commentInputBar.isShowing()) {
            commentInputBar.hidePanel();
        }
        if (TextUtils.isEmpty(comment.commentId)) {
            WidgetUtils.showToast(this, R.string.moments_comment_delete_unavailable, WidgetUtils.ToastType.INFO);
            return;
        }

        dismissCommentPopup();
        commentActionPopup = new CommentDeletePopup(this, view -> onCommentDeleteConfirmed(comment, view));
        commentActionPopup.showAboveView(anchor);
    }

    private void onCommentDeleteConfirmed(model.MomentItem.MomentComment comment, View v) {
        deleteComment(comment);
    }

    /**
     * Tapping your own comment opens the delete menu, and tapping anyone else's starts a reply.
     * Both require canInteract.
     */
    private void onCommentClicked(model.MomentItem.MomentComment comment, View anchor) {
        if (!canInteract()) return;
        if (comment != null && currentUserId != null && currentUserId.equals(comment.fromUid)) {
            showCommentMenu(comment, anchor);
            return;
        }
        if (comment != null && commentInputBar != null) {
            commentInputBar.beginReplyTo(moment, comment);
        }
    }

    /**
     * Updates expandedIds, then redraws the whole post so the text, media and interaction area
     * reflect the new state.
     */
    private void onExpandChanged(String postId, boolean expanded) {
        if (expanded) {
            expandedIds.add(postId);
        } else {
            expandedIds.remove(postId);
        }
        renderPost();
    }

    private void onDeleteClicked(View v) {
        showDeleteConfirm();
    }

    /**
     * Only the owner can delete. Any earlier dialog is dismissed, and the new one is kept in
     * deleteDialog so onDestroy can close it.
     */
    private void showDeleteConfirm() {
        if (!isOwnPost()) return;
        dismissDeleteDialog();
        deleteDialog = ConfirmDialog.show(this,
                findViewById(R.id.moments_activity_root),
                getString(R.string.moments_delete_post_confirm_message),
                getString(R.string.moments_delete_post_confirm_delete),
                true,
                this::onDeletePostConfirmed);
    }

    private void onDeletePostConfirmed() {
        deletePost();
    }

    /**
     * Optimistic toggle. liked is captured before the local flip to !liked and is passed through
     * requestLike to onLikeResult, which treats it as the state to restore. Nothing happens
     * without a current user or a numeric post id.
     */
    private void toggleLike() {
        if (!canInteract()) return;
        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        Long postId = MomentsRequestHelper.parsePostIdAsLong(moment);
        if (currentUser == null || postId == null) return;

        boolean liked = isLikedByMe();
        MomentsRequestHelper.updateLikeState(
                moment,
                !liked,
                getCurrentNickname(),
                currentUser.getUser_uid(),
                currentUser.getUserAvatarFileName());
        refreshInteractionArea();

        // The request runs on a new thread. Its result comes back to the UI thread through
        // requestLike.
        new Thread(() -> requestLike(liked, currentUser, postId)).start();
    }

    /**
     * A prior state of liked sends an unlike, otherwise a like.
     */
    private void requestLike(boolean liked, UserEntity currentUser, Long postId) {
        DataFromServer response = liked
                ? MomentsRequestHelper.unlikePost(currentUser, postId)
                : MomentsRequestHelper.likePost(currentUser, postId);
        runOnUiThread(() -> onLikeResult(response, liked, currentUser));
    }

    /**
     * requestedLiked holds the state before the tap. On success, when the server's state differs
     * from the expected !requestedLiked, the server's state is applied. For example, liking
     * (false) shows liked, and a server reply of false puts false back. On failure, the prior
     * state is restored and the error shown.
     */
    private void onLikeResult(DataFromServer response, boolean requestedLiked, UserEntity currentUser) {
        if (MomentsRequestHelper.isResponseSuccess(response)) {
            boolean serverLiked = MomentsRequestHelper.isLiked(response);
            if (serverLiked != !requestedLiked) {
                MomentsRequestHelper.updateLikeState(
                        moment,
                        serverLiked,
                        getCurrentNickname(),
                        currentUser.getUser_uid(),
                        currentUser.getUserAvatarFileName());
                refreshInteractionArea();
            }
            recordUpdateResult();
        } else {
            // Revert the optimistic like state
            MomentsRequestHelper.updateLikeState(
                    moment,
                    requestedLiked,
                    getCurrentNickname(),
                    currentUser.getUser_uid(),
                    currentUser.getUserAvatarFileName());
            refreshInteractionArea();
            MomentsErrorUtils.showServerError(this, response);
        }
    }

    /**
     * Without a current user nothing happens. A moment with no numeric id is closed as deleted
     * locally, without any server call.
     */
    private void deletePost() {
        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        Long postId = MomentsRequestHelper.parsePostIdAsLong(moment);
        if (currentUser == null) return;

        if (postId == null) {
            finishWithDelete();
            return;
        }

        new Thread(() -> requestDeletePost(currentUser, postId)).start();
    }

    private void requestDeletePost(UserEntity currentUser, Long postId) {
        DataFromServer response = MomentsRequestHelper.deletePost(currentUser, postId);
        runOnUiThread(() -> onPostDeleted(response));
    }

    /**
     * On failure the screen stays open and only the error is shown.
     */
    private void onPostDeleted(DataFromServer response) {
        if (!MomentsRequestHelper.isResponseSuccess(response)) {
            MomentsErrorUtils.showServerError(this, response);
            return;
        }
        finishWithDelete();
    }

    /**
     * Returns without a request when the comment id is empty or not numeric.
     */
    private void deleteComment(model.MomentItem.MomentComment comment) {
        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        Long commentId = parseCommentId(comment);
        if (currentUser == null || commentId == null) return;

        new Thread(() -> requestDeleteComment(currentUser, commentId, comment)).start();
    }

    private void requestDeleteComment(UserEntity currentUser, Long commentId, model.MomentItem.MomentComment comment) {
        DataFromServer response = MomentsRequestHelper.deleteComment(currentUser, commentId);
        runOnUiThread(() -> onCommentDeleted(response, comment));
    }

    /**
     * The comment is removed locally only after the server confirms, and the change is then
     * recorded as the result.
     */
    private void onCommentDeleted(DataFromServer response, model.MomentItem.MomentComment comment) {
        if (!MomentsRequestHelper.isResponseSuccess(response)) {
            MomentsErrorUtils.showServerError(this, response);
            return;
        }
        removeCommentLocally(comment);
        refreshInteractionArea();
        recordUpdateResult();
    }

    /**
     * Scans from the end and removes only the first match found, which is the last entry with that
     * commentId. Any earlier duplicates stay.
     */
    private void removeCommentLocally(model.MomentItem.MomentComment comment) {
        if (comment == null || moment.getComments() == null) return;
        for (int i = moment.getComments().size() - 1; i >= 0; i--) {
            model.MomentItem.MomentComment item = moment.getComments().get(i);
            if (item != null && TextUtils.equals(item.commentId, comment.commentId)) {
                moment.getComments().remove(i);
                return;
            }
        }
    }

    /**
     * For example, "123" gives 123L, while "" or "c-1" gives null.
     */
    private static Long parseCommentId(model.MomentItem.MomentComment comment) {
        if (comment == null || TextUtils.isEmpty(comment.commentId)) return null;
        try {
            return Long.parseLong(comment.commentId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Only records the result (custom code 2001 plus the moment as JSON)
     * and refreshes caches; it never closes the screen, so it is safe to call after every change.
     */
    private void recordUpdateResult() {
        // The caches are updated before the result is set, so both carry the same moment.
        updatePostCache();
        Intent result = new Intent();
        result.putExtra("moment_item_json", MomentJson.toJson(moment));
        setResult(2001, result);
    }

    /**
     * Unlike recordUpdateResult, this closes the screen. It returns RESULT_OK, with
     * "deleted_post_id" only when the moment has a non-empty id.
     */
    private void finishWithDelete() {
        // The caches are cleared before the result is set and the screen finishes.
        clearPostCache();
        Intent result = new Intent();
        if (moment != null && !TextUtils.isEmpty(moment.getId())) {
            result.putExtra("deleted_post_id", moment.getId());
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Needs a non-empty id and non-empty JSON. The JSON goes to PendingChangeBuffer as a single
     * change with no removals, then the moment is saved to MomentsCache.
     */
    private void updatePostCache() {
        if (moment == null || TextUtils.isEmpty(moment.getId())) return;
        String json = MomentJson.toJson(moment);
        if (TextUtils.isEmpty(json)) return;
        java.util.ArrayList<String> changes = new java.util.ArrayList<>();
        changes.add(json);
        PendingChangeBuffer.mergeChanges(changes, null);
        MomentsCache.save(moment);
    }

    /**
     * Mirrors updatePostCache. The id goes to PendingChangeBuffer as a removal with no changes,
     * then it is removed from MomentsCache.
     */
    private void clearPostCache() {
        if (moment == null || TextUtils.isEmpty(moment.getId())) return;
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        ids.add(moment.getId());
        PendingChangeBuffer.mergeChanges(null, ids);
        MomentsCache.removeById(moment.getId());
    }

    /**
     * The steps for each liker run in order: borrow a uid and avatar from the author or a
     * commenter with the same nickname, resolve a uid from the nickname, then try the current
     * user. The display name is resolved only after the uid is settled, and a local user record
     * fills a missing avatar. When the avatar is still empty, a profile fetch is started.
     */
    private void fillUserInfo(List<model.MomentItem.MomentLiker> likers) {
        for (int i = 0; i < likers.size(); i++) {
            model.MomentItem.MomentLiker liker = likers.get(i);
            if (liker == null) continue;
            fillUserInfoByNickname(liker);
            if (TextUtils.isEmpty(liker.uid)) {
                liker.uid = MomentsNicknames.resolveUid(null, liker.nickname);
            }
            // Only a liker still without a uid that isCurrentUserLiker matches (by nickname,
            // since the uid is empty) gets the current user's uid and avatar.
            if (TextUtils.isEmpty(liker.uid) && isCurrentUserLiker(liker)) {
                UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
                if (currentUser != null) {
                    liker.uid = currentUser.getUser_uid();
                    if (TextUtils.isEmpty(liker.avatarFileName)) {
                        liker.avatarFileName = currentUser.getUserAvatarFileName();
                    }
                }
            }
            liker.nickname = MomentsNicknames.resolveDisplayName(liker.uid, liker.nickname);
            if (!TextUtils.isEmpty(liker.uid)) {
                UserEntity localUser = findUserEntity(liker.uid);
                if (localUser != null && TextUtils.isEmpty(liker.avatarFileName)) {
                    liker.avatarFileName = localUser.getUserAvatarFileName();
                }
                if (TextUtils.isEmpty(liker.avatarFileName)) {
                    // Once loaded, onUserLoaded patches the likers and redraws through
                    // refreshInteractionArea.
                    requestUserInfo(liker.uid);
                }
            }
        }
    }

    /**
     * For a synced post, the moment's own flag decides. Otherwise likeUids must contain the
     * current nickname, and a current uid must exist.
     */
    private boolean isLikedByMe() {
        if (moment.getSyncState() == 0) {
            return moment.isLikedByMe();
        }
        return moment.getLikeUids() != null
                && !TextUtils.isEmpty(currentUserId)
                && moment.getLikeUids().contains(getCurrentNickname());
    }

    /**
     * A post that is pending or not yet synced shows a toast and returns false.
     */
    private boolean canInteract() {
        if (!moment.isPending() && moment.getSyncState() == 0) {
            return true;
        }
        WidgetUtils.showToast(this, R.string.moments_interaction_post_not_ready, WidgetUtils.ToastType.INFO);
        return false;
    }

    /**
     * False when there is no current uid.
     */
    private boolean isOwnPost() {
        return !TextUtils.isEmpty(currentUserId) && currentUserId.equals(moment.getUserUid());
    }

    /**
     * Falls back to a string resource when there is no current user or no nickname. The fallback
     * is also used in liker matching, so such a user matches entries equal to that string.
     */
    private String getCurrentNickname() {
        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getNickname())) {
            return currentUser.getNickname();
        }
        return getString(R.string.moments_comment_default_nickname);
    }

    /**
     * Checks the author first. When the nicknames match and the liker then has a uid or an avatar
     * name, it stops there. Otherwise it takes values from the first commenter with the same
     * nickname that supplies one of them. It also returns early when the liker already had either
     * value.
     */
    private void fillUserInfoByNickname(model.MomentItem.MomentLiker liker) {
        if (liker == null || TextUtils.isEmpty(liker.nickname)) return;
        if (TextUtils.equals(liker.nickname, moment.getNickname())) {
            if (TextUtils.isEmpty(liker.uid)) liker.uid = moment.getUserUid();
            if (TextUtils.isEmpty(liker.avatarFileName)) liker.avatarFileName = moment.getAvatarFileName();
            if (!TextUtils.isEmpty(liker.uid) || !TextUtils.isEmpty(liker.avatarFileName)) return;
        }
        java.util.List<model.MomentItem.MomentComment> comments = moment.getComments();
        if (comments == null || comments.isEmpty()) return;
        for (int i = 0; i < comments.size(); i++) {
            model.MomentItem.MomentComment comment = comments.get(i);
            if (comment == null || !TextUtils.equals(liker.nickname, comment.nickname)) continue;
            if (TextUtils.isEmpty(liker.uid)) liker.uid = comment.fromUid;
            if (TextUtils.isEmpty(liker.avatarFileName)) liker.avatarFileName = comment.avatarFileName;
            if (!TextUtils.isEmpty(liker.uid) || !TextUtils.isEmpty(liker.avatarFileName)) return;
        }
    }

    /**
     * Compares uids when the liker has one, and nicknames only when it does not.
     */
    private boolean isCurrentUserLiker(model.MomentItem.MomentLiker liker) {
        if (liker == null) return false;
        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        if (currentUser == null) return false;
        if (!TextUtils.isEmpty(liker.uid)) {
            return TextUtils.equals(currentUser.getUser_uid(), liker.uid);
        }
        return !TextUtils.isEmpty(liker.nickname)
                && TextUtils.equals(getCurrentNickname(), liker.nickname);
    }

    /**
     * Skips empty uids and uids already being fetched. The uid is marked before the background
     * task starts, so repeated redraws do not queue duplicates.
     */
    private void requestUserInfo(String userId) {
        if (TextUtils.isEmpty(userId) || loadingUserIds.contains(userId)) return;
        loadingUserIds.add(userId);
        ThreadUtils2.runInBackground(() -> loadUserInBackground(userId));
    }

    /**
     * queued makes sure the uid is released exactly once: either onUserLoaded is posted and
     * removes it in its own finally, or this finally posts removeLoadingUser. Exceptions, failed
     * responses and null parse results all take the second path.
     */
    private void loadUserInBackground(String userId) {
        boolean queued = false;
        try {
            DataFromServer result = HttpRestHelper.queryUserInfo(false, null, userId);
            if (result != null && result.isSuccess() && result.getReturnValue() instanceof String) {
                UserEntity user = HttpRestHelper.parseUserEntity((String) result.getReturnValue());
                if (user == null) {
                    return;
                }
                queued = true;
                runOnUiThread(() -> onUserLoaded(userId, user));
            }
        } catch (Exception ignored) {
        } finally {
            if (!queued) {
                runOnUiThread(() -> removeLoadingUser(userId));
            }
        }
    }

    /**
     * The stores and UI are skipped once the activity is finishing or destroyed, but the finally
     * still releases the uid. Friends are updated through the friend manager and other users are
     * saved through the user manager.
     */
    private void onUserLoaded(String userId, UserEntity user) {
        try {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (MyApplication.getInstance().getCoreManager().getFriendManager().isFriend(userId)) {
                MyApplication.getInstance().getCoreManager().getFriendManager().updateFriend(user);
            } else {
                MyApplication.getInstance().getCoreManager().getUserManager().saveUser(user);
            }
            updateLocalUserInfo(userId, user);
            refreshInteractionArea();
        } finally {
            removeLoadingUser(userId);
        }
    }

    private void removeLoadingUser(String userId) {
        loadingUserIds.remove(userId);
    }

    /**
     * The lookup order is the current user, then friends, then the general user store.
     */
    private UserEntity findUserEntity(String userId) {
        if (TextUtils.isEmpty(userId)) return null;
        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        if (currentUser != null && userId.equals(currentUser.getUser_uid())) {
            return currentUser;
        }
        UserEntity friend = MyApplication.getInstance().getCoreManager().getFriendManager().findFriend(userId);
        if (friend != null) return friend;
        return MyApplication.getInstance().getCoreManager().getUserManager().findUserById(userId);
    }

    /**
     * Fills the avatar only when it is empty, but overwrites the nickname of every liker with this
     * uid using getNickNameWithRemark.
     */
    private void updateLocalUserInfo(String userId, UserEntity user) {
        if (TextUtils.isEmpty(userId) || user == null || moment.getLikers() == null) return;
        for (int i = 0; i < moment.getLikers().size(); i++) {
            model.MomentItem.MomentLiker liker = moment.getLikers().get(i);
            if (liker == null || !TextUtils.equals(userId, liker.uid)) continue;
            if (TextUtils.isEmpty(liker.avatarFileName)) {
                liker.avatarFileName = user.getUserAvatarFileName();
            }
            liker.nickname = user.getNickNameWithRemark();
        }
    }

    /**
     * The field is nulled even when the popup was already hidden, so the next menu always starts
     * from a new popup.
     */
    private void dismissCommentPopup() {
        if (commentActionPopup != null && commentActionPopup.isShowing()) {
            commentActionPopup.dismiss();
        }
        commentActionPopup = null;
    }

    private void dismissDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * Does nothing when the view has no layout params yet.
     */
    private static void setViewSize(View view, int widthPx, int heightPx) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            lp.width = widthPx;
            lp.height = heightPx;
            view.setLayoutParams(lp);
        }
    }

    /**
     * Uses application resources and rounds by adding 0.5 before truncating. For example, 4dp at
     * density 2.75 gives 11.5, which becomes 11px.
     */
    private static int dpToPx(int dp) {
        return (int) (dp * MyApplication.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Set by showDeleteConfirm and cleared by dismissDeleteDialog, which onDestroy also calls.
     */
    private ConfirmDialog deleteDialog;
}
