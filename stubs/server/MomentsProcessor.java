// Stand-in for the moments service (moments.service.example, processor 1009, dispatch 28) that the
// app's HttpRestHelper moments calls reach. Keeps posts, likes, comments and interaction
// notifications in memory; the server stand-in's dispatcher hands it each request's action id,
// new-data JSON and the user id, and sends back the JSON text it returns as the return value.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MomentsProcessor {

    public static final int PROCESSOR_ID = 1009;
    public static final int JOB_DISPATCH_ID = 28;

    private final Map<Long, JSONObject> posts = new LinkedHashMap<>();
    private final List<JSONObject> notifications = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    /** Ids never repeat within the process, as a real server's don't across its restarts. */
    private static final java.util.concurrent.atomic.AtomicLong nextPostId = new java.util.concurrent.atomic.AtomicLong(1000);
    private static final java.util.concurrent.atomic.AtomicLong nextCommentId = new java.util.concurrent.atomic.AtomicLong(5000);
    private static final java.util.concurrent.atomic.AtomicLong nextNotificationId = new java.util.concurrent.atomic.AtomicLong(1);

    /** Nickname and avatar the server knows a uid by (filled from the users it serves). */
    public interface UserDirectory {
        String nickname(String uid);
        String avatarFileName(String uid);
    }

    private final UserDirectory users;

    public MomentsProcessor(UserDirectory users) {
        this.users = users;
    }

    public synchronized String handle(int actionId, String newData) {
        JSONObject req = newData == null || newData.isEmpty() ? new JSONObject() : JSON.parseObject(newData);
        String uid = req.getString("uid");
        switch (actionId) {
            case 23: return publish(uid, req);
            case 7: return timeline(uid, req, null);
            case 8: return timeline(uid, req, req.getString("author_uid"));
            case 26: return detail(uid, req.getLongValue("post_id"));
            case 24: return like(uid, req.getLongValue("post_id"), true);
            case 25: return like(uid, req.getLongValue("post_id"), false);
            case 2: return comment(uid, req);
            case 3: return deleteComment(uid, req.getLongValue("comment_id"));
            case 9: return deletePost(uid, req.getLongValue("post_id"));
            case 10: return report(uid, req.getLongValue("post_id"));
            case 5: return notificationList(uid, req);
            case 0: return markRead(uid, req);
            default: return fail("unknown action " + actionId);
        }
    }

    private String publish(String uid, JSONObject req) {
        if (uid == null) return fail("no uid");
        long id = nextPostId.getAndIncrement();
        JSONObject post = new JSONObject(true);
        post.put("post_id", id);
        post.put("author_uid", uid);
        post.put("author_nickname", users.nickname(uid));
        post.put("author_avatar_file_name", users.avatarFileName(uid));
        post.put("content", req.getString("content"));
        post.put("visibility_type", req.getIntValue("visibility_type"));
        post.put("visible_uids", req.getJSONArray("visible_uids"));
        post.put("denied_uids", req.getJSONArray("denied_uids"));
        post.put("location_name", req.getString("location_name"));
        post.put("published_at", System.currentTimeMillis());
        post.put("media", req.getJSONArray("media") != null ? req.getJSONArray("media") : new JSONArray());
        post.put("mention_uids", req.getJSONArray("mention_uids"));
        JSONArray mentionUsers = new JSONArray(); // each mentioned user with the nickname the server knows, if any
        for (Object m : req.getJSONArray("mention_uids") != null ? req.getJSONArray("mention_uids") : new JSONArray()) {
            JSONObject mentioned = new JSONObject(true);
            mentioned.put("uid", String.valueOf(m));
            mentioned.put("nickname", users.nickname(String.valueOf(m)));
            mentionUsers.add(mentioned);
        }
        post.put("mention_users", mentionUsers);
        post.put("likes", new JSONArray());
        post.put("comments", new JSONArray());
        posts.put(id, post);
        JSONArray mentions = req.getJSONArray("mention_uids");
        if (mentions != null) {
            for (Object m : mentions) notify(String.valueOf(m), uid, post, 4, null, null);
        }
        JSONObject res = ok();
        res.put("post_id", id);
        return res.toJSONString();
    }

    /** Newest first, the ones the viewer may see; a page of `limit` below cursor_post_id. */
    private String timeline(String uid, JSONObject req, String authorUid) {
        long cursor = req.getLongValue("cursor_post_id");
        int limit = req.getIntValue("limit") > 0 ? req.getIntValue("limit") : 20;
        List<JSONObject> all = new ArrayList<>(posts.values());
        JSONArray page = new JSONArray();
        Long last = null;
        for (int i = all.size() - 1; i >= 0 && page.size() < limit; i--) {
            JSONObject p = all.get(i);
            long id = p.getLongValue("post_id");
            if (cursor > 0 && id >= cursor) continue;
            if (authorUid != null && !authorUid.equals(p.getString("author_uid"))) continue;
            if (!visibleTo(p, uid)) continue;
            page.add(view(p, uid));
            last = id;
        }
        JSONObject res = ok();
        res.put("posts", page);
        if (page.size() == limit && last != null) res.put("next_cursor_post_id", last);
        return res.toJSONString();
    }

    private String detail(String uid, long postId) {
        JSONObject p = posts.get(postId);
        if (p == null || !visibleTo(p, uid)) return fail("post not found");
        JSONObject res = ok();
        res.put("post", view(p, uid));
        return res.toJSONString();
    }

    private String like(String uid, long postId, boolean like) {
        JSONObject p = posts.get(postId);
        if (p == null || uid == null) return fail("post not found");
        JSONArray likes = p.getJSONArray("likes");
        likes.removeIf(o -> uid.equals(((JSONObject) o).getString("uid")));
        if (like) {
            JSONObject liker = new JSONObject(true);
            liker.put("uid", uid);
            liker.put("nickname", users.nickname(uid));
            liker.put("avatar_file_name", users.avatarFileName(uid));
            likes.add(liker);
            notify(p.getString("author_uid"), uid, p, 1, null, null);
        }
        JSONObject res = ok();
        res.put("liked", like);
        return res.toJSONString();
    }

    private String comment(String uid, JSONObject req) {
        JSONObject p = posts.get(req.getLongValue("post_id"));
        String content = req.getString("content");
        if (p == null || uid == null || content == null || content.isEmpty()) return fail("post not found");
        JSONObject c = new JSONObject(true);
        c.put("comment_id", nextCommentId.getAndIncrement());
        c.put("from_uid", uid);
        c.put("from_nickname", users.nickname(uid));
        c.put("from_avatar_file_name", users.avatarFileName(uid));
        c.put("content", content);
        c.put("created_at", System.currentTimeMillis());
        String toUid = req.getString("to_uid");
        if (req.containsKey("parent_comment_id")) c.put("parent_comment_id", req.getLong("parent_comment_id"));
        if (toUid != null) {
            c.put("to_uid", toUid);
            c.put("to_nickname", users.nickname(toUid));
        }
        p.getJSONArray("comments").add(c);
        if (toUid != null) {
            notify(toUid, uid, p, 3, c, users.nickname(toUid));
        } else {
            notify(p.getString("author_uid"), uid, p, 2, c, null);
        }
        JSONObject res = ok();
        res.put("comment", c);
        return res.toJSONString();
    }

    /** The comment's writer or the post's author may delete it. */
    private String deleteComment(String uid, long commentId) {
        for (JSONObject p : posts.values()) {
            JSONArray comments = p.getJSONArray("comments");
            for (int i = 0; i < comments.size(); i++) {
                JSONObject c = comments.getJSONObject(i);
                if (c.getLongValue("comment_id") != commentId) continue;
                if (!String.valueOf(uid).equals(c.getString("from_uid"))
                        && !String.valueOf(uid).equals(p.getString("author_uid"))) return fail("not allowed");
                comments.remove(i);
                return ok().toJSONString();
            }
        }
        return fail("comment not found");
    }

    private String deletePost(String uid, long postId) {
        JSONObject p = posts.get(postId);
        if (p == null) return fail("post not found");
        if (!String.valueOf(uid).equals(p.getString("author_uid"))) return fail("not allowed");
        posts.remove(postId);
        return ok().toJSONString();
    }

    private String report(String uid, long postId) {
        if (!posts.containsKey(postId)) return fail("post not found");
        JSONObject r = new JSONObject();
        r.put("uid", uid);
        r.put("post_id", postId);
        reports.add(r);
        return ok().toJSONString();
    }

    /** Newest first below cursor_notification_id, with the receiver's unread count. */
    private String notificationList(String uid, JSONObject req) {
        long cursor = req.getLongValue("cursor_notification_id");
        int limit = req.getIntValue("limit") > 0 ? req.getIntValue("limit") : 30;
        JSONArray list = new JSONArray();
        int unread = 0;
        Long last = null;
        for (int i = notifications.size() - 1; i >= 0; i--) {
            JSONObject n = notifications.get(i);
            if (!String.valueOf(uid).equals(n.getString("receiver_uid"))) continue;
            if (n.getIntValue("status") == 1) unread++;
            if ((cursor > 0 && n.getLongValue("notification_id") >= cursor) || list.size() >= limit) continue;
            list.add(n);
            last = n.getLongValue("notification_id");
        }
        JSONObject res = ok();
        res.put("notifications", list);
        res.put("unread_count", unread);
        if (list.size() == limit && last != null) res.put("next_cursor_notification_id", last);
        return res.toJSONString();
    }

    /** Marks the receiver's notifications up to max_notification_id (all when absent) read. */
    private String markRead(String uid, JSONObject req) {
        long max = req.containsKey("max_notification_id") ? req.getLongValue("max_notification_id") : Long.MAX_VALUE;
        int marked = 0;
        for (JSONObject n : notifications) {
            if (String.valueOf(uid).equals(n.getString("receiver_uid")) && n.getLongValue("notification_id") <= max
                    && n.getIntValue("status") == 1) {
                n.put("status", 2);
                marked++;
            }
        }
        JSONObject res = ok();
        res.put("marked_count", marked);
        return res.toJSONString();
    }

    private void notify(String receiver, String sender, JSONObject post, int type, JSONObject comment, String replyTo) {
        if (receiver == null || receiver.equals(sender)) return;
        JSONObject n = new JSONObject(true);
        n.put("notification_id", nextNotificationId.getAndIncrement());
        n.put("receiver_uid", receiver);
        n.put("sender_uid", sender);
        n.put("sender_nickname", users.nickname(sender));
        n.put("sender_avatar_file_name", users.avatarFileName(sender));
        n.put("post_id", post.getLong("post_id"));
        n.put("notification_type", type);
        n.put("status", 1);
        n.put("created_at", System.currentTimeMillis());
        n.put("post_content", post.getString("content"));
        n.put("media", post.getJSONArray("media"));
        JSONObject payload = new JSONObject();
        if (comment != null) {
            n.put("comment_id", comment.getLong("comment_id"));
            payload.put("content", comment.getString("content"));
        }
        if (replyTo != null) payload.put("reply_to_nickname", replyTo);
        n.put("payload", payload);
        notifications.add(n);
    }

    /** 1 public, 3 private (author only), 4 only visible_uids, 5 all but denied_uids. */
    private static boolean visibleTo(JSONObject p, String uid) {
        if (String.valueOf(uid).equals(p.getString("author_uid"))) return true;
        switch (p.getIntValue("visibility_type")) {
            case 3: return false;
            case 4: return contains(p.getJSONArray("visible_uids"), uid);
            case 5: return !contains(p.getJSONArray("denied_uids"), uid);
            default: return true;
        }
    }

    private static boolean contains(JSONArray uids, String uid) {
        if (uids == null) return false;
        for (Object o : uids) if (String.valueOf(o).equals(uid)) return true;
        return false;
    }

    private static JSONObject view(JSONObject p, String uid) {
        JSONObject v = p.clone();
        boolean liked = false;
        for (Object o : p.getJSONArray("likes")) liked |= String.valueOf(uid).equals(((JSONObject) o).getString("uid"));
        v.put("liked", liked);
        return v;
    }

    private static JSONObject ok() {
        JSONObject res = new JSONObject(true);
        res.put("code", "0");
        res.put("success", true);
        return res;
    }

    private static String fail(String message) {
        JSONObject res = new JSONObject(true);
        res.put("code", "1");
        res.put("success", false);
        res.put("message", message);
        return res.toJSONString();
    }
}
