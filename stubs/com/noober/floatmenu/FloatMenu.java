/* Stand-in for JavaNoober's FloatMenu (com.noober.floatmenu, not served): a popup menu of the
 * given items, shown at an anchor view, that reports the chosen item's position. */
package com.noober.floatmenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import request.RequestBuilder;

public class FloatMenu {
    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    private final Activity activity;
    private View anchor;
    private List<?> items = new ArrayList<>();
    private OnItemClickListener listener;
    private PopupMenu popup;

    public FloatMenu(Activity activity, View anchor, int menuWidth) {
        this.activity = activity;
        this.anchor = anchor;
    }

    /** The menu's items; each shows its text (a RequestBuilder's target, else its string form). */
    public void setItems(List<?> items) {
        this.items = items;
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the menu at the anchor; position "top_right" (or any "*right") aligns it to the end. */
    public void show(String position, View anchorView) {
        if (anchorView != null) {
            anchor = anchorView;
        }
        int gravity = position != null && position.endsWith("right") ? Gravity.END : Gravity.START;
        popup = new PopupMenu(activity, anchor, gravity);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            String label = item instanceof RequestBuilder ? ((RequestBuilder) item).getTarget() : String.valueOf(item);
            popup.getMenu().add(0, i, i, label);
        }
        popup.setOnMenuItemClickListener(menuItem -> {
            if (listener != null) {
                listener.onClick(anchor, menuItem.getItemId());
            }
            return true;
        });
        popup.show();
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }
}
