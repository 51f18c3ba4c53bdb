/*
 * Dialog fragment that shows a transaction summary from its arguments ("balance", "tokenName",
 * "network_fee", "recipient", "amount") with a single OK button. Pressing OK notifies the host
 * activity, if it implements ConfirmTransactionListener, and then dismisses. Every text view is
 * forced left-to-right through LtrTextUtils. In an Arabic locale the dialog window and the
 * network-fee info popup are also forced LTR. onCreateView fills the content and button bar, and
 * onStart makes the window full width and pinned to the bottom.
 */
package com.leon.funwallet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.leon.funwallet.entity.StandardFunctionInterface;
import com.leon.funwallet.util.LtrTextUtils;
import com.leon.funwallet.widget.FunctionButtonBar;

import java.util.ArrayList;
import java.util.List;

public class ConfirmTransactionDialog extends DialogFragment implements StandardFunctionInterface
{
    /**
     * Implemented by the host activity to learn that the user pressed OK. It is looked up only
     * from the Context in onAttach.
     */
    public interface ConfirmTransactionListener
    {
        void onTransactionConfirmed();
    }

    private FunctionButtonBar functionBar;
    private ConfirmTransactionListener listener;

    /**
     * Does nothing unless the dialog exists and the locale is Arabic. It then sets the window's
     * root view to LTR, and for AlertDialogs also makes the title and message views LTR and
     * reapplies their text through forceLtrText.
     */
    private void applyForceLtrForArabic(Dialog dialog)
    {
        if (dialog == null || !LtrTextUtils.isArabicLocale(getContext()))
            return;

        // 设置对话框窗口为LTR
        Window window = dialog.getWindow();
        // The window is null until the dialog has been created, so the decor view is touched only
        // when it exists.
        if (window != null && window.getDecorView() != null)
        {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            window.getDecorView().setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        // 对对话框的标题和消息强制LTR
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
        {
            // Looks up the platform ids "alertTitle" and "message" by name. getIdentifier returns
            // 0 when a name is unknown, and each view is then skipped.
            androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) dialog;

            // 处理标题和消息
            int titleId = getResources().getIdentifier("alertTitle", "id", "android");
            int messageId = getResources().getIdentifier("message", "id", "android");

            if (titleId != 0)
            {
                TextView titleView = alertDialog.findViewById(titleId);
                if (titleView != null)
                {
                    titleView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    titleView.setTextDirection(View.TEXT_DIRECTION_LTR);
                    titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    // 使用LtrTextUtils处理标题文本
                    titleView.setText(LtrTextUtils.forceLtrText(titleView.getText()));
                }
            }

            if (messageId != 0)
            {
                TextView messageView = alertDialog.findViewById(messageId);
                if (messageView != null)
                {
                    messageView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    messageView.setTextDirection(View.TEXT_DIRECTION_LTR);
                    messageView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    // 使用LtrTextUtils处理消息文本
                    messageView.setText(LtrTextUtils.forceLtrText(messageView.getText()));
                }
            }
        }
    }

    /**
     * Shows only the OK button, identified by its string resource id, which handleClick compares
     * against.
     */
    private void setupButtons()
    {
        functionBar.revealButtons();

        List<Integer> buttons = new ArrayList<>();
        buttons.add(R.string.button_ok);

        functionBar.setupFunctions(this, buttons);
    }

    /**
     * The action string is ignored and only the OK resource id reacts. With no listener the dialog
     * still dismisses, just without a callback.
     */
    @Override
    public void handleClick(String action, int resId)
    {
        if (resId == R.string.button_ok)
        {
            if (listener != null)
            {
                listener.onTransactionConfirmed();
            }

            dismiss();
        }
    }

    /**
     * Only the hosting Context is checked. A parent fragment implementing the interface is not
     * picked up, leaving listener null.
     */
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if (context instanceof ConfirmTransactionListener)
            listener = (ConfirmTransactionListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_confirm_transaction, container, false);

        // 获取所有TextView并强制LTR
        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        TextView labelBalance = view.findViewById(R.id.label_balance);
        TextView labelNetwork = view.findViewById(R.id.label_network);
        TextView labelGasfee = view.findViewById(R.id.label_fee);
        TextView labelRecipient = view.findViewById(R.id.label_recipient);
        TextView labelAmount = view.findViewById(R.id.label_amount);
        TextView balanceText = view.findViewById(R.id.balance_text);
        TextView networkText = view.findViewById(R.id.network_text);
        TextView feeText = view.findViewById(R.id.fee_text);
        TextView receiverText = view.findViewById(R.id.receiver_text);
        TextView amountText = view.findViewById(R.id.amount_text);
        ImageView tipsIcon = view.findViewById(R.id.tips_icon);
        LinearLayout gasfeeBlock = view.findViewById(R.id.gasfee_block);
        // Assigned here because setupButtons, called at the end of this method, uses it.
        functionBar = view.findViewById(R.id.layoutButtons);

        // 对所有文本视图应用LTR强制
        LtrTextUtils.forceLtrTextView(dialogTitle);
        LtrTextUtils.forceLtrTextView(labelBalance);
        LtrTextUtils.forceLtrTextView(labelNetwork);
        LtrTextUtils.forceLtrTextView(labelGasfee);
        LtrTextUtils.forceLtrTextView(labelRecipient);
        LtrTextUtils.forceLtrTextView(labelAmount);
        LtrTextUtils.forceLtrTextView(balanceText);
        LtrTextUtils.forceLtrTextView(networkText);
        LtrTextUtils.forceLtrTextView(feeText);
        LtrTextUtils.forceLtrTextView(receiverText);
        LtrTextUtils.forceLtrTextView(amountText);

        // The second paragraph is formatted with the "tokenName" argument, or an empty string when
        // there are no arguments.
        gasfeeBlock.setOnClickListener(v -> {
            // 创建网络费说明对话框并强制LTR
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(LtrTextUtils.forceLtrText(getString(R.string.about_network_fee_tips)));
            builder.setMessage(LtrTextUtils.forceLtrText(getString(R.string.about_network_fee_content_1) + "\n" +
                getString(R.string.about_network_fee_content_2, getArguments() != null ? getArguments().getString("tokenName", "") : "")));
            builder.setPositiveButton(getString(R.string.button_ok), (dialog1, which) -> dialog1.dismiss());
            Dialog dialog = builder.create();
            // The AlertDialog builds its title and message views during show(), so the LTR pass
            // below must come after this call to find them.
            dialog.show();

            // 对创建的对话框也应用LTR强制
            applyForceLtrForArabic(dialog);
        });

        // Without arguments, the value views keep whatever text the layout gives them.
        if (getArguments() != null)
        {
            balanceText.setText(LtrTextUtils.forceLtrText(getArguments().getString("balance")));
            networkText.setText(LtrTextUtils.forceLtrText(getArguments().getString("tokenName")));
            feeText.setText(LtrTextUtils.forceLtrText(getArguments().getString("network_fee")));
            receiverText.setText(LtrTextUtils.forceLtrText(getArguments().getString("recipient")));
            amountText.setText(LtrTextUtils.forceLtrText(getArguments().getString("amount")));
        }

        setupButtons();

        return view;
    }

    /**
     * Window attributes are set here rather than in onCreateView because the dialog window is
     * ready by onStart. This gives a full-width, content-height sheet at the bottom of the screen.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                WindowManager.LayoutParams params = window.getAttributes();

                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM;

                window.setAttributes(params);
                // Replaces the default dialog background with plain white. The LTR pass below runs
                // on every start.
                window.setBackgroundDrawableResource(android.R.color.white);
            }

            // 为对话框应用LTR强制设置
            applyForceLtrForArabic(dialog);
        }
    }
}
