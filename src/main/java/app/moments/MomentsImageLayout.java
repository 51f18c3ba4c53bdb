/*
 * Sizes the image section of a moments card in pixels from fixed dp heights. The image height is
 * 220dp with a title or 153dp without, plus a bottom padding that is never negative. The two apply
 * methods write that height to the image and its optional container. They then set the outer area
 * to that height plus a 36dp trailing row, and in the grid case a visible signature strip, and
 * clear the area's bottom padding. calcTotalHeight and calcLoadingHeight compute matching heights
 * without touching any view.
 */
package app.moments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 朋友圈正文图片区高度布局。
 */
public abstract class MomentsImageLayout {

    /**
     * 按计算出的高度设置图片及其容器的高度，并同步调整外层区域高度；显示 timeInfoLayout，隐藏 placeholder。
     *
     * @param imageArea 外层区域（无标题时额外加上末行高度）
     * @param image     图片 ImageView
     * @param container 图片容器，可为 null
     * @param placeholder 占位文案（需隐藏），可为 null
     * @param timeInfoLayout 末行所在容器（需显示）
     * @param timeText  时间文本（未使用）
     * @param avatar    头像（未使用）
     * @param bottomPadding 加到图片高度上的额外高度，负值按 0 处理
     */
    public static void applyImageLayout(View imageArea, ImageView image, View container, TextView placeholder,
                                        View timeInfoLayout, TextView timeText, CircleImageView avatar,
                                        int bottomPadding, boolean hasTitle) {
        // For example, with no title, if dip2px gives 459 for 153dp, a bottomPadding of 8 yields
        // 467, and −5 counts as 0 and yields 459.
        int imageHeight = calcImageHeight(imageArea.getContext(), hasTitle, bottomPadding);
        // The image must already have LayoutParams; only the outer area's params are null-checked
        // below.
        ViewGroup.LayoutParams imgLp = image.getLayoutParams();
        imgLp.height = imageHeight;
        image.setLayoutParams(imgLp);
        if (container != null) {
            ViewGroup.LayoutParams cLp = container.getLayoutParams();
            cLp.height = imageHeight;
            container.setLayoutParams(cLp);
        }
        int tailHeight = WidgetUtils.dip2px(imageArea.getContext(), 36f);
        // With a title the 36dp row is not added and the area equals the image height; without a
        // title the area grows by 36dp.
        int targetHeight = imageHeight + (hasTitle ? 0 : tailHeight);
        ViewGroup.LayoutParams lp = imageArea.getLayoutParams();
        if (lp != null) {
            lp.height = targetHeight;
            imageArea.setLayoutParams(lp);
        }
        // Bottom padding is set to 0 so it does not eat into the fixed-height area; left, top and
        // right padding are kept.
        imageArea.setPadding(imageArea.getPaddingLeft(), imageArea.getPaddingTop(),
                imageArea.getPaddingRight(), 0);

        timeInfoLayout.setVisibility(View.VISIBLE);
        if (placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }
    }

    /**
     * 无标题的图片区布局；签名可见时外层区域再加上签名区高度。
     */
    public static void applyGridImageLayout(View imageArea, ImageView image, View imageContainer,
                                            View loadingRoot, View signatureView, int bottomPadding) {
        // Unlike applyImageLayout, a null area or image makes this method do nothing.
        if (imageArea == null || image == null) {
            return;
        }
        int imageHeight = calcImageHeight(imageArea.getContext(), false, bottomPadding);
        ViewGroup.LayoutParams imgLp = image.getLayoutParams();
        imgLp.height = imageHeight;
        image.setLayoutParams(imgLp);
        if (imageContainer != null) {
            ViewGroup.LayoutParams cLp = imageContainer.getLayoutParams();
            cLp.height = imageHeight;
            imageContainer.setLayoutParams(cLp);
        }
        // The 36dp row is always added because this layout has no title.
        int targetHeight = imageHeight + WidgetUtils.dip2px(imageArea.getContext(), 36f);
        // The signature height is added only if the view is VISIBLE when this runs, so its
        // visibility must be set before the call.
        if (signatureView != null && signatureView.getVisibility() == View.VISIBLE) {
            targetHeight += imageArea.getResources().getDimensionPixelSize(R.dimen.moments_profile_signature_area);
        }
        ViewGroup.LayoutParams lp = imageArea.getLayoutParams();
        if (lp != null) {
            lp.height = targetHeight;
            imageArea.setLayoutParams(lp);
        }
        imageArea.setPadding(imageArea.getPaddingLeft(), imageArea.getPaddingTop(),
                imageArea.getPaddingRight(), 0);
        // Here the loading root is shown rather than a placeholder being hidden.
        if (loadingRoot != null) {
            loadingRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 计算图片区高度（有标题 220dp，无标题 153dp，再加 bottomPadding）。
     */
    public static int calcImageHeight(Context context, boolean hasTitle, int bottomPadding) {
        // A negative bottomPadding counts as 0.
        return WidgetUtils.dip2px(context, hasTitle ? 220 : 153) + Math.max(0, bottomPadding);
    }

    /**
     * 计算朋友圈动态卡片总高度。
     */
    public static int calcTotalHeight(Context context, boolean hasTitle, int bottomPadding) {
        int imageHeight = calcImageHeight(context, hasTitle, bottomPadding);
        int timeInfoHeight = WidgetUtils.dip2px(context, 36f);
        int tailPadding = hasTitle ? 0 : timeInfoHeight;
        // Total height is the image, plus the 36dp row when there is no title, plus 10dp, i.e.
        // applyImageLayout's area height plus 10dp.
        return imageHeight + tailPadding + WidgetUtils.dip2px(context, 10f);
    }

    /**
     * 计算列表加载占位高度（标题下方区域高度加 bottomPadding）。
     */
    public static int calcLoadingHeight(Context context, int bottomPadding) {
        int belowTitle = context.getResources().getDimensionPixelSize(R.dimen.moments_feed_loading_below_title);
        // A negative padding counts as 0; the dimension is already in pixels.
        return Math.max(0, bottomPadding) + belowTitle;
    }
}
