/*
 * Static helpers for the chat app: logging out and returning to the login screen, expired-session
 * and fatal-error dialogs, result toasts, cache directory lookup, a date string, a mention check,
 * a locale check, an API success check and whitespace trimming. The expired-session path runs
 * showTokenInvalidDialogAsync, which posts showTokenInvalidDialog to the UI thread. That method
 * uses the static currentDialog so only one such dialog shows at a time. Its button calls
 * onTokenInvalidConfirmed, which opens the login page and clears
 * HttpRestHelper.tokenInvalidNotified. The fatal-error dialog's OK button is a
 * ReloginOnClickListener, which logs out.
 */
package com.selsatec.chat.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.leon.funwallet.tokenSupport.Constants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.common.ActivityStack;
import callsettings.WalletStore;
import app.util.ThreadUtils2;

public abstract class AppUtils
{
	  public static final String LOG_TAG = "u";
	  /**
	   * The expired-session dialog last shown; it is read and replaced only inside
	   * showTokenInvalidDialog, which always runs on the UI thread.
	   */
	  private static Dialog currentDialog = null;

	/**
	 *  关闭当前账号登陆，重启到登陆界面（先释放资源后，再打开账号登陆界面）
	 * @param context
	 */
	public static void openLoginPage(Context context) {
		// The callback runs after logout has finished. It clears auto-login using the caller's
		// context, but starts the login screen from the application context.
		LoginActivity.logout(MyApplication.getInstance(), false, (o, arg)->{
			LoginInfoStore.setAutoLogin(context, false);
			Context ctx = MyApplication.getInstance();

			Intent intent = ActivityIntents.getLogoutLoginIntent(ctx);
			// 从非Activity上下文启动界面需要此标志
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		});
	}

    public static void showFatalErrorDialogAsync(Context context){
    	// Dialogs must be built on the Android main thread, so this wrapper lets background code
    	// ask for one.
    	ThreadUtils2.runOnUiThread(()->{
    		showFatalErrorDialog(context);
    	});
    }
    
  @SuppressLint({"SimpleDateFormat"})
  public static String getCurrentDate()
  {
    // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
    // result is a zero-padded year-month-day string in the default time zone.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    return df.format(new Date());
  }
  
  /**
	 * 取默认的缓存目录
	 * 
	 * @return
	 */
	public static File getDefaultCacheDir(){
		return getCacheDir(MyApplication.getInstance());
	}
	
	/**
	 * 取默认的缓存目录
	 * 
	 * @param context
	 * @return
	 */
  public static File getCacheDir(Context context)
  {
    try
    {
      File saveRealDir = context.getExternalCacheDir();
      // The external cache dir is null when external storage is unavailable, so the internal cache
      // dir is used instead.
      return (saveRealDir == null ? context.getCacheDir() : saveRealDir);
    }
    catch (Exception ex)
    {
    	Log.w(LOG_TAG, ex);
    }
	// Reached only when the lookup threw, so callers must handle null.
	return null;
  }
    
    /**
     * 取当前毫秒数
     * @return
     */
    public static long currentTimeMillis()
    {
    	return System.currentTimeMillis();
    }

	/**
	 * at me时，判断atList中是否包含了(自己是否被at)了.
	 * @param atList
	 * @return
	 */
	public static boolean isAtMe(String[] atList)
	{
		// A null or empty list means nobody was mentioned.
		if(atList == null || atList.length == 0)
			return false;
		
		try 
		{
			// Any exception in this chain, such as a null link, is caught below and yields false.
			String myUserId = MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
			// This returns before the "0" check, so with no local user id even an @all list gives
			// false.
			if(myUserId == null || myUserId.isEmpty())
				return false;

			// "0" 表示@所有人
			boolean atAll = app.common.AppUtils.isInStringArray(atList, "0");
			// 所有人或自己在@列表中
			return atAll || app.common.AppUtils.isInStringArray(atList, myUserId);
		} 
		catch(Exception e) 
		{
			Log.w(LOG_TAG, "isAtMe 判断异常", e);
			return false;
		}
	}

	/**
	 * 是否为中文语言.
	 */
	public static boolean isChineseLocale() {
		String language = Locale.getDefault().getLanguage();  // 获得此设备的所设的语言
		System.out.println("[DEBUG] 此设备的语言是(getLanguage)：" + language);
		// Both the default locale language and the language chosen in the app must be "zh".
		return language != null && language.equalsIgnoreCase("zh") && "zh".equalsIgnoreCase(LocaleUtils.getLocale(MyApplication.getInstance()).getLanguage());
	}

	/**
	 * 返回是否成功的标志值（用于通用API接口判断）.
	 * @param status
	 * @return
	 */
	public static boolean isSuccessCode(String status) {
		// Only the exact string "10000" counts; null, "10000 " or any other value gives false.
		return ("10000").equals(status);
	}

	/**
	 * 显示不可恢复故障的提示框.
	 */
	private static void showFatalErrorDialog(Context context)
	{
		try
		{
			// Any exception while building or showing the dialog is only logged, so the user sees
			// nothing.
			new AlertDialogs.Builder(context)
					.setTitle(context.getResources().getString(R.string.general_prompt))
					.setMessage("很遗憾，出现不可恢复故障，请退出APP后再试。")
					.setPositiveButton(context.getResources().getString(R.string.general_ok), new ReloginOnClickListener(context))
					.show();
		}
		catch (Exception e)
		{
			Log.w(LOG_TAG, e);
		}
	}

	private static void onTokenInvalidConfirmed(Context context, DialogInterface dialog, int which)
	{
		openLoginPage(context);
		// The flag is cleared after the login page is requested. The catch in
		// showTokenInvalidDialog also clears it, so it is reset on both the confirm path and the
		// failure path.
		HttpRestHelper.tokenInvalidNotified = false;
	}

	/**
	 * 显示登录失效的提示框，无前台界面时只弹出提示.
	 * @param context
	 * @param content 提示内容
	 * @param title 提示标题
	 */
	private static void showTokenInvalidDialog(Context context, String content, String title)
	{
		try
		{
			Activity activity = ActivityStack.getTopActivity();
			// With no foreground activity there is no window for a dialog, so only a toast is
			// shown and the method returns before any other state changes.
			if(activity == null)
			{
				WidgetUtils.showToast(context, content, WidgetUtils.ToastType.WARN);
				return;
			}
			LoginInfoStore.setAutoLogin(context, false);
			// The stored ETH wallet address is kept only when content exactly equals the
			// HTTP-specific expiry text. A null content throws here and is caught below.
			if(!content.equals(context.getString(R.string.token_invalid_content_for_http)))
			{
				new WalletStore(context).removeAddress(Constants.addressETH);
			}
			Dialog dialog = currentDialog;
			// If a dialog is already showing, the new title and content are dropped. The
			// auto-login and wallet steps above have still run.
			if(dialog != null && dialog.isShowing())
			{
				return;
			}
			// The dialog is built on the top activity rather than the given context, because a
			// dialog needs an activity window. It can't be cancelled or dismissed by touch, so the
			// button is the only way out.
			currentDialog = new AlertDialogs.Builder(activity).setTitle(title).setMessage(content).setCancelable(false)
					.setPositiveButton(context.getString(R.string.general_got_it), (di, which) -> onTokenInvalidConfirmed(context, di, which))
					.show();
			currentDialog.setCanceledOnTouchOutside(false);
		}
		catch (Exception e)
		{
			Log.w(LOG_TAG, e);
			// A failed attempt clears the flag so it is not left set without a dialog.
			HttpRestHelper.tokenInvalidNotified = false;
		}
	}

	public static void showTokenInvalidDialogAsync(Context context, String title, String content)
	{
		// The public method takes (title, content) but the private one takes (content, title), so
		// the lambda swaps them back.
		ThreadUtils2.runOnUiThread(() -> showTokenInvalidDialog(context, content, title));
	}

	public static void showResultToast(Context context, boolean success, int textResId, int duration)
	{
		showResultToast(context, success, context.getString(textResId), duration);
	}

	/**
	 * 显示带成功/失败图标的居中提示.
	 */
	public static void showResultToast(Context context, boolean success, String text, int duration)
	{
		// The layout is inflated with no parent and becomes the toast's whole view.
		View view = LayoutInflater.from(context).inflate(R.layout.common_toast, null);
		((TextView) view.findViewById(R.id.common_toast_text)).setText(text);
		ImageView iconView = (ImageView) view.findViewById(R.id.common_toast_icon);
		// success picks the "right" icon; false picks the "wrong" one.
		int iconResId = success ? R.drawable.common_toast_image_right : R.drawable.common_toast_image_wrong;
		iconView.setImageDrawable(context.getResources().getDrawable(iconResId));
		Toast toast = new Toast(context);
		// The toast is centred vertically with zero offsets. duration goes straight to Toast, so
		// it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(view);
		toast.show();
	}

	/**
	 * 将字符串的头部和尾部的空白字符清除掉。
	 * @param s 要处理的字符串
	 * @return 返回头部和尾部的空白字符清除掉的字符串
	 */
	public static String trimString(String s)
	{
		// null and "" are returned unchanged.
		if(s == null || s.isEmpty())
			return s;

		// Two anchored regex passes strip leading and then trailing runs of \s, so "  hi there \t"
		// becomes "hi there". Unlike String.trim(), only regex whitespace (space, \t, \n, \x0B,
		// \f, \r) is removed.
		s = s.replaceFirst("^\\s+", "");
		s = s.replaceFirst("\\s+$", "");

		return s;
	}
}
