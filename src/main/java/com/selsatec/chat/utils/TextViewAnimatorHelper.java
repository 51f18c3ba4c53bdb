/*
 * Sets a TextView's text. When the text matches one of the status strings for connecting,
 * receiving, typing or group typing, it drives a ConnectingTitleAnimator instead of setting the
 * text statically. There is one animator per view, kept in a static WeakHashMap keyed by the view
 * and reused across calls. stopAnimation only stops that animator and keeps it in the map. release
 * removes it from the map and releases it, so the next animated call creates a new one.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.selsatec.chat.R;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class TextViewAnimatorHelper {
    /**
     * The keys are held weakly, so the map itself does not keep a TextView reachable.
     */
    private static final Map animatorMap = new WeakHashMap();

    public TextViewAnimatorHelper() {
    }

    public static void release(TextView textView) {
        if (textView != null) {
            // The animator is removed before being released, so a stale instance is never reused.
            ConnectingTitleAnimator animator = (ConnectingTitleAnimator) animatorMap.remove(textView);
            if (animator != null) {
                animator.release();
            }

        }
    }

    public static void setTextWithAnimation(Context context, TextView titleView, int resid) {
        // If the context or view is null nothing happens, and the text is not even cleared.
        if (context != null && titleView != null) {
            setTextWithAnimation(context, titleView, context.getString(resid));
        }
    }

    public static void setTextWithAnimation(Context context, TextView titleView, CharSequence chars) {
        if (titleView != null) {
            // Null or empty text stops any animation and clears the view.
            if (null != chars && !TextUtils.isEmpty(chars.toString())) {
                boolean enableAnimation = false;
                String animationText = null;
                String textStr = chars.toString();
                String connectingTitle = null;
                String loadingTitle = null;
                String typingTitle = null;
                String groupTypingTitle = null;

                try {
                    // Trailing dots are stripped from each resource string, so a string ending in
                    // "..." matches text ending in any number of dots.
                    connectingTitle = context.getString(R.string.chatting_status_linking)
                            .replaceAll("\\.+$", "");
                    loadingTitle = context.getString(R.string.title_message_receiving)
                            .replaceAll("\\.+$", "");
                    typingTitle = context.getString(R.string.chat_activity_typing_desc)
                            .replaceAll("\\.+$", "");
                    groupTypingTitle = context.getString(R.string.group_chat_activity_typing_desc)
                            .replaceAll("\\.+$", "");
                    // 是否包含...
                    enableAnimation = textStr.contains(connectingTitle) ||
                            textStr.contains(loadingTitle) ||
                            textStr.startsWith(typingTitle) ||
                            textStr.contains(" " + groupTypingTitle) ||
                            textStr.startsWith(groupTypingTitle);
                    if (enableAnimation) {
                        // The animated text is the input without its trailing dots. For group
                        // typing after a space, it splits at the last space and strips only the
                        // tail, so "ab typing..." becomes "ab typing".
                        animationText = !textStr.contains(" " + groupTypingTitle)
                                ? textStr.replaceAll("\\.+$", "")
                                : textStr.substring(0, textStr.lastIndexOf(" ") + 1) + textStr.substring(textStr.lastIndexOf(" ") + 1)
                                .replaceAll("\\.+$", "");
                    }
                } catch (Exception e) {
                    // On an exception either enableAnimation is still false or animationText is
                    // still null, so the check below falls back to plain text.
                    Log.e("TextViewAnimatorHelper", "检查动画字符串失败", e);
                }

                if (enableAnimation && !TextUtils.isEmpty(animationText)) {
                    ConnectingTitleAnimator animator = (ConnectingTitleAnimator) animatorMap.get(titleView);
                    if (animator == null) {
                        animator = new ConnectingTitleAnimator();
                        animatorMap.put(titleView, animator);
                    }

                    animator.start(titleView, animationText);
                } else {
                    // Any animator on this view is stopped, and the text is then shown as given,
                    // trailing dots included.
                    stopAnimation(titleView);
                    titleView.setText(textStr);
                }

            } else {
                stopAnimation(titleView);
                titleView.setText("");
            }
        }
    }

    public static void stopAnimation(TextView titleView) {
        if (titleView != null) {
            ConnectingTitleAnimator animator = (ConnectingTitleAnimator) animatorMap.get(titleView);
            // Only a running animator is stopped; its map entry stays for reuse.
            if (animator != null && animator.isRunning()) {
                animator.stop();
            }

        }
    }
}
