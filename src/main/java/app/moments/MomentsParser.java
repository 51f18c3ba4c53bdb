/*
 * Builds the JSON body for reading the moments feed, sends it, and turns the reply into MomentItem
 * objects. A reply counts only when the transport reports success, its return value is a non-empty
 * JSON string, and the parsed object has code "0" and success true. isSuccess, parseMoments and
 * getNextCursor all apply this check through parseResponse. Each post is mapped field by field,
 * trying several key names in order, and its names are resolved against the friend cache before it
 * is returned.
 */
package app.moments;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.S3Url;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import model.MomentItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Moments HTTP 响应解析。
 */
public final class MomentsParser {

    private MomentsParser() {
    }

    public static int getDefaultPageSize() {
        return 20;
    }

    /**
     * Returns null when there is no login user or its uid is not an int. Example: uid "1001", a
     * null cursor and limit 0 give {"uid":1001,"limit":20}. A cursor of 0 or less is left out, so
     * the first page is requested.
     */
    public static String buildPostsRequest(UserEntity loginUser, Long cursorPostId, int limit) {
        if (loginUser == null || TextUtils.isEmpty(loginUser.getUser_uid())) {
            return null;
        }
        Integer uid = parseIntOrNull(loginUser.getUser_uid());
        if (uid == null) {
            return null;
        }
        // LinkedHashMap keeps the keys in insertion order in the serialized text.
        Map<String, Object> requestBody = new LinkedHashMap<>();
        requestBody.put("uid", uid);
        if (cursorPostId != null && cursorPostId > 0) {
            requestBody.put("cursor_post_id", cursorPostId);
        }
        int safeLimit = limit > 0 ? limit : getDefaultPageSize();
        requestBody.put("limit", safeLimit);
        return JSON.toJSONString(requestBody);
    }

    /**
     * Null means the request body could not be built, so no call was made.
     */
    public static DataFromServer requestPosts(UserEntity loginUser, Long cursorPostId) {
        String jsonData = buildPostsRequest(loginUser, cursorPostId, getDefaultPageSize());
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        return HttpRestHelper.queryMomentsRead(jsonData);
    }

    public static boolean isSuccess(DataFromServer dataFromServer) {
        JSONObject response = parseResponse(dataFromServer);
        return response != null
            && "0".equals(response.getString("code"))
            && response.getBooleanValue("success");
    }

    /**
     * Any failed check gives an empty list rather than null, and null posts are skipped.
     */
    public static List<MomentItem> parseMoments(DataFromServer dataFromServer) {
        JSONObject response = parseResponse(dataFromServer);
        List<MomentItem> moments = new ArrayList<>();
        if (response == null || !"0".equals(response.getString("code")) || !response.getBooleanValue("success")) {
            return moments;
        }
        JSONArray postsArray = response.getJSONArray("posts");
        if (postsArray == null || postsArray.isEmpty()) {
            return moments;
        }
        for (int i = 0; i < postsArray.size(); i++) {
            MomentItem moment = parseMoment(postsArray.getJSONObject(i));
            if (moment != null) {
                moments.add(moment);
            }
        }
        return moments;
    }

    /**
     * Prefers a positive next_cursor_post_id from the server. Otherwise it uses the last post's
     * post_id, then its id, each only when positive. Null means no further page can be requested.
     */
    public static Long getNextCursor(DataFromServer dataFromServer) {
        JSONObject response = parseResponse(dataFromServer);
        if (response == null || !"0".equals(response.getString("code")) || !response.getBooleanValue("success")) {
            return null;
        }
        Long nextCursorPostId = response.getLong("next_cursor_post_id");
        if (nextCursorPostId != null && nextCursorPostId > 0) {
            return nextCursorPostId;
        }
        JSONArray postsArray = response.getJSONArray("posts");
        if (postsArray == null || postsArray.isEmpty()) {
            return null;
        }
        JSONObject lastPost = postsArray.getJSONObject(postsArray.size() - 1);
        if (lastPost == null) {
            return null;
        }
        Long postId = lastPost.getLong("post_id");
        if (postId != null && postId > 0) {
            return postId;
        }
        Long rawPostId = lastPost.getLong("id");
        return rawPostId != null && rawPostId > 0 ? rawPostId : null;
    }

    /**
     * Each field takes the first non-empty of its alternative keys; for example, a post with an
     * empty post_id and id "77" gets id "77". Missing numeric and boolean fields read as 0 and
     * false.
     */
    public static MomentItem parseMoment(JSONObject post) {
        if (post == null) {
            return null;
        }
        MomentItem moment = new MomentItem();
        String postId = post.getString("post_id");
        moment.setId(TextUtils.isEmpty(postId) ? post.getString("id") : postId);
        moment.setAuthorUid(firstNonEmpty(post.getString("author_uid"), post.getString("user_id")));
        moment.setAuthorNickname(firstNonEmpty(post.getString("author_nickname"), post.getString("nickname")));
        moment.setAuthorAvatar(firstNonEmpty(post.getString("author_avatar_file_name"), post.getString("avatar_file_name")));
        moment.setContent(post.getString("content"));
        moment.setVisibilityType(post.getIntValue("visibility_type"));
        String publishedAt = firstNonEmpty(post.getString("published_at"), post.getString("created_at"));
        // A missing or unparseable time becomes the current time, as described at parseTimestamp.
        moment.setPublishTime(parseTimestamp(publishedAt));
        String locationName = post.getString("location_name");
        if (!TextUtils.isEmpty(locationName)) {
            moment.setLocationName(locationName.trim());
        }
        moment.setMentionUids(parseMentionUids(post));
        moment.setMentionNicknames(parseMentionNicknames(post));
        parseMedia(post.getJSONArray("media"), moment);
        moment.setLikers(parseLikers(post.getJSONArray("likes")));
        // Liker names come from the parsed likers and are rewritten by resolveNicknames below.
        moment.setLikerNames(collectLikerNames(moment.getLikers()));
        moment.setComments(parseComments(post.getJSONArray("comments")));
        moment.setLiked(post.getBooleanValue("liked"));
        moment.setSyncState(0);
        // Resolving here means every parsed item already carries display names taken from the
        // friend cache at parse time.
        MomentsNicknames.resolveNicknames(moment);
        return moment;
    }

    /**
     * Media type 2 takes the video branch. The first video with a usable URL sets the video fields
     * and returns at once, so later entries are ignored and the image list is not set. Other types
     * collect image URLs in order, trying the origin URL first, then the thumbnail, then the
     * object key.
     */
    private static void parseMedia(JSONArray mediaArray, MomentItem moment) {
        if (mediaArray == null || mediaArray.isEmpty() || moment == null) {
            return;
        }
        List<String> imageUrls = new ArrayList<>();
        int firstImageWidth = 0;
        int firstImageHeight = 0;
        for (int i = 0; i < mediaArray.size(); i++) {
            JSONObject media = mediaArray.getJSONObject(i);
            if (media == null) {
                continue;
            }
            int mediaType = media.getIntValue("media_type");
            String objectKey = MediaUrls.toRemotePath(media.getString("object_key"), mediaType);
            if (mediaType == 2) {
                String videoUrl = firstNonEmpty(
                    media.getString("origin_url"),
                    resolveMediaUrl(objectKey)
                );
                if (!TextUtils.isEmpty(videoUrl)) {
                    moment.setVideoUrl(videoUrl);
                    String coverUrl = media.getString("cover_url");
                    if (!TextUtils.isEmpty(coverUrl)) {
                        moment.setVideoCoverUrl(coverUrl);
                    }
                    moment.setVideoWidth(media.getIntValue("width"));
                    moment.setVideoHeight(media.getIntValue("height"));
                    return;
                }
            } else {
                String imageUrl = firstNonEmpty(
                    media.getString("origin_url"),
                    media.getString("thumb_url"),
                    resolveMediaUrl(objectKey)
                );
                if (!TextUtils.isEmpty(imageUrl)) {
                    // Width and height are read from the first kept image only.
                    if (imageUrls.isEmpty()) {
                        firstImageWidth = media.getIntValue("width");
                        firstImageHeight = media.getIntValue("height");
                    }
                    imageUrls.add(imageUrl);
                }
            }
        }
        moment.setImageUrls(imageUrls);
        // Dimensions are stored only for a single image with both sides positive. With two or more
        // images they stay unset.
        if (imageUrls.size() == 1 && firstImageWidth > 0 && firstImageHeight > 0) {
            moment.setImageWidth(firstImageWidth);
            moment.setImageHeight(firstImageHeight);
        }
    }

    /**
     * Adds each mention object's uid or user_id, skipping empty ones and any already listed, so a
     * uid from the flat list is not added twice.
     */
    private static void parseMentionUids(JSONArray mentionsArray, List<String> mentionUids) {
        if (mentionsArray == null) {
            return;
        }
        for (int i = 0; i < mentionsArray.size(); i++) {
            JSONObject mention = mentionsArray.getJSONObject(i);
            if (mention == null) {
                continue;
            }
            String uid = firstNonEmpty(mention.getString("uid"), mention.getString("user_id"));
            if (!TextUtils.isEmpty(uid) && !mentionUids.contains(uid)) {
                mentionUids.add(uid);
            }
        }
    }

    /**
     * The nickname comes from nickname, user_nickname or name, in that order. A slot that is
     * already filled, for example by the flat mention_nicknames, keeps its value. Example: uids
     * ["7","9"] with no flat nicknames and a mention {uid "9", nickname "Bo"} pads the list to
     * ["",""] and sets index 1, giving ["","Bo"].
     */
    private static void parseMentionNicknames(JSONArray mentionsArray, List<String> mentionUids, List<String> mentionNicknames) {
        if (mentionsArray == null) {
            return;
        }
        for (int i = 0; i < mentionsArray.size(); i++) {
            JSONObject mention = mentionsArray.getJSONObject(i);
            if (mention == null) {
                continue;
            }
            String nickname = firstNonEmpty(
                mention.getString("nickname"),
                mention.getString("user_nickname"),
                mention.getString("name")
            );
            // The nickname goes to its uid's index in mentionUids, so the two lists pair by index.
            // A mention without a uid is listed by nickname only when no mention has a uid.
            int index = mentionUids.indexOf(firstNonEmpty(mention.getString("uid"), mention.getString("user_id")));
            if (index < 0) {
                if (mentionUids.isEmpty() && !TextUtils.isEmpty(nickname) && !mentionNicknames.contains(nickname)) {
                    mentionNicknames.add(nickname);
                }
                continue;
            }
            // Padding with "" keeps earlier indices aligned when mentions arrive out of uid order.
            while (mentionNicknames.size() <= index) {
                mentionNicknames.add("");
            }
            if (TextUtils.isEmpty(mentionNicknames.get(index))) {
                mentionNicknames.set(index, nickname);
            }
        }
    }

    /**
     * Combines the flat mention_uids with uids from mention_users, or from mentions when
     * mention_users is empty. resolveNicknames pairs this list with the nickname list by index;
     * parseMentionNicknames puts each mention's nickname at its uid's index here.
     */
    private static List<String> parseMentionUids(JSONObject postObject) {
        List<String> mentionUids = new ArrayList<>();
        if (postObject == null) {
            return mentionUids;
        }
        // Flat uids are added without removing duplicates among themselves.
        parseStringUids(postObject.getJSONArray("mention_uids"), mentionUids);
        parseMentionUids(
            firstNonEmptyArray(postObject.getJSONArray("mention_users"), postObject.getJSONArray("mentions")),
            mentionUids
        );
        return mentionUids;
    }

    /**
     * Flat mention_nicknames come first, at indices 0, 1 and so on in array order. Mention objects
     * then fill only the empty slots at their uid's index.
     */
    private static List<String> parseMentionNicknames(JSONObject postObject) {
        List<String> mentionNicknames = new ArrayList<>();
        if (postObject == null) {
            return mentionNicknames;
        }
        parseStringValues(postObject.getJSONArray("mention_nicknames"), mentionNicknames);
        // The uid list is rebuilt from the same post, so the indices used here match the list
        // parseMoment stores.
        parseMentionNicknames(
            firstNonEmptyArray(postObject.getJSONArray("mention_users"), postObject.getJSONArray("mentions")),
            parseMentionUids(postObject),
            mentionNicknames
        );
        return mentionNicknames;
    }

    /**
     * Non-string entries are converted with String.valueOf, so a numeric uid 42 becomes "42". Null
     * and empty entries are dropped.
     */
    private static void parseStringUids(JSONArray uidsArray, List<String> uids) {
        if (uidsArray == null) {
            return;
        }
        for (int i = 0; i < uidsArray.size(); i++) {
            Object uid = uidsArray.get(i);
            if (uid != null && !TextUtils.isEmpty(String.valueOf(uid))) {
                uids.add(String.valueOf(uid));
            }
        }
    }

    private static void parseStringValues(JSONArray valuesArray, List<String> values) {
        if (valuesArray == null) {
            return;
        }
        for (int i = 0; i < valuesArray.size(); i++) {
            Object value = valuesArray.get(i);
            if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                values.add(String.valueOf(value));
            }
        }
    }

    /**
     * Object entries try five uid keys and three keys each for name and avatar, in order, and are
     * kept only if they have a uid or a name. A bare value becomes a liker whose nickname is that
     * text and whose uid is null, which resolveLikers may later fill.
     */
    private static List<MomentItem.MomentLiker> parseLikers(JSONArray likesArray) {
        List<MomentItem.MomentLiker> likers = new ArrayList<>();
        if (likesArray == null) {
            return likers;
        }
        for (int i = 0; i < likesArray.size(); i++) {
            Object liker = likesArray.get(i);
            if (liker instanceof JSONObject) {
                JSONObject likerObject = (JSONObject) liker;
                String uid = firstNonEmpty(
                    likerObject.getString("uid"),
                    likerObject.getString("user_id"),
                    likerObject.getString("from_uid"),
                    likerObject.getString("liker_uid"),
                    likerObject.getString("author_uid")
                );
                String nickname = firstNonEmpty(
                    likerObject.getString("nickname"),
                    likerObject.getString("user_nickname"),
                    likerObject.getString("from_nickname")
                );
                String avatar = firstNonEmpty(
                    likerObject.getString("avatar_file_name"),
                    likerObject.getString("user_avatar_file_name"),
                    likerObject.getString("from_avatar_file_name")
                );
                if (!TextUtils.isEmpty(uid) || !TextUtils.isEmpty(nickname)) {
                    likers.add(new MomentItem.MomentLiker(uid, nickname, avatar));
                }
            } else if (liker != null && !TextUtils.isEmpty(String.valueOf(liker))) {
                likers.add(new MomentItem.MomentLiker(null, String.valueOf(liker), null));
            }
        }
        return likers;
    }

    private static List<String> collectLikerNames(List<MomentItem.MomentLiker> likers) {
        List<String> likerNames = new ArrayList<>();
        if (likers == null) {
            return likerNames;
        }
        for (int i = 0; i < likers.size(); i++) {
            MomentItem.MomentLiker liker = likers.get(i);
            if (liker != null && !TextUtils.isEmpty(liker.nickname)) {
                likerNames.add(liker.nickname);
            }
        }
        return likerNames;
    }

    /**
     * Each object is parsed by MomentsRequestHelper.parseComment, and null objects and null
     * results are dropped.
     */
    private static List<MomentItem.MomentComment> parseComments(JSONArray commentsArray) {
        List<MomentItem.MomentComment> comments = new ArrayList<>();
        if (commentsArray == null) {
            return comments;
        }
        for (int i = 0; i < commentsArray.size(); i++) {
            JSONObject commentObject = commentsArray.getJSONObject(i);
            if (commentObject == null) {
                continue;
            }
            MomentItem.MomentComment comment = MomentsRequestHelper.parseComment(commentObject);
            if (comment != null) {
                comments.add(comment);
            }
        }
        return comments;
    }

    /**
     * Absolute http or https URLs pass through unchanged. Any other key is turned into a full URL
     * by S3Url.buildS3Url.
     */
    private static String resolveMediaUrl(String objectKey) {
        if (TextUtils.isEmpty(objectKey)) {
            return null;
        }
        if (objectKey.startsWith("http://") || objectKey.startsWith("https://")) {
            return objectKey;
        }
        return S3Url.buildS3Url(objectKey);
    }

    /**
     * Non-numeric text, or a number outside the int range, gives null instead of throwing.
     */
    private static Integer parseIntOrNull(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numeric text from 1 up to just below 100000000000 is treated as seconds and scaled, so
     * "1500" becomes 1500000 ms. Zero, negatives and larger numbers are taken as milliseconds.
     * Other text is tried against three date patterns, and if none parse the current time is used.
     */
    private static long parseTimestamp(String value) {
        if (TextUtils.isEmpty(value)) {
            return System.currentTimeMillis();
        }
        try {
            long numericValue = Long.parseLong(value);
            if (numericValue > 0 && numericValue < 100000000000L) {
                return numericValue * 1000L;
            }
            return numericValue;
        } catch (Exception ignored) {
        }

        String[] patterns = new String[] {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String pattern : patterns) {
            try {
                // A new formatter is made for each attempt because SimpleDateFormat is not
                // thread-safe. Patterns ending in a literal Z are read as UTC, and the first
                // pattern uses the device's default zone.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                if (pattern.endsWith("'Z'")) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                return format.parse(value).getTime();
            } catch (Exception ignored) {
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Returns null when the transport failed, the return value is not a non-empty string, or
     * parsing the text throws.
     */
    private static JSONObject parseResponse(DataFromServer dataFromServer) {
        if (dataFromServer == null || !dataFromServer.isSuccess()) {
            return null;
        }
        Object returnValue = dataFromServer.getReturnValue();
        if (!(returnValue instanceof String) || TextUtils.isEmpty((String) returnValue)) {
            return null;
        }
        try {
            return JSON.parseObject((String) returnValue);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first argument that is neither null nor empty, or null when there is none.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Applies the same rule to arrays and returns the first one that is non-null and non-empty.
     */
    private static JSONArray firstNonEmptyArray(JSONArray... arrays) {
        if (arrays == null) {
            return null;
        }
        for (JSONArray array : arrays) {
            if (array != null && !array.isEmpty()) {
                return array;
            }
        }
        return null;
    }
}
