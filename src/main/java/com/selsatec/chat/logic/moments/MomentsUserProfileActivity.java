/*
 * Shows one user's profile page: a header with avatar, display name, signature and cover image,
 * followed by that user's posts, fetched page by page on a background thread. The paging state
 * lives in nextCursor, hasMore, loadingMore and loaded. requestSeq ensures that only the newest
 * request's response is applied. Each scroll event both restyles the title bar (transparent near
 * the top) and may request the next page. Opening a post's detail screen can return an edited or
 * deleted post. The change is applied to the list and buffered in pendingUpdates or
 * pendingDeletes. dispatchSyncResult sends those buffers back as result code 7301 when the screen
 * closes.
 */
package com.selsatec.chat.logic.moments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.moments.MomentJson;
import app.moments.MomentsApi;
import app.moments.MomentsCoverLoader;
import app.moments.MomentsImageLayout;
import app.moments.MomentsLog;
import app.moments.TitleBarHelper;

import model.MomentItem;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 个人主页
 */
public class MomentsUserProfileActivity extends ActivityRoot {

    private String targetUid;
    private String targetNickname;
    private String targetAvatar;
    private RecyclerView postList;
    private TextView emptyView;
    private ImageView loadingView;
    /**
     * Holds the value from TitleBarHelper.getTitleBarHeight. bindHeader passes it to the header's
     * grid layout.
     */
    private int statusBarHeight;
    /**
     * Records the title bar's current mode, so updateTitleBarOnScroll restyles it only when the
     * mode actually changes. It starts true to match the immersive setup done in onInitData.
     */
    private boolean titleBarTransparent = true;
    /**
     * Raw MomentItem posts, unique by post id through mergePosts. The adapter never sees this list
     * directly; it receives the timeline that refreshList builds from it.
     */
    private final List posts = new ArrayList<>();
    /**
     * Cursor for the next page. null or a value of 0 or less means there are no more pages.
     */
    private Long nextCursor;
    private boolean hasMore = true;
    private boolean loadingMore;
    private boolean loaded;
    /**
     * Incremented for every request. A response whose captured number no longer equals this field
     * is discarded.
     */
    private int requestSeq;
    /**
     * JSON strings of edited posts, holding at most one entry per post id (see markUpdated).
     * pendingDeletes holds the ids of deleted posts.
     */
    private final List pendingUpdates = new ArrayList<>();
    private final List pendingDeletes = new ArrayList<>();
    private MomentsUserProfileAdapter postAdapter;
    /**
     * Registered only on the user's own profile. Its callback ignores the result.
     */
    private ActivityResultLauncher activityLauncher;

    @Override
    protected void initDataFromIntent() {
        // Any of these may be null. An empty uid leads straight to the empty state in loadPage.
        targetUid = getIntent().getStringExtra("target_uid");
        targetNickname = getIntent().getStringExtra("target_nickname");
        targetAvatar = getIntent().getStringExtra("target_avatar");
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.moments_user_profile_title_bar;
        setContentView(R.layout.moments_user_profile_activity);

        statusBarHeight = TitleBarHelper.getTitleBarHeight(this);

        CustomeTitleBar titleBar = getTitleBar();
        // The interaction button and the result launcher exist only when the profile belongs to
        // the logged-in user.
        boolean own = isSelfProfile();
        TitleBarHelper.setupImmersiveTitleBarWithOption(this, titleBar, own);
        if (own) {
            activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            });
            View interactionButton = titleBar.addRightImageButton(
                    R.drawable.ic_moments_interaction_white);
            if (interactionButton != null) {
                interactionButton.setOnClickListener(v -> onInteractionClick(v));
            }
        }
        // Keeps the title bar drawn above the list, which scrolls underneath it.
        getTitleBar().bringToFront();

        postList = (RecyclerView) findViewById(R.id.moments_user_profile_list);
        emptyView = (TextView) findViewById(R.id.moments_user_profile_empty);
        loadingView = (ImageView) findViewById(R.id.moments_user_profile_loading);

        postAdapter = new MomentsUserProfileAdapter();
        postAdapter.setHeaderListener(item -> bindHeader(item));
        postAdapter.setPostClickListener(item -> openPostDetail(item));

        postList.setLayoutManager(new LinearLayoutManager(this));
        postList.setAdapter(postAdapter);
        // Every scroll event updates the title bar. Only downward scrolling (dy > 0) can trigger
        // loading another page.
        postList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateTitleBarOnScroll();
                if (dy > 0) {
                    loadMoreIfNeeded();
                }
            }
        });

        // The title falls back from the intent nickname to the uid, and then to the generic
        // moments title.
        String nickname = targetNickname;
        if (TextUtils.isEmpty(nickname)) {
            nickname = targetUid;
        }
        setTitle(TextUtils.isEmpty(nickname) ? getString(R.string.moments_title) : nickname);
        schedulePaddingUpdate();
        resetAndLoad();
    }

    @Override
    protected void onAfterInit() {
    }

    @Override
    protected void onStartTitleBar() {
        TitleBarHelper.enableStatusBarDrawing(this);
    }

    @Override
    protected void onStopTitleBar() {
        TitleBarHelper.enableStatusBarDrawing(this);
    }

    /**
     * Called by the adapter whenever it binds the header. The cover is loaded through post, so it
     * runs on the UI thread after this binding pass, once the layout set by applyGridImageLayout
     * is in place.
     */
    private void bindHeader(MomentsUserProfileAdapter.HeaderViewHolder holder) {
        holder.nicknameView.setText(getDisplayName());

        loadAvatar(holder.avatarView);

        String signature = getSignature();
        if (TextUtils.isEmpty(signature)) {
            holder.signatureView.setVisibility(View.GONE);
        } else {
            holder.signatureView.setVisibility(View.VISIBLE);
            holder.signatureView.setText(signature);
        }

        MomentsImageLayout.applyGridImageLayout(holder.root, holder.coverImage, holder.coverFrost, holder.bottomColumn,
                                     holder.signatureView, statusBarHeight);

        // The cover is loaded from an entity built from this screen's data, not from a cached user
        // record.
        UserEntity userEntity = buildCurrentUser();
        holder.coverImage.post(() -> loadCover(holder, userEntity));
    }

    private void onInteractionClick(View view) {
        openInteractions();
    }

    private void loadCover(MomentsUserProfileAdapter.HeaderViewHolder holder, UserEntity userEntity) {
        MomentsCoverLoader.loadAvatar(this, holder.coverImage, userEntity);
    }

    /**
     * With no logged-in user or no uid, shows the empty state and sends no request. The sequence
     * number is taken before the thread starts. A refresh shows the full-screen loading animation
     * and asks for the first page (null cursor). Loading more shows the list footer and passes
     * nextCursor. The network call runs off the UI thread, and the result is handed back to the UI
     * thread.
     */
    private void loadPage(boolean refresh) {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUser();
        if (loginUser == null || TextUtils.isEmpty(targetUid)) {
            showEmpty();
            return;
        }
        int seq = ++requestSeq;
        if (refresh) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.post(this::startLoadingAnimation);
            emptyView.setVisibility(View.GONE);
        } else {
            loadingMore = true;
            postAdapter.setHasFooter(true);
        }
        Long cursor = refresh ? null : nextCursor;
        new Thread(() -> {
            DataFromServer response = MomentsApi.fetchPosts(loginUser, targetUid, cursor);
            List<MomentItem> loadedPosts = MomentsApi.getPostList(response);
            Long newCursor = MomentsApi.getCursor(response);
            boolean success = MomentsApi.isResponseSuccess(response);
            runOnUiThread(() -> onPageLoaded(seq, success, refresh, loadedPosts, newCursor));
        }).start();
    }

    /**
     * Ignores responses that arrive after the screen is finishing or after a newer request has
     * started. For example, a load-more with seq 2 that returns after a refresh with seq 3 has
     * begun is dropped; the refresh then clears the footer and loadingMore itself. A failed
     * refresh shows a toast and the empty state. A failed load-more keeps the list and hasMore, so
     * the next downward scroll tries again.
     */
    private void onPageLoaded(int seq, boolean success, boolean refresh, List<MomentItem> loadedPosts, Long newCursor) {
        if (isFinishing() || seq != requestSeq) {
            return;
        }
        stopLoadingAnimation();
        loadingView.setVisibility(View.GONE);
        loadingMore = false;
        postAdapter.setHasFooter(false);
        if (!success) {
            if (refresh) {
                Toast.makeText(this, R.string.moments_timeline_load_error, Toast.LENGTH_SHORT).show();
                showEmpty();
            }
            loaded = true;
            return;
        }
        if (refresh) {
            posts.clear();
        }
        mergePosts(loadedPosts);
        nextCursor = newCursor;
        // For example, a cursor of 1700 keeps paging on, while null or 0 ends it.
        hasMore = nextCursor != null && nextCursor > 0;
        loaded = true;
        refreshList();
        schedulePaddingUpdate();
    }

    /**
     * The adapter gets the timeline that MomentsTimeline builds from posts. The empty view follows
     * whether that timeline is empty, not whether posts is empty.
     */
    private void refreshList() {
        List timelineItems = MomentsTimeline.buildTimeline(this, posts);
        postAdapter.setPosts(timelineItems);
        if (timelineItems.isEmpty()) {
            showEmpty();
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears only the adapter; posts itself is left untouched.
     */
    private void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        postAdapter.setPosts(new ArrayList<>());
    }

    /**
     * Prefers the cached friend's remark or nickname, then the nickname from the intent, then the
     * uid.
     */
    private String getDisplayName() {
        UserEntity friend = findTargetUser();
        if (friend != null) {
            String remark = friend.getNickNameWithRemark();
            if (!TextUtils.isEmpty(remark)) {
                return remark;
            }
        }
        if (!TextUtils.isEmpty(targetNickname)) {
            return targetNickname;
        }
        return targetUid;
    }

    /**
     * On the user's own profile the signature comes from the logged-in user. Otherwise it comes
     * from the friend cache, and it is null for anyone not cached, which hides the signature line.
     */
    private String getSignature() {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUser();
        if (loginUser != null && TextUtils.equals(loginUser.getUser_uid(), targetUid)) {
            return loginUser.getWhatsUp();
        }
        UserEntity friend = findTargetUser();
        if (friend != null) {
            return friend.getWhatsUp();
        }
        return null;
    }

    private UserEntity findTargetUser() {
        if (TextUtils.isEmpty(targetUid)) {
            return null;
        }
        FriendCache friendCache = MyApplication.getInstance().getCoreManager().getFriendCache();
        if (friendCache == null) {
            return null;
        }
        return friendCache.getCachedFriend(targetUid);
    }

    /**
     * Collects the ids already in posts into a set, then appends loaded items in server order.
     * Items that are null, have no id, or repeat an id are skipped, including repeats within the
     * same page. For example, existing [a, b] and loaded [b, c, c] give [a, b, c].
     */
    private void mergePosts(List<MomentItem> loadedList) {
        if (loadedList == null || loadedList.isEmpty()) {
            return;
        }
        Set ids = new LinkedHashSet<>();
        for (MomentItem item : (List<MomentItem>) posts) {
            if (item != null && !TextUtils.isEmpty(item.getPostId())) {
                ids.add(item.getPostId());
            }
        }
        for (MomentItem item : loadedList) {
            if (item == null || TextUtils.isEmpty(item.getPostId())) {
                continue;
            }
            if (!ids.contains(item.getPostId())) {
                ids.add(item.getPostId());
                posts.add(item);
            }
        }
    }

    /**
     * Loads another page only after a first load has completed, while more pages exist, and when
     * no load-more is already running.
     */
    private void loadMoreIfNeeded() {
        if (!loaded || !hasMore || loadingMore) {
            return;
        }
        loadPage(false);
    }

    /**
     * Resets the paging state but not requestSeq. Because loadPage increments it, any response
     * still in flight from before is discarded.
     */
    private void resetAndLoad() {
        posts.clear();
        nextCursor = null;
        hasMore = true;
        loaded = false;
        loadPage(true);
    }

    /**
     * Does nothing unless the view's drawable is an AnimationDrawable that is not already running.
     */
    private void startLoadingAnimation() {
        if (loadingView == null) {
            return;
        }
        Drawable drawable = loadingView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
        }
    }

    private void stopLoadingAnimation() {
        if (loadingView == null) {
            return;
        }
        Drawable drawable = loadingView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    /**
     * Builds a letter avatar from the first letter of the display name and the uid. With no avatar
     * file name, that bitmap is shown directly. Otherwise it serves as the placeholder for the
     * remote load, with a bundled drawable used if generation returned null.
     */
    private void loadAvatar(CircleImageView avatarView) {
        Bitmap defAvatar = AvatarGenerator.generateAvatar(
                AvatarGenerator.firstLetter(getDisplayName()), targetUid);

        if (TextUtils.isEmpty(targetAvatar)) {
            avatarView.setImageBitmap(defAvatar);
            return;
        }

        Drawable def;
        if (defAvatar != null) {
            def = new BitmapDrawable(getResources(), defAvatar);
        } else {
            def = getDrawable(R.drawable.default_avatar_yuan_60_3x);
        }

        AvatarLoader.loadS3Avatar(this, targetUid, targetAvatar,
                avatarView, 36, def, false, false);
    }

    private UserEntity buildCurrentUser() {
        UserEntity user = new UserEntity();
        user.setUser_uid(targetUid);
        user.setNickname(getDisplayName());
        user.setUserAvatarFileName(targetAvatar);
        return user;
    }

    /**
     * The bar stays transparent while the list's scroll offset is below the width that
     * TitleBarHelper reports. It is restyled only when crossing that threshold flips
     * titleBarTransparent.
     */
    private void updateTitleBarOnScroll() {
        if (postList == null) {
            return;
        }

        int scrollY = postList.computeVerticalScrollOffset();
        boolean shouldBeTransparent = scrollY < TitleBarHelper.getTitleBarWidth(this, false);

        if (shouldBeTransparent == titleBarTransparent) {
            return;
        }

        titleBarTransparent = shouldBeTransparent;
        CustomeTitleBar titleBar = getTitleBar();
        String title = getDisplayName();
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.moments_title);
        }
        boolean own = isSelfProfile();

        if (shouldBeTransparent) {
            TitleBarHelper.makeTitleBarTransparentWithOption(this, titleBar, own);
        } else {
            TitleBarHelper.setupTitleBarWithBackOption(this, titleBar, title, own);
        }
    }

    /**
     * Acts only once the first adapter item has been laid out with a positive height. It then sets
     * the list's padding to zero and turns off clipping to padding.
     */
    private void applyListPadding() {
        if (postList == null || postList.getLayoutManager() == null) {
            return;
        }

        View topView = postList.getLayoutManager().findViewByPosition(0);
        if (topView == null) {
            return;
        }

        int topViewHeight = topView.getHeight();
        if (topViewHeight <= 0) {
            return;
        }

        postList.setPadding(0, 0, 0, 0);
        postList.setClipToPadding(false);
    }

    /**
     * The padding update is queued with post so it runs after the current layout pass. It is
     * skipped if called before the adapter exists.
     */
    private void schedulePaddingUpdate() {
        if (postAdapter == null) {
            return;
        }
        postList.post(() -> applyListPadding());
    }

    /**
     * An empty uid never counts as the user's own profile.
     */
    private boolean isSelfProfile() {
        if (TextUtils.isEmpty(targetUid)) {
            return false;
        }
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUser();
        return loginUser != null && TextUtils.equals(loginUser.getUser_uid(), targetUid);
    }

    /**
     * On the user's own profile this goes through the registered launcher; on any other profile it
     * falls back to a plain startActivity.
     */
    private void openInteractions() {
        if (activityLauncher != null) {
            activityLauncher.launch(
                    ActivityIntents.getMomentsNotificationIntent(this));
        } else {
            startActivity(ActivityIntents.getMomentsNotificationIntent(this));
        }
    }

    /**
     * Must match the request code checked in onActivityResult.
     */
    private static final int REQ_POST_DETAIL = 7201;

    /**
     * Logs the post id, the author id and the serialized JSON length (-1 when toJson returns
     * null). If starting the detail screen throws, the error is logged and swallowed.
     */
    private void openPostDetail(MomentItem item) {
        if (item == null) {
            MomentsLog.logWarn("[ProfileDetail] openPostDetail: item is null");
            return;
        }
        String json = MomentJson.toJson(item);
        MomentsLog.logInfo("[ProfileDetail] openPostDetail postId=" + item.getPostId()
                + " userId=" + item.getUserId() + " jsonLen=" + (json != null ? json.length() : -1));
        Intent intent = ActivityIntents.getMomentDetailIntent(this, item);
        try {
            startActivityForResult(intent, REQ_POST_DETAIL);
            MomentsLog.logInfo("[ProfileDetail] startActivityForResult called");
        } catch (Exception e) {
            MomentsLog.logError("[ProfileDetail] startActivityForResult failed", e);
        }
    }

    /**
     * Wraps the raw values in an ActivityResult so handleDetailResult can read them in one form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_POST_DETAIL) {
            return;
        }
        MomentsLog.logInfo("[ProfileDetail] onActivityResult resultCode=" + resultCode
                + " hasData=" + (data != null));
        ActivityResult activityResult = new ActivityResult(resultCode, data);
        handleDetailResult(activityResult);
    }

    /**
     * Result code 2001 carrying a post JSON means the post was edited, and it is checked first.
     * RESULT_OK carrying a deleted id means the post was removed. Any other combination is
     * ignored.
     */
    private void handleDetailResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        Log.e("MomentsSync", "[ProfileSync] onPostDetailResult code=" + resultCode + " hasData=" + (data != null));
        MomentsLog.logInfo("[ProfileSync] onPostDetailResult code=" + resultCode + " hasData=" + (data != null));
        if (resultCode == 2001 && data != null) {
            MomentItem updated = MomentJson.parseMoment(data.getStringExtra("moment_item_json"));
            if (updated != null) {
                Log.e("MomentsSync", "[ProfileSync] detail updated postId=" + updated.getPostId());
                MomentsLog.logInfo("[ProfileSync] detail updated postId=" + updated.getPostId());
                replacePost(updated);
            }
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            String deletedPostId = data.getStringExtra("deleted_post_id");
            if (!TextUtils.isEmpty(deletedPostId)) {
                Log.e("MomentsSync", "[ProfileSync] detail deleted postId=" + deletedPostId);
                MomentsLog.logInfo("[ProfileSync] detail deleted postId=" + deletedPostId);
                removePostById(deletedPostId);
            }
        }
    }

    /**
     * Scans from the end and removes only the first match it finds. A delete for an id not in
     * posts changes nothing and is not recorded.
     */
    private void removePostById(String postId) {
        for (int i = posts.size() - 1; i >= 0; i--) {
            MomentItem m = (MomentItem) posts.get(i);
            if (m != null && TextUtils.equals(m.getPostId(), postId)) {
                posts.remove(i);
                markDeleted(postId);
                refreshList();
                return;
            }
        }
    }

    /**
     * Both finish and onBackPressed dispatch the result. If the second call runs, it finds the
     * buffers already cleared and returns before setResult, so the result set by the first call is
     * kept.
     */
    @Override
    public void finish() {
        dispatchSyncResult();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        dispatchSyncResult();
        super.onBackPressed();
    }

    /**
     * With nothing pending, no result is set. Otherwise both buffers are passed to
     * PendingChangeBuffer.mergeChanges before being read. The comma-joined id string is built only
     * for the logs. Copies of the buffers go into the result under code 7301, and the buffers are
     * then cleared so the same changes are not sent twice.
     */
    private void dispatchSyncResult() {
        if (pendingUpdates.isEmpty() && pendingDeletes.isEmpty()) {
            Log.e("MomentsSync", "[ProfileSync] dispatch skip: no pending changes");
            MomentsLog.logInfo("[ProfileSync] dispatch skip: no pending changes");
            return;
        }
        PendingChangeBuffer.mergeChanges(pendingUpdates, pendingDeletes);
        StringBuilder updatedIds = new StringBuilder();
        for (int i = 0; i < pendingUpdates.size(); i++) {
            MomentItem item = MomentJson.parseMoment((String) pendingUpdates.get(i));
            if (item == null || TextUtils.isEmpty(item.getPostId())) {
                continue;
            }
            if (updatedIds.length() > 0) {
                updatedIds.append(",");
            }
            updatedIds.append(item.getPostId());
        }
        Intent result = new Intent();
        result.putStringArrayListExtra(
                "sync_updated_post_json_list",
                new ArrayList<>(pendingUpdates));
        result.putStringArrayListExtra(
                "sync_deleted_post_id_list",
                new ArrayList<>(pendingDeletes));
        setResult(7301, result);
        Log.e("MomentsSync", "[ProfileSync] dispatch result updatedCount=" + pendingUpdates.size()
                + " deletedCount=" + pendingDeletes.size()
                + " updatedIds=" + updatedIds + " deletedIds=" + pendingDeletes);
        MomentsLog.logInfo("[ProfileSync] dispatch result updatedCount=" + pendingUpdates.size()
                + " deletedCount=" + pendingDeletes.size()
                + " updatedIds=" + updatedIds + " deletedIds=" + pendingDeletes);
        pendingUpdates.clear();
        pendingDeletes.clear();
    }

    /**
     * Only a post already in the list is replaced and recorded. An update for an unknown id is
     * neither shown nor buffered.
     */
    private void replacePost(MomentItem updatedItem) {
        for (int i = 0; i < posts.size(); i++) {
            MomentItem item = (MomentItem) posts.get(i);
            if (item == null || !TextUtils.equals(item.getPostId(), updatedItem.getPostId())) {
                continue;
            }
            posts.set(i, updatedItem);
            markUpdated(updatedItem);
            refreshList();
            return;
        }
    }

    /**
     * Keeps only the latest JSON for each post. For example, editing post p1 twice leaves a single
     * pending entry holding the second version.
     */
    private void markUpdated(MomentItem item) {
        if (item == null || TextUtils.isEmpty(item.getPostId())) {
            return;
        }
        removePendingUpdate(item.getPostId());
        String json = MomentJson.toJson(item);
        if (!TextUtils.isEmpty(json)) {
            pendingUpdates.add(json);
        }
    }

    /**
     * A delete cancels any pending update for the same id, and an id is never queued for deletion
     * twice.
     */
    private void markDeleted(String postId) {
        if (TextUtils.isEmpty(postId)) {
            return;
        }
        removePendingUpdate(postId);
        if (!pendingDeletes.contains(postId)) {
            pendingDeletes.add(postId);
        }
    }

    /**
     * Each pending entry is parsed back to read its id, walking from the end so removals do not
     * skip entries. Entries that fail to parse are kept.
     */
    private void removePendingUpdate(String postId) {
        if (TextUtils.isEmpty(postId)) {
            return;
        }
        for (int i = pendingUpdates.size() - 1; i >= 0; i--) {
            MomentItem item = MomentJson.parseMoment((String) pendingUpdates.get(i));
            if (item == null || !TextUtils.equals(postId, item.getPostId())) {
                continue;
            }
            pendingUpdates.remove(i);
        }
    }
}
