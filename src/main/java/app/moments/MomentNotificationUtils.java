/*
 * Converts server replies for the interaction-reminder list into AvatarInfo objects, builds the
 * request JSON for fetching that list, and supplies display text and debug dumps. Every reader
 * starts from parseBizObject, which returns the parsed JSON string of a successful DataFromServer
 * or null, so callers get 0, null or an empty list on any failure. parseNotificationList takes the
 * first non-empty array under several keys and passes each element to parseNotification. That
 * method tries fallback keys per field and fills media preview data through fillMediaInfo and the
 * resolve*Url helpers. getDisplayNotifications and findLatestNotificationId then work on the
 * parsed list, and no mutable state is kept.
 */
package app.moments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import model.AvatarInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.S3Url;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** 4.11 互动提醒列表 DTO 转换工具类。 */
public abstract class MomentNotificationUtils {

    /**
     * Tag for every Log.e call here, including each piece written by logLongString.
     */
    private static final String TAG = "MomentsNotification";

    /**
     * fastjson's getIntValue yields 0 for an absent key, so a missing field and a failed response
     * both give 0.
     */
    public static int getUnreadCount(@Nullable DataFromServer result) {
        JSONObject biz = parseBizObject(result);
        return biz == null ? 0 : biz.getIntValue("unread_count");
    }

    @Nullable
    public static Long getNextCursor(@Nullable DataFromServer result) {
        JSONObject biz = parseBizObject(result);
        if (biz == null) {
            return null;
        }
        // Prefers next_cursor_notification_id and falls back to next_cursor only when the first is
        // missing or not positive; for example {"next_cursor_notification_id":0,"next_cursor":57}
        // returns 57, and non-positive values from both keys return null.
        Long cursor = biz.getLong("next_cursor_notification_id");
        if (cursor == null || cursor <= 0) {
            cursor = biz.getLong("next_cursor");
        }
        return (cursor != null && cursor > 0) ? cursor : null;
    }

    public static List<AvatarInfo> getNotificationList(@Nullable DataFromServer result) {
        // Never null: a failed response or a missing array gives an empty list.
        return parseNotificationList(parseBizObject(result));
    }

    @Nullable
    public static AvatarInfo getFirstNotification(@Nullable DataFromServer result) {
        // Parses the whole list only to take element 0, and returns null when nothing parsed.
        List<AvatarInfo> list = getNotificationList(result);
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean isLikeNotification(@Nullable AvatarInfo info) {
        return info != null && info.notificationType == 1;
    }

    public static String getActionText(@Nullable Context context, int notificationType) {
        // A null context returns "" before any resource lookup, and describeNotification depends
        // on this. Any type outside 1 to 4, including the 0 that a missing type yields, uses the
        // default string.
        if (context == null) {
            return "";
        }
        switch (notificationType) {
            case 1:
                return context.getString(R.string.moments_interaction_action_like);
            case 2:
                return context.getString(R.string.moments_interaction_action_comment);
            case 3:
                return context.getString(R.string.moments_interaction_action_reply);
            case 4:
                return context.getString(R.string.moments_interaction_action_mention);
            default:
                return context.getString(R.string.moments_interaction_action_default);
        }
    }

    public static String getNotificationText(@Nullable Context context, @Nullable AvatarInfo info) {
        if (info == null || context == null) {
            return "";
        }
        // Type 1 shows no body. Type 3 wraps content with the reply target through the format
        // resource only when replyToNickname is non-empty. Type 4 shows a fixed string and ignores
        // content. Other types fall back to content, then postContent. The result is never null.
        switch (info.notificationType) {
            case 1:
                return "";
            case 2:
                return nullToEmpty(info.content);
            case 3:
                if (!TextUtils.isEmpty(info.replyToNickname)) {
                    return context.getString(R.string.moments_interaction_reply_format, info.replyToNickname, nullToEmpty(info.content));
                }
                return nullToEmpty(info.content);
            case 4:
                return context.getString(R.string.moments_mention_me);
            default:
                return nullToEmpty(firstNonEmpty(info.content, info.postContent));
        }
    }

    @Nullable
    public static String getPostText(@Nullable AvatarInfo info) {
        // Post text is offered only when hasMedia finds no preview; otherwise null. postPreview
        // comes first, and parseNotification already seeds it from postContent.
        if (info == null || hasMedia(info)) {
            return null;
        }
        return firstNonEmpty(info.postPreview, info.postContent);
    }

    public static boolean hasMedia(@Nullable AvatarInfo info) {
        // hasPostMedia must be true. For a video preview (previewType 2) either a cover or a video
        // URL counts; for any other previewType only thumbUrl counts. So a thumb taken from
        // parseNotification's top-level fallback keys, with no media array, does not count.
        return info != null && info.hasPostMedia && (info.previewType == 2 ? (!TextUtils.isEmpty(info.coverUrl) || !TextUtils.isEmpty(info.videoUrl)) : !TextUtils.isEmpty(info.thumbUrl));
    }

    /**
     * 4.11 查询互动提醒列表。
     */
    @Nullable
    public static DataFromServer fetchNotifications(@Nullable UserEntity user, @Nullable Long cursorNotificationId, int limit) {
        // A request that cannot be built (no user, or a uid that is not an int) returns null
        // without a network call.
        String requestJson = buildNotificationListRequest(user, cursorNotificationId, limit);
        if (TextUtils.isEmpty(requestJson)) {
            return null;
        }
        return HttpRestHelper.queryMomentsDetail(requestJson);
    }

    /**
     * 拉取最新互动提醒（不带 max_notification_id）。
     */
    @Nullable
    public static DataFromServer fetchLatestNotifications(@Nullable UserEntity user) {
        // Passing null makes buildNotificationSinceRequest leave out max_notification_id.
        return fetchNotificationsUpTo(user, null);
    }

    @Nullable
    public static DataFromServer fetchNotificationsUpTo(@Nullable UserEntity user, @Nullable Long maxNotificationId) {
        String requestJson = buildNotificationSinceRequest(user, maxNotificationId);
        if (TextUtils.isEmpty(requestJson)) {
            return null;
        }
        // This request goes through HttpRestHelper.postMomentsShare, not the call that
        // fetchNotifications uses.
        return HttpRestHelper.postMomentsShare(requestJson);
    }

    @Nullable
    public static String buildNotificationListRequest(@Nullable UserEntity user, @Nullable Long cursorNotificationId, int limit) {
        if (user == null || TextUtils.isEmpty(user.getUser_uid())) {
            return null;
        }
        // The uid must parse as an int. "abc" or a value above Integer.MAX_VALUE returns null, and
        // then no JSON is built.
        Integer uid = parseIntOrNull(user.getUser_uid());
        if (uid == null) {
            return null;
        }
        // LinkedHashMap keeps the JSON key order as inserted: uid, then the cursor, then limit.
        java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
        params.put("uid", uid);
        // The cursor is sent only when positive, so a first-page call with null or 0 leaves it
        // out.
        if (cursorNotificationId != null && cursorNotificationId > 0) {
            params.put("cursor_notification_id", cursorNotificationId);
        }
        // Clamps limit: 0 or a negative value becomes 30, 250 becomes 100, and 20 stays 20.
        params.put("limit", limit > 0 ? Math.min(limit, 100) : 30);
        return JSON.toJSONString(params);
    }

    /**
     * 构造请求参数，max_notification_id 有效时才带上。
     */
    @Nullable
    public static String buildNotificationSinceRequest(@Nullable UserEntity user, @Nullable Long maxNotificationId) {
        if (user == null || TextUtils.isEmpty(user.getUser_uid())) {
            return null;
        }
        Integer uid = parseIntOrNull(user.getUser_uid());
        if (uid == null) {
            return null;
        }
        java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
        params.put("uid", uid);
        // Same rule as the cursor above: a null, zero or negative id is left out, which asks for
        // the latest reminders.
        if (maxNotificationId != null && maxNotificationId > 0) {
            params.put("max_notification_id", maxNotificationId);
        }
        return JSON.toJSONString(params);
    }

    /**
     * 取 status==1 的条目，最多 unreadCount 条用于展示。
     */
    public static List<AvatarInfo> getDisplayNotifications(@Nullable List<AvatarInfo> all, int unreadCount) {
        // Returns a new empty list for null or empty input, or for a non-positive unread count.
        if (all == null || all.isEmpty() || unreadCount <= 0) {
            return new ArrayList<>();
        }
        List<AvatarInfo> unread = new ArrayList<>();
        // Keeps server order. For example, with five items, three of them at status 1, and
        // unreadCount 2, the first two status-1 items are returned.
        for (AvatarInfo item : all) {
            if (item != null && item.status == 1) {
                unread.add(item);
            }
        }
        if (unread.isEmpty()) {
            return new ArrayList<>();
        }
        if (unread.size() <= unreadCount) {
            // Returns the filtered list itself here and a copy of a sublist below, so the result
            // is never a view backed by the caller's list.
            return unread;
        }
        return new ArrayList<>(unread.subList(0, unreadCount));
    }

    /**
     * 本地最大 notification_id（优先未读）。
     */
    public static long findLatestNotificationId(@Nullable List<AvatarInfo> notifications) {
        // Falls back to the maximum over all items only when no unread item has a positive,
        // parseable id. For example, unread ids {"12"} and a read id {"40"} give 12.
        long maxUnread = findMaxId(notifications, true);
        if (maxUnread > 0) {
            return maxUnread;
        }
        return findMaxId(notifications, false);
    }

    private static long findMaxId(@Nullable List<AvatarInfo> notifications, boolean unreadOnly) {
        if (notifications == null) {
            return 0L;
        }
        long max = 0L;
        for (AvatarInfo item : notifications) {
            // Skips null items, blank ids and, when unreadOnly is set, any status other than 1.
            // Non-numeric ids parse to 0 and cannot raise max, so 0 means none found.
            if (item == null || TextUtils.isEmpty(item.notificationId) || (unreadOnly && item.status != 1)) {
                continue;
            }
            long id = parseLongSafe(item.notificationId);
            if (id > max) {
                max = id;
            }
        }
        return max;
    }

    public static boolean isBizSuccess(@Nullable DataFromServer result) {
        JSONObject biz = parseBizObject(result);
        // Needs both a code whose text is "0" and a boolean success of true. A failed outer
        // response yields false.
        return biz != null && "0".equals(biz.getString("code")) && biz.getBooleanValue("success");
    }

    public static void logMarkReadResult(@Nullable DataFromServer result, long maxNotificationId) {
        StringBuilder sb = new StringBuilder();
        // Builds one multi-line text and sends it through logLongString. Biz fields are added only
        // when the return value parsed.
        sb.append("========== 4.12 标记互动提醒已读 (actionId=27) ==========\n");
        sb.append("max_notification_id: ").append(maxNotificationId).append('\n');
        if (result == null) {
            sb.append("DataFromServer: null\n");
        } else {
            sb.append("outer.success: ").append(result.isSuccess()).append('\n');
            sb.append("outer.code: ").append(result.getCode()).append('\n');
            sb.append("biz success: ").append(isBizSuccessful(result)).append('\n');
            JSONObject biz = parseBizObject(result);
            if (biz != null) {
                sb.append("biz.code: ").append(biz.getString("code")).append('\n');
                // Uses get rather than getBooleanValue so that a missing or non-boolean success
                // prints as received.
                sb.append("biz.success: ").append(biz.get("success")).append('\n');
                sb.append("biz.message: ").append(biz.getString("message")).append('\n');
            }
        }
        logLongString(sb.toString());
    }

    public static boolean isBizSuccessful(@Nullable DataFromServer result) {
        JSONObject biz = parseBizObject(result);
        // Applies the same test as isBizSuccess.
        return biz != null && "0".equals(biz.getString("code")) && biz.getBooleanValue("success");
    }

    private static String nullToEmpty(@Nullable String value) {
        return value == null ? "" : value;
    }

    /**
     * 按多个候选键回退解析单条互动提醒；没有任何有效字段时返回 null。
     */
    @Nullable
    private static AvatarInfo parseNotification(@Nullable JSONObject raw) {
        if (raw == null) {
            return null;
        }
        AvatarInfo info = new AvatarInfo();
        // Each id field takes the first candidate whose value is non-null and non-empty as text,
        // then converts it to text, so a numeric 101 becomes "101".
        info.notificationId = toStringOrNull(firstNonEmptyValue(raw.get("notification_id"), raw.get("id"), raw.get("notify_id")));
        info.receiverUid = toStringOrNull(firstNonEmptyValue(raw.get("receiver_uid"), raw.get("receiver_id")));
        info.senderUid = toStringOrNull(firstNonEmptyValue(raw.get("sender_uid"), raw.get("from_uid"), raw.get("user_id")));
        info.postId = toStringOrNull(firstNonEmptyValue(raw.get("post_id"), raw.get("moment_id")));
        info.commentId = toStringOrNull(firstNonEmptyValue(raw.get("comment_id"), raw.get("parent_comment_id")));
        // A notification_type of 0 or a missing one falls back to the type key.
        info.notificationType = raw.getIntValue("notification_type");
        if (info.notificationType == 0) {
            info.notificationType = raw.getIntValue("type");
        }
        info.status = raw.getIntValue("status");
        info.createdAt = parseCreatedAtMillis(raw);
        info.senderNickname = firstNonEmpty(
                raw.getString("sender_nickname"),
                raw.getString("from_nickname"),
                raw.getString("nickname"),
                raw.getString("user_nickname")
        );
        info.senderAvatarFileName = firstNonEmpty(
                raw.getString("sender_avatar_file_name"),
                raw.getString("from_avatar_file_name"),
                raw.getString("avatar_file_name"),
                raw.getString("user_avatar_file_name")
        );
        // The payload object is read first. Top-level content keys are used only for types 2 and
        // 3, and only when the payload gave no content.
        JSONObject payload = raw.getJSONObject("payload");
        if (payload != null) {
            info.content = firstNonEmpty(payload.getString("content"), payload.getString("text"), payload.getString("comment_content"));
            info.replyToNickname = firstNonEmpty(payload.getString("reply_to_nickname"), payload.getString("to_nickname"), payload.getString("reply_to"));
        }
        if (TextUtils.isEmpty(info.content) && (info.notificationType == 2 || info.notificationType == 3)) {
            info.content = firstNonEmpty(raw.getString("content"), raw.getString("comment_content"), raw.getString("text"));
        }
        info.postContent = firstNonEmpty(raw.getString("post_content"), raw.getString("post_text"), raw.getString("moment_content"));
        // For types 1 and 4, a top-level content is taken as the post's text, whereas types 2 and
        // 3 took it as the reminder content above.
        if (TextUtils.isEmpty(info.postContent) && (info.notificationType == 1 || info.notificationType == 4)) {
            info.postContent = raw.getString("content");
        }
        // postPreview starts from postContent, so the preview keys matter only when no post text
        // was found.
        info.postPreview = firstNonEmpty(info.postContent, raw.getString("post_content_preview"), raw.getString("content_preview"));
        JSONArray postMedia = raw.getJSONArray("post_media");
        // post_media wins whenever it is present, even as an empty array; media is read only when
        // post_media is absent.
        fillMediaInfo(info, postMedia == null ? raw.getJSONArray("media") : postMedia);
        // Must run after fillMediaInfo, which clears thumbUrl. For non-video previews, top-level
        // thumb keys fill thumbUrl and set previewType 1 but leave hasPostMedia unchanged.
        if (TextUtils.isEmpty(info.thumbUrl) && info.previewType != 2) {
            info.thumbUrl = firstNonEmpty(raw.getString("post_thumb_url"), raw.getString("thumb_url"), raw.getString("media_thumb_url"), raw.getString("cover_url"));
            if (!TextUtils.isEmpty(info.thumbUrl)) {
                info.previewType = 1;
            }
        }
        // An entry is dropped only when it has no id, no sender, no comment, type 0 and no media;
        // partial entries are kept.
        if (TextUtils.isEmpty(info.notificationId) && TextUtils.isEmpty(info.senderUid)
                && TextUtils.isEmpty(info.commentId)
                && info.notificationType == 0 && !info.hasPostMedia) {
            return null;
        }
        return info;
    }

    public static List<AvatarInfo> parseNotificationList(@Nullable JSONObject biz) {
        // Always returns a fresh list. Null elements and entries that parseNotification rejects
        // are skipped, so indexes may not line up with the raw array.
        List<AvatarInfo> result = new ArrayList<>();
        if (biz == null) {
            return result;
        }
        // Uses the same key order as getNotificationArray; an empty array under an earlier key is
        // passed over for a later one.
        JSONArray array = firstNonEmptyArray(
                biz.getJSONArray("notifications"),
                biz.getJSONArray("notification_list"),
                biz.getJSONArray("items"),
                biz.getJSONArray("list")
        );
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.size(); i++) {
            AvatarInfo parsed = parseNotification(array.getJSONObject(i));
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }

    /**
     * 打印 4.11 列表服务端原始字段与当前客户端解析/展示结果，便于对比排查。
     */
    public static void dumpNotificationList(@Nullable Context context, @Nullable DataFromServer result, String phase) {
        // Makes the phase safe for a file name: "after refresh!" becomes "after_refresh_", and a
        // null or empty phase becomes "list". The header still prints the phase unchanged.
        String tag = TextUtils.isEmpty(phase) ? "list" : phase.replaceAll("[^a-zA-Z0-9_]", "_");
        StringBuilder sb = new StringBuilder();
        sb.append("========== 4.11 互动提醒列表 [").append(phase).append("] ==========\n");
        if (result == null) {
            sb.append("DataFromServer: null\n");
            logLongString(sb.toString());
            return;
        }
        sb.append("outer.success: ").append(result.isSuccess()).append('\n');
        sb.append("outer.code: ").append(result.getCode()).append('\n');
        JSONObject biz = parseBizObject(result);
        if (biz == null) {
            sb.append("biz: null（解析失败或外层失败）\n");
            logLongString(sb.toString());
            return;
        }
        // Parses and filters the same way getNotificationList and getDisplayNotifications do, so
        // the log shows the raw count, the parsed count and the displayed count side by side.
        int unreadCount = biz.getIntValue("unread_count");
        sb.append("unread_count: ").append(unreadCount).append('\n');
        sb.append("next_cursor_notification_id: ").append(biz.get("next_cursor_notification_id")).append('\n');
        JSONArray rawArray = getNotificationArray(biz);
        int rawSize = rawArray == null ? 0 : rawArray.size();
        sb.append("notifications(raw): ").append(rawSize).append('\n');

        List<AvatarInfo> parsedAll = parseNotificationList(biz);
        List<AvatarInfo> display = getDisplayNotifications(parsedAll, unreadCount);
        sb.append("notifications(display): ").append(display.size()).append('\n');

        if (rawArray != null) {
            for (int i = 0; i < rawArray.size(); i++) {
                JSONObject item = rawArray.getJSONObject(i);
                sb.append("--- 服务端 raw[").append(i).append("] ---\n");
                if (item == null) {
                    sb.append("  (null)\n");
                    continue;
                }
                // Lists every key of each raw entry through summarizeValue, so nested arrays and
                // objects appear only as sizes and key sets.
                for (String key : item.keySet()) {
                    sb.append("  ").append(key).append(" = ")
                            .append(summarizeValue(item.get(key)))
                            .append('\n');
                }
            }
        }

        sb.append("--- 客户端解析（共 ").append(parsedAll.size()).append(" 条）---\n");
        for (int i = 0; i < parsedAll.size(); i++) {
            sb.append('[').append(i).append("] ").append(describeNotification(parsedAll.get(i))).append('\n');
        }
        sb.append("--- 当前 UI 展示（共 ").append(display.size()).append(" 条）---\n");
        for (int i = 0; i < display.size(); i++) {
            sb.append("[ui").append(i).append("] ").append(describeNotification(display.get(i))).append('\n');
        }
        sb.append("====================================================");
        String full = sb.toString();
        // Writes the file only when a context is given and logs its path. Logcat output happens
        // either way.
        if (context != null) {
            String path = writeProbeFile(context, "moments_notification_list_" + tag + ".txt", full);
            if (!TextUtils.isEmpty(path)) {
                Log.e(TAG, "列表全文已写入: " + path);
            }
        }
        logLongString(full);
    }

    private static String describeNotification(@Nullable AvatarInfo info) {
        if (info == null) {
            return "(null)";
        }
        // getActionText is called with a null context, so the label in parentheses is always
        // empty.
        return String.format(
                java.util.Locale.US,
                "id=%s status=%d type=%d(%s) at=%d sender=%s(%s) post=%s comment=%s payload=%s postContent=%s previewType=%d thumb=%s",
                info.notificationId,
                info.status,
                info.notificationType,
                getActionText(null, info.notificationType),
                info.createdAt,
                info.senderNickname,
                info.senderUid,
                info.postId,
                info.commentId,
                info.content,
                info.postContent,
                info.previewType,
                info.thumbUrl
        );
    }

    private static String summarizeValue(@Nullable Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof JSONArray) {
            return "JSONArray(len=" + ((JSONArray) value).size() + ")";
        }
        if (value instanceof JSONObject) {
            return "JSONObject(keys=" + ((JSONObject) value).keySet() + ")";
        }
        String s = String.valueOf(value);
        // Scalars longer than 120 characters are cut to their first 120 plus "...".
        if (s.length() > 120) {
            return s.substring(0, 120) + "...";
        }
        return s;
    }

    private static void logLongString(String text) {
        // Empty text logs nothing. Otherwise the text goes out in 3500-character pieces, in order;
        // for example, 8000 characters give pieces of 3500, 3500 and 1000.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int chunk = 3500;
        for (int i = 0; i < text.length(); i += chunk) {
            Log.e(TAG, text.substring(i, Math.min(i + chunk, text.length())));
        }
    }

    @Nullable
    private static String writeProbeFile(@Nullable Context context, String fileName, String content) {
        if (context == null || TextUtils.isEmpty(fileName) || content == null) {
            return null;
        }
        try {
            File file = new File(context.getCacheDir(), fileName);
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "writeProbeFile failed: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private static JSONObject parseBizObject(@Nullable DataFromServer result) {
        // Parses only when the outer call succeeded and its return value is a non-empty String;
        // any parse exception is swallowed and gives null.
        if (result == null || !result.isSuccess()) {
            return null;
        }
        Object data = result.getReturnValue();
        if (!(data instanceof String) || TextUtils.isEmpty((String) data)) {
            return null;
        }
        try {
            return JSON.parseObject((String) data);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private static JSONArray getNotificationArray(@Nullable JSONObject biz) {
        if (biz == null) {
            return null;
        }
        return firstNonEmptyArray(
                biz.getJSONArray("notifications"),
                biz.getJSONArray("notification_list"),
                biz.getJSONArray("items"),
                biz.getJSONArray("list")
        );
    }

    /**
     * Trims before parsing. Non-numeric or overflowing text gives 0.
     */
    private static long parseLongSafe(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Accepts plain digits only, without trimming. Positive values below 100000000000 are scaled
     * by 1000, so "1700000000" becomes 1700000000000. Larger values are returned as is, and
     * unparseable text gives 0.
     */
    private static long parseTimeMillis(@Nullable String timeText) {
        if (TextUtils.isEmpty(timeText)) {
            return 0L;
        }
        try {
            long value = Long.parseLong(timeText);
            return value > 0L && value < 100000000000L ? value * 1000L : value;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static void fillMediaInfo(@Nullable AvatarInfo info, @Nullable JSONArray media) {
        // Clears all four preview fields first, so a null or empty array leaves no preview.
        // hasPostMedia is true for any non-empty array, even when no item yields a URL.
        if (info == null) {
            return;
        }
        info.hasPostMedia = media != null && !media.isEmpty();
        info.previewType = 0;
        info.thumbUrl = null;
        info.videoUrl = null;
        info.coverUrl = null;
        if (media == null || media.isEmpty()) {
            return;
        }
        String imageThumb = null;
        String videoPoster = null;
        String videoOrigin = null;
        String posterRaw = null;
        for (int i = 0; i < media.size(); i++) {
            JSONObject item = media.getJSONObject(i);
            if (item == null) {
                continue;
            }
            // The image thumb comes from the first media_type 1 item that resolves one. The video
            // poster and origin each come from the first media_type 2 item that resolves that URL.
            // posterRaw keeps the cover_url of the item last used for a poster attempt.
            int mediaType = item.getIntValue("media_type");
            if (mediaType == 1 && TextUtils.isEmpty(imageThumb)) {
                imageThumb = resolveThumbUrl(item);
            } else if (mediaType == 2) {
                if (TextUtils.isEmpty(videoPoster)) {
                    posterRaw = item.getString("cover_url");
                    videoPoster = resolveCoverUrl(item);
                }
                if (TextUtils.isEmpty(videoOrigin)) {
                    videoOrigin = resolveOriginUrl(item);
                }
            }
        }
        // An image beats a video: one image and one video give previewType 1 with only thumbUrl
        // set.
        if (!TextUtils.isEmpty(imageThumb)) {
            info.previewType = 1;
            info.thumbUrl = imageThumb;
            return;
        }
        if (!TextUtils.isEmpty(videoPoster) || !TextUtils.isEmpty(videoOrigin)) {
            info.previewType = 2;
            // For a video, coverUrl keeps the cover_url text as received, while thumbUrl holds the
            // resolved poster. Either a poster or an origin URL alone is enough for previewType 2.
            info.coverUrl = posterRaw;
            info.videoUrl = videoOrigin;
            info.thumbUrl = videoPoster;
        }
    }

    @Nullable
    private static String resolveThumbUrl(@Nullable JSONObject media) {
        if (media == null) {
            return null;
        }
        // Uses thumb_url, then origin_url. A URL is built from object_key, mapped through
        // MediaUrls.toRemotePath with 1, only when both are empty.
        String objectKey = MediaUrls.toRemotePath(media.getString("object_key"), 1);
        String thumbUrl = firstNonEmpty(media.getString("thumb_url"), media.getString("origin_url"));
        if (TextUtils.isEmpty(thumbUrl) && !TextUtils.isEmpty(objectKey)) {
            thumbUrl = S3Url.buildS3Url(objectKey);
        }
        return thumbUrl;
    }

    @Nullable
    private static String resolveOriginUrl(@Nullable JSONObject media) {
        if (media == null) {
            return null;
        }
        // Uses origin_url, else builds a URL from object_key mapped through MediaUrls.toRemotePath
        // with 2.
        String objectKey = MediaUrls.toRemotePath(media.getString("object_key"), 2);
        String originUrl = firstNonEmpty(media.getString("origin_url"));
        if (TextUtils.isEmpty(originUrl) && !TextUtils.isEmpty(objectKey)) {
            originUrl = S3Url.buildS3Url(objectKey);
        }
        return originUrl;
    }

    @Nullable
    private static String resolveCoverUrl(@Nullable JSONObject media) {
        if (media == null) {
            return null;
        }
        // Uses cover_url, then thumb_url. A value that AssetFileCache.isHttpUrl accepts is
        // returned as is; any other value is mapped with toRemotePath(…, 2) and then
        // S3Url.buildS3Url. Returns null when both keys are empty.
        String cover = firstNonEmpty(media.getString("cover_url"), media.getString("thumb_url"));
        if (TextUtils.isEmpty(cover)) {
            return null;
        }
        if (AssetFileCache.isHttpUrl(cover)) {
            return cover;
        }
        String remotePath = MediaUrls.toRemotePath(cover, 2);
        return S3Url.buildS3Url(remotePath);
    }

    @Nullable
    private static Integer parseIntOrNull(@Nullable String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // No trimming, so " 12" fails to parse and returns null.
            return Integer.parseInt(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static long parseCreatedAtMillis(@Nullable JSONObject raw) {
        if (raw == null) {
            return 0L;
        }
        // A positive numeric created_at is used first; below 100000000000 it counts as seconds, so
        // 1700000000 becomes 1700000000000, while 1700000000000 is kept. Otherwise the text of
        // created_at, create_time or time goes through parseTimeMillis, and the result is 0 when
        // none is usable.
        Long createdAt = raw.getLong("created_at");
        if (createdAt == null || createdAt <= 0) {
            Object rawCreatedAt = raw.get("created_at");
            if (rawCreatedAt instanceof Number) {
                createdAt = ((Number) rawCreatedAt).longValue();
            }
        }
        if (createdAt != null && createdAt > 0) {
            return createdAt < 100000000000L ? createdAt * 1000L : createdAt;
        }
        return parseTimeMillis(firstNonEmpty(
                raw.getString("created_at"),
                raw.getString("create_time"),
                raw.getString("time")
        ));
    }

    @Nullable
    private static String toStringOrNull(@Nullable Object value) {
        if (value == null) {
            return null;
        }
        // String.valueOf never returns null here, and an empty result is turned into null.
        String text = String.valueOf(value);
        return TextUtils.isEmpty(text) ? null : text;
    }

    @Nullable
    private static Object firstNonEmptyValue(@Nullable Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            // Tests the value's text form, so an empty string is skipped but a number 0 is kept.
            if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    private static String firstNonEmpty(@Nullable String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            // Returns the first non-null, non-empty string, or null.
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    private static JSONArray firstNonEmptyArray(@Nullable JSONArray... values) {
        if (values == null) {
            return null;
        }
        for (JSONArray value : values) {
            // Returns the first array that is non-null and has at least one element.
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
