/*
 * Turns text containing face tags such as [/smile] into a SpannableString in which each tag with a
 * known face is drawn as an image. Tags are found by a regex and matched to a FaceEntity whose
 * description equals the tag, through the application's face entity manager. Each match gets its
 * own Drawable, copied from the entity image's constant state and given the requested bounds. A
 * tag with no matching face, or whose image has no constant state, stays as plain text.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情核心工具类，对外提供简洁的API实现表情（例如[/smile]）的添加
 */
public abstract class FaceSpanUtils {
    /**
     * Matches '[/', then one or more letters, digits or underscores, then ']'. Example: '[/smile]'
     * matches, but '[smile]' and '[/ok!]' do not.
     */
    private static Pattern faceTagPattern = Pattern.compile("\\[/\\w+\\]");

    public static Drawable getFaceDrawable(Context context, String faceTag, int width, int height) {
        Drawable drawable = null;
        Drawable image = lookupFaceImage(faceTag);
        if (image != null) {
            // A new Drawable from the constant state lets each span carry its own bounds without
            // resizing the entity's shared image. An image with no constant state yields null, so
            // no span is made.
            Drawable.ConstantState constantState = image.getConstantState();
            if (constantState != null) {
                drawable = constantState.newDrawable();
            }
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
        }
        return drawable;
    }

    public static FaceEntity findFaceEntity(String faceTag) {
        if (TextUtils.isEmpty(faceTag))
            return null;

        // A linear search over every face on each call. The whole tag text, brackets included, is
        // compared with each description, and the first equal entity is returned.
        ArrayList<FaceEntity> faces = MyApplication.getInstance().getCoreManager().getFaceEntityManager().getFaces();
        for (FaceEntity entity : faces) {
            if (faceTag.equals(entity.getDesc())) {
                return entity;
            }
        }
        return null;
    }

    private static Drawable lookupFaceImage(String faceTag) {
        if (TextUtils.isEmpty(faceTag))
            return null;

        Drawable drawable = null;
        FaceEntity faceEntity = findFaceEntity(faceTag);
        if (faceEntity != null) {
            drawable = faceEntity.getImage();
        }
        return drawable;
    }

    public static SpannableString buildFaceSpannable(Context context, String fullText, int width, int height, int alignment) {
        // Null or empty text becomes an empty spannable instead of reaching the matcher as null.
        if (TextUtils.isEmpty(fullText))
            fullText = "";

        SpannableString sb = new SpannableString(fullText);
        Matcher matcher = faceTagPattern.matcher(fullText);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String faceTag = fullText.substring(start, end);
            Drawable drawable = getFaceDrawable(context, faceTag, width, height);
            if (drawable != null) {
                ImageSpan span = new ImageSpan(drawable, alignment);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the tag from
                // being drawn inside the image span.
                sb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }
}
