/*
 * Keeps the wallet's in-memory coins and tokens for five chains and refreshes their balances from
 * public network services. A single lazily created instance holds a map of the five native coins.
 * It also holds one list per chain; each list starts with that same native coin object and grows
 * with tokens found online, USDT placeholders and custom tokens loaded through CustomTokensHelper.
 * init derives the wallet addresses from the stored mnemonic into Constants. refreshBalances then
 * starts background threads that read those addresses, query each chain and write formatted
 * balance strings back into the shared objects.
 */
package com.leon.funwallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.example.common.ChatWalletHelper;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.HttpData;
import com.leon.funwallet.tokenSupport.TokenInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.http.HttpService;

import wallet.core.jni.CoinType;
import wallet.core.jni.Curve;
import wallet.core.jni.HDWallet;
import wallet.core.jni.PrivateKey;
import wallet.core.jni.PublicKey;

/**
 * Singleton reached through getInstance, since the constructor is private. Balances are stored as
 * already formatted decimal strings, not as numbers.
 */
public class CryptoAssetManager {
    // ========== 代币数据模型 ==========
    public static class CryptoAsset {
        // 属性
        private String name;           // 代币名称 (e.g., "Ethereum")
        private String symbol;         // 符号 (e.g., "ETH")
        private String icon;           // 图标URL
        /**
         * Holds a display string such as "1.5", produced by convertBalance or getBanlanceFormat;
         * the native entries start at "0".
         */
        private String balance;        // 当前余额
        /**
         * The constructor sets true here for the native coin of every chain, and every token entry
         * built in this class passes false, so in practice it separates native coins from tokens.
         */
        private boolean isEthereum;    // ETH主链 / TRC20 次链
        /**
         * Empty for native coins. Lookups match on this field: case-insensitively in addToken and
         * addTokenToMemory, exactly in updateSubTokenBalance and the TRON, Solana and TON
         * refreshers.
         */
        private String tokenContract;  // 合约地址
        private String tokenType;    // token类型TRC20
        /**
         * Native entries carry 0 here; the refreshers scale native balances with their own fixed
         * or fetched decimals and never read this field.
         */
        private int tokenDecimals;    // 代币精度
        private boolean isEnable;    // 代币位置可用
        /**
         * Stores every value as given, with no checks. Callers that later match on tokenContract
         * need it non-null, because the matching loops call methods on it.
         */
        public CryptoAsset(String name, String symbol, String icon, String balance,
                           boolean isEthereum, String tokenContract, String tokenType, int tokenDecimals, boolean isEnable) {
            this.name = name;
            this.symbol = symbol;
            this.icon = icon;
            this.balance = balance;
            this.isEthereum = isEthereum;
            this.tokenContract = tokenContract;
            this.tokenType = tokenType;
            this.tokenDecimals = tokenDecimals;
            this.isEnable = isEnable;
        }
        public String getBalance() {
            return balance;
        }

        public String getIcon() {
            return icon;
        }

        public boolean getIsEnable() {
            return isEnable;
        }

        public boolean getIsEthereum() {
            return isEthereum;
        }

        public String getName() {
            return name;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getTokenContract() {
            return tokenContract;
        }

        public int getTokenDecimals() {
            return tokenDecimals;
        }

        public String getTokenType() {
            return tokenType;
        }

        public void setEnable(boolean enable) {
            isEnable = enable;
        }
        /**
         * Plain setter without locking; the refresh threads call it from the background.
         */
        public void setBalance(String balance) {
            this.balance = balance;
        }
    }

    // 应用上下文（用于文件存储等）
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile CryptoAssetManager instance;
    /**
     * Holds only the five native coins, under the names the constructor uses. updateBalance,
     * getAsset and getAllAssets read this map.
     */
    private Map<String, CryptoAsset> assets = new HashMap<>();

    /**
     * Maps each chain name to one of the five lists below. The values are the live list objects,
     * so an add to a list is visible through this map without putting it again.
     */
    private Map<String, List<CryptoAsset>> singleChainAssets = new HashMap<>();
    /**
     * Each list's first element is the same CryptoAsset object stored in assets, so a native
     * balance set through updateBalance also shows up in the chain list.
     */
    List<CryptoAsset> tronAssets = new ArrayList<>();
    List<CryptoAsset> solanaAssets = new ArrayList<>();
    List<CryptoAsset> tonAssets = new ArrayList<>();
    List<CryptoAsset> EthAssets = new ArrayList<>();
    List<CryptoAsset> BscAssets = new ArrayList<>();

    /**
     * The TRON account lookup expects the address appended directly after the trailing '='.
     */
    private String trxExplorerEndpointTRON = "https://api.tronscan.org/api/account?address=";
    private String balanceTRON = "";
    /**
     * Overwritten by updateTRONBalance with the upper-cased abbreviation of the native entry;
     * logoTRON below receives its logo the same way.
     */
    private String symbloTRON = "";
    private String logoTRON = "";
    private List<TokenMainActivity.TokenItem> tokenItemsTRON = new ArrayList<>();

    /**
     * Used as a JSON-RPC POST target, not as a GET URL with parameters.
     */
    private String trxExplorerEndpointSOLANA = "https://api.mainnet-beta.solana.com";
    private String balanceSOLANA = "";
    private List<TokenMainActivity.TokenItem> tokenItemsSOLANA = new ArrayList<>();

    /**
     * The TON address is appended after the '=' to read the wallet information.
     */
    private String trxExplorerEndpointTON = "https://toncenter.com/api/v3/walletInformation?address=";
    /**
     * updateTONSubBalance appends the owner address and "&limit=100" to list jetton wallets.
     */
    private String trxExplorerEndpointSubCoinTON = "https://toncenter.com/api/v3/jetton/wallets?owner_address=";
    private String balanceTON = "";
    private List<TokenMainActivity.TokenItem> tokenItemsTON = new ArrayList<>();
    /**
     * Both clients send JSON-RPC through the shared OkHttp client from HttpData.client(). They are
     * built once per instance, so resetInstance followed by getInstance builds a new pair.
     */
    private final Web3j mWeb3jEth = Web3j.build(new HttpService("https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID", HttpData.client()));
    private final Web3j mWeb3jBsc = Web3j.build(new HttpService("https://bsc-dataseed.binance.org", HttpData.client()));

    // true: 启用锁定 (始终保留)，false: 禁用锁定 (可删除)
    private static final List<Long> lockedChains = Arrays.asList(1L,56L);
    /**
     * Static and mutable, so it outlives resetInstance and is shared by every instance. Its
     * entries carry chain ids 1L and 56L. Their values 6 and 18 match the decimals that
     * updateETHBalance and updateBSCBalance use when converting those token balances.
     */
    private static List<TokenInfo> lockedTokens = new ArrayList<>(Arrays.asList(
            new TokenInfo("0xdac17f958d2ee523a2206206994597c13d831ec7", "USDT", "USDT", 6,true,1L),
            new TokenInfo("0x55d398326f99059fF775485246999027B3197955",  "USDT", "USDT", 18,true,56L)
    ));

    // === 添加方法：追加锁定 Token ===
    public static void addLockedTokens(TokenInfo token) {
        // Appends with no duplicate check and no locking, so adding the same TokenInfo twice
        // leaves two entries.
        lockedTokens.add(token);
    }

    // ========== CryptoAssetManager 构造与方法 ==========
    private CryptoAssetManager() {
        // 初始化默认资产，余额为 "0"，icon 先为空
        CryptoAsset TRON = new CryptoAsset("TRON", "TRX", null, "0", true, "", "", 0, true);
        CryptoAsset Solana = new CryptoAsset("Solana", "SOL", null, "0", true, "", "", 0, true);
        CryptoAsset TON = new CryptoAsset("TON", "TON", null, "0", true, "", "", 0, true);
        CryptoAsset Ethereum = new CryptoAsset("Ethereum", "ETH", null, "0", true, "", "", 0, true);
        CryptoAsset Binance = new CryptoAsset("Binance", "BNB", null, "0", true, "", "", 0, true);
        // Each native object goes both into assets and into its chain list, so both views share
        // one instance and one balance.
        assets.put("TRON", TRON);
        assets.put("Solana", Solana);
        assets.put("TON", TON);
        assets.put("Ethereum",Ethereum);
        assets.put("Binance",Binance);
        tronAssets.add(TRON);
        solanaAssets.add(Solana);
        tonAssets.add(TON);
        EthAssets.add(Ethereum);
        BscAssets.add(Binance);
        // These keys are what getAssetsByChain looks up. updateSubTokenBalance instead matches the
        // literal strings "TRON", "TON" and "Solana".
        singleChainAssets.put("TRON",tronAssets);
        singleChainAssets.put("Solana",solanaAssets);
        singleChainAssets.put("TON",tonAssets);
        singleChainAssets.put("Ethereum",EthAssets);
        singleChainAssets.put("Binance",BscAssets);
    }

    // 只添加到内存（不保存到本地）
    private void addTokenToMemory(String chain, CryptoAsset token) {
        // getAssetsByChain returns the live list, so this scan checks the same list that is
        // appended to below. Contracts are compared case-insensitively. An empty contract matches
        // the native entry, so a token with an empty contract is never added.
        List<CryptoAsset> assets = getAssetsByChain(chain);
        for (CryptoAsset t : assets) {
            if (token.getTokenContract().equalsIgnoreCase(t.getTokenContract())) {
                // 已存在，忽略
                return;
            }
        }
        // A chain name that matches none of the five Constants names falls through every branch,
        // and the token is dropped without any message.
        if(chain.equals(Constants.chainNameTRON)) {
            synchronized (this.tronAssets) {
                this.tronAssets.add(token);
            }
        }else if(chain.equals(Constants.chainNameTON)) {
            synchronized (this.tonAssets) {
                this.tonAssets.add(token);
            }
        }else if(chain.equals(Constants.chainNameSOLANA)) {
            synchronized (this.solanaAssets) {
                this.solanaAssets.add(token);
            }
        }else if(chain.equals(Constants.chainNameEth)) {
            synchronized (this.EthAssets) {
                this.EthAssets.add(token);
            }
        }else if(chain.equals(Constants.chainNameBsc)) {
            synchronized (this.BscAssets) {
                this.BscAssets.add(token);
            }
        }
    }
    /**
     * Appends each address as a repeated "&address=" parameter, then limit and offset. With base
     * "...masters?", addresses [A, B], limit 100 and offset 0, the result is
     * "...masters?&address=A&address=B&limit=100&offset=0". Addresses are not URL-encoded, and an
     * empty list yields only the limit and offset parameters.
     */
    public static String buildSubCoinTONDetailURL(String TONUrl, List<String> addresses, int limit, int offset) {
        StringBuilder url = new StringBuilder(TONUrl);

        for (String addr : addresses) {
            url.append("&address=").append(addr);
        }

        url.append("&limit=").append(limit);
        url.append("&offset=").append(offset);

        return url.toString();
    }
    /**
     * Scales a raw integer amount down by 10^decimals and formats it with at most six fraction
     * digits, dropping trailing zeros. Dividing by a power of ten always terminates, so the
     * unscaled divide cannot throw. The format then rounds half-even: 1234567890123456789 with 18
     * decimals is 1.234567890123456789 and prints "1.234568", while 1500000 with 6 decimals prints
     * "1.5". Locale.US keeps '.' as the separator whatever the device locale is.
     */
    public static String convertBalance(BigInteger balance, int decimals) {
        BigDecimal divisor = BigDecimal.TEN.pow(decimals);
        BigDecimal readable = new BigDecimal(balance).divide(divisor);
        return new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US)).format(readable);
    }
    private static final String SOLANA_USDT_MINT = "Es9vMFrzaCERmJfrF4H2FYD4KCoNkY11McCe8BenwNYB";
    /**
     * Adds a zero-balance USDT entry to the Solana list when no entry has symbol USDT or the mint
     * in SOLANA_USDT_MINT, so USDT is shown even before, or without, an online balance.
     */
    private void ensureUSDTDisplayedForSolana() {
        boolean hasUSDT = false;
        // 遍历检查是否已有 Solana 上的 USDT
        for (CryptoAsset asset : solanaAssets) {
            if ("USDT".equals(asset.getSymbol()) || SOLANA_USDT_MINT.equals(asset.getTokenContract())) {
                hasUSDT = true;
                break;
            }
        }
        // 如果没有，添加一个显示用的条目（余额为0，但启用以便显示）
        if (!hasUSDT) {
            // 注意：这里的 tokenContract 设为 Solana 的 USDT Mint 地址，方便后续查余额
            CryptoAsset usdt = new CryptoAsset(
                    "Tether USD",
                    "USDT",
                    Constants.USDT_ICON_URL,
                    "0",
                    false,
                    SOLANA_USDT_MINT,
                    "solSubCoin",
                    6,  // Solana 的 USDT 标准精度是 6
                    true
            );

            // The entry carries the mint as its contract, so updateSubTokenBalance("Solana", mint,
            // ...) can later set its balance.
            solanaAssets.add(usdt);
            // 更新 Map 引用
            singleChainAssets.put("Solana", solanaAssets);
        }
    }

    /**
     * Same placeholder check for TON, done under the tonAssets lock. Besides the symbols USDT and
     * USD₮, any name containing "Tether" counts as present. The placeholder gets an empty
     * contract, the same as the native TON entry.
     */
    private void ensureUSDTDisplayedForTON() {
        // 加锁，防止遍历时 List 被其他线程修改
        synchronized (tonAssets) {
            // Java monitors are reentrant, so when updateTONSubBalanceDetail calls this while
            // already holding the tonAssets lock, the call does not block.
            boolean hasUSDT = false;

            for (CryptoAsset asset : tonAssets) {
                String symbol = asset.getSymbol();
                String name = asset.getName();

                if ("USDT".equals(symbol) || "USD₮".equals(symbol) || (name != null && name.contains("Tether"))) {
                    hasUSDT = true;
                    break;
                }
            }

            if (!hasUSDT) {
                CryptoAsset usdt = new CryptoAsset(
                        "Tether USD",
                        "USDT",
                        Constants.USDT_ICON_URL,
                        "0",
                        false,
                        "",
                        "tonSubCoin",
                        6,
                        true
                );

                tonAssets.add(usdt); // 安全添加

                singleChainAssets.put("TON", tonAssets);
            }
        }
    }
    private static final String TRON_USDT_CONTRACT = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t";

    /**
     * TRON version of the placeholder check. A match on symbol USDT or on the contract in
     * TRON_USDT_CONTRACT is enough; otherwise a zero-balance TRC20 entry with that contract and 6
     * decimals is appended.
     */
    private void ensureUSDTDisplayedForTRON() {
        boolean hasUSDT = false;

        for (CryptoAsset asset : tronAssets) {
            // 检查符号或合约地址是否匹配
            if ("USDT".equals(asset.getSymbol()) ||
                    TRON_USDT_CONTRACT.equals(asset.getTokenContract())) {
                hasUSDT = true;
                break;
            }
        }

        if (!hasUSDT) {
            CryptoAsset usdt = new CryptoAsset(
                    "Tether USD",
                    "USDT",
                    Constants.USDT_ICON_URL,
                    "0",
                    false,
                    TRON_USDT_CONTRACT,
                    "TRC20",
                    6,
                    true
            );

            // Because the contract is set, updateSubTokenBalance("TRON", ...) with exactly that
            // string updates this entry.
            tronAssets.add(usdt);
            singleChainAssets.put("TRON", tronAssets);
        }
    }


    /**
     * Fetches a JSON document with a blocking GET and returns it parsed. It returns null after
     * printing to stderr on any non-200 status, I/O error or parse error, and its caller treats
     * null as "skip this token". It blocks on the network, and its one caller here runs on a
     * background thread.
     */
    private static JSONObject fetchTokenDataFromUri(String uri) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            // getResponseCode performs the request. Any status other than exactly 200 returns
            // null, including the other 2xx codes.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined with no separator, which JSON parsing tolerates because
                    // line breaks between tokens are only whitespace.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    // 解析为 JSON 对象
                    return new JSONObject(sb.toString());
                }
            } else {
                System.err.println("Failed to fetch data from URI: " + uri + " (HTTP " + conn.getResponseCode() + ")");
            }
        } catch (Exception e) {
            System.err.println("Error fetching data from URI: " + uri);
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including the return from inside the try.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
    /**
     * Like convertBalance, but it takes a BigDecimal and truncates instead of rounding. It divides
     * by 10^decimals keeping exactly 6 fraction digits with RoundingMode.DOWN, and the pattern
     * then drops trailing zeros. For example, 1234567891 with decimals 9 gives "1.234567",
     * 1500000000 gives "1.5" and 0 gives "0". A negative decimals value makes pow throw
     * ArithmeticException.
     */
    private String getBanlanceFormat( BigDecimal banlance, int decimals) {

        BigDecimal scaled = banlance.divide(BigDecimal.TEN.pow(decimals), 6, RoundingMode.DOWN);

        return new java.text.DecimalFormat("#.######", new java.text.DecimalFormatSymbols(java.util.Locale.US)).format(scaled);
    }
    // ========== 单例获取 ==========
    public static CryptoAssetManager getInstance() {
        // The unsynchronized read avoids the class lock once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each constructing an instance.
        if (instance == null) {
            synchronized (CryptoAssetManager.class) {
                if (instance == null) {
                    instance = new CryptoAssetManager();
                }
            }
        }
        return instance;
    }

    // === 添加方法：获取锁定 Token 列表 ===
    public static List<TokenInfo> getLockedTokens() {
        // Returns the live static list, so a caller's change affects every other user.
        return lockedTokens;
    }

    /**
     * Starts one thread that hands two tasks to BscBalanceManager. The first reads the native
     * balance of Constants.addressETH and stores it under chainNameBsc. The second reads the token
     * balance with eth_call. Which threads run the tasks, and in what order, is up to
     * BscBalanceManager. The BSC queries reuse the address derived for Ethereum in init.
     */
    private void updateBSCBalance() {
        BscBalanceManager balanceManager = BscBalanceManager.getInstance();

        Thread thread = new Thread(() -> {
            balanceManager.executeBscask(
                    () -> {
                        try {
                            EthGetBalance response = mWeb3jBsc.ethGetBalance(
                                    Constants.addressETH,
                                    DefaultBlockParameterName.LATEST
                            ).send();

                            // 10^18 base units make one coin here, e.g. 2500000000000000000 prints
                            // "2.5".
                            String readableBalance = CryptoAssetManager.convertBalance(response.getBalance(), 18);
                            updateBalance(Constants.chainNameBsc, readableBalance);
                            // This pause after the update, and the 500 ms sleep at the start of
                            // the second task, space out the two requests to the same endpoint.
                            TimeUnit.MILLISECONDS.sleep(500);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
            balanceManager.executeBscask(
                    () -> {
                        try {
                            TimeUnit.MILLISECONDS.sleep(500);
                            // USDT 的合约地址（校验和格式）
                            String usdtContractAddress = "0x55d398326f99059fF775485246999027B3197955";

                            // 1. 构造调用 balanceOf 的 function
                            Function function = new Function(
                                    "balanceOf", // 方法名
                                    Arrays.asList(new Address(Constants.addressETH)), // 参数：地址
                                    Collections.singletonList(new TypeReference<Uint256>() { }) // 返回值类型：Uint256
                            );

                            // 2. 编码方法调用
                            String encodedFunction = FunctionEncoder.encode(function);

                            // 3. 使用 eth_call 触发合约函数，查询 USDT 余额
                            EthCall response = mWeb3jBsc.ethCall(
                                    Transaction.createEthCallTransaction(
                                            Constants.addressETH,  // 调用地址（通常可以是任意地址）
                                            usdtContractAddress,        // USDT 合约地址
                                            encodedFunction              // 编码后的 function 调用
                                    ),
                                    DefaultBlockParameterName.LATEST
                            ).send();

                            // 4. 解码返回值
                            List<Type> decoded = FunctionReturnDecoder.decode(
                                    response.getValue(), function.getOutputParameters()
                            );

                            // decode returns an empty list when the call returns no data, and in
                            // that case no balance is stored or added.
                            if (!decoded.isEmpty()) {
                                Uint256 tokenBalance = (Uint256) decoded.get(0);
                                // Converted with 18 decimals, the same figure lockedTokens lists
                                // for chain 56.
                                String readableBalance = CryptoAssetManager.convertBalance(tokenBalance.getValue(),18);

                                boolean isDone = false;

                                // 1. 检查列表中是否已经存在
                                for (CryptoAsset asset : BscAssets) {
                                    // 判断 Asset 的合约地址是否等于 USDT 的合约地址
                                    if (asset.getTokenContract().equalsIgnoreCase(usdtContractAddress)) {
                                        // An entry already in the list, for example one added
                                        // through addToken with a differently cased contract, is
                                        // updated in place because the comparison ignores case.
                                        asset.setBalance(readableBalance);
                                        isDone = true;
                                        break; // 找到后立即退出循环
                                    }
                                }

                                // 2. 如果列表中没有找到，则添加新的代币
                                if (!isDone) {
                                    // 确保这里添加的是 USDT 的正确信息
                                    BscAssets.add(new CryptoAsset(
                                            "Tether USD", // 代币全称
                                            "USDT",       // 代币符号
                                            Constants.USDT_ICON_URL, // 图标 URL
                                            readableBalance,      // 最终获取到的余额
                                            false,        // 非主链币
                                            usdtContractAddress,        // USDT 合约地址
                                            "erc20_bsc",  // 代币类型
                                            18,           // 代币精度 (BSC 上的 USDT 是 18)
                                            true          // 是否启用
                                    ));
                                }


                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
        });
        thread.start();
    }

    /**
     * Same two-task pattern as updateBSCBalance, run through EthBalanceManager against the
     * Ethereum client with 1000 ms pauses.
     */
    private void updateETHBalance() {
        EthBalanceManager balanceManager = EthBalanceManager.getInstance();

        Thread thread = new Thread(() -> {
            balanceManager.executeEthTask(
                    () -> {
                        try {
                            EthGetBalance response = mWeb3jEth.ethGetBalance(
                                    Constants.addressETH,
                                    DefaultBlockParameterName.LATEST
                            ).send();

                            // Native balance scaled by 18 decimals and rounded half-even to six
                            // places by convertBalance.
                            String readableBalance = CryptoAssetManager.convertBalance(response.getBalance(), 18);
                            updateBalance(Constants.chainNameEth, readableBalance);
                            TimeUnit.MILLISECONDS.sleep(1000);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
            balanceManager.executeEthTask(
                    () -> {
                        try {
                            TimeUnit.MILLISECONDS.sleep(1000);
                            // USDT 的合约地址
                            String usdtContractAddress = "0xdac17f958d2ee523a2206206994597c13d831ec7";

                            // 1. 构造调用 balanceOf 的 function
                            Function function = new Function(
                                    "balanceOf", // 方法名
                                    Arrays.asList(new Address(Constants.addressETH)), // 参数：地址
                                    Collections.singletonList(new TypeReference<Uint256>() { }) // 返回值类型：Uint256
                            );

                            // 2. 编码方法调用
                            String encodedFunction = FunctionEncoder.encode(function);

                            // 3. 使用 eth_call 触发合约函数，查询 USDT 余额
                            EthCall response = mWeb3jEth.ethCall(
                                    Transaction.createEthCallTransaction(
                                            Constants.addressETH,  // 调用地址（通常可以是任意地址）
                                            usdtContractAddress,        // USDT 合约地址
                                            encodedFunction              // 编码后的 function 调用
                                    ),
                                    DefaultBlockParameterName.LATEST
                            ).send();

                            // 4. 解码返回值
                            List<Type> decoded = FunctionReturnDecoder.decode(
                                    response.getValue(), function.getOutputParameters()
                            );

                            if (!decoded.isEmpty()) {
                                Uint256 tokenBalance = (Uint256) decoded.get(0);
                                // The token uses 6 decimals here, matching the chain 1 entry in
                                // lockedTokens, so a raw 12345678 becomes "12.345678".
                                String readableBalance = CryptoAssetManager.convertBalance(tokenBalance.getValue(),6);

                                boolean isDone = false;

                                // 1. 检查列表中是否已经存在
                                for (CryptoAsset asset : EthAssets) {
                                    // 判断 Asset 的合约地址是否等于 USDT 的合约地址
                                    if (asset.getTokenContract().equalsIgnoreCase(usdtContractAddress)) {
                                        asset.setBalance(readableBalance);
                                        isDone = true;
                                        break; // 找到后立即退出循环
                                    }
                                }

                                // 2. 如果列表中没有找到，则添加新的代币
                                if (!isDone) {
                                    // 确保这里添加的是 USDT 的正确信息
                                    EthAssets.add(new CryptoAsset(
                                            "Tether USD", // 代币全称
                                            "USDT",       // 代币符号
                                            Constants.USDT_ICON_URL, // 图标 URL
                                            readableBalance,      // 最终获取到的余额
                                            false,        // 非主链币
                                            usdtContractAddress,        // USDT 合约地址
                                            "erc20_eth",  // 代币类型
                                            6,           // 代币精度 (ETH 上的 USDT 是 6)
                                            true          // 是否启用
                                    ));
                                }


                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            );
        });
        thread.start();
    }

    /**
     * On a new thread, posts a JSON-RPC getBalance request for Constants.addressSOLANA; the body
     * carries jsonrpc "2.0", id 1, the method and a params array with the address. The reply's
     * result.value is in lamports and is scaled by 9 decimals through getBanlanceFormat.
     */
    private void updateSOLANABalance() {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                JSONObject requestBodyJson = new JSONObject();
                requestBodyJson.put("jsonrpc", "2.0");
                requestBodyJson.put("id", 1);
                requestBodyJson.put("method", "getBalance");
                JSONArray params = new JSONArray();
                params.put(Constants.addressSOLANA);  // solana wallet address
                requestBodyJson.put("params", params);

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        requestBodyJson.toString()
                );

                Request request = new Request.Builder()
                        .url(this.trxExplorerEndpointSOLANA)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();

                // try-with-resources closes the response, releasing the connection even when
                // parsing throws.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        // The token refresh starts on its own thread as soon as the status is
                        // successful, before this reply is parsed, so a parse failure here does
                        // not stop it.
                        updateSOLANASubBalance();
                        String jsonResponse = response.body().string();
                        JSONObject root = new JSONObject(jsonResponse);
                        JSONObject resultObj = root.optJSONObject("result");
                        // When there is no result object, as in an RPC error reply, the native
                        // balance is left unchanged.
                        if (resultObj != null) {
                            //lamports
                            String balanceStr = resultObj.optString("value");
                            // A missing value gives an empty string, and new BigDecimal then
                            // throws NumberFormatException; the catch below only prints it.
                            BigDecimal lamports = new BigDecimal(balanceStr);
                            String solAmount = getBanlanceFormat(lamports, 9);
                            updateBalance(Constants.chainNameSOLANA,solAmount);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Reads up to 40 token accounts of Constants.addressSOLANA from the service in
     * Constants.SOLSCAN_TRANSACTIONS_SOURCE, sending a token header. It appends one entry per
     * account whose token appears in the reply's metadata and isn't listed yet; accounts without
     * metadata are skipped. Tokens already listed keep their old balance, because only new entries
     * receive one.
     */
    private void updateSOLANASubBalance() {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            // 构造 Constants.SOLSCAN_TRANSACTIONS_SOURCE 的URL地址
            String url = Constants.SOLSCAN_TRANSACTIONS_SOURCE + "account/token-accounts?address=" + Constants.addressSOLANA + "&type=token&page=1&page_size=40";

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("token", Constants.SOLSCAN_PRO_KE)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String jsonResponse = response.body().string();
                    JSONObject root = new JSONObject(jsonResponse);
                    // When success is false or missing, nothing is added and the USDT placeholder
                    // is not ensured on this path.
                    if (root.optBoolean("success")) {
                        JSONArray tokens = root.optJSONArray("data");

                        // 获取 Metadata 用于解析名称和图标
                        JSONObject metadata = root.optJSONObject("metadata");
                        JSONObject tokensMetadata = (metadata != null) ? metadata.optJSONObject("tokens") : null;
                        List<TokenMainActivity.TokenItem> items = new ArrayList<>();
                        if (tokens != null) {
                            for (int i = 0; i < tokens.length(); i++) {
                                JSONObject account = tokens.getJSONObject(i);

                                String contractAddress = account.optString("token_address");
                                String amountRaw = account.optString("amount");
                                // amount must be a numeric string. An empty or missing one throws,
                                // which ends the whole loop in the catch below, where the
                                // placeholder is still ensured.
                                BigDecimal amount = new BigDecimal(amountRaw);
                                int decimals = account.optInt("token_decimals");

                                // 尝试从 metadata 获取名称、符号和图标
                                if (tokensMetadata != null && tokensMetadata.has(contractAddress)) {
                                    JSONObject tokenInfo = tokensMetadata.getJSONObject(contractAddress);

                                    // The duplicate check and the append happen under one
                                    // solanaAssets lock, so other writers that lock the list
                                    // cannot slip an entry in between.
                                    synchronized (solanaAssets) {
                                    boolean isDone = false;

                                    // 1. 检查列表中是否已经存在
                                    for (CryptoAssetManager.CryptoAsset asset : solanaAssets) {
                                        // Matched exactly, case included, against the
                                        // token_address of the metadata entry.
                                        if (asset.getTokenContract().equals(tokenInfo.optString("token_address"))) {
                                            isDone = true;
                                            break; // 找到后立即退出循环
                                        }
                                    }

                                    // 2. 如果列表中没有找到，则添加新的代币
                                    if (!isDone) {
                                        String name = tokenInfo.optString("token_name");
                                        String symbol = tokenInfo.optString("token_symbol");
                                        String icon = tokenInfo.optString("token_icon");

                                        // Scaled with the account's own token_decimals, e.g.
                                        // amount 2500000 with 6 decimals gives "2.5".
                                        String readableBalance = getBanlanceFormat(amount, decimals);

                                        solanaAssets.add(new CryptoAssetManager.CryptoAsset(
                                                name, // 代币全称
                                                symbol,       // 代币符号
                                                icon, // 图标 URL
                                                readableBalance,      // 最终获取到的余额
                                                false,        // 非主链币
                                                tokenInfo.optString("token_address"),        // 代币 Mint 地址
                                                "solSubCoin",  // 代币类型
                                                0,           // 代币精度
                                                true          // 是否启用
                                        ));
                                    }
                                    }
                                }

                            }
                            singleChainAssets.put("Solana", solanaAssets);
                        }
                        ensureUSDTDisplayedForSolana();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the placeholder is still ensured, so USDT shows with balance "0".
                ensureUSDTDisplayedForSolana();
            }
        }).start();
    }



    /**
     * On a new thread, reads the wallet information for Constants.addressTON. After a successful
     * status it pauses 500 ms, starts updateTONSubBalance, then parses the balance in nanoTON and
     * stores it scaled by 9 decimals.
     */
    private void updateTONBalance() {
        new Thread(() -> {
            String url = trxExplorerEndpointTON + Constants.addressTON;

            OkHttpClient client = HttpData.client();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {

                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The jetton refresh runs on its own thread and does not wait for this parse,
                    // so a failure below leaves it running.
                    updateTONSubBalance();
                    String jsonResponse = response.body().string();

                    try {
                        JSONObject root = new JSONObject(jsonResponse);

                        // 提取 'balance' 字段
                        String nanoBalanceStr = root.optString("balance");

                        // 提取 'seqno' (排序号)
                        int seqno = root.optInt("seqno", 0);

                        // --- 计算 TON 数量 ---
                        //  1 TON = 10^9 nanoTON
                        BigDecimal nanoBalance = new BigDecimal(nanoBalanceStr);
                        // For example, balance "1500000000" becomes "1.5". A missing balance field
                        // makes BigDecimal throw; that is caught just below, and the native
                        // balance stays as it was.
                        String tonAmount = getBanlanceFormat(nanoBalance, 9);
                        updateBalance(Constants.chainNameTON,tonAmount);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Lists up to 100 jetton wallets owned by Constants.addressTON and builds a map from each
     * jetton master's user_friendly address, found in the reply's address_book, to the wallet's
     * raw balance string. Wallets whose master is absent from address_book are left out.
     */
    private void updateTONSubBalance() {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            String url = trxExplorerEndpointSubCoinTON + Constants.addressTON + "&limit=100" ;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String jsonResponse = response.body().string();

                    // --- 解析逻辑开始 ---
                    JSONObject root = new JSONObject(jsonResponse);

                    // 提取 'jetton_wallets' 数组
                    JSONArray jettonWallets = root.optJSONArray("jetton_wallets");
                    // 提取 'address_book'
                    JSONObject addressBook = root.optJSONObject("address_book");

                    // If two wallets resolve to the same friendly address, the later balance
                    // overwrites the earlier one.
                    Map<String, String> balanceMap = new HashMap<>();

                    if (jettonWallets != null && addressBook != null) {

                        for (int i = 0; i < jettonWallets.length(); i++) {
                            JSONObject wallet = jettonWallets.getJSONObject(i);

                            // 获取 Jetton Master 地址 (用于查地址簿)
                            String master = wallet.optString("jetton");

                            // --- 获取原始余额 ---
                            String rawBalance = wallet.optString("balance"); // 原始最小单位余额
                            // 获取友好地址
                            if (addressBook.has(master)) {
                                JSONObject masterDetails = addressBook.getJSONObject(master);
                                String friendlyAddress = masterDetails.optString("user_friendly");

                                // 存入Map: 友好地址 -> 原始余额
                                balanceMap.put(friendlyAddress, rawBalance);

                            }

                        }
                    }

                    // 5. 延迟处理
                    try {
                        // After this pause the map goes to updateTONSubBalanceDetail on yet
                        // another thread. It may be empty, for example when jetton_wallets is
                        // missing.
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // 6. 调用 TON 元数据更新 (传入带余额的地址列表)
                    updateTONSubBalanceDetail(balanceMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    /**
     * Looks up metadata for every master in balanceMap with one request. For each master it
     * follows the content uri to fetch name, symbol and image, then appends a tonAssets entry
     * keyed by the friendly address unless one with that contract exists. Every exit path ends by
     * making sure a USDT entry is present. The uri fetches are blocking calls made one after
     * another on this thread.
     */
    private void updateTONSubBalanceDetail(Map<String, String> balanceMap) {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            List<String> addressesToInspect = new ArrayList<>(balanceMap.keySet());
            // With no masters to query, it only ensures the USDT placeholder and returns without a
            // request.
            if (addressesToInspect.isEmpty()) {
                ensureUSDTDisplayedForTON();
                return;
            }
            int limit = 100;
            int offset = 0;
            // 拼接起始 URL 和所有地址
            String url = CryptoAssetManager.buildSubCoinTONDetailURL("https://toncenter.com/api/v3/jetton/masters?", addressesToInspect, limit,offset);
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String jsonResponse = response.body().string();

                    // --- JSON 解析逻辑 ---
                    JSONObject root = new JSONObject(jsonResponse);

                    // 1. 提取 jetton_masters 数组 (包含元数据)
                    JSONArray jettonMasters = root.optJSONArray("jetton_masters");
                    JSONObject addressBook = root.optJSONObject("address_book");

                    if (jettonMasters != null && addressBook != null) {

                        // 遍历 Masters 数组，提取并合并数据
                        for (int i = 0; i < jettonMasters.length(); i++) {
                            JSONObject master = jettonMasters.getJSONObject(i);

                            // --- 提取必要的数据 ---
                            String masterAddress = master.optString("address");

                            String decimals = "";

                            // 提取 Decimals (精度) 和 URI
                            if (master.has("jetton_content")) {
                                JSONObject content = master.getJSONObject("jetton_content");
                                // decimals stays a string until just before the entry is built. An
                                // empty or non-numeric value makes parseInt throw, which ends the
                                // whole loop in the outer catch, so masters after it are not
                                // added.
                                decimals = content.optString("decimals");
                                if (!content.has("uri")) continue; // 跳过这一次循环
                                String uri = content.getString("uri");
                                JSONObject tokenData = fetchTokenDataFromUri(uri);
                                if (tokenData == null) continue; // 跳过这一次循环
                                String name = tokenData.optString("name");
                                String iconUrl = tokenData.optString("image");
                                String symbol = tokenData.optString("symbol");
                                if(!"USDT".equals(symbol)&&!"USD₮".equals(symbol)&&name != null){
                                    name.contains("Tether");
                                }
                                // --- 2. 查找 address_book 获取友好地址 ---
                                if (addressBook.has(masterAddress)) {

                                    String friendlyAddress = addressBook.getJSONObject(masterAddress).optString("user_friendly");

                                    // --- 3. 更新资产列表 ---
                                    boolean isExists = false;

                                    // 遍历已有的 tonAssets 进行比较
                                    // 加锁，防止遍历时 List 被其他线程修改
                                    synchronized (this.tonAssets) {
                                        for (CryptoAssetManager.CryptoAsset asset : this.tonAssets) {
                                            // 比较合约地址和友好地址
                                            if (asset.getTokenContract().equals(friendlyAddress)) {
                                                isExists = true;
                                                break;
                                            }
                                        }

                                        // 只有在不存在时才添加新的 CryptoAsset
                                        if (!isExists) {
                                            // The raw balance comes from balanceMap by friendly
                                            // address and defaults to "0"; e.g. "2500000" with
                                            // decimals 6 gives "2.5".
                                            String hexBalance = balanceMap.getOrDefault(friendlyAddress, "0");
                                            BigDecimal banlance = new BigDecimal(hexBalance);
                                            int decimal = Integer.parseInt(decimals);
                                            decimals =String.valueOf(decimal);
                                            String balanceString = getBanlanceFormat(banlance, decimal);
                                            this.tonAssets.add(new CryptoAsset(
                                                    name,
                                                    symbol,
                                                    iconUrl,
                                                    balanceString,
                                                    false,
                                                    friendlyAddress, // 合约地址使用友好地址
                                                    "tonSubCoin",
                                                    // 使用提取到的 decimals
                                                    Integer.parseInt(decimals),
                                                    true
                                            ));
                                        }
                                    }
                                }
                            }
                        }

                        // 检查并添加 USDT
                        synchronized (this.tonAssets) {
                            // The final USDT check runs under the tonAssets lock. The nested
                            // ensureUSDTDisplayedForTON takes the same lock again, which the
                            // owning thread is allowed to do.
                            singleChainAssets.put("TON", tonAssets);
                            boolean isExists = false;
                            for (CryptoAsset asset : this.tonAssets) {
                                String symbol = asset.getSymbol();
                                String name = asset.getName();

                                // 检查符号、符号的变体或名字
                                if ("USDT".equals(symbol) || "USD₮".equals(symbol) || (name != null && name.contains("Tether"))) {
                                    isExists = true;
                                    break;
                                }
                            }

                            if (!isExists) {
                                ensureUSDTDisplayedForTON();
                            }
                        }
                    }else{
                        ensureUSDTDisplayedForTON();
                    }
                } else {
                    ensureUSDTDisplayedForTON();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ensureUSDTDisplayedForTON();
            }
        }).start();
    }

    /**
     * Reads the account from the TRON explorer on a new thread and walks its tokens array. The
     * item with tokenId "_" is the native coin; its balance is scaled by its own tokenDecimal and
     * stored under chainNameTRON. Every other item becomes a tronAssets token, unless one with the
     * same contract is already there.
     */
    private void updateTRONBalance() {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                String url = trxExplorerEndpointTRON + Constants.addressTRON;
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String jsonResponse = response.body().string();
                        JSONObject root = new JSONObject(jsonResponse);
                        // getJSONArray throws when tokens is missing, which skips everything else;
                        // the catch then only ensures the USDT placeholder.
                        JSONArray tokens = root.getJSONArray("tokens");
                        for (int i = 0; i < tokens.length(); i++) {
                            JSONObject item = tokens.getJSONObject(i);
                            String tokenId = item.getString("tokenId");
                            if("_".equals(tokenId)){
                                String balance = item.optString("balance");
                                int tokenDecimal = item.optInt("tokenDecimal");
                                symbloTRON = item.optString("tokenAbbr").toUpperCase();
                                logoTRON = item.optString("tokenLogo");
                                // For example, balance "12345678" with tokenDecimal 6 gives
                                // "12.345678".
                                String trxAmount = getBanlanceFormat(new BigDecimal(balance), tokenDecimal);
                                updateBalance(Constants.chainNameTRON,trxAmount);
                            }else{
                                synchronized (tronAssets) {
                                boolean isDone = false;
                                tokenId = item.optString("tokenId");

                                // 1. 检查列表中是否已经存在
                                for (CryptoAsset asset : tronAssets) {
                                    // The tokenId serves as the contract and is compared exactly.
                                    // A token already listed is left untouched, so its balance is
                                    // not refreshed here.
                                    if (asset.getTokenContract().equals(tokenId)) {
                                        isDone = true;
                                        break; // 找到后立即退出循环
                                    }
                                }

                                // 2. 如果列表中没有找到，则添加新的代币
                                if (!isDone) {
                                    tokenId = item.optString("tokenId");
                                    String balance = item.optString("balance");
                                    int tokenDecimal = item.optInt("tokenDecimal");
                                    String tokenName = item.optString("tokenName");
                                    String  balanceSymbol = item.optString("tokenAbbr").toUpperCase();
                                    String  logo = item.optString("tokenLogo");
                                    String  tokenType = item.optString("tokenType");

                                    String readableBalance = getBanlanceFormat( new BigDecimal(balance), tokenDecimal);
                                    tronAssets.add(new CryptoAsset(
                                            tokenName, // 代币全称
                                            balanceSymbol,       // 代币符号
                                            logo, // 图标 URL
                                            readableBalance,      // 最终获取到的余额
                                            false,        // 非主链币
                                            tokenId,        // 合约地址
                                            tokenType,  // 代币类型
                                            tokenDecimal,           // 代币精度
                                            true          // 是否启用
                                    ));
                                }
                                }
                            }
                        }
                        singleChainAssets.put("TRON", tronAssets);
                        // Reached only after a successful status and a full parse; a failed status
                        // skips both the put and the placeholder.
                        ensureUSDTDisplayedForTRON();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ensureUSDTDisplayedForTRON();
            }
        }).start();
    }
    /**
     * 重置单例：清空内存数据，强制触发重新加载
     */
    public static void resetInstance() {
        // Only clears the reference. Threads already started by the old instance keep writing into
        // that instance's lists, not the new one's, while the static appContext and lockedTokens
        // carry over.
        synchronized (CryptoAssetManager.class) {
            instance = null;
        }
    }
    // ========== 注意：需要在 Application 或 Activity 中调用 init() 设置 context ==========
    public void init(Context context) {
        // The context goes into a static field that outlives any single instance, so the new
        // instance created below still sees it.
        this.appContext = context.getApplicationContext();  // ✅ 必须设置
        try {
            // ChatWalletHelper supplies the mnemonic. Any failure during unpacking or key
            // derivation is printed, and the Constants addresses keep whatever was assigned before
            // the failure.
            ChatWalletHelper chatWalletHelper = new ChatWalletHelper(context);
            String mnemonicWords = chatWalletHelper.unpackMnemonic();
            HDWallet wallet = new HDWallet(mnemonicWords, "");
            // 派生地址
            Constants.addressETH = wallet.getAddressForCoin(CoinType.ETHEREUM);

            // The Solana key uses this fixed hardened path on the ED25519 curve; both its public
            // key and its derived address are stored in Constants.
            String path = "m/44'/501'/0'/0'";
            PrivateKey key = wallet.getKeyByCurve(Curve.ED25519, path);
            PublicKey publicKey = key.getPublicKeyEd25519();
            Constants.solanaPublicKey = publicKey;
            Constants.addressSOLANA = CoinType.SOLANA.deriveAddress(key);

            // TON uses the coin's default derivation path on ED25519, and TRON below uses its
            // default path on SECP256K1.
            CoinType coinType = CoinType.TON;
            String derivationPath = coinType.derivationPath();
            PrivateKey privateKey = wallet.getKeyByCurve(Curve.ED25519, derivationPath);
            Constants.addressTON = coinType.deriveAddress(privateKey);



            coinType = CoinType.TRON;
            derivationPath = coinType.derivationPath();
            privateKey = wallet.getKeyByCurve(Curve.SECP256K1, derivationPath);
            Constants.addressTRON = coinType.deriveAddress(privateKey);



            // 重置自身单例，为下一次数据刷新做准备
            CryptoAssetManager.resetInstance();
            // refreshBalances runs on the fresh instance returned by getInstance, not on this one,
            // so the balances land in the new instance's lists; a caller still holding this object
            // sees no updates from this call.
            getInstance().refreshBalances(); // 刷新余额
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // ========== 便捷方法：按链获取资产列表 ==========
    public List<CryptoAsset> getAssetsByChain(String chainName) {
        // 使用 HashMap 的特性高效获取
        return singleChainAssets.getOrDefault(chainName, new ArrayList<>());
    }

    /**
     * 从本地加载某个链的自定义通证
     */
    public void loadCustomTokensFromStorage(String chainName) {
        // If init has not run there is no context to build CustomTokensHelper from, so nothing
        // loads.
        if (appContext == null) {
            Log.w("CryptoAssetManager", "appContext 为 null，无法加载自定义通证");
            return;
        }

        CustomTokensHelper helper = new CustomTokensHelper(appContext);
        List<CryptoAsset> customTokens = helper.loadCustomTokens(chainName);
        for (CryptoAsset token : customTokens) {
            // Goes through addTokenToMemory, which skips duplicates by contract and does not write
            // back to storage, because these tokens came from storage.
            addTokenToMemory(chainName, token); // 避免重复保存
        }

        Log.d("CryptoAssetManager", "从本地加载自定义通证 [" + chainName + "]: " + customTokens.size() + " 个");
    }
    /**
     * 添加自定义通证（检查重复 + 自动保存）
     * @param chainName 链名（如 "Ethereum", "TRON"）
     * @param newToken 新通证
     */
    public void addToken(String chainName, CryptoAsset newToken) {
        // 检查是否已存在（通过合约地址）
        for (CryptoAsset existing : getAssetsByChain(chainName)) {
            // The duplicate check ignores case. A token whose contract differs only in case, or
            // has an empty contract that matches a native coin, is refused.
            if (newToken.getTokenContract().equalsIgnoreCase(existing.getTokenContract())) {
                Log.w("CryptoAssetManager", "通证已存在: " + newToken.getTokenContract());
                return; // 已存在，跳过
            }
        }

        // 添加到内存
        addTokenToMemory(chainName, newToken);

        // 自动保存到本地（使用 appContext）
        if (appContext != null) {
            // Without a context the token is kept only in memory, inside this instance's lists.
            CustomTokensHelper helper = new CustomTokensHelper(appContext);
            helper.saveCustomToken(chainName, newToken);
        }
        Log.d("CryptoAssetManager", "已添加通证到链 [" + chainName + "]: " + newToken.getSymbol());
    }


    public Map<String, CryptoAsset> getAllAssets() {
        // Returns the live map of the five native coins, so callers see later balance changes and
        // can also change it.
        return assets;
    }

    public CryptoAsset getAsset(String coinName) {
        // Keys are the constructor's names "TRON", "Solana", "TON", "Ethereum" and "Binance"; any
        // other name returns null.
        return assets.get(coinName);
    }

    public void refreshBalances() {
        // Each call starts its own background work and returns at once, with no completion signal
        // and no order between chains. Calling this again starts a second set of requests.
        updateETHBalance();
        updateBSCBalance();
        updateTRONBalance();
        updateTONBalance();
        updateSOLANABalance();
    }



    // 便捷方法：设置 token
    public void setLoginToken(String token,String appKey) {
        // Writes straight into the static Constants fields, which every reader of Constants
        // shares.
        Constants.loginToken = token;
        Constants.appKey = appKey;
    }

    // 更新余额（供外部调用）
    public void updateBalance(String coinName, String newBalance) {
        // Only native entries are reachable here, through assets. The same objects sit first in
        // the chain lists, so those lists show the new balance too. An unknown coinName is
        // ignored.
        CryptoAsset asset = assets.get(coinName);
        if (asset != null) {
            asset.setBalance(newBalance);
        }
    }

    public void updateSubTokenBalance(String chainName,String tokenContract, String newBalance) {
        // Only the literal chain names "TRON", "TON" and "Solana" are handled, so tokens on other
        // chains are not reachable here. Within a chain, the first entry whose contract is exactly
        // equal is updated and the scan stops.
        if(chainName.equals("TRON")) {
            synchronized (this.tronAssets) {
                for (CryptoAsset asset : this.tronAssets) {
                    if (asset.getTokenContract().equals(tokenContract)) {
                        asset.setBalance(newBalance);
                        break;
                    }
                }
            }
        }else if(chainName.equals("TON")) {
            synchronized (this.tonAssets) {
                for (CryptoAsset asset : this.tonAssets) {
                    if (asset.getTokenContract().equals(tokenContract)) {
                        asset.setBalance(newBalance);
                        break;
                    }
                }
            }
        }else if(chainName.equals("Solana")) {
            synchronized (this.solanaAssets) {
                for (CryptoAsset asset : this.solanaAssets) {
                    if (asset.getTokenContract().equals(tokenContract)) {
                        asset.setBalance(newBalance);
                        break;
                    }
                }
            }
        }
    }
}
