/*
 * Runs the screen where a user funds a group red envelope, either in a chain's native coin or in a
 * token, and carries it through signing, a backend commit and a broadcast. onCreate reads the
 * intent and derives the chain ID, the envelope contract address and the RPC client, then loads
 * the balance that gates the primary button. handleClick validates the amount and count and leads
 * to ConfirmTransactionDialog, whose callback onTransactionConfirmed starts the chain work on
 * background threads. A token first goes through an approve transaction and then a sendEnvelope
 * call; the native coin goes straight to sendEnvelope. Each sendEnvelope is signed once to get a
 * hash that prepareCommitTxHash posts to the backend, and only when the backend answers status "0"
 * is it signed again with the saved nonce and gas price and broadcast.
 */
package com.leon.funwallet.redEnvelope;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.leon.funwallet.BaseActivity;
import com.leon.funwallet.ConfirmTransactionDialog;
import com.leon.funwallet.KeyService;
import com.leon.funwallet.R;
import com.leon.funwallet.WaitTrasactionActivity;
import com.leon.funwallet.entity.StandardFunctionInterface;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.EthereumNetworkBase;
import com.leon.funwallet.tokenSupport.HttpData;
import com.leon.funwallet.tokenSupport.KeyboardUtils;
import com.leon.funwallet.tokenSupport.PointLengthFilter;
import com.leon.funwallet.tokenSupport.Utils;
import com.leon.funwallet.util.LtrTextUtils;
import com.leon.funwallet.widget.FunctionButtonBar;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.util.ToastUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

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
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

import calculation.GasCostCalculation;

import wallet.core.jni.Hash;

/**
 * StandardFunctionInterface supplies handleClick, the method this activity passes to functionBar
 * through setupFunctions, and ConfirmTransactionListener supplies onTransactionConfirmed. State is
 * shared through fields written on one thread and read on another: balanceEth is written by the
 * balance request, totalMoney and redNum by handleClick, and committedNonce and committedGasPrice
 * by the first signing pass.
 */
public class SendRedEnvelopeActivity extends BaseActivity implements StandardFunctionInterface, ConfirmTransactionDialog.ConfirmTransactionListener {

    public FunctionButtonBar functionBar;
    KeyService keyService;
    /**
     * Used only by bigDecimalTransferBigInter; the signing steps scale amounts through
     * Convert.toWei instead.
     */
    private static final String weiInEth = "1000000000000000000"; // 10^18 wei in 1 Ether
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final BigDecimal NEGATIVE = BigDecimal.ZERO.subtract(BigDecimal.ONE);
    private TextView titleText, subtitleText, totalMoneyText, totalNumTextBig, totalNumberText, tokenIDText, randomText, chainIDText, availableAmount;
    private @Nullable GasCostCalculation calcGasCost;

    private ImageView TokenLogo;

    private EditText editTotalMoney,editRedNum;
    private static final Pattern removeWhiteSpace = Pattern.compile("\\s");

    private static final Random random = new Random();

    private Switch randomSwitch;

    /**
     * totalMoney and redNum hold the raw text captured in handleClick, and each signing step and
     * prepareCommitTxHash parse them again. balanceEth holds the formatted balance string that
     * checkAmountAndUpdateButton compares the entered amount against.
     */
    private String tokenName, symbol, iconUrl, tokenContract, tokenType, totalMoney, redNum, redEnvelopePwd, balanceEth, gasDisplayBalance, redEnvelopeId, chainName, redRemark,groupChatId,fromNickName,fromHeadUrl,groupChatName;
    /**
     * Built once in initData. The same number is the first argument of every sendEnvelope call
     * and, as redEnvelopeId, is sent in the backend commit, so both refer to one envelope.
     */
    private BigInteger envelopeId;
    /**
     * Written by the first signing pass (signOnlyTransaction or
     * signAndSendTokenTransaction(false)) and read by the broadcast pass. This way the broadcast
     * transaction carries the same nonce and gas price as the hash already sent to the backend.
     * Both are null until a first pass has fetched them.
     */
    private BigInteger committedNonce, committedGasPrice;
    private Button nextButton;
    /**
     * Set by initData. It is passed to TransactionEncoder.signMessage, which binds every signature
     * to this chain, and it is sent to the backend. It stays 0 when neither the chain name nor the
     * token type matches.
     */
    private long chainId;
    /**
     * mWeb3jEVM is never built on its own; onCreate points it at one of the clients made in the
     * constructor, and every RPC request in this class goes through it.
     */
    private Web3j mWeb3jLK = null, mWeb3jEth = null, mWeb3jBNB = null, mWeb3jEVM;

    /**
     * Reset by the token balance request to 6 for erc20_eth and 18 otherwise. This matches the
     * MWEI or ETHER unit that the approve and send steps use for the same token type.
     */
    int tokenDecimal = 18;
    private int openFromConversation;

    private List<BigInteger> redNumList = new ArrayList<>();

    /**
     * Holds either "approve" or "send". onTransactionConfirmed flips it right after starting the
     * background work; a failed approve sets it back to "approve".
     */
    private String tokenSendState = "approve";
    /**
     * Captured from randomSwitch in handleClick. prepareCommitTxHash sends it as isRandom "1" when
     * the switch is on and "0" when it is off.
     */
    private boolean isRandom = true;


    private BigDecimal sendAmount, sendGasPrice, sendNums;

    /**
     * The sendEnvelope target and the approve spender. initData picks it by chainId and leaves it
     * empty for any chain ID it does not list.
     */
    String redEnvelopeAddress="";

    /**
     * Non-null only while the overlay from showLoading is attached. hideLoading checks it, so it
     * can be called when no overlay is present.
     */
    private FrameLayout loadingContainer;

    /**
     * Builds the RPC clients when the object is created, before onCreate, each over
     * HttpData.client(). Nothing is sent until a request runs.
     */
    public SendRedEnvelopeActivity() {
        mWeb3jLK = Web3j.build(new HttpService("https://main-node.chain-node.example/", HttpData.client()));

        mWeb3jEth = Web3j.build(new HttpService("https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID", HttpData.client()));

        mWeb3jBNB = Web3j.build(new HttpService("https://bsc-dataseed.binance.org/", HttpData.client()));

    }

    /**
     * Turns a base-unit integer into a display string with at most six decimals. Dividing by a
     * power of ten always gives a terminating decimal, so divide without a scale cannot throw.
     * DecimalFormat rounds half-even: 1234567890000000000 with decimal 18 is 1.23456789 and prints
     * as "1.234568", and zero prints as "0". The dot separator matters because
     * checkAmountAndUpdateButton parses the result back with BigDecimal.
     */
    public static String convertBalance(BigInteger balance, int decimal) {
        BigDecimal divisor = BigDecimal.TEN.pow(decimal);
        BigDecimal balanceBigDecimal = new BigDecimal(balance);
        BigDecimal result = balanceBigDecimal.divide(divisor);

        // 使用固定的 Locale 设置为 en_US
        return new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US)).format(result);
    }
    

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.group_red_envelope_layout);
        // Supplies the credentials that every signing step reads.
        keyService = new KeyService(getApplicationContext());


        Intent intent = getIntent();

        // An empty tokenType means the native coin of the chain named by tokenName; "erc20_bsc" or
        // "erc20_eth" selects a token at tokenContract.
        tokenName = getIntent().getStringExtra("tokenName");
        symbol = getIntent().getStringExtra("symbol");
        iconUrl = getIntent().getStringExtra("iconUrl");
        tokenContract = getIntent().getStringExtra("tokenContract");
        tokenType = getIntent().getStringExtra("tokenType");
        openFromConversation = getIntent().getIntExtra("openFromConversation", 0);
        groupChatId = getIntent().getStringExtra("groupChatId");
        groupChatName = getIntent().getStringExtra("groupChatName");
        fromNickName = getIntent().getStringExtra("fromNickName");
        fromHeadUrl = getIntent().getStringExtra("fromHeadUrl");

        // Must run after tokenName and tokenType are read, because it derives chainId and
        // redEnvelopeAddress from them.
        initData();

        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
        setTitle(getString(R.string.group_red_envelope));
        // Must come before updateBalance, because the balance callback writes availableAmount,
        // which initView assigns.
        initView();



        // Uses the same selection rule as initData: the native coin is chosen by tokenName and a
        // token by tokenType. Any other value leaves mWeb3jEVM null.
        if (TextUtils.isEmpty( tokenType)){

            if (tokenName.equals(Constants.chainNameBsc)){
                mWeb3jEVM = mWeb3jBNB;
            } else if (tokenName.equals(Constants.chainNameEth)){
                mWeb3jEVM = mWeb3jEth;
            }

        }else  {

            if (tokenType.equals("erc20_bsc")){
                mWeb3jEVM = mWeb3jBNB;
            }else if (tokenType.equals("erc20_eth")){
                mWeb3jEVM = mWeb3jEth;
            }

        }

        updateBalance();


    }

    /**
     * Reads the balance of Constants.addressETH and posts it to availableAmount, then re-runs
     * checkAmountAndUpdateButton. For the native coin this is the account balance; for a token it
     * is balanceOf through eth_call. The request runs through AsyncTask.execute, started from a
     * plain thread, so the UI thread never waits. Any failure ends in onRequestFailed, and on a
     * first load balanceEth then stays null, which keeps the button disabled.
     */
    private void updateBalance() {
        new Thread(() -> {

            // The runnable is chosen by tokenType: the first reads the native balance, the second
            // calls the token contract.
            AsyncTask.execute(TextUtils.isEmpty(tokenType) ? new Runnable() {
                @Override
                public void run() {
                    try {

                        BigInteger currentBalance = mWeb3jEVM.ethGetBalance(Constants.addressETH, DefaultBlockParameterName.LATEST).send().getBalance();

                        // Native balances are always read with 18 decimals.
                        final String afterValue = convertBalance(currentBalance, 18);
                        balanceEth = afterValue;
                        // Only the native path also copies the balance into gasDisplayBalance.
                        gasDisplayBalance = balanceEth;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                availableAmount.setText(getString(R.string.wallet_available_amount_format, afterValue, symbol));
                                checkAmountAndUpdateButton();
                            }
                        });


                    } catch (IOException e) {
                        e.printStackTrace();
                        onRequestFailed();
                    }catch (Exception e){
                        e.printStackTrace();
                        onRequestFailed();
                    }
                }
            } : new Runnable() {
                @Override
                public void run() {
                    try {

                        String currentContractAddress = tokenContract;
                        // An ABI call to balanceOf(address) that returns a uint256; the encoded
                        // data is the 4-byte selector followed by the padded owner address.
                        Function function = new Function(
                                "balanceOf",
                                Arrays.asList(new Address(Constants.addressETH)),
                                Collections.singletonList(new TypeReference<Uint256>() {})
                        );
                        String encodedFunction = FunctionEncoder.encode(function);

                        EthCall ethCall = mWeb3jEVM.ethCall(
                                Transaction.createEthCallTransaction(Constants.addressETH, currentContractAddress, encodedFunction),
                                DefaultBlockParameterName.LATEST).send();
                        // An empty call result decodes to an empty list, in which case nothing is
                        // shown and balanceEth is not set.
                        List<Type> results = FunctionReturnDecoder.decode(ethCall.getValue(), function.getOutputParameters());

                        // 获取余额值
                        if (!results.isEmpty()) {
                            BigInteger balance = ((Uint256) results.get(0)).getValue();

                            if (tokenType.equals("erc20_eth")){
                                tokenDecimal = 6;
                            }else {
                                tokenDecimal = 18;
                            }
                            // Example: a raw balance of 2500000 with 6 decimals shows as "2.5".
                            String beforeValue=convertBalance(balance, tokenDecimal);
                            balanceEth=beforeValue;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    availableAmount.setText(getString(R.string.wallet_available_amount_format, beforeValue, symbol));
                                    checkAmountAndUpdateButton();
                                }
                            });
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                        onRequestFailed();
                    }catch (Exception e){
                        e.printStackTrace();
                        onRequestFailed();
                    }
                }
            });

        }).start();
    }

    /**
     * Adds a full-screen FrameLayout holding R.layout.loading_layout over the content view. Its
     * touch listener returns true, so no tap reaches the form while a request runs. The new
     * container replaces the loadingContainer reference, which is the one hideLoading later
     * removes.
     */
    private void showLoading() {
        ViewGroup rootView = findViewById(android.R.id.content);
        // 创建一个容器用于放置loading视图
        loadingContainer = new FrameLayout(this);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        loadingContainer.setLayoutParams(containerParams);

        // 填充加载中的布局
        LayoutInflater inflater = LayoutInflater.from(this);
        View loadingView = inflater.inflate(R.layout.loading_layout, null);
        loadingContainer.addView(loadingView);

        // 在容器上设置触摸事件监听器，拦截所有触摸事件
        loadingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 拦截所有触摸事件
                return true;
            }
        });
        // 将loading视图添加到根视图
        rootView.addView(loadingContainer);
    }

    /**
     * Touches views, so it must run on the UI thread; background code reaches it through
     * runOnUiThread or onRequestFailed.
     */
    private void hideLoading() {
        if (loadingContainer != null) {
            ViewGroup rootView = findViewById(android.R.id.content);
            rootView.removeView(loadingContainer);
            loadingContainer = null;
        }
    }

    /**
     * Shared failure path for background work. It moves to the UI thread, removes the overlay and
     * shows a long toast. It does not reset totalMoney, tokenSendState or the committed values.
     */
    private void onRequestFailed() {
        runOnUiThread(() -> {
            hideLoading();
            Toast.makeText(SendRedEnvelopeActivity.this, getString(R.string.data_request_failed), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Builds a 10-character string of distinct characters drawn from the 10 digits and 26
     * uppercase letters. Math.random() times 36.0 truncates to an index from 0 to 35. A repeated
     * character undoes the loop step with i--, so drawing continues until ten different characters
     * are collected; this always ends because there are 36 to choose from.
     */
    private String getPwdRandom() {
        char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        String result = "";
        for (int i = 0; i < 10; i++) {
            char c = chars[(int) (Math.random() * 36.0)];
            // 跳过重复字符，重新抽取
            if (result.contains(String.valueOf(c))) {
                i--;
            } else {
                result = result + c;
            }
        }
        return result;
    }

    /**
     * Derives the envelope's identity and chain. envelopeId is the TUILogin user ID with the
     * millisecond time appended as digits, read as one decimal integer: user ID 42 at time
     * 1234567890123 gives 421234567890123. The BigInteger constructor throws if the user ID is not
     * all digits. The password is a six-digit number from 100000 to 999999, drawn with
     * SecureRandom.
     */
    private void initData(){
        envelopeId = new BigInteger(TUILogin.getUserId()+System.currentTimeMillis()+"");
        redEnvelopeId =envelopeId.toString();
        redEnvelopePwd = 100000 + new SecureRandom().nextInt(900000) + "";
        // Only two chain names and two token types map to IDs here, 56 and 1; any other input
        // leaves chainId at 0.
        if (TextUtils.isEmpty( tokenType)){
            if (tokenName.equals(Constants.chainNameBsc)){
                chainId = 56L;
            } else if (tokenName.equals(Constants.chainNameEth)){
                chainId = 1L;
            }
        }else {
            switch (tokenType){
                case "erc20_bsc":
                    chainId = 56L;
                    break;
                case "erc20_eth":
                    chainId = 1L;
                    break;
            }
        }

        // Picks the contract address from Utils by chain ID. For an ID not in the list, the early
        // return leaves redEnvelopeAddress empty.
        if (chainId == 1){
            redEnvelopeAddress = Utils.redEnvelopeAddress_ETH;
        } else if (chainId == 56) {
            redEnvelopeAddress = Utils.redEnvelopeAddress_BSC;
        }else if (chainId == 818) {
            redEnvelopeAddress = Utils.redEnvelopeAddress_LK;
        }else if (chainId == 137) {
            redEnvelopeAddress = Utils.redEnvelopeAddress_POLYGON;
        }else if (chainId == 66) {
            redEnvelopeAddress = Utils.redEnvelopeAddress_OXT;
        }else if (chainId == 920) {
            redEnvelopeAddress = Utils.redEnvelopeAddress_DFC;
        }else {
            return;
        }

    }

    /**
     * Binds the views and fills the header from symbol, tokenType and iconUrl. The primary button
     * starts disabled at half alpha until checkAmountAndUpdateButton finds a valid amount. For a
     * token the button label shows that an approval comes first.
     */
    private void initView() {

        titleText = findViewById(R.id.title);
        subtitleText = findViewById(R.id.subtitle);
        TokenLogo = findViewById(R.id.network_logo);
        String symbolChange = symbol.toUpperCase();
        titleText.setText(symbolChange);

        String subTitle = "";

        if (TextUtils.isEmpty( tokenType)){

            subTitle = tokenName;

        }else  {

            if (tokenType.equals("erc20_bsc")){
                subTitle = Constants.chainNameBsc;
            }else if (tokenType.equals("erc20_eth")){
                subTitle = Constants.chainNameEth;
            }
        }
        subtitleText.setText(subTitle);

        // A remote icon takes priority. Otherwise only the BSC and ETH chain names get a bundled
        // logo, and any other name leaves the image unset.
        if (!TextUtils.isEmpty(iconUrl) ){
            Glide.with(this).load(iconUrl).into(TokenLogo);
        }else {

            if (tokenName.equals(Constants.chainNameBsc)){
                TokenLogo.setImageResource(Constants.logoBSC);
            } else if (tokenName.equals(Constants.chainNameEth)){
                TokenLogo.setImageResource(Constants.logoETH);
            }

        }

        availableAmount = findViewById(R.id.available_amount);

        totalMoneyText = findViewById(R.id.total_num_text);
        editTotalMoney = findViewById(R.id.total_num);
        totalNumTextBig = findViewById(R.id.total_num_text_big);
        totalNumberText = findViewById(R.id.red_num_text);
        editRedNum = findViewById(R.id.red_num);
        randomText = findViewById(R.id.random);
        randomSwitch = findViewById(R.id.random_switch);

        //初始化金额
        totalNumTextBig.setText("0.000 " + symbol);

        //添加按钮
        functionBar = findViewById(R.id.layoutButtons);
        functionBar.revealButtons();
        // A single action; handleClick matches its id, R.string.action_next.
        List<Integer> functionList = new ArrayList<>(Collections.singletonList(
                R.string.action_next));

        functionBar.setupFunctions(this, functionList);
        if(TextUtils.isEmpty( tokenType)){
            functionBar.setPrimaryButtonText(R.string.action_to_sendRedEnvelope);
        }else {
            functionBar.setPrimaryButtonText(R.string.action_approve_to_sendRedEnvelope);
        }
        functionBar.setPrimaryButtonTextColor(getColor(R.color.white));
        functionBar.setPrimaryButtonEnabled(false);
        functionBar.setPrimaryButtonAlpha(0.5f);

        // Turning off long-press on both inputs removes the selection menu and with it pasting
        // into them.
        editTotalMoney.setLongClickable(false);
        editRedNum.setLongClickable(false);
        InputFilter[] filters = {new PointLengthFilter(3)};
        editTotalMoney.setFilters(filters);

        editTotalMoney.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputString = editable.toString();
                // Removes one leading character when the text is a zero followed by digits or
                // starts with a dot. The replace re-enters this watcher, so "007" becomes "07" and
                // then "7", and ".5" becomes "5"; "0.5" does not match and is kept.
                if (inputString.matches("^0[0-9]+$") || inputString.startsWith(".")) {
                    // 删除首位的 0 或小数点
                    editable.replace(0, 1, "");
                }
                // Mirrors the amount into the large header, with "0.000" when the input is empty.
                if (editable.toString().length() == 0){
                    totalNumTextBig.setText("0.000 " + symbol);
                }else {
                    totalNumTextBig.setText(editable.toString() + " " + symbol);
                }
                // Any edit turns both inputs back from the red that handleClick sets when the
                // share per envelope is too small.
                editTotalMoney.setTextColor(getColor(R.color.tranfer_color));
                editRedNum.setTextColor(getColor(R.color.tranfer_color));
                
                // Check balance and update button
                checkAmountAndUpdateButton();
            }
        });


        editRedNum.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the font size changes with the count; the button state depends on the
                // amount alone.
                if (editable.toString().length() == 0){
                    editRedNum.setTextSize(16);
                }else {
                    editRedNum.setTextSize(22);
                }

                editTotalMoney.setTextColor(getColor(R.color.tranfer_color));
                editRedNum.setTextColor(getColor(R.color.tranfer_color));
            }
        });

        // Random split is the default. The listener is empty because handleClick reads isChecked
        // directly when the user proceeds.
        randomSwitch.setChecked(true);
        randomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            }
        });

    }



    /**
     * First step for the native coin. It fetches the nonce at LATEST and the current gas price,
     * saves both as the committed values, signs sendEnvelope with the zero address as the token,
     * and passes keccak256 of the signed bytes to prepareCommitTxHash without broadcasting.
     * Example value: 0.5 coin in 10 envelopes gives 500000000000000000 + 10 × 200000000000000 =
     * 502000000000000000 wei.
     */
    private void signOnlyTransaction(){
        new Thread(()-> {

            Credentials credentials = keyService.ethCredentials();
            String ethAddressFrom = credentials.getAddress();
            String ethToAddress = redEnvelopeAddress;
            Double account = Double.parseDouble(totalMoney);
            // Scales by 10^18 regardless of tokenType, because this path only runs when tokenType
            // is empty.
            BigInteger value= Convert.toWei(String.valueOf(account), Convert.Unit.ETHER).toBigInteger();
                        try {

                            BigInteger nonce;
                            nonce = mWeb3jEVM.ethGetTransactionCount(
                                            ethAddressFrom, DefaultBlockParameterName.LATEST)
                                    .sendAsync()
                                    .get()
                                    .getTransactionCount();
                            BigInteger gasPrice = mWeb3jEVM.ethGasPrice().send().getGasPrice();
                            committedNonce = nonce;
                            committedGasPrice = gasPrice;

                            // A fixed gas limit with no estimate. upToMainChainBlock uses the same
                            // number, which keeps the re-signed transaction identical.
                            BigInteger gasLimit = BigInteger.valueOf(3000000);

                            // Arguments in order: envelopeId, token address, amount in base units
                            // and envelope count. upToMainChainBlock builds this call with the
                            // same inputs.
                            Function function = new Function(
                                    "sendEnvelope",
                                    Arrays.asList(
                                            new Uint256(envelopeId),
                                            new Address(TextUtils.isEmpty( tokenType)? "0x0000000000000000000000000000000000000000":tokenContract),
                                            new Uint256(value),
                                            new Uint256(Long.parseLong(redNum))),
                                            Collections.singletonList(new org.web3j.abi.TypeReference<Bool>() {}));
                            String encodedFunction = FunctionEncoder.encode(function);

                            RawTransaction rawTransaction = RawTransaction.createTransaction(
                                    nonce,
                                    gasPrice,
                                    gasLimit,
                                    ethToAddress,
                                            value.add(new BigDecimal("200000000000000").multiply(new BigDecimal(redNum)).toBigInteger()),
                                    encodedFunction
                            );
                            byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
                            // keccak256 of the signed bytes is the transaction hash a node reports
                            // for those bytes, which lets the backend match the later broadcast to
                            // this commit.
                            byte[] hash = Hash.keccak256(signedMessage);

                           prepareCommitTxHash(Numeric.toHexString(hash),ethAddressFrom);

                        } catch (IOException | InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                            onRequestFailed();
                        }
                    }).start();
    }

    /**
     * Opens ConfirmTransactionDialog with the details of the next transaction. In the approve
     * state the recipient is the token contract and the amount is "0", matching the approve call,
     * which moves no coin; in the send state they are redEnvelopeAddress and totalMoney. The
     * native path always uses the send values. The fee shown is the fixed text "~ 0.003", not an
     * estimate.
     */
    private void caculateGasFee(){

        ConfirmTransactionDialog confirmTransactionDialog = new ConfirmTransactionDialog();

        String recipient = "";
        String amount = "";
        if (tokenSendState.equals("approve")){
            recipient = tokenContract;
            amount = "0";
        }else {
            recipient = redEnvelopeAddress;
            amount = totalMoney;
        }

        if(TextUtils.isEmpty(tokenType)){
            recipient = redEnvelopeAddress;
            amount = totalMoney;
        }
        Bundle bundle = new Bundle();
        bundle.putString("balance", balanceEth);
        bundle.putString("iconUrl", iconUrl);
        bundle.putString("tokenName", tokenName);
        bundle.putString("network_fee", "~ 0.003");
        bundle.putString("recipient", recipient);
        bundle.putString("amount", amount);
        confirmTransactionDialog.setArguments(bundle);
        confirmTransactionDialog.show(getSupportFragmentManager(), "ConfirmTransactionDialog");
    }

    /**
     * Signs sendEnvelope for a token. With broadcast false it only hashes the signed bytes and commits
     * that hash. With broadcast true, after the backend accepts, it signs again with the committed
     * nonce and gas price and broadcasts. The
     * transaction value is just 0.0002 coin per envelope, because the token amount travels inside
     * the call data.
     */
    private void signAndSendTokenTransaction( boolean broadcast) {
        new Thread(() -> {

            Credentials credentials = keyService.ethCredentials();
            String ethAddressFrom = credentials.getAddress();
            String ethToAddress = redEnvelopeAddress;
            Double account = Double.parseDouble(totalMoney);
            BigInteger nowValue = new BigInteger("0");
            // The token amount uses 10^6 for erc20_eth and 10^18 otherwise, so 12.5 becomes
            // 12500000 or 12500000000000000000. approveTokenTransaction follows the same rule, so
            // the approved allowance equals the amount sendEnvelope asks for.
            BigInteger value= Convert.toWei(String.valueOf(account), tokenType.equals("erc20_eth") ? Convert.Unit.MWEI:Convert.Unit.ETHER).toBigInteger();
            try {

                BigInteger nonce, gasPrice;
                // The broadcast signs with the same nonce and gas price as the committed hash.
                if (broadcast) {
                    nonce = committedNonce;
                    gasPrice = committedGasPrice;
                } else {
                    // The commit pass reads the nonce at PENDING, which also counts transactions
                    // the node still holds as pending, such as the approve sent just before.
                    nonce = committedNonce = mWeb3jEVM.ethGetTransactionCount(
                                    ethAddressFrom, DefaultBlockParameterName.PENDING)
                            .sendAsync()
                            .get()
                            .getTransactionCount();
                    gasPrice = committedGasPrice = mWeb3jEVM.ethGasPrice().send().getGasPrice();
                }

                BigInteger gasLimit = BigInteger.valueOf(3000000);

                Function function = new Function(
                        "sendEnvelope",
                        Arrays.asList(
                                new Uint256(envelopeId),
                                new Address(tokenContract),
                                new Uint256(value),
                                new Uint256(Long.parseLong(redNum))),
                        Collections.singletonList(new org.web3j.abi.TypeReference<Bool>() {}));
                String encodedFunction = FunctionEncoder.encode(function);

                // nowValue is zero, so the value carries only the per-envelope coin: 10 envelopes
                // give 2000000000000000 wei.
                RawTransaction rawTransaction = RawTransaction.createTransaction(
                        nonce,
                        gasPrice,
                        gasLimit,
                        ethToAddress,
                        nowValue.add(new BigDecimal("200000000000000").multiply(new BigDecimal(redNum)).toBigInteger()),
                        encodedFunction
                );
                byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);

                // The broadcast pass runs only after prepareCommitTxHash has seen status "0". On
                // success it opens WaitTrasactionActivity with a chain name derived from tokenType
                // and finishes with RESULT_OK; on an RPC error it shows a toast and removes the
                // overlay.
                if (broadcast){
                    String hexValue = Numeric.toHexString(signedMessage);

                    EthSendTransaction rawTransactionResponse = mWeb3jEVM.ethSendRawTransaction(hexValue).send();
                    String responseString = rawTransactionResponse.getTransactionHash();
                    runOnUiThread(rawTransactionResponse.hasError() ? new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SendRedEnvelopeActivity.this, getString(R.string.data_request_failed), Toast.LENGTH_LONG).show();
                            hideLoading();
                        }
                    } : new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            Intent intent = new Intent(SendRedEnvelopeActivity.this, WaitTrasactionActivity.class);
                            intent.putExtra("chainName",tokenType.equals("erc20_bsc")? Constants.chainNameBsc:(tokenType.equals("erc20_eth")? Constants.chainNameEth:""));
                            startActivity(intent);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });

                }else {

                    // The commit pass broadcasts nothing; it hands the hash to the backend, which
                    // decides whether the broadcast pass runs.
                    byte[] hash = Hash.keccak256(signedMessage);

                    prepareCommitTxHash(Numeric.toHexString(hash),ethAddressFrom);
                }


            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
                onRequestFailed();
            }
        }).start();
    }


    @Override
    public void onResume() {
        super.onResume();

    }



    /**
     * Covers the screen with the overlay and starts the step for the current state. The native
     * coin goes straight to the commit step, a token in the approve state sends the approval, and
     * a token in the send state runs the commit pass of signAndSendTokenTransaction.
     */
    @Override
    public void onTransactionConfirmed() {
        showLoading();
        if (TextUtils.isEmpty( tokenType)){
            signOnlyTransaction();
        }else {
            if (tokenSendState.equals("approve")){
                approveTokenTransaction();
                tokenSendState = "send";
            }else {
                signAndSendTokenTransaction( false);
                tokenSendState = "approve";
            }
        }
    }



    /**
     * Approves redEnvelopeAddress to spend the entered amount of tokenContract. The allowance is
     * scaled by the same rule as the amount that sendEnvelope passes: 10^6 for erc20_eth and 10^18
     * otherwise.
     */
    private void approveTokenTransaction(){
        // Sends the approval directly, with the nonce read at LATEST and no backend commit. On
        // success it waits one second, then shows a dialog that cannot be cancelled, whose button
        // calls caculateGasFee for the send step; it also relabels the primary button and removes
        // the overlay.
        new Thread(() -> {


                Credentials credentials = keyService.ethCredentials();
                String ethAddressFrom = credentials.getAddress();
                String ethToAddress = redEnvelopeAddress;
                BigInteger value= Convert.toWei(String.valueOf(Double.parseDouble(totalMoney)), tokenType.equals("erc20_eth") ? Convert.Unit.MWEI:Convert.Unit.ETHER).toBigInteger();

            try {

                BigInteger nonce;
                nonce = mWeb3jEVM.ethGetTransactionCount(
                                ethAddressFrom, DefaultBlockParameterName.LATEST)
                        .sendAsync()
                        .get()
                        .getTransactionCount();

                BigInteger gasPrice = mWeb3jEVM.ethGasPrice().send().getGasPrice();

                BigInteger gasLimit = BigInteger.valueOf(3000000);

                    // approve(spender, amount), encoded by createContractTransferData and sent
                    // with zero value to tokenContract, not to the envelope contract.
                    String functionData = createContractTransferData(
                            "approve",
                            Arrays.asList(new Address(ethToAddress), new Uint256(value)));

                    RawTransaction rawTransaction = RawTransaction.createTransaction(
                            nonce,
                            gasPrice,
                            gasLimit,
                            tokenContract,
                            functionData
                    );
                    byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);

                    String hexValue = Numeric.toHexString(signedMessage);
                    EthSendTransaction rawTransactionResponse = mWeb3jEVM.ethSendRawTransaction(hexValue).send();
                    // On an RPC error the state goes back to "approve", so the next confirm
                    // retries the approval.
                    runOnUiThread(rawTransactionResponse.hasError() ? new Runnable() {
                        @Override
                        public void run() {
                            tokenSendState = "approve";
                            Toast.makeText(SendRedEnvelopeActivity.this, getString(R.string.data_request_failed), Toast.LENGTH_LONG).show();
                            hideLoading();
                        }
                    } : new Runnable() {
                        @Override
                        public void run() {

                            // By the time this runs tokenSendState is already "send", so the
                            // dialog's button makes caculateGasFee show the envelope contract and
                            // the amount.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {


                                AlertDialog dialog = new AlertDialog.Builder(SendRedEnvelopeActivity.this)
                                        .setTitle(LtrTextUtils.forceLtrText(getString(R.string.general_tip)))
                                        .setMessage(LtrTextUtils.forceLtrText(getString(R.string.operation_success)))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.send_red_envelope), (dialogInterface, in) -> {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    //显示金额
                                                    caculateGasFee();
                                                }
                                            });

                                            dialogInterface.dismiss();
                                        })
                                        .create();
                                dialog.show();

                                // 应用深色模式设置
                                applyDarkModeToDialog(dialog);

                                // The button now reads as the send action, but handleClick in the
                                // send state opens no dialog; the send confirmation is reached
                                // through the dialog above.
                                functionBar.setPrimaryButtonText(R.string.action_to_sendRedEnvelope);

                                hideLoading();
                            },1000);

                        }
                    });

            } catch (IOException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
                // The reset is posted to the UI thread, the same thread as the other writes to
                // tokenSendState.
                runOnUiThread(() -> tokenSendState = "approve");
                onRequestFailed();
            }
        }).start();

    }

    /**
     * Encodes a call from a name and its inputs: the 4-byte selector taken from the keccak hash of
     * the signature, followed by the ABI-encoded arguments. The bool output type does not change
     * the encoded bytes.
     */
    public static String createContractTransferData(
            String functionName, List<Type> inputParams) {

        List<TypeReference<?>> outputParams = Collections.singletonList(
                new TypeReference<Bool>() {
                });

        Function function = new Function(functionName, inputParams, outputParams);

        return FunctionEncoder.encode(function);
    }

    /**
     * Floors to six decimals before scaling by 10^18, so 1.23456789 gives 1234567000000000000.
     * Digits past the sixth are dropped, never rounded up.
     */
    public BigInteger bigDecimalTransferBigInter(BigDecimal bigDecimal){
        BigDecimal truncated = bigDecimal.setScale(6, RoundingMode.FLOOR);
        BigDecimal decimalWei = new BigDecimal(truncated.toString());
        return decimalWei.multiply(new BigDecimal(weiInEth)).toBigInteger();
    }
    /**
     * Draws one random share for count recipients out of totalMoney. The cap is twice the average,
     * floored to six decimals, and the draw is uniform in [0, cap); any draw at or below min
     * becomes min. Example with count 4, totalMoney 1 and min 0.001: the cap is 0.5, so a draw of
     * 0.0004 becomes 0.001 and a draw of 0.3217569 becomes 0.321756. A total at or below zero
     * returns 0, a share above the total is reduced to the total, and a count of 0 makes divide
     * throw.
     */
    public BigDecimal getRedPackageMoney(int count, BigDecimal totalMoney,double min) {
        Random random = new Random();
        BigDecimal num = new BigDecimal(count);
        BigDecimal two = new BigDecimal(2);
        RoundingMode roundingMode = RoundingMode.FLOOR;
        BigDecimal zero = BigDecimal.valueOf(0.0);
        BigDecimal money =totalMoney.divide(num,6, roundingMode).multiply(two);

        // 在 0 到平均值两倍之间随机取值，不低于最小值
        double randomAmount = random.nextDouble() * money.doubleValue();
        if (randomAmount<=min){
            randomAmount = min;
        }
        BigDecimal decimal = BigDecimal.valueOf(randomAmount);
        BigDecimal share = decimal.setScale(6, RoundingMode.FLOOR);
        if(totalMoney.compareTo(zero) < 1) {
            return zero;
        }
        if(totalMoney.compareTo(share)==-1){
            share = totalMoney;
        }
        return share;
    }

    /**
     * Enables the primary button only when the balance is loaded and the entered amount parses and
     * is no greater than it; an equal amount passes. Example: with a balance of "1.5", input "1.5"
     * enables the button and "1.501" disables it. The count and fees are not considered. It is
     * called from the amount watcher and from the balance callback, both on the UI thread.
     */
    private void checkAmountAndUpdateButton() {
        if (functionBar == null || balanceEth == null || balanceEth.isEmpty()) {
            if (functionBar != null) {
                functionBar.setPrimaryButtonEnabled(false);
                functionBar.setPrimaryButtonAlpha(0.5f);
            }
            return;
        }

        try {
            String amountStr = editTotalMoney.getText().toString().trim();

            // Check if amount is empty or incomplete (just a decimal point)
            if (amountStr.isEmpty() || amountStr.equals(".")) {
                functionBar.setPrimaryButtonEnabled(false);
                functionBar.setPrimaryButtonAlpha(0.5f);
                return;
            }

            // A leftover such as "5." still parses, as 5.
            BigDecimal inputAmount = new BigDecimal(amountStr);
            BigDecimal availableBalance = new BigDecimal(balanceEth);

            // 判断输入的金额是否超出钱包当前资产数量
            if (inputAmount.compareTo(availableBalance) > 0) {
                functionBar.setPrimaryButtonEnabled(false);
                functionBar.setPrimaryButtonAlpha(0.5f);
            } else {
                functionBar.setPrimaryButtonEnabled(true);
                functionBar.setPrimaryButtonAlpha(1.0f);
            }
        } catch (NumberFormatException e) {
            // If input is not a valid number, disable button
            if (functionBar != null) {
                functionBar.setPrimaryButtonEnabled(false);
                functionBar.setPrimaryButtonAlpha(0.5f);
            }
        }
    }

    /**
     * Captures amount, count and the random flag, then checks in order: the amount is non-empty
     * and non-zero, the count is from 1 to 200, and the average per envelope is at least 0.001.
     * Example: 0.1 in 200 envelopes averages 0.0005 and is rejected, with both inputs turned red;
     * 0.3 in 200 averages 0.0015 and passes.
     */
    @Override
    public void handleClick(String action, int id) {
        // action_next is the id of the only button initView sets up.
        if (id == R.string.action_next || action.equals(getString(R.string.action_send))) {

            KeyboardUtils.hideKeyboard(getCurrentFocus());

            totalMoney = editTotalMoney.getText().toString();
            redNum = editRedNum.getText().toString();
            isRandom = randomSwitch.isChecked();
            if (totalMoney.length() == 0 || Float.valueOf(totalMoney) == 0) {
                ToastUtil.toastShortMessage(getResources().getString(R.string.envelop_limit));
                return;
            }
            if (redNum.length() == 0 || Integer.valueOf(redNum) == 0) {
                ToastUtil.toastShortMessage(getResources().getString(R.string.envelope_number));
                return;
            }
            if (Integer.valueOf(redNum) > 200) {
                ToastUtil.toastShortMessage(getResources().getString(R.string.envelope_exceed));
                return;
            }
            if (Double.valueOf(totalMoney) / Integer.valueOf(redNum) < 0.001) {
                ToastUtil.toastShortMessage(getResources().getString(R.string.red_envelope_sigle_limit_tips));
                editTotalMoney.setTextColor(Color.parseColor("#FF0000"));
                editRedNum.setTextColor(Color.parseColor("#FF0000"));
                return;
            }


            // The native coin goes straight to the confirm dialog. A token in the approve state
            // first gets an explanation dialog, and a token in the send state gets no dialog here.
            if (TextUtils.isEmpty( tokenType)){

                //显示金额
                caculateGasFee();

            }else {
                if (tokenSendState.equals("approve")){

                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(LtrTextUtils.forceLtrText(getString(R.string.general_tip)))
                            .setMessage(LtrTextUtils.forceLtrText(getString(R.string.sub_coin_approve_tip)))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.button_ok), (dialogInterface, in) -> {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The confirm dialog opens one second after OK;
                                        // hideLoading does nothing when no overlay is attached.
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {


                                            caculateGasFee();
                                            hideLoading();

                                        },1000);

                                    }
                                });
                                dialogInterface.dismiss();
                            })
                            .setNegativeButton(getString(R.string.button_cancle), (dialogInterface, i) -> {
                                if (dialogInterface != null) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create();

                    dialog.show();
                    // 应用深色模式设置
                    applyDarkModeToDialog(dialog);
                }
            }

        }
    }

    /**
     * 应用深色模式到对话框
     */
    private void applyDarkModeToDialog(AlertDialog dialog) {
        // Both callers call this after show(), which is when the title, message and button views
        // exist for the lookups below. The LTR handling runs first, whatever the theme.
        if (dialog == null) {
            return;
        }

        // Force LTR for Arabic locale
        applyForceLtrForArabic(dialog);

        // 检查当前是否为深色模式
        boolean isDarkMode = (getResources().getConfiguration().uiMode & 
                              android.content.res.Configuration.UI_MODE_NIGHT_MASK) == 
                              android.content.res.Configuration.UI_MODE_NIGHT_YES;

        if (isDarkMode) {
            // 设置背景颜色为discover_bg_color
            Window window = dialog.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setBackgroundColor(getResources().getColor(R.color.discover_bg_color));
                }

                // 设置文字颜色为black_white
                int titleId = getResources().getIdentifier("alertTitle", "id", "android");
                int messageId = getResources().getIdentifier("message", "id", "android");

                // The platform's own title and message views are found by name; getIdentifier
                // returns 0 when a name is missing, hence the guards.
                if (titleId != 0) {
                    TextView titleTextView = (TextView) dialog.findViewById(titleId);
                    if (titleTextView != null) {
                        titleTextView.setTextColor(getResources().getColor(R.color.black_white));
                    }
                }

                if (messageId != 0) {
                    TextView messageTextView = (TextView) dialog.findViewById(messageId);
                    if (messageTextView != null) {
                        messageTextView.setTextColor(getResources().getColor(R.color.black_white));
                    }
                }

                // 设置按钮文字颜色
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black_white));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black_white));
            }
        }
    }

    /**
     * Force LTR layout for Arabic locale
     */
    private void applyForceLtrForArabic(AlertDialog dialog) {
        // Does nothing unless LtrTextUtils reports an Arabic locale. Otherwise it sets
        // left-to-right layout and text direction on the window and on the title and message
        // views, and wraps their current text again with LtrTextUtils.forceLtrText.
        if (dialog == null || !LtrTextUtils.isArabicLocale(this)) return;

        // Set window content layout as LTR
        Window window = dialog.getWindow();
        if (window != null && window.getDecorView() != null) {
            window.getDecorView().setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
            window.getDecorView().setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        }

        // Get title and message views
        int titleId = getResources().getIdentifier("alertTitle", "id", "android");
        int messageId = getResources().getIdentifier("message", "id", "android");

        if (titleId != 0) {
            TextView titleTextView = (TextView) dialog.findViewById(titleId);
            if (titleTextView != null) {
                titleTextView.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
                titleTextView.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
                titleTextView.setTextAlignment(android.view.View.TEXT_ALIGNMENT_VIEW_START);
                // Wrap text to force LTR display
                titleTextView.setText(LtrTextUtils.forceLtrText(titleTextView.getText()));
            }
        }

        if (messageId != 0) {
            TextView messageTextView = (TextView) dialog.findViewById(messageId);
            if (messageTextView != null) {
                messageTextView.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
                messageTextView.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
                messageTextView.setTextAlignment(android.view.View.TEXT_ALIGNMENT_VIEW_START);
                // Wrap text to force LTR display
                messageTextView.setText(LtrTextUtils.forceLtrText(messageTextView.getText()));
            }
        }
    }

    /**
     * Posts the commit through HttpData.post on a new thread. Only when the JSON status is "0"
     * does it start the broadcast step for the path: upToMainChainBlock for the native coin or
     * signAndSendTokenTransaction(true) for a token. Any other status shows the response's data
     * field; a null response or any exception shows the network error text. Both failure paths
     * remove the overlay and leave committedNonce and committedGasPrice unchanged. The outer try
     * covers only creating and starting the thread.
     */
    public void prepareCommitTxHash(String txHash,String fromWalletAddress) {

        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // allAmount is floored to six decimals and sent as Double text, so "1.2345678"
                    // becomes "1.234567". Small values print in Double's exponent form, for
                    // example 0.0001 as "1.0E-4".
                    Double allAmountD = (new BigDecimal(totalMoney)).setScale(6, RoundingMode.FLOOR).doubleValue();
                    String allAmount = "" + allAmountD;
                    // handleClick has already checked the count as 1 to 200.
                    int totalNumInt = Integer.valueOf(redNum);
                    String type = "1";
                    if (isRandom) {
                        type = "1";
                    } else {
                        type = "0";
                    }

                    // LinkedHashMap keeps the fields in the order they are put.
                    LinkedHashMap<String, String> map = new LinkedHashMap<>();

                    map.put("methodName", "commitRedenvelope");

                    map.put("appKey", Constants.appKey);
                    // Both wallet fields use Constants.addressETH, the same address whose balance
                    // updateBalance reads.
                    map.put("ownerWalletAddress", Constants.addressETH);
                    map.put("chainId", chainId + "");
                    map.put("chainName", EthereumNetworkBase.getShortChainName(chainId));
                    map.put("contractAddress", redEnvelopeAddress);
                    map.put("groupId", groupChatId);
                    map.put("redenvelopeId", redEnvelopeId);
                    map.put("fromUuid", TUILogin.getUserId());
                    map.put("fromWalletAddress", Constants.addressETH);
                    map.put("fromNickName", fromNickName);
                    map.put("fromHeadUrl", fromHeadUrl);
                    map.put("tokenAddress", TextUtils.isEmpty(tokenType) ? "0x0000000000000000000000000000000000000000":tokenContract);
                    map.put("tokenName", symbol);
                    map.put("allAmount", allAmount);
                    map.put("num", totalNumInt + "");
                    map.put("isRandom", type);
                    map.put("pwd", redEnvelopePwd);
                    // The keccak256 hash of the signed bytes from the commit pass.
                    map.put("txHash", txHash);
                    try {
                        String json = HttpData.post(map );

                        String msg = "";

                        if (null != json) {
                            JSONObject jsonObject = new JSONObject(json);
                            // A missing status or data key throws a JSONException, which the catch
                            // below turns into the network error toast.
                            String status = jsonObject.getString("status");

                            if (status.equals("0")) {

                                if (TextUtils.isEmpty(tokenType)){
                                    //主链转账
                                    upToMainChainBlock();

                                }else {
                                    //Token交易签名并发送
                                    signAndSendTokenTransaction(true);
                                }
                                // The return skips the hideLoading below, so the overlay stays
                                // until the broadcast step ends.
                                return;
                            } else {
                                msg = jsonObject.getString("data");
                            }
                        } else {
                            msg = getString(R.string.network_error_tips);
                        }

                        runOnUiThread(() -> hideLoading());
                        ToastUtil.toastShortMessage(msg);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        runOnUiThread(() -> hideLoading());
                        ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
                    }
                }
            }).start();
        } catch (Exception ex) {
            ToastUtil.toastShortMessage(getString(R.string.network_error_tips));
        }
    }


    /**
     * Native-coin path, final step. It signs again with the nonce and gas price behind the
     * committed hash, broadcasts, and on success opens the waiting screen and finishes with RESULT_OK. On an RPC
     * error it hides the overlay and shows a toast.
     */
    private void upToMainChainBlock(){
        new Thread(() -> {

            Credentials credentials = keyService.ethCredentials();
            String ethAddressFrom = credentials.getAddress();
            String ethToAddress = redEnvelopeAddress;
            // Uses the same amount rule as signOnlyTransaction, so the call data and value equal
            // those behind the committed hash.
            BigInteger value= Convert.toWei(String.valueOf(Double.parseDouble(totalMoney)), Convert.Unit.ETHER).toBigInteger();
            try {

                // Sign with the same nonce and gas price as the committed hash.
                BigInteger nonce = committedNonce;
                BigInteger gasPrice = committedGasPrice;

                // Must equal signOnlyTransaction's gas limit for the re-signed transaction to
                // carry the committed hash.
                BigInteger gasLimit = BigInteger.valueOf(3000000);

                Function function = new Function(
                        "sendEnvelope",
                        Arrays.asList(
                                new Uint256(envelopeId),
                                new Address(TextUtils.isEmpty( tokenType)? "0x0000000000000000000000000000000000000000":tokenContract),
                                new Uint256(value),
                                new Uint256(Long.parseLong(redNum))),
                        Collections.singletonList(new org.web3j.abi.TypeReference<Bool>() {}));
                String encodedFunction = FunctionEncoder.encode(function);

                RawTransaction rawTransaction = RawTransaction.createTransaction(
                        nonce,
                        gasPrice,
                        gasLimit,
                        ethToAddress,
                        value.add(new BigDecimal("200000000000000").multiply(new BigDecimal(redNum)).toBigInteger()),
                        encodedFunction
                );
                byte[] signedMessage = TransactionEncoder.signMessage(rawTransaction, chainId, credentials);
                String hexValue = Numeric.toHexString(signedMessage);

                EthSendTransaction rawTransactionResponse = mWeb3jEVM.ethSendRawTransaction(hexValue).send();
                String responseString = rawTransactionResponse.getTransactionHash();
                runOnUiThread(rawTransactionResponse.hasError() ? new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        Toast.makeText(SendRedEnvelopeActivity.this, getString(R.string.data_request_failed), Toast.LENGTH_LONG).show();

                    }
                } : new Runnable() {
                    @Override
                    public void run() {

                        hideLoading();
                        Intent intent = new Intent(SendRedEnvelopeActivity.this, WaitTrasactionActivity.class);
                        // The waiting screen's chain name comes from tokenName here, because
                        // tokenType is empty on this path.
                        intent.putExtra("chainName",tokenName.equals(Constants.chainNameBsc)? Constants.chainNameBsc:(tokenName.equals(Constants.chainNameEth)? Constants.chainNameEth:""));
                        startActivity(intent);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                onRequestFailed();
            }
        }).start();
    }
}
