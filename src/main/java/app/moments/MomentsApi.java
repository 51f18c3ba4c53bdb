/*
 * Wraps the moments feed request. fetchPosts turns the viewer, the viewed user and an optional
 * cursor into a JSON action string and sends it through HttpRestHelper. The other helpers pass a
 * response to MomentsParser for the success flag, the next cursor and the post list. A null from
 * fetchPosts means the query could not be built, not that a request failed.
 */
package app.moments;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 朋友圈接口调用入口 */
public abstract class MomentsApi {

    public static DataFromServer fetchPosts(UserEntity currentUser, String viewOwnerUser, Long cursorPostId) {
        // Page size is fixed at 20 here.
        String action = buildPostsQuery(currentUser, viewOwnerUser, cursorPostId, 20);
        if (action == null) {
            return null;
        }
        return HttpRestHelper.queryMomentsFeed(action);
    }

    public static Long getCursor(DataFromServer dataFromServer) {
        return MomentsParser.getNextCursor(dataFromServer);
    }

    public static List getPostList(DataFromServer dataFromServer) {
        return MomentsParser.parseMoments(dataFromServer);
    }

    public static boolean isResponseSuccess(DataFromServer dataFromServer) {
        return MomentsParser.isSuccess(dataFromServer);
    }

    /** 用户为空或 uid 无法解析为整数时返回 null */
    public static String buildPostsQuery(UserEntity currentUser, String authorUid, Long cursorPostId, int limit) {
        if (currentUser == null || authorUid == null) {
            return null;
        }
        // Both ids must be integer strings: " 42 " parses to 42 after trimming, while "u42" gives
        // null and aborts the query.
        Integer selfUid = parseUserId(currentUser.getUser_uid());
        Integer viewUid = parseUserId(authorUid);
        if (selfUid == null || viewUid == null) {
            return null;
        }

        // LinkedHashMap keeps keys in insertion order in the JSON, e.g.
        // {"uid":1,"author_uid":2,"limit":20} for the first page.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("uid", selfUid);
        params.put("author_uid", viewUid);
        // The cursor is sent only when positive; null or 0 asks for the first page.
        if (cursorPostId != null && cursorPostId > 0) {
            params.put("cursor_post_id", cursorPostId);
        }
        // A limit of zero or less falls back to 20.
        params.put("limit", limit > 0 ? limit : 20);
        return JSON.toJSONString(params);
    }

    private static Integer parseUserId(String userUid) {
        if (userUid == null) {
            return null;
        }
        try {
            return Integer.parseInt(userUid.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
