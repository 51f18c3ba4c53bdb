/*
 * Drives a bottom comment input panel for moment posts. attachViews wires up the panel, the scrim,
 * the send button and the editor action, and it installs inset listeners; attach or attachViews
 * must run before any begin call, or that call returns without showing anything. beginComment or
 * beginReplyTo records the target post and the optional parent comment, then shows the panel and
 * the keyboard. submit checks the text, hides the panel and sends the comment on a background
 * thread; handleCommentResult then appends the comment to the post on the UI thread and notifies
 * the listener. While the panel is visible, the window soft-input mode is forced to resize and the
 * root's bottom padding keeps the panel above the keyboard; hidePanel undoes both.
 */
package com.selsatec.chat.logic.moments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.common.AppUtils;
import app.moments.MomentsErrorUtils;
import app.moments.MomentsRequestHelper;

import model.MomentItem;
import model.MomentItem.MomentComment;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;

public class CommentComposer {

    public interface OnCommentListener {
        /**
         * Called on the UI thread with the post whose comment list has just been extended by a
         * successful send.
         */
        void onCommentAdded(MomentItem post);
    }

    private final Activity activity;
    private View rootView;
    private OnCommentListener commentListener;
    private View panelView;
    private EditText inputEdit;
    private View scrimView;
    /**
     * Post the open panel will comment on; hidePanel sets it to null, and submit does nothing
     * while it is null.
     */
    private MomentItem replyTarget;
    /**
     * Nickname shown in the reply hint, or null for a plain comment.
     */
    private String replyNickname;
    /**
     * Set by registerInsetsListeners and cleared by detach; onGlobalLayout and isKeyboardShown
     * return early while it is null.
     */
    private View decorView;
    /**
     * Kept so that detach can remove the same listener instance it registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /** Original softInputMode, restored when the panel is hidden. */
    private Integer savedSoftInputMode;

    public CommentComposer(Activity activity) {
        this.activity = activity;
    }

    public void setOnCommentListener(OnCommentListener commentListener) {
        this.commentListener = commentListener;
    }

    private void showPanel() {
        if (panelView == null || inputEdit == null) {
            return;
        }
        // Switches the window to resize mode before the panel becomes visible, so the root view
        // shrinks for the keyboard; the earlier mode is saved for hidePanel.
        overrideSoftInputMode();
        inputEdit.setText("");
        // A reply with a known nickname gets a hint that names that user; otherwise the generic
        // hint is shown.
        if (!TextUtils.isEmpty(replyNickname)) {
            inputEdit.setHint(activity.getString(R.string.moments_comment_reply_hint, replyNickname));
        } else {
            inputEdit.setHint(R.string.moments_comment_input_hint);
        }
        panelView.setVisibility(View.VISIBLE);
        setScrimVisible(true);
        if (rootView != null) {
            // Asks for a fresh insets pass now that isShowing is true, so onApplyInsets can pad
            // for an already open keyboard.
            ViewCompat.requestApplyInsets(rootView);
        }
        inputEdit.requestFocus();
        // The keyboard request is deferred by 120 ms so that it runs after the focus request, on a
        // later turn of the message loop.
        inputEdit.postDelayed(this::showKeyboard, 120);
    }

    private void onScrimClick(View v) {
        hidePanel();
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            submit();
            return true;
        }
        return false;
    }

    private void onSendClick(View v) {
        submit();
    }

    /**
     * Pads the root by the keyboard height only when the window has not already shrunk for it; if
     * isKeyboardShown reports a resized root, padding goes to 0 so the keyboard is not allowed for
     * twice. Insets with no keyboard height are ignored. The insets are returned unchanged, so
     * child views still receive them.
     */
    private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
        if (isShowing()) {
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            if (imeInsets.bottom > 0) {
                setBottomPadding(isKeyboardShown() ? 0 : imeInsets.bottom);
            }
        }
        return insets;
    }

    /**
     * Second measure of the keyboard, taken from the visible display frame: the keyboard height is
     * the root view height minus the frame bottom. It uses the same rule as onApplyInsets, either
     * zero padding when the root was resized or padding equal to the keyboard height.
     */
    private void onGlobalLayout() {
        if (!isShowing() || decorView == null || rootView == null) {
            return;
        }
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        int screenHeight = decorView.getRootView().getHeight();
        int imeHeight = screenHeight - frame.bottom;
        // Gaps under 60 dp are not treated as a keyboard; at density 3 that threshold is 180 px.
        if (imeHeight < dpToPx(60)) {
            return;
        }
        if (isKeyboardShown()) {
            setBottomPadding(0);
        } else {
            setBottomPadding(imeHeight);
        }
    }

    private void setScrimVisible(boolean visible) {
        if (scrimView != null) {
            scrimView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without a root view there is nothing to pad, so neither listener is installed. Both
     * listeners end in setBottomPadding.
     */
    private void registerInsetsListeners() {
        if (rootView == null) {
            return;
        }
        decorView = activity.getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(rootView, this::onApplyInsets);
        layoutListener = this::onGlobalLayout;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * A plain comment on the post, with no parent comment and no reply hint.
     */
    public void beginComment(MomentItem post) {
        beginReply(post, null);
    }

    /**
     * Replies to a parent comment; the nickname for the hint is taken from the parent only when it
     * is non-empty, and the parent itself is sent with the comment by submit. Returns without
     * showing when the post is null or the panel is not attached.
     */
    public void beginReplyTo(MomentItem post, MomentComment parent) {
        if (post == null || panelView == null) {
            return;
        }
        replyTarget = post;
        replyParent = parent;
        replyNickname = parent == null || TextUtils.isEmpty(parent.nickname) ? null : parent.nickname;
        showPanel();
    }

    /**
     * Comment being answered, or null for a top-level comment; cleared together with replyTarget.
     */
    private MomentComment replyParent;

    private void beginReply(MomentItem post, String nickname) {
        if (post == null || panelView == null) {
            return;
        }
        replyTarget = post;
        replyParent = null;
        replyNickname = TextUtils.isEmpty(nickname) ? null : nickname;
        showPanel();
    }

    /**
     * The checks run in this order: empty after trimming, longer than 2000 characters, no parsable
     * post id, no current user. Each failure shows a warning and leaves the panel open with the
     * text still in it. For example, 2001 trimmed characters are rejected and 2000 pass.
     */
    public void submit() {
        if (replyTarget == null) {
            return;
        }
        String text = inputEdit.getText() == null ? "" : inputEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            WidgetUtils.showToastShort(activity, R.string.moments_comment_empty, WidgetUtils.ToastType.WARN);
            return;
        }
        if (text.length() > 2000) {
            WidgetUtils.showToastShort(activity,
                    activity.getString(R.string.moments_error_comment_too_long, 2000),
                    WidgetUtils.ToastType.WARN);
            return;
        }
        // Copies the target and parent into locals, because hidePanel below sets the fields to
        // null before the background thread reads them.
        MomentItem target = replyTarget;
        MomentComment parent = replyParent;
        Long momentPostId = MomentsRequestHelper.parsePostIdAsLong(target);
        if (momentPostId == null) {
            WidgetUtils.showToastShort(activity, R.string.moments_interaction_post_not_ready,
                    WidgetUtils.ToastType.WARN);
            return;
        }
        UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
        if (currentUser == null) {
            WidgetUtils.showToastShort(activity, R.string.general_error, WidgetUtils.ToastType.WARN);
            return;
        }
        hidePanel();

        // The request runs off the UI thread, and the result is posted back to it because
        // handleCommentResult touches views and the post's comment list.
        new Thread(() -> {
            DataFromServer response = MomentsRequestHelper.sendComment(currentUser, momentPostId, text, parent);
            activity.runOnUiThread(() -> handleCommentResult(response, currentUser, parent, text, target));
        }).start();
    }

    private void handleCommentResult(DataFromServer response, UserEntity currentUser,
                                     MomentComment parent,
                                     String text, MomentItem target) {
        // On success, the comment parsed from the server is preferred; on failure, the server
        // error is shown and the post is left as it was.
        if (MomentsRequestHelper.isResponseSuccess(response)) {
            MomentComment comment = MomentsRequestHelper.parseCommentFromResponse(response);
            // When the response carries no parsable comment, a local one is built from the user's
            // nickname (or the default nickname when that is empty), in reply form if the parent
            // has a nickname.
            if (comment == null) {
                String nickname = currentUser.getNickname();
                if (TextUtils.isEmpty(nickname)) {
                    nickname = activity.getString(R.string.moments_comment_default_nickname);
                }
                comment = parent == null || TextUtils.isEmpty(parent.nickname)
                        ? new MomentComment(nickname, text)
                        : new MomentComment(nickname, parent.nickname, text);
            }
            List<MomentComment> comments = target.getComments();
            // Any list that is not an ArrayList, including null, is replaced by an ArrayList copy
            // set back on the post, so the add below goes to a list of a known type that the post
            // holds.
            if (!(comments instanceof ArrayList)) {
                List<MomentComment> copy = new ArrayList<>(comments == null ? new ArrayList<>() : comments);
                target.setComments(copy);
                comments = copy;
            }
            comments.add(comment);
            if (commentListener != null) {
                commentListener.onCommentAdded(target);
            }
        } else {
            MomentsErrorUtils.showServerError(activity, response);
        }
    }

    /**
     * Also requests insets, so the padding can update once the keyboard starts to appear; it
     * returns early if no input view was attached.
     */
    private void showKeyboard() {
        if (inputEdit == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
        }
        if (rootView != null) {
            ViewCompat.requestApplyInsets(rootView);
        }
    }

    /**
     * Uses the moments screen's own root and scrim ids.
     */
    public void attach(View panel) {
        attachViews(panel, R.id.moments_activity_root, R.id.moments_comment_dismiss_scrim);
    }

    /**
     * An id of 0 leaves the root or scrim unset; without a root view, no inset listeners are
     * registered and no padding is applied. The panel must contain the input and send views. The
     * image button is hidden whenever it exists.
     */
    public void attachViews(View inputPanel, int rootLayoutId, int scrimViewId) {
        panelView = inputPanel;
        rootView = rootLayoutId != 0 ? activity.findViewById(rootLayoutId) : null;
        scrimView = scrimViewId != 0 ? activity.findViewById(scrimViewId) : null;
        if (scrimView != null) {
            scrimView.setOnClickListener(this::onScrimClick);
        }
        inputEdit = inputPanel.findViewById(R.id.moments_comment_input);
        ImageButton sendBtn = inputPanel.findViewById(R.id.moments_comment_send_btn);
        ImageButton imageBtn = inputPanel.findViewById(R.id.moments_comment_image_btn);
        if (imageBtn != null) {
            imageBtn.setVisibility(View.GONE);
        }
        inputEdit.setOnEditorActionListener(this::onEditorAction);
        sendBtn.setOnClickListener(this::onSendClick);
        registerInsetsListeners();
    }

    /**
     * Rounds to the nearest pixel; for example, 60 dp at density 1.33 gives 79.8 + 0.5, which
     * truncates to 80.
     */
    private int dpToPx(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void setBottomPadding(int bottom) {
        if (rootView == null) {
            return;
        }
        // Changes only the bottom padding, and only when it differs from the target; the other
        // three sides are kept as they are.
        if (rootView.getPaddingBottom() != bottom) {
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                    rootView.getPaddingRight(), bottom);
        }
    }

    /**
     * Treats the root as already resized for the keyboard when it is at least 80 dp shorter than
     * the window's root view, which is 160 px at density 2. Returns false while either height is
     * still 0 or a view is missing.
     */
    private boolean isKeyboardShown() {
        if (decorView == null || rootView == null) {
            return false;
        }
        int screenHeight = decorView.getRootView().getHeight();
        int visibleHeight = rootView.getHeight();
        return screenHeight > 0 && visibleHeight > 0 && (screenHeight - visibleHeight) >= dpToPx(80);
    }

    public boolean dismiss() {
        return hidePanel();
    }

    /**
     * Returns true only when a visible panel was actually hidden, and false when the panel is
     * already hidden or not attached.
     */
    public boolean hidePanel() {
        if (panelView == null || panelView.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (inputEdit != null) {
            inputEdit.clearFocus();
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
        hideKeyboard();
        panelView.setVisibility(View.GONE);
        setScrimVisible(false);
        // Resets the reply state, text and hint, so the next begin call starts fresh; padding and
        // the soft-input mode are then put back.
        replyTarget = null;
        replyParent = null;
        replyNickname = null;
        inputEdit.setText("");
        inputEdit.setHint(R.string.moments_comment_input_hint);
        setBottomPadding(0);
        restoreSoftInputMode();
        if (rootView != null) {
            ViewCompat.requestApplyInsets(rootView);
        }
        return true;
    }

    public boolean isShowing() {
        return panelView != null && panelView.getVisibility() == View.VISIBLE;
    }

    /**
     * Tries three ways to close the keyboard in turn: the app helper on the input, the input
     * method manager with the decor view's window token, and the window insets controller. Each is
     * skipped when its view or service is missing.
     */
    private void hideKeyboard() {
        if (inputEdit != null) {
            AppUtils.hideKeyboard(activity, inputEdit);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View token = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (token != null && token.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(token.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        if (activity.getWindow() != null) {
            WindowInsetsControllerCompat insetsController =
                    ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
            if (insetsController != null) {
                insetsController.hide(WindowInsetsCompat.Type.ime());
            }
        }
    }

    /**
     * Removes the global layout listener and drops the decor view; after this, onGlobalLayout and
     * isKeyboardShown stop reacting.
     */
    public void detach() {
        if (decorView != null && layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        decorView = null;
    }

    private void overrideSoftInputMode() {
        if (activity.getWindow() == null) {
            return;
        }
        // The original mode is saved only when nothing is saved yet, so showing the panel again
        // cannot overwrite it with the forced resize mode.
        if (savedSoftInputMode == null) {
            savedSoftInputMode = activity.getWindow().getAttributes().softInputMode;
        }
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Writes back the saved mode and clears it, so the next show saves the mode the window has at
     * that time.
     */
    private void restoreSoftInputMode() {
        if (activity.getWindow() == null || savedSoftInputMode == null) {
            return;
        }
        activity.getWindow().setSoftInputMode(savedSoftInputMode);
        savedSoftInputMode = null;
    }
}
