/*
 * Shows the signed-in user's logged-in devices and lets the user sign out one or all of the other
 * devices. onCreate hides the scroll view and starts DeviceListLoader, whose callback parses the
 * server JSON into one current device and a list of other devices, then calls initView and
 * bindCurrentDevice to reveal and fill the screen. Tapping a row or the terminate-all button opens
 * a bottom-sheet popup; its OK opens a confirm dialog, whose OK runs KickSingleDeviceListener or
 * KickAllDevicesListener. Those listeners edit deviceList, deviceAdapter and terminateAllButton
 * directly and start KickDeviceTask with the device names.
 */
package com.selsatec.chat.walletNew;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.util.LtrTextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMainActivity extends DeviceMainBaseActivity {

    private TextView nameView;
    private TextView systemInfoView;
    private TextView ipView;
    private TextView thisDeviceSubtitle;
    private TextView activeDeviceSubtitle;
    private RecyclerView otherDevicesList;
    TextView terminateAllButton;
    private ScrollView rootScroll;
    private DeviceInfo currentDevice;
    /**
     * Holds only the other devices that can still be kicked; replaced on each parse and read and
     * edited by the kick listeners in this package.
     */
    List deviceList;
    DeviceAdapter deviceAdapter;
    /**
     * Kept so each show call can dismiss the previous sheet first, and so the confirm handlers can
     * dismiss it.
     */
    private KickAllDevicePopup kickAllPopup = null;
    private KickSinglePopup kickSinglePopup = null;

    // 格式化登录时间为相对时间
    private String formatLoginTime(long loginTime) {
        if (loginTime <= 0) return "未知时间";
        long diff = System.currentTimeMillis() - loginTime;
        long minutes = diff / (1000 * 60);
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        long hours = minutes / 60;
        if (hours < 24) return hours + "小时前";
        long days = hours / 24;
        return days + "天前";
    }
    // =====================================================
    // 定义接口
    // =====================================================
    public interface DeviceActionListener {
        /**
         * Hands the tapped row's device and adapter position back to the activity.
         */
        void onDeviceClick(DeviceInfo device, int position);
    }
    // =====================================================
    // 设备信息 Model
    // =====================================================
    public class DeviceInfo{
        /**
         * Inner class, so instances belong to the activity; isCurrent marks the device shown in
         * the header rather than in the list.
         */
        private String deviceName;
        private String systemInfo;
        private String ipAddress;
        private boolean isCurrent;
        private String deviceId;
        private String loginTimeText;

        public String getDeviceName() {
            return deviceName;
        }


        public String getIpAddress() {
            return ipAddress;
        }
        public String getSystemInfo() {
            return systemInfo;
        }

        public DeviceInfo(String deviceId, String deviceName, String systemInfo, String ipAddress, boolean isCurrent, String loginTimeText) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.systemInfo = systemInfo;
            this.ipAddress = ipAddress;
            this.isCurrent = isCurrent;
            this.loginTimeText = loginTimeText;
        }
    }
    // =====================================================
    // RecyclerView Adapter
    // =====================================================
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        /**
         * The adapter keeps the list it was given, not a copy, so removals made through the
         * activity's deviceList show after notifyDataSetChanged.
         */
        private List<DeviceInfo> devices;
        private DeviceActionListener listener;

        public DeviceAdapter(List<DeviceInfo> devices) {
            this.devices = devices;
        }

        // 设置监听器
        public void setItemClickListener(DeviceActionListener listener) {
            this.listener = listener;
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            DeviceInfo device = devices.get(position);
            holder.bind(device);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        // ===================== ViewHolder =====================
        public class DeviceViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView systemInfoView;
            TextView ipView;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_device_name);
                systemInfoView = itemView.findViewById(R.id.tv_system_info);
                ipView = itemView.findViewById(R.id.tv_ip_address);

                // Set once per holder; the position is looked up at click time because a recycled
                // holder moves between rows.
                itemView.setOnClickListener(v -> onItemClick(v));
            }

            public void bind(DeviceInfo device) {
                nameView.setText(device.getDeviceName());
                systemInfoView.setText(device.getSystemInfo());
                ipView.setText(device.getIpAddress());
                LtrTextUtils.forceLtrTextViewIfArabic(systemInfoView, DeviceMainActivity.this);
                LtrTextUtils.forceLtrTextViewIfArabic(ipView, DeviceMainActivity.this);
            }

            private void onItemClick(View v) {
                // NO_POSITION occurs while a row is being removed or not yet laid out, so such
                // clicks are dropped, as are clicks before a listener is set.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onDeviceClick(devices.get(pos), pos);
                }
            }
        }
    }

    /**
     * Position is unused; every row opens the single-kick sheet for its own device.
     */
    private void onDeviceClick(DeviceInfo device, int position) {
        showKickSinglePopup(device);
    }

    private void onTerminateAllClick(View v) {
        onTerminateAllRequest();
    }

    /**
     * Dismisses the sheet for any click routed here; only the OK id goes on to the confirm dialog,
     * so nothing is sent until both confirmations.
     */
    private void onKickAllConfirm(View view){
        kickAllPopup.dismiss();

        if (view.getId() == R.id.kick_all_device_dialog_btn_ok) {
            // 弹窗提示确认
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(getString(R.string.general_are_u_sure))
                    .setMessage(getString(R.string.devices_terminate_all_tips))
                    .setPositiveButton(getString(R.string.general_ok), new KickAllDevicesListener(this))
                    .setNegativeButton(getString(R.string.general_cancel), null)
                    .show();
        }
    }

    /**
     * deviceInfo was captured when the sheet was shown, so the confirm dialog acts on the row that
     * was tapped.
     */
    private void onKickSingleConfirm(DeviceInfo deviceInfo, View view){
        kickSinglePopup.dismiss();

        if (view.getId() == R.id.kick_single_device_dialog_btn_ok) {
            // 弹窗提示
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(getString(R.string.general_are_u_sure))
                    .setMessage(getString(R.string.devices_terminate_single_tips))
                    .setPositiveButton(getString(R.string.general_ok), new KickSingleDeviceListener(this, deviceInfo))
                    .setNegativeButton(getString(R.string.general_cancel), null)
                    .show();
        }
    }
    /**
     * Bottom sheet whose cancel button uses the base popup's own cancel listener and whose OK
     * button gets the base class's itemsOnClick field.
     */
    private class KickAllDevicePopup extends BottomSheetPopup {
        private Button okButton;
        private Button cancelButton;
        // 构造方法
        public KickAllDevicePopup(Activity ctx, View.OnClickListener itemsListener) {
            super(ctx, itemsListener, R.layout.kick_all_device_popmenu_dialog, R.id.kick_all_device_dialog_pop_layout);
        }
        @Override
        protected void initContentView(View parentView) {
            okButton = (Button) parentView.findViewById(R.id.kick_all_device_dialog_btn_ok);
            cancelButton = (Button) parentView.findViewById(R.id.kick_all_device_dialog_btn_cancel);
            cancelButton.setOnClickListener(getCancelListener());
            okButton.setOnClickListener(itemsOnClick);
        }
    }
    /**
     * Same wiring as KickAllDevicePopup, with the single-device layout and ids.
     */
    private class KickSinglePopup extends BottomSheetPopup {
        private Button okButton;
        private Button cancelButton;
        // 构造方法
        public KickSinglePopup(Activity ctx, View.OnClickListener itemsListener) {
            super(ctx, itemsListener, R.layout.kick_single_device_popmenu_dialog, R.id.kick_single_device_dialog_pop_layout);
        }
        @Override
        protected void initContentView(View parentView) {
            okButton = (Button) parentView.findViewById(R.id.kick_single_device_dialog_btn_ok);
            cancelButton = (Button) parentView.findViewById(R.id.kick_single_device_dialog_btn_cancel);
            cancelButton.setOnClickListener(getCancelListener());
            okButton.setOnClickListener(itemsOnClick);
        }
    }
    /**
     * Dismissing any open sheet before building a new one keeps repeated taps from stacking
     * sheets; the terminate-all button is the anchor view, and gravity places the sheet at the
     * bottom centre.
     */
    public void showKickAllPopup() {
        if(kickAllPopup != null){
            kickAllPopup.dismiss();
        }
        View.OnClickListener itemsOnClick = v -> onKickAllConfirm(v);
        kickAllPopup = new KickAllDevicePopup(this, itemsOnClick);
        View view = findViewById(R.id.btn_terminate_all);
        kickAllPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    /**
     * Anchored on the same terminate-all button; a fresh listener captures this deviceInfo each
     * time.
     */
    public void showKickSinglePopup(DeviceInfo deviceInfo) {
        if(kickSinglePopup != null){
            kickSinglePopup.dismiss();
        }
        View.OnClickListener itemsOnClick = v -> onKickSingleConfirm(deviceInfo, v);
        kickSinglePopup = new KickSinglePopup(this, itemsOnClick);
        View view = findViewById(R.id.btn_terminate_all);
        kickSinglePopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    /**
     * Null when no name matched the suffix and no kickable device was left for the fallback, so
     * the header keeps its layout text.
     */
    private void bindCurrentDevice(DeviceInfo device) {
        if (device == null) return;

        nameView.setText(device.getDeviceName());
        systemInfoView.setText(device.getSystemInfo());
        ipView.setText(device.getIpAddress());
    }
    private void onTerminateAllRequest() {
        showKickAllPopup();
    }
    /**
     * Runs only after a successful parse, so these view fields stay null until then; it reveals
     * the view hidden in onCreate and builds a new adapter over the newly parsed deviceList.
     */
    private void initView() {
        rootScroll.setVisibility(View.VISIBLE);
        nameView = findViewById(R.id.tv_current_device_name);
        systemInfoView = findViewById(R.id.tv_current_system_info);
        ipView = findViewById(R.id.tv_current_ip_address);
        thisDeviceSubtitle = findViewById(R.id.tv_subtitle_this_device);
        activeDeviceSubtitle = findViewById(R.id.tv_subtitle_active_device);
        otherDevicesList = findViewById(R.id.rv_other_devices);
        terminateAllButton = findViewById(R.id.btn_terminate_all);

        LtrTextUtils.forceLtrTextViewIfArabic(thisDeviceSubtitle, this);
        LtrTextUtils.forceLtrTextViewIfArabic(activeDeviceSubtitle, this);

        deviceAdapter = new DeviceAdapter(deviceList);
        deviceAdapter.setItemClickListener((device, pos) -> onDeviceClick(device, pos));
        otherDevicesList.setLayoutManager(new LinearLayoutManager(this));
        otherDevicesList.setAdapter(deviceAdapter);

        // 如果没有可踢设备，隐藏下线按钮
        if( deviceList == null || deviceList.isEmpty() ){
            terminateAllButton.setVisibility(View.GONE);
        }
        else{
            terminateAllButton.setVisibility(View.VISIBLE);
            terminateAllButton.setOnClickListener(v -> onTerminateAllClick(v));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleBarId = R.id.device_title_bar;
        setContentView(R.layout.activity_device_management);
        // 设置标题
        setTitle(R.string.devices_item);

        rootScroll = findViewById(R.id.device_fragment);
        // Stays hidden until initView runs; an empty response or a JSONException leaves it hidden.
        rootScroll.setVisibility(View.GONE);
        DeviceListLoader loader = new DeviceListLoader();
        loader.start();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    protected class DeviceListLoader extends AsyncHttpTask {
        private UserEntity user;

        public DeviceListLoader() {
            // 加载数据提示
            super(DeviceMainActivity.this, DeviceMainActivity.this.getResourceString(R.string.main_more_version_check_loading));
            // The user is read when the task is built, and fetchData sends its uid.
            user = DeviceMainActivity.this.getSessionManager().getLocalUserInfo();
        }
        @Override
        protected void onDataFetched(Object result) {
            // An empty or null response returns before any state is reset.
            if(result == null || result.toString().isEmpty()){
                return;
            }
            // Reset before parsing; initView later builds a new adapter over this new list.
            currentDevice = null;
            deviceList = new ArrayList<>();

            SharedPreferences prefs;
            String randomSuffix = "";
            prefs = getSharedPreferences("login_info", Context.MODE_PRIVATE);
            // Suffix saved at login; when absent it is empty, and an empty string never equals the
            // six-character lastSix, so no device matches.
            randomSuffix = prefs.getString("bi_random_suffix", "");

            try {
                JSONObject jsonObject = new JSONObject(result.toString());
                // A missing key here or inside the loop throws JSONException, which abandons the
                // whole list and skips initView.
                String devices = jsonObject.getString("devices");

                // 解析 devices 数组
                JSONArray deviceArray = new JSONArray(devices);
                for (int i = 0; i < deviceArray.length(); i++) {
                    JSONObject device = deviceArray.getJSONObject(i);

                    // 提取每个字段（数字类型要用对应的方法！）
                    String deviceName = device.getString("deviceName");
                    long loginTime = device.getLong("loginTime");
                    String osType = device.getString("os_type");
                    String loginIp = device.getString("loginIp");
                    String clientVersion = device.getString("client_version_name");
                    String beKickout = device.getString("beKickout");
                    String systemInfo = osType + " " + clientVersion;

                    // 格式化登录时间为相对时间
                    String loginTimeFormatted = formatLoginTime(loginTime);

                    boolean isCurrent = false;
                    // A name ending in abc123 counts as current when the stored suffix is abc123;
                    // names shorter than six characters never match.
                    if (deviceName.length() >= 6){
                        String lastSix = deviceName.substring(deviceName.length() - 6);
                        isCurrent = lastSix.equals(randomSuffix);
                    }
                    // deviceName is passed as both id and display name.
                    DeviceInfo deviceInfo = new DeviceInfo(deviceName,deviceName,systemInfo,loginIp,isCurrent, loginTimeFormatted);

                    // If several names match, the last one wins; other devices enter the list only
                    // when beKickout is the string 0.
                    if (isCurrent){
                        currentDevice = deviceInfo;
                    }else{
                        if (beKickout.equals("0")){
                            deviceList.add(deviceInfo);
                        }
                    }
                }
                // 兜底：如果不存在当前设备，将列表中的第一个设备(取第一个设备为当前终端设备)设为当前设备（deviceList中其他滤除第一个设备）
                if (currentDevice == null && !deviceList.isEmpty()) {
                    // The fallback only takes a device that passed the beKickout filter, and
                    // removing it keeps it out of what kick-all sends.
                    currentDevice = (DeviceInfo) deviceList.get(0);
                    currentDevice.isCurrent = true;
                    deviceList.remove(0);
                }

                // Must run before bindCurrentDevice, because it assigns the header TextViews that
                // binding writes to.
                initView();
                bindCurrentDevice(currentDevice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        protected DataFromServer fetchData(Object... strings) {
            return HttpRestHelper.queryUserDevices(user.getUser_uid());
        }
    }
    protected class KickDeviceTask extends AsyncHttpTask
    {
        private String deviceNames;
        /**
         * The session user is read when the task is constructed.
         */
        private UserEntity user = DeviceMainActivity.this.getSessionManager().getLocalUserInfo();

        // 构造函数
        public KickDeviceTask()
        {
            super(DeviceMainActivity.this, false);
        }
        @Override
        protected void onDataFetched(Object result)
        {
            // The toast does not inspect result; the listener had already updated the local list
            // before the request started.
            Toast.makeText(DeviceMainActivity.this, getString(R.string.general_successfully), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected DataFromServer fetchData(Object... strings) {
            // Either a comma-separated name list from KickAllDevicesListener or one name from
            // KickSingleDeviceListener.
            deviceNames = (String) strings[0];
            return HttpRestHelper.kickDevices(user.getUser_uid(), deviceNames);
        }
    }
}
