/*
 * Confirm-dialog handler for signing out every other device: it joins all names in the activity's
 * deviceList, sends them in one KickDeviceTask, then empties the list, refreshes the adapter and
 * hides the terminate-all button.
 */
package com.selsatec.chat.walletNew;

import android.content.DialogInterface;
import android.view.View;

class KickAllDevicesListener implements DialogInterface.OnClickListener {
    private final DeviceMainActivity activity;

    KickAllDevicesListener(DeviceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 真正执行操作
        StringBuilder sb = new StringBuilder();
        // Commas go only between names: A, B, C become A,B,C, and an empty list gives an empty
        // string.
        for (int i = 0; i < activity.deviceList.size(); i++) {
            sb.append(((DeviceMainActivity.DeviceInfo) activity.deviceList.get(i)).getDeviceName());
            if (i != activity.deviceList.size() -1) sb.append(",");
        }
        String termianteAllDeviceNames =  sb.toString();

        Object[] args = {termianteAllDeviceNames };  // 创建对象数组
        activity.new KickDeviceTask().start(args);

        // Cleared as soon as the task starts, without waiting for the server reply.
        activity.deviceList.clear();
        activity.deviceAdapter.notifyDataSetChanged();

        // 隐藏下线按钮
        if (activity.terminateAllButton != null) {
            activity.terminateAllButton.setVisibility(View.GONE);
        }
    }
}
