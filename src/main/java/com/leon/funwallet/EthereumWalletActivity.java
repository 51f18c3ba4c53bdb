/*
 * Lets the user send a chain's native coin or a token on one of two chains, signed with chain id
 * 56 for BSC and 1 otherwise. Intent extras choose the layout, the RPC client and the token
 * decimals. onCreate wires the inputs, picks mWeb3jEVM and starts updateBalance. The send button
 * is enabled only when balanceEth, plus mAddress and mAmount from a shared TextWatcher, allow it.
 * A send click validates the address and opens ConfirmTransactionDialog, whose confirmation
 * arrives in onTransactionConfirmed. In the normal layout the transaction is signed and broadcast
 * at once; from a conversation it is signed first, its hash committed to a backend, and the stored
 * signedHexValue broadcast only after the backend accepts.
 */
package com.leon.funwallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.leon.funwallet.tokenSupport.EthereumNetworkBase;
import com.leon.funwallet.tokenSupport.HttpData;
import com.leon.funwallet.tokenSupport.Utils;
import com.leon.funwallet.widget.FunctionButtonBar;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.crypto.WalletFile;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

import wallet.core.jni.CoinType;
import wallet.core.jni.Hash;

/**
 * Implements StandardFunctionInterface so FunctionButtonBar reports the send button through
 * handleClick, and ConfirmTransactionListener so the confirmation dialog reports acceptance
 * through onTransactionConfirmed.
 */
public class EthereumWalletActivity extends BaseActivity implements StandardFunctionInterface, ConfirmTransactionDialog.ConfirmTransactionListener {
    /**
     * Set to the newest instance in onCreate; cleared in onDestroy if it still points to that instance.
     */
    private static EthereumWalletActivity g_instance;
    /**
     * addressInput and pasteButton are looked up only in the normal layout; in the conversation
     * layout they stay null and the recipient comes from sendToAddress instead.
     */
    private EditText addressInput, amountText;
    private TextView pasteButton, availableAmount, allSendButton;
    private FunctionButtonBar functionBar;
    /**
     * An empty or null tokenType means the chain's native coin, with tokenName holding the chain
     * name; "erc20_bsc" and "erc20_eth" mark tokens and also select the chain id, the RPC client
     * and the token decimals.
     */
    private String tokenContract, tokenName, symbol, iconUrl, tokenType;
    private TextView titleText, subtitleText, userName, userID;
    private ImageView TokenLogo;
    /**
     * mAddress and mAmount are rewritten, trimmed, by the TextWatcher on every edit; balanceEth is
     * the last balance formatted by convertBalance and stays null until the first balance query
     * succeeds, which keeps the send button disabled.
     */
    private String mAddress, mAmount, balanceEth;
    /**
     * A value of 1 selects the conversation layout with a fixed recipient; any other value,
     * including the default 0 when the extra is absent, selects the normal transfer layout.
     */
    private int openFromConversation;
    /**
     * Recipient details passed in from a conversation: sendToAddress becomes mAddress, and
     * sendToUserID is sent as toUuid in the commit request.
     */
    private String sendToAddress, sendToUserName, sendToUserID, sendToUserAvatar;
    private WalletFile mWalletFile;
    /**
     * Hex of a transaction signed by signOnlyTransaction or signTokenTransaction. When it is
     * non-null, sendEVM and sendEVMToken broadcast these bytes instead of their own freshly signed
     * ones, so the hash committed to the backend is the hash of what actually goes out.
     */
    private String signedHexValue;

    private Web3j mWeb3j = Web3j.build(new HttpService("https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID", HttpData.client()));
    /**
     * mWeb3jBNB and mWeb3jEth are the two clients onCreate can assign to mWeb3jEVM; every client
     * here shares the HTTP client from HttpData.client().
     */
    private Web3j mWeb3jBNB = Web3j.build(new HttpService("https://bsc-dataseed.binance.org/", HttpData.client()));
    /**
     * The client used by every chain call in this class. onCreate points it at mWeb3jBNB or
     * mWeb3jEth, and it stays null when neither tokenType nor tokenName matches a known chain.
     */
    private Web3j mWeb3jEVM = null;
    private final Web3j mWeb3jLK = Web3j.build(new HttpService("https://main-node.example/", HttpData.client()));
    private final Web3j mWeb3jEth = Web3j.build(new HttpService("https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID", HttpData.client()));

    /**
     * Supplies the Credentials that all four send and sign methods use for the sender address and
     * the signature.
     */
    KeyService keyService;
    private String realGasFeeString;

    private CircleImageView userAvatar;
    /**
     * Non-null only while the overlay added by showLoading is attached; hideLoading uses it to
     * find the view to remove.
     */
    private FrameLayout loadingContainer;

    // QR扫码请求码
    private static final int REQUEST_CODE_FOR_QRCODE_SCAN = 10001;

    private static final String TAG = "EthereumWalletActivity";

    /**
     * All extras are read before setContentView because the layout depends on
     * openFromConversation. Both branches finish by choosing mWeb3jEVM, so updateBalance, called
     * last, always runs after that choice.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        g_instance = this;

        keyService = new KeyService(getApplicationContext());

        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color)); // 设置状态栏颜色

        tokenName = getIntent().getStringExtra("tokenName");
        symbol = getIntent().getStringExtra("symbol");
        iconUrl = getIntent().getStringExtra("iconUrl");
        tokenContract = getIntent().getStringExtra("tokenContract");
        tokenType = getIntent().getStringExtra("tokenType");

        // Defaults to 0 when the extra is missing, which falls through to the normal layout.
        openFromConversation = getIntent().getIntExtra("openFromConversation", 0);
        sendToUserName = getIntent().getStringExtra("sendToUserName");
        sendToUserID = getIntent().getStringExtra("sendToUserID");
        sendToUserAvatar = getIntent().getStringExtra("sendToUserAvatar");
        sendToAddress = getIntent().getStringExtra("sendToAddress");

        // Conversation branch: the recipient is fixed, so no address field, paste button or scan
        // button is wired, and the title shows the recipient's name, ID and avatar.
        if (openFromConversation == 1) {
            setContentView(R.layout.activity_ethereum_wallet_2);

            toolbar();
            toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
            setTitle("");
            userName = findViewById(R.id.send_to_user_name);
            userID = findViewById(R.id.send_to_user_id);
            userAvatar = findViewById(R.id.send_to_user_avatar);
            String sendUserName = getString(R.string.send_action_to_text) + " " + sendToUserName;
            String sendUserId = "ID: " + sendToUserID;
            userName.setText(sendUserName);
            userID.setText(sendUserId);

            RequestOptions requestOptions = new RequestOptions()
            .placeholder(R.drawable.main_alarms_tenpchat_message_icon);

            // Glide shows the placeholder drawable until the avatar loads, and keeps it if the URL
            // is null or the load fails.
            Glide.with(this).load(sendToUserAvatar).apply(requestOptions).into(userAvatar);

            titleText = findViewById(R.id.title);
            subtitleText = findViewById(R.id.subtitle);
            TokenLogo = findViewById(R.id.network_logo);

            // symbol and tokenName are dereferenced here and below without null checks, so both
            // extras must be present.
            String upperSymbol = symbol.toUpperCase();
            titleText.setText(upperSymbol);
            // Chain label: for native coins tokenName is already the chain name; for tokens the
            // tokenType suffix picks the BSC or ETH name, and any other tokenType leaves the label
            // empty.
            String chainName = "";
            if (TextUtils.isEmpty(tokenType)) {
                chainName = tokenName;
            } else {
                if (tokenType.equals("erc20_bsc")) {
                    chainName = Constants.chainNameBsc;
                } else if (tokenType.equals("erc20_eth")) {
                    chainName = Constants.chainNameEth;
                }
            }
            subtitleText.setText(chainName);
            // A non-empty iconUrl wins; otherwise only the two known chain names get a bundled
            // logo, and any other name leaves the image unset.
            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(this).load(iconUrl).into(TokenLogo);
            } else {
                if (tokenName.equals(Constants.chainNameBsc)) {
                    TokenLogo.setImageResource(Constants.logoBSC);
                } else if (tokenName.equals(Constants.chainNameEth)) {
                    TokenLogo.setImageResource(Constants.logoETH);
                }
            }

            amountText = findViewById(R.id.amount_text);

            availableAmount = findViewById(R.id.available_amount);

            allSendButton = findViewById(R.id.all_button);
            // Fills the amount with the displayed balance, which is already truncated to six
            // decimals. Setting the text fires the TextWatcher, which recomputes mAmount and the
            // button state; nothing happens before the first balance arrives.
            allSendButton.setOnClickListener(v -> {

                if (!TextUtils.isEmpty(balanceEth)) {
                    amountText.setText(balanceEth);
                    mAmount = balanceEth;
                }
            });

            functionBar = findViewById(R.id.layoutButtons);

            // setupButtons attaches the watcher to amountText (and addressInput in the normal
            // layout), so those views and functionBar must be found first.
            setupButtons();

            // Same rule as the chain label: native coins are matched by tokenName, tokens by the
            // tokenType suffix. An unmatched value leaves mWeb3jEVM null, and the balance query
            // then fails inside its catch block.
            if (TextUtils.isEmpty(tokenType)) {
                if (tokenName.equals(Constants.chainNameBsc)) {
                    mWeb3jEVM = mWeb3jBNB;
                } else if (tokenName.equals(Constants.chainNameEth)) {
                    mWeb3jEVM = mWeb3jEth;
                }
            } else {
                if (tokenType.equals("erc20_bsc")) {
                    mWeb3jEVM = mWeb3jBNB;
                } else if (tokenType.equals("erc20_eth")) {
                    mWeb3jEVM = mWeb3jEth;
                }
            }

        } else {
            // Normal transfer branch: the user enters the recipient by typing, pasting or scanning
            // a QR code.
            setContentView(R.layout.activity_ethereum_wallet);

            toolbar();
            toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
            setTitle(getString(R.string.action_transfer));

            titleText = findViewById(R.id.title);
            subtitleText = findViewById(R.id.subtitle);
            TokenLogo = findViewById(R.id.network_logo);

            String upperSymbol = getString(R.string.action_transfer) + " " + symbol.toUpperCase();
            titleText.setText(upperSymbol);
            subtitleText.setText(tokenName);

            if (!TextUtils.isEmpty(iconUrl)) {
                Glide.with(this).load(iconUrl).into(TokenLogo);
            } else {
                if (tokenName.equals(Constants.chainNameBsc)) {
                    TokenLogo.setImageResource(Constants.logoBSC);
                } else if (tokenName.equals(Constants.chainNameEth)) {
                    TokenLogo.setImageResource(Constants.logoETH);
                }
            }

            // 获取扫码按钮并设置点击监听器
            ImageView toolbarScanButton = findViewById(R.id.toolbar_scan_button);
            // The scan button may be absent from the toolbar layout, hence the null check; when
            // present it is made visible here.
            if (toolbarScanButton != null) {
                toolbarScanButton.setVisibility(View.VISIBLE);
                toolbarScanButton.setOnClickListener(v -> {
                    // 打开自定义QR扫码Activity
                    Intent intent = new Intent("com.selsatec.chat.ACTION_SCAN_QR_CODE");
                    // Restricting the implicit action to this app's own package means only an
                    // activity inside this app can answer it; when none resolves, a network-error
                    // toast is shown. The result returns to onActivityResult under
                    // REQUEST_CODE_FOR_QRCODE_SCAN.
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

            // The button toggles on the trimmed field text: non-empty text is cleared, an empty
            // field gets the first clipboard item's text. A clipboard item with no text shows a
            // toast, and a clip with zero items does nothing.
            pasteButton.setOnClickListener(v -> {
                if (addressInput == null) {
                    return;
                }

                String raw = "";
                if (addressInput.getText() != null) {
                    raw = addressInput.getText().toString().trim();
                }

                if (!TextUtils.isEmpty(raw)) {
                    // Clearing the field fires the TextWatcher, which empties mAddress and so
                    // disables the send button.
                    addressInput.setText("");
                    addressInput.requestFocus();
                    updatePasteClearButtonState();
                } else {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    String clipText = "";
                    if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                        ClipData clipData = clipboardManager.getPrimaryClip();
                        if (clipData != null && clipData.getItemCount() > 0) {
                            CharSequence clipboardText = clipData.getItemAt(0).getText();
                            if (clipboardText != null) {
                                clipText = clipboardText.toString();
                                addressInput.setText(clipText);
                                addressInput.setSelection(clipText.length());
                                updatePasteClearButtonState();
                            } else {
                                android.widget.Toast.makeText(this, "剪贴板没有内容", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        android.widget.Toast.makeText(this, "剪贴板为空", android.widget.Toast.LENGTH_SHORT).show();
                    }
                }

            });

            // Sets the initial label before any edit; with an empty field it reads as paste.
            updatePasteClearButtonState();

            amountText = findViewById(R.id.amount_text);

            availableAmount = findViewById(R.id.available_amount);

            allSendButton = findViewById(R.id.all_button);
            allSendButton.setOnClickListener(v -> {

                if (!TextUtils.isEmpty(balanceEth)) {
                    amountText.setText(balanceEth);
                    mAmount = balanceEth;
                }
            });

            functionBar = findViewById(R.id.layoutButtons);

            setupButtons();

            if (TextUtils.isEmpty(tokenType)) {
                if (tokenName.equals(Constants.chainNameBsc)) {
                    mWeb3jEVM = mWeb3jBNB;
                } else if (tokenName.equals(Constants.chainNameEth)) {
                    mWeb3jEVM = mWeb3jEth;
                }
            } else {
                if (tokenType.equals("erc20_bsc")) {
                    mWeb3jEVM = mWeb3jBNB;
                } else if (tokenType.equals("erc20_eth")) {
                    mWeb3jEVM = mWeb3jEth;
                }
            }
        }

        // The balance query runs in the background; the send button stays disabled until its
        // result is stored in balanceEth.
        updateBalance();
    }

    @Override
    protected void onDestroy() {
        // Comparing against this before clearing means that destroying an older instance after a
        // newer onCreate leaves the newer reference in place.
        if (g_instance == this) {
            g_instance = null;
        }
        super.onDestroy();
    }

    /**
     * Creates a single primary button whose id, R.string.send_action_button, is the value
     * handleClick checks for. It starts disabled at half alpha until updateButtonState enables it.
     */
    private void setupButtons() {

        functionBar.revealButtons();

        List<Integer> buttonId = new ArrayList<>();
        buttonId.add(R.string.send_action_button);
        functionBar.setupFunctions(this, buttonId);
        functionBar.setPrimaryButtonEnabled(false); // 默认禁用
        functionBar.setPrimaryButtonAlpha(0.5f); // 默认半透明

        // One watcher is shared by both inputs, and each change rereads both fields, so mAddress
        // and mAmount stay in step whichever field was edited.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In the conversation layout the address is always sendToAddress, and there is no
                // address field to relabel or resize.
                if (openFromConversation == 1) {
                    mAddress = sendToAddress;
                    mAmount = amountText.getText().toString().trim();
                    updateButtonState();
                } else {
                    mAddress = addressInput.getText().toString().trim();
                    mAmount = amountText.getText().toString().trim();
                    updateButtonState();
                    updatePasteClearButtonState();

                    // 根据行数动态调整EditText的gravity
                    int lineCount = addressInput.getLineCount();
                    if (lineCount == 1) {
                        // 单行时使用居中对齐
                        addressInput.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.START);
                    } else {
                        // 多行时使用顶部对齐
                        addressInput.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
                        // 设置高度为实际行数的高度，确保多行文本正确显示
                        addressInput.setMinHeight(addressInput.getLineHeight() * lineCount);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        };
        // The conversation layout has no address input, so only amountText is watched there.
        if (openFromConversation != 1) {
            addressInput.addTextChangedListener(textWatcher);
        }
        amountText.addTextChangedListener(textWatcher);

    }

    /**
     * Reads the balance of Constants.addressETH, not of the keyService credentials. The outer
     * Thread only hands queryTask to AsyncTask's serial executor, where the RPC actually runs, and
     * results reach the views through runOnUiThread. Any exception is only printed, which leaves
     * balanceEth and the available-amount text unchanged and the send button disabled.
     */
    private void updateBalance() {
        new Thread(() -> {

            Runnable queryTask = new Runnable() {
                @Override
                public void run() {
                    // An empty tokenType means the native coin, read with eth_getBalance at the
                    // latest block.
                    if (TextUtils.isEmpty(tokenType)) {
                        try {
                            // 获取原生币余额
                            EthGetBalance balance = mWeb3jEVM.ethGetBalance(Constants.addressETH, DefaultBlockParameterName.LATEST).send();
                            String formattedBalance = convertBalance(balance.getBalance(), 18); // 原生币精度为 18

                            // balanceEth is written on this background thread and read on the main
                            // thread by the All button, updateButtonState and caculateGasFee.
                            balanceEth = formattedBalance;

                            runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String balanceString = getString(R.string.wallet_available_amount_format, formattedBalance, getSymbol());
                                availableAmount.setText(balanceString);
                                // Re-evaluated here because the user may already have typed an
                                // amount before the balance arrived.
                                updateButtonState();
                            }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {

                            // Token branch: a read-only eth_call to the contract's balanceOf, with
                            // Constants.addressETH as both the caller and the queried owner, and
                            // the reply decoded as a single uint256.
                            String contractAddress = getTokenContract();

                            // 构造 ERC-20 余额查询的方法体
                            Function function = new Function(
                                    "balanceOf",
                                    Arrays.asList(new Address(Constants.addressETH)),
                                    Collections.singletonList(new TypeReference<Uint256>() {})
                            );

                            String encodedFunction = FunctionEncoder.encode(function);

                            EthCall response = mWeb3jEVM
                                    .ethCall(
                                            Transaction.createEthCallTransaction(
                                                    Constants.addressETH,
                                                    contractAddress,
                                                    encodedFunction),
                                            DefaultBlockParameterName.LATEST)
                                    .send();

                            List<Type> result = FunctionReturnDecoder.decode(response.getValue(), function.getOutputParameters());

                            // An empty reply decodes to an empty list, in which case neither
                            // balanceEth nor the UI is updated.
                            if (!result.isEmpty()) {
                                BigInteger balance = ((Uint256) result.get(0)).getValue();

                                // 处理 erc20_eth 的特殊精度
                                if (getTokenType().equals("erc20_eth")) {
                                    tokenDecimal = 6; // erc20_eth 使用 6 位精度
                                } else {
                                    tokenDecimal = 18; // 默认精度
                                }

                                // The decimals chosen above (6 for erc20_eth, 18 otherwise) mirror
                                // the MWEI and ETHER units that sendEVMToken and
                                // signTokenTransaction use, so the two places must change
                                // together.
                                String formattedBalance = convertBalance(balance, tokenDecimal);

                                balanceEth = formattedBalance;

                                // 更新 UI
                                runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String balanceString = getString(R.string.wallet_available_amount_format, formattedBalance, getSymbol());
                                    availableAmount.setText(balanceString);
                                    updateButtonState();
                                }
                                });
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // AsyncTask.execute queues onto the process-wide serial executor, so this query waits
            // behind any other AsyncTask work already queued.
            AsyncTask.execute(queryTask);
        }).start();
    }

    /**
     * Decimals of the last token balance query: 18 by default, overwritten on each query in
     * updateBalance, and read only there.
     */
    int tokenDecimal = 18;

    // 处理精度的方法
    public static String convertBalance(BigInteger balance, int decimals) {
        // Divides by 10^decimals. Dividing by a power of ten always terminates, so divide with no
        // scale or rounding argument is exact. For example, 1234567890000000000 with 18 decimals
        // gives exactly 1.23456789 before formatting.
        BigDecimal divisor = BigDecimal.TEN.pow(decimals);

        BigDecimal normalizedBalance = new BigDecimal(balance).divide(divisor);

        // US symbols force '.' as the decimal separator on any device locale; the result is parsed
        // again with new BigDecimal in updateButtonState.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // At most six fraction digits, truncated by RoundingMode.DOWN and with trailing zeros
        // dropped: 1.23456789 gives "1.234567", 2500000 at 6 decimals gives "2.5", and zero gives
        // "0". With '#' as the integer part, values below one have no leading zero, so 0.5 gives
        // ".5", which BigDecimal still parses.
        String pattern = "#.######";
        DecimalFormat formatter = new DecimalFormat(pattern, symbols);
        formatter.setRoundingMode(RoundingMode.DOWN);

        return formatter.format(normalizedBalance);
    }

    /**
     * Enables the send button only if all of these hold: the balance is known, the amount parses
     * as a number, mAddress is non-empty, Utils.isZero does not accept the amount, and balance ≥
     * amount. With a balance of "1.5", "1.5" enables, while "1.51" and "abc" disable.
     */
    private void updateButtonState() {
        if (!TextUtils.isEmpty(balanceEth) && !TextUtils.isEmpty(mAmount)) {
            BigDecimal mBigDecimalAmount;
            try {
                mBigDecimalAmount = new BigDecimal(mAmount);
            } catch (NumberFormatException e) {
                functionBar.setPrimaryButtonEnabled(false);
                functionBar.setPrimaryButtonAlpha(0.5f);
                return;
            }
            // Compared against the truncated display value, so a real balance of 1.5000009 shown
            // as "1.5" rejects an amount of "1.5000001".
            BigDecimal mBigDecimalBalance = new BigDecimal(balanceEth);
            if (!mAddress.isEmpty() && !mAmount.isEmpty() && !Utils.isZero(mAmount) && mBigDecimalBalance.compareTo(mBigDecimalAmount) >= 0) {
                functionBar.setPrimaryButtonEnabled(true);
                functionBar.setPrimaryButtonAlpha(1.0f);
            } else {
                functionBar.setPrimaryButtonEnabled(false);
                functionBar.setPrimaryButtonAlpha(0.5f);
            }
        } else {
            functionBar.setPrimaryButtonEnabled(false);
            functionBar.setPrimaryButtonAlpha(0.5f);
        }
    }

    /**
     * Shows paste for an empty or whitespace-only field and clear otherwise, using the same trim
     * test as the click handler so the label always matches what a tap will do. Does nothing in
     * the conversation layout or before the views exist.
     */
    private void updatePasteClearButtonState() {
        if (openFromConversation == 1) {
            return;
        }
        if (pasteButton == null || addressInput == null) {
            return;
        }

        String raw = "";
        if (addressInput.getText() != null) {
            raw = addressInput.getText().toString().trim();
        }

        if (TextUtils.isEmpty(raw)) {
            pasteButton.setText(getString(R.string.paste));
        } else {
            pasteButton.setText(getString(R.string.clear));
        }
    }

    // 在 activity 中实现按钮点击事件
    @Override
    public void handleClick(String tag, int buttonId) {
        // Only the send button is handled. The address format is checked here at click time, not
        // in updateButtonState, so an invalid address can still enable the button but is stopped
        // here with a toast.
        if (buttonId == R.string.send_action_button) {

            // 验证目标地址
            if (!isValidAddress(mAddress)) {
                ToastUtil.toastShortMessage(getString(R.string.wallet_invalid_address_check));
                return;
            }

            // The overlay blocks touches while waiting. Called on the main thread, runOnUiThread
            // runs its Runnable at once, and the Handler delays opening the dialog by 1000 ms,
            // then removes the overlay so the dialog can be used.
            showLoading();

            runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    caculateGasFee();
                    hideLoading();
                }, 1 * 1000);
            }
            });
        }
    }

    // 处理QR扫码返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Handles only an OK scan result with data. The parsed text is put into addressInput,
        // which fires the TextWatcher so mAddress and the button state follow. Any non-empty parse
        // counts as scanned; the address format is checked only when send is clicked.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FOR_QRCODE_SCAN && resultCode == RESULT_OK && data != null) {
            String qrContent = CameraScan.parseScanResult(data);
            if (!TextUtils.isEmpty(qrContent)) {
                String address = parseAddressFromQRCode(qrContent);
                String resultMessage;

                if (!TextUtils.isEmpty(address)) {
                    // 填充地址到输入框
                    if (addressInput != null) {
                        addressInput.setText(address);
                        addressInput.setSelection(address.length());
                    }
                    resultMessage = getString(R.string.wallet_address_scanned);
                } else {
                    resultMessage = getString(R.string.wallet_invalid_address_qr);
                }

                ToastUtil.toastShortMessage(resultMessage);
            }
        }
    }

    // 验证以太坊地址格式（使用Trust Wallet Core）
    private boolean isValidAddress(String address) {
        // Empty or null input is invalid. Otherwise the trimmed text is checked with wallet-core's
        // ETHEREUM validator, and that same check is used for both chains. Any exception from the
        // native check is logged and treated as invalid.
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        // 去除空格
        address = address.trim();

        try {
            // 使用Trust Wallet Core验证地址
            return CoinType.ETHEREUM.validate(address);
        } catch (Exception e) {
            Log.e(TAG, "地址验证异常: " + e.getMessage());
            return false;
        }
    }

    // 解析QR二维码中的地址
    private String parseAddressFromQRCode(String qrContent) {
        // Returns null only for empty input; any other content is returned trimmed, with an
        // "ethereum:" prefix (matched case-insensitively) removed along with everything from the
        // first '?'. For example, "ethereum:0xAb12?value=1" gives "0xAb12", while plain text
        // passes through unchanged.
        if (TextUtils.isEmpty(qrContent)) {
            return null;
        }

        qrContent = qrContent.trim();

        // 处理以太坊URI格式: ethereum:0x...
        if (qrContent.toLowerCase().startsWith("ethereum:")) {
            // 9 is the length of "ethereum:".
            qrContent = qrContent.substring(9);
            // 移除可能的参数部分
            int queryIndex = qrContent.indexOf('?');
            // A '?' at index 0 is kept, because only a positive index cuts the query part.
            if (queryIndex > 0) {
                qrContent = qrContent.substring(0, queryIndex);
            }
        }

        return qrContent;
    }

    /**
     * Adds a full-screen FrameLayout over android.R.id.content whose touch listener returns true,
     * which swallows every touch so controls underneath cannot be tapped. Each call builds a new
     * container and stores it in loadingContainer for hideLoading.
     */
    private void showLoading() {
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);

        // 创建一个覆盖全屏的布局容器
        loadingContainer = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        loadingContainer.setLayoutParams(params);

        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(this);
        View loadingView = inflater.inflate(R.layout.loading_layout, null);

        // 将 Loading 界面添加到容器中
        loadingContainer.addView(loadingView);

        // 禁用触摸事件
        loadingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 返回 true 表示拦截触摸事件
                return true;
            }
        });

        // 将容器添加到 Activity 的主 View 中
        contentView.addView(loadingContainer);
    }

    /**
     * Removes the overlay and clears the reference, so repeated calls after the first do nothing.
     * It touches views and must run on the main thread, which is why background code wraps it in
     * runOnUiThread.
     */
    private void hideLoading() {
        if (loadingContainer != null) {
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            // 从父视图中移除 Loading 容器
            contentView.removeView(loadingContainer);
            loadingContainer = null; // 清空引用
        }
    }

    private void caculateGasFee() {

        // No gas estimate is made here: the dialog receives the fixed text "~ 0.000005" as
        // network_fee, plus the current balance, icon, token name, recipient and amount.
        // Acceptance comes back through onTransactionConfirmed.
        ConfirmTransactionDialog confirmDialog = new ConfirmTransactionDialog();

        Bundle args = new Bundle();
        args.putString("balance", balanceEth);
        args.putString("iconUrl", iconUrl);
        args.putString("tokenName", tokenName);
        args.putString("network_fee", "~ "+"0.000005");
        args.putString("recipient", mAddress);
        args.putString("amount", mAmount);
        confirmDialog.setArguments(args);
        confirmDialog.show(getSupportFragmentManager(), "ConfirmTransactionDialog");
    }

    /**
     * Chooses one of four paths by token kind and layout. Conversation paths sign, store
     * signedHexValue and commit the hash through prepareCommitTxHash before anything is broadcast;
     * normal paths sign and broadcast at once. The overlay shown here stays until one of those
     * paths removes it.
     */
    @Override
    public void onTransactionConfirmed() {

        // 交易已确认，执行交易逻辑
        showLoading();

        if (TextUtils.isEmpty(tokenType)) {
            if (openFromConversation == 1) {  // 先签名并提交交易哈希
                signOnlyTransaction();
            } else {
                sendEVM();
            }
        } else {
            if (openFromConversation == 1) { // 先签名并提交交易哈希
                signTokenTransaction();
            } else {
                sendEVMToken();
            }
        }
    }

    /**
     * The contract address is read only on the token paths, as the balanceOf target and as the
     * transaction's to address.
     */
    private String getTokenContract() {
        return tokenContract;
    }

    private String getTokenName() {
        return tokenName;
    }

    private String getSymbol() {
        return symbol;
    }

    private String getTokenType() {
        return tokenType;
    }

    /**
     * Runs the commit on a new thread. The payload describes the transfer and its precomputed
     * hash; backend status "0" triggers the broadcast of signedHexValue through sendEVM or
     * sendEVMToken. Any other status shows the backend's data text, a null response shows a
     * network error, and in both cases the overlay is removed.
     */
    public void prepareCommitTxHash(final String txHash, final String walletAddressETH) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Chain id: for native coins, 56 only when tokenName is the BSC name; for
                    // tokens, 56 only for erc20_bsc; otherwise 1. This matches the chain id the
                    // signing methods use.
                    long chainId = 56;
                    if (TextUtils.isEmpty(getTokenType())) {
                        if (getTokenName().equals(Constants.chainNameBsc)) {
                            chainId = 56;
                        } else {
                            chainId = 1;
                        }
                    } else {
                        if (getTokenType().equals("erc20_bsc")) {
                            chainId = 56;
                        } else {
                            chainId = 1;
                        }
                    }

                    // 发请求
                    String action = "commitTransfer";
                    // LinkedHashMap keeps the fields in the order they are inserted.
                    LinkedHashMap<String, String> payload = new LinkedHashMap<>();
                    payload.put("methodName", action);
                    payload.put("appKey", Constants.appKey);
                    payload.put("ownerWalletAddress", Constants.addressETH);
                    payload.put("chainId", chainId + "");
                    payload.put("chainName", EthereumNetworkBase.getShortChainName(chainId));
                    payload.put("tokenName", getSymbol().toUpperCase());
                    // Native coins send a fixed address literal here; tokens send their contract
                    // address.
                    payload.put("tokenAddress", TextUtils.isEmpty(getTokenType()) ? "0x0000000000000000000000000000000000000000" : getTokenContract());

                    // fromUuid is the logged-in TUILogin user and toUuid the conversation partner;
                    // amount is the decimal text as typed, not the wei value that was signed.
                    String fromUuid = TUILogin.getUserId();
                    payload.put("fromUuid", fromUuid);
                    payload.put("fromWalletAddress", walletAddressETH);
                    payload.put("toUuid", getSendToUserID());
                    payload.put("toWalletAddress", getAddress());
                    payload.put("amount", getAmount());
                    payload.put("txHash", txHash);

                    try {
                        String response = HttpData.post(payload);
                        String responseData = "";
                        if (response != null) {
                            JSONObject resp = new JSONObject(response);
                            // On success the return skips the hideLoading at the end, because the
                            // send method it calls removes the overlay itself. A missing "status"
                            // or "data" field throws JSONException, which ends in the
                            // network-error toast.
                            if (resp.getString("status").equals("0")) {
                                if (TextUtils.isEmpty(getTokenType())) {
                                    sendEVM();
                                } else {
                                    sendEVMToken();
                                }
                                return;
                            } else {
                                responseData = resp.getString("data");
                            }
                        } else {
                            responseData = getString(R.string.network_error_tips);
                        }

                        ToastUtil.toastShortMessage(responseData);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                    }
                    runOnUiThread(() -> hideLoading());
                }
            }).start();
        } catch (Exception e) {
            // Only failures in creating or starting the thread reach this catch; errors inside
            // run() are handled there.
            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
        }

    }

    // BNB、ETH 是原生 Token
    public void sendEVM() {
        // On a new thread: builds a native-coin transfer from the keyService address, fetches
        // nonce and gas price from mWeb3jEVM, signs it, and broadcasts signedHexValue if one is
        // stored. The overlay is removed once the node answers. An error reply shows a toast and
        // keeps the screen open; success opens WaitTrasactionActivity, sets RESULT_OK and
        // finishes. I/O and async failures go to showSendFailed.
        new Thread(() ->
        {
            Credentials credentials = keyService.ethCredentials();
            String fromAddress = credentials.getAddress();

            String toAddress = mAddress;
            // The amount text is converted exactly. "0.5" becomes 500000000000000000
            // wei. Digits beyond 18 decimals are lost;
            // toBigInteger truncates the remainder.
            BigInteger value = Convert.toWei(mAmount, Convert.Unit.ETHER).toBigInteger();

            String hexValue;
            try {
                // A count at PENDING also includes this address's transactions not yet mined.
                EthGetTransactionCount ethGetTransactionCount = mWeb3jEVM.ethGetTransactionCount(fromAddress, DefaultBlockParameterName.PENDING).sendAsync().get();
                BigInteger nonce = ethGetTransactionCount.getTransactionCount();
                EthGasPrice gasPrice = mWeb3jEVM.ethGasPrice().send();
                BigInteger gasPriceToUse = gasPrice.getGasPrice();
                BigInteger gasLimit = BigInteger.valueOf(21000); // 普通转账的 Gas 限制

                RawTransaction rawTransaction = RawTransaction.createEtherTransaction(nonce, gasPriceToUse, gasLimit, toAddress, value);
                // Signing with a chain id binds the transaction to one chain (EIP-155): 56 when
                // tokenName is the BSC name, 1 for any other name.
                byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, tokenName.equals(Constants.chainNameBsc) ? 56L : 1L, credentials);
                // In conversation mode the transaction signed and committed by signOnlyTransaction is broadcast.
                hexValue = signedHexValue != null ? signedHexValue : Numeric.toHexString(signedMessage);

                EthSendTransaction ethSendTransaction = mWeb3jEVM.ethSendRawTransaction(hexValue).send();
                String txHash = ethSendTransaction.getTransactionHash();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });

                // hasError reports a JSON-RPC error returned by the node, such as a rejected
                // transaction; transport failures throw and are handled in the catch instead.
                if (ethSendTransaction.hasError()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EthereumWalletActivity.this, getString(R.string.data_request_failed), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent waitTranscationActivity = new Intent(EthereumWalletActivity.this, WaitTrasactionActivity.class);
                        String chainName = "";
                        // The waiting screen's chain label comes from tokenName; an unmatched name
                        // passes an empty string.
                        if (tokenName.equals(Constants.chainNameBsc)) {
                            chainName = Constants.chainNameBsc;
                        } else if (tokenName.equals(Constants.chainNameEth)) {
                            chainName = Constants.chainNameEth;
                        }
                        waitTranscationActivity.putExtra("chainName", chainName);
                        startActivity(waitTranscationActivity);
                        setResult(RESULT_OK);
                        finish();
                    }
                    });
                }
            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
                showSendFailed();
            }
        }).start();
    }

    /**
     * Removes the overlay and shows a long failure toast on the main thread, so it can be called
     * from any background thread.
     */
    private void showSendFailed() {
        runOnUiThread(() -> {
            hideLoading();
            Toast.makeText(EthereumWalletActivity.this, getString(R.string.data_request_failed), Toast.LENGTH_LONG).show();
        });
    }

    // Token 的转账方法
    public void sendEVMToken() {
        // Token counterpart of sendEVM: the ERC-20 transfer(to, amount) call is ABI-encoded as
        // data and sent to the token contract with no coin value, so the recipient appears only
        // inside the data. Gas limit is a fixed 200000 and the gas price is taken from the node.
        // Result handling matches sendEVM.
        new Thread(() ->
        {
            Credentials credentials = keyService.ethCredentials();
            String fromAddress = credentials.getAddress();

            String toAddress = mAddress;
            BigInteger amount = BigInteger.valueOf(0);
            // erc20_eth amounts are scaled by MWEI (10^6), all other tokens by ETHER (10^18):
            // "12.5" becomes 12500000 or 12500000000000000000. These must agree with the decimals
            // updateBalance uses for display.
            amount = Convert.toWei(mAmount, getTokenType().equals("erc20_eth") ? Convert.Unit.MWEI : Convert.Unit.ETHER).toBigInteger();

            String hexValue;
            try {
                EthGetTransactionCount ethGetTransactionCount = mWeb3jEVM.ethGetTransactionCount(fromAddress, DefaultBlockParameterName.PENDING).sendAsync().get();
                BigInteger nonce = ethGetTransactionCount.getTransactionCount();
                EthGasPrice gasPrice = mWeb3jEVM.ethGasPrice().send();
                BigInteger gasPriceToUse = gasPrice.getGasPrice();
                BigInteger gasLimit = BigInteger.valueOf(200000); // Token 转账的 Gas 限制

                List<Type> inputParameters = Arrays.asList(
                        new Address(toAddress),
                        new Uint256(amount)
                );

                List<TypeReference<?>> outputParameters = Collections.singletonList(new TypeReference<Bool>() {});

                Function function = new Function("transfer", inputParameters, outputParameters);
                String functionData = FunctionEncoder.encode(function);

                // This overload sets no value field, so the contract receives zero coin and the
                // token amount travels only in functionData.
                RawTransaction rawTransaction = RawTransaction.createTransaction(
                        nonce,
                        gasPriceToUse,
                        gasLimit,
                        getTokenContract(),
                        functionData
                );

                // Here the chain id comes from tokenType, 56 for erc20_bsc and 1 otherwise,
                // whereas sendEVM derives it from tokenName.
                byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, getTokenType().equals("erc20_bsc") ? 56L : 1L, credentials);
                // In conversation mode the transaction signed and committed by signTokenTransaction is broadcast.
                hexValue = signedHexValue != null ? signedHexValue : Numeric.toHexString(signedMessage);

                EthSendTransaction ethSendTransaction = mWeb3jEVM
                    .ethSendRawTransaction(hexValue)
                    .send();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideLoading();
                    }
                });

                if (ethSendTransaction.hasError()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EthereumWalletActivity.this, getString(R.string.data_request_failed), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Intent waitTranscationActivity = new Intent(EthereumWalletActivity.this, WaitTrasactionActivity.class);

                        String chainName = "";
                        // The waiting screen's label comes from the tokenType suffix; any other
                        // type passes an empty string.
                        if (getTokenType().equals("erc20_bsc")) {
                            chainName = Constants.chainNameBsc;
                        } else if (getTokenType().equals("erc20_eth")) {
                            chainName = Constants.chainNameEth;
                        }
                        waitTranscationActivity.putExtra("chainName", chainName);
                        startActivity(waitTranscationActivity);
                        setResult(RESULT_OK);
                        finish();
                    }
                    });
                }

            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
                showSendFailed();
            }
        }).start();
    }

    //  BNB、ETH 是原生 Token(只签名，先提交交易哈希);
    public void signOnlyTransaction() {
        // Builds and signs the same native transfer as sendEVM, with nonce and gas price fetched
        // now, but does not broadcast it. The signed hex is stored in signedHexValue and its hash
        // is committed through prepareCommitTxHash, so the later broadcast sends exactly the
        // transaction whose hash the backend received.
        new Thread(() ->
        {
            Credentials credentials = keyService.ethCredentials();
            String fromAddress = credentials.getAddress();

            String toAddress = mAddress;
            // Same conversion as sendEVM: the text is scaled by 10^18 exactly. "0.5" gives
            // 500000000000000000 wei.
            BigInteger value = Convert.toWei(mAmount, Convert.Unit.ETHER).toBigInteger();

            String hexValue;
            try {
                EthGetTransactionCount ethGetTransactionCount = mWeb3jEVM.ethGetTransactionCount(fromAddress, DefaultBlockParameterName.PENDING).sendAsync().get();
                BigInteger nonce = ethGetTransactionCount.getTransactionCount();
                EthGasPrice gasPrice = mWeb3jEVM.ethGasPrice().send();
                BigInteger gasPriceToUse = gasPrice.getGasPrice();
                BigInteger gasLimit = BigInteger.valueOf(21000); // 普通转账的 Gas 限制

                RawTransaction rawTransaction = RawTransaction.createEtherTransaction(nonce, gasPriceToUse, gasLimit, toAddress, value);
                byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, tokenName.equals(Constants.chainNameBsc) ? 56L : 1L, credentials);
                hexValue = Numeric.toHexString(signedMessage);

                // Must be stored before prepareCommitTxHash runs, since its success path calls
                // sendEVM on another thread, which reads this field.
                signedHexValue = hexValue;
                byte[] txdata = Numeric.hexStringToByteArray(hexValue);

                // Keccak-256 over the signed raw transaction bytes is the Ethereum transaction
                // hash, so the backend receives the same hash the chain will report once the bytes
                // are broadcast.
                byte[] hash = Hash.keccak256(txdata);
                String txHash = Numeric.toHexString(hash);

                // 通过接口请求
                prepareCommitTxHash(txHash, fromAddress);

            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
                showSendFailed();
            }
        }).start();
    }

    // Token 的签名方法(只签名，先提交交易哈希)
    public void signTokenTransaction() {
        // Token counterpart of signOnlyTransaction: builds and signs the same ERC-20 transfer as
        // sendEVMToken, with the same unit scaling, gas limit and chain id rule, stores it in
        // signedHexValue and commits its hash instead of broadcasting.
        new Thread(() ->
        {
            Credentials credentials = keyService.ethCredentials();
            String fromAddress = credentials.getAddress();

            String toAddress = mAddress;
            BigInteger amount = BigInteger.valueOf(0);
            amount = Convert.toWei(mAmount, getTokenType().equals("erc20_eth") ? Convert.Unit.MWEI : Convert.Unit.ETHER).toBigInteger();

            String hexValue;
            try {
                EthGetTransactionCount ethGetTransactionCount = mWeb3jEVM.ethGetTransactionCount(fromAddress, DefaultBlockParameterName.PENDING).sendAsync().get();
                BigInteger nonce = ethGetTransactionCount.getTransactionCount();
                EthGasPrice gasPrice = mWeb3jEVM.ethGasPrice().send();
                BigInteger gasPriceToUse = gasPrice.getGasPrice();
                BigInteger gasLimit = BigInteger.valueOf(200000); // Token 转账的 Gas 限制

                List<Type> inputParameters = Arrays.asList(
                        new Address(toAddress),
                        new Uint256(amount)
                );

                List<TypeReference<?>> outputParameters = Collections.singletonList(new TypeReference<Bool>() {});

                Function function = new Function("transfer", inputParameters, outputParameters);
                String functionData = FunctionEncoder.encode(function);

                RawTransaction rawTransaction = RawTransaction.createTransaction(
                        nonce,
                        gasPriceToUse,
                        gasLimit,
                        getTokenContract(),
                        functionData
                );

                byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, getTokenType().equals("erc20_bsc") ? 56L : 1L, credentials);
                hexValue = Numeric.toHexString(signedMessage);

                // Stored before the commit request is started, so sendEVMToken finds it when the
                // backend replies with success.
                signedHexValue = hexValue;
                // Same hashing as signOnlyTransaction: Keccak-256 of the signed raw bytes gives
                // the transaction hash. The bytes themselves are not sent from here; sendEVMToken
                // broadcasts them later.
                byte[] txdata = Numeric.hexStringToByteArray(hexValue);

                byte[] hash = Hash.keccak256(txdata);
                String txHash = Numeric.toHexString(hash);

                // 通过接口请求
                prepareCommitTxHash(txHash, fromAddress);

            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
                showSendFailed();
            }
        }).start();
    }

    /**
     * These accessors supply toWalletAddress, amount and toUuid to the commit payload in
     * prepareCommitTxHash.
     */
    private String getAddress() {
        return mAddress;
    }

    private String getAmount() {
        return mAmount;
    }

    private String getSendToUserID() {
        return sendToUserID;
    }

}
