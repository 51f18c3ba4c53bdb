/*
 * Builds and runs the "my" settings screen of the chat app: it shows the profile, shortcuts to
 * other activities and switches for message tone and biometric login. createView inflates the
 * layout, keeps its views in fields and sets both switches from stored preferences, and initViews
 * then attaches handlers to those fields. Each onResume calls refreshSettings, which fills in the
 * language name, profile text and avatar, and starts the moments-count and device-count loads. The
 * biometric flag lives in SharedPreferences under LaunchScreenActivity.BIOMETRIC_CHECK_KEY, and
 * ignoreBiometricSwitchEvents keeps the code's own switch changes from being handled as user
 * toggles. Secondary-login screens use request code 3, and their RESULT_OK refreshes the status
 * text.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.selsatec.android.widget.AsyncHttpTask;
import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.BottomSheetPopup;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.moments.MomentsActivity;
import com.selsatec.chat.logic.moments.MomentsInteractionHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.BiometricCallback2;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selsatec.chat.utils.AppUtils;
import com.selsatec.chat.walletNew.AvatarGenerator;
import com.selsatec.chat.walletNew.DeviceMainActivity;
import com.selsatec.chat.walletNew.MyPromotionActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.funwallet.SeedMainActivity;
import com.leon.funwallet.TokenMainActivity;
import com.leon.funwallet.tokenSupport.Constants;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import app.avatar.AvatarUtils;

import model.AvatarInfo;

import secondpwd.SecondPwdStore;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callsettings.WalletStore;

public class MyFragment extends BaseFragment {

	private static final String TAG = MyFragment.class.getSimpleName();

	private Button seedBtn;
	private Button tokenBtn;
	private Button shareBtn;
	private Button languageBtn;
	private Button darkModeBtn;
	private Button toneButton;
	private View momentsBtn;
	private TextView momentsCountView;
	private ViewGroup userBtnContainer;
	private CheckBox toneSwitch;
	private Button aboutBtn = null;
	private Button exitBtn = null;
	private Button helpBtn = null;
	private Button versionBtn = null;
	private Button storageBtn;
	private Button deviceBtn;
	private Button notificationBtn;
	private View biometricRow;
	private CheckBox biometricSwitch;
	/**
	 * Replaced by a new popup on each showSecondaryLoginPopup call, so it is null until the popup
	 * has been shown once; onSecondaryPopupClick dismisses it.
	 */
	private BottomSheetPopup secondaryLoginPopup;

	private View secondaryLoginRow;
	private TextView secondaryLoginStatusView;
	/**
	 * Set to true on the UI thread before the logout thread starts, and cleared in doLogout's
	 * finally block, so further OK taps while a logout runs do not start another thread.
	 */
	private boolean logoutInProgress = false;
	/**
	 * Held true only around the code's own setChecked calls on biometricSwitch, so
	 * onBiometricChanged returns at once and does not treat them as user input.
	 */
	private boolean ignoreBiometricSwitchEvents = false;
	private CircleImageView avatarView = null;
	private TextView languageView;
	private TextView deviceCountView;
	private LinearLayout chatIdCopyBlock;

	private void onSeedClick(View v){
		Intent intent = new Intent(getContext(), SeedMainActivity.class);
		startActivity(intent);
	}

	/**
	 * Copies the user's uid as plain text under the clip label "text", then shows the copy-success
	 * toast.
	 */
	private void onCopyUidClick(UserEntity user, View v) {
		String uid = user.getUser_uid();

		ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setPrimaryClip(ClipData.newPlainText("text", uid));
		ToastUtil.toastLongMessage(getString(R.string.abstract_chat_message_copy_sucess));
	}

	/**
	 * A count of zero or less hides the badge; for 3 the view becomes visible with the entry
	 * format string filled with 3.
	 */
	private void setMomentsCount(int count) {
		if (count <= 0) {
			momentsCountView.setVisibility(View.GONE);
			return;
		}
		momentsCountView.setVisibility(View.VISIBLE);
		momentsCountView.setText(
				getString(R.string.moments_interaction_entry_format, Integer.valueOf(count)));
	}

	/**
	 * Skips the update if the fragment is no longer attached or its views were never created, and
	 * posts the update to the UI thread because the view must be touched there.
	 */
	private void onMomentsCountLoaded(int count, AvatarInfo info) {
		Activity activity = getActivity();
		if (activity == null || !isAdded() || momentsCountView == null) {
			return;
		}
		activity.runOnUiThread(() -> setMomentsCount(count));
	}

	private void onSecondaryPopupClick(View v) {
		// Dismissing first closes the sheet whichever item was tapped; the cancel button never
		// reaches here because it has its own cancel listener.
		secondaryLoginPopup.dismiss();
		switch (v.getId()) {
			case R.id.secondary_login_popmenu_dialog_btn_disable:
				openSecondaryLoginDisable();
				break;
			case R.id.secondary_login_popmenu_dialog_btn_reset:
				openSecondaryLoginReset();
				break;
			default:
				break;
		}
	}

	/**
	 * Without a context the fragment is detached, so no fetch is started.
	 */
	private void loadMomentsCount() {
		if (getContext() == null) {
			return;
		}
		MomentsInteractionHelper.fetchInteractionCount((count, info) -> onMomentsCountLoaded(count, info));
	}

	/**
	 * Bottom sheet with disable, reset and cancel buttons; disable and reset forward to the
	 * listener given by showSecondaryLoginPopup, and cancel uses the base class's cancel listener.
	 */
	private class SecondaryLoginPopup extends BottomSheetPopup {

		private Button disableBtn, resetBtn, cancelBtn;

		public SecondaryLoginPopup(Activity context, View.OnClickListener itemsOnClick) {
			super(context, itemsOnClick,
					R.layout.secondary_login_popmenu_dialog,
					R.id.secondary_login_popmenu_dialog_pop_layout);
		}

		@Override
		protected void bindViews(View contentView) {
			disableBtn = contentView.findViewById(R.id.secondary_login_popmenu_dialog_btn_disable);
			resetBtn = contentView.findViewById(R.id.secondary_login_popmenu_dialog_btn_reset);
			cancelBtn = contentView.findViewById(R.id.secondary_login_popmenu_dialog_btn_cancel);
			cancelBtn.setOnClickListener(getCancelListener());
			disableBtn.setOnClickListener(itemsOnClick);
			resetBtn.setOnClickListener(itemsOnClick);
		}
	}

	/**
	 * Asks the server for the local user's devices and shows how many are still active in
	 * deviceCountView; refreshSettings starts a new instance each time.
	 */
	protected class DeviceCountTask extends AsyncHttpTask {
		UserEntity currentUser = null;

		public DeviceCountTask()
		{
			super(MyFragment.this.getActivity(), false);
			// The local user is captured when the task is built, and requestData later uses this
			// user's uid.
			currentUser = getAppComponent().getLocalUser();
		}


		@Override
		protected void handleResult(Object returnValue) {
			// Expects an object whose "devices" field holds an array; getString returns that field
			// as text and it is parsed again, e.g. devices of beKickout "0", "1", "0" gives 2.
			if (returnValue != null && !returnValue.toString().isEmpty()) {
				try {
					String returnStr = returnValue.toString();
					JSONObject jsonObject = new JSONObject(returnStr);
					String devices = jsonObject.getString("devices");

					JSONArray jsonArray = new JSONArray(devices);
					// An empty array leaves deviceCountView as it was, so the last shown count
					// stays.
					if(jsonArray.length() > 0){
						if (!isDetached() && getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int count = 0;
									for (int i = 0; i < jsonArray.length(); i++) {
										boolean active = false;
										try {
											// An entry without a readable beKickout throws, is
											// logged and is counted as inactive.
											active = jsonArray.getJSONObject(i).getString("beKickout").equals("0");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if(active){
											count++;
										}
									}
									deviceCountView.setText(count + "");
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}


		@Override
		protected DataFromServer requestData(Object... args) {
			// Queries the devices for the uid captured in the constructor.
			return HttpRestHelper.queryUserDevices(currentUser.getUser_uid());
		}
	}

	/**
	 * Clears the stored biometric flag and unchecks the switch. Below Android P it does so at
	 * once; from P on it waits for a successful biometric check, and if building or starting the
	 * prompt throws it clears the flag anyway.
	 */
	private void disableBiometricLogin() {
		if (getActivity() == null) {
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			SharedPreferences sp = getActivity().getSharedPreferences(
					LaunchScreenActivity.BIOMETRIC_CHECK_KEY,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, false);
			editor.apply();
			// The guard keeps this programmatic uncheck from re-entering onBiometricChanged.
			ignoreBiometricSwitchEvents = true;
			biometricSwitch.setChecked(false);
			ignoreBiometricSwitchEvents = false;
			return;
		}

		try {
            com.selsatec.chat.utils.BiometricHelper biometricHelper = new com.selsatec.chat.utils.BiometricHelper(getActivity(), new BiometricCallback2() {
                @Override
                public void onBiometricSuccess() {
                    // Reached only after a successful check, so the flag is cleared only once the
                    // user has proven identity.
                    SharedPreferences sp = getActivity().getSharedPreferences(
							LaunchScreenActivity.BIOMETRIC_CHECK_KEY,
							Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, false);
                    editor.apply();

					ignoreBiometricSwitchEvents = true;
                    biometricSwitch.setChecked(false);
					ignoreBiometricSwitchEvents = false;
                }

                @Override
                public void onBiometricError(int errorCode, CharSequence errString) {
                    // Cancellation codes are only logged
                    if (errorCode == BiometricPrompt.ERROR_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        Log.d(TAG, "用户取消生物识别: errorCode=" + errorCode);
                    } else {
                        // Any non-cancel error gets a toast; in both cases the switch stays
                        // checked because onBiometricChanged had already restored it.
                        WidgetUtils.showToast(getActivity(),
                                getString(R.string.biometric_authentication_error_prefix) + errString,
                                WidgetUtils.ToastType.ERROR);
                    }
                }

                @Override
                public void onBiometricFailed() {
                    WidgetUtils.showToast(getActivity(), getString(R.string.biometric_authentication_failed_message), WidgetUtils.ToastType.ERROR);
                }
            });
            biometricHelper.authenticate();
		} catch (Exception e) {
			Log.e(TAG, "生物识别启动失败: " + e.getMessage(), e);
			// If the prompt cannot be started, the flag is cleared anyway so the user can still
			// turn the feature off.
			SharedPreferences sp = getActivity().getSharedPreferences(
					LaunchScreenActivity.BIOMETRIC_CHECK_KEY,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, false);
			editor.apply();

			ignoreBiometricSwitchEvents = true;
			biometricSwitch.setChecked(false);
			ignoreBiometricSwitchEvents = false;
		}
	}

	/**
	 * Opens SecondaryLoginSettingActivity with request code 3: directly below Android P, after a
	 * successful biometric check from P on, and directly if starting the prompt throws. Cancel and
	 * other errors leave the screen closed.
	 */
	private void enableBiometricLogin() {
		if (getActivity() == null) {
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			Intent intent = new Intent(getActivity(), SecondaryLoginSettingActivity.class);
			startActivityForResult(intent, 3);
			return;
		}

		try {
            com.selsatec.chat.utils.BiometricHelper biometricHelper = new com.selsatec.chat.utils.BiometricHelper(getActivity(), new BiometricCallback2() {
                @Override
                public void onBiometricSuccess() {
                    Intent intent = new Intent(getActivity(), SecondaryLoginSettingActivity.class);
                    startActivityForResult(intent, 3);
                }

                @Override
                public void onBiometricError(int errorCode, CharSequence errString) {
                    // Cancellation codes are only logged
                    if (errorCode == BiometricPrompt.ERROR_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        Log.d(TAG, "用户取消生物识别: errorCode=" + errorCode);
                    } else {
                        WidgetUtils.showToast(getActivity(),
                                getString(R.string.biometric_authentication_error_prefix) + errString,
                                WidgetUtils.ToastType.ERROR);
                    }
                }

                @Override
                public void onBiometricFailed() {
                    WidgetUtils.showToast(getActivity(), getString(R.string.biometric_authentication_failed_message), WidgetUtils.ToastType.ERROR);
                }
            });
            biometricHelper.authenticate();
		} catch (Exception e) {
			Log.e(TAG, "指纹识别启动失败: " + e.getMessage(), e);
			Intent intent = new Intent(getActivity(), SecondaryLoginSettingActivity.class);
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Shows enabled or disabled according to SecondPwdStore for the local user's uid; it does
	 * nothing until the status view exists.
	 */
	private void refreshSecondaryLoginStatus() {
		if (getActivity() == null || secondaryLoginStatusView == null) {
			return;
		}
		String chatId = MyApplication.getInstance().getClientManager().getLocalUser().getUser_uid();
		if (SecondPwdStore.isEnabled(getActivity(), chatId)) {
			secondaryLoginStatusView.setText(R.string.second_login_status_enabled);
		} else {
			secondaryLoginStatusView.setText(R.string.second_login_status_disabled);
		}
	}

	/**
	 * Shrinks the start compound drawable of each settings button by a 2dp inset.
	 */
	private void tintCompoundIcons(View root) {
		float density = getResources().getDisplayMetrics().density;
		// With a density of 3 the inset is 6 px.
		int insetPx = (int) (2 * density); // 2dp taken off width and height
		Button[] buttons = new Button[]{
				seedBtn, tokenBtn, deviceBtn, toneButton, notificationBtn,
				storageBtn, darkModeBtn, languageBtn, shareBtn, versionBtn
		};
		for (Button btn : buttons) {
			if (btn == null) continue;
			Drawable[] drawables = btn.getCompoundDrawables();
			if (drawables[0] == null) continue;
			Drawable start = drawables[0].mutate();
			int iw = start.getIntrinsicWidth();
			int ih = start.getIntrinsicHeight();
			if (iw <= 0 || ih <= 0) {
				// Drawables that report no intrinsic size are treated as 24dp square, e.g. 72 px
				// at density 3, giving 66 by 66 px bounds after the inset.
				iw = ih = (int) (24 * density);
			}
			// Math.max keeps each side at least 1 px when the icon is smaller than the inset.
			start.setBounds(0, 0, Math.max(1, iw - insetPx), Math.max(1, ih - insetPx));
			// setCompoundDrawables uses the bounds set above as they are; the other three
			// drawables are passed back unchanged.
			btn.setCompoundDrawables(start, drawables[1], drawables[2], drawables[3]);
		}
	}

	private void openSecondaryLoginDisable() {
		if (getActivity() == null) {
			return;
		}
		// The "mode" extra set to "disable" tells the setting screen which action to run; request
		// code 3 makes the result refresh the status.
		Intent intent = new Intent(getActivity(), SecondaryLoginSettingActivity.class);
		intent.putExtra("mode", "disable");
		startActivityForResult(intent, 3);
	}

	private void openSecondaryLoginReset() {
		if (getActivity() == null) {
			return;
		}
		// Same as the disable path, but with mode "reset".
		Intent intent = new Intent(getActivity(), SecondaryLoginSettingActivity.class);
		intent.putExtra("mode", "reset");
		startActivityForResult(intent, 3);
	}

	private void onDeviceClick(View v) {
		Intent intent = new Intent(getContext(), DeviceMainActivity.class);
		startActivity(intent);
	}

	private void onPromotionClick(View v) {
		Intent intent = new Intent(getContext(), MyPromotionActivity.class);
		startActivity(intent);
	}

	private void onLanguageClick(View v) {
		Intent intent = new Intent(getActivity(), LanguageSwitchActivity.class);
		// Request code 999: a RESULT_OK from the language screen recreates the activity in
		// onActivityResult.
		startActivityForResult(intent, 999);
	}

	private void onThemeClick(View v) {
		Intent intent = new Intent(getActivity(), SelectThemeActivity.class);
		startActivity(intent);
	}

	private void onStorageClick(View v) {
		Intent intent= new Intent(getActivity(),StorageManagementActivity.class);
		startActivity(intent);
	}

	private void onBiometricRowClick(View v) {
		// Flipping the switch fires onBiometricChanged through its listener, so the row and the
		// switch act the same.
		biometricSwitch.setChecked(!biometricSwitch.isChecked());
	}

	private void onToneRowClick(View v) {
		toneSwitch.setChecked(!toneSwitch.isChecked());
	}

	private void onToneChanged(CompoundButton buttonView, boolean isChecked) {
		// The new tone setting is saved before the toast that confirms the on or off state.
		LoginInfoStore.setMsgToneOpen(getActivity(), isChecked);
		WidgetUtils.showToast(getActivity(),
				getResourceText(isChecked
						? R.string.main_more_msg_tone_opend_hint : R.string.main_more_msg_tone_closed_hint),
				WidgetUtils.ToastType.OK);
	}

	private void onHelpClick(View v) {
		Intent intent = com.selsatec.chat.utils.ActivityIntents.getHelpIntent(getActivity(), 0, true);
		startActivity(intent);
	}

	/**
	 * Turning the switch off while the stored flag is true needs a biometric check. Turning it on
	 * while the flag is false just stores true. Any other pair of switch state and flag needs no
	 * change.
	 */
	private void onBiometricChanged(CompoundButton buttonView, boolean isChecked) {
		if (ignoreBiometricSwitchEvents) {
			return;
		}
		SharedPreferences sp = getActivity().getSharedPreferences(
				LaunchScreenActivity.BIOMETRIC_CHECK_KEY,
				Context.MODE_PRIVATE);
		boolean storedEnabled = sp.getBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, false);
		// The switch goes back to checked at once; disableBiometricLogin unchecks it only when the
		// flag really gets cleared.
		if (storedEnabled && !isChecked) {
			// 恢复开关状态并执行关闭逻辑
			ignoreBiometricSwitchEvents = true;
			biometricSwitch.setChecked(true);
			ignoreBiometricSwitchEvents = false;
			disableBiometricLogin();
			return;
		}

		if (!storedEnabled && isChecked) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, true);
			editor.apply();
		}
	}

	private void onAvatarClick(View v) {
		// Without a current user or a stored avatar file name nothing happens, so a user still on
		// the generated avatar can't open it from here.
		final UserEntity currentUser = getCurrentUser();
		if (currentUser == null) return;

		if (TextUtils.isEmpty(currentUser.getUserAvatarFileName())) return;

		String localFileNameBefore = currentUser.getUserAvatarFileName();
		Log.d("AvatarSync", "MyFragment click avatar uid=" + currentUser.getUser_uid()
				+ " localFileNameBefore=" + localFileNameBefore);

		// The server lookup runs on a new thread to keep network work off the UI thread.
		new Thread(() -> fetchSelfAvatar(currentUser)).start();
	}

	private void fetchSelfAvatar(UserEntity currentUser) {
		// Asks the server for the user's own info; a failed request or a parse error leaves
		// serverUser null.
		DataFromServer result = HttpRestHelper.queryFriendInfo(false, null, currentUser.getUser_uid());
		UserEntity serverUser = null;
		if (result != null && result.isSuccess() && result.getReturnValue() != null) {
			try {
				serverUser = HttpRestHelper.parseUserEntity((String) result.getReturnValue());
			} catch (Exception e) {
				Log.w("AvatarSync", "解析本人用户信息失败", e);
			}
		}

		String serverFileName = serverUser != null ? serverUser.getUserAvatarFileName() : null;
		Log.d("AvatarSync", "fetch self info success=" + (serverUser != null) + " serverFileName=" + serverFileName);

		// If the fragment was detached during the request the result is dropped.
		Activity activity = getActivity();
		if (activity != null) {
			final UserEntity fetchedUser = serverUser;
			activity.runOnUiThread(() -> applyAvatarFileName(fetchedUser));
		}
	}

	/**
	 * Copies the server's avatar file name onto the local user only when it is not empty, then
	 * shows the avatar image for the current user's uid and file name.
	 */
	private void applyAvatarFileName(UserEntity serverUser) {
		if (getActivity() == null || isDetached()) {
			return;
		}

		boolean updated = false;
		UserEntity localUser = getAppComponent().getLocalUser();
		if (localUser != null && serverUser != null && !TextUtils.isEmpty(serverUser.getUserAvatarFileName())) {
			localUser.setUserAvatarFileName(serverUser.getUserAvatarFileName());
			updated = true;
		}

		UserEntity currentUser = getCurrentUser();
		Log.d("AvatarSync", "local updated=" + updated + " fileNameToShow=" + (currentUser != null ? currentUser.getUserAvatarFileName() : null));
		if (currentUser == null) {
			return;
		}

		AvatarUtils.showAvatarImage(getActivity(), currentUser.getUser_uid(),
				currentUser.getUserAvatarFileName(), null);
	}

	private void onSecondaryLoginClick(View v) {
		// If secondary login is on, the popup offers disable and reset; otherwise the enable flow
		// starts.
		String chatId = MyApplication.getInstance().getClientManager().getLocalUser().getUser_uid();
		if (SecondPwdStore.isEnabled(getActivity(), chatId)) {
			showSecondaryLoginPopup();
		} else {
			enableBiometricLogin();
		}
	}

	private void onNotificationClick(View v) {
		Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
		startActivity(intent);
	}

	private void doLogout() {
		// Runs on the thread started by onLogoutConfirmed: it removes the stored ETH address from
		// the wallet store, then opens the login page.
		try {
			WalletStore mWallet = new WalletStore(getContext());
			mWallet.removeAddress(Constants.addressETH);
			AppUtils.openLoginPage(getActivity());
		} finally {
			// The flag is cleared even if a step throws, so a later logout can still be started.
			logoutInProgress = false;
		}
	}

	private void onLogoutConfirmed(DialogInterface dialog, int which) {
		// A second confirmation while a logout is running is ignored.
		if (logoutInProgress) {
			return;
		}
		logoutInProgress = true;
		new Thread(this::doLogout).start();
	}

	private void onExitClick(View v) {
		// Asks for confirmation first; cancel has no listener and just closes the dialog.
		AlertDialogs.AlertDialogBuilder builder =
				new AlertDialogs.AlertDialogBuilder(getContext());
		builder.setTitle(getResourceText(R.string.general_are_u_sure))
				.setMessage(getResourceText(R.string.main_more_msg_tone_exit_to_login))
				.setPositiveButton(getResourceText(R.string.general_ok),
						(dialog, which) -> onLogoutConfirmed(dialog, which))
				.setNegativeButton(getResourceText(R.string.general_cancel), null)
				.show();
	}

	private void onAboutClick(View v) {
		Intent intent = new Intent(getContext(), AboutActivity.class);
		startActivity(intent);
	}

	private void onTokenClick(View v) {
		// Resets MyApplication.openFromConversation to 0 before the token screen is opened.
		MyApplication.openFromConversation = 0;
		Intent intent = new Intent(getContext(), TokenMainActivity.class);
		startActivity(intent);
	}

	private void onMomentsClick(View v) {
		Intent intent = new Intent(getContext(), MomentsActivity.class);
		startActivity(intent);
	}

	/**
	 * Refreshes every value the screen shows from stored settings and the current user. Any
	 * exception is logged, and the steps after the failing one are skipped.
	 */
	public void refreshSettings(){
		try {
			SharedPreferences prefs = getActivity().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
			// With no language saved, the "en" code is looked up.
			String languageCode = prefs.getString("selectedLanguage", "en"); // Default to English


			String languageName = "";
			// Reverse lookup: LANGUAGE_CODES maps an index to a code, and the index whose code
			// matches picks the name from LANGUAGE_NAMES. If nothing matches, the text is empty,
			// and a later match replaces an earlier one.
			for (Map.Entry<Integer, String> entry : LanguageSwitchActivity.LANGUAGE_CODES.entrySet()) {
				if (entry.getValue().equals(languageCode)) {
					int index = entry.getKey();
					if (index >= 0 && index < LanguageSwitchActivity.LANGUAGE_NAMES.length) {
						languageName = LanguageSwitchActivity.LANGUAGE_NAMES[index];
					}
				}
			}

			languageView.setText(languageName);


			loadMomentsCount();
			// A new task on each refresh, so the device count is reloaded whenever the screen
			// resumes.
			new DeviceCountTask().startTask();

			final UserEntity currentUserEntity = this.getCurrentUser();
			// user name
			if (currentUserEntity != null) {
				// 显示用户昵称
				((TextView) getView().findViewById(R.id.main_more_settings_currentUserInfoView)).setText(currentUserEntity.getNickname());
				((TextView) getView().findViewById(R.id.main_more_settings_kchatIdView)).setText("ID: " + currentUserEntity.getUser_uid());
				// WhatsUp
				((TextView) getView().findViewById(R.id.main_more_settings_whatsUp))
						.setText(TextUtils.isEmpty(currentUserEntity.getWhatsUp()) ? getString(R.string.contact_no_status) : currentUserEntity.getWhatsUp());
				// The listener is set again on each refresh, so a copy uses the user entity loaded
				// in that refresh.
				chatIdCopyBlock.setOnClickListener(v -> onCopyUidClick(currentUserEntity, v));

			}

			((TextView) getView().findViewById(R.id.main_more_settings_currentVersionInfoView))
					.setText(LoginHelper.buildUserAgent(getActivity()));

			refreshSecondaryLoginStatus();

			// A bitmap is generated from the first letter of the nickname and the uid. With no
			// avatar file name it is shown as is; otherwise it is the placeholder for the S3 load,
			// with the default drawable used if generation returned null.
			Bitmap fallback = AvatarGenerator.generateAvatar(AvatarGenerator.firstLetter(currentUserEntity.getNickname()),
					currentUserEntity.getUser_uid());
			if (TextUtils.isEmpty(currentUserEntity.getUserAvatarFileName())) {
				avatarView.setImageBitmap(fallback);
			} else {
				Drawable fallbackDrawable = fallback != null
						? new BitmapDrawable(getResources(), fallback)
						: ContextCompat.getDrawable(requireContext(), R.drawable.default_avatar_yuan_60_3x);
				AvatarLoader.loadS3Avatar(requireContext(), currentUserEntity.getUser_uid(),
						currentUserEntity.getUserAvatarFileName(), avatarView, 30,
						fallbackDrawable, false, false);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK goes on; a cancelled or other result returns at once without calling
		// super.
		switch (resultCode) {
			case Activity.RESULT_OK:
				if (requestCode == 999) {
					// The activity is rebuilt so the newly chosen language is applied.
					getActivity().recreate();

				}
				if (requestCode == 1) {
					final UserEntity currentUser = this.getCurrentUser();
				}
				if (requestCode == 3) {
					// Any of the secondary-login screens (enable, disable, reset) may have changed
					// the stored state, so the label is read again.
					refreshSecondaryLoginStatus();
				}
				break;
			case Activity.RESULT_CANCELED:
			default:
				return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A new popup is built on each call and anchored to the bottom of the current-user row.
	 */
	public void showSecondaryLoginPopup() {
		if (getActivity() == null) {
			return;
		}
		View.OnClickListener listener = this::onSecondaryPopupClick;

		secondaryLoginPopup = new SecondaryLoginPopup(getActivity(), listener);
		secondaryLoginPopup.showAtLocation((View) this.getView().findViewById(R.id.main_more_settings_currentUserBtn),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	protected void initViews() {
		this.avatarView.setOnClickListener(this::onAvatarClick);
		this.exitBtn.setOnClickListener(this::onExitClick);
		this.aboutBtn.setOnClickListener(this::onAboutClick);
		this.tokenBtn.setOnClickListener(this::onTokenClick);
		this.momentsBtn.setOnClickListener(this::onMomentsClick);
		this.seedBtn.setOnClickListener(this::onSeedClick);
		this.deviceBtn.setOnClickListener(this::onDeviceClick);
		this.shareBtn.setOnClickListener(this::onPromotionClick);
		this.languageBtn.setOnClickListener(this::onLanguageClick);
		this.darkModeBtn.setOnClickListener(this::onThemeClick);
		this.toneButton.setOnClickListener(this::onToneRowClick);
		this.toneSwitch.setOnCheckedChangeListener(this::onToneChanged);
		this.helpBtn.setOnClickListener(this::onHelpClick);
		this.storageBtn.setOnClickListener(this::onStorageClick);
		this.biometricRow.setOnClickListener(this::onBiometricRowClick);
		this.biometricSwitch.setOnCheckedChangeListener(this::onBiometricChanged);
		this.secondaryLoginRow.setOnClickListener(this::onSecondaryLoginClick);
		this.notificationBtn.setOnClickListener(this::onNotificationClick);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.main_my_fragment, container, false);

		this.userBtnContainer = (ViewGroup) view.findViewById(R.id.main_more_settings_currentUserBtn);
		this.toneSwitch = (CheckBox) view.findViewById(R.id.sms_block_info_switch);
		this.toneButton = (Button) view.findViewById(R.id.main_more_settings_recordLoginNameBtn);
		// The token entry row is hidden
		this.tokenBtn = (Button) view.findViewById(R.id.main_more_settings_TokenBtn);
		// The whole parent row is hidden, not just the button, and only if both exist.
		if (tokenBtn != null) {
			View tokenContainer = (View) tokenBtn.getParent();
			if (tokenContainer != null) {
				tokenContainer.setVisibility(View.GONE);
			}
		}
		this.momentsBtn = view.findViewById(R.id.main_more_settings_momentsBtn);
		this.seedBtn = (Button) view.findViewById(R.id.main_more_settings_seddBtn);
		this.deviceBtn = (Button) view.findViewById(R.id.main_more_settings_deviceBtn);
		this.shareBtn = (Button) view.findViewById(R.id.main_more_settings_shareBtn);
		this.languageBtn = (Button) view.findViewById(R.id.main_more_settings_language);
		this.languageView=(TextView) view.findViewById(R.id.sms_block_info10);
		this.deviceCountView=(TextView) view.findViewById(R.id.sms_block_info20);
		this.versionBtn = (Button) view.findViewById(R.id.main_more_settings_currentVersionBtn);
		this.storageBtn = (Button) view.findViewById(R.id.main_more_settings_storageBtn);
		this.biometricRow = view.findViewById(R.id.main_more_settings_biometricBtn);
		this.biometricSwitch = (CheckBox) view.findViewById(R.id.main_more_settings_biometricSwitch);
		this.darkModeBtn= (Button) view.findViewById(R.id.main_more_settings_darkmode);
		this.exitBtn = (Button) view.findViewById(R.id.main_more_settings_exitSystemBtn);
		this.aboutBtn = (Button) view.findViewById(R.id.main_more_settings_aboutBtn);
		this.helpBtn = (Button) view.findViewById(R.id.main_more_settings_helpBtn);
		this.avatarView = (CircleImageView) view.findViewById(R.id.main_more_settings_avatarView);
		this.toneButton = (Button) view.findViewById(R.id.main_more_settings_recordLoginNameBtn);
		this.toneSwitch = (CheckBox) view.findViewById(R.id.sms_block_info_switch);
		this.secondaryLoginRow = view.findViewById(R.id.user_info_secondary_login_btn);
		this.secondaryLoginStatusView = view.findViewById(R.id.user_info_secondary_login_status);
		this.notificationBtn=(Button) view.findViewById(R.id.main_more_settings_notificationBtn);
		this.momentsCountView = (TextView) view.findViewById(R.id.sms_block_info_moments);
		this.chatIdCopyBlock = view.findViewById(R.id.chat_id_copy_block);
		// Both switches start from stored values: the biometric flag defaults to false, and the
		// tone comes from LoginInfoStore.
		SharedPreferences sp = this.getActivity().getSharedPreferences(
				LaunchScreenActivity.BIOMETRIC_CHECK_KEY,
				Context.MODE_PRIVATE);
		boolean biometricEnabled = sp.getBoolean(LaunchScreenActivity.BIOMETRIC_CHECK_KEY, false);
		biometricSwitch.setChecked(biometricEnabled);
		toneSwitch.setChecked(LoginInfoStore.isMsgToneOpen(getContext()));


		// Icons are resized once, after every button field has been assigned.
		tintCompoundIcons(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume makes changes made in the launched activities show up on
		// return.
		refreshSettings();
	}
}
