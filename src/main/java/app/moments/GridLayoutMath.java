package app.moments;

/**
 * 九宫格布局纯逻辑（不依赖 View）。
 *
 * <ul>
 *   <li>n&lt;=1 一列</li>
 *   <li>n=4 两列</li>
 *   <li>其他走 3 列</li>
 * </ul>
 */
public abstract class GridLayoutMath {

    /**
     * 根据图片数量计算列数。
     */
    public static int columnCountFor(int imageCount)
    {
        if (imageCount <= 1)
        {
            return 1;
        }
        if (imageCount == 4)
        {
            return 2;
        }
        return 3;
    }

    /**
     * 根据列数计算每个 item 的宽度。
     *
     * @param totalWidthPx    可用总宽度（padding 已扣除）
     * @param gapPx           间距
     * @param columnCount     当前列数
     */
    public static int computeItemWidth(int totalWidthPx, int gapPx, int columnCount)
    {
        if (columnCount <= 1)
        {
            // A single column uses the full width with no gap deducted.
            return totalWidthPx;
        }
        // 按 3 列宽度计算：扣除 2 个间距
        return (totalWidthPx - gapPx * 2) / 3;
    }

    /**
     * 两个 item 加一个间距的总宽度。
     */
    public static int calcTotalWidth(int itemWidthPx, int gapPx)
    {
        return itemWidthPx * 2 + gapPx;
    }
}
