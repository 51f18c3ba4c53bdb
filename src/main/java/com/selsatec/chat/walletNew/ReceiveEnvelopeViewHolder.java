/*
 * Row holder that casts its view to ReceiveEnvelopeItemView and passes each
 * ReceiveEnvelopeItemBean to it, so rows must be inflated as that view.
 */
package com.selsatec.chat.walletNew;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ReceiveEnvelopeViewHolder extends RecyclerView.ViewHolder {
    public View itemView;

    public void bindItem(ReceiveEnvelopeDetail.ReceiveEnvelopeItemBean item) {
        ReceiveEnvelopeItemView itemView = (ReceiveEnvelopeItemView)this.itemView;
        itemView.setItemData(item);
    }

    public ReceiveEnvelopeViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }
}
