/*
 * Builds letter avatars: a square bitmap with a diagonal two-colour gradient picked from the user
 * ID, and the nickname's first character drawn in white at the centre. loadAvatar always shows
 * that bitmap first. It then asks shouldUseLetterAvatar whether the URL looks like a placeholder,
 * and only when it does not does it ask Glide to load the URL into the same ImageView. The object
 * holds no mutable state, so its methods can be called in any order.
 */
package com.tencent.qcloud.tuikit.tuicallkit.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.widget.ImageView

import com.tencent.qcloud.tuikit.tuicallkit.common.data.Logger

import com.bumptech.glide.Glide

import java.util.Locale

object LetterAvatarHelper {

    private const val TAG = "TUICallAvatarTrace"
    
    /**
     * Ten start/end colour pairs; index 0 is also the fallback for an empty user ID.
     */
    private val colorGroups = arrayOf(
        arrayOf("#9BE1FF", "#6CC2FF"),
        arrayOf("#DEC1FF", "#D29CFF"),
        arrayOf("#C2FFCB", "#5CCA6D"),
        arrayOf("#FFDFC4", "#FFC28E"),
        arrayOf("#FFC3C3", "#FF8E8E"),
        arrayOf("#FFEFCD", "#EDC56F"),
        arrayOf("#EAD5E5", "#AA7AA1"),
        arrayOf("#D0F6FF", "#74E5FF"),
        arrayOf("#CAD6FF", "#7494FF"),
        arrayOf("#FFD5FC", "#FE95F7")
    )

    private fun getColorsForUser(userId: String?): Array<String> {
        if (TextUtils.isEmpty(userId)) {
            return colorGroups[0]
        }

        // 根据用户ID最后一个字符来确定颜色组
        val lastChar = userId!![userId.length - 1]
        // A trailing digit maps to its own value: "user7" ends in '7' (code 55), giving index 7.
        // Letters wrap by modulo, so 'c' (99) gives 51 and then group 1.
        var index = lastChar.code - 48
        // A last character below '0' would give a negative index, so it falls back to group 0.
        if (index < 0) {
            index = 0
        }
        return colorGroups[index % colorGroups.size]
    }

    private fun getFirstCharacter(nickname: String?): String {
        if (nickname.isNullOrBlank()) {
            return "#"
        }
        val str = nickname.trim()
        if (str.isEmpty()) {
            return "#"
        }
        // Reading by code point rather than by char keeps a surrogate-pair emoji whole instead of
        // splitting it.
        val codePoint = str.codePointAt(0)
        var firstChar = String(Character.toChars(codePoint))
        // 国旗emoji由两个区域指示符组成（每个占2个char），需要取完整的两个
        if (codePoint in 0x1F1E6..0x1F1FF && str.length > firstChar.length) {
            val secondCodePoint = str.codePointAt(firstChar.length)
            if (secondCodePoint in 0x1F1E6..0x1F1FF) {
                firstChar += String(Character.toChars(secondCodePoint))
            }
        }
        // 如果首字符是英文，转成大写
        if (firstChar.matches(Regex("[a-z]"))) {
            firstChar = firstChar.uppercase()
        }
        return firstChar
    }

    // 生成头像
    fun generateAvatar(userId: String?, nickname: String?, size: Int = 200): Bitmap {
        val character = getFirstCharacter(nickname)
        val colors = getColorsForUser(userId)
        val startColor = Color.parseColor(colors[0])
        val endColor = Color.parseColor(colors[1])

        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 创建渐变背景
        val gradient = LinearGradient(
            0f, 0f, size.toFloat(), size.toFloat(),
            startColor, endColor,
            Shader.TileMode.CLAMP
        )

        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.setShader(gradient)
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), backgroundPaint)

        // 绘制首字符
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.setColor(Color.WHITE)
        // The text is 40% of the side, e.g. 80 px on the default 200 px bitmap.
        textPaint.setTextSize(size * 0.4f)
        textPaint.setTypeface(Typeface.DEFAULT_BOLD)
        textPaint.setTextAlign(Paint.Align.CENTER)

        val fontMetrics = textPaint.fontMetrics
        // ascent is negative, so this baseline puts the middle of the ascent-to-descent box at the
        // bitmap's vertical centre.
        val centerY = size / 2f - (fontMetrics.descent - fontMetrics.ascent) / 2f - fontMetrics.ascent

        canvas.drawText(character, size / 2f, centerY, textPaint)

        return bitmap
    }

    // 加载头像到ImageView
    fun loadAvatar(context: Context, imageView: ImageView, avatarUrl: String?, userId: String?, nickname: String?, size: Int = 200) {
        Logger.i(TAG, "loadAvatar, userId=$userId, nickname=$nickname, avatarUrl=$avatarUrl, sizePx=$size")

        // 首先显示字母头像作为占位符
        imageView.setImageBitmap(generateAvatar(userId, nickname, size))

        // 如果头像URL为空或是默认头像，使用字母头像
        if (shouldUseLetterAvatar(avatarUrl)) {
            Logger.i(TAG, "loadAvatar -> keep letter avatar, userId=$userId, avatarUrl=$avatarUrl")
            return
        }

        Logger.i(TAG, "loadAvatar -> try remote image, userId=$userId, avatarUrl=$avatarUrl")

        // 如果有有效URL，尝试加载网络图片
        Glide.with(context.applicationContext).load(avatarUrl).into(imageView)
    }

    fun shouldUseLetterAvatar(avatarUrl: String?): Boolean {
        if (avatarUrl.isNullOrBlank()) {
            return true
        }
        // Trimmed and lower-cased so the substring checks below ignore case and surrounding
        // spaces.
        val normalizedUrl = avatarUrl.trim().lowercase()
        if (normalizedUrl.isEmpty()) {
            return true
        }
        // A downloader link with user_uid and enforcedawnload=1 but neither file-name parameter
        // counts as a placeholder.
        val isUserAvatarDownloaderUrl = normalizedUrl.contains("useravatardownloader") &&
            normalizedUrl.contains("user_uid=") &&
            normalizedUrl.contains("enforcedawnload=1") &&
            !normalizedUrl.contains("filename=") &&
            !normalizedUrl.contains("avatarfilename=")
        // Any one marker anywhere in the URL is enough, so a path that merely contains "logo" also
        // falls back to letters.
        val shouldUseLetterAvatar = normalizedUrl.contains("pigeon") ||
            normalizedUrl.contains("logo") ||
            normalizedUrl.contains("default_avatar") ||
            normalizedUrl.contains("defaultavatar") ||
            normalizedUrl.contains("tuicallkit_ic_avatar") ||
            isUserAvatarDownloaderUrl
        Logger.i(TAG, "shouldUseLetterAvatar, avatarUrl=$avatarUrl, normalized=$normalizedUrl, result=$shouldUseLetterAvatar")
        return shouldUseLetterAvatar
    }
}
