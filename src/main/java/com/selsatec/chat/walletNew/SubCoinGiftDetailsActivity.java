/*
 * Shows one token gift transfer whose details arrive as string extras on the launching Intent.
 * onCreate sets the layout and toolbar, copies every extra into a field, and only then calls
 * initView, which reads those fields to fill the texts and pick a network icon. The sender and
 * recipient labels come from the friend list by uid. The sign of the amount depends on whether the
 * current user sent it. Tapping the from, to or hash rows copies the shown text, and the button
 * hands the hash to a block explorer chosen by chain id.
 */
package com.selsatec.chat.walletNew;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

/**
 * Extends the gift-details base activity, whose toolbar() is used here to colour the top bar.
 */
public class SubCoinGiftDetailsActivity extends SubCoinGiftDetailsBaseActivity {
    /**
     * Each of the twelve fields below is filled in onCreate from the string extra of the same
     * name. All of them stay null when there is no Intent or the extra is absent.
     */
    private String fromUuid;
    private String toUuid;
    private String amount;
    private String transactionHash;
    private String toWalletAddress;
    private String chainId;
    private String chainName;
    private String fromWalletAddress;
    private String checkTransferTime;
    private String tokenName;
    private String tokenAddress;
    private String displayAmount;

    /**
     * Builds an explorer link by matching chainId against five fixed ids and appending
     * transactionHash to that id's transaction path. For example, chainId "102" with hash "h1"
     * gives the last branch's prefix followed by "h1". A null or unmatched id returns without
     * starting any activity.
     */
    private void openExplorer(View v){
        String url = "";
        // Checked first because the equals calls below would throw on a null chainId.
        if(chainId == null){
            return;
        }
        if(chainId.equals("56")){
            url = "https://bscscan.com/tx/"+transactionHash;
        } else if (chainId.equals("1")) {
            url = "https://cn.etherscan.com/tx/"+transactionHash;
        } else if(chainId.equals("195")){
            url = "https://tronscan.org/#/transaction/"+transactionHash;
        } else if(chainId.equals("100")){
            url = "https://tonviewer.com/transaction/"+transactionHash;
        } else if (chainId.equals("102")) {
            url = "https://solscan.io/tx/"+transactionHash;
        }
        // url is still empty only when no branch matched, so nothing is opened.
        if(url.isEmpty()){
            return;
        }
        // ACTION_VIEW with an http(s) Uri lets the system open the link in a browser or another
        // handler.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * 复制内容到剪贴板
     */
    private void copyToClipboard(String text){
        // The application context is used only for the confirmation toast.
        Context context = getApplicationContext();

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // "Copied Text" is only the clip's label; the content placed on the clipboard is text.
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        WidgetUtils.showToast(context, R.string.abstract_chat_message_copy_sucess, WidgetUtils.ToastType.OK);
    }

    private void initView(){
        ImageView transactionTokenIcon = findViewById(R.id.transaction_token_icon);
        TextView sendToText = findViewById(R.id.send_to_sb);
        TextView sendNumText = findViewById(R.id.send_num);

        TextView fromAddressText = findViewById(R.id.subtitle_transaction_from);
        TextView toAddressText = findViewById(R.id.subtitle_transaction_to);
        TextView networkText = findViewById(R.id.network);
        ImageView networkIcon = findViewById(R.id.network_icon);
        TextView txHashText = findViewById(R.id.subtitle_transaction_txhash);
        TextView timeText = findViewById(R.id.subtitle_transaction_time);

        // When the current user's uid equals fromUuid, this user sent the transfer: the label
        // names the recipient looked up by toUuid and the amount gets "-". Otherwise the label
        // names the sender looked up by fromUuid and the amount gets "+". Amount and token are
        // joined without a space, so amount "5" and tokenName "TKN" show as "-5TKN" or "+5TKN".
        if(fromUuid.equals(MyApplication.getInstance().getCoreManager().getCurrentUser().getUser_uid())){
            sendToText.setText(getString(R.string.give_to_sb,MyApplication.getInstance().getCoreManager().getFriendManager().getFriendByUid(toUuid).getNickNameWithRemark()));
            String symbol = "-";
            sendNumText.setText(symbol+this.amount+this.tokenName);
        }else{
            sendToText.setText(getString(R.string.give_to_you,MyApplication.getInstance().getCoreManager().getFriendManager().getFriendByUid(fromUuid).getNickNameWithRemark()));
            String symbol = "+";
            sendNumText.setText(symbol+this.amount+this.tokenName);
        }

        // Uses the same five chain ids as openExplorer; any other id keeps whatever icon the
        // layout sets.
        if(chainId!=null){
            if(chainId.equals("1")){
                networkIcon.setImageResource(R.drawable.ic_token_eth);
            }else if(chainId.equals("56")){
                networkIcon.setImageResource(R.drawable.ic_binance_logo);
            }else if(chainId.equals("195")){
                networkIcon.setImageResource(R.drawable.icon_tron_frame);
            }else if(chainId.equals("100")){
                networkIcon.setImageResource(R.drawable.icon_ton_frame);
            }else if(chainId.equals("102")){
                networkIcon.setImageResource(R.drawable.icon_solana_frame);
            }
        }

        fromAddressText.setText(fromWalletAddress);
        toAddressText.setText(toWalletAddress);
        networkText.setText(chainName);
        txHashText.setText(transactionHash);
        timeText.setText(checkTransferTime);

        LinearLayout fromWalletView = findViewById(R.id.subtitle_transaction_from_block);
        LinearLayout toWalletView = findViewById(R.id.subtitle_transaction_to_block);
        LinearLayout hashView = findViewById(R.id.subtitle_transaction_txhash_block);
        Button goToBrowserButton = findViewById(R.id.button_claim_browser);

        // Each row copies what its TextView shows at tap time, so the copied text matches the
        // value set above.
        fromWalletView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipboard(fromAddressText.getText().toString());
            }
        });

        toWalletView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipboard(toAddressText.getText().toString());
            }
        });

        hashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyToClipboard(txHashText.getText().toString());
            }
        });

        // For a missing or unmatched chain id the tap does nothing, because openExplorer returns
        // early.
        goToBrowserButton.setOnClickListener(view -> openExplorer(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView's findViewById calls can find their views.
        setContentView(R.layout.subcoin_gift_detail);
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        setTitle(getString(R.string.title_transaction));

        // Without an Intent every field stays null.
        Intent intent = getIntent();
        if(intent!=null){
            fromUuid = intent.getStringExtra("fromUuid");
            toUuid = intent.getStringExtra("toUuid");
            amount = intent.getStringExtra("amount");
            transactionHash = intent.getStringExtra("transactionHash");
            toWalletAddress = intent.getStringExtra("toWalletAddress");
            chainId = intent.getStringExtra("chainId");
            chainName = intent.getStringExtra("chainName");
            fromWalletAddress = intent.getStringExtra("fromWalletAddress");
            checkTransferTime = intent.getStringExtra("checkTransferTime");
            tokenName = intent.getStringExtra("tokenName");
            tokenAddress = intent.getStringExtra("tokenAddress");
            displayAmount = intent.getStringExtra("displayAmount");
        }

        // Runs after the extras are read because initView reads the fields directly.
        initView();
    }
}
