/*
 * Tints a text label and icon to show an active or inactive state, and rebuilds a caller-supplied
 * LinearLayout as a grid of round user avatars. The grid holds five avatars per horizontal row and
 * sizes each cell from dp values. Each call to showAvatarRow first empties the container, so the
 * container's children always reflect only the latest list. An empty or null list hides the
 * container instead of drawing anything.
 */
package app.moments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.moments.MomentsPublishRemindUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 头像行交互状态 + 网格渲染工具方法。
 */
public abstract class AvatarRowUtils {

    /**
     * 将 TextView / ImageView 按"激活"或"禁用"着色。
     *
     * @param active true 使用绿色激活色；false 使用暗灰色
     */
    public static void applyActiveState(Context ctx, TextView tv, ImageView iv, boolean active)
    {
        // Both colours are resolved on every call, but the inactive colour is only ever applied to
        // the text; the icon gets no grey tint.
        int activeColor = ContextCompat.getColor(ctx, R.color.green_light_for_text);
        int inactiveColor = ContextCompat.getColor(ctx, R.color.gray_dark_for_contentbutton);
        if (tv != null)
        {
            tv.setTextColor(active ? activeColor : inactiveColor);
        }
        if (iv != null)
        {
            if (active)
            {
                // SRC_IN paints every visible pixel of the icon in the active colour and keeps the
                // icon's own transparency as its shape.
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                // Clearing the filter, rather than tinting grey, returns the icon to its
                // drawable's own colours.
                iv.clearColorFilter();
            }
        }
    }

    /**
     * 把用户列表渲染为右对齐的圆形头像 grid，每行最多 5 人；列表为空时隐藏容器。
     *
     * <p>每个头像使用 CircleImageView 并通过 {@link AvatarLoader} 加载。
     *
     * @param cellSizeDp 头像尺寸（dp）
     * @param cellMarginDp 头像间距（dp）
     */
    public static void showAvatarRow(Context ctx,
                                     LinearLayout container,
                                     List users,
                                     int cellSizeDp,
                                     int cellMarginDp)
    {
        if (container == null)
        {
            return;
        }
        // Clearing before the empty check means a call with an empty list also removes old avatars
        // before the container is hidden.
        container.removeAllViews();
        if (users == null || users.isEmpty())
        {
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);
        float density = ctx.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounded to the nearest pixel: 30 dp at density 2.625 gives 78.75
        // + 0.5, which truncates to 79 px.
        int cellSize = (int) (cellSizeDp * density + 0.5f);
        int cellMargin = (int) (cellMarginDp * density + 0.5f);
        int total = users.size();
        // Ceiling division by five: 12 users give (12 + 4) / 5 = 3 rows, and the last row holds
        // indices 10 and 11.
        int rows = (total + 4) / 5; // 5 列一行
        for (int row = 0; row < rows; row++)
        {
            LinearLayout rowLayout = new LinearLayout(ctx);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.END);         // 行内右对齐
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top margin, so the gap falls between rows and not
            // above the grid.
            if (row > 0)
            {
                rowLp.topMargin = cellMargin;
            }
            container.addView(rowLayout, rowLp);

            int startIdx = row * 5;
            int endIdx = Math.min(startIdx + 5, total);
            for (int i = startIdx; i < endIdx; i++)
            {
                // Elements must be MomentsPublishRemindUser. A null
                // element throws when its id is read.
                MomentsPublishRemindUser user = (MomentsPublishRemindUser) users.get(i);
                CircleImageView avatar = new CircleImageView(ctx);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellSize, cellSize);
                // The start margin is added from the second cell of a row onward, so a full row is
                // 5 × cellSize + 4 × cellMargin wide.
                if (i > startIdx)
                {
                    lp.setMarginStart(cellMargin);
                }
                rowLayout.addView(avatar, lp);
                // Each cell's image is requested from AvatarLoader using the user's id and avatar
                // file name, with default_avatar_yuan_50_3x passed as the default drawable.
                AvatarLoader.loadCircleAvatar(ctx,
                        user.getUserId(),
                        user.getAvatarFileName(),
                        avatar,
                        0,
                        R.drawable.default_avatar_yuan_50_3x,
                        false,
                        false);
            }
        }
    }
}
