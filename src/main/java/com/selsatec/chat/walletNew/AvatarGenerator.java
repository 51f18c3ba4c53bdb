/*
 * Draws 200-pixel square letter avatars on a diagonal two-colour gradient. generateAvatar gets its
 * colours from getColors. getColors returns a pair stored for the userId in shared preferences, or
 * else picks a palette row from the userId's last character and stores that pair through
 * saveColors. Finished bitmaps are kept in a shared LruCache keyed by userId and letter.
 * firstLetter picks the letter to draw, and getDefaultColor repeats the row rule without touching
 * preferences.
 */
package com.selsatec.chat.walletNew;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.selsatec.chat.MyApplication;

import java.util.regex.Pattern;

/**
 * 头像生成器，根据userId生成具有渐变背景的默认纯字母头像。
 */
public abstract class AvatarGenerator {

    /** 预定义的渐变色列表 */
    private static final String[][] PALETTE = {
            {"#9BE1FF", "#6CC2FF"},
            {"#DEC1FF", "#D29CFF"},
            {"#C2FFCB", "#5CCA6D"},
            {"#FFDFC4", "#FFC28E"},
            {"#FFC3C3", "#FF8E8E"},
            {"#FFEFCD", "#EDC56F"},
            {"#EAD5E5", "#AA7AA1"},
            {"#D0F6FF", "#74E5FF"},
            {"#CAD6FF", "#7494FF"},
            {"#FFD5FC", "#FE95F7"}
    };

    /**
     * split takes a regular expression in which | means alternation, so the literal separator
     * written by saveColors has to be quoted.
     */
    private static final String COLOR_SEPARATOR = Pattern.quote("|||");
    /**
     * Created when the class is first loaded, so MyApplication.getInstance() must already return
     * the application by then.
     */
    private static final SharedPreferences colorPrefs = MyApplication.getInstance().getSharedPreferences("color_prefs", Context.MODE_PRIVATE);

    /**
     * 生成头像缓存，避免重复创建bitmap
     */
    private static final LruCache<String, Bitmap> avatarCache = new LruCache<>(100);

    /**
     * 生成头像，提供letter参数
     *
     * @param letter 显示在头像中央的字母
     * @param userId 注册用户的userId，用于生成颜色
     * @return 生成的头像bitmap
     */
    public static Bitmap generateAvatar(String letter, String userId) {
        // An empty letter is drawn as #, but an empty userId returns null because both the colours
        // and the cache key need it.
        String displayLetter = TextUtils.isEmpty(letter) ? "#" : letter;
        if (TextUtils.isEmpty(userId)) {
            Log.w("DefaultAvatarGenerator", "generateAvatar: userId is empty, return null");
            return null;
        }
        Log.d("DefaultAvatarGenerator", "generateAvatar -> userId: " + userId + ", letter: " + displayLetter);

        // 使用LruCache缓存生成的bitmap
        final String cacheKey = userId + "_" + displayLetter;
        // userId 1007 with letter A is keyed 1007_A; a hit hands back the same Bitmap object, so
        // every caller shares it.
        Bitmap cached = avatarCache.get(cacheKey);
        if (cached != null) {
            Log.d("DefaultAvatarGenerator", "generateAvatar: cache hit for " + cacheKey);
            return cached;
        }

        // Index 0 colours the top-left corner and index 1 the bottom-right corner of the gradient
        // drawn below.
        String[] colors = getColors(userId);
        int startColor = Color.parseColor(colors[0]);
        int endColor = Color.parseColor(colors[1]);

        int width = 200;
        int height = 200;
        // Each bitmap takes 200 × 200 × 4 = 160,000 bytes, and the cache counts entries rather
        // than bytes, so its 100 entries can hold about 16 MB.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 背景渐变
        LinearGradient gradient = new LinearGradient(0, 0, 200, 200, startColor, endColor, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(gradient);
        canvas.drawRect(0, 0, width, height, paint);

        // 绘制字母
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(80);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // 绘制文本
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Centres the glyph box vertically; ascent is negative, so descent minus ascent is the
        // text height. With ascent -74 and descent 20, baseline = 100 + 47 - 20 = 127.
        float baseline = height / 2f + (fm.descent - fm.ascent) / 2f - fm.descent;
        canvas.drawText(displayLetter, width / 2f, baseline, textPaint);

        // 缓存结果
        avatarCache.put(cacheKey, bitmap);
        return bitmap;
    }

    /**
     * 返回字符串的第一个字符（正确处理国旗emoji等复合字符）
     *
     * @param username 输入的用户名
     * @return 用户名的第一个字符或国旗emoji
     */
    public static String firstLetter(String username) {
        // Null, empty and blank names all yield #.
        if (TextUtils.isEmpty(username)) return "#";
        String trimmed = username.trim();
        if (TextUtils.isEmpty(trimmed)) return "#";

        if (trimmed.length() > 0) {
            int cp = trimmed.codePointAt(0);
            String letter = new String(Character.toChars(cp));

            // 处理国旗emoji等需要两个 code point 组成的符号
            if (cp >= 0x1F1E6 && cp <= 0x1F1FF) {
                int nextIndex = letter.length();
                if (trimmed.length() > nextIndex) {
                    int cp2 = trimmed.codePointAt(nextIndex);
                    if (cp2 >= 0x1F1E6 && cp2 <= 0x1F1FF) {
                        letter += new String(Character.toChars(cp2));
                    }
                }
            }

            // 转大写字母
            if (letter.matches("[a-z]")) {
                letter = letter.toUpperCase();
            }

            return letter;
        }
        return "#";
    }

    /**
     * 获取背景渐变色，如果没有，则根据userId生成并存储颜色。
     *
     * @param userId 注册用户的userId
     * @return 包含两个颜色字符串的数组，代表渐变色
     */
    public static String[] getColors(String userId) {
        // A stored pair takes priority over the palette rule, so a user keeps the gradient first
        // saved for them.
        String stored = colorPrefs.getString("user_color_mapping" + userId, "");
        if (!TextUtils.isEmpty(stored)) {
            return stored.split(COLOR_SEPARATOR);
        }

        // 根据 userId 最后一个字符数字计算颜色
        char lastChar = userId.charAt(userId.length() - 1);
        int index = lastChar - '0'; // 对于数字，减去 '0' 获得数字值
        if (index < 0 || index >= PALETTE.length) {
            index = Math.abs(index) % PALETTE.length; // 防止越界
        }
        String[] pick = PALETTE[index];

        saveColors(userId, pick);
        return pick;
    }

    /**
     * 用于显示指定颜色
     */
    public static String getDefaultColor(String userId) {
        // Uses the same row rule as getColors but never reads stored pairs; an empty userId gets
        // row 0.
        if (TextUtils.isEmpty(userId)) {
            return PALETTE[0][1]; // 默认返回第一个颜色的第二个色值
        }
        
        char lastChar = userId.charAt(userId.length() - 1);
        int index = lastChar - '0'; // 对于数字，减去 '0' 获得数字值
        if (index < 0 || index >= PALETTE.length) {
            index = Math.abs(index) % PALETTE.length; // 防止越界
        }
        String[] pick = PALETTE[index];
        return pick[1]; // 返回色值1（第二个颜色）
    }

    /**
     * 保存颜色到本地。
     *
     * @param userId 注册用户的userId
     * @param colors 两个颜色值，代表渐变色
     */
    private static void saveColors(String userId, String[] colors) {
        // Stored as first|||second; apply() writes to disk in the background.
        if (colors == null || colors.length < 2) return;
        String value = colors[0] + "|||" + colors[1];
        colorPrefs.edit().putString("user_color_mapping" + userId, value).apply();
    }
}
