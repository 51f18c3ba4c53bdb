/*
 * Login screen that lists the wallet addresses kept by WalletStore and signs in with the one
 * tapped. onCreate styles the toolbar, sets up the RecyclerView and fills it through
 * refreshWalletList, and the add button opens ImportWalletActivity. Each row shows an identicon,
 * the formatted address, uid and nickname, and a dot when it matches the current ETH address. A
 * tap resets core state, opens EmptyActivity, unpacks the mnemonic and imports it as an HD key,
 * then runs LoginHelper.LoginTask, whose observer navigates to the main screen.
 */
package com.selsatec.chat.walletNew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.UserNotAuthenticatedException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.import_seed.ImportWalletActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.utils.IdenticonUtils;
import com.selvanor.framework.dto.LoginInfo2;
import com.example.common.ChatWalletHelper;
import com.example.common.KeyServiceException;
import com.example.common.Wallet;
import com.leon.funwallet.BaseActivity;
import com.leon.funwallet.CryptoAssetManager;
import com.leon.funwallet.tokenSupport.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import callsettings.WalletStore;

public class WalletListLoginActivity extends BaseActivity {

    private WalletStore walletManager;
    private SingleTouchRecyclerView walletRecyclerView;
    /**
     * Holds the address strings from WalletStore; the adapter reads entries by position and casts
     * each one to String.
     */
    private List wallets = new ArrayList();

    @Override
    public void onBackPressed() {
        // 禁用返回操作
    }

    /**
     * Clears and refills the list, then sets a new adapter instead of notifying the old one, so
     * every row is bound again.
     */
    private void refreshWalletList() {
        wallets.clear();
        wallets.addAll(walletManager.getAddresses());
        walletRecyclerView.setAdapter(new WalletAdapter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet_list);

        // ✅ 状态栏底色
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
        }

        setTitle(getResources().getString(R.string.your_wallets));

        // Initialize WalletManager and RecyclerView
        walletManager = new WalletStore(this);
        walletRecyclerView = findViewById(R.id.wallet_recycler_view);
        walletRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Runs after walletManager and the layout manager are set, because refreshWalletList and
        // bind both use them.
        refreshWalletList();

        findViewById(R.id.add_wallet_button).setVisibility(View.VISIBLE);
        findViewById(R.id.add_wallet_button).setOnClickListener(v -> {
            startActivity(new Intent(WalletListLoginActivity.this, ImportWalletActivity.class));
        });
    }

    /**
     * onCreateViewHolder always returns a WalletViewHolder, which is what lets the cast in
     * onBindViewHolder succeed.
     */
    private class WalletAdapter extends RecyclerView.Adapter {

        public void bindWallet(WalletViewHolder holder, int position) {
            holder.bind((String) wallets.get(position), position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindWallet((WalletViewHolder)holder, position);
        }

        @Override
        public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_wallet_address, parent, false);
            return new WalletViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return wallets.size();
        }
    }

    private class WalletViewHolder extends RecyclerView.ViewHolder {
        TextView addressText;
        TextView uidText;
        ImageView  addressIcon;
        ImageView dotIndicator;
        private long lastClickTime = 0;

        /**
         * Ignores the observable and data it receives and always sends the user to the main
         * screen.
         */
        private void onLoginResult(Observable observable, Object data) {
            // 登录回调：导航到主页
            LoginHelper.navigateToMain(WalletListLoginActivity.this);
            return;
        }


        private void onItemClick(String address, View view) {
            // 防重复点击处理
            long currentTime = System.currentTimeMillis();
            // Dropped taps are measured per row holder: taps at 1000 and 1300 ms differ by 300, so
            // the second one returns here.
            if (currentTime - lastClickTime < 500) {
                return; // 防止500毫秒内重复点击
            }
            lastClickTime = currentTime;
            
            // 设置点击标记，防止重复点击
            if (itemView.getTag(R.id.tag_click_debounce) != null && 
                (boolean) itemView.getTag(R.id.tag_click_debounce)) {
                return;
            }
            // Nothing in this code resets this tag, so once set to true, later taps on this item
            // view return at the check above.
            itemView.setTag(R.id.tag_click_debounce, true);

            final Context context = MyApplication.getInstance();

            // The core reset and the start of EmptyActivity happen before any key work, so they
            // happen even when loading the seed fails.
            MyApplication.getInstance().getCoreManager().resetState();
            Intent  intent=new Intent(context,EmptyActivity.class);

            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-activity context such as the application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            ChatWalletHelper chatWalletHelper=new ChatWalletHelper(getApplicationContext());

            // The tapped address becomes the helper's current wallet before any key call, and
            // currentWallet.address is read back below as the login's wallet address.
            chatWalletHelper.currentWallet = new Wallet(address);

            try {
                String seed =chatWalletHelper.unpackMnemonic();
                chatWalletHelper.importHDKey(seed);
                CryptoAssetManager.getInstance().init(getApplicationContext());

                String walletAddress =   chatWalletHelper.currentWallet.address;

                Observer observer= (o, arg) -> onLoginResult(o,arg);
                // The TRON, TON and Solana addresses are read from Constants only after the key
                // import and the CryptoAssetManager init have run.
                String     addressTron = Constants.addressTRON;
                String tonAddress = Constants.addressTON;
                String addressSolana = Constants.addressSOLANA;

                // Two empty strings go ahead of the four addresses. The task runs on
                // LoginHelper.loginExecutor, and the observer forwards its callback to
                // onLoginResult.
                LoginInfo2 loginInfo2 = LoginHelper.buildLoginInfo(WalletListLoginActivity.this, "", "", walletAddress, addressTron, tonAddress, addressSolana);
                LoginHelper.LoginTask task = new LoginHelper.LoginTask(WalletListLoginActivity.this, loginInfo2, null, observer);
                task.executeOnExecutor(LoginHelper.loginExecutor);
            } catch (KeyServiceException e) {
                // The seed cannot be read: the reason is shown and no login starts; the wait
                // screen's timeout leads back to the stored wallets.
                WidgetUtils.showToast(WalletListLoginActivity.this, e.getMessage(), WidgetUtils.ToastType.ERROR);
            } catch (UserNotAuthenticatedException e) {
                // The Android keystore raises this when a key needs user authentication that has
                // not yet happened; only its message is shown, and no login starts.
                WidgetUtils.showToast(WalletListLoginActivity.this, e.getMessage(), WidgetUtils.ToastType.ERROR);
            }

        }

        public void bind(String address, int position) {

            // The dot and the uid line are set only for a valid position, while the icon, address
            // and click listener are set on every bind.
            if (position != RecyclerView.NO_POSITION) {
                // Compared ignoring case, so an address that differs from Constants.addressETH
                // only in letter case still shows the dot.
                boolean isActive = address.equalsIgnoreCase(Constants.addressETH);
                dotIndicator.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);

                String uid = walletManager.getUid(address);

                String nickname = walletManager.getNickname(address);
                // A null nickname reaches joinAddress as an empty string.
                nickname = (nickname == null || nickname.isEmpty()) ? "" : nickname ;
                String joinedAddress = WalletStore.joinAddress(uid, nickname);


                // A null result from joinAddress hides the uid line.
                if (joinedAddress != null) {
                    uidText.setText(joinedAddress);
                    uidText.setVisibility(View.VISIBLE);
                } else {
                    uidText.setVisibility(View.GONE);
                }
            }

            // Lower-casing first gives addresses that differ only in case the same identicon.
            addressIcon.setImageBitmap(IdenticonUtils.createAvatar(address.toLowerCase()));
            String formattedAddr = !address.isEmpty() ? WidgetUtils.formatAddress(address) : "";
            addressText.setText(formattedAddr);
            // The listener is replaced on every bind, so it always carries the address of the row
            // now shown.
            itemView.setOnClickListener((View v) -> onItemClick(address, v));
        }


        public WalletViewHolder(View itemView) {
            super(itemView);
            addressText = itemView.findViewById(R.id.address_text);
            uidText = itemView.findViewById(R.id.wallet_uid_text);
            addressIcon = itemView.findViewById(R.id.address_icon);
            dotIndicator = itemView.findViewById(R.id.dot_indicator);
        }
    }
}
