/*
 * Binds a raw list of receive-envelope entries to RecyclerView rows, each an
 * ReceiveEnvelopeItemView wrapped in a ReceiveEnvelopeViewHolder. setData only swaps the list
 * reference, getItemCount reports its size, and onBindViewHolder casts each entry to
 * ReceiveEnvelopeItemBean and hands it to the holder, logging each step.
 */
package com.selsatec.chat.walletNew;

import android.util.Log;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ReceiveEnvelopeAdapter extends RecyclerView.Adapter<ReceiveEnvelopeViewHolder> {
    /**
     * Untyped list; every element must be a ReceiveEnvelopeItemBean, or the cast in
     * onBindViewHolder throws.
     */
    private ArrayList items;

    private void prepareHolder(ReceiveEnvelopeViewHolder holder) {
    }

    public void onBindViewHolder(ReceiveEnvelopeViewHolder holder, int position) {
        this.prepareHolder(holder);
        ReceiveEnvelopeDetail.ReceiveEnvelopeItemBean item = (ReceiveEnvelopeDetail.ReceiveEnvelopeItemBean)this.items.get(position);
        Log.d("RedEnvelopeDetailDebug", "ReceiveEnvelopeAdapter.onBindViewHolder: position=" + position + ", userId=" + item.getUserId() + ", nickName=" + item.getReceiveNickName());
        holder.bindItem(item);
    }

    public ReceiveEnvelopeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ReceiveEnvelopeItemView view = new ReceiveEnvelopeItemView(parent.getContext());
        return new ReceiveEnvelopeViewHolder(view);
    }

    public void setData(ArrayList items) {
        this.items = items;
        // -1 in the log marks a null list, which is different from an empty one.
        int itemCount = items == null ? -1 : items.size();
        Log.d("RedEnvelopeDetailDebug", "ReceiveEnvelopeAdapter.setData: size=" + itemCount);
    }

    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is not called while no data is set.
        if (this.items != null && !this.items.isEmpty()) {
            Log.d("RedEnvelopeDetailDebug", "ReceiveEnvelopeAdapter.getItemCount: " + this.items.size());
            return this.items.size();
        } else {
            Log.d("RedEnvelopeDetailDebug", "ReceiveEnvelopeAdapter.getItemCount: 0 (null or empty)");
            return 0;
        }
    }
}
