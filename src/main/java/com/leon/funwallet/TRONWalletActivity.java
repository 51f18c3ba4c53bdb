/*
 * Runs a TRON transfer screen for native TRX or a token contract. It reads the token and an
 * optional chat recipient from the launching Intent, fetches the wallet's balance for that token,
 * and enables the send button only when the amount is nonzero and within that balance. Pressing
 * send validates the address and shows ConfirmTransactionDialog with a fee: fixed text for TRX, or
 * a contract dry run for tokens. On confirmation it builds an unsigned transaction, checks that
 * txID is the SHA-256 of raw_data_hex, signs txID with KeyService and broadcasts it. Transfers
 * opened from a conversation are first reported to the backend and broadcast only when it accepts
 * them.
 */
package com.leon.funwallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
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

import androidx.annotation.NonNull;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wallet.core.java.AnySigner;
import wallet.core.jni.CoinType;
import wallet.core.jni.proto.Tron;

/**
 * StandardFunctionInterface lets FunctionButtonBar route its send button to handleClick.
 * ConfirmTransactionListener delivers the dialog's confirmation to onTransactionConfirmed, which
 * starts the signing chain.
 */
public class TRONWalletActivity extends BaseActivity implements StandardFunctionInterface, 
        ConfirmTransactionDialog.ConfirmTransactionListener{

    private static final String TAG = "TRONTransfer";
    /**
     * Set to the newest instance in onCreate and returned by getInstance; it stays null until the
     * first onCreate runs.
     */
    private static TRONWalletActivity g_instance;

    private static final long CLICK_THRESHOLD = 2000;
    private EditText addressInput;
    private ImageView TokenLogo;
    private EditText amountText;
    private TextView availableAmount;
    private TextView allSendButton;
    private TextView titleText;
    private TextView subtitleText;
    private FunctionButtonBar functionBar;
    private String symbol;
    /**
     * Empty or null selects the native TRX path in every step (balance lookup, fee, transaction
     * creation, report); any other value selects the token path driven by tokenContract.
     */
    private String tokenType;
    /**
     * Matched against the explorer's tokenId in updateTRONBalance, sent as contract_address for
     * token calls and reported as tokenAddress to the backend.
     */
    private String tokenContract;
    private String tokenName;
    private String iconUrl;
    /**
     * Recipient used by every send step. In conversation mode the text watcher copies it from
     * sendToAddress; otherwise it is the trimmed address field.
     */
    private String mAddress;
    /**
     * Amount as typed, in whole-token units such as "2.5"; it is scaled by tokenDecimal only when
     * a request is built.
     */
    private String mAmount;
    /**
     * Formatted balance of the selected asset, whether TRX or a token, cut to six decimals. It
     * stays null until updateTRONBalance finds a matching entry, and while null the send button
     * stays disabled.
     */
    private String balanceTRON;
    /**
     * Fee in whole TRX as text; written on the fee-query thread and read in the dialog code posted
     * to the UI thread.
     */
    private String realGasFeeString;
    /**
     * Overlay attached by the latest showLoading, or null once hideLoading has removed it.
     */
    private FrameLayout loadingContainer;
    /**
     * Decimal count the explorer reports for the chosen asset, 0 until the balance fetch sets it.
     * Each base-unit conversion multiplies the typed amount by ten to this power.
     */
    int tokenDecimal = 0;

    private static final String TRON_API_URL = "https://api.trongrid.io/wallet/createtransaction";
    private static final String TRON_API_BROADCAST_URL = "https://api.trongrid.io/wallet/broadcasttransaction";
    /**
     * Created once in onCreate from the application context; signTransaction asks it for the
     * signing input.
     */
    KeyService keyService;
    private long lastClickTime = 0;

    // 来自会话的转账
    private int openFromConversation;    // 来自会话的转账
    private String sendToUserName;
    private String sendToUserID;
    private String sendToUserAvatar;
    /**
     * Recipient address in conversation mode; the text watcher copies it into mAddress.
     */
    private String sendToAddress;
    private TextView userName;
    private TextView userID;
    private CircleImageView userAvatar;
    private TextView pasteButton;

    /**
     * Ties the scanner launch to the matching branch in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_QRCODE_SCAN = 10002;

    /**
     * The wallet address is appended directly to this string, so it must end with the query key as
     * written.
     */
    String trxExplorerEndpoint = "https://api.tronscan.org/api/account?address=";



    /**
     * Reads every Intent extra before inflating, because openFromConversation picks the layout and
     * the other extras fill it. Then it wires the views, sets up the button bar and starts the
     * balance fetch on a background thread.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        g_instance = this;
        
        keyService = new KeyService(getApplicationContext());

        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));

        tokenName = getIntent().getStringExtra("tokenName");

        symbol = getIntent().getStringExtra("symbol");

        iconUrl = getIntent().getStringExtra("iconUrl");

        tokenContract = getIntent().getStringExtra("tokenContract");

        tokenType = getIntent().getStringExtra("tokenType");

        openFromConversation = getIntent().getIntExtra("openFromConversation", 0);

        sendToUserName = getIntent().getStringExtra("sendToUserName");

        sendToUserID = getIntent().getStringExtra("sendToUserID");

        sendToUserAvatar = getIntent().getStringExtra("sendToUserAvatar");

        sendToAddress = getIntent().getStringExtra("sendToAddress");

        if (openFromConversation == 1) {
            // 来自会话的USDT转账 / TRX转账
            setContentView(R.layout.activity_ethereum_wallet_2);

            toolbar();

            toolbar().setBackgroundResource(R.color.my_address_top_bg_color);

            setTitle("");

            userName = findViewById(R.id.send_to_user_name);
            userID = findViewById(R.id.send_to_user_id);
            userAvatar = findViewById(R.id.send_to_user_avatar);

            // Prefix text is localized and followed by the chat partner's name.
            String userNameText = getString(R.string.send_action_to_text) + " " + sendToUserName;

            String userIDText = "ID: " + sendToUserID;

            userName.setText(userNameText);
            userID.setText(userIDText);

            // The placeholder icon shows while the avatar URL loads.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.main_alarms_tenpchat_message_icon);

            Glide.with(this)
                    .load(sendToUserAvatar)
                    .apply(options)
                    .into(userAvatar);

            titleText = findViewById(R.id.title);

            subtitleText = findViewById(R.id.subtitle);

            TokenLogo = findViewById(R.id.network_logo);

            // symbol must be present in the Intent; upper-casing a null extra would throw during
            // onCreate.
            titleText.setText(symbol.toUpperCase());

            // Native TRX shows its token name as the subtitle; tokens show the chain name instead.
            if (TextUtils.isEmpty(tokenType)) {
                subtitleText.setText(tokenName);
            } else {
                subtitleText.setText(Constants.chainNameTRON);
            }

            // Uses the remote icon when a URL was passed, otherwise the bundled TRON logo.
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(this)
                        .load(iconUrl)
                        .into(TokenLogo);
            } else {
                TokenLogo.setImageResource(Constants.logoTRON);
            }

            amountText = findViewById(R.id.amount_text);

            availableAmount = findViewById(R.id.available_amount);

            allSendButton = findViewById(R.id.all_button);

            // Copies the formatted balance into the amount field. That balance was rounded down to
            // six decimals, so the filled amount never exceeds the fetched balance and passes the
            // comparison in updateButtonState.
            allSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(balanceTRON)) {
                        amountText.setText(balanceTRON);
                        mAmount = balanceTRON;
                    }
                }
            });
        } else {
            setContentView(R.layout.activity_ethereum_wallet);

            toolbar();

            toolbar().setBackgroundResource(R.color.my_address_top_bg_color);

            setTitle(getString(R.string.action_transfer));

            titleText = findViewById(R.id.title);

            subtitleText = findViewById(R.id.subtitle);

            TokenLogo = findViewById(R.id.network_logo);

            titleText.setText(getString(R.string.action_transfer) + " "  + symbol.toUpperCase());

            subtitleText.setText(tokenName);

            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(this)
                        .load(iconUrl)
                        .into(TokenLogo);
            } else {
                TokenLogo.setImageResource(Constants.logoTRON);
            }

            ImageView scanButton = findViewById(R.id.toolbar_scan_button);
            if (scanButton != null) {
                scanButton.setVisibility(View.VISIBLE);
                scanButton.setOnClickListener(v -> {
                    // This implicit action is limited to this app's package. resolveActivity
                    // checks for a handler before launching; when none exists the network error
                    // text is shown instead.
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

            // Pastes the text of the first clipboard item. Separate toasts cover a clip without
            // text and an empty clipboard.
            pasteButton.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0) {
                        CharSequence text = clip.getItemAt(0).getText();
                        if (text != null) {
                            // setText fires the text watcher, so mAddress and the button state
                            // refresh at once; the cursor then moves to the end.
                            addressInput.setText(text);
                            addressInput.setSelection(text.length());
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

            allSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(balanceTRON)) {
                        amountText.setText(balanceTRON);
                        mAmount = balanceTRON;
                    }
                }
            });
        }

        // The button bar must be found before setupButtons, which configures it and attaches the
        // watchers.
        functionBar = findViewById(R.id.layoutButtons);

        setupButtons();

        // Runs asynchronously, so the screen is usable before balanceTRON and tokenDecimal are
        // known.
        updateTRONBalance();
    }

    /**
     * Copies txID, visible, raw_data and raw_data_hex from the created transaction, in that order,
     * and appends the signature; any other fields are dropped. Each getter throws JSONException
     * when its field is missing, which aborts the broadcast in the caller's catch.
     */
    @NonNull
    private static JSONObject buildBroadcastJson(String trensactionJsonString, String trensactionSignatureString) throws JSONException {
        JSONObject lastOriginalTransactionJson = new JSONObject(trensactionJsonString);
        String lastTxId = lastOriginalTransactionJson.getString("txID");
        Boolean lastVisible = lastOriginalTransactionJson.getBoolean("visible");
        JSONObject lastRawDataJson = lastOriginalTransactionJson.getJSONObject("raw_data");
        String lastRawDataHex = lastOriginalTransactionJson.getString("raw_data_hex");

        JSONObject reorderedJson = new JSONObject();
        reorderedJson.put("txID", lastTxId);
        reorderedJson.put("visible", lastVisible);
        reorderedJson.put("raw_data", lastRawDataJson);
        reorderedJson.put("raw_data_hex", lastRawDataHex);
        reorderedJson.put("signature", trensactionSignatureString);
        return reorderedJson;
    }

    /**
     * Reveals a single primary "send" button and wires one shared TextWatcher to the input fields.
     * The button's enabled state afterwards depends only on updateButtonState.
     */
    private void setupButtons() {
        functionBar.revealButtons();

        // 创建 主要按钮 ID 列表
        List<Integer> primaryButtonIds = new ArrayList<>();

        primaryButtonIds.add(R.string.send_action_button);

        functionBar.setupFunctions(this, primaryButtonIds);

        // The button starts disabled at half opacity until valid input arrives.
        functionBar.setPrimaryButtonEnabled(false);

        functionBar.setPrimaryButtonAlpha(0.5f);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In conversation mode there is no address field, so the fixed recipient is
                // re-copied on each amount edit.
                if (openFromConversation == 1) {
                    mAddress = sendToAddress;

                    mAmount = amountText.getText().toString().trim();

                    updateButtonState();
                } else {
                    mAddress = addressInput.getText().toString().trim();

                    mAmount = amountText.getText().toString().trim();

                    updateButtonState();

                    // A single line stays vertically centred. Longer text is top-aligned with a
                    // minimum height of line count times line height, so three lines reserve three
                    // line heights.
                    switch (addressInput.getLineCount()) {
                        case 1:
                            addressInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            break;
                        default:
                            addressInput.setGravity(Gravity.START | Gravity.TOP);
                            addressInput.setMinHeight(addressInput.getLineHeight() * addressInput.getLineCount());
                            break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        };

        // addressInput is never looked up in conversation mode and stays null, so only the amount
        // field gets the watcher there.
        if (openFromConversation != 1) {
            addressInput.addTextChangedListener(textWatcher);
        }

        amountText.addTextChangedListener(textWatcher);
    }

    /**
     * Enables the send button only when the balance is loaded, the amount parses, is nonzero and
     * is at most the balance, and the address is not empty. Full address validation waits for
     * handleClick. This runs only from the text watcher, so a balance that arrives later takes
     * effect on the next edit.
     */
    private void updateButtonState() {
        // 检查所有输入是否有效
        if (TextUtils.isEmpty(balanceTRON) || TextUtils.isEmpty(mAmount)) {
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
            return;
        }

        try {
            BigDecimal amount = new BigDecimal(mAmount);
            BigDecimal tronBalance = new BigDecimal(balanceTRON);
            // Example: with balance "12.5", an amount of "12.5" enables the button, while
            // "12.50001" or "0" keeps it disabled.
            if (!mAddress.isEmpty() && !mAmount.isEmpty() && !Utils.isZero(mAmount) && tronBalance.compareTo(amount) >= 0) {
                functionBar.setPrimaryButtonEnabled(true);
                functionBar.setPrimaryButtonAlpha(1.0f);
            } else {
                functionBar.setPrimaryButtonEnabled(false);
                functionBar.setPrimaryButtonAlpha(0.5f);
            }
        } catch (NumberFormatException e) {
            // 处理数字转换异常
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
        }
    }

    /**
     * Returns false for null or empty input. Otherwise it trims the address and lets the wallet
     * core library check the TRON format, treating any exception as invalid.
     */
    private boolean isValidAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        String trimmedAddress = address.trim();

        try {
            return CoinType.TRON.validate(trimmedAddress);
        } catch (Exception e) {
            // 记录异常信息
            Log.e("TRONWallet", "地址验证异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * Covers the whole content root with a new overlay holding the loading layout and stores it in
     * loadingContainer for hideLoading.
     */
    private void showLoading() {
        Log.d(TAG, "showLoading");
        ViewGroup rootView = findViewById(android.R.id.content);
        loadingContainer = new FrameLayout(this);

        // 设置全屏
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        loadingContainer.setLayoutParams(containerParams);

        // 加载自定义布局
        View loadingView = LayoutInflater.from(this).inflate(R.layout.loading_layout, null);
        loadingContainer.addView(loadingView);

        // 设置全屏不可点击
        loadingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        rootView.addView(loadingContainer);
    }

    /**
     * Does nothing when no overlay is attached, so error paths may call it again after the overlay
     * is gone.
     */
    private void hideLoading() {
        Log.d(TAG, "hideLoading");
        if (loadingContainer != null) {
            ViewGroup rootView = findViewById(android.R.id.content);
            rootView.removeView(loadingContainer);
            loadingContainer = null;
        }
    }
    /**
     * Divides the raw integer balance by ten to the given decimals, keeping six places rounded
     * down. It then formats without grouping and with a dot separator regardless of device locale.
     * Example: 1234567891 at 6 decimals gives "1234.567891", and 123456789 at 8 gives "1.234567".
     */
    private String getBanlanceFormat(BigDecimal number, int desimalNumber) {
        BigDecimal afterPointNumber = number.divide(BigDecimal.TEN.pow(desimalNumber),6, RoundingMode.DOWN);
        DecimalFormat decimalFormat = new DecimalFormat("#.######",
                new DecimalFormatSymbols(Locale.US));
        return decimalFormat.format(afterPointNumber);
    }

    /**
     * On a worker thread, fetches the account record for Constants.addressTRON and scans its
     * "tokens" array for the selected asset. It stores tokenDecimal and balanceTRON from the
     * match, then posts the label update to the UI thread.
     */
    private void updateTRONBalance() {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            String balanceUrl = trxExplorerEndpoint +
                    Constants.addressTRON; // This endpoint should return the balance of the wallet

            Request request = new Request.Builder()
                    .url(balanceUrl)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string();
                    // Parse the responseBody to get the balance
                    JSONObject json = new JSONObject(responseBody);

                    JSONArray tokenArray = json.getJSONArray("tokens");

                    for (int i = 0; i < tokenArray.length(); i++) {
                        JSONObject token = tokenArray.getJSONObject(i);
                        if (TextUtils.isEmpty(tokenType)) {
                            // main coin
                            if ("_".equals(token.getString("tokenId"))) {
                                String rawBalance = token.optString("balance");
                                // optInt falls back to 0 when the field is absent, which would
                                // leave amounts unscaled.
                                tokenDecimal = token.optInt("tokenDecimal");
                                BigDecimal balance = new BigDecimal(rawBalance);
                                balanceTRON = getBanlanceFormat(balance, tokenDecimal);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String balanceString = getString(R.string.wallet_available_amount_format, balanceTRON, symbol);
                                        availableAmount.setText(balanceString);
                                    }
                                });
                            }
                        } else {
                            // USDT or Other Token
                            if (tokenContract.equals(token.getString("tokenId"))) {
                                String rawBalance = token.optString("balance");
                                tokenDecimal = token.optInt("tokenDecimal");
                                BigDecimal balance = new BigDecimal(rawBalance);
                                balanceTRON = getBanlanceFormat(balance, tokenDecimal);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String balanceString = getString(R.string.wallet_available_amount_format, balanceTRON, symbol);
                                        availableAmount.setText(balanceString);
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Only the send button is handled. It validates the address, shows the overlay for one second,
     * then starts the fee step and removes the overlay. For tokens the fee query is still running
     * when the overlay goes, and its dialog appears later.
     */
    @Override
    public void handleClick(String label, int buttonId) {
        // 点击转账后首先提示
        if (buttonId == R.string.send_action_button) {
            Log.d(TAG, "handleClick: 点击赠送 mAddress=" + mAddress + ", mAmount=" + mAmount + ", tokenType=" + tokenType);
            // The address was only checked for emptiness when the button was enabled; the TRON
            // format check happens here.
            if(!isValidAddress(mAddress)){
                Log.w(TAG, "handleClick: 地址校验失败");
                ToastUtil.toastShortMessage(getString(R.string.wallet_invalid_address_check));
                return;
            }

            Log.d(TAG, "handleClick: showLoading -> 1s 后 caculateGasFee");
            showLoading();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler pausedHandler = new Handler(Looper.getMainLooper());

                    // The delay is posted on the main looper, so caculateGasFee and hideLoading
                    // run on the UI thread one second after the click.
                    pausedHandler.postDelayed(() -> {
                        caculateGasFee();
                        hideLoading();
                        Log.d(TAG, "handleClick: hideLoading (等确认弹窗)");
                    }, 1000);
                }
            });
        }
    }

    /**
     * Handles only successful scans from the request code above; the scanned text is reduced to an
     * address before it fills the field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FOR_QRCODE_SCAN && resultCode == RESULT_OK && data != null) {
            String qrContent = CameraScan.parseScanResult(data);
            if (!TextUtils.isEmpty(qrContent)) {
                // 从 tron:xxxx 中提取地址
                String address = parseAddressFromQRCode(qrContent);
                if (!TextUtils.isEmpty(address)) {
                    // addressInput is null in conversation mode, so the address is not placed
                    // anywhere there, though the success toast still shows.
                    if (addressInput != null) {
                        addressInput.setText(address);
                        addressInput.setSelection(address.length());
                    }
                    ToastUtil.toastShortMessage(getString(R.string.wallet_address_scanned));
                } else {
                    ToastUtil.toastShortMessage(getString(R.string.wallet_invalid_address_qr));
                }
            }
        }
    }

    // 从二维码内容解析 TRON 地址 tron:ADDRESS 或 纯地址
    private String parseAddressFromQRCode(String qrContent) {
        if (TextUtils.isEmpty(qrContent)) return null;
        String content = qrContent.trim();
        // 处理 tron:Txxx 或 tron:Txxx?amount=xxx
        if (content.toLowerCase().startsWith("tron:")) {
            content = content.substring(5);
            int queryIndex = content.indexOf('?');
            // The cut needs a '?' after at least one character; a '?' at index 0 is left in place.
            if (queryIndex > 0) {
                content = content.substring(0, queryIndex);
            }
        }
        if (content.startsWith("T")) {
            return content;
        }
        return content;
    }

    /**
     * Chooses the fee step by tokenType. TRX shows the confirmation dialog at once; tokens first
     * run a contract dry run that opens the dialog itself.
     */
    private void caculateGasFee(){
        Log.d(TAG, "caculateGasFee: tokenType=" + tokenType + " (空=母币)");
        if (TextUtils.isEmpty(tokenType)) {
            // Caculate TRX Fee
            Log.d(TAG, "caculateGasFee: 母币 -> 显示确认弹窗");
            ConfirmTransactionDialog confirmTransactionDialog = new ConfirmTransactionDialog();
            Bundle args = new Bundle();
            args.putString("balance", balanceTRON);
            args.putString("iconUrl", iconUrl);
            args.putString("tokenName", tokenName);
            // Native transfers show this fixed fee text, not a computed value.
            args.putString("network_fee", "~ 0.26 TRX");
            args.putString("recipient", mAddress);
            args.putString("amount", mAmount);
            confirmTransactionDialog.setArguments(args);
            confirmTransactionDialog.show(getSupportFragmentManager(), "ConfirmTransactionDialog");
            Log.d(TAG, "caculateGasFee: ConfirmTransactionDialog.show 已调用");
        } else {
            // Caculate TRON Gas Fee
            Log.d(TAG, "caculateGasFee: 子币 -> onGetSubCoinGas");
            onGetSubCoinGas();
        }
    }

    /**
     * Token send: asks the node to build a transfer(address,uint256) call for the given base-unit
     * amount, then signs and broadcasts the returned transaction on a worker thread. Each failure
     * path removes the overlay and shows the network error text.
     */
    private void sendTokenConfirm(String fromAddress, String toAddress, long amount) {
        try {
            // The recipient and the decimal string of the base-unit amount are encoded as the call
            // parameters.
            String parameters = TRONAbiEncodingExample.getParameters(toAddress, "" + amount);
            String contractAddress = tokenContract;

            JSONObject json = new JSONObject();
            json.put("owner_address", fromAddress);
            json.put("contract_address", contractAddress);
            json.put("function_selector", "transfer(address,uint256)");
            json.put("parameter", parameters);
            json.put("fee_limit", 1000000000);
            json.put("call_value", 0);
            json.put("visible", true);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"), json.toString());
            Request request = new Request.Builder()
                    .url("https://api.trongrid.io/wallet/triggersmartcontract")
                    .post(body)
                    .addHeader("accept", "application/json")
                    .addHeader("content-type", "application/json")
                    .build();

            new Thread(() -> {
                OkHttpClient client = HttpData.client();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        System.out.println("Transaction Created Successfully!");
                        String responseBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // triggersmartcontract returns the unsigned transaction under
                        // "transaction"; only that object goes on to signing and broadcasting.
                        JSONObject transactionJson = jsonObject.getJSONObject("transaction");
                        String transactionJsonString = transactionJson.toString();

                        // Start signing process
                        signTransaction(transactionJsonString, fromAddress);
                    } else {
                        System.out.println("Transaction Creation Failed: " + response.message());
                        runOnUiThread(() -> {
                            hideLoading();
                            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                        });
                    }
                } catch (Exception e) {
                    System.err.println("An error occurred while signing the transaction: " + e.getMessage());
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        hideLoading();
                        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                    });
                }
            }).start();
        } catch (Exception e) {
            System.err.println("An error occurred while signing the transaction: " + e.getMessage());
            e.printStackTrace();
            hideLoading();
            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
        }
    }

    /**
     * Shows the overlay that the rest of the send chain later removes. TRX goes through
     * onSendTRON; tokens go straight to sendTokenConfirm with the amount converted below.
     */
    public void onCheckAuthentication() {
        Log.d(TAG, "onCheckAuthentication: showLoading, tokenType=" + tokenType);
        showLoading();
        if (TextUtils.isEmpty(tokenType)) {
            Log.d(TAG, "onCheckAuthentication: 母币 -> onSendTRON");
            onSendTRON();
        } else {
            // The token amount is scaled to base units exactly in decimal, e.g. "2.5" at 6
            // decimals sends 2500000; digits beyond the decimals are dropped.
            sendTokenConfirm(Constants.addressTRON, mAddress, new BigDecimal(mAmount).movePointRight(tokenDecimal).longValue());
        }
    }

    /**
     * Fee estimate for tokens: dry-runs the same transfer call through triggerconstantcontract,
     * derives a fee from the reported energy, and opens the confirmation dialog on the UI thread.
     */
    public void onGetSubCoinGas() {
        String fromAddress = Constants.addressTRON;
        String toAddress = mAddress; // Recipient address
        // Converts with double arithmetic, truncated by the cast below. Example: "2.5" at 6
        // decimals gives 2500000.0, then 2500000.
        double amount = Double.parseDouble(mAmount) * Math.pow(10, tokenDecimal); // Amount to transfer in token units
        String parameters = TRONAbiEncodingExample.getParameters(toAddress, "" + (long)amount);
        String contractAddress = tokenContract;

        try {
            JSONObject json = new JSONObject();
            json.put("owner_address", fromAddress);
            json.put("contract_address", contractAddress);
            json.put("function_selector", "transfer(address,uint256)");
            json.put("parameter", parameters);
            json.put("visible", true);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"), json.toString());
            Request request = new Request.Builder()
                    .url("https://api.trongrid.io/wallet/triggerconstantcontract")
                    .post(body)
                    .addHeader("accept", "application/json")
                    .addHeader("content-type", "application/json")
                    .build();

            new Thread(() -> {
                OkHttpClient client = HttpData.client();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // Transaction Fee calculation
                        int energyUsed = jsonObject.optInt("energy_used", 0);
                        int energyPenalty = jsonObject.optInt("energy_penalty", 0);
                        // Integer division by 1000 of energy minus penalty. Example: energy_used
                        // 64285 and energy_penalty 0 give 64, shown as "64 TRX". Missing fields
                        // count as 0, giving "0 TRX".
                        int realGasFee = (energyUsed - energyPenalty) / 1000;
                        realGasFeeString = String.valueOf(realGasFee);
                        // The dialog arguments match the TRX path except for the computed fee
                        // text.
                        runOnUiThread(() -> {
                            ConfirmTransactionDialog confirmTransactionDialog = new ConfirmTransactionDialog();
                            Bundle args = new Bundle();
                            args.putString("balance", balanceTRON);
                            args.putString("iconUrl", iconUrl);
                            args.putString("tokenName", tokenName);
                            args.putString("network_fee", realGasFeeString + " TRX");  // get trx cost from api
                            args.putString("recipient", mAddress);
                            args.putString("amount", mAmount);
                            confirmTransactionDialog.setArguments(args);
                            confirmTransactionDialog.show(getSupportFragmentManager(), "ConfirmTransactionDialog");
                        });
                    }
                } catch (Exception e) {
                    System.err.println("An error occurred while signing the transaction: " + e.getMessage());
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            System.err.println("An error occurred while signing the transaction: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called by ConfirmTransactionDialog after the user confirms; everything from here on builds,
     * signs and sends the transfer.
     */
    @Override
    public void onTransactionConfirmed() {
        Log.d(TAG, "onTransactionConfirmed: 用户确认交易 -> onCheckAuthentication");
        onCheckAuthentication();
    }

    /**
     * Native send: converts the typed amount to base units and starts the createtransaction
     * request.
     */
    public void onSendTRON() {
        String fromAddress = Constants.addressTRON;
        String toAddress = mAddress; // Recipient address
        // movePointRight scales exactly and longValue drops any extra digits. Example: "1.25" at 6
        // decimals gives 1250000; "0.0000001" gives 0.
        double amount = new BigDecimal(mAmount).movePointRight(tokenDecimal).longValue(); // Amount to transfer in TRX/USDT
        Log.d(TAG, "onSendTRON: owner=" + fromAddress + ", to=" + toAddress + ", amount=" + amount);
        sendTRONTransaction(fromAddress, toAddress, amount);
    }

    /**
     * Static access to the most recently created screen; null before any onCreate.
     */
    public static TRONWalletActivity getInstance() {
        return g_instance;
    }

    /**
     * Posts owner, recipient and base-unit amount to createtransaction on a worker thread, then
     * hands the response to signTransaction. Failures remove the overlay without a message.
     */
    public void sendTRONTransaction(String fromAddress, String toAddress, double amount) {
        Log.d(TAG, "sendTRONTransaction: 开始请求 createtransaction");
        try {
            JSONObject json = new JSONObject();
            json.put("owner_address", fromAddress);
            json.put("to_address", toAddress);
            json.put("amount", amount);
            json.put("visible", true);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"), json.toString());
            Request request = new Request.Builder()
                    .url(TRON_API_URL)
                    .post(body)
                    .addHeader("accept", "application/json")
                    .addHeader("content-type", "application/json")
                    .build();

            new Thread(() -> {
                OkHttpClient client = HttpData.client();
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        Log.d(TAG, "sendTRONTransaction: createtransaction 成功，进入 signTransaction");
                        // Here the whole response body is the transaction object, unlike the token
                        // path that unwraps "transaction".
                        signTransaction(responseBody, fromAddress);
                    } else {
                        Log.e(TAG, "sendTRONTransaction: createtransaction 失败 code=" + response.code() + " message=" + response.message());
                        runOnUiThread(this::hideLoading);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendTRONTransaction: createtransaction 异常", e);
                    runOnUiThread(this::hideLoading);
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "sendTRONTransaction: 构建请求异常", e);
            hideLoading();
        }
    }

    /**
     * Runs on whichever worker thread delivered the transaction. It refuses to sign unless txID
     * equals the SHA-256 of raw_data_hex, signs txID, then either reports to the backend first
     * (conversation mode) or broadcasts directly.
     */
    public void signTransaction(String originTransaction, String fromAddress) {
        Log.d(TAG, "signTransaction: 开始签名");
        try {
            JSONObject transJSON = new JSONObject(originTransaction);
            String txId = transJSON.getString("txID");
            // A missing or non-matching raw_data_hex stops the send before any signature is
            // produced, and the overlay is removed.
            if (!txIdMatchesRawData(txId, transJSON.optString("raw_data_hex"))) {
                Log.e(TAG, "signTransaction: txID 与 raw_data_hex 不一致");
                runOnUiThread(this::hideLoading);
                return;
            }

            // KeyService builds the signing input for this txID; AnySigner returns the signature
            // bytes, which are hex-encoded for the broadcast body.
            Tron.SigningInput input = keyService.generateTRONSigningInput(txId);
            Tron.SigningOutput result = AnySigner.sign(input, CoinType.TRON, Tron.SigningOutput.parser());
            String signature = HexUtils.toHexString(result.getSignature().toByteArray());
            Log.d(TAG, "signTransaction: 签名完成 openFromConversation=" + openFromConversation);

            if (openFromConversation == 1) {
                Log.d(TAG, "signTransaction: -> prepareCommitTxHash");
                prepareCommitTxHash(txId, fromAddress, originTransaction, signature);
            } else {
                Log.d(TAG, "signTransaction: -> broadcastTransaction");
                broadcastTransaction(originTransaction, signature);
            }
        } catch (Exception e) {
            Log.e(TAG, "signTransaction: 签名异常", e);
            runOnUiThread(this::hideLoading);
        }
    }

    /**
     * Returns true only when both strings decode as hex, raw data is not empty, and its SHA-256
     * digest equals the decoded txID. Arrays of different lengths compare as unequal, so a txID
     * that is not 64 hex characters never matches.
     */
    private static boolean txIdMatchesRawData(String txId, String rawDataHex) {
        byte[] expected = hexToBytes(txId);
        byte[] rawData = hexToBytes(rawDataHex);
        if (expected == null || rawData == null || rawData.length == 0) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(rawData);
            return MessageDigest.isEqual(digest, expected);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Returns null for empty or odd-length input or any non-hex character; both letter cases are
     * accepted. Example: "0aFF" gives {0x0A, 0xFF}.
     */
    private static byte[] hexToBytes(String hex) {
        if (TextUtils.isEmpty(hex) || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            // The high nibble shifts left by four and is ORed with the low nibble to form each
            // byte.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Reports the signed transfer to the backend through HttpData.post on a new thread, and
     * broadcasts only when the reply's status is "0". Otherwise it removes the overlay and shows
     * the reply's "data" text or the network error text.
     */
    public void prepareCommitTxHash(String txHash, String fromAddress, String broadcastCache, String signature) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // LinkedHashMap keeps the parameters in the insertion order written here.
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("methodName", "commitTransfer");
                    params.put("appKey", Constants.appKey);
                    params.put("ownerWalletAddress", Constants.addressETH);
                    params.put("chainId", 195 + "");
                    params.put("chainName", "Tron");
                    params.put("tokenName", symbol.toUpperCase());
                    // Native transfers send a fixed all-zero address string; tokens send their
                    // contract.
                    params.put("tokenAddress", TextUtils.isEmpty(tokenType) ? "0x0000000000000000000000000000000000000000" : tokenContract);
                    params.put("fromUuid", TUILogin.getUserId());
                    params.put("fromWalletAddress", fromAddress);
                    params.put("toUuid", sendToUserID);
                    params.put("toWalletAddress", mAddress);
                    // The amount goes in as typed, in whole-token units, while txHash is the txID
                    // that was just signed.
                    params.put("amount", mAmount);
                    params.put("txHash", txHash);

                    try {
                        String result = HttpData.post(params);
                        String message;
                        if (result != null) {
                            JSONObject resultJson = new JSONObject(result);
                            // Status "0" continues straight to broadcasting, and the return skips
                            // the overlay removal because broadcastTransaction handles it.
                            if (resultJson.getString("status").equals("0")) {
                                broadcastTransaction(broadcastCache, signature);
                                return;
                            }
                            // Any other status uses the reply's "data" field as the message shown
                            // to the user.
                            message = resultJson.getString("data");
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
     * Builds the signed body on a new thread and posts it to broadcasttransaction. Success opens
     * the waiting screen and closes this one with RESULT_OK; a false result shows a failure toast;
     * HTTP errors and exceptions only remove the overlay.
     */
    public void broadcastTransaction(String trensactionJsonString,String trensactionSignatureString) {
        Log.d(TAG, "broadcastTransaction: 开始广播");
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                JSONObject reorderedJson = buildBroadcastJson(trensactionJsonString, trensactionSignatureString);

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"), reorderedJson.toString());

                Request request = new Request.Builder()
                        .url("https://api.trongrid.io/wallet/broadcasttransaction")
                        .post(body)
                        .addHeader("accept", "application/json")
                        .addHeader("content-type", "application/json")
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        Log.d(TAG, "broadcastTransaction: 响应 " + responseBody);
                        JSONObject responseJson = new JSONObject(responseBody);
                        // The node reports acceptance in the boolean "result" field; a missing
                        // field counts as false.
                        if (responseJson.optBoolean("result")) {
                            Log.d(TAG, "broadcastTransaction: 广播成功 -> hideLoading, 跳转 WaitTrasactionActivity");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                }
                            });
                            // Transaction Completed
                            Intent intent = new Intent(this, WaitTrasactionActivity.class);
                            intent.putExtra("chainName","TRON");
                            startActivity(intent);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Log.e(TAG, "broadcastTransaction: 广播 result=false");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    // A rejected broadcast shows the request-failed text together
                                    // with the insufficient-costs text.
                                    Toast.makeText(TRONWalletActivity.this, getString(R.string.data_request_failed) + " " +getString(R.string.insufficient_costs), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "broadcastTransaction: HTTP 失败 code=" + response.code() + " " + response.message());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "broadcastTransaction: 异常", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }
        }).start();
    }
}
