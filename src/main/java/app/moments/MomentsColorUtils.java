/*
 * Applies colours and icons to comment rows from a visibility type: when enabled, partial
 * visibility gives green and exclude gives red. applyCommentColors uses getStatusColor to colour
 * the text views and tint the status icon, and falls back to neutral colours when there is no
 * status colour; applyVisibilityStyle picks the status icon and the colour of the "by" line. Null
 * views are skipped, and the "by" view is touched only while it is visible.
 */
package app.moments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selsatec.chat.R;

import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_EXCLUDE;
import static com.selsatec.chat.logic.moments.MomentsPublishVisibilityActivity.VISIBILITY_PARTIAL;

public abstract class MomentsColorUtils {

	public static int getStatusColor(Context ctx, int visibilityType, boolean enabled) {
		// 0 serves as the "no status colour" result, returned without any resource lookup for
		// other types or when disabled.
		int colorRes = 0;
		if (visibilityType == VISIBILITY_PARTIAL && enabled) {
			colorRes = R.color.green_light_for_text;
		} else if (visibilityType == VISIBILITY_EXCLUDE && enabled) {
			colorRes = R.color.red_for_text;
		}
		if (colorRes == 0) {
			return 0;
		}
		return ContextCompat.getColor(ctx, colorRes);
	}

	public static void applyCommentColors(Context ctx, int visibilityType, boolean enabled,
			TextView txtComment, TextView txtTime, TextView txtBy, ImageView imgStatus) {
		int statusColor = getStatusColor(ctx, visibilityType, enabled);
		// E.g. partial and enabled colours all three texts green and tints the icon green with
		// SRC_IN; otherwise comment and time get greys, the "by" line gets green, and any earlier
		// tint is cleared.
		boolean hasStatusColor = statusColor != 0;
		int commentColor = ContextCompat.getColor(ctx, R.color.gray_dark_for_contentbutton);
		int timeColor = ContextCompat.getColor(ctx, R.color.gray_dark_for_time);

		if (txtComment != null) {
			txtComment.setTextColor(hasStatusColor ? statusColor : commentColor);
		}
		if (txtTime != null) {
			txtTime.setTextColor(hasStatusColor ? statusColor : timeColor);
		}
		if (txtBy != null && txtBy.getVisibility() == View.VISIBLE) {
			txtBy.setTextColor(hasStatusColor ? statusColor : ContextCompat.getColor(ctx, R.color.green_light_for_text));
		}
		if (imgStatus != null) {
			if (hasStatusColor) {
				imgStatus.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
			} else {
				imgStatus.clearColorFilter();
			}
		}
	}

	public static void applyVisibilityStyle(Context ctx, int visibilityType, int coverLevel, boolean mentioned, boolean blockedUser,
			ImageView imgStatus, TextView txtBy) {
		// The red check icon is used only when the row is mentioned and the type is exclude;
		// unmentioned rows hide the icon but keep its space (INVISIBLE).
		boolean showBlockedByUser = mentioned && visibilityType == VISIBILITY_EXCLUDE;
		int imgRes = showBlockedByUser
				? R.drawable.moments_visibility_check_red
				: R.drawable.moments_visibility_check;
		if (imgStatus != null) {
			imgStatus.setVisibility(mentioned ? View.VISIBLE : View.INVISIBLE);
			imgStatus.setImageResource(imgRes);
		}
		if (txtBy != null && txtBy.getVisibility() == View.VISIBLE) {
			// Red needs exclude on both the visibility type and the cover level plus a blocked
			// user; every other case gives green.
			boolean blockedByTarget = visibilityType == VISIBILITY_EXCLUDE
					&& coverLevel == VISIBILITY_EXCLUDE
					&& blockedUser;
			txtBy.setTextColor(blockedByTarget
					? ContextCompat.getColor(ctx, R.color.red_for_text)
					: ContextCompat.getColor(ctx, R.color.green_light_for_text));
		}
	}
}
