/*
 * Turns raw server error messages into localized strings by searching them for known substrings,
 * and shows the result as a warning toast. showServerError takes the message from the response
 * through MomentsRequestHelper; messages with no match are shown trimmed, as received.
 */
package app.moments;

import android.content.Context;
import android.text.TextUtils;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

public abstract class MomentsErrorUtils {

	/**
	 * True if any non-empty keyword is a substring of source; an empty source or a null array
	 * gives false, and null or empty keywords are skipped.
	 */
	private static boolean containsKeyword(String source, String... keywords) {
		if (TextUtils.isEmpty(source) || keywords == null) {
			return false;
		}

		for (String keyword : keywords) {
			if (!TextUtils.isEmpty(keyword) && source.contains(keyword)) {
				return true;
			}
		}

		return false;
	}

	public static String getErrorMessage(Context ctx, String rawMessage) {
		// Without a context no resource can be read, so the raw message, possibly null, is
		// returned unchanged.
		if (ctx == null) {
			return rawMessage;
		}

		if (TextUtils.isEmpty(rawMessage)) {
			return ctx.getString(R.string.general_error);
		}

		// The groups are checked in order and the first match wins, so a message that matches two
		// groups maps to the earlier one.
		String message = rawMessage.trim();
		if (containsKeyword(message, "至少提供一项", "content/media", "link_url")) {
			return ctx.getString(R.string.moments_error_publish_content_required);
		}
		if (containsKeyword(message, "media 最多支持", "最多支持 9", "最多支持9")) {
			return ctx.getString(R.string.moments_error_media_max_count);
		}
		if (containsKeyword(message, "object_key 不能为空", "object_key不能为空")) {
			return ctx.getString(R.string.moments_error_media_object_key_required);
		}
		if (containsKeyword(message, "动态不存在", "不可见", "不存在或当前用户不可见")) {
			return ctx.getString(R.string.moments_error_post_not_visible);
		}
		if (containsKeyword(message, "content 不能为空", "content不能为空", "评论为空")) {
			return ctx.getString(R.string.moments_comment_empty);
		}
		if (containsKeyword(message, "2000 字符", "2000字符", "最多 2000", "最多2000")) {
			// The limit 2000 is passed as the format argument of the string resource.
			return ctx.getString(R.string.moments_error_comment_too_long, 2000);
		}
		if (containsKeyword(message, "无评论权限")) {
			return ctx.getString(R.string.moments_error_comment_permission_denied);
		}
		if (containsKeyword(message, "父评论不存在")) {
			return ctx.getString(R.string.moments_error_parent_comment_not_found);
		}

		return message;
	}

	public static void showServerError(Context ctx, DataFromServer dfs) {
		// A failed response or a missing message gives null here, which getErrorMessage turns into
		// the general error text.
		showError(ctx, MomentsRequestHelper.getResponseMessage(dfs));
	}

	public static void showError(Context ctx, String rawMessage) {
		if (ctx == null) {
			return;
		}

		WidgetUtils.showToast(ctx, getErrorMessage(ctx, rawMessage), WidgetUtils.ToastType.WARN);
	}
}
