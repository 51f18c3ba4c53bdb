/*
 * Lets the user send native SOL, or a token given by its mint, from the wallet address in
 * Constants.addressSOLANA. The recipient is either typed, pasted or scanned, or, when the screen
 * is opened from a conversation, taken as a fixed address from the launching intent. On create it
 * loads the balance on a worker thread, and the send button is enabled only while a parseable
 * non-zero amount does not exceed that balance. Sending runs through the same chain twice: first
 * unsigned, to fetch a recent blockhash, build the transaction, simulate it and show the fee in
 * ConfirmTransactionDialog; then, after confirmation, signed through KeyService and AnySigner and
 * broadcast with sendTransaction. Network calls run on new threads and return through
 * runOnUiThread, while the touch-blocking overlay from showLoading covers the screen until
 * hideLoading removes it. In conversation mode the signature is first committed to the app
 * backend, and the broadcast happens only after the backend reports status "0".
 */
package com.leon.funwallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import androidx.appcompat.app.AppCompatActivity;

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
import wallet.core.jni.DataVector;
import wallet.core.jni.PublicKey;
import wallet.core.jni.PublicKeyType;
import wallet.core.jni.SolanaAddress;
import wallet.core.jni.TransactionCompiler;
import wallet.core.jni.proto.Solana;

public class SOLANAWalletActivity extends BaseActivity implements StandardFunctionInterface, ConfirmTransactionDialog.ConfirmTransactionListener {

    /**
     * Request code passed to startActivityForResult for the scanner; onActivityResult reads scan
     * results only when the returning code matches it.
     */
    private static final int REQUEST_CODE_FOR_QRCODE_SCAN = 10003;

    /**
     * Balance as display text, in whole units truncated to six decimals by getBanlanceFormat. It
     * stays null until updateBalance succeeds, and while null the send button stays disabled and
     * the "all" button does nothing.
     */
    private String balanceSOLANA;
    /**
     * Base fee in lamports, divided by 10^tokenDecimal in caculateGasFee; with the default decimal
     * of 9 it shows as 0.000005.
     */
    private String baseFeeString = "5000";
    private String priorityFeeString = "";
    private String realGasFeeString;

    private ImageView TokenLogo;
    private CircleImageView userAvatar;
    private EditText addressInput;
    private EditText amountText;
    private FunctionButtonBar functionBar;
    private FrameLayout loadingContainer;
    private TextView availableAmount;
    private TextView pasteButton;
    private TextView allSendButton;
    private TextView titleText;
    private TextView subtitleText;
    private TextView userName;
    private TextView userID;

    private String tokenName;
    private String symbol;
    private String iconUrl;
    /**
     * Decimals used to scale amounts. It starts at 9 for native SOL, and updateBalance overwrites
     * it from the matching token entry's token_decimals, so token amounts are scaled with the
     * token's own decimals only once the balance has loaded.
     */
    int tokenDecimal = 9;
    int subCoinTokenDecimal = 6;
    /**
     * 1 when the activity is launched for a fixed recipient from a conversation. The value picks
     * the layout, skips the address-field watcher and routes signed transactions through
     * prepareCommitTxHash.
     */
    private int openFromConversation;
    private String sendToUserName;
    private String sendToUserID;
    private String sendToUserAvatar;
    /**
     * JSON-RPC endpoint used for every Solana call here: balance, blockhash, token-account lookup,
     * simulation and broadcast.
     */
    String trxExplorerEndpoint = "https://api.mainnet-beta.solana.com";

    /**
     * Recipient address from the launching intent; in conversation mode it replaces the typed
     * address.
     */
    private String sendToAddress;

    /**
     * Mint address of the token being sent, compared against balance entries and token accounts;
     * it is not read on the native SOL path.
     */
    private String tokenContract;

    /**
     * An empty or null value selects the native SOL path in every branch; any other value selects
     * the token path.
     */
    private String tokenType;

    String usdtContact = "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB";

    private long lastClickTime = 0;
    private static final long CLICK_THRESHOLD = 2000;

    /**
     * Recipient as last captured by the text watcher, already trimmed; it is validated only when
     * send is pressed.
     */
    private String mAddress;

    /**
     * Amount text in whole units, such as "1.5". onSendSolana and onSendToken scale it to base
     * units, and prepareCommitTxHash sends it to the backend as it is.
     */
    private String mAmount;
    /**
     * Set by getTokenAccountsByOwner when the recipient already owns an account for tokenContract,
     * and reset to false after each lookup.
     */
    private boolean toAddresssHasAccount = false;
    private String sign;
    /**
     * Address of the recipient's existing token account found by getTokenAccountsByOwner.
     * TokenTransferSign refuses to build while it is empty, and it is cleared after each lookup.
     */
    private String pubkey = "";

    /**
     * Most recently created instance, set in onCreate and returned by getInstance.
     */
    private static SOLANAWalletActivity g_instance;
    /**
     * Builds the signing inputs that carry the wallet key; the code calls it only on the signed
     * pass.
     */
    KeyService keyService;

    /**
     * Turns simulated units into a fee estimate and opens the confirmation dialog; it is reached
     * on the UI thread from getSimulateTransaction. Both parts are lamport counts divided by
     * 10^tokenDecimal. With baseFeeString "5000", units_consumed 300000 and decimal 9, the fee is
     * 0.000005 + 0.0003 = 0.000305, shown as "~ 0.000305SOL".
     */
    private void caculateGasFee(long units_consumed) {
        double base_fee = Long.parseLong(baseFeeString) / Math.pow(10, tokenDecimal);
        // US symbols force a dot as the decimal separator; the pattern keeps up to nine fraction
        // digits and drops trailing zeros.
        String base_fee_str = new DecimalFormat("0.#########", new DecimalFormatSymbols(Locale.US)).format(base_fee);
        double priority_fee_str = units_consumed / Math.pow(10, tokenDecimal);
        String priority_fee = new DecimalFormat("0.#########", new DecimalFormatSymbols(Locale.US)).format(priority_fee_str);
        String fee = new DecimalFormat("0.#########", new DecimalFormatSymbols(Locale.US)).format(base_fee + priority_fee_str);
        // Removes the overlay that handleClick showed, so the screen responds again if the dialog
        // is dismissed without confirming.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
        ConfirmTransactionDialog dialog = new ConfirmTransactionDialog();

        // Arguments read by ConfirmTransactionDialog; recipient and amount are the values the text
        // watcher last captured.
        Bundle bundle = new Bundle();
        bundle.putString("balance", balanceSOLANA);
        bundle.putString("iconUrl", iconUrl);
        bundle.putString("tokenName", tokenName);
        bundle.putString("network_fee", "~ " + fee + "SOL");
        bundle.putString("recipient", mAddress);
        bundle.putString("amount", mAmount);
        dialog.setArguments(bundle);


        // Skips the dialog when the activity was closed while the simulation was running, because
        // showing a fragment on a destroyed fragment manager throws.
        if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isDestroyed()) {
            dialog.show(getSupportFragmentManager(), "ConfirmTransactionDialog");
        }
    }


    /**
     * Divides by 10^decimal to six places, rounding down. Example: raw 1234567891 with decimal 9
     * gives 1.234567, formatted "1.234567"; raw 2500000 with decimal 6 gives "2.5". Because it
     * rounds down, the shown balance never exceeds the real one, so a "send all" amount stays
     * within funds.
     */
    private String getBanlanceFormat(BigDecimal rawBalance, int decimal) {
        BigDecimal divisor = BigDecimal.TEN.pow(decimal);
        BigDecimal adjustedBalance = rawBalance.divide(divisor, 6, RoundingMode.DOWN);
        DecimalFormat decimalFormat = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
        return decimalFormat.format(adjustedBalance);
    }

    /**
     * Returns the instance set by the most recent onCreate; it is null before the first one.
     */
    public static SOLANAWalletActivity getInstance() {
        return g_instance;
    }

    @NonNull
    private static JSONObject buildBroadcastJson(String dataJson, String signature) throws JSONException {
        JSONObject dataObject = new JSONObject(dataJson);
        String txID = dataObject.getString("txID");
        Boolean visible = dataObject.getBoolean("visible");
        JSONObject rawData = dataObject.getJSONObject("raw_data");
        String rawDataHex = dataObject.getString("raw_data_hex");

        JSONObject newBroadcastJson = new JSONObject();
        newBroadcastJson.put("txID", txID);
        newBroadcastJson.put("visible", visible);
        newBroadcastJson.put("raw_data", rawData);
        newBroadcastJson.put("raw_data_hex", rawDataHex);
        newBroadcastJson.put("signature", signature);

        return newBroadcastJson;
    }

    /**
     * Removes the overlay added by showLoading and clears the reference, so a second call does
     * nothing. It touches views, which is why background paths wrap it in runOnUiThread.
     */
    private void hideLoading() {
        if (loadingContainer != null) {
            ViewGroup rootView = findViewById(android.R.id.content);
            rootView.removeView(loadingContainer);
            loadingContainer = null;
        }
    }

    /**
     * Shared failure exit for network and signing errors. It can be called from any thread because
     * it posts both the overlay removal and the toast to the UI thread.
     */
    private void showSendFailed() {
        runOnUiThread(() -> {
            hideLoading();
            ToastUtil.toastShortMessage(getString(R.string.data_request_failed));
        });
    }

    /**
     * Used when send is pressed. Null or empty input returns false, and any exception thrown by
     * validation is logged and treated as invalid.
     */
    private boolean isValidAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        // 去除前后空格
        String trimmedAddress = address.trim();
        try {
            // 使用 SOLANA 地址验证
            return CoinType.SOLANA.validate(trimmedAddress);
        } catch (Exception e) {
            Log.e("SOLANAWallet", "地址验证异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 从二维码扫码结果中解析钱包地址
     * 支持格式：
     * 1. 纯地址字符串
     * 2. 带有 solana: 前缀的地址
     *
     * @param qrCodeContent 二维码内容
     * @return 解析后的钱包地址
     */
    private String parseAddressFromQRCode(String qrCodeContent) {
        // Example: "solana:ABC?amount=1" loses its 7-character prefix to become "ABC?amount=1",
        // then is cut at '?' to "ABC". No validation happens here; the caller rejects only an
        // empty result, and isValidAddress checks the address later when send is pressed.
        if (TextUtils.isEmpty(qrCodeContent)) {
            return null;
        }

        String content = qrCodeContent.trim();

        // The prefix test lowercases a copy, so "SOLANA:" matches as well; substring(7) removes
        // exactly the length of "solana:".
        if (content.toLowerCase().startsWith("solana:")) {
            content = content.substring(7);
            // 查找问号，去掉查询参数
            int questionMarkIndex = content.indexOf('?');
            // The test is > 0, so text that starts with '?' is left untouched; such text later
            // fails isValidAddress.
            if (questionMarkIndex > 0) {
                content = content.substring(0, questionMarkIndex);
            }
        }
        content.length();
        return content;
    }

    /**
     * Sets up a single send button, disabled at half alpha until updateButtonState approves it.
     * This must run after onCreate has looked up amountText and addressInput, because it registers
     * watchers on them.
     */
    private void setupButtons() {
        // 设置功能按钮
        functionBar.revealButtons();
        List<Integer> buttonIds = new ArrayList<>();
        buttonIds.add(R.string.send_action_button);

        // 设置标准功能按钮
        functionBar.setupFunctions(this, buttonIds);

        // 设置初始状态为禁用
        functionBar.setPrimaryButtonEnabled(false);
        functionBar.setPrimaryButtonAlpha(0.5f);

        // One watcher serves both fields. Each change recaptures both values and re-checks the
        // button, so editing either field updates the enabled state.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In conversation mode the recipient comes from the intent, because addressInput
                // is never looked up in that layout.
                if (openFromConversation == 1) {
                    mAddress = sendToAddress;
                    mAmount = amountText.getText().toString().trim();
                    updateButtonState();
                } else {
                    mAddress = addressInput.getText().toString().trim();
                    mAmount = amountText.getText().toString().trim();
                    updateButtonState();
                    // Grows the field for long addresses: a single line stays vertically centred,
                    // while more lines are top-aligned with a minimum height of line count × line
                    // height.
                    int lineCount = addressInput.getLineCount();

                    if (lineCount == 1) {
                        addressInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    } else {
                        addressInput.setGravity(Gravity.START | Gravity.TOP);
                        addressInput.setMinHeight(lineCount * addressInput.getLineHeight());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // The conversation layout has no address field, so addressInput is null there and only the
        // amount field gets the watcher.
        if (openFromConversation != 1) {
            addressInput.addTextChangedListener(textWatcher);
        }

        amountText.addTextChangedListener(textWatcher);
    }

    /**
     * Covers the content view with a full-size overlay whose touch listener consumes every event,
     * so no control can be pressed while requests run. The reference is stored so that hideLoading
     * can remove exactly this view.
     */
    private void showLoading() {
        ViewGroup rootView = findViewById(android.R.id.content);

        // 创建加载容器
        loadingContainer = new FrameLayout(this);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        loadingContainer.setLayoutParams(containerParams);

        // 加载布局
        View loadingView = LayoutInflater.from(this).inflate(R.layout.loading_layout, null);
        loadingContainer.addView(loadingView);

        // 设置触摸拦截
        loadingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 添加到根视图
        rootView.addView(loadingContainer);
    }

    /**
     * Fetches the balance on a new thread. The native path calls JSON-RPC getBalance for
     * Constants.addressSOLANA. The token path lists token accounts from
     * Constants.SOLSCAN_TRANSACTIONS_SOURCE and picks the entry whose token_address equals
     * tokenContract. Each path sets tokenDecimal before balanceSOLANA, then updates the label on
     * the UI thread. Errors are only printed, which leaves balanceSOLANA null.
     */
    private void updateBalance() {
        new Thread(() -> {
            if (TextUtils.isEmpty(tokenType)) {
                OkHttpClient client = HttpData.client();
                try {
                    // 构建请求体
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("jsonrpc", "2.0");
                    jsonBody.put("id", 1);
                    jsonBody.put("method", "getBalance");
                    JSONArray params = new JSONArray();
                    params.put(Constants.addressSOLANA);
                    jsonBody.put("params", params);

                    // 构建请求
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
                    Request request = new Request.Builder()
                            .url(trxExplorerEndpoint)
                            .post(body)
                            .addHeader("Content-Type", "application/json")
                            .build();

                    // 发送请求并获取响应
                    try (Response response = client.newCall(request).execute()) {
                        // A failed HTTP status or an empty body is ignored, leaving the label and
                        // balance unchanged.
                        if (response.isSuccessful() && response.body() != null) {
                            String responseData = response.body().string();
                            System.out.println("Balance Response: " + responseData);
                            JSONObject jsonResponse = new JSONObject(responseData);
                            JSONObject result = jsonResponse.optJSONObject("result");
                            if (result != null) {
                                // result.value is a lamport count; for example, 1500000000 becomes
                                // "1.5" with 9 decimals.
                                long balance = result.optLong("value");
                                // Resets to 9 so that native SOL amounts are always scaled as
                                // lamports.
                                tokenDecimal = 9;
                                balanceSOLANA = getBanlanceFormat(new BigDecimal(balance), tokenDecimal);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String balanceFormat = getString(R.string.wallet_available_amount_format, balanceSOLANA, symbol);
                                        availableAmount.setText(balanceFormat);
                                    }
                                });

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                OkHttpClient client = HttpData.client();

                // Only the first page of 40 entries is read; a token beyond it is not found, and
                // its balance stays unset.
                String url = Constants.SOLSCAN_TRANSACTIONS_SOURCE + "account/token-accounts?address=" + Constants.addressSOLANA + "&type=token&page=1" + "&page_size=40";

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("token", Constants.SOLSCAN_PRO_KE)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        JSONArray dataArray = jsonResponse.optJSONArray("data");
                        if (dataArray != null) {
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject item = dataArray.getJSONObject(i);
                                String tokenAddress = item.getString("token_address");
                                // If several entries carry the same mint, the last one processed
                                // sets the balance and decimals.
                                if (tokenAddress.equals(tokenContract)) {
                                    long balance = item.getLong("amount");
                                    // Decimals come from the response, so the later scaling in
                                    // onSendToken matches this token.
                                    tokenDecimal = item.getInt("token_decimals");
                                    balanceSOLANA = getBanlanceFormat(new BigDecimal(balance), tokenDecimal);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String balanceFormat = getString(R.string.wallet_available_amount_format, balanceSOLANA, symbol);
                                            availableAmount.setText(balanceFormat);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).

                start();
    }

    /**
     * 更新按钮状态
     */
    private void updateButtonState() {

        // An empty balance means it has not loaded yet, and an empty amount means nothing has been
        // typed; either way send stays disabled.
        if (TextUtils.isEmpty(balanceSOLANA) || TextUtils.isEmpty(mAmount)) {
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
            return;
        }

        BigDecimal amountBD;
        BigDecimal balanceBD;
        try {
            amountBD = new BigDecimal(mAmount);
            balanceBD = new BigDecimal(balanceSOLANA);
        } catch (NumberFormatException e) {
            // 输入尚不是有效数字（如只输入了小数点）
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
            return;
        }

        // 1. 检查地址和数量是否都已填写
        // 2. 检查余额是否充足
        if (!mAddress.isEmpty() && !mAmount.isEmpty() && !Utils.isZero(mAmount) && balanceBD.compareTo(amountBD) >= 0) {
            functionBar.setPrimaryButtonEnabled(true);
            functionBar.setPrimaryButtonAlpha(1.0f);
        } else {
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
        }
    }


    // 构造 CreateAndTransferToken 输入
    public void CreateAndTransferTokenSign(String addressFrom, String recipientMainAddress, long amount, String recentBlockhash, boolean sign) {

        // Derives the default token-account addresses of sender and recipient for tokenContract.
        // This builder is chosen when the recipient has no account for the mint yet, so the
        // transaction also creates one. The sign flag splits the work: false compiles and
        // simulates to get the fee, and true signs and sends.
        String senderTokenAddress = getSolanaSubCoinAddress(Constants.addressSOLANA, tokenContract);

        String recipientTokenAddress = getSolanaSubCoinAddress(recipientMainAddress, tokenContract);


        try {
            // 构造 CreateAndTransferToken 输入
            Solana.CreateAndTransferToken createAndTransfer = Solana.CreateAndTransferToken.newBuilder()
                    .setRecipientMainAddress(recipientMainAddress)
                    .setTokenMintAddress(tokenContract)
                    .setRecipientTokenAddress(recipientTokenAddress)
                    .setSenderTokenAddress(senderTokenAddress)
                    .setAmount(amount)
                    .setDecimals(tokenDecimal)
                    .build();

            // Fee limit 100000 and price 10000 go only into the signed input built by keyService;
            // the simulated transaction below is built without them.
            Solana.PriorityFeeLimit priorityFeeLimit = Solana.PriorityFeeLimit.newBuilder().setLimit(100000).build();
            Solana.PriorityFeePrice priorityFeePrice = Solana.PriorityFeePrice.newBuilder().setPrice(10000).build();

            if (sign) {
                // 构建签名输入
                Solana.SigningInput signingInput = keyService.generateSOLANACreateAndTransferSigningInput(createAndTransfer, recentBlockhash, priorityFeePrice, priorityFeeLimit);

                // 使用 AnySigner 签名交易
                Solana.SigningOutput output = AnySigner.sign(signingInput, CoinType.SOLANA, Solana.SigningOutput.parser());
                // The encoded transaction is what sendTransaction receives; the first signature
                // serves as the transaction hash that prepareCommitTxHash records.
                String bs64 = output.getEncoded();
                String signature = output.getSignatures(0).getSignature();

                // Conversation transfers are recorded with the backend before broadcast, and all
                // others go straight to the network.
                if (openFromConversation == 1) {

                    prepareCommitTxHash(signature, bs64, addressFrom);
                } else {
                    sendMessageToBlock(bs64);
                }
            } else {
                // 构建模拟交易
                Solana.SigningInput unsignedTx = Solana.SigningInput.newBuilder()
                        .setCreateAndTransferTokenTransaction(createAndTransfer)
                        .setRecentBlockhash(recentBlockhash)
                        .setSender(Constants.addressSOLANA)
                        .build();

                byte[] unsignedTxBytes = unsignedTx.toByteArray();

                // compileWithSignatures pairs each signature with a public key. A zeroed 64-byte
                // array and the bytes of Constants.solanaPublicKey let the transaction be
                // assembled and simulated before any private key is used.
                DataVector signatures = new DataVector();
                DataVector publicKeys = new DataVector();
                byte[] sig = new byte[64]; // Placeholder for signature
                signatures.add(sig);

                byte[] pubKey = new PublicKey(Constants.solanaPublicKey.data(), PublicKeyType.STARKEX).data();
                publicKeys.add(pubKey);

                byte[] output = TransactionCompiler.compileWithSignatures(CoinType.SOLANA, unsignedTxBytes, signatures, publicKeys);
                Solana.SigningOutput signingOutput = Solana.SigningOutput.parseFrom(output);
                String bs64 = signingOutput.getEncoded();

                // The simulation runs on another thread and ends in caculateGasFee.
                getSimulateTransaction(bs64);

            }

        } catch (Exception e) {
            System.err.println("An error occurred while signing the transaction: " + e.getMessage());
            e.printStackTrace();
            showSendFailed();
        }
    }

    /**
     * Builds a plain token transfer into the recipient's existing token account, the pubkey found
     * by getTokenAccountsByOwner, with the same two-pass sign flag as the other builders. It
     * returns at once when pubkey is empty. It reads pubkey synchronously on the caller's thread,
     * before getTokenAccountsByOwner clears the field.
     */
    public void TokenTransferSign(String addressFrom, String recipientMainAddress, long amount, String recentBlockhash, boolean sign) {

        if (TextUtils.isEmpty(pubkey)) {
            return;
        }


        String senderTokenAddress = getSolanaSubCoinAddress(Constants.addressSOLANA, tokenContract);

        try {
            // 构造 TokenTransfer 输入
            Solana.TokenTransfer tokenTransfer = Solana.TokenTransfer.newBuilder()
                    .setTokenMintAddress(tokenContract)
                    .setSenderTokenAddress(senderTokenAddress)
                    .setRecipientTokenAddress(pubkey)
                    .setAmount(amount)
                    .setDecimals(tokenDecimal)
                    .build();

            Solana.PriorityFeeLimit tokenPriorityFeeLimit = Solana.PriorityFeeLimit.newBuilder().setLimit(100000).build();
            Solana.PriorityFeePrice tokenPriorityFeePrice = Solana.PriorityFeePrice.newBuilder().setPrice(10000).build();
            // The same fee caps apply to the signed input only; the simulation branch omits them.
            if (sign) {

                // 构建签名输入
                Solana.SigningInput signingInput = keyService.generateSOLANATokenSigningInput(tokenTransfer, recentBlockhash, tokenPriorityFeePrice, tokenPriorityFeeLimit);
                // 使用 AnySigner 签名交易
                Solana.SigningOutput output = AnySigner.sign(signingInput, CoinType.SOLANA, Solana.SigningOutput.parser());
                String bs64 = output.getEncoded();
                System.out.println("签名的交易: " + bs64);
                String signature = output.getSignatures(0).getSignature();
                // Routing matches the other builders: backend commit first in conversation mode,
                // direct broadcast otherwise.
                if (openFromConversation == 1) {


                    prepareCommitTxHash(signature, bs64, addressFrom);
                } else {
                    sendMessageToBlock(bs64);
                }
            } else {
                // 构建模拟交易
                Solana.SigningInput unsignedTx = Solana.SigningInput.newBuilder()
                        .setTokenTransferTransaction(tokenTransfer)
                        .setRecentBlockhash(recentBlockhash)
                        .setSender(Constants.addressSOLANA)
                        .build();

                byte[] unsignedTxBytes = unsignedTx.toByteArray();
                // As in CreateAndTransferTokenSign, a zeroed 64-byte signature is paired with the
                // wallet's public-key bytes, so the transaction compiles for simulation without
                // the key.
                DataVector signatures = new DataVector();
                DataVector publicKeys = new DataVector();
                byte[] sig = new byte[64]; // Placeholder for signature
                signatures.add(sig);

                byte[] pubKey = new PublicKey(Constants.solanaPublicKey.data(), PublicKeyType.STARKEX).data();
                publicKeys.add(pubKey);

                byte[] output = TransactionCompiler.compileWithSignatures(CoinType.SOLANA, unsignedTxBytes, signatures, publicKeys);
                Solana.SigningOutput signingOutput = Solana.SigningOutput.parseFrom(output);
                String bs64 = signingOutput.getEncoded();

                getSimulateTransaction(bs64);
            }
        } catch (Exception e) {
            System.err.println("An error occurred while signing the transaction: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 获取 recentBlockhash
    public void getRecentBlockhash(String addressFrom, String recipientMainAddress, long amount, boolean isToken, boolean sign) {
        // First step of both passes. It fetches result.value.blockhash with getLatestBlockhash,
        // then, still on this thread, hands it to the native builder or to the token-account
        // lookup; isToken chooses the path, and sign is passed through unchanged. Each pass calls
        // this, so the signed transaction uses a fresh blockhash rather than the simulated one.
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                // 构建请求体
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("jsonrpc", "2.0");
                jsonBody.put("id", 1);
                jsonBody.put("method", "getLatestBlockhash");

                // 构建请求
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
                Request request = new Request.Builder()
                        .url(trxExplorerEndpoint)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();

                // 发送请求并获取响应
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseData = response.body().string();
                        System.out.println("Response: " + responseData);
                        JSONObject jsonResponse = new JSONObject(responseData);
                        // Missing fields throw a JSONException, which is caught below and reported
                        // through showSendFailed.
                        String recentBlockhash = jsonResponse.getJSONObject("result").getJSONObject("value").getString("blockhash");

                        if (isToken) {
                            getTokenAccountsByOwner(addressFrom, recipientMainAddress, amount, recentBlockhash, sign);
                        } else {
                            sendSOLANATransaction(addressFrom, recipientMainAddress, amount, recentBlockhash, sign);
                        }
                    } else {
                        System.err.println("Request failed: " + response.message());
                        showSendFailed();
                    }
                }
            } catch (Exception e) {
                System.err.println("Error retrieving recent blockhash: " + e.getMessage());
                e.printStackTrace();
                showSendFailed();
            }
        }).start();
    }

    /**
     * Sends the encoded unsigned transaction to simulateTransaction and reads
     * result.value.unitsConsumed. An error response without that field throws, and that path ends
     * in showSendFailed.
     */
    public void getSimulateTransaction(String transaction) {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                // 构建请求体
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("jsonrpc", "2.0");
                jsonBody.put("id", 1);
                jsonBody.put("method", "simulateTransaction");
                JSONArray params = new JSONArray();
                params.put(transaction);
                jsonBody.put("params", params);

                // 构建请求
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
                Request request = new Request.Builder()
                        .url(trxExplorerEndpoint)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();

                // 发送请求并获取响应
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseData = response.body().string();
                        System.out.println("Response: " + responseData);
                        JSONObject jsonResponse = new JSONObject(responseData);
                        long units_consumed = jsonResponse.getJSONObject("result").getJSONObject("value").getLong("unitsConsumed");
                        // Example: 3000 units × 100 = 300000, which caculateGasFee shows as 0.0003
                        // SOL with decimal 9.
                        units_consumed = (units_consumed * 100); //unit price设置为100

                        final long finalUnits_consumed = units_consumed;
                        // The dialog and the overlay must be handled on the UI thread, hence the
                        // hop.
                        runOnUiThread(() -> caculateGasFee(finalUnits_consumed));
                    } else {
                        System.err.println("Request failed: " + response.message());
                        showSendFailed();
                    }
                }
            } catch (Exception e) {
                System.err.println("Error retrieving recent blockhash: " + e.getMessage());
                e.printStackTrace();
                showSendFailed();
            }
        }).start();
    }

    /**
     * 从SOLANA主地址生成sub coin地址
     *
     * @param mainAddress     主地址
     * @param tokenMintToken contract
     * @return sub coin地址
     */

    public String getSolanaSubCoinAddress(String mainAddress, String tokenMintToken) {
        // 创建 SolanaAddress 对象
        SolanaAddress solanaAddress = new SolanaAddress(mainAddress);

        // 使用主地址和 mint 地址计算子地址
        return solanaAddress.defaultTokenAddress(tokenMintToken);
    }

    /**
     * Asks the RPC for all token accounts the recipient owns under the given programId, in
     * jsonParsed form, to choose between a plain transfer and create-and-transfer. It runs on its
     * own thread and calls the chosen builder from that thread. It then resets
     * toAddresssHasAccount and pubkey, so the next send starts with a fresh lookup. A failed HTTP
     * response or an exception is only printed.
     */
    public void getTokenAccountsByOwner(String addressFrom, String recipientMainAddress, long amount, String recentBlockhash, boolean sign) {
        // 确保在后台线程中执行此操作
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                // 构建请求体
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("jsonrpc", "2.0");
                jsonBody.put("id", 1);
                jsonBody.put("method", "getTokenAccountsByOwner");
                JSONArray params = new JSONArray();
                params.put(recipientMainAddress);
                JSONObject filter = new JSONObject();
                filter.put("programId", "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA");
                params.put(filter);
                JSONObject options = new JSONObject();
                options.put("encoding", "jsonParsed");
                params.put(options);
                jsonBody.put("params", params);

                // 构建请求
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
                Request request = new Request.Builder()
                        .url(trxExplorerEndpoint)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();

                // 发送请求并获取响应
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseData = response.body().string();
                        System.out.println("Response: " + responseData);

                        // 处理响应
                        JSONObject jsonResponse = new JSONObject(responseData);
                        // 检查是否有 result 字段
                        if (jsonResponse.has("result")) {
                            JSONObject result = jsonResponse.getJSONObject("result");
                            // 检查是否有 value 字段
                            if (result.has("value")) {
                                JSONArray tokenAccounts = result.getJSONArray("value");
                                for (int i = 0; i < tokenAccounts.length(); i++) {
                                    JSONObject tokenAccount = tokenAccounts.getJSONObject(i);
                                    if (tokenAccount.has("account")) {
                                        JSONObject accountData = tokenAccount.getJSONObject("account");
                                        if (accountData.has("data")) {
                                            JSONObject data = accountData.getJSONObject("data");
                                            if (data.has("parsed")) {
                                                JSONObject parsed = data.getJSONObject("parsed");
                                                if (parsed.has("info")) {
                                                    JSONObject info = parsed.getJSONObject("info");
                                                    // Accounts match by mint equal to tokenContract;
                                                    // with several matching accounts, the last one's
                                                    // pubkey is kept.
                                                    if (info.has("mint") && info.getString("mint").equals(tokenContract)) {
                                                        toAddresssHasAccount = true;
                                                        // A matching account without a pubkey leaves pubkey
                                                        // empty, and TokenTransferSign then returns without
                                                        // building anything.
                                                        if (tokenAccount.has("pubkey")) {
                                                            pubkey = tokenAccount.getString("pubkey");
                                                        } else {
                                                            pubkey = "";
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Example: if the recipient already holds an account for this mint,
                        // TokenTransferSign sends into that account; otherwise
                        // CreateAndTransferTokenSign derives the recipient's default token address
                        // and creates it in the same transaction.
                        if (toAddresssHasAccount) {
                            TokenTransferSign(addressFrom, recipientMainAddress, amount, recentBlockhash, sign);
                        } else {
                            CreateAndTransferTokenSign(addressFrom, recipientMainAddress, amount, recentBlockhash, sign);
                        }

                        // The reset is safe here because each builder reads these fields
                        // synchronously before returning on this thread.
                        toAddresssHasAccount = false;
                        pubkey = "";

                    } else {
                        System.err.println("Request failed: " + response.message());
                    }
                }
            } catch (Exception e) {
                System.err.println("Error retrieving recent blockhash: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }


    @Override
    public void handleClick(String title, int action) {
        // Only the send button is handled. updateButtonState already checked the amount; here the
        // address is validated, the overlay shown and the unsigned simulation pass started.
        if (action == R.string.send_action_button) {
            // 验证地址格式
            if (!isValidAddress(mAddress)) {
                ToastUtil.toastShortMessage(getString(R.string.wallet_invalid_address_check));
                return;
            } else {
                showLoading();
                if (TextUtils.isEmpty(tokenType)) {
                    onSendSolana(false);
                } else {
                    onSendToken(false);
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Accepts only successful results of the scan request that carry data. The parsed address
        // is written to the field, which fires the watcher, and the cursor moves to its end.
        if (requestCode == REQUEST_CODE_FOR_QRCODE_SCAN && resultCode == AppCompatActivity.RESULT_OK && data != null) {
            String qrCodeContent = CameraScan.parseScanResult(data);

            if (!TextUtils.isEmpty(qrCodeContent)) {
                String parsedAddress = parseAddressFromQRCode(qrCodeContent);
                if (!TextUtils.isEmpty(parsedAddress)) {
                    // addressInput is null in conversation mode, so a scan result is not written
                    // there.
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
     * Second pass, reached from onTransactionConfirmed. It shows the overlay again and repeats the
     * chain with sign true, so a new blockhash and, for tokens, a new recipient-account lookup are
     * fetched before signing.
     */
    public void onCheckAuthentication() {
        showLoading();
        if (TextUtils.isEmpty(tokenType)) {
            onSendSolana(true);
        } else {
            onSendToken(true);
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From here on, getInstance returns this activity; KeyService receives the application
        // context.
        g_instance = this;
        keyService = new KeyService(getApplicationContext());
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));

        setTitle(getString(R.string.action_transfer));
        // All launch parameters come from the intent. The symbol extra must be present, because
        // both layouts call toUpperCase on it.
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

        // The conversation layout shows the recipient's name, ID and avatar, and has no address
        // field, scan or paste button.
        if (openFromConversation == 1) {
            setContentView(R.layout.activity_ethereum_wallet_2);

            toolbar();
            toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
            setTitle("");
            userName = findViewById(R.id.send_to_user_name);
            userID = findViewById(R.id.send_to_user_id);
            userAvatar = findViewById(R.id.send_to_user_avatar);
            userName.setText(getString(R.string.send_action_to_text) + " " + sendToUserName);
            userID.setText("ID: " + sendToUserID);
            RequestOptions options = new RequestOptions().placeholder(R.drawable.main_alarms_tenpchat_message_icon);

            Glide.with(this)
                    .load(sendToUserAvatar)
                    .apply(options)
                    .into(userAvatar);
            titleText = findViewById(R.id.title);
            subtitleText = findViewById(R.id.subtitle);
            TokenLogo = findViewById(R.id.network_logo);


            String upperSymbol = symbol.toUpperCase();
            titleText.setText(upperSymbol);

            // Native SOL shows its token name as subtitle; a token shows the chain name from
            // Constants.chainNameSOLANA.
            String subTitle = TextUtils.isEmpty(tokenType) ? tokenName : Constants.chainNameSOLANA;

            subtitleText.setText(subTitle);

            // Falls back to the bundled logo when no icon URL is given.
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(this)
                        .load(iconUrl)
                        .into(TokenLogo);
            } else {
                TokenLogo.setImageResource(Constants.logoSOLANA);
            }
            amountText = findViewById(R.id.amount_text);
            availableAmount = findViewById(R.id.available_amount);
            allSendButton = findViewById(R.id.all_button);
            // Fills the amount with the whole displayed balance; setText fires the watcher, which
            // re-checks the button. Nothing happens before the balance loads.
            allSendButton.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(balanceSOLANA)) {
                    amountText.setText(balanceSOLANA);
                    mAmount = balanceSOLANA;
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


            String transfer = getString(R.string.action_transfer) + " " + symbol.toUpperCase();
            titleText.setText(transfer);
            subtitleText.setText(tokenName);
            if (!TextUtils.isEmpty(iconUrl)) {

                Glide.with(this)
                        .load(iconUrl)
                        .into(TokenLogo);
            } else {
                TokenLogo.setImageResource(Constants.logoSOLANA);
            }

            // The scan button may be missing from the layout, hence the null check.
            ImageView scanButton = findViewById(R.id.toolbar_scan_button);
            if (scanButton != null) {
                scanButton.setVisibility(View.VISIBLE);
                scanButton.setOnClickListener(v -> {
                    // 创建跳转到二维码扫描页面的Intent
                    Intent intent = new Intent("com.selsatec.chat.ACTION_SCAN_QR_CODE");
                    intent.setPackage(getPackageName());
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, REQUEST_CODE_FOR_QRCODE_SCAN);
                    } else {
                        // 没有可处理扫描的页面时提示
                        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                    }
                });
            }

            addressInput = findViewById(R.id.address_input);
            pasteButton = findViewById(R.id.paste_button);
            // Copies the first clip item's text into the address field, where the watcher captures
            // and trims it. A clip without text gives the "no content" toast, and no clip gives
            // the "empty" toast.
            pasteButton.setOnClickListener(v -> {
                // 获取剪贴板管理器
                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);

                // 检查剪贴板是否有内容
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        CharSequence text = clipData.getItemAt(0).getText();
                        if (text != null) {
                            // 将剪贴板的内容设置到输入框中
                            addressInput.setText(text);
                            // 设置光标到文本末尾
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
            allSendButton.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(balanceSOLANA)) {
                    amountText.setText(balanceSOLANA);
                    mAmount = balanceSOLANA;
                }
            });
        }
        // Order matters: setupButtons registers watchers on the fields found above, and
        // updateBalance fills the balanceSOLANA that updateButtonState needs.
        functionBar = findViewById(R.id.layoutButtons);
        setupButtons();
        updateBalance();
    }

    /**
     * Scales the typed amount to base units: "0.5" with decimal 9 gives 500000000 lamports.
     * longValue drops digits beyond tokenDecimal, so "0.0000000015" becomes 1. It then starts the
     * native chain at getRecentBlockhash.
     */
    public void onSendSolana(boolean sign) {
        long longAmount = new BigDecimal(mAmount).movePointRight(tokenDecimal).longValue();
        getRecentBlockhash(Constants.addressSOLANA, mAddress, longAmount, false, sign);
    }

    /**
     * Same scaling with the token's decimals from updateBalance, so "2.5" with 6 decimals gives
     * 2500000; it then starts the token chain.
     */
    public void onSendToken(boolean sign) {
        long longAmount = new BigDecimal(mAmount).movePointRight(tokenDecimal).longValue();
        getRecentBlockhash(Constants.addressSOLANA, mAddress, longAmount, true, sign);
    }

    /**
     * Listener callback from ConfirmTransactionDialog; it starts the signed pass.
     */
    @Override
    public void onTransactionConfirmed() {
        onCheckAuthentication();
    }

    /**
     * Reports the signed transfer to the app backend before broadcasting. The params go through
     * HttpData.post on a new thread, and only a status of "0" leads to sendMessageToBlock. Any
     * other status toasts the response's data field and removes the overlay, so nothing is
     * broadcast.
     */
    public void prepareCommitTxHash(String txHash, String bs64, String addressFrom) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String responseData;
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("methodName", "commitTransfer");
                    params.put("appKey", Constants.appKey);
                    params.put("ownerWalletAddress", Constants.addressETH);
                    // The fixed chain id string "102" and the name "Solana" identify this chain to
                    // the backend.
                    params.put("chainId", 102L + "");
                    params.put("chainName", "Solana");
                    params.put("tokenName", symbol.toUpperCase());
                    String tokenAddress = "";
                    // Native SOL is reported with the all-zero token address, and tokens with
                    // their mint.
                    if (TextUtils.isEmpty(tokenType)) {
                        tokenAddress = "0x0000000000000000000000000000000000000000";
                    } else {
                        tokenAddress = tokenContract;
                    }
                    params.put("tokenAddress", tokenAddress);
                    // Sender and recipient are identified both by chat user IDs and by wallet
                    // addresses; the amount is the whole-unit text, not base units.
                    params.put("fromUuid", TUILogin.getUserId());
                    params.put("fromWalletAddress", addressFrom);
                    params.put("toUuid", sendToUserID);
                    params.put("toWalletAddress", mAddress);
                    params.put("amount", mAmount);
                    params.put("txHash", txHash);

                    try {
                        responseData = HttpData.post(params);
                        String status = "";
                        String msg = "";
                        // A null response is treated as a network error.
                        if (responseData != null) {
                            JSONObject jsonObject = new JSONObject(responseData);
                            status = jsonObject.getString("status");
                            if (status.equals("0")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendMessageToBlock(bs64);
                                    }
                                });

                            } else {
                                msg = jsonObject.getString("data");
                                ToastUtil.toastShortMessage(msg);
                                runOnUiThread(() -> hideLoading());
                            }
                        } else {
                            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                            runOnUiThread(() -> hideLoading());
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                        runOnUiThread(() -> hideLoading());
                    }

                }
            }).start();

        } catch (Exception e) {
            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
        }
    }

    // 发送 SOLANA 交易
    public void sendMessageToBlock(String bs64) {
        // Broadcasts the encoded signed transaction through sendTransaction on a new thread. A
        // non-empty result opens WaitTrasactionActivity, returns RESULT_OK to the caller and
        // closes this screen. An empty result shows a long toast combining the request-failed and
        // insufficient-cost messages.
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                // 构建请求体
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("jsonrpc", "2.0");
                jsonBody.put("id", 1);
                jsonBody.put("method", "sendTransaction");
                JSONArray params = new JSONArray();
                params.put(bs64);
                jsonBody.put("params", params);

                // 构建请求
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());
                Request request = new Request.Builder()
                        .url(trxExplorerEndpoint)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();

                // 发送请求并获取响应
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseData = response.body().string();
                        System.out.println("Response: " + responseData);
                        JSONObject jsonResponse = new JSONObject(responseData);
                        // optString returns an empty string when the response carries an error
                        // instead of a result, which selects the failure branch.
                        String result = jsonResponse.optString("result");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                        if (!TextUtils.isEmpty(result)) {
                            Intent intent = new Intent(this, WaitTrasactionActivity.class);
                            intent.putExtra("chainName", "SOLANA");
                            startActivity(intent);
                            // The result is set before finish so the launching screen receives
                            // RESULT_OK.
                            setResult(AppCompatActivity.RESULT_OK);
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SOLANAWalletActivity.this, getString(R.string.data_request_failed) + " " + getString(R.string.insufficient_costs), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    } else {
                        System.err.println("Request failed: " + response.message());
                        showSendFailed();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showSendFailed();
            }
        }).start();
    }

    // 发送 SOLANA 交易
    public void sendSOLANATransaction(String addressFrom, String to, long amount, String recentBlockhash, boolean sign) {

        // Native SOL builder: a Transfer of amount lamports to the recipient's main address. It
        // follows the same sign-flag split as the token builders, with fee caps on the signed
        // input only and a zeroed signature for simulation.
        try {
            // 构造 Transfer 输入
            Solana.Transfer transfer = Solana.Transfer.newBuilder()
                    .setRecipient(to)
                    .setValue(amount)
                    .build();

            Solana.PriorityFeeLimit mainPriorityFeeLimit = Solana.PriorityFeeLimit.newBuilder().setLimit(100000).build();
            Solana.PriorityFeePrice mainPriorityFeePrice = Solana.PriorityFeePrice.newBuilder().setPrice(10000).build();

            if (sign) {

                // 构建签名输入
                Solana.SigningInput signingInput = keyService.generateSOLANASigningInput(transfer, recentBlockhash, mainPriorityFeePrice, mainPriorityFeeLimit);

                // 使用 AnySigner 签名交易
                Solana.SigningOutput output = AnySigner.sign(signingInput, CoinType.SOLANA, Solana.SigningOutput.parser());
                String bs64 = output.getEncoded();
                String signature = output.getSignatures(0).getSignature();
                // Routing matches the token builders: backend commit first in conversation mode,
                // direct broadcast otherwise.
                if (openFromConversation == 1) {
                    prepareCommitTxHash(signature, bs64, addressFrom);
                } else {
                    sendMessageToBlock(bs64);
                }
            } else {
                Solana.SigningInput unsignedTx = Solana.SigningInput.newBuilder()
                        .setTransferTransaction(transfer)
                        .setRecentBlockhash(recentBlockhash)
                        .setSender(Constants.addressSOLANA)
                        .build();

                byte[] unsignedTxBytes = unsignedTx.toByteArray();
                DataVector signatures = new DataVector();
                DataVector publicKeys = new DataVector();
                // A zeroed 64-byte signature is paired with the wallet's public-key bytes so
                // compileWithSignatures can produce an encoded transaction for
                // getSimulateTransaction without the key.
                byte[] sig = new byte[64]; // Placeholder for signature
                signatures.add(sig);

                byte[] pubKey = new PublicKey(Constants.solanaPublicKey.data(), PublicKeyType.STARKEX).data();
                publicKeys.add(pubKey);

                byte[] output = TransactionCompiler.compileWithSignatures(CoinType.SOLANA, unsignedTxBytes, signatures, publicKeys);
                Solana.SigningOutput signingOutput = Solana.SigningOutput.parseFrom(output);
                String bs64 = signingOutput.getEncoded();

                getSimulateTransaction(bs64);
            }
        } catch (Exception e) {
            System.err.println("An error occurred while signing the transaction: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
