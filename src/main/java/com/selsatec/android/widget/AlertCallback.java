package com.selsatec.android.widget;

/**
 * 提示框的事件回调（LoginActivity.showExitConfirm 的参数类型）。
 */
public interface AlertCallback {
}
