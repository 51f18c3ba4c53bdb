package app.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一的第三方地图 App 导航工具，支持百度地图、高德地图、腾讯地图、Google Maps 的 Intent 调用。
 *
 * <h3>导航流程</h3>
 * <ol>
 * <li>用户在 {@link NavigationChoiceDialog} 中点击地图选择</li>
 * <li>根据选择的 App 调用相应的 open*Navigation 方法</li>
 * <li>通过 URI scheme + explicit package 打开目标 App</li>
 * </ol>
 *
 * <h3>坐标参考系处理</h3>
 * 百度/高德/腾讯的导航方法接收 WGS-84 坐标，内部用 {@link CoordinateConverter#gcjOffset}
 * 转换为 GCJ-02；百度地图再进一步转换为 bd09。
 * Google Maps 导航方法不做任何转换。
 *
 * @see CoordinateConverter GCJ-02 ↔ WGS-84 转换
 * @see PlayServicesChecker 检测 Google Play Services 可用性
 */
public abstract class MapNavigation {

    // 包名列表：高德、腾讯、Google Maps、百度
    private final static String GAODEMAP_PACKAGE_NAME = "com.autonavi.minimap";
    private final static String TENCENTMAP_PACKAGE_NAME = "com.tencent.map";
    private final static String GOOGLEMAPS_PACKAGE_NAME = "com.google.android.apps.maps";
    private final static String BAIDUMAP_PACKAGE_NAME = "com.baidu.BaiduMap";

    /**
     * 百度地图坐标系常数 PI×3000/180，用于 bd09 转换.
     */
    private static final double BAIDU_X_PI = 52.35987755982988;

    /**
     * 将 GCJ-02 坐标转换为百度 bd09 坐标（仅用于百度地图导航）.
     *
     * <p>转换步骤：
     * <ol>
     * <li>z = √(lat² + lng²) + 0.00002 × sin(lng × x_pi)</li>
     * <li>theta = atan2(lng, lat) + 0.000003 × cos(lat × x_pi)</li>
     * <li>转换为 bd09：
     *     <ul>
     *     <li>bd_lat = z × cos(theta) + 0.0065</li>
     *     <li>bd_lng = z × sin(theta) + 0.006</li>
     *     </ul>
     * </li>
     * </ol>
     *
     * @param gcjLat GCJ-02 纬度
     * @param gcjLng GCJ-02 经度
     * @return bd09 坐标数组 [bd_lat, bd_lng]，用于百度导航 URI
     */
    private static double[] gcjToBd09(double gcjLat, double gcjLng) {
        // This treats (lat, lng) in degrees as a plane point: z is its distance from the origin
        // and theta its angle. Without the small sine and cosine nudges, z·cos(theta) gives back
        // lat and z·sin(theta) gives back lng. The result is the input plus those nudges and the
        // fixed shifts of 0.0065 and 0.006.
        double z = Math.sqrt(gcjLat * gcjLat + gcjLng * gcjLng) + 0.00002 * Math.sin(gcjLng * BAIDU_X_PI);
        double theta = Math.atan2(gcjLng, gcjLat) + 0.000003 * Math.cos(gcjLat * BAIDU_X_PI);
        return new double[]{z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
    }

    /**
     * A place name as a query value: '&' and '#' would end it early, and '%' is escaped so that the
     * value decodes back to the name. Other characters are passed as they are.
     */
    private static String queryName(String name) {
        return name == null ? null : name.replace("%", "%25").replace("&", "%26").replace("#", "%23");
    }

    /**
     * 检查指定包名的 App 是否已安装.
     *
     * <p>查询系统已安装应用列表，精确比对包名。
     *
     * @param context     Context
     * @param packageName 包名，例如 "com.autonavi.minimap"
     * @return true 表示已安装，false 表示未安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // idx is first the flags argument (0 requests no extra package details) and then the loop
        // index. It must still be 0 when the loop starts.
        int idx = 0;
        List<PackageInfo> pInfos = pm.getInstalledPackages(idx);
        List<String> pNames = new ArrayList<>();
        // A null list counts as no packages installed, so the method returns false.
        if (pInfos != null) {
            while (idx < pInfos.size()) {
                pNames.add(pInfos.get(idx).packageName);
                idx++;
            }
        }
        // The match is exact and case-sensitive. Each call fetches the whole package list, so the
        // choice dialog scans it once per map app.
        return pNames.contains(packageName);
    }

    /**
     * 检查百度地图是否已安装.
     *
     * @param context Context
     * @return true 表示已安装百度地图，false 表示未安装
     */
    public static boolean isBaiduMapInstalled(Context context) {
    	return hasPackage(context, BAIDUMAP_PACKAGE_NAME);
    }

    /**
     * 检查高德地图是否已安装.
     *
     * @param context Context
     * @return true 表示已安装高德地图，false 表示未安装
     */
    public static boolean isAmapInstalled(Context context) {
    	return hasPackage(context, GAODEMAP_PACKAGE_NAME);
    }

    /**
     * 检查 Google Maps 是否已安装.
     *
     * @param context Context
     * @return true 表示已安装 Google Maps，false 表示未安装
     */
    public static boolean isGoogleMapsInstalled(Context context) {
    	return hasPackage(context, GOOGLEMAPS_PACKAGE_NAME);
    }

    /**
     * 内部辅助：检查包名安装状态（公开方法的包装）.
     *
     * @param context     Context
     * @param packageName 包名
     * @return true 表示已安装
     */
    private static boolean hasPackage(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    /**
     * 检查腾讯地图是否已安装.
     *
     * @param context Context
     * @return true 表示已安装腾讯地图，false 表示未安装
     */
    public static boolean isTencentMapInstalled(Context context) {
    	return hasPackage(context, TENCENTMAP_PACKAGE_NAME);
    }

    /**
     * 调用百度地图进行导航.
     *
     * <p>URI 格式：
     * <pre>
     * baidumap://map/direction?mode=driving
     * &origin=latlng:{originLat},{originLng}|name:{originName}
     * &destination=latlng:{destLat},{destLng}|name:{destName}
     * </pre>
     *
     * <p>坐标转换流：WGS-84 → GCJ-02 → bd09，URI 中的 origin/destination 使用 bd09 坐标。
     *
     * <p>若起点纬度为 0，则省略 origin 参数。
     *
     * @param context Context
     * @param slat 起点 WGS-84 纬度（若为 0 则忽略 slon/sname）
     * @param slon 起点 WGS-84 经度
     * @param sname 起点名称
     * @param dlat 终点 WGS-84 纬度
     * @param dlon 终点 WGS-84 经度
     * @param dname 终点名称
     */
    public static void openBaiduNavigation(Context context,
            double slat, double slon, String sname,
            double dlat, double dlon, String dname) {
        // 起点转换为 GCJ-02
        if (slat != 0) {
            // A latitude of 0 marks "no origin": it skips this conversion and the origin parameter
            // below, including a real origin on the equator. The origin stays GCJ-02 here.
            double s_latlng[] = CoordinateConverter.gcjOffset(slat, slon);
            slat = s_latlng[0];
            slon = s_latlng[1];
        }

    	StringBuilder bufferedString = new StringBuilder();
    	double bd_dlat, bd_dlon;

    	// 获取目的地值，并转换为 GCJ-02
		double modified_latlng[] = CoordinateConverter.gcjOffset(dlat, dlon);
        double modified_dlat = modified_latlng[0];
        double modified_dlon = modified_latlng[1];

        // 转换为 bd09
        double bd09[] = gcjToBd09(modified_dlat, modified_dlon);
        bd_dlat = bd09[0];
        bd_dlon = bd09[1];

        // 构建 URI（驾车模式）
        bufferedString.append("baidumap://map/direction?mode=driving&");

        // 起点地址
        if (slat != 0) {
	        // 百度坐标起点地址的结构： origin=latlng:lat,lon|name:name
            double s_bd09[] = gcjToBd09(slat, slon);
        	// The GCJ origin becomes bd09 only at this point, because Baidu expects bd09 for both
        	// ends.
        	bufferedString.append("origin=latlng:").append(s_bd09[0]).append(",")
        		.append(s_bd09[1]).append("|name:")
        		.append(queryName(sname));
        }

        // 目的地地址
        bufferedString.append("&destination=latlng:").append(bd_dlat).append(",")
        	.append(bd_dlon).append("|name:").append(queryName(dname));

        // setPackage limits the VIEW intent to the Baidu app. If that app is absent, startActivity
        // throws ActivityNotFoundException, so callers check isBaiduMapInstalled first.
        Intent it = new Intent("android.intent.action.VIEW");
        it.setPackage(BAIDUMAP_PACKAGE_NAME);
        it.setData(Uri.parse(bufferedString.toString()));
        context.startActivity(it);
    }

    /**
     * 调用高德地图进行导航.
     *
     * <p>URI 格式：
     * <pre>
     * amapuri://route/plan?sourceApplication=demoapp
     * &sname={name}&slat={lat}&slon={lng}
     * &dlat={lat}&dlon={lng}&dname={name}
     * &dev=0&t=0
     * </pre>
     *
     * <p>起点和终点坐标先从 WGS-84 转换为 GCJ-02 再写入 URI。
     * 若起点纬度为 0，则只提供 dlat/dlon/dname。
     *
     * @param context Context
     * @param slat 起点 WGS-84 纬度
     * @param slon 起点 WGS-84 经度
     * @param sname 起点名称
     * @param dlat 终点 WGS-84 纬度
     * @param dlon 终点 WGS-84 经度
     * @param dname 终点名称
     */
    public static void openAmapNavigation(Context context,
            double slat, double slon, String sname,
            double dlat, double dlon, String dname) {
        // 起点转换为 GCJ-02
        if (slat != 0) {
            // This follows the same zero-latitude rule as openBaiduNavigation. Amap takes GCJ-02
            // directly, so no further conversion follows.
            double s_latlng[] = CoordinateConverter.gcjOffset(slat, slon);
            slat = s_latlng[0];
            slon = s_latlng[1];
        }

    	StringBuilder bufferedString = new StringBuilder();

    	// 获取目的地值，并转换为高德坐标系
		double modified_latlng[] = CoordinateConverter.gcjOffset(dlat, dlon);
        double modified_dlat = modified_latlng[0];
        double modified_dlon = modified_latlng[1];

        // 构建 URI
        bufferedString.append("amapuri://route/plan?sourceApplication=demoapp");
        // The converted latitude cannot become 0. Points inside the box start at 0.8293°N, and
        // points outside come back unchanged.
        if (slat != 0) {
        	bufferedString.append("&sname=").append(queryName(sname))
        		.append("&slat=").append(slat)
        		.append("&slon=").append(slon);
        }
        bufferedString.append("&dlat=").append(modified_dlat)
    		.append("&dlon=").append(modified_dlon)
    		.append("&dname=").append(queryName(dname))
    		.append("&dev=0")
    		.append("&t=0");
        // This throws ActivityNotFoundException when Amap is not installed; isAmapInstalled is the
        // matching check.
        Intent it = new Intent("android.intent.action.VIEW");
        it.setPackage(GAODEMAP_PACKAGE_NAME);
        it.setData(Uri.parse(bufferedString.toString()));
        context.startActivity(it);
    }

    /**
     * 调用 Google Maps 进行导航.
     *
     * <p>URI 格式：
     * <pre>
     * google.navigation:q={lat},{lng}&mode=d
     * </pre>
     *
     * <p>注意：本方法不对坐标做任何转换。
     *
     * @param context Context
     * @param dlat 终点纬度
     * @param dLng 终点经度
     */
    public static void openGoogleNavigation(Context context, double dlat,
	    double dLng) {
	// The coordinates pass through unchanged, so the caller decides which datum Google Maps
	// receives.
	StringBuilder bufferedString = new StringBuilder();
	bufferedString.append("google.navigation:q=")
	.append(dlat).append(",").append(dLng).append("&mode=d");
	Intent it = new Intent("android.intent.action.VIEW",
		Uri.parse(bufferedString.toString()));
	// This throws ActivityNotFoundException when Google Maps is absent; isGoogleMapsInstalled is
	// the matching check. The choice dialog offers no Google button.
	it.setPackage(GOOGLEMAPS_PACKAGE_NAME);
	context.startActivity(it);
    }

    /**
     * 调用腾讯地图进行导航.
     *
     * <p>URI 格式：
     * <pre>
     * qqmap://map/routeplan?type=drive&amp;policy=0&amp;referer=demoteam
     * &amp;from={name}&amp;fromcoord={lat},{lng}
     * &amp;to={name}&amp;tocoord={lat},{lng}
     * </pre>
     *
     * <p>起点和终点坐标先从 WGS-84 转换为 GCJ-02 再写入 URI。
     * 若起点纬度为 0，则省略 from/fromcoord 参数。
     *
     * @param context Context
     * @param slat 起点 WGS-84 纬度
     * @param slon 起点 WGS-84 经度
     * @param sname 起点名称
     * @param dlat 终点 WGS-84 纬度
     * @param dlon 终点 WGS-84 经度
     * @param dname 终点名称
     */
    public static void openTencentNavigation(Context context,
    		double slat, double slon, String sname,
    		double dlat, double dlon, String dname) {
        // 起点转换为 GCJ-02
        if (slat != 0) {
            // This follows the same zero-latitude rule. Tencent takes GCJ-02 coordinates.
            double s_latlng[] = CoordinateConverter.gcjOffset(slat, slon);
            slat = s_latlng[0];
            slon = s_latlng[1];
        }

    	StringBuilder bufferedString = new StringBuilder();
    	// The destination is always passed through gcjOffset. Outside the box it comes back
    	// unchanged.
    	double above[] = CoordinateConverter.gcjOffset(dlat, dlon);

    	//腾讯地图导航 URL
    	bufferedString.append("qqmap://map/routeplan?type=drive&policy=0&referer=demoteam");
    	if (slat != 0) {
    		bufferedString.append("&from=").append(queryName(sname))
    			.append("&fromcoord=").append(slat).append(",").append(slon);
    	}
    	bufferedString.append("&to=").append(queryName(dname))
			.append("&tocoord=").append(above[0]).append(",").append(above[1]);

        // This throws ActivityNotFoundException when the Tencent app is absent;
        // isTencentMapInstalled is the matching check.
        Intent it = new Intent("android.intent.action.VIEW");
        it.setPackage(TENCENTMAP_PACKAGE_NAME);
        it.setData(Uri.parse(bufferedString.toString()));
        context.startActivity(it);
    }

    /**
     * 导航地图选择弹窗，提供腾讯/百度/高德/取消四个选项.
     *
     * <p>根据 {@link MapNavigation#isTencentMapInstalled}、{@link MapNavigation#isBaiduMapInstalled}、
     * {@link MapNavigation#isAmapInstalled} 判断哪些 App 已安装，隐藏未安装的按钮。
     *
     * <h3>使用流程</h3>
     * <ol>
     * <li>构建对话框：<code>navigationDialog = new NavigationChoiceDialog(activity, listener)</code></li>
     * <li>用户点击某个按钮时，onClick 回调传入被点击的 View</li>
     * <li>调用方根据 view.getId() 判断用户选择，调用对应的 open*Navigation 方法</li>
     * </ol>
     *
     * <p>soft input 模式设置为 adjust resize。
     */
    public static class NavigationChoiceDialog extends BottomSheetPopup {
    	private final Activity activity;
    	private Button gaodeButton;
    	private Button baiduButton;
    	private Button tencentButton;
    	private Button cancelButton;

    	public NavigationChoiceDialog(Activity activity, View.OnClickListener listener) {
    		super(activity, listener, R.layout.chatting_location_goto_3rdnavi_choice_dialog, R.id.chatting_location_goto_3rdnavi_choice_dialog_pop_layout);
    		this.activity = activity;
    		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	}

		@Override
		protected void bindViews(View view) {
			tencentButton = (Button) view.findViewById(R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent);
            baiduButton = (Button) view.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu);
			gaodeButton = (Button) view.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode);
			
			cancelButton = (Button) view.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_cancel);
			cancelButton.setOnClickListener(getListener());
			
			// The three map buttons share one listener, which must tell them apart by view id.
			tencentButton.setOnClickListener(confirmListener);
            baiduButton.setOnClickListener(confirmListener);
			gaodeButton.setOnClickListener(confirmListener);
			
			// GONE removes hidden buttons from the layout. With no map app installed, only cancel
			// remains. The base class binds the views from its constructor, before this class sets
			// activity, so the base's context is used.
			if(!isTencentMapInstalled(context)){
				tencentButton.setVisibility(View.GONE);
			}
            if(!isBaiduMapInstalled(context)){
                baiduButton.setVisibility(View.GONE);
            }
			if(!isAmapInstalled(context)){
				gaodeButton.setVisibility(View.GONE);
			}		
		}   	
    }
}
