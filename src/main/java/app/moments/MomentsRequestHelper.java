/*
 * Client side of moment interactions: builds JSON request bodies for commenting, deleting
 * comments, liking, unliking, reporting and deleting posts, and sends them through HttpRestHelper.
 * Each send method returns null without making a request when its body cannot be built, for
 * example because the user uid is not an int or an id is not positive. Replies are read through
 * parseResponseJson, which needs a successful DataFromServer whose return value is a non-empty
 * JSON string. updateLikeState applies a like or unlike to a MomentItem locally, and parseComment
 * maps comment JSON with several alternative key names onto MomentComment.
 */
package app.moments;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import model.MomentItem;

public abstract class MomentsRequestHelper {

	public static void updateLikeState(MomentItem item, boolean liked, String currentUserUid, String currentUserNickname,
			String currentUserAvatarFileName) {
		if (item == null) {
			return;
		}

		// The flag is set first, so it changes even when the uid is empty and the lists are left
		// as they are.
		item.setLiked(liked);

		List<String> likeUids = item.getLikeUids();
		// Lists that are not ArrayLists, null included, are replaced with ArrayList copies set
		// back on the item, so the adds and removes below change a mutable list that the item
		// holds.
		if (!(likeUids instanceof ArrayList)) {
			likeUids = likeUids != null ? new ArrayList<String>(likeUids) : new ArrayList<String>();
			item.setLikeUids(likeUids);
		}

		List<MomentItem.MomentLiker> likers = item.getLikers();
		if (!(likers instanceof ArrayList)) {
			likers = likers != null ? new ArrayList<MomentItem.MomentLiker>(likers) : new ArrayList<MomentItem.MomentLiker>();
			item.setLikers(likers);
		}

		if (TextUtils.isEmpty(currentUserUid)) {
			return;
		}

		if (liked) {
			if (!likeUids.contains(currentUserUid)) {
				likeUids.add(currentUserUid);
			}

			// An existing liker entry is kept and only its empty nickname or avatar is filled in,
			// so liking twice adds no duplicate.
			boolean exists = false;
			for (MomentItem.MomentLiker liker : likers) {
				if (liker == null || !TextUtils.equals(liker.uid, currentUserUid)) {
					continue;
				}
				exists = true;
				if (TextUtils.isEmpty(liker.nickname) && !TextUtils.isEmpty(currentUserNickname)) {
					liker.nickname = currentUserNickname;
				}
				if (TextUtils.isEmpty(liker.avatarFileName) && !TextUtils.isEmpty(currentUserAvatarFileName)) {
					liker.avatarFileName = currentUserAvatarFileName;
				}
				break;
			}
			if (!exists) {
				likers.add(new MomentItem.MomentLiker(currentUserUid, currentUserNickname, currentUserAvatarFileName));
			}
		} else {
			// List.remove(Object) drops only the first matching uid.
			likeUids.remove(currentUserUid);

			// Walking backwards removes every matching liker without skipping entries when later
			// indices shift.
			for (int i = likers.size() - 1; i >= 0; i--) {
				MomentItem.MomentLiker liker = likers.get(i);
				if (liker != null && TextUtils.equals(liker.uid, currentUserUid)) {
					likers.remove(i);
				}
			}
		}
	}

	public static DataFromServer sendComment(UserEntity currentUser, long momentId, String content, MomentItem.MomentComment replyTarget) {
		String uniCmd = buildCommentBody(currentUser, momentId, content, replyTarget);
		if (TextUtils.isEmpty(uniCmd)) {
			return null;
		}
		return HttpRestHelper.postMomentsComment(uniCmd);
	}

	public static DataFromServer deleteComment(UserEntity currentUser, long commentId) {
		String uniCmd = buildDeleteCommentBody(currentUser, commentId);
		if (TextUtils.isEmpty(uniCmd)) {
			return null;
		}
		return HttpRestHelper.submitDeleteMomentComment(uniCmd);
	}

	public static DataFromServer likePost(UserEntity currentUser, long momentId) {
		String uniCmd = buildPostIdBody(currentUser, momentId);
		if (TextUtils.isEmpty(uniCmd)) {
			return null;
		}
		return HttpRestHelper.postMomentsLike(uniCmd);
	}

	public static DataFromServer unlikePost(UserEntity currentUser, long momentId) {
		String uniCmd = buildPostIdBody(currentUser, momentId);
		if (TextUtils.isEmpty(uniCmd)) {
			return null;
		}
		return HttpRestHelper.submitUnlikeMomentPost(uniCmd);
	}

	public static DataFromServer reportPost(UserEntity currentUser, long momentId) {
		String uniCmd = buildPostIdBody(currentUser, momentId);
		if (TextUtils.isEmpty(uniCmd)) {
			return null;
		}
		return HttpRestHelper.submitReportMomentPost(uniCmd);
	}

	public static DataFromServer deletePost(UserEntity currentUser, long momentId) {
		String uniCmd = buildPostIdBody(currentUser, momentId);
		if (TextUtils.isEmpty(uniCmd)) {
			return null;
		}
		return HttpRestHelper.postMomentsDelete(uniCmd);
	}

	/**
	 * Example: uid "7", momentId 15, content " hi " and a reply target with commentId "3" and
	 * fromUid "9" give {"uid":7,"post_id":15,"content":"hi","parent_comment_id":3,"to_uid":9}; the
	 * LinkedHashMap keeps this key order.
	 */
	private static String buildCommentBody(UserEntity currentUser, long momentId, String content, MomentItem.MomentComment replyTarget) {
		Integer uid = getUserIdAsInt(currentUser);
		if (uid == null || momentId <= 0L || TextUtils.isEmpty(content)) {
			return null;
		}

		Map<String, Object> json = new LinkedHashMap<>();
		json.put("uid", uid);
		json.put("post_id", momentId);
		json.put("content", content.trim());
		// When replying, the parent id is sent only if it parses to a positive number, and to_uid
		// is the target's sender; values that fail to parse are left out.
		if (replyTarget != null) {
			Long parentCommentId = parseLongOrNull(replyTarget.commentId);
			if (parentCommentId != null && parentCommentId > 0L) {
				json.put("parent_comment_id", parentCommentId);
			}

			Integer toUid = parseIntOrNull(replyTarget.fromUid);
			if (toUid != null) {
				json.put("to_uid", toUid);
			}
		}
		return JSON.toJSONString(json);
	}

	private static String buildDeleteCommentBody(UserEntity currentUser, long commentId) {
		Integer uid = getUserIdAsInt(currentUser);
		if (uid == null || commentId <= 0L) {
			return null;
		}

		Map<String, Object> json = new LinkedHashMap<>();
		json.put("uid", uid);
		json.put("comment_id", commentId);
		return JSON.toJSONString(json);
	}

	private static String buildPostIdBody(UserEntity currentUser, long momentId) {
		Integer uid = getUserIdAsInt(currentUser);
		if (uid == null || momentId <= 0L) {
			return null;
		}

		Map<String, Object> json = new LinkedHashMap<>();
		json.put("uid", uid);
		json.put("post_id", momentId);
		return JSON.toJSONString(json);
	}

	/**
	 * Null when the user or uid is missing or the uid does not fit an int, e.g. "abc" or
	 * "3000000000".
	 */
	private static Integer getUserIdAsInt(UserEntity currentUser) {
		if (currentUser == null || TextUtils.isEmpty(currentUser.getUser_uid())) {
			return null;
		}
		return parseIntOrNull(currentUser.getUser_uid());
	}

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
	 * Turns JSON numbers into text, e.g. 123 becomes "123"; null and empty text become null.
	 */
	private static String toStringOrNull(Object value) {
		if (value == null) {
			return null;
		}
		String text = String.valueOf(value);
		return TextUtils.isEmpty(text) ? null : text;
	}

	private static Long parseLongOrNull(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return null;
		}
	}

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
	 * Success needs the code read as the string "0" (a numeric 0 also reads as "0") and success
	 * true; a missing success field counts as false.
	 */
	public static boolean isResponseSuccess(DataFromServer dfs) {
		JSONObject json = parseResponseJson(dfs);
		return json != null
				&& "0".equals(json.getString("code"))
				&& json.getBooleanValue("success");
	}

	public static String getResponseMessage(DataFromServer dfs) {
		JSONObject json = parseResponseJson(dfs);
		return json != null ? json.getString("message") : null;
	}

	/**
	 * Accepts "1", "true", "0" or "false" in any case, and otherwise falls back to
	 * getBooleanValue, which gives false when the field is absent.
	 */
	public static boolean isLiked(DataFromServer dfs) {
		JSONObject json = parseResponseJson(dfs);
		if (json == null) {
			return false;
		}

		String likedRaw = json.getString("liked");
		if ("1".equals(likedRaw) || "true".equalsIgnoreCase(likedRaw)) {
			return true;
		}
		if ("0".equals(likedRaw) || "false".equalsIgnoreCase(likedRaw)) {
			return false;
		}
		return json.getBooleanValue("liked");
	}

	public static MomentItem.MomentComment parseCommentFromResponse(DataFromServer dfs) {
		JSONObject json = parseResponseJson(dfs);
		if (json == null) {
			return null;
		}
		return parseComment(json.getJSONObject("comment"));
	}

	/**
	 * Returns null unless both a sender nickname and content are found under one of their
	 * alternative keys; a present to-nickname selects the reply constructor.
	 */
	public static MomentItem.MomentComment parseComment(JSONObject commentJson) {
		if (commentJson == null) {
			return null;
		}

		String fromNickname = firstNonEmpty(commentJson.getString("from_nickname"), commentJson.getString("nickname"));
		String toNickname = firstNonEmpty(commentJson.getString("to_nickname"), commentJson.getString("reply_to_nickname"));
		String content = firstNonEmpty(commentJson.getString("content"), commentJson.getString("text"));
		if (TextUtils.isEmpty(fromNickname) || TextUtils.isEmpty(content)) {
			return null;
		}

		MomentItem.MomentComment comment = TextUtils.isEmpty(toNickname)
				? new MomentItem.MomentComment(fromNickname, content)
				: new MomentItem.MomentComment(fromNickname, toNickname, content);

		// "comment_id" is preferred, and "id" is used when it is absent or empty.
		comment.commentId = toStringOrNull(commentJson.get("comment_id"));
		if (TextUtils.isEmpty(comment.commentId)) {
			comment.commentId = toStringOrNull(commentJson.get("id"));
		}
		comment.fromUid = toStringOrNull(commentJson.get("from_uid"));
		comment.toUid = toStringOrNull(commentJson.get("to_uid"));
		comment.parentCommentId = toStringOrNull(commentJson.get("parent_comment_id"));
		comment.avatarFileName = firstNonEmpty(
				commentJson.getString("from_avatar_file_name"),
				commentJson.getString("avatar_file_name"),
				commentJson.getString("user_avatar_file_name")
		);
		comment.commentTime = parseTimestamp(commentJson, "created_at", "comment_time", "published_at");

		// MomentsNicknames.resolveComments takes a list, so the single comment is wrapped in a
		// one-element list.
		List<MomentItem.MomentComment> commentList = new ArrayList<>(1);
		commentList.add(comment);
		MomentsNicknames.resolveComments(commentList);
		return comment;
	}

	/**
	 * Null for a missing post or an id that is not a valid long.
	 */
	public static Long parsePostIdAsLong(MomentItem post) {
		if (post == null || TextUtils.isEmpty(post.getId())) {
			return null;
		}

		try {
			return Long.parseLong(post.getId());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static long parseTimestamp(JSONObject json, String... keys) {
		if (json == null || keys == null) {
			return 0L;
		}

		String raw = null;
		// The first key with a non-empty value wins; later keys are not tried even if that value
		// cannot be parsed.
		for (String key : keys) {
			if (TextUtils.isEmpty(key)) {
				continue;
			}
			raw = json.getString(key);
			if (!TextUtils.isEmpty(raw)) {
				break;
			}
		}
		if (TextUtils.isEmpty(raw)) {
			return 0L;
		}

		try {
			long time = Long.parseLong(raw);
			// Positive values below 100000000000 are read as seconds and scaled to milliseconds,
			// e.g. 123456789 becomes 123456789000; larger, zero and negative values are returned
			// as they are.
			return time > 0L && time < 100000000000L ? time * 1000L : time;
		} catch (Exception ignored) {
		}

		// Patterns are tried in order; the first has no zone and is read in the device's default
		// time zone. Text that matches none gives 0.
		String[] patterns = {
				"yyyy-MM-dd HH:mm:ss",
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				"yyyy-MM-dd'T'HH:mm:ss'Z'"
		};
		for (String pattern : patterns) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				// a trailing 'Z' marks the time as UTC
				if (pattern.endsWith("'Z'")) {
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				return format.parse(raw).getTime();
			} catch (Exception ignored) {
			}
		}
		return 0L;
	}

	/**
	 * Null for a null or failed response, a return value that is not a non-empty String, or text
	 * that fails to parse.
	 */
	private static JSONObject parseResponseJson(DataFromServer dfs) {
		if (dfs == null || !dfs.isSuccess()) {
			return null;
		}
		Object value = dfs.getReturnValue();
		if (!(value instanceof String) || TextUtils.isEmpty((String) value)) {
			return null;
		}
		try {
			return JSON.parseObject((String) value);
		} catch (Exception e) {
			return null;
		}
	}
}
