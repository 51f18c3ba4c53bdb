/*
 * Lets the user type or scan a token contract address for one chain, fetch that token's name,
 * symbol, icon and decimals on a background thread, and save it as a custom asset through
 * CryptoAssetManager. The chain comes from the "chainName" intent extra and falls back to BSC. A
 * text change or a scan result leads to a delayed loadTokenInfo, which rejects addresses already
 * stored and then hands off to one loader per chain. Each loader writes the token fields and calls
 * showTokenInfo on the UI thread, and that step is what enables the save button. saveToken then
 * checks those fields before adding the asset.
 */
package com.leon.funwallet;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.HttpData;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bumptech.glide.request.target.Target;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTokenActivity extends BaseActivity {
    private CryptoAssetManager manager;
    private EditText editContractAddress;
    private ImageView btnScanQr, imgTokenIcon;
    private TextView txtTokenName, txtTokenSymbol, txtError, btnSaveToken;
    private LinearLayout layoutTokenInfo, layoutLoading;

    /**
     * These token fields hold the result of the last successful lookup. Only the loaders'
     * runOnUiThread blocks write them, and saveToken reads them. hideTokenInfo does not clear
     * them, so they stay set after the card is hidden.
     */
    private String tokenContractAddress;
    private String tokenSymbol;
    private String tokenName;
    private String tokenIconUrl;
    /**
     * Set to one of five values: TRC20, JETTON, SPL, BEP20 or ERC20, according to which loader
     * filled it. It stays null until a lookup succeeds.
     */
    private String tokenType; // 代币类型
    /**
     * Stays 18 until a lookup overwrites it. The TRON loader falls back to 6, the TON and Solana
     * loaders fall back to 9, and the EVM loader keeps 18 when the decimals call yields nothing it
     * can parse.
     */
    private int tokenDecimals = 18;
    /**
     * Fixed once in onCreate. It selects the loader, the asset list used for the duplicate check,
     * how QR text is parsed, and the chain the token is saved under.
     */
    private String chainName;

    /**
     * Registered in onCreate because an activity-result launcher must be registered before the
     * activity reaches the started state. It is launched later from the scan button.
     */
    private ActivityResultLauncher<Intent> qrScanLauncher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_token);

        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);
        setTitle(getString(R.string.add_token));

        // A missing extra falls back to BSC, so the EVM loader and BEP20 type apply by default.
        chainName = getIntent().getStringExtra("chainName");
        if (chainName == null) {
            chainName = Constants.chainNameBsc;
        }

        manager = CryptoAssetManager.getInstance();

        initViews();
        setupListeners();

        // The callback only acts on RESULT_OK with data and a non-empty SCAN_RESULT extra.
        // Anything else, such as a cancelled scan, leaves the field untouched.
        qrScanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        String scanResult = result.getData().getStringExtra("SCAN_RESULT");
                        if (!TextUtils.isEmpty(scanResult)) {
                            String address = extractAddressFromQRResult(scanResult);
                            if (!TextUtils.isEmpty(address)) {
                                // Setting the text fires the TextWatcher, so a scanned address
                                // goes through the same length check, delay and lookup as a typed
                                // one.
                                editContractAddress.setText(address);
                            }
                        }
                    }
                }
        );
    }

    private void initViews() {
        editContractAddress = findViewById(R.id.edit_contract_address);
        btnScanQr = findViewById(R.id.btn_scan_qr);
        imgTokenIcon = findViewById(R.id.img_token_icon);
        txtTokenName = findViewById(R.id.txt_token_name);
        txtTokenSymbol = findViewById(R.id.txt_token_symbol);
        layoutTokenInfo = findViewById(R.id.layout_token_info);
        layoutLoading = findViewById(R.id.layout_loading);
        txtError = findViewById(R.id.txt_error);
        btnSaveToken = findViewById(R.id.btn_save_token);
    }

    private void setupListeners() {
        // Only onTextChanged does any work. It decides on each edit whether to start a lookup or
        // hide the current token card.
        editContractAddress.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means pasted text with surrounding spaces is both length-checked and
                // looked up without them.
                String address = s.toString().trim();

                // 延迟 500ms 后加载通证信息
                if (address.length() > 30) {
                    // Each qualifying change posts its own delayed lookup using the text as it was
                    // at that moment, and none is cancelled. Typing from 31 to 34 characters
                    // therefore queues four lookups, and whichever finishes last fills the token
                    // fields.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        loadTokenInfo(address);
                    }, 500);
                } else {
                    // Text of 30 characters or fewer hides the card and disables save, but leaves
                    // the token fields from any earlier lookup as they were.
                    hideTokenInfo();
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        btnScanQr.setOnClickListener(v -> {
            // Sends an implicit action restricted to this app's own package. The scanned text
            // comes back in the SCAN_RESULT extra that the launcher callback reads.
            Intent intent = new Intent("com.selsatec.chat.ACTION_SCAN_QR_CODE");
            intent.setPackage(getPackageName());
            qrScanLauncher.launch(intent);
        });

        btnSaveToken.setOnClickListener(v -> {
            saveToken();
        });
    }

    /**
     * Runs on the main thread after the 500 ms delay. It clears any old error, rejects addresses
     * the chain already stores, shows the loading view and hides the card, then picks the loader
     * for chainName.
     */
    private void loadTokenInfo(String contractAddress) {
        txtError.setVisibility(View.GONE);

        // 检查是否已存在
        List<CryptoAssetManager.CryptoAsset> existingAssets = manager.getAssetsByChain(chainName);
        for (CryptoAssetManager.CryptoAsset asset : existingAssets) {
            // The comparison ignores case, so an address differing from a stored one only in hex
            // letter case, for example 0xAbC… against 0xabc…, counts as a duplicate.
            if (contractAddress.equalsIgnoreCase(asset.getTokenContract())) {
                hideLoading();
                hideTokenInfo();
                showError(getString(R.string.token_already_exists));
                return;
            }
        }

        showLoading();
        hideTokenInfo();

        // Each branch starts its own background thread and returns at once. A chain name matching
        // none of the four branches starts no lookup.
        if (chainName.equals(Constants.chainNameTRON)) {
            loadTronTokenInfo(contractAddress);
        } else if (chainName.equals(Constants.chainNameTON)) {
            loadTonTokenInfo(contractAddress);
        } else if (chainName.equals(Constants.chainNameSOLANA)) {
            loadSolanaTokenInfo(contractAddress);
        } else if (chainName.equals(Constants.chainNameEth) || chainName.equals(Constants.chainNameBsc)) {
            loadErc20TokenInfo(contractAddress);
        }
    }

    /**
     * Queries the TRONSCAN TRC20 endpoint for the contract and takes the first entry of
     * trc20_tokens. Every failure path, whether HTTP error, empty list or exception, ends on the
     * UI thread with the loading view hidden and the same load-failed message.
     */
    private void loadTronTokenInfo(String contractAddress) {
        new Thread(() -> {
            try {
                OkHttpClient okHttpClient = HttpData.client();
                String API = "https://apilist.tronscanapi.com/api/token_trc20?contract=" +
                        Uri.encode(contractAddress) +
                        "&showAll=1&start=0&limit=30";

                Request request = new Request.Builder()
                        .url(API)
                        .get()
                        .addHeader("accept", "application/json")
                        .build();

                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);

                        JSONArray array = jsonObject.optJSONArray("trc20_tokens");

                        // A missing or empty array means the contract is unknown to the service.
                        // This is reported as a load failure rather than producing an empty token.
                        if (array == null || array.length() < 1) {
                            runOnUiThread(() -> {
                                hideLoading();
                                showError(getString(R.string.failed_to_load_token));
                            });
                            return;
                        }

                        // Only the first entry is used, even though the query allows up to 30.
                        JSONObject token = array.getJSONObject(0);
                        // "Unknown" and "???" are the fallbacks when the fields are absent.
                        // saveToken rejects exactly these values, so such a token can be shown but
                        // not saved.
                        String name = token.optString("name", "Unknown");
                        String symbol = token.optString("symbol", "???");
                        String iconUrl = token.optString("icon_url", "");
                        int decimals = token.optInt("decimals", 6);

                        // An empty icon_url falls back to the helper's URL built from chain,
                        // contract and symbol.
                        String finalIconUrl = TextUtils.isEmpty(iconUrl) ?
                                TokenIconHelper.getTokenIconUrl(Constants.chainNameTRON, contractAddress, symbol) :
                                iconUrl;

                        // Field writes and view updates are done together on the UI thread, so
                        // saveToken never sees a half-filled result.
                        runOnUiThread(() -> {
                            hideLoading();
                            tokenContractAddress = contractAddress;
                            tokenName = name;
                            tokenSymbol = symbol;
                            tokenIconUrl = finalIconUrl;
                            tokenDecimals = decimals;
                            tokenType = "TRC20";
                            showTokenInfo(name, symbol, finalIconUrl);
                        });
                    } else {
                        runOnUiThread(() -> {
                            hideLoading();
                            showError(getString(R.string.failed_to_load_token));
                        });
                    }
                }
            } catch (Exception e) {
                Log.e("AddTokenActivity", "TRON 加载失败", e);
                runOnUiThread(() -> {
                    hideLoading();
                    showError(getString(R.string.failed_to_load_token));
                });
            }
        }).start();
    }

    /**
     * Looks up the jetton master on toncenter, then prefers off-chain metadata from the content
     * uri and falls back to the on-chain jetton_content fields. It fails when either name or
     * symbol ends up empty.
     */
    private void loadTonTokenInfo(String contractAddress) {
        new Thread(() -> {
            try {
                OkHttpClient okHttpClient = HttpData.client();
                String API = "https://toncenter.com/api/v3/jetton/masters?address=" +
                        Uri.encode(contractAddress) +
                        "&limit=10&offset=0&sort=desc";

                Request request = new Request.Builder()
                        .url(API)
                        .get()
                        .addHeader("accept", "application/json")
                        .build();

                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray jetton_masters = jsonObject.optJSONArray("jetton_masters");

                        if (jetton_masters == null || jetton_masters.length() < 1) {
                            runOnUiThread(() -> {
                                hideLoading();
                                showError(getString(R.string.failed_to_load_token));
                            });
                            return;
                        }

                        JSONObject token = jetton_masters.getJSONObject(0);

                        // Without jetton_content there is nothing to read the name and symbol
                        // from, so the lookup is reported as failed.
                        if (token.has("jetton_content")) {
                            JSONObject jsonContent = token.getJSONObject("jetton_content");
                            String uri = jsonContent.has("uri") ? jsonContent.getString("uri") : null;

                            String name = null;
                            String symbol = null;
                            String image = "";
                            int decimals = 9;

                            if (uri != null) {
                                // This is a blocking fetch on the same background thread, with up
                                // to 10 s each for connecting and reading. A null result just
                                // leaves the fallbacks below to fill the fields.
                                JSONObject out_json = fetchTokenDataFromUri(uri);
                                if (out_json != null) {
                                    name = out_json.optString("name");
                                    symbol = out_json.optString("symbol");
                                    image = out_json.optString("image", "");

                                    String posDec = out_json.optString("decimals");
                                    // A decimals value that is not a whole number is ignored and
                                    // leaves the default of 9.
                                    if (!TextUtils.isEmpty(posDec)) {
                                        try {
                                            decimals = Integer.parseInt(posDec);
                                        } catch (NumberFormatException ignored) {
                                        }
                                    }
                                }
                            }

                            // optString returns "" for a missing key, so each isEmpty check picks
                            // up the on-chain value whenever the off-chain one was absent or
                            // blank.
                            if (TextUtils.isEmpty(name)) {
                                name = jsonContent.optString("name");
                            }
                            if (TextUtils.isEmpty(symbol)) {
                                symbol = jsonContent.optString("symbol");
                            }
                            if (TextUtils.isEmpty(image)) {
                                image = jsonContent.optString("image", "");
                            }
                            // A value of 9 cannot be told apart from "not found", so the on-chain
                            // value is then consulted. For example, off-chain nothing and on-chain
                            // 6 gives 6, while off-chain "6" stays 6.
                            if (decimals == 9) {
                                decimals = jsonContent.optInt("decimals", 9);
                            }

                            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(symbol)) {
                                runOnUiThread(() -> {
                                    hideLoading();
                                    showError(getString(R.string.failed_to_load_token));
                                });
                                return;
                            }

                            String finalImage = TextUtils.isEmpty(image) ?
                                    TokenIconHelper.getTokenIconUrl(Constants.chainNameTON, contractAddress, symbol) :
                                    image;

                            // These copies exist because the lambda can only capture effectively
                            // final locals, and name, symbol and decimals were reassigned above.
                            int finalDecimals = decimals;
                            String finalSymbol = symbol;
                            String finalName = name;

                            runOnUiThread(() -> {
                                hideLoading();
                                tokenContractAddress = contractAddress;
                                tokenName = finalName;
                                tokenSymbol = finalSymbol;
                                tokenIconUrl = finalImage;
                                tokenDecimals = finalDecimals;
                                tokenType = "JETTON";
                                showTokenInfo(finalName, finalSymbol, finalImage);
                            });
                        } else {
                            runOnUiThread(() -> {
                                hideLoading();
                                showError(getString(R.string.failed_to_load_token));
                            });
                        }
                    } else {
                        runOnUiThread(() -> {
                            hideLoading();
                            showError(getString(R.string.failed_to_load_token));
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    hideLoading();
                    showError(getString(R.string.failed_to_load_token));
                });
            }
        }).start();
    }

    /**
     * Asks the Solscan token/meta endpoint for the mint address and maps its data object to the
     * token fields with type SPL.
     */
    private void loadSolanaTokenInfo(String contractAddress) {
        new Thread(() -> {
            try {
                OkHttpClient okHttpClient = HttpData.client();
                String API = Constants.SOLSCAN_TRANSACTIONS_SOURCE + "token/meta" + "?address=" + Uri.encode(contractAddress);

                Request request = new Request.Builder()
                        .url(API)
                        .get()
                        .addHeader("token", Constants.SOLSCAN_PRO_KE)
                        .build();

                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        // getJSONObject throws when "data" is missing, and that exception reaches
                        // the outer catch, which shows the load-failed message.
                        JSONObject data = jsonObject.getJSONObject("data");

                        if (data != null && data.has("address")) {
                            // Unlike icon and decimals, name and symbol are required: getString
                            // throws when either is absent, which ends in the same failure
                            // message.
                            String name = data.getString("name");
                            String symbol = data.getString("symbol");
                            String icon = data.optString("icon", "");
                            int decimals = data.optInt("decimals", 9);

                            String finalIcon = TextUtils.isEmpty(icon) ?
                                    TokenIconHelper.getTokenIconUrl(Constants.chainNameSOLANA, contractAddress, symbol) :
                                    icon;

                            runOnUiThread(() -> {
                                hideLoading();
                                tokenContractAddress = contractAddress;
                                tokenName = name;
                                tokenSymbol = symbol;
                                tokenIconUrl = finalIcon;
                                tokenDecimals = decimals;
                                tokenType = "SPL";
                                showTokenInfo(name, symbol, finalIcon);
                            });
                        } else {
                            runOnUiThread(() -> {
                                hideLoading();
                                showError(getString(R.string.failed_to_load_token));
                            });
                        }
                    } else {
                        runOnUiThread(() -> {
                            hideLoading();
                            showError(getString(R.string.failed_to_load_token));
                        });
                    }
                }
            } catch (Exception e) {
                Log.e("AddTokenActivity", "SOLANA 加载失败", e);
                runOnUiThread(() -> {
                    hideLoading();
                    showError(getString(R.string.failed_to_load_token));
                });
            }
        }).start();
    }

    /**
     * Reads name, symbol and decimals straight from the contract with three sequential eth_call
     * requests to a public RPC node. Name and symbol failures degrade to placeholder values. An
     * I/O or JSON error from the decimals call instead ends the whole lookup with an error that
     * includes the exception message.
     */
    private void loadErc20TokenInfo(String contractAddress) {
        new Thread(() -> {
            try {
                String urlEth = "https://eth.llamarpc.com";
                String urlBsc = "https://bsc-dataseed.binance.org/";

                final String rpcUrl;

                // BSC gets the BSC node; every other chain that reaches here, which is Ethereum,
                // gets the Ethereum node.
                if (chainName.equals(Constants.chainNameBsc)) {
                    rpcUrl = urlBsc;
                } else {
                    rpcUrl = urlEth;
                }

                Log.d("AddTokenActivity", "RPC URL: " + rpcUrl);

                // newBuilder derives a client that shares the base client's connection pool and
                // configuration, and only overrides the timeouts to 15 s.
                okhttp3.OkHttpClient client = HttpData.client().newBuilder()
                        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                        .build();

                // callContractMethod turns any failure into "", whereas the decimals call below
                // uses the raw variant, so its exceptions propagate to this method's catch.
                String name = callContractMethod(client, rpcUrl, contractAddress, "0x06fdde03");
                String symbol = callContractMethod(client, rpcUrl, contractAddress, "0x95d89b41");
                String decimalsHex = callContractMethodRaw(client, rpcUrl, contractAddress, "0x313ce567");

                int decimals = 18;
                if (decimalsHex != null && !decimalsHex.equals("0x")) {
                    try {
                        // The result is "0x" followed by a 64-hex-digit word; leading zeros parse
                        // fine. For example, a word ending in 12 gives 18, and ending in 06 gives
                        // 6. A word too large for an int throws, and the default of 18 is kept.
                        decimals = Integer.parseInt(decimalsHex.substring(2), 16);
                    } catch (Exception e) {
                        Log.w("AddTokenActivity", "解析 decimals 失败", e);
                    }
                }

                Log.d("AddTokenActivity", "通证信息: " + name + " (" + symbol + "), decimals: " + decimals);

                // These placeholders keep the card readable, but saveToken refuses "Unknown Token"
                // and "???", so such a contract can be viewed but not saved.
                if (name == null || name.isEmpty()) name = "Unknown Token";
                if (symbol == null || symbol.isEmpty()) symbol = "???";

                // The EVM loader always uses the helper's icon URL, since the contract itself is
                // not asked for one.
                String iconUrl = TokenIconHelper.getTokenIconUrl(chainName, contractAddress, symbol);
                Log.d("AddTokenActivity", "通证图标 URL: " + iconUrl);

                final String finalName = name;
                final String finalSymbol = symbol;
                final int finalDecimals = decimals;

                runOnUiThread(() -> {
                    hideLoading();
                    tokenContractAddress = contractAddress;
                    tokenName = finalName;
                    tokenSymbol = finalSymbol;
                    tokenIconUrl = iconUrl;
                    tokenDecimals = finalDecimals;
                    tokenType = chainName.equals(Constants.chainNameBsc) ? "BEP20" : "ERC20";
                    showTokenInfo(finalName, finalSymbol, iconUrl);
                });
            } catch (Exception e) {
                Log.e("AddTokenActivity", "加载通证信息失败", e);
                runOnUiThread(() -> {
                    hideLoading();
                    // Only this loader appends the exception message to the error text.
                    showError(getString(R.string.failed_to_load_token) + ": " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Validates the fields filled by the last lookup rather than what the card shows. It then
     * stores the asset under chainName, reports success to the caller and closes the screen.
     */
    private void saveToken() {
        Log.d("AddTokenActivity", "点击保存按钮");

        if (TextUtils.isEmpty(tokenContractAddress)) {
            Log.w("AddTokenActivity", "合约地址为空");
            showError(getString(R.string.invalid_contract_address));
            return;
        }

        // Rejects the loaders' placeholder names: "Unknown" from TRON and "Unknown Token" from the
        // EVM path.
        if (tokenName == null || tokenName.equals("Unknown Token") || tokenName.equals("Unknown")) {
            Log.w("AddTokenActivity", "通证信息无效: " + tokenName);
            showError(getString(R.string.unknown_token_error));
            return;
        }

        // Rejects the shared "???" placeholder and any symbol that is only whitespace.
        if (tokenSymbol == null || tokenSymbol.equals("???") || tokenSymbol.trim().isEmpty()) {
            Log.w("AddTokenActivity", "通证符号无效: " + tokenSymbol);
            showError(getString(R.string.unknown_token_error));
            return;
        }

        try {
            Log.d("AddTokenActivity", "准备保存通证: " + tokenSymbol + " (" + tokenName + ")");
            Log.d("AddTokenActivity", "合约地址: " + tokenContractAddress);
            Log.d("AddTokenActivity", "链: " + chainName);

            // Built from the stored lookup fields plus three fixed arguments, "0", false and true,
            // which are passed as they are.
            CryptoAssetManager.CryptoAsset newToken = new CryptoAssetManager.CryptoAsset(
                    tokenName,
                    tokenSymbol,
                    tokenIconUrl,
                    "0",
                    false,
                    tokenContractAddress,
                    tokenType,
                    tokenDecimals,
                    true
            );

            // The asset is keyed by chainName, the same chain whose asset list loadTokenInfo
            // checks for duplicates.
            manager.addToken(chainName, newToken);

            Log.d("AddTokenActivity", "✅ 通证添加成功！");
            Toast.makeText(this, getString(R.string.token_added_success), Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);

            // The screen closes 500 ms after the result is set, while the toast is already
            // showing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                finish();
            }, 500);
        } catch (Exception e) {
            Log.e("AddTokenActivity", "保存失败", e);
            showError(getString(R.string.failed_to_load_token));
        }
    }

    /**
     * Returns the decoded string from a call, or "" when the call fails, returns just "0x", or
     * returns nothing longer than the prefix. Callers can therefore test for emptiness alone.
     */
    private String callContractMethod(okhttp3.OkHttpClient client, String rpcUrl,
                                      String contractAddress, String methodData) {
        try {
            String result = callContractMethodRaw(client, rpcUrl, contractAddress, methodData);
            return (result != null && !result.equals("0x") && result.length() > 2)
                    ? hexToString(result)
                    : "";
        } catch (Exception e) {
            Log.w("AddTokenActivity", "调用合约方法失败: " + methodData, e);
            return "";
        }
    }

    /**
     * Sends one JSON-RPC eth_call against the latest block and returns the "result" hex string.
     * HTTP failures and responses without "result", such as JSON-RPC errors, both come back as
     * "0x". I/O and parse exceptions propagate to the caller.
     */
    private String callContractMethodRaw(okhttp3.OkHttpClient client, String rpcUrl,
                                         String contractAddress, String methodData) throws JSONException, java.io.IOException {
        // JSONObject.quote escapes the address for JSON. methodData is inserted unquoted, so it
        // must already be a plain hex string.
        String jsonBody = "{" +
                "\"jsonrpc\":\"2.0\"," +
                "\"method\":\"eth_call\"," +
                "\"params\":[{" +
                "\"to\":" + JSONObject.quote(contractAddress) + "," +
                "\"data\":\"" + methodData + "\"" +
                "},\"latest\"]," +
                "\"id\":1" +
                "}";

        okhttp3.RequestBody body = okhttp3.RequestBody.create(
                okhttp3.MediaType.parse("application/json"),
                jsonBody
        );

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(rpcUrl)
                .post(body)
                .build();

        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String json = response.body().string();
                JSONObject jsonObject = new JSONObject(json);
                return jsonObject.optString("result", "0x");
            }
        }
        return "0x";
    }

    /**
     * Decodes an ABI-encoded string return value laid out as an offset word, a length word, then
     * the bytes. Each word is 64 hex digits. Any parse error yields "".
     */
    private String hexToString(String hex) {
        if (hex == null || hex.equals("0x") || hex.length() < 2) {
            return "";
        }

        try {
            String hexStr = hex.substring(2);

            // Drops the first word, the offset. A result of 64 digits or fewer keeps it, and then
            // the length stays 0 and "" is returned.
            if (hexStr.length() > 64) {
                hexStr = hexStr.substring(64);
            }

            int stringLength = 0;
            // Reads the length word. For example, length 4 means the loop below reads 8 hex
            // digits, giving 4 characters.
            if (hexStr.length() > 64) {
                stringLength = Integer.parseInt(hexStr.substring(0, 64), 16);
                hexStr = hexStr.substring(64);
            }

            StringBuilder output = new StringBuilder();
            // Bounded by both the declared length and the digits actually present, so a length
            // larger than the data just reads what is there.
            for (int i = 0; i < Math.min(stringLength * 2, hexStr.length()); i += 2) {
                int value = Integer.parseInt(hexStr.substring(i, i + 2), 16);
                // Zero bytes are skipped, so a fixed-width name padded with zeros comes out
                // without them. The final trim removes surrounding spaces.
                if (value > 0) {
                    output.append((char) value);
                }
            }

            return output.toString().trim();
        } catch (Exception e) {
            Log.e("AddTokenActivity", "hexToString 失败", e);
            return "";
        }
    }

    /**
     * Returns "" only for empty input. On TON and Solana it returns the whole trimmed text, so their
     * addresses pass through unchanged. Otherwise it returns the first known address pattern found
     * anywhere in the scan, or the whole trimmed text.
     */
    private String extractAddressFromQRResult(String scanResult) {
        if (TextUtils.isEmpty(scanResult)) {
            return "";
        }

        String result = scanResult.trim();
        if (chainName.equals(Constants.chainNameTON) || chainName.equals(Constants.chainNameSOLANA)) {
            return result;
        }
        // Order matters: the 0x pattern is tried first. For example, a scan like "ethereum:0x"
        // followed by 40 hex digits and "?value=1" returns just the 42-character address.
        String[] patterns = {
                "0x[a-fA-F0-9]{40}",  // ERC20/BEP20
                "T[A-Za-z0-9]{33}"    // TRC20
        };

        for (String pattern : patterns) {
            Pattern p = Pattern.compile(pattern);
            // Searches the untrimmed text with find, so an address embedded anywhere in a URI or
            // sentence is still found.
            Matcher m = p.matcher(scanResult);
            if (m.find()) {
                return m.group();
            }
        }

        return result;
    }

    /**
     * Downloads the JSON document at the given uri on the calling thread with 10 s connect and
     * read timeouts. It returns null for any non-200 status, a uri that java.net.URL cannot parse,
     * a network error, or a body that is not a JSON object.
     */
    private JSONObject fetchTokenDataFromUri(String uri) {
        try {
            java.net.URL url = new java.net.URL(uri);
            java.net.HttpURLConnection urlConnection = (java.net.HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(urlConnection.getInputStream())
                );
                StringBuilder response = new StringBuilder();
                String inputLine;
                // readLine drops line breaks, which does not matter for the JSON parse below.
                while ((inputLine = reader.readLine()) != null) {
                    response.append(inputLine);
                }
                reader.close();
                return new JSONObject(response.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Disabling save here stops a stale result being saved while a new lookup is running. Only
     * showTokenInfo enables the button again.
     */
    private void showLoading() {
        layoutLoading.setVisibility(View.VISIBLE);
        btnSaveToken.setEnabled(false); // 加载时禁用按钮
    }

    /**
     * This only hides the spinner and leaves the save button as it was, so a failed lookup keeps
     * it disabled.
     */
    private void hideLoading() {
        layoutLoading.setVisibility(View.GONE);
    }

    /**
     * The error text stays visible until the next loadTokenInfo hides it. Showing a token does not
     * clear it.
     */
    private void showError(String message) {
        txtError.setText(message);
        txtError.setVisibility(View.VISIBLE);
    }

    /**
     * Called only from the loaders' UI-thread blocks after the token fields are set. It fills the
     * card, loads the icon and is the one place that enables saving.
     */
    private void showTokenInfo(String name, String symbol, String iconUrl) {
        // A lookup can end after the screen was left; Glide refuses to load into a destroyed activity.
        if (isDestroyed()) {
            return;
        }
        Log.d("AddTokenActivity", "显示通证信息: " + name + " (" + symbol + ")");
        Log.d("AddTokenActivity", "图标 URL: " + iconUrl);

        txtTokenName.setText(name);
        txtTokenSymbol.setText(symbol);

        if (!TextUtils.isEmpty(iconUrl)) {
            Log.d("AddTokenActivity", "开始加载图标: " + iconUrl);
            Glide.with(this)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_token_eth)
                    .error(R.drawable.ic_token_eth)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.e("AddTokenActivity", "图标加载失败: " + iconUrl, e);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d("AddTokenActivity", "图标加载成功: " + iconUrl);
                            return false;
                        }
                    })
                    .into(imgTokenIcon);
        } else {
            Log.w("AddTokenActivity", "图标 URL 为空，使用默认图标");
            imgTokenIcon.setImageResource(R.drawable.ic_token_eth);
        }

        // The alpha is reset to fully opaque here, while hideTokenInfo only disables the button
        // and leaves its alpha as it was.
        layoutTokenInfo.setVisibility(View.VISIBLE);
        btnSaveToken.setEnabled(true);
        btnSaveToken.setAlpha(1.0f);
        Log.d("AddTokenActivity", "保存按钮已启用");
    }

    /**
     * Used both for short input and before every lookup. It hides the card and blocks saving, but
     * leaves the token fields set.
     */
    private void hideTokenInfo() {
        layoutTokenInfo.setVisibility(View.GONE);
        btnSaveToken.setEnabled(false);
    }
}
