package app.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * 纯算法坐标转换器，负责 GCJ-02（国测局加密坐标，高德/腾讯地图使用）与 WGS-84（GPS 原始坐标）之间的相互转换。
 *
 * <h3>转换策略</h3>
 * <ul>
 * <li><b>inverseOffset() / toWgs84()</b> — GCJ-02 → WGS-84（迭代逼近，最多 10 次，精度 1e-7°）</li>
 * <li><b>gcjOffset() / toGcj02()</b> — WGS-84 → GCJ-02（正向公式）</li>
 * <li><b>中国境外</b> — 直接返回原坐标，不应用偏移</li>
 * </ul>
 *
 * <h3>核心公式</h3>
 * 偏移分解为经度偏移（transformLng）和纬度偏移（transformLat），两者均为非线性多项式：
 * <pre>
 *   transformLng(x, y) = x + 300 + 2y + 0.1x² + 0.1xy + 0.1√|x|
 *                       + (20sin(6πx) + 20sin(2πx)) × 2/3
 *                       + (20sin(πx) + 40sin(πx/3)) × 2/3
 *                       + (150sin(πx/12) + 300sin(πx/30)) × 2/3
 *
 *   transformLat(x, y) = -100 + 2x + 3y + 0.2y² + 0.1xy + 0.2√|x|
 *                       + (20sin(6πx) + 20sin(2πx)) × 2/3
 *                       + (20sin(πy) + 40sin(πy/3)) × 2/3
 *                       + (160sin(πy/12) + 320sin(πy/30)) × 2/3
 * </pre>
 * 其中 x = lng - 105.0，y = lat - 35.0。
 *
 * @see PlayServicesChecker 检测 Google Play 可用性
 * @see MapNavigation 跳转到百度/高德/腾讯/Google Maps 专用 app
 */
public abstract class CoordinateConverter {

    /**
     * 将 GCJ-02 坐标反向转换为 WGS-84 坐标。
     *
     * <p>使用不动点迭代法：给定 GCJ 目标值，反复用
     * <code>delta = gcjTarget - gcjOffset(current)</code> 修正当前估计，直到两个方向的修正量都小于 1e-7° 或达到
     * 最大迭代次数（10 次）。
     *
     * @param gcjLat GCJ-02 纬度
     * @param gcjLng GCJ-02 经度
     * @return WGS-84 坐标 [latitude, longitude]，若输入不在中国境内则返回原值
     */
    public static double[] inverseOffset(double gcjLat, double gcjLng) {
        // The box test uses the GCJ input. Outside the box no offset was ever applied, so the
        // value comes back unchanged.
        if (!isInChina(gcjLat, gcjLng)) return new double[]{gcjLat, gcjLng};
        // The GCJ point is the first WGS guess. The offset is a few hundred metres at most and
        // changes slowly with position, so adding the residual each round shrinks the error.
        double lat = gcjLat, lng = gcjLng;
        for (int i = 0; i < 10; i++) {
            // gcjOffset returns the shifted coordinate, not the offset. The residual is therefore
            // the target minus the forward image of the current guess.
            double[] gcjEst = gcjOffset(lat, lng);
            double dLat = gcjLat - gcjEst[0];
            double dLng = gcjLng - gcjEst[1];
            lat += dLat; lng += dLng;
            // The test runs after the correction is applied, so the result already includes the
            // last step. 1e-7° of latitude is about 1 cm. If ten rounds pass without meeting it,
            // the last estimate is returned anyway.
            if (Math.abs(dLat) < 1e-7 && Math.abs(dLng) < 1e-7) break;
        }
        return new double[]{lat, lng};
    }

    /**
     * 中国境内范围判定（矩形包围盒）.
     *
     * <ul>
     * <li>经度范围：72.004°E – 137.8347°E</li>
     * <li>纬度范围：0.8293°N – 55.8271°N</li>
     * </ul>
     *
     * <p>若输入坐标在此范围外，返回 false；
     * 在转换函数里会跳过偏移，直接返回原坐标。
     *
     * @param lat 纬度
     * @param lng 经度
     * @return true 表示坐标在范围内，false 表示在范围外
     */
    public static boolean isInChina(double lat, double lng) {
        // Bounds are inclusive and form a rectangle. Every point inside the box gets offset,
        // including points that lie outside the border.
        return lng >= 72.004 && lng <= 137.8347
            && lat >= 0.8293 && lat <= 55.8271;
    }

    /**
     * 将 GCJ-02 坐标转换为 WGS-84 坐标.
     *
     * <p>境内坐标通过 {@link #inverseOffset(double, double)} 消除偏移；
     * 境外坐标无偏移，直接返回。
     *
     * @param gcjLat GCJ-02 纬度
     * @param gcjLng GCJ-02 经度
     * @return WGS-84 LatLng 对象
     */
    public static LatLng toWgs84(double gcjLat, double gcjLng) {
        // This is the same box test as in inverseOffset. Checking here returns early without
        // building the intermediate array.
        if (!isInChina(gcjLat, gcjLng)) return new LatLng(gcjLat, gcjLng);
        double[] wgs = inverseOffset(gcjLat, gcjLng);
        return new LatLng(wgs[0], wgs[1]);
    }

    /**
     * LatLng 重载：直接从 LatLng 对象提取坐标并转换到 WGS-84。
     *
     * @param latLng 输入 LatLng（GCJ-02）
     * @return WGS-84 LatLng
     */
    public static LatLng toWgs84FromLatLng(LatLng latLng) {
        return toWgs84(latLng.latitude, latLng.longitude);
    }

    /**
     * 将 WGS-84 坐标转换为 GCJ-02 坐标.
     *
     * <ul>
     * <li>境内坐标通过 {@link #gcjOffset(double, double)} 正向加密</li>
     * <li>境外坐标无偏移，直接返回</li>
     * </ul>
     *
     * @param wgsLat WGS-84 纬度
     * @param wgsLng WGS-84 经度
     * @return GCJ-02 LatLng 对象
     */
    public static LatLng toGcj02(double wgsLat, double wgsLng) {
        if (!isInChina(wgsLat, wgsLng)) return new LatLng(wgsLat, wgsLng);
        double[] gcj = gcjOffset(wgsLat, wgsLng);
        return new LatLng(gcj[0], gcj[1]);
    }

    /**
     * Location 重载：直接从 Location 对象提取坐标并转换到 GCJ-02。
     *
     * @param location 位置（WGS-84 原始坐标）
     * @return GCJ-02 LatLng
     */
    public static LatLng toGcj02FromLocation(Location location) {
        return toGcj02(location.getLatitude(), location.getLongitude());
    }

    // ═══ 经度偏移多项式 ═════════════════════════════════════════════════════════
    //
    //   x + 300 + 2y + 0.1x² + 0.1xy + 0.1√|x|
    //   + (20sin(6πx) + 20sin(2πx)) × 2/3
    //   + (20sin(πx) + 40sin(πx/3)) × 2/3
    //   + (150sin(πx/12) + 300sin(πx/30)) × 2/3
    //
    // x = lng - 105.0，y = lat - 35.0
    private static double transformLng(double x, double y) {
        // Taking sqrt of |x| keeps points west of 105°E (negative x) from producing NaN. gcjOffset
        // reads the result as metres.
        return x + 300.0 + y * 2.0 + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
    }

    // ═══ 纬度偏移多项式 ═════════════════════════════════════════════════════════
    //
    //   -100 + 2x + 3y + 0.2y² + 0.1xy + 0.2√|x|
    //   + (20sin(6πx) + 20sin(2πx)) × 2/3
    //   + (20sin(πy) + 40sin(πy/3)) × 2/3
    //   + (160sin(πy/12) + 320sin(πy/30)) × 2/3
    private static double transformLat(double x, double y) {
        // The absolute value under the square root has the same purpose as in transformLng. The
        // result is also read as metres.
        return -100 + x * 2 + y * 3 + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
    }

    /**
     * 将 WGS-84 坐标正向转换为 GCJ-02 坐标 [lat, lng].
     *
     * <p>算法流程：
     * <ol>
     * <li>中国境内检查（超出直接返回原坐标）</li>
     * <li>坐标转换为相对于 (35°N, 105°E) 的偏移：
     *     <ul>
     *     <li>x = wgsLng - 105.0</li>
     *     <li>y = wgsLat - 35.0</li>
     *     </ul>
     * </li>
     * <li>应用纬度和经度多项式，得到原始偏移 dLat, dLng</li>
     * <li>按椭球参数（长半轴 6378245 m，偏心率² 0.006693421622965943）将偏移换算为度数</li>
     * <li>偏移加到原坐标上得到 GCJ-02</li>
     * </ol>
     *
     * @param wgsLat WGS-84 纬度
     * @param wgsLng WGS-84 经度
     * @return GCJ-02 坐标 [lat, lng]，中国境外返回原坐标
     */
    public static double[] gcjOffset(double wgsLat, double wgsLng) {
        if (!isInChina(wgsLat, wgsLng)) return new double[]{wgsLat, wgsLng};
        double x = wgsLng - 105.0;
        double y = wgsLat - 35.0;
        double dLng = transformLng(x, y);
        double dLat = transformLat(x, y);
        // 6335552.717000426 equals 6378245 × (1 − 0.006693421622965943). The latitude divisor is
        // therefore the meridian radius a(1−e²)/(1−e²sin²φ)^1.5, and the longitude divisor is the
        // parallel radius a·cosφ/√(1−e²sin²φ).
        double radLat = wgsLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - 0.006693421622965943 * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Example at the equator: 1 m of dLat becomes 180/(6335552.7·π) ≈ 9.04e-6°.
        dLat = dLat * 180.0 / (6335552.717000426 / (magic * sqrtMagic) * Math.PI);
        // cos(radLat) never comes near zero, because the box stops at 55.8271°N.
        dLng = dLng * 180.0 / (6378245.0 / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{wgsLat + dLat, wgsLng + dLng};
    }
}
