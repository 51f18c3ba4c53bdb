/*
 * RecyclerView adapter that lists tokens with a name, symbol, icon and visibility switch. The
 * owner supplies the list through setTokenList and registers a listener. Each switch change,
 * whether from the switch itself or from a tap on the row, is reported with the bound
 * TokenManageItem and the new state. The adapter doesn't write that state back to the item, so the
 * listener must call setVisible. Otherwise rebinding restores the old switch position.
 */
package com.leon.funwallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class TokenManageAdapter extends RecyclerView.Adapter<TokenManageAdapter.TokenViewHolder> {

    private Context context;
    private List<TokenManageItem> tokenList;
    private OnTokenVisibilityChangeListener listener;

    public interface OnTokenVisibilityChangeListener {
        void onTokenVisibilityChanged(TokenManageItem token, boolean isVisible);
    }

    /**
     * Starts with an empty list so getItemCount returns 0 before setTokenList is called.
     */
    public TokenManageAdapter(Context context) {
        this.context = context;
        this.tokenList = new ArrayList<>();
    }

    @NonNull
    @Override
    public TokenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_token_manage, parent, false);
        return new TokenViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TokenViewHolder holder, int position) {
        TokenManageItem token = tokenList.get(position);

        // 设置代币名称和符号
        holder.tokenName.setText(token.getName());
        holder.tokenSymbol.setText(token.getSymbol());

        // 设置代币图标
        if (token.getIconUrl() != null && !token.getIconUrl().isEmpty()) {
            // Glide shows the ETH drawable while loading and on failure, and the else branch uses
            // the same drawable for a null or empty URL, so a recycled row doesn't keep the
            // previous token's icon.
            Glide.with(context)
                    .load(token.getIconUrl())
                    .placeholder(R.drawable.ic_token_eth)
                    .error(R.drawable.ic_token_eth)
                    .into(holder.tokenIcon);
        } else {
            holder.tokenIcon.setImageResource(R.drawable.ic_token_eth);
        }

        // 设置开关状态
        holder.visibilitySwitch.setOnCheckedChangeListener(null);
        // The previous listener is detached before setChecked, so restoring a recycled row's state
        // doesn't report a change for the token that row showed before.
        holder.visibilitySwitch.setChecked(token.isVisible());
        // The lambda captures this position's token; with no listener registered, toggling only
        // changes the switch.
        holder.visibilitySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null) {
                listener.onTokenVisibilityChanged(token, isChecked);
            }
        });

        // 点击整个条目也可以切换状态
        holder.itemView.setOnClickListener(v -> {
            // Setting the switch here fires its checked-change listener, so a row tap is reported
            // exactly like a tap on the switch.
            boolean newState = !holder.visibilitySwitch.isChecked();
            holder.visibilitySwitch.setChecked(newState);
        });
    }

    @Override
    public int getItemCount() {
        return tokenList.size();
    }

    public void setOnTokenVisibilityChangeListener(OnTokenVisibilityChangeListener listener) {
        this.listener = listener;
    }

    public void setTokenList(List<TokenManageItem> tokens) {
        // Keeps the caller's list itself, not a copy, and redraws every row; later edits to that
        // list need another notify call.
        this.tokenList = tokens;
        notifyDataSetChanged();
    }

    static class TokenViewHolder extends RecyclerView.ViewHolder {
        ImageView tokenIcon;
        TextView tokenName;
        TextView tokenSymbol;
        SwitchCompat visibilitySwitch;

        public TokenViewHolder(@NonNull View itemView) {
            super(itemView);
            tokenIcon = itemView.findViewById(R.id.token_icon);
            tokenName = itemView.findViewById(R.id.token_name);
            tokenSymbol = itemView.findViewById(R.id.token_symbol);
            visibilitySwitch = itemView.findViewById(R.id.token_visibility_switch);
        }
    }

    /**
     * Data holder for one token; only the visibility flag can change after construction.
     */
    public static class TokenManageItem {
        private String name;
        private String symbol;
        private String iconUrl;
        private boolean isVisible;
        private String contractAddress;
        private String tokenType;
        private int tokenDecimals;

        public TokenManageItem(String name, String symbol, String iconUrl, boolean isVisible, String contractAddress, String tokenType, int tokenDecimals) {
            this.name = name;
            this.symbol = symbol;
            this.iconUrl = iconUrl;
            this.isVisible = isVisible;
            this.contractAddress = contractAddress;
            this.tokenType = tokenType;
            this.tokenDecimals = tokenDecimals;
        }

        public String getContractAddress() {
            return contractAddress;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getName() {
            return name;
        }

        public String getSymbol() {
            return symbol;
        }

        public int getTokenDecimals() {
            return tokenDecimals;
        }

        public String getTokenType() {
            return tokenType;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setVisible(boolean visible) {
            isVisible = visible;
        }
    }
}
