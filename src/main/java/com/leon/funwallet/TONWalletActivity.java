/*
 * Lets the user send native TON or a jetton from their own TON address, either to an address they
 * type, paste or scan, or, when opened from a chat, to a preset recipient. onCreate reads the
 * token details from the intent, builds one of two layouts and starts background requests for the
 * balance, the wallet seqno and, for jettons, the user's own jetton wallet address. Text edits
 * update mAddress and mAmount and enable or disable the send button. A send tap validates the
 * address and opens the confirm dialog; confirming signs a transfer with Wallet Core and posts it
 * to toncenter, first recording it with the app server in chat mode. balanceTON, seqno,
 * tokenDecimal and jettonAddress are written by worker threads and read at signing time, so a send
 * uses whatever those fetches have stored by then.
 */
package com.leon.funwallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.king.zxing.CameraScan;
import com.leon.funwallet.entity.StandardFunctionInterface;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.HttpData;
import com.leon.funwallet.tokenSupport.Utils;
import com.leon.funwallet.widget.FunctionButtonBar;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import wallet.core.java.AnySigner;
import wallet.core.jni.CoinType;
import wallet.core.jni.proto.TheOpenNetwork;

/**
 * Acts as the function bar's click target through handleClick and as the confirm dialog's listener
 * through onTransactionConfirmed; these two callbacks together start a send.
 */
public class TONWalletActivity extends BaseActivity implements StandardFunctionInterface, ConfirmTransactionDialog.ConfirmTransactionListener {
    /**
     * toncenter endpoint that accepts a signed message as a JSON body with a "boc" field; used
     * only by sendMessageToBlock.
     */
    private static final String TON_SEND_MESSAGE_URL = "https://toncenter.com/api/v3/message";
    /**
     * Request code for the scanner activity, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_QRCODE_SCAN = 10004;
    private TextView titleText, subtitleText;
    private ImageView TokenLogo;
    private String realGasFeeString;
    private FunctionButtonBar functionBar;

    /**
     * Trimmed recipient and amount text, refreshed by the text watcher on every edit; in chat mode
     * mAddress is always sendToAddress.
     */
    private String mAddress, mAmount;
    /**
     * jettonAddress is the user-friendly address of this owner's jetton wallet, written by the
     * jetton balance thread and used as the Transfer destination. jettonAddressRaw is overwritten
     * for every wallet in that loop.
     */
    private String jettonAddress = "", jettonAddressRaw = "";
    /**
     * Decimal places used to scale amounts to base units: 9 for TON, switched to tokenDecimals
     * once a matching jetton wallet is found, and 9 until then.
     */
    int tokenDecimal = 9;
    /**
     * Wallet sequence number from walletInformation, passed into every signing input; stays 0
     * until that fetch succeeds or when the response has no seqno.
     */
    int seqno = 0;

    /**
     * Prefix only; updateBalance appends the user's TON address to it.
     */
    String trxExplorerEndpoint = "https://toncenter.com/api/v3/walletInformation?address=";
    private EditText addressInput, amountText;
    private TextView availableAmount, allSendButton;
    private TextView pasteButton;

    private static final long CLICK_THRESHOLD = 2000;

    private String tokenName;
    private String symbol;
    private String tokenContract;
    private String tokenType;
    private int tokenDecimals;
    private String iconUrl;
    /**
     * Formatted balance of the token being sent, TON or jetton, with at most 6 decimals. While it
     * is empty the send button stays disabled and the "all" button does nothing.
     */
    private String balanceTON;

    private int openFromConversation; // 0: Jump from the wallet; 1: Jump from the chat interface
    private TextView userName;
    private TextView userID;
    private CircleImageView userAvatar;

    private String sendToUserName;
    private String sendToUserID;
    private String sendToUserAvatar;
    private String sendToAddress;

    private FrameLayout loadingContainer;
    /**
     * Set in onCreate and cleared in onDestroy only when it still points at the instance being
     * destroyed, so an older instance cannot clear a newer one.
     */
    private static TONWalletActivity g_instance;

    KeyService keyService;

    /**
     * Starts true so jetton sends are allowed until the TON balance fetch decides otherwise; read
     * only by onSendJetton.
     */
    private boolean canSendSubCoin = true;

    private long lastClickTime = 0;

    /**
     * Opens the confirm dialog with the balance, icon, token name, recipient and amount; the
     * network fee is a fixed text, not computed. The dialog answers through
     * onTransactionConfirmed.
     */
    private void caculateGasFee() {
        if (!TextUtils.isEmpty(tokenType)) {
            ConfirmTransactionDialog transactionDialog = new ConfirmTransactionDialog();
            Bundle args = new Bundle();
            args.putString("balance", balanceTON);// get real balance
            args.putString("iconUrl", iconUrl);// get icon url
            args.putString("tokenName", tokenName);
            args.putString("network_fee", "~  0.0011 TON");
            args.putString("recipient", mAddress); //get recipient address
            args.putString("amount", mAmount); // get token amount
            transactionDialog.setArguments(args);
            transactionDialog.show(getSupportFragmentManager(), "ConfirmTransactionDialog");
        } else {
            ConfirmTransactionDialog transactionDialog = new ConfirmTransactionDialog();
            Bundle args = new Bundle();
            args.putString("balance", balanceTON);// get real balance
            args.putString("iconUrl", iconUrl);// get icon url
            args.putString("tokenName", tokenName);
            args.putString("network_fee", "~ 0.0011 TON");
            args.putString("recipient", mAddress); //get recipient address
            args.putString("amount", mAmount); // get token amount
            transactionDialog.setArguments(args);
            transactionDialog.show(getSupportFragmentManager(), "ConfirmTransactionDialog");
        }
    }

    /**
     * Divides the base-unit value by 10^decimals, truncates toward zero to 6 places and prints
     * with up to 6 fraction digits, no trailing zeros and a dot separator whatever the device
     * locale. Example: 1234567890 with 9 decimals gives 1.234567890, truncated to 1.234567,
     * printed "1.234567"; 1500000000 prints "1.5"; anything below 0.000001 prints "0".
     */
    private String getBanlanceFormat(BigDecimal value, int decimals) {
        BigDecimal balance = value.divide(BigDecimal.TEN.pow(decimals), 6, RoundingMode.DOWN);
        DecimalFormat df = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
        return df.format(balance);
    }

    public static TONWalletActivity getInstance() {
        return g_instance;
    }

    /**
     * Only the overlay last added by showLoading is tracked; nulling the field makes later calls
     * no-ops.
     */
    private void hideLoading() {
        if (loadingContainer != null) {
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
            rootView.removeView(loadingContainer);
            loadingContainer = null;
        }
    }

    /**
     * Null or blank input is invalid; otherwise the trimmed text goes to Wallet Core's TON address
     * check, and any exception it throws counts as invalid.
     */
    private boolean isValidAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        String trimmedAddress = address.trim();
        try {
            return CoinType.TON.validate(trimmedAddress);
        } catch (Exception e) {
            Log.e("TONWallet", "地址验证异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Strips a "ton:" scheme prefix and anything from the first '?' on; other text comes back
     * trimmed but unchanged, and no address check happens here, since handleClick validates later.
     * Example: "TON:EQabc?amount=5" gives "EQabc". Returns null only for empty input.
     */
    private String parseAddressFromQRCode(String qrCodeResult) {
        if (TextUtils.isEmpty(qrCodeResult)) {
            return null;
        }

        String processed = qrCodeResult.trim();
        String lowerCase = processed.toLowerCase();
        // Lower case is used only for the prefix test; the substring is cut from the original text
        // so the address keeps its case, which matters for base64 addresses.
        if (lowerCase.startsWith("ton:")) {
            processed = processed.substring(4);
            int questionMarkIndex = processed.indexOf('?');
            if (questionMarkIndex > 0) {
                processed = processed.substring(0, questionMarkIndex);
            }
        }

        int length = processed.length();
        return processed;
    }

    /**
     * Shows a single send button that starts disabled at half opacity. One watcher serves both
     * fields and re-runs updateButtonState after each edit.
     */
    private void setupButtons() {
        functionBar.revealButtons();
        List<Integer> buttons = new ArrayList<>();
        buttons.add(R.string.send_action_button);
        functionBar.setupFunctions(this, buttons);
        functionBar.setPrimaryButtonEnabled(false);
        functionBar.setPrimaryButtonAlpha(0.5f);

        // check send button enable or disable
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Chat mode has no address field, so the address is fixed to the recipient passed
                // in the intent.
                if (openFromConversation == 1) {
                    mAddress = sendToAddress;
                    mAmount = amountText.getText().toString().trim();
                    updateButtonState();
                } else {
                    mAddress = addressInput.getText().toString().trim();
                    mAmount = amountText.getText().toString().trim();
                    updateButtonState();
                    // A single line is centred vertically; with more lines the text is top-aligned
                    // and the minimum height grows to line height times line count.
                    int lineCount = addressInput.getLineCount();
                    if (lineCount == 1) {
                        addressInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    } else {
                        addressInput.setGravity(Gravity.START | Gravity.TOP);
                        addressInput.setMinHeight(addressInput.getLineHeight() * lineCount);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        // In chat mode addressInput is never looked up and stays null, so the listener goes only
        // on the amount field.
        if (openFromConversation != 1) {
            addressInput.addTextChangedListener(watcher);
        }
        amountText.addTextChangedListener(watcher);
    }

    /**
     * Adds a full-screen overlay on the content root. Its touch listener returns true so it
     * consumes every touch and the views underneath get no taps while work is running.
     */
    private void showLoading() {
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        loadingContainer = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        loadingContainer.setLayoutParams(params);

        LayoutInflater inflater = LayoutInflater.from(this);
        View loadingView = inflater.inflate(R.layout.loading_layout, null);
        loadingContainer.addView(loadingView);
        loadingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        rootView.addView(loadingContainer);
    }

    /**
     * Starts two independent threads with no ordering between them. The first always reads seqno
     * and the TON balance, and shows that balance only for native TON. The second runs only for
     * jettons and finds the user's jetton wallet and balance.
     */
    private void updateBalance() {
        // Get TON balance
        new Thread(() -> {
            // Constants.addressTON is the sending wallet, so this fetches the user's own balance
            // and seqno.
            String url = trxExplorerEndpoint + Constants.addressTON;
            OkHttpClient client = HttpData.client();
            try (Response response = client.newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String balanceRaw = jsonObject.getString("balance");
                        // Missing seqno falls back to 0.
                        seqno = jsonObject.optInt("seqno", 0);

                        // Only native TON stores its balance from this response; for a jetton the
                        // TON balance serves only the canSendSubCoin check below.
                        if (TextUtils.isEmpty(tokenContract)) {
                            tokenDecimal = 9;
                            balanceTON = getBanlanceFormat(new BigDecimal(balanceRaw), tokenDecimal);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Views may only be touched on the main thread, so the text
                                    // update is posted there from this worker.
                                    String available = getString(R.string.wallet_available_amount_format, balanceTON, symbol);
                                    availableAmount.setText(available);
                                }
                            });
                        }

                        // Jetton sends attach 0.05 TON (send_amount in onSendJetton), so a TON
                        // balance below that blocks them. Once false, the flag is never set back
                        // to true in this activity.
                        String canSend = getBanlanceFormat(new BigDecimal(balanceRaw), 9);
                        // The balance is formatted with 9 decimals and parsed back, so it is
                        // truncated to 6 places before the comparison. Example: 49999999 nano
                        // gives 0.049999, below 0.05, and blocks; 50000000 gives "0.05" and
                        // passes.
                        BigDecimal tonBalance = new BigDecimal(canSend);
                        BigDecimal minTON = new BigDecimal("0.05");
                        if (tonBalance.compareTo(minTON) < 0) {
                            canSendSubCoin = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Failures are only logged; balanceTON stays empty, so the send button stays
                    // disabled.
                    System.err.println("Request failed: " + response.message());
                }
            } catch (final Exception e) {
                System.err.println("Error retrieving balance: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();

        if (!TextUtils.isEmpty(tokenContract)) {
            // Get jetton balance
            new Thread(() -> {
                OkHttpClient client = HttpData.client();
                // Only the first 100 jetton wallets of this owner are returned and searched.
                String url = "https://toncenter.com/api/v3/jetton/wallets?owner_address=" + Constants.addressTON + "&limit=100";
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("accept", "application/json")
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        JSONArray jettonWallets = jsonResponse.optJSONArray("jetton_wallets");
                        if (jettonWallets != null) {
                            // address_book in the same response maps raw addresses to their
                            // user-friendly forms; it is used for both the jetton master and the
                            // wallet address.
                            for (int i = 0; i < jettonWallets.length(); i++) {
                                JSONObject wallet = jettonWallets.getJSONObject(i);
                                String walletJetton = wallet.optString("jetton");
                                jettonAddressRaw = wallet.optString("address");
                                JSONObject addressBook = jsonResponse.optJSONObject("address_book");
                                String userFriendlyJetton = "";
                                if (addressBook != null && addressBook.has(walletJetton)) {
                                    JSONObject jettonEntry = addressBook.optJSONObject(walletJetton);
                                    if (jettonEntry != null) {
                                        userFriendlyJetton = jettonEntry.optString("user_friendly");
                                    }
                                }
                                // A wallet matches when its jetton master, in user-friendly form,
                                // equals tokenContract exactly. jettonAddress is then the
                                // destination for onSendJetton, and stays "" until a match is found.
                                if (userFriendlyJetton.equals(tokenContract)) {
                                    String userFriendlyAddress = "";
                                    if (addressBook != null && addressBook.has(jettonAddressRaw)) {
                                        JSONObject addressEntry = addressBook.optJSONObject(jettonAddressRaw);
                                        if (addressEntry != null) {
                                            userFriendlyAddress = addressEntry.optString("user_friendly");
                                        }
                                    }
                                    jettonAddress = userFriendlyAddress;

                                    // The base-unit balance is scaled with tokenDecimals from the
                                    // intent (0 if absent). tokenDecimal is switched too, so later
                                    // sends scale amounts the same way. Example: 2500000 with 6
                                    // decimals shows "2.5".
                                    long balance_value = wallet.getLong("balance");
                                    tokenDecimal = tokenDecimals;
                                    balanceTON = getBanlanceFormat(new BigDecimal(balance_value), tokenDecimal);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String available = getString(R.string.wallet_available_amount_format, balanceTON, symbol);
                                            availableAmount.setText(available);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are only logged, so balanceTON and jettonAddress keep their previous
                    // values.
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Reads all token and recipient details from the intent extras, then builds either the chat
     * layout (recipient card, no address field) or the standard layout (address field, paste and
     * scan). symbol is upper-cased in both branches.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g_instance = this;
        // Built with the application context; supplies the signing inputs for both TON and jetton
        // transfers.
        this.keyService = new KeyService(getApplicationContext());
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        setTitle(getString(R.string.action_transfer));

        tokenName = getIntent().getStringExtra("tokenName");
        symbol = getIntent().getStringExtra("symbol");
        iconUrl = getIntent().getStringExtra("iconUrl");
        tokenContract = getIntent().getStringExtra("tokenContract");
        tokenType = getIntent().getStringExtra("tokenType");
        tokenDecimals = getIntent().getIntExtra("tokenDecimals", 0);
        openFromConversation = getIntent().getIntExtra("openFromConversation", 0);
        sendToUserName = getIntent().getStringExtra("sendToUserName");
        sendToUserID = getIntent().getStringExtra("sendToUserID");
        sendToUserAvatar = getIntent().getStringExtra("sendToUserAvatar");
        sendToAddress = getIntent().getStringExtra("sendToAddress");

        // Chat branch: the recipient is shown as a user card with avatar, and the address comes
        // from the intent.
        if (openFromConversation == 1) {
            setContentView(R.layout.activity_ethereum_wallet_2);
            toolbar();
            toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
            setTitle("");
            userName = findViewById(R.id.send_to_user_name);
            userID = findViewById(R.id.send_to_user_id);
            userAvatar = findViewById(R.id.send_to_user_avatar);
            String userNameText = getString(R.string.send_action_to_text) + " " + sendToUserName;
            String userIDText = "ID: " + sendToUserID;
            userName.setText(userNameText);
            userID.setText(userIDText);
            RequestOptions options = new RequestOptions().placeholder(R.drawable.main_alarms_tenpchat_message_icon);
            Glide.with(this).load(sendToUserAvatar).apply(options).into(userAvatar);

            titleText = findViewById(R.id.title);
            subtitleText = findViewById(R.id.subtitle);
            TokenLogo = findViewById(R.id.network_logo);
            String upperSymbol = symbol.toUpperCase();
            titleText.setText(upperSymbol);
            // An empty tokenType marks native TON, so the subtitle shows its name; jettons show
            // the chain name instead.
            if (TextUtils.isEmpty(tokenType)) {
                subtitleText.setText(tokenName);
            } else {
                subtitleText.setText(Constants.chainNameTON);
            }
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(this).load(iconUrl).into(TokenLogo);
            } else {
                TokenLogo.setImageResource(Constants.logoTON);
            }
            amountText = findViewById(R.id.amount_text);
            availableAmount = findViewById(R.id.available_amount);
            allSendButton = findViewById(R.id.all_button);
            // Fills the amount with the displayed balance. Setting the text also fires the
            // watcher, which recomputes mAmount and the button state. Before any balance has
            // loaded it does nothing.
            allSendButton.setOnClickListener(v -> {
                if (TextUtils.isEmpty(balanceTON)) {
                } else {
                    amountText.setText(balanceTON);
                    mAmount = balanceTON;
                }
            });
        } else {
            // Standard branch: the user enters the recipient by typing, pasting or scanning.
            setContentView(R.layout.activity_ethereum_wallet);
            toolbar();
            toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
            setTitle(getString(R.string.action_transfer));

            titleText = findViewById(R.id.title);
            subtitleText = findViewById(R.id.subtitle);
            TokenLogo = findViewById(R.id.network_logo);
            String titleTxt = getString(R.string.action_transfer) + " " + symbol.toUpperCase();
            titleText.setText(titleTxt);
            subtitleText.setText(tokenName);
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(this).load(iconUrl).into(TokenLogo);
            } else {
                TokenLogo.setImageResource(Constants.logoTON);
            }

            ImageView scanButton = findViewById(R.id.toolbar_scan_button);
            if (scanButton != null) {
                scanButton.setVisibility(View.VISIBLE);
                scanButton.setOnClickListener(v -> {
                    // Scanning is started through an implicit action limited to this app's
                    // package; if no activity resolves, a toast is shown instead.
                    Intent intent = new Intent("com.selsatec.chat.ACTION_SCAN_QR_CODE");
                    intent.setPackage(getPackageName());
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_CODE_FOR_QRCODE_SCAN);
                    } else {
                        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                    }
                });
            }

            addressInput = findViewById(R.id.address_input);

            pasteButton = findViewById(R.id.paste_button);
            // Copies the first clip item's text into the address field; the watcher then picks it
            // up as mAddress.
            pasteButton.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        CharSequence pasteData = clipData.getItemAt(0).getText();
                        if (pasteData != null) {
                            addressInput.setText(pasteData);
                            addressInput.setSelection(pasteData.length());
                        } else {
                            Toast.makeText(this, "剪贴板没有内容", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(this, "剪贴板为空", Toast.LENGTH_SHORT).show();
                }
            });
            amountText = findViewById(R.id.amount_text);
            availableAmount = findViewById(R.id.available_amount);
            allSendButton = findViewById(R.id.all_button);
            allSendButton.setOnClickListener(v -> {
                if (TextUtils.isEmpty(balanceTON)) {
                } else {
                    amountText.setText(balanceTON);
                    mAmount = balanceTON;
                }
            });
        }

        // setupButtons uses amountText, and addressInput outside chat mode, so it must run after
        // the layout branches above have looked them up.
        functionBar = findViewById(R.id.layoutButtons);
        setupButtons();
        updateBalance();
    }

    /**
     * Called on the main thread from the dialog callback. The overlay shown here is hidden later
     * by the send, commit or broadcast paths. An empty tokenType selects the native TON send.
     */
    public void onCheckAuthentication() {
        showLoading();

        if (TextUtils.isEmpty(tokenType)) {
            onSendTON();
        } else {
            onSendJetton();
        }
    }

    /**
     * Converts the typed amount to nanotons with tokenDecimal; digits beyond that precision are
     * dropped by longValue. Example: "1.5" with 9 decimals gives 1500000000.
     */
    public void onSendTON() {
        String fromAddress = Constants.addressTON;
        String toAddress = mAddress;
        // In TON, 1 means 0.000000001 TON, that is, 1 nano
        long amount = new BigDecimal(mAmount).movePointRight(tokenDecimal).longValue();
        sendTONTransaction(fromAddress, toAddress, amount);
    }

    /**
     * Refuses when the TON balance was below 0.05. Otherwise it wraps a JettonTransfer to the
     * recipient inside a TON Transfer addressed to the user's own jetton wallet, signs it and
     * sends it the same way as sendTONTransaction.
     */
    public void onSendJetton() {
        if (!canSendSubCoin) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            });
            // Already on the main thread here, so the toast is shown directly.
            Toast.makeText(this, getString(R.string.ton_subcoin_error_tips), Toast.LENGTH_LONG).show();
            return;
        }
        String fromAddress = Constants.addressTON;
        String toAddress = mAddress;
        // Scaled by tokenDecimal, which equals the jetton's decimals only after the matching
        // wallet was found. Example: "2.5" with 6 decimals gives 2500000.
        long jetton_amount = new BigDecimal(mAmount).movePointRight(tokenDecimal).longValue();
        try {
            // One nanoton is forwarded to the new owner along with the transfer notification.
            long forward_ton_amount = 1;
            TheOpenNetwork.JettonTransfer jetton_transfer_message = TheOpenNetwork.JettonTransfer.newBuilder()
                    .setJettonAmount(jetton_amount)
                    .setToOwner(toAddress)
                    .setResponseAddress(fromAddress)
                    .setForwardAmount(forward_ton_amount)
                    .build();
            // 50000000 nanotons (0.05 TON) is attached to pay the jetton wallet's processing; this
            // is the amount the canSendSubCoin threshold guards.
            long send_amount = 50000000;
            // Expiry is 60 seconds from now in Unix seconds; a message that has not landed by then
            // is rejected by the wallet.
            int exptime = (int) ((System.currentTimeMillis() / 1000) + 60);
            // The destination is the sender's own jetton wallet; the recipient goes inside as
            // toOwner. Mode 3 pays fees separately from the amount and ignores errors, and
            // bounceable lets the TON come back if the jetton wallet fails.
            TheOpenNetwork.Transfer transfer_message = TheOpenNetwork.Transfer.newBuilder()
                    .setDest(jettonAddress)
                    .setAmount(send_amount)
                    .setMode(3)
                    .setComment("")
                    .setBounceable(true)
                    .setJettonTransfer(jetton_transfer_message)
                    .build();
            // Uses the last fetched seqno; if it does not match the wallet's current one, the
            // wallet will not accept the message.
            TheOpenNetwork.SigningInput signing_input = keyService.generateTONSigningInput(transfer_message, seqno, exptime);
            TheOpenNetwork.SigningOutput output = AnySigner.sign(signing_input, CoinType.TON, TheOpenNetwork.SigningOutput.parser());
            // The encoded output is the base64 message that sendMessageToBlock posts as "boc".
            String signedMessage = output.getEncoded();
            byte[] hashBytes = output.getHash().toByteArray();
            String txIdBase64 = "";
            // java.util.Base64 needs API 26; on older devices txIdBase64 stays empty and is sent
            // to the server that way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                txIdBase64 = Base64.getEncoder().encodeToString(hashBytes);
            }
            // Chat mode records the transfer with the app server first, and broadcasts only if
            // that succeeds; otherwise the message is broadcast at once.
            if (openFromConversation == 1) {
                prepareCommitTxHash(txIdBase64, signedMessage, fromAddress);
            } else {
                sendMessageToBlock(signedMessage);
            }
        } catch (Exception e) {
            // Signing errors are only printed.
            System.err.println("An error occurred while signing the transaction: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Holds one account in two string forms. parse picks the conversion by whether the input
     * starts with the raw "0:" prefix.
     */
    public static class TonAddress {
        private String standardAddress;
        private String rawAddress;

        private TonAddress(String standardAddress, String rawAddress) {
            this.standardAddress = standardAddress;
            this.rawAddress = rawAddress;
        }

        // Convert the byte array to a hexadecimal string
        private static String bytesToHex(byte[] bytes) {
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        }

        // Convert Base64 TON address to hexadecimal format (Raw address)
        private static String convertToRawAddress(String base64Address) {
            byte[] decoded = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decoded = Base64.getUrlDecoder().decode(base64Address);
            } else {
                decoded = android.util.Base64.decode(base64Address, android.util.Base64.URL_SAFE);
            }
            return "0:" + bytesToHex(Arrays.copyOfRange(decoded, 2, 34)); // Add prefix "0:"
        }

        // Convert hexadecimal TON address to Base64 format (standard/user friendly address)
        private static String convertToStandardAddress(String rawAddress) {
            byte[] bytes = HexUtils.hexToBytes(rawAddress.substring(2)); // Remove prefix "0:"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            }
            return null;
        }

        // Unified entry point for parsing addresses
        public static TonAddress parse(String addr) {
            if (addr.startsWith("0:")) {
                return new TonAddress(convertToStandardAddress(addr), addr);
            } else {
                String raw = convertToRawAddress(addr);
                return new TonAddress(addr, raw);
            }
        }

        @Override
        public String toString() {
            return standardAddress; // Standard/User Friendly addresses are returned by default
        }

        public String toRawString() {
            return rawAddress; // Return raw address
        }

    }

    /**
     * amount is in nanotons. The message uses mode 3 (fees paid separately, errors ignored), is
     * non-bounceable, expires 60 seconds after signing and uses the current seqno. After signing
     * it follows the same chat or direct path as onSendJetton.
     */
    public void sendTONTransaction(String fromAddress, String toAddress, long amount) {
        // Build the transfer message
        try {
            TheOpenNetwork.Transfer transfer_message = TheOpenNetwork.Transfer.newBuilder()
                    .setDest(toAddress)
                    .setAmount(amount) // The amount of the transaction
                    .setMode(3) // Set mode to 3
                    .setBounceable(false) // Disable bounce
                    .build();
            int exptime = (int) ((System.currentTimeMillis() / 1000) + 60);
            TheOpenNetwork.SigningInput input = keyService.generateTONSigningInput(transfer_message, seqno, exptime);
            TheOpenNetwork.SigningOutput output = AnySigner.sign(input, CoinType.TON, TheOpenNetwork.SigningOutput.parser());
            String signedMessage = output.getEncoded();
            byte[] hashBytes = output.getHash().toByteArray();
            String txIdBase64 = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                txIdBase64 = Base64.getEncoder().encodeToString(hashBytes);
            }
            if (openFromConversation == 1) {
                prepareCommitTxHash(txIdBase64, signedMessage, fromAddress);
            } else {
                sendMessageToBlock(signedMessage);
            }
        } catch (Exception e) {
            System.err.println("An error occurred while signing the transaction: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles only the send action. An invalid address shows a toast; otherwise the overlay stays
     * up for one second, then the dialog opens and the overlay is removed. Posting to the main
     * looper keeps both steps on the UI thread.
     */
    @Override
    public void handleClick(String title, int action) {
        if (action == R.string.send_action_button) {
            if (!isValidAddress(mAddress)) {
                ToastUtil.toastShortMessage(getString(R.string.wallet_invalid_address_check));
            } else {
                showLoading();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            caculateGasFee();
                            hideLoading();
                        }, 1000);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (g_instance == this) {
            g_instance = null;
        }
        super.onDestroy();
    }

    /**
     * The user accepted in the confirm dialog, so signing and sending start.
     */
    @Override
    public void onTransactionConfirmed() {
        onCheckAuthentication();
    }

    /**
     * On a worker thread, posts a commitTransfer record (sender, recipient, token, amount, hash)
     * to the app server through HttpData.post. Only status "0" leads to broadcasting the signed
     * message; any other status shows the server's "data" text, and a null response shows the
     * network error. chainId is a fixed 100 in this request.
     */
    public void prepareCommitTxHash(String messageHashResult, String boc, String fromAddress) {
        int chainId = 100;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("methodName", "commitTransfer");
                    params.put("appKey", Constants.appKey);
                    params.put("ownerWalletAddress", Constants.addressETH);
                    params.put("chainId", chainId + "");
                    params.put("chainName", "Ton");
                    params.put("tokenName", symbol.toUpperCase());
                    // Native TON sends a fixed token address; a jetton sends its contract from the
                    // intent.
                    params.put("tokenAddress", TextUtils.isEmpty(tokenType) ? "0x0000000000000000000000000000000000000000" : tokenContract);
                    params.put("fromUuid", TUILogin.getUserId());
                    params.put("fromWalletAddress", fromAddress);
                    params.put("toUuid", sendToUserID);
                    params.put("toWalletAddress", mAddress);
                    params.put("amount", mAmount);
                    params.put("txHash", messageHashResult);

                    try {
                        String responseBody = HttpData.post(params);
                        String message = "";
                        if (responseBody != null) {
                            JSONObject rootJson = new JSONObject(responseBody);
                            String status = rootJson.getString("status");
                            // On success it returns without hiding the overlay, because
                            // sendMessageToBlock hides it once the broadcast answers.
                            if (status.equals("0")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMessageToBlock(boc);
                                    }
                                });
                                return;
                            } else {
                                message = rootJson.getString("data");
                            }
                        } else {
                            message = getString(R.string.network_error_tips);
                        }
                        runOnUiThread(() -> hideLoading());
                        ToastUtil.toastShortMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> hideLoading());
                        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                    }
                }
            }).start();
        } catch (Exception e) {
            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
        }
    }

    /**
     * Posts {"boc": signed message} to toncenter on a worker thread. The HTTP status is not
     * checked: a non-empty message_hash in the body counts as accepted and moves on to
     * WaitTrasactionActivity with RESULT_OK, while an empty one shows an insufficient-funds style
     * toast.
     */
    public void sendMessageToBlock(String boc) {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                JSONObject json = new JSONObject();
                json.put("boc", boc);
                MediaType mediaType = MediaType.parse("application/json");
                RequestBody body = RequestBody.create(mediaType, json.toString());
                Request request = new Request.Builder()
                        .url(TON_SEND_MESSAGE_URL)
                        .post(body)
                        .addHeader("accept", "application/json")
                        .addHeader("content-type", "application/json")
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.body() != null) {
                        String responseBody = response.body().string();
                        JSONObject rootJson = new JSONObject(responseBody);
                        String messageHashResult = rootJson.optString("message_hash");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });

                        // The hash is used only as a success marker; it is not passed on to the
                        // next activity.
                        if (!TextUtils.isEmpty(messageHashResult)) {
                            Intent intent = new Intent(this, WaitTrasactionActivity.class);
                            intent.putExtra("chainName", "TON");
                            startActivity(intent);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TONWalletActivity.this, getString(R.string.data_request_failed) + " " + getString(R.string.insufficient_costs), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // Network or JSON errors hide the overlay and show the network error toast on the
                // main thread.
                e.printStackTrace();
                runOnUiThread(() -> {
                    hideLoading();
                    ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                });
            }
        }).start();
    }

    /**
     * Only a successful scan for this request code is handled. The parsed text fills the address
     * field, whose watcher updates mAddress. addressInput is null in chat mode, hence the guard.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FOR_QRCODE_SCAN && resultCode == RESULT_OK && data != null) {
            String qrCodeResult = CameraScan.parseScanResult(data);
            if (!TextUtils.isEmpty(qrCodeResult)) {
                String parsedAddress = parseAddressFromQRCode(qrCodeResult);
                if (!TextUtils.isEmpty(parsedAddress)) {
                    if (addressInput != null) {
                        addressInput.setText(parsedAddress);
                        addressInput.setSelection(parsedAddress.length());
                    }
                    ToastUtil.toastShortMessage(getString(R.string.wallet_address_scanned));
                } else {
                    ToastUtil.toastShortMessage(getString(R.string.wallet_invalid_address_qr));
                }
            }
        }
    }

    /**
     * Enables send only if a balance is known, the amount parses as a number, the address is
     * non-empty, Utils.isZero does not report the amount as zero, and the amount does not exceed
     * the balance. Example: balance "1.5" with amount "2" disables it, "1.5" enables it. Address
     * format is checked later, in handleClick.
     */
    private void updateButtonState() {
        if (TextUtils.isEmpty(balanceTON) || TextUtils.isEmpty(mAmount)) {
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
            return;
        }
        BigDecimal amt;
        try {
            amt = new BigDecimal(mAmount);
        } catch (NumberFormatException e) {
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
            return;
        }
        // balanceTON always comes from getBanlanceFormat, so it parses; the comparison uses that
        // truncated 6-decimal value.
        BigDecimal bal = new BigDecimal(balanceTON);
        if (mAddress.isEmpty() || mAmount.isEmpty() || Utils.isZero(mAmount) || bal.compareTo(amt) < 0) {
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
        } else {
            functionBar.setPrimaryButtonEnabled(true);
            functionBar.setPrimaryButtonAlpha(1f);
        }
    }

}
