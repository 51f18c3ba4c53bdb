/*
 * Base for the search-result row holders. It keeps the owning Fragment and the category, avatar,
 * name and extra-info views, which the constructor looks up once. It also gives subclasses
 * highlightKeyword. That method first uses buildSnippet to cut message text to a window of about
 * 80 characters around the first case-insensitive keyword match. It then colors each match in that
 * snippet red. Subclasses fill the shared views in their own bind methods.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public abstract class AbstractViewHolder<R> extends RecyclerView.ViewHolder {
    // 截取关键字附近最多约80个字符的片段，被截断的一侧加上省略号
    private String buildSnippet(String content, String keyword) {
        // Empty or null content yields an empty string, which highlightKeyword then returns
        // unchanged.
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        String snippet = normalizeWhitespace(content);
        // With no keyword, or when the flattened text already fits in 80 characters, the whole
        // text is shown without ellipses. A keyword that never matches also falls back to the
        // whole text.
        if (TextUtils.isEmpty(keyword) || snippet.length() <= 80) {
            return snippet;
        }

        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the device
        // language.
        int keywordStart = snippet.toLowerCase(Locale.ROOT).indexOf(keyword.toLowerCase(Locale.ROOT));
        if (keywordStart < 0) {
            return snippet;
        }

        int keywordEnd = keywordStart + keyword.length();
        // The window starts with 20 characters of context before the match and 40 after, clamped
        // to the text bounds. A long keyword can make this window 80 or wider, in which case no
        // extension runs.
        int start = Math.max(0, keywordStart - 20);
        int end = Math.min(snippet.length(), keywordEnd + 40);

        if (end - start < 80) {
            // Example: a 200-character text with a 3-character keyword at 100 gives start 80 and
            // end 143, a width of 63. extendAfter = min(18/2, 57) = 9, so end becomes 152.
            // extendBefore = min(8, 80) = 8, so start becomes 72, giving exactly 80 characters.
            // The two later passes matter only when one side hits a text edge and the leftover has
            // to go to the other side.
            int extendAfter = Math.min((81 - (end - start)) / 2, snippet.length() - end);
            end += extendAfter;

            int remaining = 80 - (end - start);
            int extendBefore = Math.min(remaining, start);
            start -= extendBefore;

            remaining = 80 - (end - start);
            if (remaining > 0) {
                int extendMoreAfter = Math.min(remaining, snippet.length() - end);
                end += extendMoreAfter;
                remaining -= extendMoreAfter;
            }
            if (remaining > 0) {
                int extendMoreBefore = Math.min(remaining, start);
                start -= extendMoreBefore;
            }
        }

        // Ellipses are added only on a side that was actually cut, so a window touching the start
        // of the text gets none in front.
        String value = snippet.substring(start, end).trim();
        if (start > 0) {
            value = "..." + value;
        }
        if (end < snippet.length()) {
            value = value + "...";
        }
        return value;
    }

    private String normalizeWhitespace(String value) {
        // Line breaks and tabs become spaces so the snippet renders as one line and the window
        // arithmetic works on the flattened text.
        return value.replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ')
                .trim();
    }

    protected CharSequence highlightKeyword(String content, String keyword) {
        // The snippet is searched again below, not the raw content, so span positions match the
        // text actually shown, including any leading ellipsis.
        String value = buildSnippet(content, keyword);
        // Without a keyword, or once the fragment has no Context for the color lookup, plain text
        // is returned with no spans.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(keyword) || fragment.getContext() == null) {
            return value;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(value);
        String valueLower = value.toLowerCase(Locale.ROOT);
        String keywordLower = keyword.toLowerCase(Locale.ROOT);
        int start = valueLower.indexOf(keywordLower);
        while (start >= 0) {
            int end = start + keyword.length();
            builder.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(fragment.getContext(), com.selsatec.chat.R.color.common_list_light_red_for_text)),
                    start,
                    end,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The next search begins at the end of the current match, so each non-overlapping
            // occurrence is colored, not just the first.
            start = valueLower.indexOf(keywordLower, end);
        }
        return builder;
    }

    /**
     * Owning Fragment. It supplies the Context for the color lookup, and subclasses use it for
     * Glide and string resources.
     */
    protected Fragment fragment;

    protected TextView categoryView;

    protected CircleImageView avatarView;

    protected TextView nameView;

    protected TextView moreInfoView;

    /**
     * Looks up the four shared views once per holder. Subclasses that need another view, such as a
     * date, look it up after calling this.
     */
    public AbstractViewHolder(Fragment fragment, View rootView) {
        super(rootView);
        this.fragment = fragment;

        //取控件
        categoryView = rootView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryView);
        avatarView = rootView.findViewById(com.selsatec.chat.R.id.search_result_item_avatarView);
        nameView = rootView.findViewById(com.selsatec.chat.R.id.search_result_item_nameView);
        moreInfoView = rootView.findViewById(com.selsatec.chat.R.id.search_result_item_moreInfoView);
    }
}
