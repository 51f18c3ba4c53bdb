/*
 * Screen that lists moment interaction notifications. The first page loads on a background thread
 * and, when it has unread items, marks them read on the server. More pages load by cursor as the
 * user scrolls near the bottom. A tap opens the post detail from the local moment cache or, on a
 * miss, after fetching it. Results sent back by the detail screen update or remove the cached
 * post. Network calls run on plain threads. All changes to items, nextCursor and the loading flags
 * happen on the UI thread, except that loadMorePages reads nextCursor from its worker thread.
 */
package com.selsatec.chat.logic.moments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.moments.MomentsErrorUtils;
import app.moments.MomentsCache;
import app.moments.MomentNotificationUtils;
import app.moments.PostApiHelper;
import app.moments.MomentJson;

import model.AvatarInfo;
import model.MomentItem;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;

public class MomentsInteractionNotificationActivity extends ActivityRoot {

    /**
     * 创建互动通知页入口 Intent。
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MomentsInteractionNotificationActivity.class);
    }

    private RecyclerView recyclerView;
    private TextView emptyView;
    private ImageView loadingView;
    private MomentsInteractionNotificationAdapter adapter;
    /**
     * Mirrors what the adapter shows, which keeps its own copy, and decides the empty state.
     */
    private final List items = new ArrayList();
    /**
     * Null means no further page: loadMore and the scroll listener both stop. refresh also clears
     * it while the first page is loading.
     */
    private Long nextCursor;
    private boolean loading;
    private boolean loadingMore;
    /**
     * Guards against starting a second detail fetch while one is running; it does not block cache
     * hits.
     */
    private boolean openingPost;

    private ActivityResultLauncher resultLauncher;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.moments_interaction_title_bar;
        setContentView(R.layout.moments_interaction_notification_activity);
        setTitle(R.string.moments_interaction_list_title);
        CustomeTitleBar titleBar = getTitleBar();
        if (titleBar != null) {
            titleBar.setBottomShadowLineVisible(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.moments_interaction_list);
        emptyView = (TextView) findViewById(R.id.moments_interaction_empty);
        loadingView = (ImageView) findViewById(R.id.moments_interaction_loading);

        // The launcher is created here and used by openPost, so onPostResult receives the detail
        // screen's result.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onPostResult
        );

        adapter = new MomentsInteractionNotificationAdapter();
        adapter.setOnItemClickListener(this::onItemClicked);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new PaginationScrollListener());
    }

    @Override
    protected void onAfterInit() {
        refresh();
    }

    /**
     * 接收详情页回传的最新动态 JSON 并更新本地缓存。
     */
    private void onPostResult(ActivityResult result) {
        int code = result.getResultCode();
        Intent data = result.getData();
        // Result code 2001 carries the updated post as JSON, which replaces the cached copy;
        // unparsable JSON leaves the cache as it was. RESULT_OK with a deleted_post_id removes
        // that post from the cache. Any other result is ignored.
        if (code == 2001 && data != null) {
            MomentItem updatedPost = MomentJson.parseMoment(data.getStringExtra("moment_item_json"));
            if (updatedPost == null) {
                return;
            }
            MomentsCache.save(updatedPost);
            return;
        }
        if (code == Activity.RESULT_OK && data != null) {
            String deletedPostId = data.getStringExtra("deleted_post_id");
            if (!TextUtils.isEmpty(deletedPostId)) {
                MomentsCache.removeById(deletedPostId);
            }
        }
    }

    /**
     * 通知项点击后优先使用本地缓存打开动态，未命中时再异步补拉详情。
     */
    private void onItemClicked(AvatarInfo item) {
        if (item == null || TextUtils.isEmpty(item.postId)) {
            Toast.makeText(this, R.string.moments_interaction_open_post_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // 进详情前保持“本地动态缓存 → 异步补拉单条详情 → 回见刷新结果”的口径。
        MomentItem cachedPost = MomentsCache.findById(item.postId);
        // The cache is checked before openingPost, so a cached post opens even while another fetch
        // is in flight.
        if (cachedPost != null) {
            openPost(cachedPost);
            return;
        }

        // Extra taps during a fetch are dropped silently.
        if (openingPost) {
            return;
        }

        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUser();
        if (loginUser == null) {
            Toast.makeText(this, R.string.moments_interaction_open_post_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Both the flag and the spinner are reset in fetchPost's UI callback, whether or not the
        // fetch succeeds.
        openingPost = true;
        loadingView.setVisibility(View.VISIBLE);
        new Thread(() -> fetchPost(loginUser, item)).start();
    }

    /**
     * 刷新首页通知列表。
     * */
    private void refresh() {
        // Only one first-page load runs at a time. A pending load-more is not cancelled; its
        // result still arrives.
        if (loading) {
            return;
        }
        loading = true;
        nextCursor = null;
        showLoading(true);

        new Thread(this::loadFirstPage).start();
    }

    /**
     * 读取首屏一页互动通知，并把结果切到主线程刷新当前列表。
     */
    private void loadFirstPage() {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUser();
        // A null cursor asks for the first page; each page requests 30 items.
        DataFromServer dataFromServer = MomentNotificationUtils.fetchNotifications(loginUser, null, 30);
        boolean success = MomentNotificationUtils.isBizSuccess(dataFromServer);
        List notifications = new ArrayList();
        Long cursor = null;
        int unreadCount = 0;

        if (success) {
            notifications = MomentNotificationUtils.getNotificationList(dataFromServer);
            cursor = MomentNotificationUtils.getNextCursor(dataFromServer);
            unreadCount = MomentNotificationUtils.getUnreadCount(dataFromServer);
        }

        final List finalNotifications = notifications;
        final Long finalCursor = cursor;
        final int finalUnreadCount = unreadCount;
        // Computed on the worker thread from the raw list and the unread count; only the returned
        // list is shown.
        final List displayNotifications = MomentNotificationUtils.getDisplayNotifications(finalNotifications, finalUnreadCount);

        if (success) {
            MomentNotificationUtils.dumpNotificationList(this.getApplicationContext(), dataFromServer, "first_page");
        }

        runOnUiThread(() -> {
            loading = false;
            showLoading(false);
            // On failure the previous items stay in place and nextCursor stays null, so no paging
            // happens until a later successful refresh.
            if (!success) {
                Toast.makeText(this, R.string.moments_interaction_list_load_failed, Toast.LENGTH_SHORT).show();
                updateEmptyState();
                return;
            }
            items.clear();
            items.addAll(displayNotifications);
            adapter.replaceItems(items);
            // The cursor is kept only when the page reported unread items. For example, an unread
            // count of 0 sets nextCursor to null, so no more pages load even if the server sent a
            // cursor.
            nextCursor = finalUnreadCount > 0 ? finalCursor : null;
            updateEmptyState();

            // Receives the raw server list, not the display list, so the latest id comes from
            // every returned notification.
            markReadIfNeeded(finalUnreadCount, finalNotifications);
        });
    }

    /**
     * 上滑时按游标拉取下一页互动通知。
     */
    private void loadMore() {
        // Never pages during a first-page load, during another load-more, or once paging has
        // ended.
        if (loading || loadingMore || nextCursor == null) {
            return;
        }
        loadingMore = true;
        new Thread(this::loadMorePages).start();
    }

    /**
     * 读取更多互动通知分页，并追加到当前列表，不切换到加载态。
     */
    private void loadMorePages() {
        UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUser();
        DataFromServer dataFromServer = MomentNotificationUtils.fetchNotifications(loginUser, nextCursor, 30);
        boolean success = MomentNotificationUtils.isBizSuccess(dataFromServer);
        List notifications = new ArrayList();
        Long cursor = null;
        int unreadCount = 0;

        if (success) {
            notifications = MomentNotificationUtils.getNotificationList(dataFromServer);
            cursor = MomentNotificationUtils.getNextCursor(dataFromServer);
            unreadCount = MomentNotificationUtils.getUnreadCount(dataFromServer);
        }

        final Long finalCursor = cursor;
        final int finalUnreadCount = unreadCount;
        final List displayNotifications = MomentNotificationUtils.getDisplayNotifications(notifications, finalUnreadCount);

        if (success) {
            MomentNotificationUtils.dumpNotificationList(this.getApplicationContext(), dataFromServer, "load_more_cursor_" + nextCursor);
        }

        runOnUiThread(() -> {
            loadingMore = false;
            // A failed or empty page ends paging without a message; the items already shown are
            // kept.
            if (!success || displayNotifications.isEmpty()) {
                nextCursor = null;
                return;
            }
            // The page is added to both the mirror list and the adapter; the adapter's appendItems
            // sends a range insert instead of a full refresh.
            items.addAll(displayNotifications);
            adapter.appendItems(displayNotifications);
            // Same rule as the first page: paging continues only while the page reports unread
            // items.
            nextCursor = finalUnreadCount > 0 ? finalCursor : null;
        });
    }

    /**
     * 拉取单条互动通知对应的动态详情，并尝试写回本地缓存。
     */
    private void fetchPost(UserEntity loginUser, AvatarInfo item) {
        String postId = item.postId;
        DataFromServer dataFromServer = PostApiHelper.fetchPostDetail(loginUser, postId);
        // A null post means the fetch or parse failed; this is handled on the UI thread.
        MomentItem post = PostApiHelper.getPostInfo(dataFromServer);

        runOnUiThread(() -> {
            openingPost = false;
            // Skips view updates once the screen is finishing.
            if (!isFinishing()) {
                loadingView.setVisibility(View.GONE);
            }

            if (post == null) {
                // A server message is preferred; the generic failure toast is the fallback.
                String errorMessage = PostApiHelper.getBizMessage(dataFromServer);
                if (!TextUtils.isEmpty(errorMessage)) {
                    MomentsErrorUtils.showError(this, errorMessage);
                } else {
                    Toast.makeText(this, R.string.moments_interaction_open_post_failed, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Saved even when the screen is going away, so a later tap can open the post from the
            // cache.
            MomentsCache.save(post);
            // Once the user has left the list no detail opens; its launcher is unregistered at
            // destroy.
            if (!isFinishing() && !isDestroyed()) {
                openPost(post);
            }
        });
    }

    private void openPost(MomentItem post) {
        // Also reached when the launcher was never created; a toast is shown instead of launching.
        if (post == null || resultLauncher == null) {
            Toast.makeText(this, R.string.moments_interaction_open_post_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        resultLauncher.launch(ActivityIntents.getPostDetailIntent(this, post));
    }

    /**
     * While loading, the list is INVISIBLE so it keeps its layout, and the empty view is hidden.
     * Afterwards only the list is made visible; updateEmptyState then decides between list and
     * empty view.
     */
    private void showLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 首屏成功且存在未读数时，异步调用已读接口把未读状态同步到服务端。
     */
    private void markReadIfNeeded(int unreadCount, List notifications) {
        if (unreadCount <= 0) {
            return;
        }

        // An id above 0 marks everything up to that id as read; otherwise the call falls back to
        // fetchLatestNotifications.
        long latestId = MomentNotificationUtils.findLatestNotificationId(notifications);

        new Thread(() -> {
            UserEntity loginUser = MyApplication.getInstance().getCoreManager().getLocalUser();
            DataFromServer markReadResult = latestId > 0 ? MomentNotificationUtils.fetchNotificationsUpTo(loginUser, latestId) : MomentNotificationUtils.fetchLatestNotifications(loginUser);
            MomentNotificationUtils.logMarkReadResult(markReadResult, latestId);
            // The result is set only when the server call succeeds, so the caller clears its
            // unread badge only then.
            if (MomentNotificationUtils.isBizSuccessful(markReadResult)) {
                runOnUiThread(this::setResultUnreadCleared);
            }
        }).start();
    }

    /**
     * 标记返回首页时需要清空未读红点。
     */
    private void setResultUnreadCleared() {
        if (!isFinishing()) {
            // Returns RESULT_OK with an unread count of 0 for the screen that opened this list.
            setResult(Activity.RESULT_OK, new Intent().putExtra("extra_unread_count", 0));
        }
    }

    private void updateEmptyState() {
        boolean empty = items.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
    }

    private class PaginationScrollListener extends RecyclerView.OnScrollListener {

        /**
         * 监听列表滚动到接近底部时自动触发下一页加载。
         */
        @Override
        public void onScrolled(@androidx.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
            // Only downward scrolls count; loadMore itself also refuses while a first-page load is
            // running.
            if (dy <= 0 || loadingMore || nextCursor == null) {
                return;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // Loads when the last visible row is within the final three. For example, with 30
            // rows, a last visible index of 27 triggers it because 27 >= 30-3.
            if (lastVisible >= adapter.getItemCount() - 3) {
                loadMore();
            }
        }
    }
}
