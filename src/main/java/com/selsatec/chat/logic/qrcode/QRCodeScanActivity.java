/*
 * Runs a QR scanning screen on top of the zxing CaptureActivity and turns decoded text into app
 * actions. A static entry point asks for camera permission and launches the scan intent with
 * request code 1018, while a menu lets the user pick a gallery image (request 1019) that is
 * decoded in the background and handed back to the caller under the library's SCAN_RESULT key. The
 * static handleScanResult dispatches text in a fixed order: PC-login links, three custom
 * Pigeon_chat paths, wallet addresses resolved to a user by a server lookup, and finally an
 * invalid-code toast.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ActivityIntents;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.king.zxing.CaptureActivity;

import app.chat.friend.FriendInfoQueryTask;
import app.common.ActivityStack;
import app.common.PhotoPicker;
import app.decode.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import app.qrcode.AddressParser;
import app.qrcode.QrCodeUtils;
import app.qrcode.StatusBarUtils;

import java.io.IOException;
import java.util.Observable;

import com.king.zxing.analyze.MultiFormatAnalyzer;
import app.permission.PermissionRequester;
import com.king.zxing.util.CodeUtils;
import app.util.StringUtils;

public class QRCodeScanActivity extends CaptureActivity {
	private static final String TAG = "QRCodeScanActivity";

	/** 右上角按钮 */
	private ImageView rightImageView = null;

	/**
	 * Replaced by a new dialog on every showPopMenu call; onPopMenuItemClick dismisses whichever
	 * one is current.
	 */
	private PopMenuDialog popMenu = null;

	/**
	 * 通过摄像头扫一扫。
	 *
	 * @param activity the activity
	 */
	public static void scanWithCamera(final Activity activity) {
		// Camera capture begins only inside the grant callback, which ignores the observable and
		// value it receives.
		PermissionRequester.requestCamera(activity,
				(observable, obj) -> startCameraCapture(activity, observable, obj), null);

	}

	private static boolean isPcLoginUrl(String raw) {
		if (StringUtils.isEmpty(raw, true)) {
			return false;
		}
		String s = raw.trim().toLowerCase();
		return s.startsWith("pigeon://pc-login?scene=") || s.startsWith("pigeon://pc_login?scene=");
	}

	/**
	 * Request code 1018 lets the launching activity recognise the scan in its own
	 * onActivityResult. A failure to start is logged and shown as an alert; if the alert itself
	 * fails that is only logged, so no exception reaches the caller.
	 */
	private static void startCameraCapture(final Activity activity, Observable observable, Object obj) {
		try {
			ActivityCompat.startActivityForResult(activity, ActivityIntents.createCameraScanIntent(activity), 1018, null);
		} catch (Exception e) {
			Log.w(TAG, e);
			try {
				WidgetUtils.showAlertDialog(activity, activity.getString(R.string.general_error), activity.getString(R.string.qrcode_scan_activity_not_surpport_camera));
			} catch (Exception e1) {
				Log.w(TAG, e1);
			}
		}
	}

	/**
	 * 右上角更多按钮事件处理
	 *
	 * @param v 点击的组件
	 */
	private void onMoreClick(View v) {
		showPopMenu();
	}

	/**
	 * popmenu点击事件。
	 *
	 * @param v 监听的view
	 */
	private void onPopMenuItemClick(View v) {
		// Dismissed before the id check, so the menu closes for every item, including ones not
		// handled here.
		this.popMenu.dismiss();
		int id = v.getId();
		if (id == R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto) {
			onFromPhoto(null);
		}

	}

	/**
	 * 开始识别。
	 *
	 * @param bitmap the bitmap
	 */
	private void scanBitmap(final Bitmap bitmap) {
		// A null bitmap is only logged; no dialog is shown.
		if (bitmap == null) {
			Log.w(TAG, "无效的参数：bitmap=null!");
			return;
		}

		// 在后台任务中识别图片中的二维码
		new AsyncHttpTask(this, getString(R.string.qrcode_scan_activity_scaning)) {
			@Override
			protected String runInBackground(Object[] params) {
				// 解二维码
				return CodeUtils.parseQRCode(bitmap);
			}

			@Override
			protected void onSuccess(Object rvo) {
				// A null result means no QR code was decoded and is reported as a recognition
				// failure.
				String result = (String) rvo;
				if (result == null) {
					Log.w(TAG, "二维码识别失败，识别从相册中选择的图片后result=null!");
					WidgetUtils.showAlertDialog(QRCodeScanActivity.this, getString(R.string.general_error), getString(R.string.qrcode_scan_activity_distinguish_fail));
					return;
				}

				// The decoded text goes back to whatever started this screen as RESULT_OK under
				// the library's CameraScan.SCAN_RESULT key, and this screen closes; nothing is
				// dispatched here.
				Intent intent = new Intent();
				intent.putExtra(com.king.zxing.CameraScan.SCAN_RESULT, result);
				setResult(RESULT_OK, intent);
				finish();
			}
		}.execute();
	}

	/**
	 * 开始解码后的处理（收到扫描到的二维码信息后）。
	 *
	 * @param result 扫描到的二维码内容
	 */
	public static void handleScanResult(Activity activity, String result) {
		// Static so any activity holding a scan result can run it. Text that StringUtils.isEmpty
		// treats as empty, and any exception thrown while dispatching, both end in the
		// invalid-code toast.
		if (StringUtils.isEmpty(result, true)) {
			WidgetUtils.showToast(activity
					, activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
			return;
		}

		try {
			// 优先识别 pc 扫码二维码，避免落入“自定义二维码”分支。
			if (isPcLoginUrl(result)) {
				// Passes the full scanned text, not a parsed code, to the PC-login screen; the
				// pc_login case below does the same.
				activity.startActivity(ActivityIntents.createPcLoginIntent(activity, result));
				return;
			}

			// 解析自定义二维码
			QrCodeUtils.ParsedQrCode parsedQrCode = QrCodeUtils.parseQrCode(result);
			String path = parsedQrCode.getPath();
			String code = parsedQrCode.getCode();
			// Both path and code must be non-empty to reach the switch; otherwise, like an unknown
			// path, control falls to the wallet-address check.
			if (!StringUtils.isEmpty(path, true) && !StringUtils.isEmpty(code, true)) {

				// 不同指令分别处理：
				switch (path) {
					case "Pigeon_chat://add_user/":
						FriendInfoQueryTask.openUserProfile(activity, code, null);
						return;
					case "Pigeon_chat://join_group/":
						// 进入群聊
						activity.startActivity(ActivityIntents.createGroupChatIntent(activity, code, 0));
						return;
					case "Pigeon_chat://pc_login/":
						activity.startActivity(ActivityIntents.createPcLoginIntent(activity, result));
						return;
					default:
						// 其它自定义路径，走钱包地址兜底
						break;
				}
			}

			// A null from AddressParser means the text is not a recognised address and leads to
			// the toast; a match starts a server lookup of the address and chain.
			AddressParser.ParsedAddress parsedAddress = AddressParser.parse(result);
			if (parsedAddress != null) {
				queryUserByWallet(activity, parsedAddress);
				return;
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		// 可能为非法的二维码，提示用户重新扫描
		WidgetUtils.showToast(activity
				, activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
	}

	/**
	 * Resolves a wallet address to a user on the server, then opens that user's profile, passing
	 * the fetched UserEntity along.
	 */
	private static void queryUserByWallet(Activity activity, final AddressParser.ParsedAddress address) {
		new AsyncHttpTask(activity, activity.getString(R.string.general_loading)) {
			@Override
			protected DataFromServer runInBackground(Object... params) {
				try {
					return HttpRestHelper.queryUidByWalletAddress(address.getAddress(), address.getChain());
				} catch (Exception e) {
					// The exception is packed into an unsuccessful DataFromServer as its return
					// value instead of escaping the background method.
					Log.w(TAG, "queryUidByWalletAddress failed", e);
					DataFromServer dfs = new DataFromServer();
					dfs.setSuccess(false);
					dfs.setReturnValue(e);
					return dfs;
				}
			}

			@Override
			protected void onFailure(Object rvo) {
				// Every failure reported by the task is shown as a network warning.
				WidgetUtils.showToast(activity
						, activity.getString(R.string.network_error_tips), WidgetUtils.ToastType.WARN);
			}

			@Override
			protected void onSuccess(Object rvo) {
				// The return value is stringified and parsed as JSON; a null value gives
				// parseUserEntity a null string.
				String json = rvo == null ? null : String.valueOf(rvo);
				UserEntity user = HttpRestHelper.parseUserEntity(json);
				// A missing user or blank uid counts as an invalid code, not a network error.
				if (user == null || StringUtils.isEmpty(user.getUser_uid(), true)) {
					WidgetUtils.showToast(activity
							, activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
					return;
				}
				// The uid is trimmed first, e.g. " 42 " becomes "42".
				FriendInfoQueryTask.openUserProfile(activity, user.getUser_uid().trim(), user);
			}
		}.execute();
	}


	/**
	 * 显示右上角更多按钮的弹出窗口。
	 */
	public void showPopMenu() {
		// A fresh dialog per call, anchored to the main layout at bottom centre with no offset.
		this.popMenu = new PopMenuDialog(this, v -> onPopMenuItemClick(v));
		// 显示窗口
		this.popMenu.showAtLocation((View) this.findViewById(R.id.qrcode_scan_activity_MainLL), Gravity.BOTTOM | Gravity.CENTER, 0, 0);
	}

	/**
	 * 扫码界面布局。
	 */
	@Override
	public int getLayoutId() {
		return R.layout.qrcode_scan_activity;
	}

	/**
	 * 初始化扫码配置。
	 */
	@Override
	public void initCameraScan() {
		// Library defaults from super are applied first and then overridden: QR-only hints,
		// whole-frame scanning, a 0.8 area ratio with zero offsets, beep and vibrate on each hit,
		// and auto zoom.
		super.initCameraScan();
		DecodeConfig decodeConfig = new DecodeConfig();
		decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS).setFullAreaScan(true).setAreaRectRatio(0.8f).setAreaRectVerticalOffset(0).setAreaRectHorizontalOffset(0);
		getCameraScan().setPlayBeep(true).setVibrate(true).setNeedAutoZoom(true).setAnalyzer(new MultiFormatAnalyzer(decodeConfig));
	}

	/**
	 * 初始化界面组件。
	 */
	private void initViews() {
		// The right icon is made visible and opens the more menu.
		StatusBarUtils.setupToolbar(this, findViewById(R.id.toolbar), 0.2f);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.qrcode_scan_activity_title);
		this.rightImageView = findViewById(R.id.ivRight);
		this.rightImageView.setVisibility(View.VISIBLE);
		this.rightImageView.setOnClickListener(v -> onMoreClick(v));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results with data are handled, and only request 1019 from onFromPhoto is
		// acted on.
		if (resultCode == RESULT_OK && null != data) {
			switch (requestCode) {
				// 从相册中
				case 1019:
					try {
						Uri mImageCaptureUri = data.getData();
						// getBitmap can throw IOException for an unreadable URI; that case is only
						// logged, with no dialog, unlike the null-bitmap case below.
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageCaptureUri);
						if (bitmap == null) {
							Log.w(TAG, "二维码识别失败，从相册中选择的图片bitmap=null!");
							WidgetUtils.showAlertDialog(QRCodeScanActivity.this, getString(R.string.general_error), getString(R.string.qrcode_scan_activity_distinguish_fail));
							return;
						}

						scanBitmap(bitmap);
					} catch (IOException e) {
						Log.w(TAG, e);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 返回按钮事件处理。
	 *
	 * @param v 触发事件的组件
	 */
	public void onBackClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the removal in onDestroy, which runs before super.onDestroy.
		ActivityStack.getInstance().push(this);
		initViews();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().remove(this);
		super.onDestroy();
	}

	/**
	 * 从相册中选择。
	 *
	 * @param v 触发事件的组件
	 */
	public void onFromPhoto(View v) {
		// 1019 is the request code onActivityResult decodes.
		PhotoPicker.pick(this, 1019);
	}

	/**
	 * 显示自己的二维码名片。
	 *
	 * @param v 触发事件的组件
	 */
	public void onShowMyCard(View v) {
		Intent intent = ActivityIntents.createMyQrCodeIntent(this);
		// createMyQrCodeIntent may return null, in which case the tap does nothing.
		if (intent != null) {
			startActivity(intent);
		}

	}

	/**
	 * 顶部“更多菜单”弹出框，dialog模式。
	 */
	private class PopMenuDialog extends BottomSheetPopup {
		/** “从相册中选”按钮 */
		private Button photoButton;
		/** “取消”按钮 */
		private Button cancelButton;

		public PopMenuDialog(Activity context, View.OnClickListener itemsOnClick) {
			super(context, itemsOnClick, R.layout.qrcode_scan_activity_popmenu_dialog, R.id.qrcode_scan_activity_popmenu_dialog_pop_layout);
		}

		@Override
		protected void bindViews(View mMenuView) {
			// “从相册中选”按钮
			this.photoButton = (Button) mMenuView
					.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto);
			// “取消”按钮
			this.cancelButton = (Button) mMenuView
					.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_cancel);
			// 取消按钮
			this.cancelButton.setOnClickListener(this.getListener());

			// Cancel is wired to the popup's getListener() and the photo button to clickListener;
			// onPopMenuItemClick only acts on the photo button's id.
			this.photoButton.setOnClickListener(this.clickListener);
		}

	}
}
