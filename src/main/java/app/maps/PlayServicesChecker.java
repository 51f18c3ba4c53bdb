package app.maps;

import android.content.Context;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * 检测 Google Play Services 可用性,在不可用时给出用户提示.
 *
 * <p>使用 {@link GoogleApiAvailability#isGooglePlayServicesAvailable(Context)} 查询系统
 * Google Play Services 的可用状态。
 *
 * <h3>注意</h3>
 * 该类仅管理可用性检查逻辑，不负责地图初始化或降级 UI 的显示/隐藏。
 * 调用方需自行在判断返回值后进行 UI 切换。
 *
 * @see CoordinateConverter 坐标转换
 * @see MapNavigation 统一的地图 App 跳转工具
 */
public abstract class PlayServicesChecker {

    /**
     * 检查 Google Play Services 是否可用.
     *
     * <p>无副作用，仅返回检查结果。
     *
     * @param context Context
     * @return true 表示 GMS 可用，false 表示不可用或检查异常
     */
    public static boolean isPlayServicesAvailable(Context context) {
        // Any Throwable, errors included, yields false instead of propagating to the caller.
        try {
            // Every result other than SUCCESS counts as unavailable, including states the user
            // could resolve.
            return GoogleApiAvailability.getInstance()
                                      .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * 若 Google Play Services 不可用，显示 Toast 提示，并返回 true.
     *
     * <p>该方法内部已处理 Toast 显示，无需额外调用。
     *
     * @param context Context
     * @return true 表示 GMS 不可用（已显示 Toast），false 表示可用
     */
    public static boolean warnIfUnavailable(Context context) {
        // A true return means the toast is already shown, so callers only need to leave the map
        // path.
        if (isPlayServicesAvailable(context)) return false;
        WidgetUtils.showToast(context, context.getString(R.string.location_google_maps_unsupported),
                WidgetUtils.ToastType.WARN);
        return true;
    }

}
