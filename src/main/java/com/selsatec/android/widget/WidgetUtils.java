/*
 * Static helpers shared by the screens. They cover typed toasts, alert and confirm dialogs built
 * on AlertDialogBuilder, dp-to-pixel conversion and small view changes, keyword colouring,
 * keyboard and text-field helpers, a live input length counter, address shortening, reading text
 * and bitmaps from assets, and day-based time arithmetic. Many public methods only forward to one
 * implementation under another name, so behaviour changes belong in the target method. The class
 * also holds public static fields that any code in the process can read and write.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * UI工具类：提示、对话框、尺寸换算、输入框辅助以及服务端时间。
 */
public class WidgetUtils {

    /** 提示的类型 */
    public enum ToastType {
        /**
         * Only ERROR, WARN and OK add a prefix to the toast text; INFO shows the message
         * unchanged.
         */
        OK, INFO, WARN, ERROR
    }

    /** 一个用户在某一时刻的记录（如表情回复） */
    public static class UidTime {
        public String uid;
        public long timestamp;

        public UidTime(String uid, long timestamp) {
            this.uid = uid;
            this.timestamp = timestamp;
        }
    }

    /**
     * One day in milliseconds (86,400,000). It is a long so that multiplying by a day count is
     * done in long arithmetic.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** IM服务端最近一次下发的时间及其到达时的本机时间 */
    public static long serverTime;
    public static long serverTimeReceivedAt;
    public static long lastHeartbeatServerTime;
    public static long lastHeartbeatLocalTime;
    public static long baseTime;
    public static long openTime;
    public static long startTime;
    public static long expireCheckTime;
    public static long serverTimeOffset;
    public static long currentTimestamp;
    public static long currentServerTime;
    /** 最近一次IM登录的结果描述 */
    public static String loginMessage;
    /** 随每个请求提交的标记（"ff"） */
    public static String requestFlag;
    public static int configValue;

    // ------------------------------------------------------------------ 提示

    public static void showToast(Context context, String message, ToastType type) {
        // Every toast overload, short or long, ends in show, which applies the null check and the
        // type prefix.
        show(context, message, type, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, ToastType type) {
        showToast(context, context.getString(resId), type);
    }

    /**
     * With no type given, INFO is used, so the text is shown without a prefix.
     */
    public static void showToast(Context context, String message) {
        showToast(context, message, ToastType.INFO);
    }

    public static void showLongToast(Context context, String message, ToastType type) {
        show(context, message, type, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, int resId, ToastType type) {
        showLongToast(context, context.getString(resId), type);
    }

    /**
     * Same as showLongToast under another name; the showToastShort, showToastAlert and showTip
     * overloads below likewise forward to the short toast.
     */
    public static void showToastLong(Context context, String message, ToastType type) {
        showLongToast(context, message, type);
    }

    public static void showToastLong(Context context, int resId, ToastType type) {
        showLongToast(context, resId, type);
    }

    public static void showToastShort(Context context, int resId, ToastType type) {
        showToast(context, resId, type);
    }

    public static void showToastShort(Context context, String message, ToastType type) {
        showToast(context, message, type);
    }

    public static void showToastAlert(Context context, String message, ToastType type) {
        showToast(context, message, type);
    }

    public static void showTip(Context context, int resId, ToastType type) {
        showToast(context, resId, type);
    }

    public static void showTip(Context context, String message, ToastType type) {
        showToast(context, message, type);
    }

    /** 可在任意线程调用 */
    public static void showToastOnUiThread(final Activity activity, final String message, final ToastType type) {
        // runOnUiThread shows the toast at once when already on the main thread and otherwise
        // posts it. The activity itself must not be null here, even though show accepts a null
        // context.
        activity.runOnUiThread(() -> showToast(activity, message, type));
    }

    private static void show(Context context, String message, ToastType type, int duration) {
        // A null context drops the message without showing anything.
        if (context == null) {
            return;
        }
        // The prefix depends on the type: WARN with "Disk full" shows "! Disk full", ERROR
        // prepends "✖ " and OK prepends "✔ ".
        String prefix = type == ToastType.ERROR ? "✖ " : type == ToastType.WARN ? "! " : type == ToastType.OK ? "✔ " : "";
        // The application context is used so the toast does not keep a reference to the calling
        // activity.
        Toast.makeText(context.getApplicationContext(), prefix + message, duration).show();
    }

    // ------------------------------------------------------------------ 对话框

    public static void showAlert(Context context, String title, CharSequence message) {
        // An activity that is finishing gets no dialog, because adding a window for it can throw.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // The positive button has a null listener, so it only closes the dialog.
        new AlertDialogs.AlertDialogBuilder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.general_ok, null).show();
    }

    public static void showAlertDialog(Context context, String title, String message) {
        showAlert(context, title, message);
    }

    /** 确认框：确定时调用 okCallback，取消时调用 cancelCallback（均可为null），参数为对话框 */
    public static void showConfirmDialog(Context context, String message, String title,
                                         final Consumer<Object> okCallback, final Consumer<Object> cancelCallback) {
        // Each callback receives the DialogInterface as an Object. Standard alert buttons close
        // the dialog themselves. Closing it with back or an outside touch calls neither callback.
        new AlertDialogs.AlertDialogBuilder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.general_ok, (dialog, which) -> {
                    if (okCallback != null) okCallback.accept(dialog);
                })
                .setNegativeButton(R.string.general_cancel, (dialog, which) -> {
                    if (cancelCallback != null) cancelCallback.accept(dialog);
                }).show();
    }

    // ------------------------------------------------------------------ 尺寸、视图

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10dp at density 2.75
        // gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Only layout params that support margins are changed; for other views the call does
        // nothing. requestLayout applies the new margins.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public static void setMinWidth(TextView view, int minWidth) {
        // Both the TextView minimum and the View minimum are set to the same pixel value.
        view.setMinWidth(minWidth);
        view.setMinimumWidth(minWidth);
    }

    public static void setTextViewDrawableLeft(Context context, int drawableResId, TextView view) {
        Drawable d = ContextCompat.getDrawable(context, drawableResId);
        if (d != null) {
            // setCompoundDrawables draws nothing without bounds, so the drawable's intrinsic size
            // is used. A null drawable leaves the left slot empty.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        view.setCompoundDrawables(d, null, null, null);
    }

    public static void setButtonIcon(Context context, int drawableResId, TextView button) {
        setTextViewDrawableLeft(context, drawableResId, button);
    }

    public static Bitmap getBitmapFromView(View view) {
        // A view that has not been laid out has zero size, and createBitmap rejects zero
        // dimensions, so null is returned instead.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The white fill comes first so transparent parts of the view come out white in the
        // bitmap.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bmp;
    }

    /** 让被定位到的消息闪一下背景，仅一次 */
    public static void highlightOnce(Message message, final View view) {
        // The message's one-time flag is cleared before the flash, so binding the same message
        // again does not repeat it.
        message.setHighlightOnce(false);
        // The earlier background, which may be null, is put back 1000 ms later.
        final Drawable old = view.getBackground();
        view.setBackgroundColor(0x55FFC107);
        view.postDelayed(() -> view.setBackground(old), 1000);
    }

    /** 关键字着色 */
    public static SpannableStringBuilder buildHighlightedText(Context context, String text, String keyword, int colorResId) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        if (text != null && keyword != null && keyword.length() > 0) {
            // Matching ignores case because both the text and the keyword are lowered before
            // searching.
            String lower = text.toLowerCase();
            String key = keyword.toLowerCase();
            int color = ContextCompat.getColor(context, colorResId);
            // Each search starts after the end of the previous match, so matches never overlap:
            // "aaa" with keyword "aa" colours only the first two characters.
            for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
                sb.setSpan(new ForegroundColorSpan(color), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    // ------------------------------------------------------------------ 输入框

    public static void hideSoftInput(Context context, View view) {
        // A null context or view makes this a no-op. The keyboard is hidden for the view's window
        // token.
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideInputMethod(Context context, View view) {
        hideSoftInput(context, view);
    }

    public static void setTextEditable(TextView view, boolean editable) {
        // All four flags take the same value, so a read-only field cannot take focus or show a
        // cursor and is also disabled.
        view.setFocusable(editable);
        view.setFocusableInTouchMode(editable);
        view.setCursorVisible(editable);
        view.setEnabled(editable);
    }

    public static void configureEditText(TextView view, boolean editable) {
        setTextEditable(view, editable);
    }

    public static void focusEditText(final EditText view, boolean showKeyboard) {
        view.requestFocus();
        // The cursor is placed after the existing text.
        view.setSelection(view.getText().length());
        if (showKeyboard) {
            // The request is posted so it runs after the focus change has been handled.
            // SHOW_IMPLICIT lets the system decline to show the keyboard.
            view.post(() -> ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    /** 在 countView 中显示输入长度（有长度上限时显示“长度/上限”） */
    public static void bindLengthCounter(TextView input, final TextView countView) {
        int max = -1;
        // Every filter is checked and the last LengthFilter wins. With no LengthFilter, max stays
        // -1 and only the length is shown.
        for (InputFilter f : input.getFilters()) {
            if (f instanceof InputFilter.LengthFilter) {
                max = ((InputFilter.LengthFilter) f).getMax();
            }
        }
        final int maxLength = max;
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // E.g. 5 characters with a limit of 20 shows "5/20"; without a limit it shows "5".
                countView.setText(maxLength > 0 ? s.length() + "/" + maxLength : String.valueOf(s.length()));
            }
        };
        input.addTextChangedListener(watcher);
        // The watcher runs once right away so the counter matches the initial text. A plain
        // TextView has no Editable, so its text is wrapped instead.
        watcher.afterTextChanged(input.getEditableText() != null ? input.getEditableText() : new SpannableStringBuilder(input.getText()));
    }

    public static void bindInputLengthCounter(TextView input, TextView countView) {
        bindLengthCounter(input, countView);
    }

    public static void setLengthCountView(TextView input, TextView countView) {
        bindLengthCounter(input, countView);
    }

    // ------------------------------------------------------------------ 文本

    /** 钱包地址缩写：前6位...后4位 */
    public static String shortenAddress(String address) {
        // Null, or text of 12 characters or fewer, comes back unchanged. Longer text keeps its
        // first 6 and last 4 characters, e.g. "abcdefghijklmnop" becomes "abcdef...mnop".
        if (address == null || address.length() <= 12) {
            return address;
        }
        return address.substring(0, 6) + "..." + address.substring(address.length() - 4);
    }

    public static String formatAddress(String address) {
        return shortenAddress(address);
    }

    // ------------------------------------------------------------------ assets

    /** 读取assets中的文本文件，失败返回null */
    public static String readAssetText(Context context, String assetPath) {
        // The whole asset is read into memory and decoded as UTF-8. Any failure, including a
        // missing asset, returns null.
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) {
                out.write(buf, 0, r);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** 读取assets中的图片并缩放到给定尺寸，失败返回null */
    public static Bitmap loadAssetBitmap(Context context, String assetPath, int height, int width) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            // If either target size is zero or negative, the bitmap is returned unscaled. If
            // decoding fails, null is returned.
            if (bmp == null || width <= 0 || height <= 0) {
                return bmp;
            }
            // createScaledBitmap takes width before height, while this method's parameters give
            // height first; filtering is on.
            return Bitmap.createScaledBitmap(bmp, width, height, true);
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ 自动清除（天数）时间计算

    /** 起始时间加上给定天数后的时间点（毫秒） */
    public static long calcExpireTime(long fromTime, long days) {
        // E.g. 3 days from 1,000 ms gives 1,000 + 3 × 86,400,000 = 259,201,000 ms. Negative days
        // move the time back.
        return fromTime + days * DAY_MILLIS;
    }

    /**
     * Every method below returns calcExpireTime under another name, with the same arguments.
     */
    public static long calcExpirationTime(long fromTime, long days) {
        return calcExpireTime(fromTime, days);
    }

    public static long computeCloseTime(long fromTime, long days) {
        return calcExpireTime(fromTime, days);
    }

    public static long getExpireTimestamp(long fromTime, long days) {
        return calcExpireTime(fromTime, days);
    }

    public static long calculateExpireTime(long fromTime, long days) {
        return calcExpireTime(fromTime, days);
    }

    public static long calcEndTime(long fromTime, long days) {
        return calcExpireTime(fromTime, days);
    }

    public static long offsetTime(long fromTime, long days) {
        return calcExpireTime(fromTime, days);
    }
}
