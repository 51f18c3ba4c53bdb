/*
 * Runs the whole login. buildLoginInfo assembles and wallet-signs the HTTP login request, and
 * LoginTask sends it off the UI thread and interprets the reply. login() then opens the IM long
 * connection through ImLoginTask, whose success path calls startTuiLogin to sign in to the TUI
 * call service. The reply can instead end at a kick-out notice, an update dialog or a
 * secondary-password screen; that screen is handed the user and IM observer through the static
 * currentUser and loginObserver fields. Version info is loaded once in the static initializer and
 * reused for request fields, the User-Agent and the forced-version check.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.AsyncLoadTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.BusinessIntelligence;
import com.selsatec.chat.logic.main.LoginSecondaryVerificationActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.S3Url;
import com.selsatec.chat.utils.ActivityIntents;
import com.selsatec.chat.utils.AppUtils;
import com.selsatec.chat.utils.LanguageCodeUtils;
import com.selsatec.chat.utils.LoginInfoStore;
import com.selvanor.chat.common.dto.AutoUpdateInfoFromServer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.framework.dto.LoginInfo2;
import com.example.common.ChatWalletHelper;
import com.google.gson.Gson;
import com.leon.funwallet.CryptoAssetManager;
import com.leon.funwallet.tokenSupport.Constants;
import com.tencent.cloud.tuikit.engine.call.TUICallEngine;
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;
import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.common.AutoUpdateDaemon;
import app.avatar.AvatarUtils;
import callsettings.CallConfig;
import callsettings.WalletStore;
import app.s3.CredentialsManager;
import secondpwd.SecondPwdStore;
import app.util.StringUtils;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.json.JSONException;

public abstract class LoginHelper {

	/**
	 * Also used as the log tag by ImLoginTask.
	 */
	public static final String logTag = "b";
	/**
	 * These stay 0 and empty when the application instance is null or the package lookup fails in
	 * loadPackageInfo.
	 */
	private static int versionCode = 0;
	private static String versionName = "";

	/**
	 * One dedicated maximum-priority thread with room for a single queued task: while one task
	 * runs and one waits, DiscardPolicy silently drops any further submission.
	 */
	public static final Executor loginExecutor;
	/**
	 * Hand-off fields for the secondary-verification screen, set in startSecondaryVerification
	 * just before that activity starts; they stay set until overwritten.
	 */
	public static Observer loginObserver;
	public static UserEntity currentUser;

	static {
		// The field initializers above run first, so the values set here are not reset to 0 or
		// empty afterwards.
		loadPackageInfo();

		loginExecutor = new ThreadPoolExecutor(
				1, // corePoolSize
				1, // maximumPoolSize
				0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(1), // 队列容量仅1
				new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "Login-Dedicated-Thread");
						t.setPriority(Thread.MAX_PRIORITY);
						return t;
					}
				},
				new ThreadPoolExecutor.DiscardPolicy() // 丢弃策略：如果登录任务队列已满，则新的登录任务丢弃
		);
	}

	/**
	 * Sends the HTTP login in doInBackground and routes the server's answer in onResult;
	 * finishObserver is told in onFinished, and imLoginObserver is passed on to the IM login or
	 * the verification screen.
	 */
	public static class LoginTask extends AsyncLoadTask {
		private LoginInfo2 loginInfo;
		private Observer imLoginObserver;
		private Observer finishObserver;

		/**
		 * 构造函数。
		 *
		 * @param baseActivity 调用此类的Activity实例
		 * @param loginInfo 登陆信息
		 * @param finishObserver 任务结束时的回调
		 * @param imLoginObserver 登陆IM服务器成功后的回调
		 */
		public LoginTask(Activity baseActivity, LoginInfo2 loginInfo
				, Observer finishObserver, Observer imLoginObserver) {
			super(baseActivity, baseActivity.getResources().getString(R.string.login_form_loading_login));
			this.loginInfo = loginInfo;
			this.finishObserver = finishObserver;
			this.imLoginObserver = imLoginObserver;
		}

		@Override
		protected DataFromServer doInBackground(Object... paras) {
			return HttpRestHelper.login(this.loginInfo);
		}
		
		private String getResString(int resid) {
			return this.context.getResources().getString(resid);
		}

		@Override
		protected void onResult(Object anObject) {
			// Only a String reply is parsed; anything else is just logged as invalid.
			if (anObject instanceof String) {
				//解析服务端数据
				JSONObject object = JSON.parseObject((String)anObject);
				// Both fields are nested JSON strings; a missing authed_info means an unknown or
				// kicked-out account.
				String autoUpdateInfoJsonObj = object.getString("update_info");
				String userJsonObj = object.getString("authed_info");
				System.out.println("服务端返回>>updateInfoJson=" + autoUpdateInfoJsonObj + ", userInfoJson=" + userJsonObj);

				// 用户不存在或账号被顶现下线
				if (userJsonObj == null) {
					// 从钱包中清除登陆提交的钱包地址
					new WalletStore(context).removeAddress(Constants.addressETH);

					// The notice appears only while the activity exists and is not finishing; its
					// OK button sends the user back to the login page through exitApp.
					Activity activity = getActivity();
					if(activity != null && !activity.isFinishing()) {
						// 仅在界面仍然有效时提示
						AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(context)
								.setTitle(R.string.kickout_prompt_title)
								.setMessage("The account is invalid or has been kicked out by other devices")
								.setPositiveButton(R.string.general_ok, (di, i) -> exitApp(di, i));
						builder.show();
					}
					// Returns before anything is saved or any IM login starts.
					return;
				}

				// 保存此次登陆的钱包地址和登陆信息
				if(loginInfo != null) {
					// Wallet address and credentials are saved before the update check, so they
					// persist even when an update dialog then holds the user.
					new WalletStore(context).addAddress(loginInfo.getUser_walletaddress());
					LoginInfoStore.saveLoginInfo(context, new LoginInfoToSave(loginInfo.getLoginName(), loginInfo.getLoginPsw()
							, loginInfo.getUser_walletaddress()
							, loginInfo.getUser_walletaddress_tron()
							, loginInfo.getUser_walletaddress_ton()
							, loginInfo.getUser_walletaddress_solana()));
				}

				// updateInfo is dereferenced right after this, so a reply carrying authed_info
				// must also carry update_info.
				AutoUpdateInfoFromServer updateInfo = new Gson().fromJson(autoUpdateInfoJsonObj, AutoUpdateInfoFromServer.class);
				UserEntity user = HttpRestHelper.parseUserEntityEscaped(userJsonObj);

				// 获取新服务端增加的字段值
				String updateContent = updateInfo.getUpdateContent();
				// isForced decides further down whether the update dialog offers an ignore button.
				boolean isForced = updateInfo.getMustUpdate();
				// 解析并提取 devices 中的 sessionId 和 wx_usersig
				try {
					// 获取 devices JSON 字符串
					String devicesJson = new org.json.JSONObject(userJsonObj).getString("devices");
					// 解析 devices JSON
					org.json.JSONObject devicesObj = new org.json.JSONObject(devicesJson);
					// 提取 sessionId
					MyApplication.loginSessionId = devicesObj.getString("sessionId");
					// 提取 wx_usersig
					if (devicesObj.has("wx_usersig")) {
						// 将 wx_usersig 存储到 UserEntity 中
						String wxUsersig = devicesObj.getString("wx_usersig");
						// The signature is copied only when it is non-empty and the user parsed;
						// loginTui later refuses the TUI login without it.
						if (!TextUtils.isEmpty(wxUsersig) && user != null) {
							user.setWxUsersig(wxUsersig);
							Log.d(logTag, "从 devices 中提取 wx_usersig 成功");
						}
					} else {
						Log.w(logTag, "devices JSON 中未找到 wx_usersig 字段");
					}
				} catch (JSONException e) {
					// A missing devices or sessionId key lands here, leaving loginSessionId at its
					// previous value; the login still continues.
					Log.e(logTag, "解析 devices JSON 失败", e);
					e.printStackTrace();
				}

				// No update needed: store the user, mirror uid and nickname into the wallet store,
				// cache the second-password flag, refresh credentials, then go to verification or
				// straight to the IM login.
				if(!updateInfo.isNeedUpdate()) {
					// Stored before the IM login because loginTui later reads this local user for
					// its uid and wx_usersig.
					MyApplication.getApplication(context).getCoreManager().setLocalUserInfo(user); // 存入本地
					// uid and nickname are keyed by wallet address, so both must be present.
					if(user.getUser_walletaddress() != null && user.getUser_uid() != null) {
						// 存储 UID 和昵称到钱包存储
						WalletStore walletStore = new WalletStore(context);
						walletStore.setUid(user.getUser_walletaddress(), user.getUser_uid());
						walletStore.setNickname(user.getUser_walletaddress(), user.getNickname());
					}
					// 存储到SharedPreferences，供设置页面快速读取
					SecondPwdStore.saveNeedSecondPwdCheck(context, user.getUser_uid(), user.isNeedSecondPwdCheck());
					Log.d(logTag, "同步二次验证状态: uid=" + user.getUser_uid() + ", enabled=" + user.isNeedSecondPwdCheck());

					// 从凭证管理器中强制刷新一次凭证
					new Thread(() -> forceRefreshCredentials()).start();
					
					// MyApplication.loginSessionId must already be set above, because login() reads
					// it as the channel name.
					if (user.isNeedSecondPwdCheck()) {
						// 开启二次验证，进入验证页面
						Log.d(logTag, "需要二次验证，启动LoginSecondaryVerificationActivity");
						// If getActivity() returns null here, startSecondaryVerification only logs
						// and the login stops.
						startSecondaryVerification(getActivity(), user, imLoginObserver);
					} else {
						// 登陆IM服务器
						LoginHelper.login(getActivity(), user.getUser_uid(), user.getToken(), imLoginObserver);
					}
					// Skips the update dialog.
					return;
				}
				
				// 服务端返回了最新的版本号码
				String apkDloadURL = updateInfo.getUpdateURL();
				// 打印调试信息
				Log.d(logTag, ("isNeedUpdate?" + updateInfo.isNeedUpdate()
						+ ",getLatestClientAPKVercionCode=" + updateInfo.getLatestClientAPKVercionCode()
						+ ",getLatestClientAPKFileSize=" + updateInfo.getLatestClientAPKFileSize()
						+ ",getUpdateURL=" + apkDloadURL));
				// 有新版本时的提示
				AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(context)
						.setCancelable(false)
						.setTitle(getResString(R.string.login_form_have_latest_version))
						.setMessage(updateContent)
						.setPositiveButton(getResString(R.string.login_form_have_latest_version_update_now),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The activity is checked again at click time, since it may be
									// gone by then; a null activity makes the click do nothing.
									Activity currentActivity = getActivity();
									if (currentActivity != null) {
										// A Play Store URL opens through ACTION_VIEW; any other
										// URL, including null, goes to AutoUpdateDaemon for
										// download and install.
										if (apkDloadURL != null && apkDloadURL.contains("play.google.com")) {
											// 跳转到 Google Play 商店更新
											try {
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkDloadURL));
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												currentActivity.startActivity(intent);
												Log.d(logTag, "跳转到 Google Play 商店: " + apkDloadURL);
											} catch(Exception e1) {
												WidgetUtils.showToast(context, "无法打开 Google Play 商店", WidgetUtils.ToastType.ERROR);
												Log.e(logTag, "跳转 Google Play 商店失败: " + e1.getMessage(), e1);
											}
										} else {
											// 开始执行apk的下载和安装任务
											try {
												AutoUpdateDaemon myUpdateApk;
												
												// 服务端返回的 vercode 不为 0 时，按该版本号下载
												String vercode = updateInfo.getLatestClientAPKVercionCode();
												// A version code that is null, empty or "0" counts
												// as unknown, so the daemon is built from the URL
												// alone; e.g. "57" uses the three-argument
												// constructor.
												if (vercode != null && !vercode.equals("0") && !vercode.isEmpty()) {
													myUpdateApk = new AutoUpdateDaemon(currentActivity, apkDloadURL, vercode);
												} else {
													myUpdateApk = new AutoUpdateDaemon(currentActivity, apkDloadURL);
												}
												myUpdateApk.doUpdate();
												Log.d(logTag, "【APK下载】开始下载 APK: " + apkDloadURL + ", 版本号: " + vercode);
											} catch(Exception e1) {
												WidgetUtils.showToast(context, getResString(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
												Log.e(logTag, "【APK下载】下载时遇到错误: " + e1.getMessage(), e1);
											}
										}
									}
								}
						});



				// For a forced update the dialog has only the update button and cannot be
				// cancelled, so login cannot go on from it.
				if(!isForced) {
					// 设置"忽略更新"按钮（只在非强制更新时显示）
					builder.setNegativeButton(getResString(R.string.login_form_have_latest_version_ignore)
							, new DialogInterface.OnClickListener() {
								// Ignoring is still refused when the server's minimum exceeds this
								// build: with versionCode 40 and mustVersion4A parsing to 45, the
								// must-update notice shows and the method returns without logging
								// in.
								public void onClick(DialogInterface dialog, int which) {
									// 检查是否需要强制更新
									if (user != null && user.getMustVersion4A() != null) {
										// 比较当前版本与要求的版本
										int mustVersion4A = StringUtils.parseInt(user.getMustVersion4A());
										String mustVersionDesc4A = user.getMustVersionDesc4A();

										int currentVersion = LoginHelper.getVersionCode();

										if (currentVersion < mustVersion4A) {
											// 当前版本低于要求版本，强制更新
											Activity activity = getActivity();
											if (activity != null) {
												new AlertDialogs.AlertDialogBuilder(activity)
														.setTitle("您必须更新此版本")
														.setMessage(mustVersionDesc4A)
														.setPositiveButton("确认", null)
														.show();
											}
											return; // 不执行登录
										}
									}

									// 版本检查通过，执行登录流程
									// 登陆成功后记录登陆的用户信息
									MyApplication.getApplication(context).getCoreManager().setLocalUserInfo(user);
									// From here the steps repeat the no-update branch: same
									// storage, background credential refresh and verification
									// split.
									if (user.getUser_walletaddress() != null && user.getUser_uid() != null) {
										// 存储 UID 和昵称到钱包存储
										WalletStore ws = new WalletStore(context);
										ws.setUid(user.getUser_walletaddress(), user.getUser_uid());
										ws.setNickname(user.getUser_walletaddress(), user.getNickname());
									}
									// 存储到SharedPreferences，供设置页面快速读取
									SecondPwdStore.saveNeedSecondPwdCheck(context, user.getUser_uid(), user.isNeedSecondPwdCheck());
									Log.d(logTag, "同步二次验证状态: uid=" + user.getUser_uid() + ", enabled=" + user.isNeedSecondPwdCheck());

									new Thread(() -> forceRefreshCredentials()).start();

									// 根据二次密码验证状态分流：需要验证则启动验证Activity，否则直接登录
									if (user.isNeedSecondPwdCheck()) {
										Log.d(logTag, "需要二次验证，启动LoginSecondaryVerificationActivity");
										startSecondaryVerification(getActivity(), user, imLoginObserver);
									} else {
										LoginHelper.login(getActivity(), user.getUser_uid(), user.getToken(), imLoginObserver);
									}
								}
								/**
								 * 从凭证管理器中强制刷新一次凭证。
								 */
								private static void forceRefreshCredentials() {
									CredentialsManager credentialsManager = CredentialsManager.getInstance();
									credentialsManager.forceRefresh();
								}

							});
				}

				// Shown in every branch that reaches here; the ignore button exists only when
				// isForced is false.
				builder.show();
			} else {
				Log.e(logTag, "服务端返回了无效的登陆反馈信息，result=" + anObject);
			}
		}
		
		// 启动二次密码验证Activity
		private void startSecondaryVerification(Activity parentActivity, final UserEntity user, Observer imLoginObserver) {
			// Verification needs a live activity; otherwise only an error is logged, and neither
			// the screen nor the IM login starts.
			if (parentActivity != null && !parentActivity.isFinishing()) {
                // The full user and IM observer go into static fields, while the intent carries
                // only the uid, token, wallet address and device name as string extras.
                LoginHelper.currentUser = user;
				LoginHelper.loginObserver = imLoginObserver;
				Intent intent = new Intent(parentActivity, LoginSecondaryVerificationActivity.class);
				// 传递需要的参数
				intent.putExtra("user_uid", user.getUser_uid());
				intent.putExtra("user_token", user.getToken());
				intent.putExtra("user_walletaddress", user.getUser_walletaddress()); // 钱包地址
				intent.putExtra("deviceName", getDeviceInfo(parentActivity));
				parentActivity.startActivity(intent);
			} else {
				Log.e(logTag, "parentActivity is null or finishing, cannot start secondary verification");
			}
		}

		/**
		 * 任务结束时的回调。
		 */
		@Override
		protected void onFinished(Object returnValue) {
			// finishObserver receives null arguments; it is only an end signal, not a result.
			if (this.finishObserver != null) {
				this.finishObserver.update(null, null);
			}
		}
		
		/**
		 * 账号无效或被踢下线时，确认后的处理。
		 * 
		 * @param dialog
		 * @param which
		 */
		private void exitApp(DialogInterface dialog, int which){
			AppUtils.openLoginPage(this.context);
		}

		/**
		 * 从凭证管理器中强制刷新一次凭证。
		 */
		private static void forceRefreshCredentials() {
			CredentialsManager credentialsManager = CredentialsManager.getInstance();
			credentialsManager.forceRefresh();
		}

	}

	/**
	 * Called by ImLoginTask after a successful IM login.
	 */
	static void startTuiLogin() {
		loginTui();
	}

	// 使用本地用户信息登录 TUI，并设置通话相关配置
	private static void loginTui() {
		// Relies on the local user stored by LoginTask before the IM login; without it, or without
		// its wx_usersig, the TUI login is skipped and only an error is logged.
		UserEntity localUserInfo = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
		if (localUserInfo == null) {
			Log.e(logTag, "tuiLogin: localUserInfo is null");
			return;
		}

		final String userId = localUserInfo.getUser_uid();
		final String userSig = localUserInfo.getWxUsersig();
		// 传入的 userSig 不能为空
		if (TextUtils.isEmpty(userSig)) {
			Log.e(logTag, "tuiLogin: wx_usersig is empty, cannot login to TUI");
			return;
		}

		final int sdkAppId = 0; // TUI 的 SDKAppID
		// The failure path only logs; the success path fills CallConfig from the local user and
		// sets up the call kit.
		TUILogin.login(TUILogin.getAppContext(), sdkAppId, userId, userSig, new TUICallback() {
			@Override
			public void onError(int code, String desc) {
				Log.e(logTag, "login fail errorCode: " + code + " errorMessage:" + desc);
			}
			@Override
			public void onSuccess() {
				Log.i(logTag, "login onSuccess");
				CallConfig.sdkAppId = localUserInfo.getUser_uid();
				UserEntity userInfo = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
				if (userInfo != null && userInfo.getUserAvatarFileName() != null
						&& !userInfo.getUserAvatarFileName().isEmpty()) {
					// An uploaded avatar maps to its S3 object under Avatar/User/; otherwise an
					// avatar URL is built from the uid.
					CallConfig.userId = S3Url.buildS3Url("Avatar/User/" + userInfo.getUserAvatarFileName());
				} else {
					CallConfig.userId = AvatarUtils.buildUserAvatarUrl(localUserInfo.getUser_uid());
				}
				// Holds the nickname, or an empty string when no local user is present; it is
				// passed to setSelfInfo together with the avatar URL.
				CallConfig.userSig = userInfo != null ? userInfo.getNickname() : "";
				// 显示自己的昵称和头像
				TUICallKit.createInstance(TUILogin.getAppContext()).setSelfInfo(CallConfig.userSig, CallConfig.userId, null);

				// 开启悬浮窗
				TUICallKit.createInstance(TUILogin.getAppContext()).enableFloatWindow(CallConfig.cameraOn);
				// 开启虚拟背景
				TUICallKit.createInstance(TUILogin.getAppContext()).enableVirtualBackground(CallConfig.micOn);
				// 开启来电横幅
				TUICallKit.createInstance(TUILogin.getAppContext()).enableIncomingBanner(CallConfig.speakerOn);


				// 重新注册来电监听
				MyApplication.reRegisterCallObserver();
				
				// 设置多设备同时登录能力（延迟执行，确保TUICallEngine已创建）
				android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Both outcomes are only logged.
						TUICallEngine.createInstance(TUILogin.getAppContext()).enableMultiDeviceAbility(true, new TUICommonDefine.Callback() {
							@Override
							public void onError(int errCode, String errMsg) {
								Log.e(logTag, "开启多设备登录功能失败: errCode=" + errCode + ", errMsg=" + errMsg);
							}

							@Override
							public void onSuccess() {
								Log.i(logTag, "多设备登录功能已开启");
							}
						});
					}
				}, 1000); // 延迟1秒执行
	    	}
		});

	}
	
	public static void navigateToMain(Activity activity) {
		// 跳转到主界面
		Intent mainIntent = ActivityIntents.getMainActivityIntent(activity);
		activity.startActivity(mainIntent);
		// The caller finishes, so back navigation does not return to it.
		activity.finish();
	}

	/** 登录IM的长连接服务器 */
	public static void login(Activity activity, String id, String token, Observer observer) {
		CryptoAssetManager.getInstance().setLoginToken(token, "YOUR_APP_KEY");
		// A logout released the IM listeners; set them up again (no-op while they are in place).
		MyApplication.getApplication(activity).getCoreManager().prepareWalletSession();

		// 准备好登陆到IM服务端所需要的登陆包
		PLoginInfo p = new PLoginInfo(id, token, "android");
		// Uses the same device name as the HTTP request, and as channel name the sessionId parsed
		// from devices in LoginTask.onResult.
		p.setLoginDeviceName(getDeviceInfo(activity));
		p.setChannelName(MyApplication.loginSessionId);
		ImLoginTask task = new ImLoginTask(p, activity, id, token, observer);
		// The outcome is delivered to ImLoginTask.onLoginSent.
		task.send();
	}

	/**
	 * True only for a non-null activity that is neither finishing nor destroyed; checked before
	 * dialogs are shown from async callbacks.
	 */
	static final boolean isActivityAlive(Activity pActivity) {
        if(pActivity == null) return false;
        if(pActivity.isFinishing()) return false;
        return !pActivity.isDestroyed();
    }

	public static LoginInfo2 buildLoginInfo(Activity activity, String loginName, String loginPsw, String adrsTar, String adrsTRC20, String adrsTon, String adrsSolana) {
		String deviceInfo = getDeviceInfo(activity);
		String android_id = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID and Build.SERIAL are joined with no separator.
		String deviceId = android_id + Build.SERIAL;

		final LoginInfo2 li = new LoginInfo2();
		li.setLoginName("");
		li.setLoginPsw("");
		li.setClientVersion("" + LoginHelper.getVersionCode());
		li.setClientVersionName(LoginHelper.getVersionName());
		li.setDeviceInfo(deviceInfo);
		li.setOsType(HttpRestHelper.getOsType(activity));
		li.setDeviceID(deviceId);
		li.setAppKey("YOUR_APP_KEY");

		//wallet相关参数
		li.setUser_walletaddress(adrsTar);
		li.setUser_walletaddress_tron(adrsTRC20);
		li.setUser_walletaddress_ton(adrsTon);
		li.setUser_walletaddress_solana(adrsSolana);

		//登陆时间
		li.setLoginTime(""+System.currentTimeMillis());

		//客户端语言
		String languageCode = LanguageCodeUtils.getLanguageCode(activity);
		li.setLanguage(languageCode);

		// 构建待签名的JSON字符串（使用固定顺序）
		String dataToSign = "{"
				+ "\"appKey\":\"" + "YOUR_APP_KEY" + "\""
				+ ",\"loginName\":\"" + "" + "\""
				+ ",\"user_walletaddress\":\"" + adrsTar + "\""
				+ ",\"user_walletaddress_tron\":\"" + adrsTRC20 + "\""
				+ ",\"user_walletaddress_ton\":\"" + adrsTon + "\""
				+ ",\"user_walletaddress_solana\":\"" + adrsSolana + "\""
				+ ",\"clientVersion\":\"" + li.getClientVersion() + "\""
				+ ",\"clientVersionName\":\"" + li.getClientVersionName() + "\""
				+ ",\"loginPsw\":\"" + "" + "\""
				+ ",\"deviceInfo\":\"" + deviceInfo + "\""
				+ ",\"osType\":\"" + li.getOsType() + "\""
				+ ",\"deviceID\":\"" + (li.getDeviceID() != null ? li.getDeviceID() : "") + "\""
				+ ",\"loginTime\":\"" + li.getLoginTime() + "\""
				+ ",\"language\":\"" + languageCode + "\""
				+ "}";
		System.out.println("jsonString2 is " + dataToSign);

		// 使用ChatWalletHelper签名
		byte[] msg = dataToSign.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// 使用 APP 上下文创建 ChatWalletHelper
		android.content.Context appContext = activity.getApplicationContext();
		// The JSON text above is built by hand in a fixed key order, from the same values set on
		// li, so the signature covers exactly those fields. Changing any value or the order
		// changes what is signed. It is signed for address adrsTar.
		ChatWalletHelper helper = new ChatWalletHelper(appContext);
		String signature = helper.createSignMessage(adrsTar, msg);

		// When createSignMessage returns null, the request goes out without walletSign.
		if (signature != null) {
			li.setWalletSign(signature);
		}

		return li;
	}

	/**
	 * Six characters drawn uniformly from the 62 letters and digits with SecureRandom.
	 */
	private static String randomSuffix() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder(6);
		Random rnd = new SecureRandom();
		for (int i = 0; i < 6; i++) {
			sb.append(chars.charAt(rnd.nextInt(chars.length())));
		}
		return sb.toString();
	}


	public static int getVersionCode() {
		return versionCode;
	}

	public static String getVersionName() {
		return versionName;
	}

	/**
	 * 获取设备信息字符串
	 *
	 * @param activity Android上下文环境
	 * @return 设备信息字符串，格式：制造商 型号_后缀
	 */
	public static String getDeviceInfo(Activity activity) {
		// Gives "<manufacturer> <model>_<suffix>", where the suffix is six characters from
		// getDeviceSuffix.
		BusinessIntelligence bi = new BusinessIntelligence(activity);
		// 传入 activity 用于写入后缀
		String suffix = getDeviceSuffix(activity);
		return bi.getManufacturer() + " " + bi.getModel() + "_" + suffix;
	}
	
	/**
	 * 构建统一格式的 User-Agent（Pigeon 平台 版本名(版本号)）
	 * @param ctx Android 上下文（用于判定 osType）
	 * @return User-Agent 字符串
	 */
	public static String buildUserAgent(Context ctx) {
		// A null context falls back to the osType "android"; e.g. versionName 2.1 and versionCode
		// 21 end the string with "android 2.1(21)".
		String osType = (ctx != null) ? HttpRestHelper.getOsType(ctx) : "android";
		return "Pigeon " + osType + " " + versionName + "(" + versionCode + ")";
	}

	/** Android8+ 使用 SHA-256(ANDROID_ID|MANUFACTURER|MODEL) 截取 6 位；否则使用持久化的随机后缀 */
	private static String getDeviceSuffix(Context ctx) {
		// Preference file login_info, key bi_random_suffix, keeps the last suffix handed out.
		android.content.SharedPreferences sp = ctx.getSharedPreferences("login_info", android.content.Context.MODE_PRIVATE);

		// 优先通过 SHA-256 计算
		String androidId = android.provider.Settings.Secure.getString(ctx.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The hash path needs API 26 or later and an ANDROID_ID that is non-empty and not the one
		// excluded value; otherwise the stored or a random suffix is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String hashInput = androidId + "|" + manufacturer + "|" + model;
			try {
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
				byte[] out = sha256.digest(hashInput.getBytes(StandardCharsets.UTF_8));
				String hex = toHex(out);
				// The suffix is the first six hex digits, i.e. the first three digest bytes; e.g.
				// bytes 3F 9A 0C give "3F9A0C".
				String suffix = hex.substring(0, 6).toUpperCase();
				// 把算出来的覆盖为最新
				String saved = sp.getString("bi_random_suffix", null);
				// Written back only when it differs, so a later fallback path, such as a missing
				// SHA-256, reuses this same value.
				if (saved == null || !suffix.equalsIgnoreCase(saved)) {
					sp.edit().putString("bi_random_suffix", suffix).apply();
				}
				return suffix;
			} catch (NoSuchAlgorithmException e) {
				Log.w(logTag, "Failed to compute SHA-256 for device suffix", e);
			}
		}

		// 读持久化的后缀
		String saved = sp.getString("bi_random_suffix", null);
		// Only a saved value of exactly six characters is reused; anything else is replaced by a
		// fresh random suffix that is then kept.
		if (saved != null && saved.length() == 6) {
			return saved; // 自始至终使用同一个后缀
		}

		String suffix = randomSuffix();
		sp.edit().putString("bi_random_suffix", suffix).apply();
		return suffix;
	}

	private static void loadPackageInfo() {
		try {
			Context ctx = MyApplication.getInstance();
			if (ctx != null) {
				// Uses the application instance; when it is null, the defaults of 0 and empty
				// stay.
				PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				versionCode = p.versionCode;
				versionName = p.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(logTag, "读程序版本信息时出错," + e.getMessage(), e);
		}
	}

	private static String toHex(byte[] data) {
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[data.length * 2];
		for (int j = 0; j < data.length; j++) {
			// Masking with 0xFF maps a negative byte to 0–255: byte -81 gives v=175, high nibble
			// 10 gives 'A', low nibble 15 gives 'F', so "AF".
			int v = data[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
