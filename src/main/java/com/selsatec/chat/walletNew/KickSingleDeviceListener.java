/*
 * Confirm-dialog handler for signing out one device: it removes that device from the activity's
 * list, refreshes the adapter, sends its name in a KickDeviceTask, and hides the terminate-all
 * button once no other device is left.
 */
package com.selsatec.chat.walletNew;

import android.content.DialogInterface;
import android.view.View;

class KickSingleDeviceListener implements DialogInterface.OnClickListener {
    private final DeviceMainActivity activity;
    private final DeviceMainActivity.DeviceInfo deviceInfo;

    KickSingleDeviceListener(DeviceMainActivity activity, DeviceMainActivity.DeviceInfo deviceInfo) {
        this.activity = activity;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 从本地列表移除设备
        activity.deviceList.remove(deviceInfo);
        activity.deviceAdapter.notifyDataSetChanged(); // 更新列表

        Object[] args = {deviceInfo.getDeviceName()};

        activity.new KickDeviceTask().start(args);

        // 如果没有可踢设备，隐藏下线按钮
        if( activity.deviceList == null || activity.deviceList.isEmpty() ){
            if (activity.terminateAllButton != null) {
                activity.terminateAllButton.setVisibility(View.GONE);
            }
        }
    }
}
