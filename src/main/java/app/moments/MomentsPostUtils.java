/*
 * Connects the moments publish flow to the server API in three ways. It fills a local MomentItem
 * with uploaded media URLs and the post id from the server. It builds the publish request JSON
 * from the user, text, media, visibility, mentions and location. It reads DataFromServer
 * responses. NotificationCard serves as the media record here: userId carries the media type (1
 * image, 2 video), title the object key, subtitle the URL, and count and level the width and
 * height. Every response reader goes through parseResponseJson, so a failed request, a non-string
 * body or unparsable JSON is treated as no body.
 */
package app.moments;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.moments.MomentsPublishRemindUser;
import com.selsatec.chat.network.http.S3Url;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import model.MomentItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_EXCLUDE;
import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_PARTIAL;
import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_PRIVATE;

public abstract class MomentsPostUtils {


    /** 将媒体列表中 userId==1 的图片 URL 写入 MomentItem；遇到 userId==2 的视频时写入视频信息并停止遍历 */
    public static void applyMedia(MomentItem item, List<NotificationCard> mediaCards)
    {
        if (item == null || mediaCards == null || mediaCards.isEmpty())
        {
            return;
        }
        List<String> imageUrls = new ArrayList<String>();

        // Images are collected in card order, and the first video card ends the scan, so image
        // cards after it are ignored and at most one video is applied.
        for (NotificationCard media : mediaCards)
        {
            if (media == null)
            {
                continue;
            }
            if (media.getUserId() == 1)
            {
                // The ready URL in subtitle wins. Otherwise a URL is built from the object key in
                // title with type 1, and a card that has neither is dropped.
                String url = media.getSubtitle();
                if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(media.getTitle()))
                {
                    url = S3Url.buildS3Url(MediaUrls.toRemotePath(media.getTitle(), 1));
                }
                if (!TextUtils.isEmpty(url))
                {
                    imageUrls.add(url);
                }
            }
            else if (media.getUserId() == 2)
            {
                applyMediaDetail(item, media);
                break;
            }
        }
        if (!imageUrls.isEmpty())
        {
            item.setImageUrls(imageUrls);
            // 单张图时：取第一张宽高有效的图片，宽高存于 media.count / media.level
            if (imageUrls.size() == 1)
            {
                // Size is taken from the first image card with positive count and level, found by
                // scanning the whole list again; posts with several images get no size here.
                for (NotificationCard media : mediaCards)
                {
                    if (media == null || media.getUserId() != 1)
                    {
                        continue;
                    }
                    int w = media.getCount();
                    int h = media.getLevel();
                    if (w > 0 && h > 0)
                    {
                        item.setImageWidth(w);
                        item.setImageHeight(h);
                        break;
                    }
                }
            }
        }
    }

    /** 解析服务器返回的 post 信息，提取 postId 写入 MomentItem */
    public static void applyPostResult(MomentItem item, DataFromServer response)
    {
        if (item == null)
        {
            return;
        }
        // A failed or unparsable response leaves the item untouched, statuses included.
        JSONObject jo = parseResponseJson(response);
        if (jo == null)
        {
            return;
        }
        // post_id may arrive as a number or a string; String.valueOf turns 123 into "123".
        Object postId = jo.get("post_id");
        if (postId != null)
        {
            item.setPostId(String.valueOf(postId));
        }
        // The body's code is not examined here, so any parsable body resets both statuses to 0,
        // whether or not post_id was present.
        item.setPublishStatus(0);
        item.setUploadStatus(0);
    }

    /** userId==2 视频资源：写入视频 URL、封面与宽高 */
    private static void applyMediaDetail(MomentItem item, NotificationCard media)
    {
        String videoUrl = media.getSubtitle();
        // Uses the same fallback as for images, but with type 2 for the remote path.
        if (TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(media.getTitle()))
        {
            videoUrl = S3Url.buildS3Url(MediaUrls.toRemotePath(media.getTitle(), 2));
        }
        // A local video file that still exists keeps its path; only an empty, remote, asset or
        // missing path is replaced by the remote URL.
        if (!isExistingLocalFile(item.getVideoPath()) && !TextUtils.isEmpty(videoUrl))
        {
            item.setVideoPath(videoUrl);
        }
        if (!TextUtils.isEmpty(media.getLinkUrl()))
        {
            item.setVideoCoverUrl(media.getLinkUrl());
        }
        // Non-positive sizes leave the item's existing width and height in place.
        if (media.getCount() > 0)
        {
            item.setVideoWidth(media.getCount());
        }
        if (media.getLevel() > 0)
        {
            item.setVideoHeight(media.getLevel());
        }
    }

    /**
     * 拼接客户端请求号。
     *
     * @param user       当前用户
     * @param uniqueToken 唯一字符串（由调用方提供）
     */
    public static String buildClientRequestId(UserEntity user, String uniqueToken)
    {
        // Returns null unless the uid parses as an int. For example, uid "1024" with token "abc"
        // gives "android-1024-abc", and leading zeros vanish, so "007" becomes 7.
        if (user == null || TextUtils.isEmpty(user.getUser_uid()) || TextUtils.isEmpty(uniqueToken))
        {
            return null;
        }
        Integer uid = parseUid(user.getUser_uid());
        if (uid == null)
        {
            return null;
        }
        return "android-" + uid + "-" + uniqueToken;
    }

    /**
     * 把 {@link NotificationCard} 列表转发布接口 JSON 的 {@code media} 子列表。
     *
     * <p>{@code media_type} ← {@code card.userId}：
     * <ul>
     *   <li>{@code userId=2}（视频）：携带 cover_url / md5 / duration_ms / width / height。</li>
     *   <li>其它（图片）：{@code subtitle} 作为 origin_url，{@code imageUrl} 作为 thumb_url，
     *       {@code linkUrl} 作为 cover_url，{@code count} → width，{@code level} → height。</li>
     * </ul>
     * {@code sort_no} ← {@code card.type}；{@code object_key} ← {@code card.title}。
     */
    private static List buildMediaList(List media)
    {
        List list = new ArrayList();
        if (media == null)
        {
            return list;
        }
        Iterator it = media.iterator();
        while (it.hasNext())
        {
            NotificationCard card = (NotificationCard) it.next();
            // A card without an object key in title is left out entirely, not sent without a key.
            if (card == null || TextUtils.isEmpty(card.getTitle()))
            {
                continue;
            }
            // 使用 LinkedHashMap 保证字段顺序
            Map item = new LinkedHashMap();
            // Image width and height are put as returned by getCount and getLevel, whereas
            // putVideoFields writes its numbers as strings.
            item.put("media_type", card.getUserId());
            item.put("sort_no", card.getType());
            item.put("object_key", card.getTitle());
            // Any userId other than 2, including 0, gets the image fields.
            if (card.getUserId() == 2)
            {
                // 视频：cover_url / md5 / duration_ms / width / height
                putVideoFields(item, card);
            }
            else
            {
                // 图片：单张/多张都走同一套字段
                if (!TextUtils.isEmpty(card.getSubtitle()))
                {
                    item.put("origin_url", card.getSubtitle());
                }
                if (!TextUtils.isEmpty(card.getImageUrl()))
                {
                    item.put("thumb_url", card.getImageUrl());
                }
                if (!TextUtils.isEmpty(card.getLinkUrl()))
                {
                    // linkUrl 透传为 cover_url
                    item.put("cover_url", card.getLinkUrl());
                }
                if (card.getCount() > 0)
                {
                    item.put("width", card.getCount());
                }
                if (card.getLevel() > 0)
                {
                    item.put("height", card.getLevel());
                }
            }
            list.add(item);
        }
        return list;
    }

    /**
     * 拼接朋友圈发布 JSON。
     *
     * <p>始终写入：uid / post_type / content / visibility_type / comment_permission /
     * client_request_id / source_device；按需写入：mention_uids / visible_uids（visibility_type=4）/
     * denied_uids（visibility_type=5）/ location_name / location_lat / location_lng / media。
     *
     * @param media 资源列表（{@link NotificationCard}），可为 null（如纯文字帖子）
     * @param hideLocation true 时不写入位置信息
     */
    public static String buildPublishJson(
            UserEntity user,
            String uniqueToken,
            String content,
            List media,
            int visibilityType,
            List visibleUserIds,
            List mentionUserIds,
            LocationMeta locationMeta,
            boolean hideLocation)
    {
        // A null return means no request can be built: the uid is missing or not numeric, or,
        // through buildClientRequestId, the token is empty.
        if (user == null || TextUtils.isEmpty(user.getUser_uid()))
        {
            return null;
        }
        Integer uid = parseUid(user.getUser_uid());
        if (uid == null)
        {
            return null;
        }
        // root is a LinkedHashMap, so the keys serialise in the order they are put.
        Map root = new LinkedHashMap();
        root.put("uid", uid);
        root.put("post_type", 1);
        // Null content becomes ""; anything else is trimmed, and an empty result is still sent.
        root.put("content", content == null ? "" : content.trim());
        root.put("visibility_type", mapVisibilityType(visibilityType));
        // 评论权限固定为 1
        root.put("comment_permission", 1);
        // The request id is checked only after root is partly filled; a null id discards the whole
        // map.
        String reqId = buildClientRequestId(user, uniqueToken);
        if (TextUtils.isEmpty(reqId))
        {
            return null;
        }
        root.put("client_request_id", reqId);
        root.put("source_device", "Android");

        // @提醒
        List mentions = buildMentionUids(mentionUserIds);
        // Only uids that parse as ints are kept, and an empty result leaves the key out.
        if (!mentions.isEmpty())
        {
            root.put("mention_uids", mentions);
        }

        // 可见范围：visibility_type=4 用 visible_uids，=5 用 denied_uids
        List visibleUids = buildVisibleUids(visibleUserIds);
        int resolvedVisibility = mapVisibilityType(visibilityType);
        // The same visibleUserIds list becomes visible_uids for type 4 or denied_uids for type 5.
        // For other types it is ignored, and if filtering empties it the key is omitted even for 4
        // or 5.
        if (resolvedVisibility == 4 && !visibleUids.isEmpty())
        {
            root.put("visible_uids", visibleUids);
        }
        else if (resolvedVisibility == 5 && !visibleUids.isEmpty())
        {
            root.put("denied_uids", visibleUids);
        }

        if (!hideLocation && locationMeta != null)
        {
            if (!TextUtils.isEmpty(locationMeta.getLocationTitle()))
            {
                root.put("location_name", locationMeta.getLocationTitle());
            }
            // A coordinate of exactly 0 is treated as unset, so a latitude or longitude of 0 is
            // never sent.
            if (locationMeta.getLatitude() != 0)
            {
                // Coordinates go out as strings, for example 31.2304 becomes "31.230400".
                root.put("location_lat", formatCoordinate(locationMeta.getLatitude()));
            }
            if (locationMeta.getLongitude() != 0)
            {
                root.put("location_lng", formatCoordinate(locationMeta.getLongitude()));
            }
        }

        // 媒体资源，为空时不写入
        List mediaList = buildMediaList(media);
        // The media key is omitted when media is null or every card lacks an object key.
        if (!mediaList.isEmpty())
        {
            root.put("media", mediaList);
        }
        return JSON.toJSONString(root);
    }

    /** 把 MomentsPublishRemindUser 列表映射为 mention_uids 数组（过滤非法 uid） */
    private static List buildMentionUids(List users)
    {
        // Elements are cast to MomentsPublishRemindUser, so any other element type throws
        // ClassCastException; nulls and non-numeric ids are skipped.
        List list = new ArrayList();
        if (users == null)
        {
            return list;
        }
        Iterator it = users.iterator();
        while (it.hasNext())
        {
            MomentsPublishRemindUser user = (MomentsPublishRemindUser) it.next();
            if (user == null)
            {
                continue;
            }
            Integer uid = parseUid(user.getUserId());
            if (uid == null)
            {
                continue;
            }
            list.add(uid);
        }
        return list;
    }

    /** 把字符串 uid 列表（来自 visibleUids）转换为数字数组 */
    private static List buildVisibleUids(List userIdList)
    {
        // Elements are cast to String; ["12", "x", ""] gives [12].
        List list = new ArrayList();
        if (userIdList == null)
        {
            return list;
        }
        Iterator it = userIdList.iterator();
        while (it.hasNext())
        {
            Integer uid = parseUid((String) it.next());
            if (uid == null)
            {
                continue;
            }
            list.add(uid);
        }
        return list;
    }

    /**
     * 把客户端 visibilityType 映射到接口 {@code visibility_type}：
     * <ul>
     *   <li>{@code 1} → {@code 3}</li>
     *   <li>{@code 2} → {@code 4}（配合 visible_uids）</li>
     *   <li>{@code 3} → {@code 5}（配合 denied_uids）</li>
     *   <li>其它 → {@code 1}</li>
     * </ul>
     */
    private static int mapVisibilityType(int visibilityType)
    {
        if (visibilityType == VISIBILITY_PRIVATE)
        {
            return 3;
        }
        if (visibilityType == VISIBILITY_PARTIAL)
        {
            return 4;
        }
        if (visibilityType == VISIBILITY_EXCLUDE)
        {
            return 5;
        }
        return 1;
    }

    /** 坐标按 6 位小数格式化，避免科学计数法 */
    private static String formatCoordinate(double v)
    {
        // Locale.US fixes the decimal point, so the device locale cannot produce "121,500000"
        // instead of "121.500000".
        return String.format(Locale.US, "%.6f", v);
    }

    /** 写入视频资源专有字段 */
    private static void putVideoFields(Map dst, NotificationCard media)
    {
        // Each field is written only when present or positive, and numbers become strings, so a
        // 15300 ms duration is sent as "15300".
        if (!TextUtils.isEmpty(media.getLinkUrl()))
        {
            dst.put("cover_url", media.getLinkUrl());
        }
        if (!TextUtils.isEmpty(media.getTag()))
        {
            dst.put("md5", media.getTag());
        }
        if (media.getTimestamp() > 0)
        {
            dst.put("duration_ms", String.valueOf(media.getTimestamp()));
        }
        if (media.getCount() > 0)
        {
            dst.put("width", String.valueOf(media.getCount()));
        }
        if (media.getLevel() > 0)
        {
            dst.put("height", String.valueOf(media.getLevel()));
        }
    }

    /** 判断本地路径是否真实存在（http URL 与 asset 路径不算本地文件）。 */
    private static boolean isExistingLocalFile(String path)
    {
        // Empty, http and asset paths all count as not local, which lets applyMediaDetail replace
        // them with the remote URL.
        if (TextUtils.isEmpty(path) || AssetFileCache.isHttpUrl(path) || AssetFileCache.isAssetPath(path))
        {
            return false;
        }
        File f = new File(path);
        return f.exists();
    }

    /** 仅当 code 为 "0" 或数值 0 时才视为成功，null 或缺失 code 视为失败 */
    static boolean isSuccessCode(JSONObject body)
    {
        if (body == null)
        {
            return false;
        }
        // A numeric code also comes back through getString as text, so both "0" and 0 pass the
        // first check; the Number branch then accepts any number whose intValue is 0.
        String codeStr = body.getString("code");
        if ("0".equals(codeStr))
        {
            return true;
        }
        Object codeObj = body.get("code");
        if (codeObj instanceof Number)
        {
            return ((Number) codeObj).intValue() == 0;
        }
        return false;
    }

    /**
     * 当 body 可解析且 code 不为 0 时返回 true；返回空、错误或无法解析的
     * 响应不当作业务错误。
     */
    public static boolean hasErrorCode(DataFromServer response)
    {
        if (response == null)
        {
            return false;
        }
        // A request that ended in an exception is reported as no business error.
        Object rv = response.getReturnValue();
        if (rv instanceof Exception)
        {
            return false;
        }
        JSONObject body = parseResponseJson(response);
        if (body == null)
        {
            return false;
        }
        // hasErrorCode and isSuccessResponse are not opposites: a failed or unparsable response
        // returns false from both.
        return !isSuccessCode(body);
    }

    /**
     * 判断服务器返回是否成功：HTTP 成功、服务端 {@code code==0}，
     * 且 body 含 {@code success} 字段时其值为 true。
     */
    public static boolean isSuccessResponse(DataFromServer response)
    {
        JSONObject jo = parseResponseJson(response);
        if (jo == null)
        {
            return false;
        }
        if (!isSuccessCode(jo))
        {
            return false;
        }
        // A missing success key does not block success; a present key must be true, and
        // getBooleanValue reads a null value as false.
        if (!jo.containsKey("success"))
        {
            return true;
        }
        return jo.getBooleanValue("success");
    }

    /**
     * 解析服务器返回的 HTTP body（returnValue 为非空 String 时），
     * 成功时返回 JSONObject，失败返回 null。
     */
    private static JSONObject parseResponseJson(DataFromServer response)
    {
        // A transport failure yields null before the body is read.
        if (response == null || !response.isSuccess())
        {
            return null;
        }
        Object rv = response.getReturnValue();
        if (!(rv instanceof String) || TextUtils.isEmpty((String) rv))
        {
            return null;
        }
        try
        {
            // Malformed JSON text makes parseObject throw, and the catch turns that into null.
            return JSON.parseObject((String) rv);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 从服务器返回的 HTTP body 中提取 message 字段，
     * 解析失败返回 null。
     */
    public static String getResponseMessage(DataFromServer response)
    {
        JSONObject body = parseResponseJson(response);
        if (body == null)
        {
            return null;
        }
        // Returns null as well when the body has no message field.
        return body.getString("message");
    }

    /**
     * Integer.parseInt accepts a leading sign but rejects spaces and values outside int range, so
     * "3000000000" gives null.
     */
    private static Integer parseUid(String uid)
    {
        if (TextUtils.isEmpty(uid))
        {
            return null;
        }
        try
        {
            return Integer.parseInt(uid);
        }
        catch (Exception e)
        {
            return null;
        }
    }

}
