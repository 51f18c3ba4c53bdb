/*
 * RecyclerView adapter for a list of NewTokenDetailActivity.Transaction objects. Each row shows an
 * icon, a title from the behave field, the address, the date, and an amount with its symbol
 * colored by the balance-color field. Coil loads icon URLs that contain ".svg" using an SVG
 * decoder, and Glide loads all others. With no URL, a local logo is chosen by symbol. Row taps go
 * to the registered OnItemClickListener.
 */
package com.leon.funwallet;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import coil.ComponentRegistry;
import coil.ImageLoader;
import coil.decode.SvgDecoder;
import coil.request.ImageRequest;

import com.bumptech.glide.Glide;
import com.leon.funwallet.tokenSupport.Constants;

import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    private List<NewTokenDetailActivity.Transaction> transactions;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClicked(NewTokenDetailActivity.Transaction transaction);
    }

    public TransactionAdapter(List<NewTokenDetailActivity.Transaction> transactions) {
        // The list is kept by reference and the adapter has no setter, so callers change it in
        // place and notify the adapter themselves.
        this.transactions = transactions;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NewTokenDetailActivity.Transaction transaction = transactions.get(position);

        String behave = transaction.getBehave();

        // TextUtils.isEmpty treats null and "" alike, so both take the local-logo branch.
        if (!TextUtils.isEmpty(transaction.getIconUrl())) {

            // The check looks for ".svg" anywhere in the URL, so a query string or path segment
            // containing it also takes this branch.
            if (transaction.getIconUrl().contains(".svg")) {
                // A new Coil ImageLoader with the SVG decoder is built on each bind of such a row,
                // and the request targets the row's image view directly.
                ImageLoader imageLoader = new ImageLoader.Builder(holder.itemView.getContext())
                        .components(new ComponentRegistry.Builder()
                                .add(new SvgDecoder.Factory())
                                .build())
                        .build();
                ImageRequest request = new ImageRequest.Builder(holder.itemView.getContext())
                        .data(transaction.getIconUrl())
                        .target(holder.tokenIconImageView)
                        .build();

                imageLoader.enqueue(request);
            } else {
                // Other formats go through Glide, bound to the item view's context.
                Glide.with(holder.itemView.getContext()).load(transaction.getIconUrl()).into(holder.tokenIconImageView);
            }

        } else {
            // Only these six symbols get a local logo. With no URL, any other symbol clears the
            // image view.
            if (transaction.getSymbol().equals("SOL")) {
                holder.tokenIconImageView.setImageResource(Constants.logoSOLANA);
            } else if (transaction.getSymbol().equals("TON")) {
                holder.tokenIconImageView.setImageResource(Constants.logoTON);
            } else if (transaction.getSymbol().equals("TRX")) {
                holder.tokenIconImageView.setImageResource(Constants.logoTRON);
            } else if (transaction.getSymbol().equals("LK")) {
                holder.tokenIconImageView.setImageResource(Constants.logoLINK);
            } else if (transaction.getSymbol().equals("BNB")) {
                holder.tokenIconImageView.setImageResource(Constants.logoBSC);
            } else if (transaction.getSymbol().equals("ETH")) {
                holder.tokenIconImageView.setImageResource(Constants.logoETH);
            } else {
                holder.tokenIconImageView.setImageDrawable(null);
            }
        }

        // Example: amount "1.5" with symbol "ETH" displays as "1.5 ETH".
        String amount = transaction.getAmount() + " " + transaction.getSymbol();

        holder.amountTextView.setText(amount);
        holder.dateTextView.setText(transaction.getDate());
        holder.addressTextView.setText(transaction.getAddress());
        holder.titleTextView.setText(behave);

        // Only the exact string "green" selects basic_green; any other value, including a
        // different letter case, uses tranfer_color, and a null balance color throws here.
        if (transaction.getBalanceColor().equals("green")) {
            holder.amountTextView.setTextColor(holder.itemView.getContext().getColor(R.color.basic_green));
        } else {
            holder.amountTextView.setTextColor(holder.itemView.getContext().getColor(R.color.tranfer_color));
        }

        // The lambda captures this position's transaction, and the listener field is read at click
        // time, so a listener set after binding still receives clicks.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClicked(transaction);
            }
        });
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView tokenIconImageView;
        TextView titleTextView;
        TextView addressTextView;
        TextView amountTextView;
        TextView dateTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            tokenIconImageView = itemView.findViewById(R.id.token_icon);
            titleTextView = itemView.findViewById(R.id.transaction_title);
            addressTextView = itemView.findViewById(R.id.transaction_from);
            amountTextView = itemView.findViewById(R.id.transaction_amount);
            dateTextView = itemView.findViewById(R.id.transaction_date_time);
        }
    }
}
