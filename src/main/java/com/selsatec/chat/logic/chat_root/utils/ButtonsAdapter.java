/*
 * Lays out interaction items in a RecyclerView as rows of up to two buttons and reports the tapped
 * item's value to a listener. Each entry of items is itself a list whose first one or two elements
 * are InteractionItem objects; further elements are ignored. A lone button gets weight 2 and no
 * right margin. A pair restores the weight and margin that the row layout gave the left button,
 * which each view holder reads once. Each label gets an emoji prefix chosen by the scheme of the
 * item's value.
 */
package com.selsatec.chat.logic.chat_root.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.RichTextMessageData;

import java.util.List;

public class ButtonsAdapter extends RecyclerView.Adapter<ButtonsAdapter.ButtonRowViewHolder> {

    private Context context;
    /**
     * A raw List of rows: each row is cast to List and its elements to InteractionItem during
     * binding, so elements of another type throw ClassCastException when their row is bound.
     */
    private List items;
    private OnItemClickListener listener;

    public ButtonsAdapter(Context context, List items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ButtonRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.button_row, parent, false);
        return new ButtonRowViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ButtonRowViewHolder holder, int position) {
        // Both buttons are hidden first because holders are recycled, and a holder that showed two
        // buttons may be rebound to one or zero items. An empty row leaves both buttons hidden.
        List rowData = (List) items.get(position);
        holder.leftButton.setVisibility(View.GONE);
        holder.rightButton.setVisibility(View.GONE);

        if (rowData.size() >= 1) {
            final RichTextMessageData.InteractionItem leftItem = (RichTextMessageData.InteractionItem) rowData.get(0);
            // applyButtonText runs right after and replaces this plain description with the
            // prefixed label.
            holder.leftButton.setText(leftItem.getItemDescription());
            holder.leftButton.setVisibility(View.VISIBLE);
            holder.leftButton.setOnClickListener(v -> onLeftButtonClicked(leftItem, v));
            applyButtonText(holder.leftButton, leftItem.getItemValue(),
                    leftItem.getItemDescription()); // Set emoji based on value

            if (rowData.size() >= 2) {
                // Restores the layout's own weight and margin, because an earlier one-item bind of
                // this recycled holder may have set them to 2 and 0.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.leftButton.getLayoutParams();
                params.rightMargin = holder.leftRightMargin;
                params.weight = holder.leftWeight;
                holder.leftButton.setLayoutParams(params);
                final RichTextMessageData.InteractionItem rightItem =
                    (RichTextMessageData.InteractionItem) rowData.get(1);
                holder.rightButton.setText(rightItem.getItemDescription());
                holder.rightButton.setVisibility(View.VISIBLE);
                holder.rightButton.setOnClickListener(v -> onRightButtonClicked(rightItem, v));
                applyButtonText(holder.rightButton, rightItem.getItemValue(),
                        rightItem.getItemDescription()); // Set emoji based on value
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.leftButton.getLayoutParams();
                params.rightMargin = 0;
                params.weight = 2;
                holder.leftButton.setLayoutParams(params);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items != null ? items.size() : 0;
    }

    /**
     * Both click handlers do the same thing: they forward the item's value when a listener is set.
     * With a null listener, taps do nothing.
     */
    private void onLeftButtonClicked(RichTextMessageData.InteractionItem item, View view) {
        if (listener != null) {
            listener.onItemSelected(item.getItemValue());
        }
    }

    private void onRightButtonClicked(RichTextMessageData.InteractionItem item, View view) {
        if (listener != null) {
            listener.onItemSelected(item.getItemValue());
        }
    }

    private void applyButtonText(Button button, String itemValue, String itemDescription) {
        // Set emoji based on itemValue
        String text;
        if (itemValue.startsWith("singleChat://")) {
            text = "\uD83D\uDCAC " + itemDescription; // Speech balloon emoji
        } else if (itemValue.startsWith("groupContact://")) {
            text = "\uD83E\uDDD1\u200D\uD83E\uDD1D\u200D\uD83E\uDDD1 " + itemDescription; // People holding hands emoji
        } else {
            text = "\uD83D\uDD0E " + itemDescription; // Magnifying glass emoji
        }
        button.setText(text);
    }

    public interface OnItemClickListener {
        void onItemSelected(String itemValue);
    }

    /**
     * Caches both buttons plus the left button's original weight and right margin from the
     * inflated layout, so onBindViewHolder can switch a holder between one-button and two-button
     * rows and back.
     */
    public static class ButtonRowViewHolder extends RecyclerView.ViewHolder {
        Button leftButton;
        Button rightButton;
        float leftWeight;
        int leftRightMargin;

        public ButtonRowViewHolder(View itemView) {
            super(itemView);
            leftButton = itemView.findViewById(R.id.button_left);
            rightButton = itemView.findViewById(R.id.button_right);
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftButton.getLayoutParams();
            leftWeight = leftParams.weight;
            leftRightMargin = leftParams.rightMargin;
        }
    }
}
