/*
 * Shows the receiving address for one chosen chain as a QR code, together with the address text, a
 * copy action and a sheet for switching chains. onCreate binds the views, starts on the BSC chain
 * and calls refreshDisplay. refreshDisplay is the one place that turns selectedChainName into the
 * address text, the tip texts, the QR bitmap and the icon inside the QR. Tapping a row in the
 * bottom sheet built by changeChainClick goes through ChainAdapter's click listener to
 * onChainSelected, which stores the new name and refreshes again. The shown text, the QR content
 * and the copied text all take their address from getChainAddress.
 */
package com.selsatec.chat.logic.more;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.LocaleUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.leon.funwallet.CryptoAssetManager;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.DisplayUtils;
import com.leon.funwallet.tokenSupport.QRUtils;
import com.leon.funwallet.tokenSupport.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示钱包收款地址二维码，并可切换链
 */
public class MyWalletQRCodeActivity extends ActivityRoot {
    private TextView scanTextView;
    private TextView supportChainTextView; // 只支持接收所选链资产的提示
    private TextView supportChainTipsTextView;
    private ImageView qrImageView;
    private ImageView qrChainIconView; // QR码中间的链图标
    private TextView copyAddressTextView; // 复制地址
    private ImageView copyIconView; // 复制图标
    private ImageView chainIconView;
    private TextView chainNameTextView;
    private LinearLayout selectChainBlock;
    /**
     * Name of the chain being shown. Every lookup calls equals on it, so it must be set before
     * refreshDisplay or a copy click runs. It starts as the BSC name in onCreate and changes only
     * in onChainSelected.
     */
    private String selectedChainName;

    /**
     * Source of per-chain balances and symbols for the sheet rows. It is assigned in onCreate and
     * read only when getChains builds the list.
     */
    private CryptoAssetManager assetManager;

    // 根据链名获取对应的logo资源ID
    private static int getChainLogo(String chainName) {
        // Returns 0 when no branch matches, for example for an unlisted chain name. refreshDisplay
        // treats 0 as no icon and hides the QR overlay.
        int logo = 0;

        // Both the constant and the literal "Solana" map to the Solana logo. The same two-way
        // check appears in every chain-name switch in this class, so a new chain has to be added
        // to each of them.
        if (chainName.equals(Constants.chainNameSOLANA) || chainName.equals("Solana")) {
            logo = Constants.logoSOLANA;
        } else if (chainName.equals(Constants.chainNameTON)) {
            logo = Constants.logoTON;
        } else if (chainName.equals(Constants.chainNameTRON)) {
            logo = Constants.logoTRON;
        } else if (chainName.equals(Constants.chainNameLINK)) {
            logo = Constants.logoLINK;
        } else if (chainName.equals(Constants.chainNameEth)) {
            logo = Constants.logoETH;
        } else if (chainName.equals(Constants.chainNameBsc)) {
            logo = Constants.logoBSC;
        }

        return logo;
    }

    // 根据链名获取对应的地址
    private static String getChainAddress(String chainName) {
        // Names without a matching branch fall back to the ETH address, and so do the LINK, Eth
        // and BSC names. Three listed chains therefore share one address, and the QR for an
        // unknown name still encodes the ETH address.
        String address = "";
        if (chainName.equals(Constants.chainNameSOLANA) || chainName.equals("Solana")) {
            address = Constants.addressSOLANA;
        } else if (chainName.equals(Constants.chainNameTON)) {
            address = Constants.addressTON;
        } else if (chainName.equals(Constants.chainNameTRON)) {
            address = Constants.addressTRON;
        } else if (chainName.equals(Constants.chainNameLINK)) {
            address = Constants.addressETH;
        } else if (chainName.equals(Constants.chainNameEth)) {
            address = Constants.addressETH;
        } else if (chainName.equals(Constants.chainNameBsc)) {
            address = Constants.addressETH;
        } else {
            address = Constants.addressETH;
        }

        return address;
    }

    /**
     * Handles a row tap from the chain sheet. The dialog is closed first, then the chosen name
     * drives refreshDisplay and the selector row. The position argument is not read here.
     */
    private void onChainSelected(BottomSheetDialog dialog, int position, ChainItem chain) {
        // 关闭对话框，显示所选链名称
        dialog.dismiss();
        selectedChainName = chain.getChainName();

        // refreshDisplay runs before the selector label and icon change. It reads only
        // selectedChainName, so this order does not change what it shows.
        refreshDisplay();

        chainNameTextView.setText(selectedChainName);
        // The selector icon is replaced only for known names. For any other name it keeps the
        // previous chain's icon while the label shows the new name.
        if (selectedChainName.equals(Constants.chainNameSOLANA) || selectedChainName.equals("Solana")) {
            chainIconView.setImageResource(Constants.logoSOLANA);
        } else if (selectedChainName.equals(Constants.chainNameTON)) {
            chainIconView.setImageResource(Constants.logoTON);
        } else if (selectedChainName.equals(Constants.chainNameTRON)) {
            chainIconView.setImageResource(Constants.logoTRON);
        } else if (selectedChainName.equals(Constants.chainNameLINK)) {
            chainIconView.setImageResource(Constants.logoLINK);
        } else if (selectedChainName.equals(Constants.chainNameEth)) {
            chainIconView.setImageResource(Constants.logoETH);
        } else if (selectedChainName.equals(Constants.chainNameBsc)) {
            chainIconView.setImageResource(Constants.logoBSC);
        }
    }

    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Rebuilds every chain-dependent part of the screen from selectedChainName: the address text,
     * the two tip texts, the QR bitmap and the QR centre icon. It is called at the end of onCreate
     * and after each chain choice.
     */
    private void refreshDisplay() {
        String selectedChainAddress = getChainAddress(selectedChainName);

        // 判断是否是EVM地址
        if (copyAddressTextView != null) {
            String displayAddress = selectedChainAddress;
            // Addresses that Utils accepts go through splitAddress with 2, and its space becomes a
            // line break. The line break exists only on screen, because the copy action copies the
            // raw address.
            if (Utils.isAddressValid(selectedChainAddress)) {
                // 如果是合法EVM地址，分成两行显示
                displayAddress = Utils.splitAddress(selectedChainAddress, 2).replace(" ", "\n");
            } else {
                // 如果是其他链地址（如TON、Tron、Solana等），也需要分成两部分显示
                // 由于其他链地址长度可能不同，简单处理：如果地址长度超过20字符，则分成两部分
                if (selectedChainAddress.length() > 20) {
                    int midPoint = selectedChainAddress.length() / 2;
                    displayAddress = selectedChainAddress.substring(0, midPoint) + "\n" +
                            selectedChainAddress.substring(midPoint);
                }
            }
            copyAddressTextView.setText(displayAddress);
        }

        // 使用SpannableString，让链名称使用纯黑色（如：只支持接收BSC资产）
        String fullText = getString(R.string.only_support_receiving_chain_assets, selectedChainName);
        SpannableString spannableString = new SpannableString(fullText);
        // Only the first occurrence of the chain name is styled. If the translated string does not
        // contain the name, indexOf gives -1 and the text is shown without styling.
        int startIndex = fullText.indexOf(selectedChainName);
        if (startIndex >= 0) {
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),
                    startIndex, startIndex + selectedChainName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 设置链名称为粗体
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    startIndex, startIndex + selectedChainName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        supportChainTextView.setText(spannableString);

        // 更新支持链的提示文本，指定所选链名称
        String tipsText = getString(R.string.chain_support_second_tips, selectedChainName);
        supportChainTipsTextView.setText(tipsText);

        // 生成高分辨率二维码图片
        // 使用屏幕宽度的80%作为二维码大小
        int screenWidth = DisplayUtils.getScreenResolution(this).x;
        // Example: a 1080-pixel-wide screen gives 864 pixels. A 2560-pixel-wide screen gives 2048,
        // which the cap below reduces to 1900.
        int qrSize = (int) (screenWidth * 0.8f);
        // 限制二维码大小最大为1900像素
        qrSize = Math.min(qrSize, 1900);

        // If QR creation returns null, the previous bitmap stays in place. After a failed switch,
        // the QR can still show the last chain's address.
        Bitmap qrImage = QRUtils.createQRImage(this, selectedChainAddress, qrSize);
        if (qrImage != null) {
            qrImageView.setImageBitmap(qrImage);
        }

        // 更新二维码中间的链图标
        if (qrChainIconView != null) {
            // A resource id above 0 means a logo was found. The 0 that getChainLogo returns for an
            // unknown name hides the overlay instead of leaving the old icon.
            int chainIconResId = getChainLogo(selectedChainName);
            if (chainIconResId > 0) {
                qrChainIconView.setImageResource(chainIconResId);
                qrChainIconView.setVisibility(View.VISIBLE);
            } else {
                qrChainIconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new bottom sheet on each tap and fills it from getChains, so balances are read
     * again every time the sheet opens. The row listener and the close button both dismiss this
     * same dialog.
     */
    private void changeChainClick() {
        // 创建一个 BottomSheetDialog 来显示链表
        BottomSheetDialog dialog = new BottomSheetDialog(MyWalletQRCodeActivity.this);
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
        dialog.setContentView(bottomSheetView);

        // 获取屏幕的高度
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;

        // 获取 RecyclerView 并设置适配器
        RecyclerView recyclerView = bottomSheetView.findViewById(R.id.chain_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ChainAdapter adapter = new ChainAdapter(getChains()); // 根据实际链表填充数据
        recyclerView.setAdapter(adapter);

        // 设置点击事件
        adapter.setClickListener((position, chain) -> {
            onChainSelected(dialog, position, chain);
        });

        // 设置关闭按钮
        ImageView closeButton = bottomSheetView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> {
            dismissDialog(dialog, view);
        });

        // 显示对话框
        dialog.show();

    }

    // 复制文本到剪贴板
    private void copyTextToClipboard(String text) {
        // The toast appears only when the clipboard service was obtained. If the service is null,
        // nothing is copied and no message is shown.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Wallet Address", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            // 显示一个提示（可选）
            Toast.makeText(this, getString(R.string.common_copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    // 使用 LocaleUtils 进行千位分隔符格式化
    private static String formatBalanceByLocale(Context context, String balanceStr) {
        // Null and empty strings are returned unchanged. So is any text that fails to parse as a
        // double.
        if (balanceStr == null || balanceStr.isEmpty()) {
            return balanceStr;
        }

        try {
            // Surrounding spaces are trimmed before parsing. With the pattern #.###### at most six
            // fraction digits remain and trailing zeros are dropped: 0.12345678 gives 0.123457,
            // and 2.50 gives 2.5.
            double balance = Double.parseDouble(balanceStr.trim());
            java.text.DecimalFormat formatter = LocaleUtils.createDecimalFormat(context, "#.######");
            return formatter.format(balance);
        } catch (NumberFormatException e) {
            return balanceStr;
        }
    }

    /**
     * Builds the sheet rows in a fixed order: Eth, BSC, TRON, TON, Solana. Each row looks up its
     * asset by a literal key, reads balance and symbol from it, and leaves extra null. The LINK
     * name has icon and address branches elsewhere but no row here.
     */
    private List getChains() {
        List<ChainItem> chains = new ArrayList<>();

        // 添加各链及其资产余额
        chains.add(new ChainItem(Constants.chainNameEth, assetManager.getAsset("Ethereum").getBalance(), assetManager.getAsset("Ethereum").getSymbol(), null));
        chains.add(new ChainItem(Constants.chainNameBsc, assetManager.getAsset("Binance").getBalance(), assetManager.getAsset("Binance").getSymbol(), null));
        chains.add(new ChainItem(Constants.chainNameTRON, assetManager.getAsset("TRON").getBalance(), assetManager.getAsset("TRON").getSymbol(), null));
        chains.add(new ChainItem(Constants.chainNameTON, assetManager.getAsset("TON").getBalance(), assetManager.getAsset("TON").getSymbol(), null));
        chains.add(new ChainItem(Constants.chainNameSOLANA, assetManager.getAsset("Solana").getBalance(), assetManager.getAsset("Solana").getSymbol(), null));

        return chains;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        titleBarId = R.id.my_wallet_qr_code_titleBar;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet_qr_code);
        setTitle(R.string.my_qr_code_wallet_address);

        // 设置标题支持多行显示
        if (getTitleBar() != null && getTitleBar().getTitleView() != null) {
            TextView titleTextView = getTitleBar().getTitleView();
            // 设置标题字体大小为14sp
            titleTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
            // 将最大宽度设为 280dp
            int maxWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    280,
                    getResources().getDisplayMetrics()
            );
            titleTextView.setMaxWidth(maxWidth);
            titleTextView.setSingleLine(false);
            titleTextView.setMaxLines(2);
        }

        // 获取视图对象
        scanTextView = findViewById(R.id.text_scan);
        supportChainTextView = findViewById(R.id.text_support_chain);
        supportChainTipsTextView = findViewById(R.id.text_support_chain_tips);
        qrImageView = findViewById(R.id.qr_image);
        qrChainIconView = findViewById(R.id.qr_chain_icon);
        copyAddressTextView = findViewById(R.id.copy_address);
        copyIconView = findViewById(R.id.copy_icon);
        chainIconView = findViewById(R.id.chain_icon);
        chainNameTextView = findViewById(R.id.chain_name);
        selectChainBlock = findViewById(R.id.select_chain_block);

        // 设置复制图标的点击事件
        if (copyIconView != null) {
            // Copies the address from getChainAddress rather than from the text view, so the
            // clipboard gets one unbroken line without the display line break.
            copyIconView.setOnClickListener(v -> {
                copyTextToClipboard(getChainAddress(selectedChainName));
            });
        }

        if (supportChainTipsTextView != null) {
            // 获取 TextView 的左侧 drawable
            Drawable[] drawables = supportChainTipsTextView.getCompoundDrawables();
            // Only the left compound drawable is resized. The setCompoundDrawables call below also
            // clears the top, right and bottom drawables.
            if (drawables[0] != null) { // 左侧 drawable 是 drawables[0]
                // 获取 TextView 当前的文本大小
                int textSize = (int) supportChainTipsTextView.getTextSize();

                // 设置 drawable 的边界
                Drawable drawable = drawables[0].mutate(); // 复制 drawable 以避免影响其他实例
                // setCompoundDrawables uses these bounds exactly as set, so the icon becomes a
                // square as tall as the text, for example 42 by 42 pixels for a 42-pixel text
                // size.
                drawable.setBounds(0, 0, textSize, textSize); // 设置边界为文本大小

                // 设置 TextView 的左侧 drawable 为调整后的 drawable
                supportChainTipsTextView.setCompoundDrawables(drawable, null, null, null);
            }
        }

        selectChainBlock.setOnClickListener(v -> changeChainClick());

        assetManager = CryptoAssetManager.getInstance();

        // The starting chain is BSC. The label and icon are set here directly because
        // refreshDisplay does not touch chainNameTextView or chainIconView.
        selectedChainName = Constants.chainNameBsc;
        chainNameTextView.setText(selectedChainName);
        chainIconView.setImageResource(Constants.logoBSC);

        refreshDisplay();

    }

    // 链实体类
    public class ChainItem {
        /**
         * Compared against the Constants chain names to pick icons and addresses, so it needs to
         * hold one of those names, or "Solana", to get a logo.
         */
        private String chainName;     // 链名称
        private String balance;       // 余额
        private String symbol;        // 币种符号
        private String extra;         // 附加信息（可选）

        public ChainItem(String chainName, String balance, String symbol, String extra) {
            this.chainName = chainName;
            this.balance = balance;
            this.symbol = symbol;
            this.extra = extra;
        }

        // Getters
        public String getChainName() {
            return chainName;
        }

        public String getBalance() {
            return balance;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    // RecyclerView 适配器类
    public static class ChainAdapter extends RecyclerView.Adapter<ChainAdapter.ChainViewHolder> {

        /**
         * Raw list whose elements are cast to ChainItem in onBindViewHolder, so it may contain
         * only ChainItem objects. The adapter stores the caller's list reference as given.
         */
        private final List chains;
        /**
         * Stays null until setClickListener is called, and row taps are ignored while it is null.
         */
        private ChainClickListener listener;

        // 定义一个接口用于处理点击事件
        public interface ChainClickListener {
            void onChainClick(int position, ChainItem chain);
        }

        // 设定点击事件监听器
        public void setClickListener(ChainClickListener listener) {
            this.listener = listener;
        }

        public ChainAdapter(List chains) {
            this.chains = chains;
        }

        @Override
        public ChainAdapter.ChainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chain_item, parent, false);
            return new ChainViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChainAdapter.ChainViewHolder holder, int position) {
            ChainItem chain = (ChainItem) chains.get(position);

            // 设置链实体中的数据到视图中
            holder.iconView.setVisibility(View.VISIBLE);

            // Uses the same name-to-logo mapping as getChainLogo. An unknown name leaves whatever
            // image the recycled holder already had, although the icon is still made visible.
            if (chain.getChainName().equals(Constants.chainNameSOLANA) || chain.getChainName().equals("Solana")) {
                holder.iconView.setImageResource(Constants.logoSOLANA);
            } else if (chain.getChainName().equals(Constants.chainNameTON)) {
                holder.iconView.setImageResource(Constants.logoTON);
            } else if (chain.getChainName().equals(Constants.chainNameTRON)) {
                holder.iconView.setImageResource(Constants.logoTRON);
            } else if (chain.getChainName().equals(Constants.chainNameLINK)) {
                holder.iconView.setImageResource(Constants.logoLINK);
            } else if (chain.getChainName().equals(Constants.chainNameEth)) {
                holder.iconView.setImageResource(Constants.logoETH);
            } else if (chain.getChainName().equals(Constants.chainNameBsc)) {
                holder.iconView.setImageResource(Constants.logoBSC);
            }

            holder.nameView.setText(chain.getChainName());
            // The balance text goes through formatBalanceByLocale with the row view's context, so
            // a balance that cannot be parsed appears exactly as received.
            holder.balanceView.setText(formatBalanceByLocale(holder.itemView.getContext(), chain.getBalance()));
            holder.symbolView.setText(chain.getSymbol());

            // 设置点击事件
            holder.itemView.setOnClickListener(v -> {
                // Passes on the position captured at bind time, together with this row's
                // ChainItem.
                if (listener != null) {
                    listener.onChainClick(position, chain);
                }
            });
        }

        @Override
        public int getItemCount() {
            return chains.size();
        }

        // ViewHolder 内部类
        public static class ChainViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView balanceView;
            TextView symbolView;

            public ChainViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.chain_icon_imageview);
                nameView = itemView.findViewById(R.id.chain_name);
                balanceView = itemView.findViewById(R.id.chain_balance);
                symbolView = itemView.findViewById(R.id.chain_symbol);
            }
        }
    }
}
