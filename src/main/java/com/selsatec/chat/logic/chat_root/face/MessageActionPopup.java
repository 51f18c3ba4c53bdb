/*
 * Shows a popup for one chat message with a preview of the sender and text, a horizontal row of
 * reply faces, and a vertical list of menu actions. The constructor builds the whole window, so
 * bindMessage, setActions and setCallback can be called before showAt measures the content and
 * places it beside a given point. Picking a reply face or an action reports it to the callback
 * together with the bound message and then dismisses the window; tapping the background only
 * dismisses it. The pixel offsets are static and shared by all instances, and each constructor
 * recomputes them.
 */
package com.selsatec.chat.logic.chat_root.face;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.List;

import com.selsatec.android.widget.WidgetUtils;
import com.selvanor.chat.im.dto.MsgType;

public class MessageActionPopup {
    /**
     * Horizontal shift from the anchor, set from 22 dp by the constructor; because it is static,
     * the newest instance's value applies to all instances.
     */
    private static int xOffset;
    /**
     * Vertical shift, set from -13 dp by the constructor and shared by all instances in the same
     * way.
     */
    private static int yOffset;
    private Activity activity;
    private MessageActionCallback callback;
    private int contentHeight;
    private RelativeLayout contentLayout;
    private int contentWidth;
    /**
     * Read by layoutContent while the window is built to pin the reaction area to the end or start
     * edge.
     */
    private boolean alignRight;
    private LinearLayout actionArea;
    private int anchorX;
    private int anchorY;
    private LinearLayout reactionArea;
    private ScrollView scrollContainer;
    private Message message;
    private PopupWindow popupWindow;
    /**
     * Captured once in the constructor and not updated afterwards, so placement uses the size at
     * construction time.
     */
    private Point screenSize;

    private Point getScreenSize() {
        Resources resources = this.activity.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    private void initActionList(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_menu_actions);
        // Only the layout manager is set here; the adapter comes from setActions, and until then
        // the list shows nothing.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, RecyclerView.VERTICAL, false));
    }

    private void createPopupWindow() {
        // Inflated with a null parent, so the layout params declared on the root element are not
        // applied to the root view itself.
        View rootView = LayoutInflater.from(this.activity).inflate(R.layout.popup_message_action, null);
        this.contentLayout = (RelativeLayout) rootView.findViewById(R.id.dialog_content_layout);
        this.reactionArea = (LinearLayout) this.contentLayout.findViewById(R.id.reaction_area);
        this.scrollContainer = (ScrollView) this.contentLayout.findViewById(R.id.scroll_container);
        this.actionArea = (LinearLayout) this.contentLayout.findViewById(R.id.action_area);
        // Alignment rules are applied before the window wraps the view, and they depend on
        // alignRight already being set.
        layoutContent();
        initReplyFaces(rootView);
        initActionList(rootView);
        // The last argument makes the window focusable, so it takes input focus and the back key
        // closes it; together with outside touch, a tap outside also closes it.
        this.popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Taps that reach the root view close the popup.
        rootView.setOnClickListener(view -> onBackgroundClick(view));
    }

    private void initReplyFaces(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_reply_faces);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, RecyclerView.HORIZONTAL, false));
        // The reply faces are taken from the shared ReplyFaceManager instance when the window is
        // built.
        recyclerView.setAdapter(new ReplyFaceManager.ReplyFaceAdapter(this.activity, ReplyFaceManager.getInstance().getFaces(), replyFaceItem -> onReplyFaceClicked(replyFaceItem)));
    }

    private void onBackgroundClick(View view) {
        dismiss();
    }

    private void onReplyFaceClicked(ReplyFaceManager.ReplyFaceItem replyFaceItem) {
        // Without a callback the choice is dropped, but the popup still closes.
        if (this.callback != null) {
            this.callback.onReplyFaceSelected(this.message, replyFaceItem);
        }
        dismiss();
    }

    private void onMenuActionClicked(MenuAction menuAction) {
        if (this.callback != null) {
            this.callback.onMenuActionSelected(menuAction.id, this.message);
        }
        dismiss();
    }

    private void measureContent() {
        // UNSPECIFIED specs let the content take its natural size with no limit, so contentWidth
        // and contentHeight hold the full size that showAtAnchor uses for placement.
        this.contentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.contentWidth = this.contentLayout.getMeasuredWidth();
        this.contentHeight = this.contentLayout.getMeasuredHeight();
    }

    /**
     * The reaction area is pinned to the parent's end or start. The scroll container and action
     * area are aligned with the reaction area's end or start edge.
     */
    private void layoutContent() {
        RelativeLayout.LayoutParams reactionParams = (RelativeLayout.LayoutParams) this.reactionArea.getLayoutParams();
        RelativeLayout.LayoutParams scrollParams = (RelativeLayout.LayoutParams) this.scrollContainer.getLayoutParams();
        RelativeLayout.LayoutParams actionParams = (RelativeLayout.LayoutParams) this.actionArea.getLayoutParams();
        // End alignment is the default; the start branch below switches it so that all three areas
        // share one edge.
        int alignRule = RelativeLayout.ALIGN_END;
        if (this.alignRight) {
            reactionParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        } else {
            reactionParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            alignRule = RelativeLayout.ALIGN_START;
        }
        scrollParams.addRule(alignRule, R.id.reaction_area);
        actionParams.addRule(alignRule, R.id.reaction_area);
        this.reactionArea.setLayoutParams(reactionParams);
        this.scrollContainer.setLayoutParams(scrollParams);
        this.actionArea.setLayoutParams(actionParams);
    }

    /**
     * Needs the window built by the constructor. A null message only clears the stored message,
     * and the views keep whatever they showed before.
     */
    public void bindMessage(Message message) {
        this.message = message;
        if (this.message != null) {
            View contentView = this.popupWindow.getContentView();
            TextView senderView = (TextView) contentView.findViewById(R.id.tv_preview_sender);
            TextView previewView = (TextView) contentView.findViewById(R.id.tv_preview_content);
            // Outgoing messages hide the sender line; all other messages show the sender's display
            // name.
            if (this.message.isOutgoing()) {
                senderView.setVisibility(View.GONE);
            } else {
                senderView.setVisibility(View.VISIBLE);
                senderView.setText(this.message.getSenderDisplayName());
            }
            // Only text messages fill the preview; for other types it keeps its previous text or
            // the text from the layout.
            if (this.message.getMsgType() == MsgType.TYPE_TEXT) {
                previewView.setText(this.message.getText());
            }
        }
    }

    public void dismiss() {
        // Does nothing when the window is not showing, so the click handlers can call it
        // unconditionally.
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    private void showAtAnchor() {
        int animationStyle;
        int x;
        int y;
        // An anchor in the left half (x at most half the width) opens the popup to the right of
        // it; otherwise the popup's right edge is placed near the anchor by subtracting
        // contentWidth. On either side, the popup goes below the anchor if anchorY plus
        // contentHeight stays under the screen height, and above it otherwise.
        if (this.anchorX <= this.screenSize.x / 2) {
            if (this.anchorY + this.contentHeight < this.screenSize.y) {
                x = this.anchorX + xOffset;
                y = this.anchorY + yOffset;
                animationStyle = R.style.floatmenu_Animation_top_left;
            } else {
                x = this.anchorX - xOffset;
                // For example, with a 2000 px tall screen, contentHeight 400 and anchorY 1800, the
                // sum 2200 is not below 2000, so y = 1800 - 400 - yOffset; if yOffset were -39, y
                // would be 1439.
                y = (this.anchorY - this.contentHeight) - yOffset;
                animationStyle = R.style.floatmenu_Animation_bottom_left;
            }
        } else if (this.anchorY + this.contentHeight < this.screenSize.y) {
            // For example, with anchorX 900 on a 1080 px wide screen, contentWidth 500 and xOffset
            // 66, x = 900 - 500 + 66 = 466.
            x = (this.anchorX - this.contentWidth) + xOffset;
            y = this.anchorY + yOffset;
            animationStyle = R.style.floatmenu_Animation_top_right;
        } else {
            x = (this.anchorX - this.contentWidth) - xOffset;
            y = (this.anchorY - this.contentHeight) - yOffset;
            animationStyle = R.style.floatmenu_Animation_bottom_right;
        }
        this.popupWindow.setAnimationStyle(animationStyle);
        // NO_GRAVITY places x and y from the top-left of the decor view's window.
        this.popupWindow.showAtLocation(this.activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Replaces the action list adapter on each call; each item click reports the action's id to
     * the callback and then dismisses the popup.
     */
    public void setActions(List list) {
        ((RecyclerView) this.popupWindow.getContentView().findViewById(R.id.rv_menu_actions)).setAdapter(new ActionMenuAdapter(list, menuAction -> onMenuActionClicked(menuAction)));
    }

    public void setCallback(MessageActionCallback messageActionCallback) {
        this.callback = messageActionCallback;
    }

    public void showAt(Point point) {
        // A call made while the popup is already showing is ignored, so it stays where it was
        // first placed.
        if (this.popupWindow == null || !this.popupWindow.isShowing()) {
            this.anchorX = point.x;
            this.anchorY = point.y;
            // Measuring here rather than at construction picks up later visibility changes, such
            // as a hidden reaction area.
            measureContent();
            showAtAnchor();
        }
    }

    public void setReactionAreaVisible(boolean visible) {
        // GONE removes the area from layout, so the next showAt measures a smaller height.
        this.reactionArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The window is created here, so bindMessage and setActions work right after construction.
     */
    public MessageActionPopup(Activity activity, boolean alignRight) {
        this.activity = activity;
        // alignRight has to be set before createPopupWindow, because layoutContent reads it while
        // the window is built.
        this.alignRight = alignRight;
        this.screenSize = getScreenSize();
        // Both offsets are static, so this overwrites the values used by every other instance.
        yOffset = WidgetUtils.dp2px(activity, -13.0f);
        xOffset = WidgetUtils.dp2px(activity, 22.0f);
        createPopupWindow();
    }

    /**
     * Adapter for the action rows; it keeps a reference to the caller's list, which must not be
     * null because getItemCount reads its size.
     */
    private static class ActionMenuAdapter extends RecyclerView.Adapter {
        private List actions;
        private ActionClickListener clickListener;

        interface ActionClickListener {
            void onActionClick(MenuAction menuAction);
        }

        static class ActionViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView textView;

            public ActionViewHolder(View view) {
                super(view);
                this.textView = (TextView) view.findViewById(R.id.tv_action_text);
                this.iconView = (ImageView) view.findViewById(R.id.iv_action_icon);
            }
        }

        /**
         * Null text becomes an empty string; other text is wrapped as left-to-right so surrounding
         * right-to-left content does not reorder it.
         */
        private static CharSequence formatText(CharSequence charSequence) {
            if (charSequence == null) {
                return "";
            }
            return BidiFormatter.getInstance(false).unicodeWrap(charSequence, TextDirectionHeuristics.LTR);
        }

        private void onItemClicked(MenuAction menuAction, View view) {
            this.clickListener.onActionClick(menuAction);
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_menu_action, viewGroup, false);
            return new ActionViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return this.actions.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((ActionViewHolder) viewHolder, position);
        }

        public ActionMenuAdapter(List list, ActionClickListener actionClickListener) {
            this.actions = list;
            this.clickListener = actionClickListener;
        }

        public void bindItem(ActionViewHolder actionViewHolder, int position) {
            MenuAction menuAction = (MenuAction) this.actions.get(position);
            actionViewHolder.textView.setText(formatText(menuAction.text));
            actionViewHolder.textView.setMaxLines(1);
            actionViewHolder.textView.setEllipsize(TextUtils.TruncateAt.END);
            actionViewHolder.iconView.setImageResource(menuAction.iconRes);
            // The delete style is chosen by icon resource, not by action id. Both branches set a
            // color because view holders are reused, and setting only one would carry the
            // read_dot_bg color over into other rows.
            if (menuAction.iconRes == R.drawable.pop_menu_delete) {
                actionViewHolder.textView.setTextColor(actionViewHolder.textView.getResources().getColor(R.color.read_dot_bg));
            } else {
                actionViewHolder.textView.setTextColor(actionViewHolder.textView.getResources().getColor(R.color.black_white));
            }
            actionViewHolder.itemView.setOnClickListener(view -> onItemClicked(menuAction, view));
        }
    }

    public static class MenuAction {
        public int iconRes;
        public int id;
        public String text;

        /**
         * The argument order is id, text, icon, which differs from the order of the field
         * declarations.
         */
        public MenuAction(int id, String text, int iconRes) {
            this.id = id;
            this.text = text;
            this.iconRes = iconRes;
        }
    }

    public interface MessageActionCallback {
        /**
         * actionId is the id field of the chosen MenuAction.
         */
        void onMenuActionSelected(int actionId, Message message);

        void onReplyFaceSelected(Message message, ReplyFaceManager.ReplyFaceItem replyFaceItem);
    }
}
