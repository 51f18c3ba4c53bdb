/*
 * Shows the signed-in user's moments timeline: a header row with the user's cover and avatar, then
 * pending local posts, then server posts loaded page by page. Work leaves the main thread on plain
 * threads that call the request helpers, and each result comes back through runOnUiThread to a
 * handler that updates the shared `timeline` list. Every displayed list is rebuilt the same way:
 * unpublished posts from MomentCache go first, then `timeline`, and the result goes to both the
 * adapter and MomentsCache. The `requestId` counter and the `loading` flag decide which page
 * results still apply, and showFeedState switches the overlay between loading, error, empty and
 * content. onInitData must run first, because it creates the views, adapter, result launchers and
 * publish listener that the other methods use.
 */
package com.selsatec.chat.logic.moments;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.moments.MomentCache;
import app.moments.MomentJson;
import app.moments.MomentsActionPopup;
import app.moments.MomentsCache;
import app.moments.MomentsCoverLoader;
import app.moments.MomentsErrorUtils;
import app.moments.MomentsImageLayout;
import app.moments.MomentsLog;
import app.moments.MomentsMediaCache;
import app.moments.MomentsNicknames;
import app.moments.MomentsParser;
import app.moments.MomentsRequestHelper;
import app.moments.TitleBarHelper;
import app.moments.VideoPickValidator;
import app.moments.CommentDeletePopup;

import app.permission.PermissionRequester;

import com.selsatec.android.shortvideo.ShortVideoRecordActivity;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.ConfirmDialog;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

/**
 * Timeline screen for the moments feature.
 */
public class MomentsActivity extends ActivityRoot {

    /**
     * The page size decides when paging stops. A page with fewer items than this, or one with no
     * positive cursor, sets hasMore to false. loadMoreIfNeeded also waits until at least this many
     * posts sit below the header.
     */
    private static final int PAGE_SIZE = MomentsParser.getDefaultPageSize();
    /**
     * Holds only server posts, in display order. Local pending posts are never stored here; they
     * are prepended fresh on each render. The list is cleared on every full load or reload, kept
     * unique by post id in mergeAppendPosts, and saved per user through TimelineCache.
     */
    private final List timeline = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView feedList;
    private MomentsFeedAdapter feedAdapter;
    private TextView emptyHint;
    private View statusOverlay;
    private View loadingView;
    private View errorPanel;
    private CommentComposer commentPanel;
    private MomentsActionPopup actionPopup;
    private CommentDeletePopup commentPopup;
    private FloatMenu publishMenu;
    private ConfirmDialog confirmPopup;
    private ActivityResultLauncher publishLauncher;
    private ActivityResultLauncher albumLauncher;
    private ActivityResultLauncher recordLauncher;
    private ActivityResultLauncher profileLauncher;
    private ActivityResultLauncher notificationsLauncher;
    /**
     * Title bar height, measured once in onInitData. It is passed to MomentsImageLayout to
     * position the header, the empty hint and the status overlay below the immersive title bar.
     */
    private int topMargin;
    /**
     * Incremented by each full load or pull-to-refresh. onTimelinePageLoaded drops any result
     * whose id no longer matches. Load-more reuses the current value without incrementing, so a
     * reload started while a later page is in flight also discards that page.
     */
    private int requestId;
    /**
     * True from the moment fetchTimelinePage starts a request until finishLoading runs. While it
     * is set, reloadTimeline and loadMoreIfNeeded do nothing.
     */
    private boolean loading;
    /**
     * Becomes true after the first successful page. It selects the lighter overlay-only spinner in
     * reloadTimeline and lets refreshFeedFromStore show the empty state before any content exists.
     */
    private boolean hasLoaded;
    /**
     * Server cursor for the next page. It is null before the first page and after a reset,
     * restored from cache in loadCachedTimeline, and read by fetchTimelinePage for pages after the
     * first.
     */
    private Long nextCursor;
    /**
     * Starts true so the first load is allowed. After each page, or after a cache restore, it is
     * true only when that page was full and the cursor is a positive number.
     */
    private boolean hasMore = true;
    /**
     * The title bar style that was last applied. It starts true to match the immersive setup in
     * onInitData, so updateTitleBarOnScroll restyles only when the scroll threshold is crossed.
     */
    private boolean titleBarTransparent = true;

    /**
     * Builds the screen in a fixed order. It measures the title bar, looks up the views, registers
     * the result launchers, wires the adapter callbacks, attaches the comment composer and hooks
     * the publish manager. Only after all that does it start loadTimeline, which relies on every
     * one of these fields. Activity result launchers have to be registered while the activity is
     * being created, which is why all five are registered here rather than when first used.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.moments_title_bar;
        setContentView(R.layout.moments_activity);
        topMargin = TitleBarHelper.getTitleBarHeight(this);

        CustomeTitleBar titleBar = getTitleBar();
        TitleBarHelper.setupImmersiveTitleBar(this, titleBar);

        refreshLayout = findViewById(R.id.moments_feed_swipe_refresh);
        feedList = findViewById(R.id.moments_feed_list);
        emptyHint = findViewById(R.id.moments_empty_hint);
        statusOverlay = findViewById(R.id.moments_feed_status_overlay);
        loadingView = findViewById(R.id.moments_feed_loading);
        errorPanel = findViewById(R.id.moments_feed_error_panel);
        // The retry button on the error panel starts a full load again, and that load also
        // restores from the cache.
        findViewById(R.id.moments_feed_retry_btn).setOnClickListener(v -> onRetryClicked(v));

        // Pushes the empty hint below the header so it does not sit under the cover image.
        applyTopMargin(emptyHint);
        // The list scrolls beneath the title bar, so the bar is raised above the list here.
        // showFeedState raises it again after it raises the overlay.
        getTitleBar().bringToFront();
        titleBar.setRightGeneralIcon(R.drawable.ic_moments_camera_white)
                .setOnClickListener(this::onCameraClicked);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this::reloadTimeline);
            // Pull-to-refresh may start only when the feed list cannot scroll further up, checked
            // with canScrollVertically(-1).
            refreshLayout.setOnChildScrollUpCallback((parent, child) -> canScrollUp(parent, child));
        }
        // Every scroll re-checks the title bar style. Only downward scrolls (dy > 0) can trigger
        // loading the next page.
        feedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateTitleBarOnScroll();
                if (dy > 0) {
                    loadMoreIfNeeded();
                }
            }
        });

        // The album picker, the video recorder, the own-profile screen and the notifications
        // screen each return to their own handler below.
        albumLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onAlbumResult);
        recordLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onVideoResult);
        profileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onProfileResult);
        notificationsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onNotificationsResult);

        feedAdapter = new MomentsFeedAdapter();
        feedAdapter.setHeaderBinder(this::bindPostHeader);
        feedAdapter.setPostActionClickListener(this::showPostActions);
        // Tapping a comment opens the delete popup. The reply action opens the comment composer
        // aimed at that comment.
        feedAdapter.setCommentActionListener(new MomentsFeedAdapter.OnCommentActionListener() {
            @Override
            public void onCommentClick(model.MomentItem post, model.MomentItem.MomentComment comment, View anchorView) {
                showCommentActions(post, comment, anchorView);
            }

            @Override
            public void onReplyToComment(model.MomentItem post, model.MomentItem.MomentComment comment) {
                replyToComment(post, comment);
            }
        });
        // Runs after the adapter exists, because refreshCurrentUserId returns early while
        // feedAdapter is null.
        refreshCurrentUserId();
        feedAdapter.setCoverClickListener(this::openUserProfile);
        feedAdapter.setAvatarClickListener(this::openAuthorChatInfo);
        feedAdapter.setDeleteListener(this::confirmDeletePost);
        feedAdapter.setInteractionEntryClickListener(this::openMomentsMessages);
        feedList.setLayoutManager(new LinearLayoutManager(this));
        feedList.setAdapter(feedAdapter);

        commentPanel = new CommentComposer(this);
        commentPanel.attach(findViewById(R.id.moments_comment_input_root));
        commentPanel.setOnCommentListener(this::onCommentPosted);
        publishLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onPublishResult);
        // The publish manager is a singleton that holds one listener, which onDestroy clears. A
        // queue change re-renders from the stores, progress is forwarded to the matching row, and
        // a changed moment is moved to the top of the timeline.
        MomentsPublishManager.getInstance().setListener(new MomentsPublishManager.PublishCallback() {
            @Override
            public void onQueueChanged() {
                refreshFeedFromStore();
            }

            @Override
            public void onProgress(String postId, float progress) {
                if (feedAdapter != null) {
                    feedAdapter.updatePublishProgress(postId, progress);
                }
            }

            @Override
            public void onMomentChanged(model.MomentItem moment) {
                prependPost(moment);
            }
        });

        // Started last, because it uses the adapter, the views and the launchers set up above.
        loadTimeline();
    }

    @Override
    protected void initTopBar() {
        TitleBarHelper.enableStatusBarDrawing(this);
    }

    @Override
    protected void onStartTitleBar() {
        TitleBarHelper.enableStatusBarDrawing(this);
    }

    /**
     * Back closes the open overlay, innermost first: the comment delete popup, then the comment
     * composer when its dismiss() returns true. Only when neither consumes the press does the
     * activity handle it normally.
     */
    @Override
    public void onBackPressed() {
        if (commentPopup != null && commentPopup.isShowing()) {
            dismissCommentPopup();
            return;
        }

        if (commentPanel != null && commentPanel.dismiss()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The comment popup is dismissed and the composer detached before the activity goes away.
        dismissCommentPopup();

        if (commentPanel != null) {
            commentPanel.detach();
        }
        // Clearing the singleton listener stops publish callbacks from reaching this activity
        // after it is destroyed.
        MomentsPublishManager.getInstance().setListener(null);
        super.onDestroy();
    }

    /**
     * On each return to the screen, changes buffered while another screen was active are applied,
     * and the interaction badge is fetched again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        consumeBridgeSync();
        refreshInteractionCount();
    }

    private void onNotificationsResult(ActivityResult result) {
        refreshInteractionCount();
    }

    private void onRetryClicked(View view) {
        loadTimeline();
    }

    private void onCameraClicked(View view) {
        showPublishMenu();
    }

    /**
     * Each menu item carries its action code in the limit field set in buildPublishMenu: 0 opens
     * text publishing, 1 asks for recording permissions, and 2 opens the album picker. Any other
     * code is ignored.
     */
    private void onPublishMenuItem(ArrayList menuItems, View view, int position) {
        int action = ((request.RequestBuilder) menuItems.get(position)).getLimit();
        if (action == 0) {
            openTextPublish();
        } else if (action == 1) {
            requestRecordPermissions();
        } else if (action == 2) {
            openAlbumPicker();
        }
    }

    private void onProfileResult(ActivityResult result) {
        handleProfileSyncResult(result.getResultCode(), result.getData());
    }

    /**
     * Applies the edits and deletions reported by the profile screen when it finishes. Every step
     * is written both to logcat and to MomentsLog.
     */
    private void handleProfileSyncResult(int resultCode, Intent data) {
        Log.e("MomentsSync", "[TimelineSync] applyProfileSyncResult code=" + resultCode
                + " hasData=" + (data != null));
        MomentsLog.logInfo("[TimelineSync] applyProfileSyncResult code=" + resultCode
                + " hasData=" + (data != null));
        // 7301 marks a result that carries the changed posts of the timeline
        if (resultCode != 7301 || data == null) {
            Log.e("MomentsSync", "[TimelineSync] ignore result (not sync result or empty data)");
            MomentsLog.logInfo("[TimelineSync] ignore result (not sync result or empty data)");
            return;
        }

        // Either list may be missing from the intent. The log lines report a missing list as a
        // count of 0, and applySyncChanges skips a null list.
        ArrayList<String> updatedJsonList = data.getStringArrayListExtra("sync_updated_post_json_list");
        ArrayList<String> deletedIdList = data.getStringArrayListExtra("sync_deleted_post_id_list");
        Log.e("MomentsSync", "[TimelineSync] payload updatedCount="
                + (updatedJsonList != null ? updatedJsonList.size() : 0)
                + " deletedCount=" + (deletedIdList != null ? deletedIdList.size() : 0));
        MomentsLog.logInfo("[TimelineSync] payload updatedCount="
                + (updatedJsonList != null ? updatedJsonList.size() : 0)
                + " deletedCount=" + (deletedIdList != null ? deletedIdList.size() : 0));

        // The adapter is rebuilt only when at least one update matched a timeline post or at least
        // one deleted id was given. With no change, the current list stays on screen.
        boolean changed = applySyncChanges(updatedJsonList, deletedIdList);
        if (changed) {
            List merged = mergeLists(collectLocalPosts(), timeline);
            submitFeedList(merged);
            showFeedState(merged.isEmpty() ? FEED_STATE_EMPTY : FEED_STATE_CONTENT);
            Log.e("MomentsSync", "[TimelineSync] applied changes, mergedCount=" + merged.size());
            MomentsLog.logInfo("[TimelineSync] applied changes, mergedCount=" + merged.size());
        } else {
            Log.e("MomentsSync", "[TimelineSync] no changes applied (id not found?)");
            MomentsLog.logInfo("[TimelineSync] no changes applied (id not found?)");
        }
    }

    /**
     * Applies changes that PendingChangeBuffer collected while this screen was in the background.
     * It uses the same path as handleProfileSyncResult, but re-renders only once the adapter
     * exists.
     */
    private void consumeBridgeSync() {
        PendingChangeBuffer.DrainedChanges drained = PendingChangeBuffer.drainPendingChanges();
        if (drained == null || drained.isEmpty()) {
            return;
        }

        Log.e("MomentsSync", "[TimelineSync] consume bridge updatedCount="
                + (drained.updatedJsonList != null ? drained.updatedJsonList.size() : 0)
                + " deletedCount="
                + (drained.removedIds != null ? drained.removedIds.size() : 0));
        boolean changed = applySyncChanges(drained.updatedJsonList, drained.removedIds);
        if (changed && feedAdapter != null) {
            List merged = mergeLists(collectLocalPosts(), timeline);
            submitFeedList(merged);
            showFeedState(merged.isEmpty() ? FEED_STATE_EMPTY : FEED_STATE_CONTENT);
        }
    }

    private void openMomentsMessages() {
        if (notificationsLauncher != null) {
            notificationsLauncher.launch(ActivityIntents.getMomentsNotificationIntent(this));
        }
    }

    /**
     * Does nothing without a signed-in user that has a uid. The profile is started through
     * profileLauncher so that its sync result comes back to onProfileResult; plain startActivity
     * is used only when the launcher is missing.
     */
    private void openUserProfile() {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        if (loginUser == null || TextUtils.isEmpty(loginUser.getUser_uid())) {
            return;
        }
        Intent intent = ActivityIntents.getMomentsUserProfileIntent(this,
                loginUser.getUser_uid(),
                loginUser.getNickname(),
                loginUser.getUserAvatarFileName());
        if (profileLauncher != null) {
            profileLauncher.launch(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Used for the loading overlay. It takes the shorter offset from calcLoadingHeight, whereas
     * applyTopMargin places error and empty views at the full header height from calcTotalHeight.
     */
    private void applyCompactTopMargin(View target) {
        if (target == null) {
            return;
        }
        setTopMargin(target, MomentsImageLayout.calcLoadingHeight(this, topMargin));
    }

    private void applyTopMargin(View target) {
        if (target == null) {
            return;
        }
        setTopMargin(target, MomentsImageLayout.calcTotalHeight(this, false, topMargin));
    }

    /**
     * Returns when the view has no layout params. It also skips setLayoutParams when the margin
     * already matches, which avoids a new layout request every time the feed state changes. The
     * cast requires the view's parent to use margin layout params.
     */
    private void setTopMargin(View target, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        if (params == null) {
            return;
        }
        if (params.topMargin == margin) {
            return;
        }
        params.topMargin = margin;
        target.setLayoutParams(params);
    }

    /**
     * Full load, used on open and on retry. It drops drafts, resets the paging state, shows the
     * cached timeline at once when one exists, and then requests the first page with a new request
     * id. Without a signed-in user it ends in the error state after the local posts have been
     * shown.
     */
    private void loadTimeline() {
        MomentCache.removeDrafts();
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        List localItems = collectLocalPosts();
        // Clears the loading flag left over from any earlier request, so that fetchTimelinePage
        // below does not return early.
        finishLoading();
        timeline.clear();
        nextCursor = null;
        hasMore = true;
        boolean restored = loadCachedTimeline(loginUser, localItems);
        // With no cache and nothing loaded yet, the list shows just the header and any local
        // pending posts while the first page is fetched.
        if (!restored && !hasLoaded) {
            submitFeedList(mergeLists(localItems, new ArrayList<>()));
        }
        feedList.setVisibility(View.VISIBLE);
        if (loginUser == null) {
            showFeedState(FEED_STATE_ERROR);
            return;
        }
        refreshInteractionCount();
        // After a cache restore, the cached posts stay visible during the fetch instead of a
        // loading overlay.
        if (!restored) {
            showFeedState(FEED_STATE_LOADING);
        }
        fetchTimelinePage(loginUser, ++requestId, true);
    }

    /**
     * Pull-to-refresh. The SwipeRefreshLayout spinner is hidden at once and the activity's own
     * overlay takes its place. A refresh is ignored while any page request is in flight. Unlike
     * loadTimeline it does not restore the cache, and the adapter keeps the old list on screen
     * until the new page arrives.
     */
    private void reloadTimeline() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (loading) {
            return;
        }

        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        if (loginUser == null) {
            finishLoading();
            showFeedState(FEED_STATE_ERROR);
            return;
        }

        MomentCache.removeDrafts();
        timeline.clear();
        nextCursor = null;
        hasMore = true;
        int currentRequestId = ++requestId;
        // Once content has loaded, only the spinner overlay appears and the empty hint is left
        // alone. Before that, the full loading state is used.
        if (hasLoaded) {
            showLoadingState();
        } else {
            showFeedState(FEED_STATE_LOADING);
        }
        fetchTimelinePage(loginUser, currentRequestId, true);
        refreshInteractionCount();
    }

    /**
     * Resets every loading indicator and the loading flag. The status overlay stays visible while
     * the error panel is showing, so the retry button remains reachable.
     */
    private void finishLoading() {
        loading = false;
        if (feedAdapter != null) {
            feedAdapter.setLoadingFooterShown(false);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (statusOverlay != null) {
            if (errorPanel == null || errorPanel.getVisibility() != View.VISIBLE) {
                statusOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pull-to-refresh is blocked while the list can still scroll toward its top. A null list
     * allows it.
     */
    private boolean canScrollUp(SwipeRefreshLayout parent, View target) {
        return feedList != null && feedList.canScrollVertically(-1);
    }

    /**
     * Binds the header row from the signed-in user and returns without binding when there is none.
     * A generated letter avatar, built from the first letter of the nickname and the uid, is used
     * directly when the user has no avatar file. Otherwise it serves as the placeholder while the
     * S3 avatar loads, with the bundled drawable used if no avatar could be generated.
     */
    private void bindPostHeader(MomentsFeedAdapter.HeaderViewHolder holder) {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        if (loginUser == null) {
            return;
        }
        holder.nickname.setText(loginUser.getNickname());

        Bitmap defaultAvatarBitmap = com.selsatec.chat.walletNew.AvatarGenerator.generateAvatar(
                com.selsatec.chat.walletNew.AvatarGenerator.firstLetter(loginUser.getNickname()),
                loginUser.getUser_uid());
        if (TextUtils.isEmpty(loginUser.getUserAvatarFileName())) {
            holder.avatar.setImageBitmap(defaultAvatarBitmap);
        } else {
            Drawable defaultDrawable;
            if (defaultAvatarBitmap != null) {
                defaultDrawable = new BitmapDrawable(getResources(), defaultAvatarBitmap);
            } else {
                defaultDrawable = getDrawable(R.drawable.default_avatar_yuan_60_3x);
            }
            AvatarLoader.loadS3Avatar(this,
                    loginUser.getUser_uid(),
                    loginUser.getUserAvatarFileName(),
                    holder.avatar,
                    36,
                    defaultDrawable,
                    false,
                    false);
        }

        MomentsImageLayout.applyImageLayout(holder.headerRoot,
                holder.coverImage,
                holder.coverFrostOverlay,
                holder.changeCoverButton,
                holder.profileRow,
                holder.nickname,
                holder.avatar,
                topMargin,
                false);
        // Posted, so the cover loads after the layout applied just above has taken effect on the
        // image view.
        holder.coverImage.post(() -> loadCover(holder, loginUser));

        // The cover, its frost overlay and the change-cover button are made inert here, and any
        // earlier click listeners are removed when the holder is rebound.
        holder.coverImage.setClickable(false);
        if (holder.coverFrostOverlay != null) {
            holder.coverFrostOverlay.setClickable(false);
        }
        holder.coverImage.setOnClickListener(null);
        holder.changeCoverButton.setOnClickListener(null);
    }

    private void onCommentDeleteClicked(model.MomentItem post, model.MomentItem.MomentComment comment, View view) {
        deleteComment(post, comment);
    }

    /**
     * Needs a signed-in user and a comment id that parses as a long. For example, an id of "abc"
     * shows the unavailable toast and sends nothing. The delete request runs on a new thread, and
     * onCommentDeleted applies the result.
     */
    private void deleteComment(model.MomentItem post, model.MomentItem.MomentComment comment) {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        if (loginUser == null) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            return;
        }

        long commentId;
        try {
            commentId = Long.parseLong(comment.commentId);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.moments_comment_delete_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> requestDeleteComment(loginUser, commentId, post, comment)).start();
    }

    /**
     * Closes the comment popup, the action popup, the composer and any earlier confirm dialog, so
     * the delete confirmation is the only one open. It is anchored to the activity root, and
     * confirming calls deletePost.
     */
    private void confirmDeletePost(model.MomentItem post) {
        if (post == null) {
            return;
        }
        dismissCommentPopup();
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
        if (commentPanel != null && commentPanel.isShowing()) {
            commentPanel.hidePanel();
        }
        if (confirmPopup != null && confirmPopup.isShowing()) {
            confirmPopup.dismiss();
        }

        View anchorView = findViewById(R.id.moments_activity_root);
        confirmPopup = ConfirmDialog.show(
                this,
                anchorView,
                getString(R.string.moments_delete_post_confirm_message),
                getString(R.string.moments_delete_post_confirm_delete),
                true,
                () -> onPostDeleteConfirmed(post));
    }

    private void onPostDeleteConfirmed(model.MomentItem post) {
        deletePost(post);
    }

    /**
     * A post whose id does not parse as a long is treated as local. Its publish is cancelled and
     * it is removed from the adapter only, with no server call. Posts with a numeric id are
     * deleted on the server in the background, and they leave the list only when onPostDeleted
     * sees a successful response.
     */
    private void deletePost(model.MomentItem post) {
        if (post == null) {
            return;
        }

        Long numericPostId = MomentsRequestHelper.parsePostIdAsLong(post);
        if (numericPostId == null) {
            MomentsPublishManager.getInstance().cancelPublish(post.getPostId());
            if (feedAdapter != null) {
                feedAdapter.removePost(post.getPostId());
            }
            updateEmptyState();
            return;
        }

        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        if (loginUser == null) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String postId = post.getPostId();
        new Thread(() -> requestDeletePost(loginUser, numericPostId, postId)).start();
    }

    /**
     * Built on first use and reused afterwards. It is re-anchored to the title bar's right button
     * on each show.
     */
    private void showPublishMenu() {
        if (publishMenu == null) {
            publishMenu = buildPublishMenu();
        }
        Button anchor = getTitleBar().getRightGeneralButton();
        publishMenu.setAnchor(anchor);
        publishMenu.show("top_right", anchor);
    }

    /**
     * Three entries, in the order text, camera and album. Each carries its label as the target and
     * its action code as the limit, and onPublishMenuItem reads the code back.
     */
    private FloatMenu buildPublishMenu() {
        ArrayList items = new ArrayList<>();
        items.add(new request.RequestBuilder().setTarget(getString(R.string.moments_publish_menu_text)).setLimit(0));
        items.add(new request.RequestBuilder().setTarget(getString(R.string.moments_publish_menu_camera)).setLimit(1));
        items.add(new request.RequestBuilder().setTarget(getString(R.string.moments_publish_menu_album)).setLimit(2));

        FloatMenu menu = new FloatMenu(this, null, 150);
        menu.setItems(items);
        menu.setOnItemClickListener((view, position) -> onPublishMenuItem(items, view, position));
        return menu;
    }

    private void openTextPublish() {
        Intent intent = MomentsPublishActivity.createTextIntent(this);
        publishLauncher.launch(intent);
    }

    /**
     * The recorder opens only when the permission observer calls back. Without that callback,
     * nothing happens.
     */
    private void requestRecordPermissions() {
        PermissionRequester.addObserver(this, this::onRecordPermissionsGranted, null);
    }

    private void onRecordPermissionsGranted(Observable observable, Object result) {
        openVideoRecorder();
    }

    /**
     * Tells the recorder which directory to save into and to run in moments capture mode. It
     * returns to onVideoResult through recordLauncher.
     */
    private void openVideoRecorder() {
        Intent intent = new Intent(this, ShortVideoRecordActivity.class);
        intent.putExtra("__saveDir__", MomentsMediaCache.getPublishCacheDirPath(this));
        intent.putExtra("__momentsCaptureMode__", true);
        recordLauncher.launch(intent);
    }

    /**
     * Cancelled or failed picks are ignored without any message.
     */
    private void onAlbumResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        handleMediaResult(result.getData());
    }

    private void onVideoResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        onMediaPicked(result.getData());
    }

    /**
     * The recorder reports mediaType and path extras. An image becomes a one-item list for the
     * image publisher, and a video goes through the validator first. A missing path or an unknown
     * type shows the pick-failed toast.
     */
    private void onMediaPicked(Intent data) {
        if (data == null) {
            return;
        }
        String mediaType = data.getStringExtra("mediaType");
        String path = data.getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(this, R.string.moments_publish_media_pick_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList paths = new ArrayList<>();
        if ("image".equals(mediaType)) {
            paths.add(path);
            openPublishWithImages(paths);
        } else if ("video".equals(mediaType)) {
            openVideoPublish(path);
        } else {
            Toast.makeText(this, R.string.moments_publish_media_pick_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void openAlbumPicker() {
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("*/*");
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        albumLauncher.launch(Intent.createChooser(pickIntent, getString(R.string.moments_publish_menu_album)));
    }

    /**
     * Sorts the picked uris into videos and images. A uri that is neither is counted in neither
     * group, so picking only such files passes the rule check, produces no paths and ends at the
     * pick-failed toast.
     */
    private void handleMediaResult(Intent data) {
        List uris = extractMediaUris(data);
        if (uris.isEmpty()) {
            return;
        }
        int imageCount = 0;
        int videoCount = 0;
        Uri videoUri = null;
        // Worked cases: 3 images pass; 1 video passes; 2 images and 1 video, 2 videos, or 10
        // images are rejected by the rule below.
        for (Object obj : uris) {
            Uri uri = (Uri) obj;
            if (MomentsMediaCache.isVideo(this, uri)) {
                videoCount++;
                videoUri = uri;
            } else if (MomentsMediaCache.isImage(this, uri)) {
                imageCount++;
            }
        }
        // one video, or up to nine images, never both
        if ((imageCount > 0 && videoCount > 0) || videoCount > 1 || imageCount > 9) {
            Toast.makeText(this, R.string.moments_publish_media_rule_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // A single video is copied into the publish cache first, on a worker thread. If copying
        // fails, the failure toast is shown.
        if (videoCount == 1) {
            final Uri pickedVideoUri = videoUri;
            new Thread(() -> cacheVideoInBackground(pickedVideoUri)).start();
            return;
        } else {
            // Each image is copied into the publish cache. A copy that fails is dropped, so 3
            // picked images with one failure open the publisher with 2 paths.
            ArrayList paths = new ArrayList<>();
            for (Object obj : uris) {
                Uri uri = (Uri) obj;
                if (!MomentsMediaCache.isImage(this, uri)) {
                    continue;
                }
                String cachedPath = MomentsMediaCache.cacheImage(this, uri);
                if (!TextUtils.isEmpty(cachedPath)) {
                    paths.add(cachedPath);
                }
            }
            if (!paths.isEmpty()) {
                openPublishWithImages(paths);
                return;
            }
        }
        Toast.makeText(this, R.string.moments_publish_media_pick_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the worker thread started in handleMediaResult. It copies the video, then returns to
     * the main thread with the path, which can be empty on failure.
     */
    private void cacheVideoInBackground(Uri videoUri) {
        String cachedPath = MomentsMediaCache.cacheVideo(this, videoUri);
        runOnUiThread(() -> onVideoCached(cachedPath));
    }

    /**
     * The activity may have finished while the copy ran, and in that case the result is dropped.
     */
    private void onVideoCached(String cachedPath) {
        if (isFinishing()) {
            return;
        }
        if (!TextUtils.isEmpty(cachedPath)) {
            openVideoPublish(cachedPath);
            return;
        }
        Toast.makeText(this, R.string.moments_publish_media_pick_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * A multi-select result arrives as ClipData, which is preferred when present, and a single
     * selection can arrive as getData only. Null uris are skipped, and a null intent gives an
     * empty list.
     */
    private List extractMediaUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    private void openPublishWithImages(ArrayList imagePaths) {
        Intent intent = MomentsPublishActivity.createImageIntent(this, imagePaths);
        publishLauncher.launch(intent);
    }

    /**
     * A video that fails VideoPickValidator is not opened in the publisher, and no further message
     * is shown here.
     */
    private void openVideoPublish(String videoPath) {
        if (!VideoPickValidator.isValidVideo(this, videoPath)) {
            return;
        }
        Intent intent = MomentsPublishActivity.createVideoIntent(this, videoPath);
        publishLauncher.launch(intent);
    }

    /**
     * The count is fetched only once the adapter exists. The callback may arrive off the main
     * thread, so onInteractionCountLoaded passes it to the UI thread.
     */
    private void refreshInteractionCount() {
        if (feedAdapter == null) {
            return;
        }
        MomentsInteractionHelper.fetchInteractionCount(this::onInteractionCountLoaded);
    }

    private void refreshCurrentUserId() {
        if (feedAdapter == null) {
            return;
        }
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        feedAdapter.setCurrentUserId(loginUser != null ? loginUser.getUser_uid() : null);
    }

    private void onInteractionCountLoaded(int totalCount, model.AvatarInfo latestAvatar) {
        runOnUiThread(() -> showInteractionCount(totalCount, latestAvatar));
    }

    /**
     * A result arriving after the activity finishes is dropped.
     */
    private void showInteractionCount(int totalCount, model.AvatarInfo latestAvatar) {
        if (isFinishing() || feedAdapter == null) {
            return;
        }
        feedAdapter.setInteraction(totalCount, latestAvatar);
    }

    /**
     * Reconciles the optimistic like toggle made in toggleLike. On success the post changes only
     * if the server's liked state differs from the target. On failure the previous state is
     * restored and the server error is shown. For example, with previous false and target true, a
     * failed call sets the post back to unliked.
     */
    private void onLikeResult(DataFromServer result,
                              boolean targetLiked,
                              model.MomentItem post,
                              String userNickname,
                              UserEntity loginUser,
                              boolean previousLiked) {
        if (isFinishing()) {
            return;
        }
        if (MomentsRequestHelper.isResponseSuccess(result)) {
            boolean likedFromServer = MomentsRequestHelper.isLiked(result);
            if (likedFromServer != targetLiked) {
                MomentsRequestHelper.updateLikeState(post,
                        likedFromServer,
                        userNickname,
                        loginUser.getUser_uid(),
                        loginUser.getUserAvatarFileName());
                refreshPostItem(post);
            }
        } else {
            MomentsRequestHelper.updateLikeState(post,
                    previousLiked,
                    userNickname,
                    loginUser.getUser_uid(),
                    loginUser.getUserAvatarFileName());
            refreshPostItem(post);
            MomentsErrorUtils.showServerError(this, result);
        }
    }

    /**
     * The composer has already changed the post, so only its interaction section is redrawn.
     */
    private void onCommentPosted(model.MomentItem post) {
        refreshPostItem(post);
        Toast.makeText(this, R.string.moments_comment_posted, Toast.LENGTH_SHORT).show();
    }

    /**
     * The comment is removed locally only after the server confirms. On failure the comment stays
     * and the error is shown.
     */
    private void onCommentDeleted(DataFromServer result, model.MomentItem post, model.MomentItem.MomentComment comment) {
        if (isFinishing()) {
            return;
        }
        if (MomentsRequestHelper.isResponseSuccess(result)) {
            removeCommentById(post, comment.commentId);
            refreshPostItem(post);
            Toast.makeText(this, R.string.moments_comment_deleted, Toast.LENGTH_SHORT).show();
        } else {
            MomentsErrorUtils.showServerError(this, result);
        }
    }

    /**
     * On success the post is removed from MomentCache and from the adapter, and the empty state is
     * checked again. The `timeline` list is not changed here.
     */
    private void onPostDeleted(DataFromServer result, String postId) {
        if (isFinishing()) {
            return;
        }
        if (MomentsRequestHelper.isResponseSuccess(result)) {
            MomentCache.removeMoment(postId);
            if (feedAdapter != null) {
                feedAdapter.removePost(postId);
            }
            updateEmptyState();
            Toast.makeText(this, R.string.moments_post_deleted, Toast.LENGTH_SHORT).show();
        } else {
            MomentsErrorUtils.showServerError(this, result);
        }
    }

    /**
     * The adapter count includes the header row. A count of 1 therefore means no posts and shows
     * the empty hint, and 2 or more shows content.
     */
    private void updateEmptyState() {
        if (feedAdapter == null) {
            return;
        }
        boolean hasRemoteCount = feedAdapter.getItemCount() > 1;
        int targetState = hasRemoteCount ? FEED_STATE_CONTENT : FEED_STATE_EMPTY;
        showFeedState(targetState);
    }

    /**
     * The values select the branches of showFeedState. Any unknown value falls through to the
     * content branch.
     */
    private static final int FEED_STATE_LOADING = 0;
    private static final int FEED_STATE_ERROR = 1;
    private static final int FEED_STATE_EMPTY = 2;
    private static final int FEED_STATE_CONTENT = 3;

    /**
     * The list stays visible in every state, with the overlay drawn over it. The loading state
     * uses the compact margin and the error state uses the full header margin. Each time the
     * overlay is raised, the title bar is raised after it so the overlay does not cover it.
     */
    private void showFeedState(int state) {
        if (feedList != null) {
            feedList.setVisibility(View.VISIBLE);
        }
        switch (state) {
            case FEED_STATE_LOADING:
                if (emptyHint != null) {
                    emptyHint.setVisibility(View.GONE);
                }
                if (statusOverlay != null) {
                    applyCompactTopMargin(statusOverlay);
                    statusOverlay.setVisibility(View.VISIBLE);
                    statusOverlay.bringToFront();
                    getTitleBar().bringToFront();
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    startLoadingAnimation();
                }
                if (errorPanel != null) {
                    errorPanel.setVisibility(View.GONE);
                }
                break;
            case FEED_STATE_ERROR:
                if (emptyHint != null) {
                    emptyHint.setVisibility(View.GONE);
                }
                if (statusOverlay != null) {
                    applyTopMargin(statusOverlay);
                    statusOverlay.setVisibility(View.VISIBLE);
                    statusOverlay.bringToFront();
                    getTitleBar().bringToFront();
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (errorPanel != null) {
                    errorPanel.setVisibility(View.VISIBLE);
                }
                break;
            case FEED_STATE_EMPTY:
                if (statusOverlay != null) {
                    statusOverlay.setVisibility(View.GONE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (errorPanel != null) {
                    errorPanel.setVisibility(View.GONE);
                }
                if (emptyHint != null) {
                    applyTopMargin(emptyHint);
                    emptyHint.setVisibility(View.VISIBLE);
                }
                break;
            case FEED_STATE_CONTENT:
            default:
                if (statusOverlay != null) {
                    statusOverlay.setVisibility(View.GONE);
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (errorPanel != null) {
                    errorPanel.setVisibility(View.GONE);
                }
                if (emptyHint != null) {
                    emptyHint.setVisibility(View.GONE);
                }
                break;
        }
        // Posted, so the title bar style is checked after the new content has laid out, because a
        // changed list can change the scroll offset.
        if (feedList != null) {
            feedList.post(this::updateTitleBarOnScroll);
        }
    }

    /**
     * Overlay-only spinner used by reloadTimeline after the first load. Unlike FEED_STATE_LOADING
     * it leaves the empty hint's visibility unchanged.
     */
    private void showLoadingState() {
        if (statusOverlay != null) {
            applyCompactTopMargin(statusOverlay);
            statusOverlay.setVisibility(View.VISIBLE);
            statusOverlay.bringToFront();
            getTitleBar().bringToFront();
        }
        if (errorPanel != null) {
            errorPanel.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            startLoadingAnimation();
        }
    }

    /**
     * The spinner animates only when the loading view is an ImageView that holds an
     * AnimationDrawable. Otherwise it shows as static.
     */
    private void startLoadingAnimation() {
        if (!(loadingView instanceof ImageView)) {
            return;
        }
        android.graphics.drawable.Drawable drawable = ((ImageView) loadingView).getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    /**
     * Compares the list's scroll offset with the value from TitleBarHelper.getTitleBarWidth. Below
     * that value the bar is transparent; at or above it the bar gets a solid style with the
     * moments title. The bar is restyled only when the state flips.
     */
    private void updateTitleBarOnScroll() {
        if (feedList == null) {
            return;
        }
        int scrollOffset = feedList.computeVerticalScrollOffset();
        boolean shouldBeTransparent = scrollOffset < TitleBarHelper.getTitleBarWidth(this, false);
        if (shouldBeTransparent == titleBarTransparent) {
            return;
        }
        titleBarTransparent = shouldBeTransparent;
        CustomeTitleBar titleBar = getTitleBar();
        if (shouldBeTransparent) {
            TitleBarHelper.makeTitleBarTransparent(this, titleBar);
        } else {
            TitleBarHelper.setupTitleBar(this, titleBar, getString(R.string.moments_title));
        }
    }

    /**
     * Closes the action popup and the composer before opening the comment popup. A comment without
     * an id cannot be deleted, so it only shows the unavailable toast. A new delete popup is
     * created on each tap.
     */
    private void showCommentActions(model.MomentItem post, model.MomentItem.MomentComment comment, View anchorView) {
        if (post == null || comment == null || anchorView == null) {
            return;
        }
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
        if (commentPanel != null && commentPanel.isShowing()) {
            commentPanel.hidePanel();
        }
        if (TextUtils.isEmpty(comment.commentId)) {
            Toast.makeText(this, R.string.moments_comment_delete_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        dismissCommentPopup();
        commentPopup = new CommentDeletePopup(this, view -> onCommentDeleteClicked(post, comment, view));
        commentPopup.showAboveView(anchorView);
    }

    /**
     * Ignores comments that have no nickname. Before opening the composer in reply mode, it closes
     * both popups.
     */
    private void replyToComment(model.MomentItem post, model.MomentItem.MomentComment comment) {
        if (post == null || comment == null || TextUtils.isEmpty(comment.nickname)) {
            return;
        }
        dismissCommentPopup();
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
        if (commentPanel == null) {
            return;
        }
        commentPanel.beginReplyTo(post, comment);
    }

    /**
     * The field is cleared even when the popup was not showing, so a later isShowing check never
     * sees a stale popup.
     */
    private void dismissCommentPopup() {
        if (commentPopup != null && commentPopup.isShowing()) {
            commentPopup.dismiss();
        }
        commentPopup = null;
    }

    /**
     * A new action popup is built on each tap and given the current like state of the post. Its
     * clicks go to onPostActionClicked.
     */
    private void showPostActions(model.MomentItem post, View anchorView) {
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
        }
        actionPopup = new MomentsActionPopup(this, isLikedByMe(post), view -> onPostActionClicked(post, view));
        actionPopup.showAboveView(anchorView);
    }

    /**
     * Like leaves the action popup as it is. Comment closes the popup first and then opens the
     * composer for the post.
     */
    private void onPostActionClicked(model.MomentItem post, View view) {
        int viewId = view.getId();
        if (viewId == R.id.moments_action_like) {
            toggleLike(post);
        } else if (viewId == R.id.moments_action_comment) {
            if (actionPopup != null) {
                actionPopup.dismiss();
            }
            if (commentPanel != null) {
                commentPanel.beginComment(post);
            }
        }
    }

    /**
     * Supports two like representations. With like mode 0, the post's own flag is read. Otherwise
     * the current nickname is looked up in the liker names, and when the user has no nickname the
     * default display name is looked up instead.
     */
    private boolean isLikedByMe(model.MomentItem post) {
        if (post == null) {
            return false;
        }
        if (0 == post.getLikeMode()) {
            return post.isLikedFlag();
        }
        List likers = post.getLikerNames();
        return likers != null && likers.contains(currentNickname());
    }

    /**
     * Refuses posts that are still pending, posts without a numeric id and calls without a
     * signed-in user, showing a toast for each.
     */
    private void toggleLike(model.MomentItem post) {
        if (post == null) {
            return;
        }

        if (post.isPending()) {
            Toast.makeText(this, R.string.moments_interaction_post_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }

        Long postId = MomentsRequestHelper.parsePostIdAsLong(post);
        if (postId == null) {
            Toast.makeText(this, R.string.moments_interaction_post_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }

        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        if (loginUser == null) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, if the post was not liked, targetLiked is true. The post shows as liked at
        // once, the like endpoint is called, and onLikeResult reconciles the result.
        boolean previousLiked = isLikedByMe(post);
        boolean targetLiked = !previousLiked;
        String userNickname = currentNickname();
        // optimistic update, reverted when the server call fails
        MomentsRequestHelper.updateLikeState(post,
                targetLiked,
                userNickname,
                loginUser.getUser_uid(),
                loginUser.getUserAvatarFileName());
        refreshPostItem(post);

        new Thread(() -> requestLike(previousLiked, loginUser, postId, targetLiked, post, userNickname)).start();
    }

    /**
     * Returns the default comment display name when there is no user or the nickname is empty.
     */
    private String currentNickname() {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        return loginUser != null && !TextUtils.isEmpty(loginUser.getNickname())
                ? loginUser.getNickname()
                : getString(R.string.moments_comment_default_nickname);
    }

    /**
     * Starts one page request. With no user it only resets loading. While a request is already in
     * flight it starts no second one; it resets the loading state and returns. The first page is
     * always requested with a null cursor and later pages with nextCursor, and only later pages
     * show the list footer spinner.
     */
    private void fetchTimelinePage(UserEntity loginUser, int currentRequestId, boolean firstPage) {
        if (loginUser == null) {
            finishLoading();
            return;
        }
        if (loading) {
            finishLoading();
            return;
        }

        loading = true;
        if (!firstPage) {
            feedAdapter.setLoadingFooterShown(true);
        }
        final Long cursor = firstPage ? null : nextCursor;
        new Thread(() -> requestTimelinePage(loginUser, cursor, currentRequestId, firstPage)).start();
    }

    /**
     * Opens the author's chat info using the resolved display name. Posts without a uid are
     * ignored.
     */
    private void openAuthorChatInfo(model.MomentItem post) {
        if (post == null || TextUtils.isEmpty(post.getUid())) {
            return;
        }
        startActivity(ActivityIntents.getChatInfoIntent(this,
                post.getUid(),
                MomentsNicknames.resolveDisplayName(post.getUid(), post.getNickname())));
    }

    private void loadCover(MomentsFeedAdapter.HeaderViewHolder holder, UserEntity loginUser) {
        MomentsCoverLoader.loadAvatar(this, holder.coverImage, loginUser);
    }

    /**
     * Saves a copy of the timeline together with the cursor under the user's uid. An empty
     * timeline is not saved here; onTimelinePageLoaded clears the cache instead.
     */
    private void cacheTimeline(UserEntity loginUser) {
        if (loginUser == null || TextUtils.isEmpty(loginUser.getUser_uid()) || timeline.isEmpty()) {
            return;
        }
        TimelineCache.saveTimeline(this,
                loginUser.getUser_uid(),
                new ArrayList<>(timeline),
                nextCursor);
    }

    /**
     * Returns true only when a non-empty cache exists for the user. It then replaces the timeline,
     * restores the cursor and renders right away in the content state. The hasMore rule matches
     * live pages: with a page size of 10, 10 cached items and cursor 42 allow paging, while 9
     * items, or cursor 0, do not.
     */
    private boolean loadCachedTimeline(UserEntity loginUser, List localItems) {
        if (loginUser == null || TextUtils.isEmpty(loginUser.getUser_uid())) {
            return false;
        }
        TimelineCache.CachedTimeline cached = TimelineCache.loadTimeline(this, loginUser.getUser_uid());
        if (cached == null || !cached.hasItems()) {
            return false;
        }
        timeline.clear();
        timeline.addAll(cached.items);
        nextCursor = cached.nextCursor;
        hasMore = cached.items.size() >= PAGE_SIZE
                && nextCursor != null
                && nextCursor > 0;
        List merged = mergeLists(localItems, timeline);
        submitFeedList(merged);
        showFeedState(FEED_STATE_CONTENT);
        return true;
    }

    /**
     * Runs on downward scrolls. It needs an idle request state, remaining pages and a linear
     * layout manager.
     */
    private void loadMoreIfNeeded() {
        if (feedList == null || feedAdapter == null || loading || !hasMore) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = feedList.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
        int itemCount = feedAdapter.getItemCount();
        // The count includes the header row. With a page size of 20, a count of 21 or more is
        // required before more pages are requested.
        if (itemCount <= 1 || (itemCount - 1) < PAGE_SIZE) {
            return;
        }
        // Loads the next page once the last visible position is within the last two adapter
        // positions. For a count of 21, position 19 or 20 triggers it.
        if (lastVisiblePosition < itemCount - 2) {
            return;
        }

        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLoginUser();
        if (loginUser != null) {
            // Reuses the current request id, so a full reload started meanwhile discards this
            // page's result.
            fetchTimelinePage(loginUser, requestId, false);
        }
    }

    /**
     * A successful publish re-renders from the stores, so the new pending post appears at the top.
     */
    private void onPublishResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            refreshFeedFromStore();
        }
    }

    /**
     * Collects posts from MomentCache whose publish state is not 0, skipping nulls. These local
     * posts are shown above the server timeline.
     */
    private static List collectLocalPosts() {
        List localItems = new ArrayList();
        List cached = MomentCache.getMoments();
        for (Object obj : cached) {
            model.MomentItem item = (model.MomentItem) obj;
            if (item == null) {
                continue;
            }
            int publishState = item.getPublishState();
            if (publishState == 0) {
                continue;
            }
            localItems.add(item);
        }
        return localItems;
    }

    /**
     * Plain concatenation with local posts first and either list allowed to be null. Duplicates
     * are removed only within `timeline` by mergeAppendPosts, not across the two lists.
     */
    private static List mergeLists(List localItems, List serverItems) {
        List merged = new ArrayList();
        if (localItems != null) {
            merged.addAll(localItems);
        }
        if (serverItems != null) {
            merged.addAll(serverItems);
        }
        return merged;
    }

    /**
     * The adapter and MomentsCache receive the same list, so both hold the rendered order.
     */
    private void submitFeedList(List items) {
        if (feedAdapter == null) {
            return;
        }
        feedAdapter.setPosts(items);
        MomentsCache.replaceAll(items);
    }

    /**
     * Appends a page and then keeps only the first item for each post id, dropping nulls and items
     * without an id. For example, a timeline [A, B] plus a page [B, C] becomes [A, B, C], and the
     * B already present is kept.
     */
    private void mergeAppendPosts(List page) {
        if (page == null || page.isEmpty()) {
            return;
        }
        timeline.addAll(page);
        Set seen = new LinkedHashSet();
        List unique = new ArrayList();
        for (Object obj : timeline) {
            model.MomentItem item = (model.MomentItem) obj;
            if (item == null || TextUtils.isEmpty(item.getPostId())) {
                continue;
            }
            if (!seen.contains(item.getPostId())) {
                seen.add(item.getPostId());
                unique.add(item);
            }
        }
        timeline.clear();
        timeline.addAll(unique);
    }

    /**
     * Removes any existing copy with the same id before inserting the post at the top, so a
     * changed moment is not shown twice. A null moment only re-renders.
     */
    private void prependPost(model.MomentItem post) {
        if (post == null) {
            refreshFeedFromStore();
            return;
        }
        removePostById(post.getPostId());
        timeline.add(0, post);
        refreshFeedFromStore();
    }

    /**
     * Re-renders from MomentCache and the timeline, then scrolls to the top when there is content.
     * The state changes only when something has loaded or there is content, so before the first
     * page an empty result leaves the loading overlay in place.
     */
    private void refreshFeedFromStore() {
        if (feedAdapter == null) {
            return;
        }
        List mergedItems = mergeLists(collectLocalPosts(), timeline);
        submitFeedList(mergedItems);
        boolean hasContent = mergedItems != null && !mergedItems.isEmpty();
        if (hasLoaded || hasContent) {
            showFeedState(hasContent ? FEED_STATE_CONTENT : FEED_STATE_EMPTY);
        }
        if (feedList != null && hasContent) {
            feedList.scrollToPosition(0);
        }
    }

    /**
     * An update counts only when its id matches a post in the timeline; a miss is logged and
     * ignored. Every non-empty deleted id counts as a change, even when the post was absent. For
     * example, one unmatched update plus one deletion still returns true.
     */
    private boolean applySyncChanges(ArrayList<String> updatedJsonList, ArrayList<String> deletedIdList) {
        boolean changed = false;

        if (updatedJsonList != null && !updatedJsonList.isEmpty()) {
            for (int i = 0; i < updatedJsonList.size(); i++) {
                String json = updatedJsonList.get(i);
                model.MomentItem updated = MomentJson.parseMoment(json);
                if (mergeUpdatedPost(updated)) {
                    changed = true;
                }
            }
        }

        if (deletedIdList != null && !deletedIdList.isEmpty()) {
            for (int i = 0; i < deletedIdList.size(); i++) {
                String deletedPostId = deletedIdList.get(i);
                if (!TextUtils.isEmpty(deletedPostId)) {
                    removePostById(deletedPostId);
                    if (feedAdapter != null) {
                        feedAdapter.removePost(deletedPostId);
                    }
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Walks backwards so that removing an item does not shift the indices still to be visited.
     * Every post with the id is removed.
     */
    private void removePostById(String postId) {
        if (TextUtils.isEmpty(postId)) {
            return;
        }
        for (int i = timeline.size() - 1; i >= 0; i--) {
            model.MomentItem item = (model.MomentItem) timeline.get(i);
            if (item != null && postId.equals(item.getPostId())) {
                timeline.remove(i);
            }
        }
    }

    /**
     * Replaces only the first timeline post with a matching id. It returns false when the update
     * cannot be parsed, has no id or matches nothing.
     */
    private boolean mergeUpdatedPost(model.MomentItem updated) {
        if (updated == null || TextUtils.isEmpty(updated.getPostId())) {
            Log.e("MomentsSync", "[TimelineSync] skip merge: updated null or empty id");
            MomentsLog.logWarn("[TimelineSync] skip merge: updated null or empty id");
            return false;
        }
        for (int i = 0; i < timeline.size(); i++) {
            model.MomentItem item = (model.MomentItem) timeline.get(i);
            if (item == null) {
                continue;
            }
            if (TextUtils.equals(item.getPostId(), updated.getPostId())) {
                timeline.set(i, updated);
                Log.e("MomentsSync", "[TimelineSync] merge hit postId=" + updated.getPostId() + " index=" + i);
                MomentsLog.logInfo("[TimelineSync] merge hit postId=" + updated.getPostId() + " index=" + i);
                return true;
            }
        }
        Log.e("MomentsSync", "[TimelineSync] merge miss postId=" + updated.getPostId() + " timelineCount=" + timeline.size());
        MomentsLog.logWarn("[TimelineSync] merge miss postId=" + updated.getPostId() + " timelineCount=" + timeline.size());
        return false;
    }

    /**
     * Uses the "interaction" payload so the adapter can rebind only that part of the row. A post
     * no longer in the adapter is skipped.
     */
    private void refreshPostItem(model.MomentItem post) {
        if (post == null || feedAdapter == null) {
            return;
        }
        int position = feedAdapter.findPositionById(post.getPostId());
        if (position >= 0) {
            feedAdapter.notifyItemChanged(position, "interaction");
        }
    }

    /**
     * Changes the post's own comment list in place, walking backwards and removing every comment
     * with the id.
     */
    private static void removeCommentById(model.MomentItem post, String commentId) {
        if (post == null || TextUtils.isEmpty(commentId) || post.getComments() == null) {
            return;
        }
        List comments = post.getComments();
        for (int i = comments.size() - 1; i >= 0; i--) {
            model.MomentItem.MomentComment comment = (model.MomentItem.MomentComment) comments.get(i);
            if (comment != null && commentId.equals(comment.commentId)) {
                comments.remove(i);
            }
        }
    }

    /**
     * Runs on a worker thread. On failure the page is an empty list with a null cursor. All
     * results, including the request id, go to onTimelinePageLoaded on the main thread.
     */
    private void requestTimelinePage(UserEntity loginUser, Long cursor, int currentRequestId, boolean firstPage) {
        DataFromServer response = MomentsParser.requestPosts(loginUser, cursor);
        boolean success = MomentsParser.isSuccess(response);
        List items = success ? MomentsParser.parseMoments(response) : new ArrayList();
        Long parsedNextCursor = success ? MomentsParser.getNextCursor(response) : null;
        runOnUiThread(() -> onTimelinePageLoaded(currentRequestId,
                success,
                firstPage,
                items,
                parsedNextCursor,
                loginUser));
    }

    private void onTimelinePageLoaded(int currentRequestId,
                                      boolean success,
                                      boolean firstPage,
                                      List items,
                                      Long parsedNextCursor,
                                      UserEntity loginUser) {
        // drop results of requests superseded by a newer reload
        if (currentRequestId != requestId || isFinishing()) {
            return;
        }

        // Loading is finished only for results that are still current, so a stale result cannot
        // clear the state of a newer request.
        finishLoading();
        // A failed first page keeps any posts already in the timeline, such as a cache restore
        // from loadTimeline. After a pull-to-refresh cleared the timeline it shows the error
        // panel, and a failed later page only shows a toast.
        if (!success) {
            if (firstPage) {
                if (timeline.isEmpty()) {
                    showFeedState(FEED_STATE_ERROR);
                } else {
                    showFeedState(FEED_STATE_CONTENT);
                }
            } else {
                Toast.makeText(this, R.string.moments_timeline_load_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // On success the first page replaces the timeline and later pages append to it. The cursor
        // and hasMore are updated from this page, and local posts are prepended before rendering.
        hasLoaded = true;
        if (firstPage) {
            timeline.clear();
        }
        mergeAppendPosts(items);
        nextCursor = parsedNextCursor;
        hasMore = items.size() >= PAGE_SIZE
                && nextCursor != null
                && nextCursor > 0;
        List localItems = collectLocalPosts();
        List mergedItems = mergeLists(localItems, timeline);
        submitFeedList(mergedItems);
        // Only a first page updates the per-user cache: an empty page clears it and a non-empty
        // one overwrites it.
        if (firstPage) {
            if (timeline.isEmpty()) {
                TimelineCache.clearTimelineCache(this, loginUser.getUser_uid());
            } else {
                cacheTimeline(loginUser);
            }
        }
        showFeedState(mergedItems == null || mergedItems.isEmpty()
                ? FEED_STATE_EMPTY
                : FEED_STATE_CONTENT);
    }

    /**
     * Runs on a worker thread. The previous state picks the endpoint: a post that was liked is
     * unliked, and otherwise it is liked. onLikeResult handles the reply on the main thread.
     */
    private void requestLike(boolean previousLiked,
                             UserEntity loginUser,
                             Long postId,
                             boolean targetLiked,
                             model.MomentItem post,
                             String userNickname) {
        DataFromServer result = previousLiked
                ? MomentsRequestHelper.unlikePost(loginUser, postId)
                : MomentsRequestHelper.likePost(loginUser, postId);
        runOnUiThread(() -> onLikeResult(result, targetLiked, post, userNickname, loginUser, previousLiked));
    }

    /**
     * Sends the delete on a worker thread. The post and comment are passed through unchanged so
     * that onCommentDeleted can remove the comment locally.
     */
    private void requestDeleteComment(UserEntity loginUser,
                                      long commentId,
                                      model.MomentItem post,
                                      model.MomentItem.MomentComment comment) {
        DataFromServer result = MomentsRequestHelper.deleteComment(loginUser, commentId);
        runOnUiThread(() -> onCommentDeleted(result, post, comment));
    }

    /**
     * The numeric id is sent to the server, and the string id is kept to remove the post from
     * MomentCache and the adapter in onPostDeleted.
     */
    private void requestDeletePost(UserEntity loginUser, Long numericPostId, String postId) {
        DataFromServer result = MomentsRequestHelper.deletePost(loginUser, numericPostId);
        runOnUiThread(() -> onPostDeleted(result, postId));
    }

}
