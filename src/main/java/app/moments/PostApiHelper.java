/*
 * Fetches a single moment post by id and turns the reply into a MomentItem. fetchPostDetail builds
 * the request JSON through buildPostDetailRequest and sends it. getPostInfo and getBizMessage read
 * the reply through the same parseBizObject step, which returns null for any failed or unparseable
 * response.
 */
package app.moments;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import model.MomentItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.LinkedHashMap;
import java.util.Map;

/** 获取朋友圈详情（postId）调用帮助类。 */
public abstract class PostApiHelper {

    /**
     * 查询朋友圈详情。
     */
    @Nullable
    public static DataFromServer fetchPostDetail(@Nullable UserEntity user, @Nullable String postId) {
        // Returns null without a network call when the request cannot be built; otherwise the
        // request goes through HttpRestHelper.queryMomentsList.
        String requestJson = buildPostDetailRequest(user, postId);
        if (TextUtils.isEmpty(requestJson)) {
            return null;
        }
        return HttpRestHelper.queryMomentsList(requestJson);
    }

    /**
     * 请求 JSON：{ "uid", "post_id" }
     */
    @Nullable
    public static String buildPostDetailRequest(@Nullable UserEntity user, @Nullable String postId) {
        if (user == null || TextUtils.isEmpty(user.getUser_uid()) || TextUtils.isEmpty(postId)) {
            return null;
        }
        Integer uid = parseIntOrNull(user.getUser_uid());
        // The uid must parse as an int, and postId as a positive long. For example, "0", "-5" or
        // "abc" as postId returns null.
        Long postLongId = parseLongOrNull(postId);
        if (uid == null || postLongId == null || postLongId <= 0) {
            return null;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("uid", uid);
        params.put("post_id", postLongId);
        return JSON.toJSONString(params);
    }

    /** 从返回值中解析 post。 */
    @Nullable
    public static MomentItem getPostInfo(@Nullable DataFromServer raw) {
        JSONObject biz = parseBizObject(raw);
        // Requires the code text "0" and success true. biz.getJSONObject("post") is passed to
        // MomentsParser.parseMoment even when the post key is absent.
        if (biz == null || !"0".equals(biz.getString("code")) || !biz.getBooleanValue("success")) {
            return null;
        }
        JSONObject post = biz.getJSONObject("post");
        return MomentsParser.parseMoment(post);
    }

    @Nullable
    public static String getBizMessage(@Nullable DataFromServer result) {
        JSONObject biz = parseBizObject(result);
        // Returns the message even when the biz code shows failure; returns null only when the
        // outer call failed or the reply did not parse.
        return biz == null ? null : biz.getString("message");
    }

    @Nullable
    private static JSONObject parseBizObject(@Nullable DataFromServer raw) {
        // Same rules as the notification helper: the outer call must have succeeded, and the
        // return value must be a non-empty String that parses as a JSON object.
        if (raw == null || !raw.isSuccess()) {
            return null;
        }
        Object value = raw.getReturnValue();
        if (!(value instanceof String) || TextUtils.isEmpty((String) value)) {
            return null;
        }
        try {
            return JSON.parseObject((String) value);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private static Integer parseIntOrNull(@Nullable String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Integer.parseInt(text);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private static Long parseLongOrNull(@Nullable String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (Exception ignored) {
            return null;
        }
    }
}
