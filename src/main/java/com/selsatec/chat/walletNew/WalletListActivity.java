/*
 * Lists the wallet addresses kept in WalletStore. The row matching Constants.addressETH, ignoring
 * case, gets a dot, shows the current user's uid and nickname, and closes the screen when tapped.
 * Tapping another row stores it in pendingAddress and pendingPosition and starts a biometric
 * prompt; on success WalletItemBiometricCallback calls switchWallet. Switching and creating both
 * run on a new thread that logs out with a skip flag set. The logout callback then prepares a
 * session, sets up keys and starts a login task that navigates to the main screen, and
 * operationInProgress allows one such run at a time.
 */
package com.selsatec.chat.walletNew;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.import_seed.ImportWalletActivity;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.utils.BiometricHelper;
import com.selsatec.chat.utils.IdenticonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.LoginInfo2;
import com.example.common.ChatWalletHelper;
import com.example.common.KeyServiceException;
import com.example.common.Wallet;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.leon.funwallet.BaseActivity;
import com.leon.funwallet.CryptoAssetManager;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.util.LtrTextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import callsettings.WalletStore;

public class WalletListActivity extends BaseActivity {
    private WalletStore walletManager;
    private WalletAdapter adapter;
    
    /**
     * Set on the UI thread just before a create or switch thread starts. Cleared in the finally
     * block of startCreateWallet or startImportWallet once logoutInternal returns.
     */
    private boolean operationInProgress = false;

    /**
     * Package-private so WalletItemBiometricCallback can find the tapped row's holder.
     */
    SingleTouchRecyclerView walletRecyclerView;

    /**
     * Address awaiting biometric confirmation; set by onItemClick, then consumed or cleared by the
     * callback.
     */
    String pendingAddress;
    /**
     * Adapter position of the tapped row, which the callback uses to reset that row's debounce
     * tag; nothing resets it after use.
     */
    int pendingPosition;

    /**
     * Observer for the create-wallet login task; moves to the main screen when the task reports
     * back.
     */
    private void onLoginFinished(Observable observable, Object arg) {
        LoginHelper.navigateToMain(WalletListActivity.this);
    }

    /**
     * Runs as the logout callback of startCreateWallet. It prepares a wallet session, shows
     * EmptyActivity, creates a new HD key and initialises CryptoAssetManager. It then logs in with
     * the helper's address plus the other chain addresses held in Constants.
     */
    private void createWalletAndLogin(Observable observable, Object arg) {
        Context context = MyApplication.getInstance();
        MyApplication.getInstance().getCoreManager().prepareWalletSession();

        Intent intent = new Intent(context, EmptyActivity.class);
        // The activity is started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        ChatWalletHelper chatWalletHelper = new ChatWalletHelper(getApplicationContext());
        chatWalletHelper.createHDKey();

        CryptoAssetManager.getInstance().init(getApplicationContext());

        String address  = chatWalletHelper.currentWallet.address;
        // These addresses are read only after key creation and CryptoAssetManager.init, and that
        // order is kept in both login paths.
        String addressTron = Constants.addressTRON;
        String addressTon = Constants.addressTON;
        String addressSolana = Constants.addressSOLANA;
        // Username and password are left empty; the login info is built around the wallet
        // addresses.
        String username = "";
        String password = "";
        LoginInfo2 loginInfo = LoginHelper.buildLoginInfo(WalletListActivity.this, 
                username, password, address, addressTron, addressTon, addressSolana);
        LoginHelper.LoginTask loginTask = new LoginHelper.LoginTask(
                WalletListActivity.this,
                loginInfo,
                null,
                this::onLoginFinished
        );
        // The task runs on LoginHelper's executor and reports to onLoginFinished.
        loginTask.executeOnExecutor(LoginHelper.loginExecutor);
    }

    /**
     * Runs on the worker thread started by onCreateWalletClicked. The skip-logout flag is set only
     * around logoutInternal, which gets createWalletAndLogin as its callback. The inner finally
     * clears the flag even if logout throws, and the outer one releases operationInProgress so
     * later taps are accepted.
     */
    private void startCreateWallet() {
        try {
            LoginActivity.setSkipLogoutFlag(true);
            try {
                LoginActivity.logoutInternal(
                        MyApplication.getInstance(),
                        false,
                        this::createWalletAndLogin,
                        false
                );
            } finally {
                LoginActivity.clearSkipLogoutFlag();
            }
        } finally {
            operationInProgress = false;
        }
    }

    /**
     * The sheet is closed first in every case. A full store only shows a toast. Otherwise, a tap
     * while another create or switch runs is dropped, and the create sequence starts on a new
     * thread so logout and key work stay off the UI thread.
     */
    private void onCreateWalletClicked(BottomSheetDialog bottomSheet, View view) {
        if (bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
        if (walletManager.isFull()) {
            WidgetUtils.showToast(WalletListActivity.this, getString(R.string.only_10_accounts));
            return;
        }
        if (operationInProgress) return;
        operationInProgress = true;
        new Thread(this::startCreateWallet).start();
    }

    /**
     * Also closes the sheet and refuses when the store is full. Import needs no worker thread
     * here: it opens ImportWalletActivity with extra_is_first_import set to false.
     */
    private void onImportWalletClicked(BottomSheetDialog bottomSheet, View view) {
        if (bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
        if (walletManager.isFull()) {
            WidgetUtils.showToast(WalletListActivity.this, getString(R.string.only_10_accounts));
            return;
        }
        Intent intent = new Intent(WalletListActivity.this, ImportWalletActivity.class);
        intent.putExtra("extra_is_first_import", false);
        startActivity(intent);
    }

    /**
     * Static because it uses only its arguments; it takes the View so it fits the click-listener
     * lambda.
     */
    private static void dismissDialog(BottomSheetDialog bottomSheet, View view) {
        if (bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
    }

    /**
     * Builds a new add-wallet bottom sheet on each tap of the add button. Each of its three
     * actions receives this sheet so it can dismiss it.
     */
    private void showAddWalletDialog(View anchor) {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(WalletListActivity.this);
        
        // Inflation goes through a context made from the current configuration of the activity's
        // resources.
        Context configContext = createConfigurationContext(getResources().getConfiguration());
        LayoutInflater inflater = LayoutInflater.from(configContext);
        
        View contentView = inflater.inflate(R.layout.add_wallet_bottom_layout, null);
        bottomSheet.setContentView(contentView);

        // 使用 findViewById 找到所有文本视图
        TextView title = (TextView) contentView.findViewById(R.id.wallet_add);
        TextView createTitle = (TextView) contentView.findViewById(R.id.create_wallet_title);
        TextView importTitle = (TextView) contentView.findViewById(R.id.import_wallet_title);

        // 系统语言为阿拉伯语时强制 LTR
        LtrTextUtils.forceLtrTextViewIfArabic(title, WalletListActivity.this);
        LtrTextUtils.forceLtrTextViewIfArabic(createTitle, WalletListActivity.this);
        LtrTextUtils.forceLtrTextViewIfArabic(importTitle, WalletListActivity.this);

        LinearLayout createLayout = (LinearLayout)contentView.findViewById(R.id.create_layout);

        createLayout.setOnClickListener(v -> onCreateWalletClicked(bottomSheet, v));

        LinearLayout importLayout = (LinearLayout)contentView.findViewById(R.id.import_layout);
        importLayout.setOnClickListener(v -> onImportWalletClicked(bottomSheet, v));

        ImageView closeButton = (ImageView)contentView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> dismissDialog(bottomSheet, v));

        bottomSheet.show();
    }



    /**
     * Observer for the switch login task; navigates to the main screen like onLoginFinished.
     */
    private void onImportLoginFinished(Observable observable, Object arg) {
        LoginHelper.navigateToMain(WalletListActivity.this);
    }

    /**
     * Runs as the logout callback of startImportWallet, with the tapped address captured. After
     * session preparation and EmptyActivity, the helper's current wallet is pointed at that
     * address before its mnemonic is unpacked and imported. The login that follows uses the
     * helper's address.
     */
    private void importWalletAndLogin(String address, Observable observable, Object arg) {

        Context context = MyApplication.getInstance();
        MyApplication.getInstance().getCoreManager().prepareWalletSession();

        Intent intent = new Intent(context, EmptyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        ChatWalletHelper chatWalletHelper = new ChatWalletHelper(getApplicationContext());
        chatWalletHelper.currentWallet = new Wallet(address);

        try {
            String mnemonic = chatWalletHelper.unpackMnemonic();
            chatWalletHelper.importHDKey(mnemonic);

        } catch (KeyServiceException e) {
            // Key errors are shown and the login below is never attempted when the mnemonic
            // cannot be read; the wait screen's timeout leads to the stored wallets.
            WidgetUtils.showToastOnUiThread(WalletListActivity.this, e.getMessage(), WidgetUtils.ToastType.ERROR);
            return;
        } catch (UserNotAuthenticatedException e) {
            WidgetUtils.showToastOnUiThread(WalletListActivity.this, e.getMessage(), WidgetUtils.ToastType.ERROR);
            return;
        }

        CryptoAssetManager.getInstance().init(getApplicationContext());

        // Read back from the helper after importHDKey has run.
        String walletAddress  = chatWalletHelper.currentWallet.address;
        String addressTron = Constants.addressTRON;
        String addressTon = Constants.addressTON;
        String addressSolana = Constants.addressSOLANA;
        String username = "";
        String password = "";
        LoginInfo2 loginInfo = LoginHelper.buildLoginInfo(WalletListActivity.this, 
                username, password, walletAddress, addressTron, addressTon, addressSolana);
        LoginHelper.LoginTask loginTask = new LoginHelper.LoginTask(
                WalletListActivity.this,
                loginInfo,
                null,
                this::onImportLoginFinished
        );
        loginTask.executeOnExecutor(LoginHelper.loginExecutor);
    }

    /**
     * Same shape as startCreateWallet, but the logout callback is a lambda that passes address on
     * to importWalletAndLogin.
     */
    private void startImportWallet(String address) {
        try {
            LoginActivity.setSkipLogoutFlag(true);
            try {
                LoginActivity.logoutInternal(
                        MyApplication.getInstance(),
                        false,
                        (observable, obj) -> WalletListActivity.this.importWalletAndLogin(address, observable, obj),
                        false
                );
            } finally {
                LoginActivity.clearSkipLogoutFlag();
            }
        } finally {
            operationInProgress = false;
        }
    }

    /**
     * Raw adapter type, so onBindViewHolder casts each holder back to WalletViewHolder.
     */
    private class WalletAdapter extends RecyclerView.Adapter {

        public void bindWalletItem(WalletViewHolder walletViewHolder, int position) {
            // wallets is a raw List of addresses from WalletStore, hence the cast.
            String address = (String) wallets.get(position);
            walletViewHolder.bind(address, position);
        }

        @Override
        public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // RecyclerView attaches item views itself, so the parent is passed only for layout
            // params and attaching must stay false.
            boolean shouldAttachToParentImmediately = false;

            View thisItemView = inflater.inflate(R.layout.item_wallet_address, parent, shouldAttachToParentImmediately);
            return new WalletViewHolder(thisItemView);
        }

        @Override
        public int getItemCount() {
            // Counts the in-memory wallets list, not the store, so a removal has to update both.
            return wallets.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindWalletItem((WalletViewHolder)holder, position);
        }
    }

    /**
     * Holds one row's views; bind resets its labels and listeners each time the row is reused.
     */
    class WalletViewHolder extends RecyclerView.ViewHolder {

        TextView addressText;
        TextView uidText;
        ImageView addressIcon;
        ImageView dotIndicator;
        /**
         * Kept per holder, so the two-second window follows the recycled view rather than the
         * address.
         */
        private long lastClickTime = 0; // 记录上次点击时间

        /**
         * The store is updated first. The in-memory list then drops the address at its current
         * index, and only that row is animated out.
         */
        private void removeWallet(int position, String address) {
            walletManager.removeAddress(address);
            // 绑定时记录的位置在删除其他项后会过期，按地址重新定位
            int currentPosition = wallets.indexOf(address);
            // A missing address means the list no longer holds it, so there is nothing to remove
            // or notify.
            if (currentPosition < 0) {
                return;
            }
            wallets.remove(currentPosition);
            WalletListActivity.this.adapter.notifyItemRemoved(currentPosition);
        }

        /**
         * Returning true consumes the long press, so the click listener does not also fire.
         */
        private boolean onItemLongClick(int position, String address, View view) {
            showDeletePopup(view, position, address);
            return true;
        }

        /**
         * Consumes the long press without doing anything; used for the ETH row and for unbound
         * positions.
         */
        private static boolean ignoreLongClick(View view) {
            return true;
        }

        /**
         * Two guards run before any action: a time window per holder and a tag on the row's view.
         */
        private void onItemClick(String address, int position, View view) {
            // 防抖：2 秒（2000 毫秒）内的重复点击直接忽略
            long currentTime = System.currentTimeMillis();
            // With a last tap at 10000 ms, a tap at 11500 ms gives 1500 < 2000 and is ignored. A
            // tap at 12000 ms passes and becomes the new lastClickTime.
            if (currentTime - lastClickTime < 2000) {
                return;
            }
            lastClickTime = currentTime;
            
            // 防止重复点击：检查是否正在处理点击（使用本地标志）
            if (itemView.getTag(R.id.tag_click_debounce) != null && 
                (boolean)itemView.getTag(R.id.tag_click_debounce)) {
                // 当前 item 正在处理中，不允许重复点击
                return;
            }
            
            // The ETH row needs no switch or authentication; tapping it just closes the list.
            if (address.equalsIgnoreCase(Constants.addressETH)) {
                finish();
            } else {
                // 设置防抖标志，防止重复点击
                itemView.setTag(R.id.tag_click_debounce, true);
                
                // 保存待处理的地址和位置，认证成功后使用
                pendingAddress = address;
                pendingPosition = position;
                
                // 每次点击都重新创建生物识别及其回调
                // 切换钱包需要验证指纹
                try {
                    // A fresh helper and callback are made per tap. The callback acts only once
                    // the prompt reports back.
                    BiometricHelper biometricHelper = new BiometricHelper(WalletListActivity.this, new WalletItemBiometricCallback(WalletListActivity.this));
                    biometricHelper.authenticate();
                } catch (Exception e) {
                    Log.e("WalletListActivity", "生物识别初始化失败", e);
                    // 如果生物识别初始化失败，不执行切换，清除待处理状态并允许重新点击
                    pendingAddress = null;
                    // Cleared here because no callback will come to clear it.
                    itemView.setTag(R.id.tag_click_debounce, false);
                    WidgetUtils.showToast(WalletListActivity.this, getString(R.string.biometric_authentication_failed_message));
                }
            }
        }

        /**
         * Positive-button handler of the confirm dialog; deletion happens only here.
         */
        private void onDeleteConfirmed(int position, String address, DialogInterface dialog, int which) {
            removeWallet(position, address);
        }

        /**
         * The popup closes before the confirm dialog opens, so the two are never shown together.
         */
        private void onDeleteMenuClicked(PopupWindow popupWindow, View anchorView, int position, String address, View e) {
            popupWindow.dismiss();
            showDeleteConfirm(anchorView, position, address);
        }

        private void showDeleteConfirm(View anchorView, int position, String address) {

        // Built on the anchor view's context; only the positive button leads to removeWallet.
        AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(anchorView.getContext());
            builder.setTitle(WalletListActivity.this.getString(R.string.general_tip))
                    .setMessage(WalletListActivity.this.getString(R.string.delete_wallet_tips))
                    .setPositiveButton(WalletListActivity.this.getString(R.string.ok), (o, w) -> onDeleteConfirmed(position, address, o, w))
                    .setNegativeButton(WalletListActivity.this.getString(R.string.cancel), null)
                    .show();
        }

        private void showDeletePopup(View anchorView, int position, String address) {

        View popupView = getLayoutInflater().inflate(R.layout.popup_delete_wallet, null);

            // Being focusable and outside-touchable lets a touch outside the popup close it.
            PopupWindow popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            );

            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);

            TextView deleteText = popupView.findViewById(R.id.delete_text);
            deleteText.setOnClickListener(e -> onDeleteMenuClicked(popupWindow, anchorView, position, address, e));

            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            // Placed by fixed offsets from the anchor's bottom-left corner: 550 px to the right
            // and 50 px up.
            popupWindow.showAsDropDown(anchorView, 550, -50);
        }

        /**
         * Fills the row for address at position. When position is NO_POSITION, the dot and uid
         * line keep their previous state and long press is disabled, but the avatar, address text
         * and click listener are still set.
         */
        public void bind(String address, int position) {
            if (position != RecyclerView.NO_POSITION) {
                if (address.equalsIgnoreCase(Constants.addressETH)) {
                    dotIndicator.setVisibility(View.VISIBLE);
                } else {
                    dotIndicator.setVisibility(View.INVISIBLE);
                }
                
                // 优先使用 UserEntity 中的数据
                String userName = "";
                String uidWithHash = null;
                
                // 检查是否是当前用户的 ETH 地址
                if (address.equalsIgnoreCase(Constants.addressETH)) {
                    UserEntity currentUser = MyApplication.getInstance().getCoreManager().getCurrentUser();
                    if (currentUser != null) {
                        // 优先使用 UserEntity 中的 UID 和用户名
                        if (currentUser.getUser_uid() != null && !currentUser.getUser_uid().isEmpty()) {
                            uidWithHash = currentUser.getUser_uid();
                        }
                        if (currentUser.getNickname() != null && !currentUser.getNickname().isEmpty()) {
                            userName = currentUser.getNickname();
                        }
                    }
                }
                
                // 如果 UserEntity 中没有，则使用 WalletStore 中的数据
                if (uidWithHash == null || uidWithHash.isEmpty()) {
                    uidWithHash = walletManager.getUid(address);
                }
                
                if (userName.isEmpty()) {
                    String storedNickname = walletManager.getNickname(address);
                    if (storedNickname != null && !storedNickname.isEmpty()) {
                        userName = storedNickname;
                    }
                }
                
                // 使用 WalletStore 的方法拼接 UID 和用户名
                String joinedAddress = WalletStore.joinAddress(uidWithHash, userName);
                // A null join hides the uid line with GONE, so it takes no space in the row.
                if (joinedAddress != null) {
                    uidText.setText(joinedAddress);
                    uidText.setVisibility(View.VISIBLE);
                } else {
                    uidText.setVisibility(View.GONE);
                }

            }
        // Long press opens the delete menu. It is offered only for bound rows other than the ETH
        // row, so the current wallet cannot be deleted here.
        boolean enableLongClick = position != RecyclerView.NO_POSITION && !address.equalsIgnoreCase(Constants.addressETH);

            // Draw the identicon and use it as an avatar.
            Bitmap bitmap = IdenticonUtils.createAvatar(address.toLowerCase());
            addressIcon.setImageBitmap(bitmap);

        String finalAddress = "";
            // An empty address skips shortening and shows empty text.
            if (!address.isEmpty()) {
                finalAddress = WidgetUtils.shortenAddress(address);
            }
            addressText.setText(finalAddress);
            itemView.setOnLongClickListener(enableLongClick ? (View e) -> WalletViewHolder.this.onItemLongClick(position, address, e)
                    : WalletViewHolder::ignoreLongClick);

            // Replaced on every bind so the tap uses this row's current address and position.
            itemView.setOnClickListener((View e) -> onItemClick(address, position, e));
        }

        public WalletViewHolder(View itemView) {
            super(itemView);
            addressText = (TextView)itemView.findViewById(R.id.address_text);
            uidText = (TextView)itemView.findViewById(R.id.wallet_uid_text);
            addressIcon = (ImageView)itemView.findViewById(R.id.address_icon);
            dotIndicator = itemView.findViewById(R.id.dot_indicator);
        }
    }

    /**
     * Refills the in-memory list from the store and sets a fresh adapter, so every row is bound
     * again.
     */
    private void reloadWalletList() {

        wallets.clear();
        wallets.addAll(walletManager.getAddresses());
        adapter = new WalletAdapter();
        walletRecyclerView.setAdapter(adapter);
    }

    /**
     * Called by WalletItemBiometricCallback after a successful prompt. The ETH address just closes
     * the screen. Any other address starts startImportWallet on a new thread, unless a create or
     * switch is already running, in which case the request is dropped.
     */
    final void switchWallet(String address) {
        if (address.equalsIgnoreCase(Constants.addressETH)) {
            finish();
        } else {
            if (operationInProgress) return;
            operationInProgress = true;
            new Thread(() -> startImportWallet(address)).start();
        }
    }

    /**
     * Shared by the adapter, removeWallet and reloadWalletList. It is created with the object, so
     * it exists before onCreate runs.
     */
    private List wallets = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_list);
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));

        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
        setTitle(getResources().getString(R.string.your_wallets));

        // Created before reloadWalletList, which reads the addresses from it.
        walletManager = new WalletStore(this);

        walletRecyclerView = (SingleTouchRecyclerView)findViewById(R.id.wallet_recycler_view);
        // The layout manager is set before reloadWalletList gives the view its adapter.
        walletRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        reloadWalletList();

        View addWalletButton = findViewById(R.id.add_wallet_button);
        addWalletButton.setOnClickListener(this::showAddWalletDialog);
    }
}
