/*
 * Shows the wallet's token balances for one chain at a time in a swipe-to-refresh list, starting
 * on BSC and switching when the user picks another chain from a bottom sheet. Every list rebuild
 * reads entries from the shared CryptoAssetManager, skips contract tokens that
 * TokenVisibilityHelper marks hidden, and refills the single tokenItems list that TokenAdapter
 * displays. Pull-to-refresh starts background threads that query TRON, TON or Solana endpoints,
 * write formatted balances back into the manager, and then post a list rebuild to the main thread.
 * Tapping a token opens a transfer screen, a red-envelope screen or a detail screen depending on
 * the openFromConversation extra, and a successful result from the first two closes this screen.
 */
package com.leon.funwallet;

import static com.leon.funwallet.tokenSupport.Constants.*;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import coil.ComponentRegistry;
import coil.ImageLoader;
import coil.decode.SvgDecoder;
import coil.request.ImageRequest;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.leon.funwallet.redEnvelope.SendRedEnvelopeActivity;
import com.leon.funwallet.tokenSupport.Constants;
import com.leon.funwallet.tokenSupport.HttpData;
import com.leon.funwallet.tokenSupport.DoubleUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network calls run on plain new Thread workers, and every list rebuild they trigger is posted
 * back to the main thread through runOnUiThread, so tokenItems and the adapter are only touched on
 * the main thread.
 */
public class TokenMainActivity extends BaseActivity{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backing list shared by reference with tokenAdapter: every rebuild clears and refills this
     * same instance and then notifies the adapter, so it must not be reassigned, or the adapter
     * would keep showing the old list.
     */
    private List<TokenItem> tokenItems = new ArrayList<>();
    private TokenAdapter tokenAdapter;
    private RecyclerView recyclerView;

    // TRON related
    private String trxExplorerEndpointTRON = "https://api.tronscan.org/api/account?address=";
    /**
     * Written only by updateTRONBalance from the token entry whose tokenId is "_", together with
     * the upper-cased symbol and logo URL in the next two fields.
     */
    private String balanceTRON = "";
    private String symbloTRON = "";
    private String logoTRON = "";
    private List<TokenItem> tokenItemsTRON = new ArrayList<>();
    /**
     * Passed as sendToAddress when a TRON item is tapped in transfer mode.
     */
    private String sendToWalletAddress_tron;//发送目标钱包地址

    // SOLANA related
    private String trxExplorerEndpointSOLANA = "https://api.mainnet-beta.solana.com";
    /**
     * Holds the Solana balance already formatted to whole units by updateSOLANABalance before it
     * is handed to the manager.
     */
    private String balanceSOLANA = "";
    private List<TokenItem> tokenItemsSOLANA = new ArrayList<>();
    private String sendToWalletAddress_solana;//发送目标钱包地址

    // TON related
    private String trxExplorerEndpointTON = "https://toncenter.com/api/v3/walletInformation?address=";
    /**
     * Base for the jetton wallets query; updateTONSubBalance appends the owner address and a limit
     * of 100.
     */
    private String trxExplorerEndpointSubCoinTON = "https://toncenter.com/api/v3/jetton/wallets?owner_address=";
    /**
     * Holds the TON balance formatted with 9 decimals by updateTONBalance before it is stored in
     * the manager.
     */
    private String balanceTON = "";
    private List<TokenItem> tokenItemsTON = new ArrayList<>();
    private String sendToWalletAddress_ton;//发送目标钱包地址

    /**
     * Recipient details read from the launching intent and forwarded unchanged to the wallet
     * screens in transfer mode; each is null when its extra is absent.
     */
    private String sendToUserName;
    private String sendToUserID;
    private int openFromConversation;//打开来源：1 向用户转账，2 群聊红包，其他为查看详情

    //用户头像
    private String sendToUserAvatar;
    /**
     * Recipient address forwarded for Ethereum and BSC items; TRON, TON and Solana use their own
     * sendToWalletAddress_ fields instead.
     */
    private String sendToAddress;
    //红包群聊里的+
    private String groupChatId;
    /**
     * Together with groupChatId and the sender fields below, forwarded only to
     * SendRedEnvelopeActivity when openFromConversation is 2.
     */
    private String groupChatName;
    private String fromHeadUrl;
    private String fromNickName;

    private LinearLayout selectChainBlock;
    /**
     * Chain last picked in the chain sheet. It stays null until the first pick, so until then
     * refreshList only stops the spinner and the manage-tokens sheet falls back to the header
     * text.
     */
    private Chain selectChain;

    /**
     * Answers whether a contract token is hidden on a chain; every list rebuild consults it, so it
     * must be created before initView builds the first list.
     */
    private TokenVisibilityHelper visibilityHelper;
    /**
     * Process-wide asset store from CryptoAssetManager.getInstance(); list rebuilds read from it
     * and the refresh threads write balances into it.
     */
    private CryptoAssetManager manager;

    private ImageView chainIcon;
    private TextView chainName;

    /**
     * Recreated each time the chain sheet opens, from the balances the manager holds at that
     * moment.
     */
    private ChainAdapter chainAdapter;

    //钱包页跳转
    private ActivityResultLauncher<Intent> tronWalletLauncher;
    private ActivityResultLauncher<Intent> tonWalletLauncher;
    private ActivityResultLauncher<Intent> solanaWalletLauncher;
    private ActivityResultLauncher<Intent> ethWalletLauncher;

    private ActivityResultLauncher<Intent> sendEnvelopeLauncher;
    private ActivityResultLauncher<Intent> manageTokenLauncher;//Token管理隐藏/删除返回

    /**
     * Holds the most recently created instance; it is assigned in onCreate and not cleared
     * anywhere in this class, so code that reads it may reach an activity that has already
     * finished.
     */
    public static TokenMainActivity g_instance;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any view work so that code reaching g_instance during setup already sees
        // this activity.
        g_instance = this;
        setContentView(R.layout.layout_main_token);

        // register forResult
        tronWalletLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // back close
                        if (result.getResultCode() == RESULT_OK) {
                            finish();
                        }
                    }
                }
        );
        // The TON, Solana and Ethereum/BSC launchers below follow the same close-on-success rule
        // as the TRON one.
        tonWalletLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // back close
                        if (result.getResultCode() == RESULT_OK) {
                            finish();
                        }
                    }
                }
        );
        solanaWalletLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // back close
                        if (result.getResultCode() == RESULT_OK) {
                            finish();
                        }
                    }
                }
        );
        ethWalletLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // back close
                        if (result.getResultCode() == RESULT_OK) {
                            finish();
                        }
                    }
                }
        );
        // A red envelope sent successfully also closes this screen; a cancelled one leaves the
        // list in place.
        sendEnvelopeLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // 处理返回结果
                        if (result.getResultCode() == RESULT_OK) {
                            // 关闭当前界面
                            finish();
                        }
                    }
                }
        );
        // Only RESULT_OK from ManageTokenActivity rebuilds the list, so that tokens hidden or
        // added there show up; a cancelled return leaves the list as it was.
        manageTokenLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        refreshCurrentChainTokens();
                    }
                }
        );
        getWindow().setStatusBarColor(getColor(R.color.my_address_top_bg_color));
        toolbar();
        toolbar().setBackgroundResource(R.color.my_address_top_bg_color);

        setTitle(HexUtils.formatAddress(addressETH));

        // Must exist before initView runs, because initAlphaTokens checks hidden tokens through
        // it.
        visibilityHelper = new TokenVisibilityHelper(this);

        // Defaults to 0 when the extra is missing. Value 1 selects transfer mode and 2
        // red-envelope mode in handleItemClick; 0 and 1 also decide which chains getChains offers.
        openFromConversation = getIntent().getIntExtra("openFromConversation", 0);
        // Missing string extras come back as null and are forwarded as null in the launch intents
        // built later.
        sendToUserName = getIntent().getStringExtra("sendToUserName");
        sendToUserID = getIntent().getStringExtra("sendToUserID");
        sendToUserAvatar = getIntent().getStringExtra("sendToUserAvatar");
        sendToAddress = getIntent().getStringExtra("sendToAddress");
        sendToWalletAddress_tron = getIntent().getStringExtra("sendToWalletAddress_tron");
        sendToWalletAddress_ton = getIntent().getStringExtra("sendToWalletAddress_ton");
        sendToWalletAddress_solana = getIntent().getStringExtra("sendToWalletAddress_solana");

        groupChatId = getIntent().getStringExtra("groupChatId");
        groupChatName = getIntent().getStringExtra("groupChatName");
        fromNickName = getIntent().getStringExtra("fromNickName");
        fromHeadUrl = getIntent().getStringExtra("fromHeadUrl");

        // Runs last, so the first list is built only after the intent fields and visibilityHelper
        // are in place.
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the manage-tokens action into the toolbar menu; returning true makes the menu
        // visible.
        getMenuInflater().inflate(R.menu.menu_token_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The manage-tokens item opens a bottom sheet; any other item falls through to the
        // superclass handling.
        if (id == R.id.action_manage_tokens) {
            showManageTokensBottomSheet();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // 初始化 CryptoAssetManager，确保加载自定义 token
        manager = CryptoAssetManager.getInstance();
        // Custom tokens for all five chains are loaded before the first list is built, because
        // initAlphaTokens and later rebuilds read only what the manager already holds.
        manager.loadCustomTokensFromStorage(chainNameEth);
        manager.loadCustomTokensFromStorage(chainNameBsc);
        manager.loadCustomTokensFromStorage(chainNameTRON);
        manager.loadCustomTokensFromStorage(chainNameTON);
        manager.loadCustomTokensFromStorage(chainNameSOLANA);
        
        selectChainBlock = findViewById(R.id.select_chain_block);
        chainIcon = findViewById(R.id.chain_icon);
        chainName = findViewById(R.id.chain_name);

        // 设置选择链的点击事件
        selectChainBlock.setOnClickListener(v -> {
            // Taps that DoubleUtils.isFastDoubleClick() reports as too fast are dropped, so rapid
            // taps do not stack several chain sheets.
            if (!DoubleUtils.isFastDoubleClick()) {
                changeChainClick(); // 如果没有快速点击，调用 changeChainClick()
            }
        });

        // 初始化 SwipeRefreshLayout
        refreshLayout = findViewById(R.id.refresh_layout);

        // 初始化 RecyclerView
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 初始化 Token 列表
        initAlphaTokens();

        // 设置刷新事件
        refreshLayout.setOnRefreshListener(this::refreshList);
    }

    // Token 项数据类
    public class TokenItem {
        /**
         * Chain label used by handleItemClick to pick the wallet screen; it must equal one of the
         * chain-name constants for a transfer to open.
         */
        private String chainName;
        private String name;
        private String symbol;
        private String balance;
        private String iconUrl;
        /**
         * Null for every item created in this class; a non-null value would skip both the icon and
         * the tap handling in TokenAdapter.
         */
        private String token;
        private String tokenContract;
        private String tokenType;
        /**
         * Decimal places of the token, forwarded to the next screen unchanged.
         */
        private int tokenDecimals;

        public TokenItem(String chainName, String name, String symbol, String balance, String iconUrl, String token, String tokenContract, String tokenType, int tokenDecimals) {
            this.chainName = chainName;
            this.name = name;
            this.symbol = symbol;
            this.balance = balance;
            this.iconUrl = iconUrl;
            this.token = token;
            this.tokenContract = tokenContract;
            this.tokenType = tokenType;
            this.tokenDecimals = tokenDecimals;
        }

        public String getChainName() { return chainName; }
        public String getName() { return name; }
        public String getSymbol() { return symbol; }
        public String getBalance() { return balance; }
        public String getIconUrl() { return iconUrl; }
        public String getToken() { return token; }
        public String getTokenContract() { return tokenContract; }
        public String getTokenType() { return tokenType; }
        public int getTokenDecimals() { return tokenDecimals; }
    }

    // Token 项的 RecyclerView 适配器
    public class TokenAdapter extends RecyclerView.Adapter<TokenAdapter.TokenViewHolder> {
        /**
         * Holds the same list instance as tokenItems, so clearing and refilling that field and
         * then calling notifyDataSetChanged is enough to update this adapter.
         */
        private final List<TokenItem> tokenList;
        private final Context context;

        public TokenAdapter(Context context, List<TokenItem> tokenList) {
            this.context = context;
            this.tokenList = tokenList;
        }

        @NonNull
        @Override
        public TokenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_item_token, parent, false);
            return new TokenViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TokenViewHolder holder, int position) {
            final TokenItem item = tokenList.get(position);
            holder.nameTextView.setText(item.getName());
            holder.symbolTextView.setText(item.getSymbol());
            // Balance text is normalised through formatBalanceByLocale, so a stored "12.50000000"
            // shows as "12.5".
            holder.balanceTextView.setText(formatBalanceByLocale(holder.itemView.getContext(), item.getBalance()));
            // Hidden first so that a recycled holder never keeps the previous row's icon when the
            // current row carries a token value.
            holder.tokenIconImageView.setVisibility(View.GONE);
            if(item.getToken() == null) {
                holder.tokenIconImageView.setVisibility(View.VISIBLE);
                // Native coins of the known chains are matched by display name and use bundled
                // drawables; any other name loads its picture from iconUrl.
                if(item.getName().equals(chainNameSOLANA)) {
                    holder.tokenIconImageView.setImageResource(logoSOLANA);
                } else if(item.getName().equals(chainNameTON)) {
                    holder.tokenIconImageView.setImageResource(logoTON);
                } else if(item.getName().equals(chainNameTRON)) {
                    holder.tokenIconImageView.setImageResource(Constants.logoTRON);
                } else if(item.getName().equals(chainNameLINK)) {
                    holder.tokenIconImageView.setImageResource(logoLINK);
                } else if(item.getName().equals(chainNameEth)) {
                    holder.tokenIconImageView.setImageResource(logoETH);
                } else if(item.getName().equals(chainNameBsc)) {
                    holder.tokenIconImageView.setImageResource(logoBSC);
                } else {
                    // 兼容 png 和 svg 两种格式，并设置 URL 加载图片
                    if (item.getIconUrl().contains(".svg")) {
                        // 使用 Coil 加载 SVG 图标
                        ImageLoader svgImageLoader = new ImageLoader.Builder(context)
                                .components(new ComponentRegistry.Builder()
                                        .add(new SvgDecoder.Factory())  // 启用 SVG 解码
                                        .build())
                                .build();

                        ImageRequest request = new ImageRequest.Builder(context)
                                .data(item.getIconUrl())
                                .target(holder.tokenIconImageView)
                                .build();

                        svgImageLoader.enqueue(request);
                    } else {
                        // 使用 Glide 加载 PNG 或其他格式图标
                        Glide.with(context)
                                .load(item.getIconUrl())
                                .into(holder.tokenIconImageView);
                    }
                }
            }

            // 设置点击事件
            holder.itemView.setOnClickListener(v -> handleItemClick(item));
        }

        @Override
        public int getItemCount() {
            return tokenList.size();
        }

        /**
         * 处理 RecyclerView 项的点击事件
         */
        private void handleItemClick(TokenItem item) {
            // Only rows whose token is null react to taps, which covers every row built in this
            // class.
            if(item.getToken() == null) {
                // 处理主代币点击事件
                Intent intent;

                // Transfer mode picks the wallet screen from the item's chain label and passes the
                // recipient; each screen starts through its own launcher so that RESULT_OK can
                // close this picker.
                if(openFromConversation == 1) {
                    if(item.getChainName().equals(chainNameTRON)) {
                        intent = new Intent(context, TRONWalletActivity.class);

                        intent.putExtra("tokenContract", item.getTokenContract());
                        intent.putExtra("tokenType", item.getTokenType());
                        intent.putExtra("tokenName", item.getName());
                        intent.putExtra("tokenDecimals", item.getTokenDecimals());
                        intent.putExtra("symbol", item.getSymbol());
                        // A null icon URL is sent as an empty string, so the receiving screen
                        // always gets a non-null iconUrl extra.
                        intent.putExtra("iconUrl", item.getIconUrl() != null ? item.getIconUrl() : "");

                        intent.putExtra("openFromConversation", 1);
                        intent.putExtra("sendToUserName", sendToUserName);
                        intent.putExtra("sendToUserID", sendToUserID);
                        intent.putExtra("sendToUserAvatar", sendToUserAvatar);
                        // TRON transfers send the recipient's TRON address here, not the generic
                        // sendToAddress.
                        intent.putExtra("sendToAddress", sendToWalletAddress_tron);

                        tronWalletLauncher.launch(intent);
                    } else if(item.getChainName().equals(chainNameTON)) {
                        intent = new Intent(context, TONWalletActivity.class);

                        intent.putExtra("tokenContract", item.getTokenContract());
                        intent.putExtra("tokenType", item.getTokenType());
                        intent.putExtra("tokenName", item.getName());
                        intent.putExtra("tokenDecimals", item.getTokenDecimals());
                        intent.putExtra("symbol", item.getSymbol());
                        intent.putExtra("iconUrl", item.getIconUrl() != null ? item.getIconUrl() : "");

                        intent.putExtra("openFromConversation", 1);
                        intent.putExtra("sendToUserName", sendToUserName);
                        intent.putExtra("sendToUserID", sendToUserID);
                        intent.putExtra("sendToUserAvatar", sendToUserAvatar);
                        intent.putExtra("sendToAddress", sendToWalletAddress_ton);

                        tonWalletLauncher.launch(intent);
                    } else if(item.getChainName().equals(chainNameSOLANA)) {
                        intent = new Intent(context, SOLANAWalletActivity.class);

                        intent.putExtra("tokenContract", item.getTokenContract());
                        intent.putExtra("tokenType", item.getTokenType());
                        intent.putExtra("tokenName", item.getName());
                        intent.putExtra("tokenDecimals", item.getTokenDecimals());
                        intent.putExtra("symbol", item.getSymbol());
                        intent.putExtra("iconUrl", item.getIconUrl() != null ? item.getIconUrl() : "");

                        intent.putExtra("openFromConversation", 1);
                        intent.putExtra("sendToUserName", sendToUserName);
                        intent.putExtra("sendToUserID", sendToUserID);
                        intent.putExtra("sendToUserAvatar", sendToUserAvatar);
                        intent.putExtra("sendToAddress", sendToWalletAddress_solana);

                        solanaWalletLauncher.launch(intent);
                    } else if(item.getChainName().equals(chainNameEth) || item.getChainName().equals(chainNameBsc)) {
                        intent = new Intent(context, EthereumWalletActivity.class);

                        intent.putExtra("tokenContract", item.getTokenContract());
                        intent.putExtra("tokenType", item.getTokenType());
                        intent.putExtra("tokenName", item.getName());
                        intent.putExtra("tokenDecimals", item.getTokenDecimals());
                        intent.putExtra("symbol", item.getSymbol());
                        intent.putExtra("iconUrl", item.getIconUrl() != null ? item.getIconUrl() : "");

                        intent.putExtra("openFromConversation", 1);
                        intent.putExtra("sendToUserName", sendToUserName);
                        intent.putExtra("sendToUserID", sendToUserID);
                        intent.putExtra("sendToUserAvatar", sendToUserAvatar);
                        intent.putExtra("sendToAddress", sendToAddress);

                        ethWalletLauncher.launch(intent);
                    } else {
                        return;
                    }
                }else {
                    // Red-envelope mode sends into the group chat named by the intent extras and
                    // passes the sender's nickname and avatar along.
                    if(openFromConversation == 2) {
                        intent = new Intent(context, SendRedEnvelopeActivity.class);

                        intent.putExtra("tokenContract", item.getTokenContract());
                        intent.putExtra("tokenType", item.getTokenType());
                        intent.putExtra("tokenName", item.getName());
                        intent.putExtra("tokenDecimals", item.getTokenDecimals());
                        intent.putExtra("symbol", item.getSymbol());
                        intent.putExtra("iconUrl", item.getIconUrl() != null ? item.getIconUrl() : "");

                        intent.putExtra("openFromConversation", 2);

                        intent.putExtra("groupChatId", groupChatId);
                        intent.putExtra("groupChatName", groupChatName);

                        intent.putExtra("fromNickName", fromNickName);
                        intent.putExtra("fromHeadUrl", fromHeadUrl);

                        sendEnvelopeLauncher.launch(intent);
                    } else {
                        // Any mode other than 1 and 2 opens the detail screen with plain
                        // startActivity, so no result comes back and this screen stays open.
                        intent = new Intent(context, NewTokenDetailActivity.class);

                        intent.putExtra("chainName", item.getChainName());
                        intent.putExtra("tokenName", item.getName());
                        intent.putExtra("symbol", item.getSymbol());

                        intent.putExtra("tokenContract", item.getTokenContract());
                        intent.putExtra("tokenDecimals", item.getTokenDecimals());
                        intent.putExtra("tokenType", item.getTokenType());
                        intent.putExtra("iconUrl", item.getIconUrl() != null ? item.getIconUrl() : "");

                        context.startActivity(intent);
                    }
                }
            }
        }

        /**
         * ViewHolder 持有 Token 项 UI 元素的类
         */
        static class TokenViewHolder extends RecyclerView.ViewHolder {
            TextView nameTextView;
            TextView symbolTextView;
            TextView balanceTextView;
            ImageView tokenIconImageView;

            public TokenViewHolder(@NonNull View itemView) {
                super(itemView);
                nameTextView = itemView.findViewById(R.id.token_name);
                symbolTextView = itemView.findViewById(R.id.token_symbol);
                balanceTextView = itemView.findViewById(R.id.token_balance);
                tokenIconImageView = itemView.findViewById(R.id.token_icon_imageview);
            }
        }
    }

    /**
     * Blocking GET that returns the parsed JSON body on HTTP 200, and null on any other status or
     * on any exception, including a body that is not a JSON object. It must run off the main
     * thread; in this class only the TON detail worker calls it.
     */
    private static JSONObject fetchTokenDataFromUri(String uriString) {
        try {
            URL url = new URL(uriString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // readLine strips line breaks, which JSON parsing does not need, so the lines are
                // simply joined.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                return new JSONObject(response.toString());
            } else {
                // Any non-200 status is logged to stderr and falls through to the null return.
                System.err.println("Failed to fetch data from URI: " + uriString + " (HTTP " + responseCode + ")");
            }
        } catch (Exception e) {
            System.err.println("Error fetching data from URI: " + uriString);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shortens strings longer than 12 characters to the first six, "..." and the last six, so
     * "0x1234567890abcdef" (18 characters) becomes "0x1234...abcdef"; a string of 12 or fewer
     * characters is returned as is.
     */
    private String formatAddress(String address) {
        if (address.length() > 12) {
            return address.substring(0, 6) + "..." + address.substring(address.length() - 6);
        }
        return address;
    }

    /**
     * Returns null or empty input unchanged. Otherwise commas become points, the value is parsed
     * as a double and printed with up to six decimals and no grouping, so "12,50" becomes "12.5".
     * A string with both separators, such as "1,234.5", turns into "1.234.5", fails to parse and
     * is returned unchanged.
     */
    private static String formatBalanceByLocale(Context context, String balance) {
        if (balance == null || balance.isEmpty()) {
            return balance;
        }

        // 清洗字符串：去除空格，处理逗号和点
        String cleaned = balance.trim().replace(',', '.');
        try {
            // 1. 解析字符串为双精度浮点数
            double value = Double.parseDouble(cleaned);

            // 2. 使用 Locale.US 写法（点作为小数点）
            java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols(java.util.Locale.US);
            // Locale.US symbols keep the point as decimal separator whatever the device locale;
            // DecimalFormat rounds the seventh decimal half-even, so 2.1234567 shows as 2.123457.
            java.text.DecimalFormat df = new java.text.DecimalFormat("#.######", symbols);

            // 3. 格式化输出
            return df.format(value);
        } catch (NumberFormatException e) {
            // 如果解析失败，返回原字符串
            return balance;
        }
    }

    /**
     * Turns a raw integer amount into whole units by dividing by 10^decimalDigits and truncating
     * at six decimals: 1234567890 with 9 decimals is 1.234567890, cut to "1.234567", and
     * 1500000000 with 9 gives "1.5" once trailing zeros drop. decimalDigits must lie in
     * 0..999999999 or pow throws ArithmeticException, which each caller's catch block absorbs.
     */
    private String getBanlanceFormat(BigDecimal balance, int decimalDigits) {
        BigDecimal divisor = BigDecimal.TEN.pow(decimalDigits);

        // 除法 + 保留小数 + 向下取整
        BigDecimal result = balance.divide(
                divisor,
                6, // 保留小数位数
                RoundingMode.DOWN // 向下取整
        );

        // 去掉无意义的 0，并固定格式（避免 1e-6 / 1E+2）
        DecimalFormat df = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
        return df.format(result);
    }

    public class ChainAdapter extends RecyclerView.Adapter<ChainAdapter.ChainViewHolder> {

        private final List<Chain> chains;
        /**
         * Null until setOnItemClickListener is called; taps before that are ignored by the null
         * check in onBindViewHolder.
         */
        private OnItemClickListener onItemClickListener;

        public ChainAdapter(List<Chain> chains) {
            this.chains = chains;
        }

        @NonNull
        @Override
        public ChainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chain_item, parent, false);
            return new ChainViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ChainViewHolder holder, int position) {
            final Chain chain = chains.get(position);

            // 绑定数据
            holder.chainIconImageView.setVisibility(View.GONE);
            // Every Chain from getChains has a null token and a null logo, so each row shows an
            // icon and the named chains use bundled drawables; the Glide branch would load from
            // the logo field.
            if(chain.getToken() == null) {
                holder.chainIconImageView.setVisibility(View.VISIBLE);
                if(chain.getName().equals(chainNameSOLANA)) {
                    holder.chainIconImageView.setImageResource(logoSOLANA);
                } else if(chain.getName().equals(chainNameTON)) {
                    holder.chainIconImageView.setImageResource(logoTON);
                } else if(chain.getName().equals(chainNameTRON)) {
                    holder.chainIconImageView.setImageResource(Constants.logoTRON);
                } else if(chain.getName().equals(chainNameLINK)) {
                    holder.chainIconImageView.setImageResource(logoLINK);
                } else if(chain.getName().equals(chainNameEth)) {
                    holder.chainIconImageView.setImageResource(logoETH);
                } else if(chain.getName().equals(chainNameBsc)) {
                    holder.chainIconImageView.setImageResource(logoBSC);
                } else {
                    // 在线图标
                    Glide.with(TokenMainActivity.this).load(chain.getLogo()).into(holder.chainIconImageView);
                }
            }
            holder.chainName.setText(chain.getName());
            // The balance comes from the snapshot taken when the sheet opened; the rows do not
            // update while the sheet is showing.
            holder.chainBalance.setText(formatBalanceByLocale(holder.itemView.getContext(), chain.getBalance()));
            holder.chainSymbol.setText(chain.getSymbol());

            // 设置项点击事件
            holder.itemView.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // The position passed is the one captured at bind time; the listener set in
                    // changeChainClick uses only the Chain.
                    onItemClickListener.onItemClick(position, chain);
                }
            });
        }

        @Override
        public int getItemCount() {
            return chains.size();
        }

        // 点击监听接口
        public interface OnItemClickListener {
            void onItemClick(int position, Chain chain);
        }

        // 设置点击监听器
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.onItemClickListener = listener;
        }

        public static class ChainViewHolder extends RecyclerView.ViewHolder {
            ImageView chainIconImageView;
            TextView chainName;
            TextView chainBalance;
            TextView chainSymbol;

            public ChainViewHolder(@NonNull View itemView) {
                super(itemView);
                chainIconImageView = itemView.findViewById(R.id.chain_icon_imageview);
                chainName = itemView.findViewById(R.id.chain_name);
                chainBalance = itemView.findViewById(R.id.chain_balance);
                chainSymbol = itemView.findViewById(R.id.chain_symbol);
            }
        }
    }

    /**
     * Row data for the chain sheet; token and logo are null for every entry built by getChains.
     */
    public class Chain {
        private String token;
        private String name;
        private String balance;
        private String symbol;
        private String logo;

        public Chain(String token, String name, String balance, String symbol, String logo) {
            this.token = token;
            this.name = name;
            this.balance = balance;
            this.symbol = symbol;
            this.logo = logo;
        }

        public String getToken() {
            return token;
        }

        public String getName() {
            return name;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getBalance() {
            return balance;
        }

        public String getLogo() {
            return logo;
        }
    }

    /**
     * Builds the chain sheet from the manager's current main-coin balances, looked up by the keys
     * "Ethereum", "Binance", "TRON", "TON" and "Solana". Ethereum and BSC are always added, and
     * TRON, TON and Solana only in modes 0 and 1. In mode 2 the Ethereum entry is then removed, so
     * the sheet shows BSC alone; any other mode value shows Ethereum and BSC.
     */
    private List<Chain> getChains() {
        List<Chain> items = new ArrayList<>();
        items.add(new Chain(null,chainNameEth, manager.getAsset("Ethereum").getBalance(), manager.getAsset("Ethereum").getSymbol(), null));
        items.add(new Chain(null,chainNameBsc, manager.getAsset("Binance").getBalance(), manager.getAsset("Binance").getSymbol(), null));

        if(openFromConversation == 0 || openFromConversation == 1) {
            items.add(new Chain(null,chainNameTRON, manager.getAsset("TRON").getBalance(), manager.getAsset("TRON").getSymbol(), null));
            items.add(new Chain(null,chainNameTON, manager.getAsset("TON").getBalance(), manager.getAsset("TON").getSymbol(), null));
            items.add(new Chain(null,chainNameSOLANA, manager.getAsset("Solana").getBalance(), manager.getAsset("Solana").getSymbol(), null));
        }
        try {
            if(openFromConversation == 2) {
                // Use iterator to safely remove elements from list (avoid ConcurrentModificationException)
                Iterator<Chain> iterator = items.iterator();
                while (iterator.hasNext()) {
                    Chain item = iterator.next();
                    // Matching is by name, so every entry named chainNameEth is removed, not just
                    // the first.
                    if(item.getName().equals(chainNameEth)) {
                        iterator.remove();
                        continue;
                    }
                }
            }
        }catch (Exception e) {
            // Silently ignore exceptions
        }
        return items;
    }

    /**
     * Builds the first list for BSC, the starting chain, and creates tokenAdapter around
     * tokenItems. selectChain stays null here, so pull-to-refresh fetches nothing until a chain is
     * chosen from the sheet.
     */
    private void initAlphaTokens() {
        // 添加 BSC 代币
        for (CryptoAssetManager.CryptoAsset asset : manager.getAssetsByChain(Constants.chainNameBsc)) {
            // 检查该 token 是否被隐藏
            String tokenContract = asset.getTokenContract();
            // Only entries with a non-blank contract can be hidden; an entry without a contract is
            // always listed.
            if (tokenContract != null && !tokenContract.trim().isEmpty()) {
                if (visibilityHelper.isTokenHidden(Constants.chainNameBsc, tokenContract)) {
                    // 跳过隐藏的 token
                    continue;
                }
            }
            // 使用 asset 的 icon 字段，如果为空则从 TokenIconHelper 获取
            String iconUrl = asset.getIcon();
            // A blank icon falls back to TokenIconHelper, keyed by chain, contract and symbol.
            if (iconUrl == null || iconUrl.trim().isEmpty()) {
                iconUrl = TokenIconHelper.getTokenIconUrl(Constants.chainNameBsc, tokenContract, asset.getSymbol());
            }
            // token is passed as null, so the row shows an icon and responds to taps.
            tokenItems.add(new TokenItem(Constants.chainNameBsc, asset.getName(), asset.getSymbol(), asset.getBalance(), iconUrl, null, asset.getTokenContract(), asset.getTokenType(), asset.getTokenDecimals()));
        }

        // The header text doubles as the current-chain key for refreshCurrentChainTokens and for
        // the manage-tokens sheet.
        chainName.setText(chainNameBsc);
        chainIcon.setImageResource(logoBSC);

        tokenAdapter = new TokenAdapter(this, tokenItems);
        // 设置适配器
        recyclerView.setAdapter(tokenAdapter);
    }

    // change chain click
    private void changeChainClick() {
        // BottomSheetDialog
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        // A fresh sheet and a new ChainAdapter are built on every open, so the balances shown
        // reflect the manager at that moment.
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
        bottomSheetDialog.setContentView(sheetView);

        // 获取屏幕高度
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;

        // 初始化 RecyclerView
        RecyclerView recyclerView = sheetView.findViewById(R.id.chain_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 设置适配器 Item Click
        chainAdapter = new ChainAdapter(getChains());
        recyclerView.setAdapter(chainAdapter);
        // Picking a chain closes the sheet, stores the choice for refreshList and the
        // manage-tokens sheet, and rebuilds the list for it.
        chainAdapter.setOnItemClickListener((position, chainItem) -> {
            bottomSheetDialog.dismiss(); // 关闭底部弹窗
            selectChain = chainItem;
            showSelectTokenList(chainItem);
        });

        // 点击关闭按钮
        ImageView close_button = sheetView.findViewById(R.id.close_button);
        close_button.setOnClickListener(v -> {
            bottomSheetDialog.dismiss(); // 关闭底部弹窗
        });

        // 显示底部弹窗
        bottomSheetDialog.show();
    }

    // showManageTokensBottomSheet click
    private void showManageTokensBottomSheet() {
        // The sheet offers only two actions: open ManageTokenActivity for the current chain, or
        // cancel.
        com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog =
                new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_manage_tokens, null);
        bottomSheetDialog.setContentView(sheetView);

        // Add/Hide Tokens 按钮点击事件
        sheetView.findViewById(R.id.btn_add_hide_tokens).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // 跳转到 ManageTokenActivity，传递当前链信息
            Intent intent = new Intent(this, ManageTokenActivity.class);
            // 获取当前选中的链，如果没有则使用当前显示的链名
            String currentChain = selectChain != null ? selectChain.getName() : chainName.getText().toString();
            intent.putExtra("chainName", currentChain);
            // Launched through manageTokenLauncher, so an OK result rebuilds the list via
            // refreshCurrentChainTokens.
            manageTokenLauncher.launch(intent);
        });

        // Cancel 按钮点击事件
        sheetView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.show();
    }

    /**
     * 刷新当前链的 token 列表
     */
    private void refreshCurrentChainTokens() {
        // Uses the header text rather than selectChain as the chain key, so it also works before
        // any chain is picked; each rebuilt item takes that text as its chain label.
        String currentChain = chainName.getText().toString();
        Log.d("TokenMainActivity", "刷新链通证列表: " + currentChain);
        
        // 清空当前列表
        tokenItems.clear();
        
        // 根据当前链重新加载 token 列表
        List<CryptoAssetManager.CryptoAsset> assetList = manager.getAssetsByChain(currentChain);
        
        for (CryptoAssetManager.CryptoAsset asset : assetList) {
            // 检查该 token 是否被隐藏
            String tokenContract = asset.getTokenContract();
            if (tokenContract != null && !tokenContract.trim().isEmpty()) {
                if (visibilityHelper.isTokenHidden(currentChain, tokenContract)) {
                    // 跳过隐藏的 token
                    Log.d("TokenMainActivity", "跳过隐藏的通证: " + asset.getSymbol());
                    continue;
                }
            }
            // 使用 asset 的 icon 字段，如果为空则从 TokenIconHelper 获取
            String iconUrl = asset.getIcon();
            if (iconUrl == null || iconUrl.trim().isEmpty()) {
                iconUrl = TokenIconHelper.getTokenIconUrl(currentChain, tokenContract, asset.getSymbol());
            }
            tokenItems.add(new TokenItem(currentChain, asset.getName(), asset.getSymbol(), asset.getBalance(), iconUrl, null, asset.getTokenContract(), asset.getTokenType(), asset.getTokenDecimals()));
        }
        
        // 通知适配器数据已更改
        tokenAdapter.notifyDataSetChanged();
        Log.d("TokenMainActivity", "刷新完成，显示 " + tokenItems.size() + " 个通证");
    }

    // refresh call
    private void refreshList() {
        // Only TRON, TON and Solana have fetchers; for Ethereum, BSC, or when no chain has been
        // picked, nothing is requested.
        if(selectChain != null && selectChain.getToken() == null) {
            if(selectChain.getName().equals(chainNameTRON)) {
                updateTRONBalance();
            } else if(selectChain.getName().equals(chainNameTON)) {
                updateTONBalance();
            } else if(selectChain.getName().equals(chainNameSOLANA)) {
                updateSOLANABalance();
            }
        }
        // new Handler() binds to the calling thread's looper, here the main one. The spinner stops
        // after 3000 ms whether or not the fetch threads have finished, and showSelectTokenList
        // may stop it earlier.
        new Handler().postDelayed(() -> refreshLayout.setRefreshing(false), 3000); // 3秒后停止刷新
    }

    // showSelectTokenList
    private void showSelectTokenList(Chain chain) {
        // 清空列表
        tokenItems.clear();

        // Rebuilds the list for chain: it clears tokenItems, updates the header text and icon,
        // then refills from the manager's entries for that chain, skipping hidden contract tokens.
        // Every caller runs on the main thread, both the chain sheet and the refresh threads
        // through runOnUiThread.
        chainName.setText(chain.getName());
        
        List<CryptoAssetManager.CryptoAsset> assetListEth = manager.getAssetsByChain(Constants.chainNameEth);
        List<CryptoAssetManager.CryptoAsset> assetListBsc = manager.getAssetsByChain(Constants.chainNameBsc);
        List<CryptoAssetManager.CryptoAsset> assetListTron = manager.getAssetsByChain(Constants.chainNameTRON);
        List<CryptoAssetManager.CryptoAsset> assetListTon = manager.getAssetsByChain(Constants.chainNameTON);
        List<CryptoAssetManager.CryptoAsset> assetListSolana = manager.getAssetsByChain(Constants.chainNameSOLANA);
        
        // A chain name that matches none of the five branches leaves the list empty, with the
        // header showing the new name and the icon unchanged.
        if(chain.getName().equals(chainNameTRON)) {
            chainIcon.setImageResource(Constants.logoTRON);
            for (CryptoAssetManager.CryptoAsset asset : assetListTron) {
                // 检查该 token 是否被隐藏
                String tokenContract = asset.getTokenContract();
                if (tokenContract != null && !tokenContract.trim().isEmpty()) {
                    if (visibilityHelper.isTokenHidden(Constants.chainNameTRON, tokenContract)) {
                        // 跳过隐藏的 token
                        continue;
                    }
                }
                // 使用 asset 的 icon 字段，如果为空则从 TokenIconHelper 获取
                String iconUrl = asset.getIcon();
                if (iconUrl == null || iconUrl.trim().isEmpty()) {
                    iconUrl = TokenIconHelper.getTokenIconUrl(Constants.chainNameTRON, tokenContract, asset.getSymbol());
                }
                // Item labels in the TRON, TON and Solana branches are the literals "TRON", "TON"
                // and "Solana", while handleItemClick compares against chainNameTRON, chainNameTON
                // and chainNameSOLANA, so a transfer opens only if those strings agree.
                tokenItems.add(new TokenItem("TRON", asset.getName(), asset.getSymbol(), asset.getBalance(), iconUrl, null, asset.getTokenContract(), asset.getTokenType(), asset.getTokenDecimals()));
            }
        }else if(chain.getName().equals(chainNameTON)) {
            chainIcon.setImageResource(logoTON);
            for (CryptoAssetManager.CryptoAsset asset : assetListTon) {
                // 检查该 token 是否被隐藏
                String tokenContract = asset.getTokenContract();
                if (tokenContract != null && !tokenContract.trim().isEmpty()) {
                    if (visibilityHelper.isTokenHidden(Constants.chainNameTON, tokenContract)) {
                        // 跳过隐藏的 token
                        continue;
                    }
                }
                // 使用 asset 的 icon 字段，如果为空则从 TokenIconHelper 获取
                String iconUrl = asset.getIcon();
                if (iconUrl == null || iconUrl.trim().isEmpty()) {
                    iconUrl = TokenIconHelper.getTokenIconUrl(Constants.chainNameTON, tokenContract, asset.getSymbol());
                }
                tokenItems.add(new TokenItem("TON", asset.getName(), asset.getSymbol(), asset.getBalance(), iconUrl, null, asset.getTokenContract(), asset.getTokenType(), asset.getTokenDecimals()));
            }
        }else if(chain.getName().equals(chainNameSOLANA)) {
            chainIcon.setImageResource(logoSOLANA);
            for (CryptoAssetManager.CryptoAsset asset : assetListSolana) {
                // 检查该 token 是否被隐藏
                String tokenContract = asset.getTokenContract();
                if (tokenContract != null && !tokenContract.trim().isEmpty()) {
                    if (visibilityHelper.isTokenHidden(Constants.chainNameSOLANA, tokenContract)) {
                        // 跳过隐藏的 token
                        continue;
                    }
                }
                // 使用 asset 的 icon 字段，如果为空则从 TokenIconHelper 获取
                String iconUrl = asset.getIcon();
                if (iconUrl == null || iconUrl.trim().isEmpty()) {
                    iconUrl = TokenIconHelper.getTokenIconUrl(Constants.chainNameSOLANA, tokenContract, asset.getSymbol());
                }
                tokenItems.add(new TokenItem("Solana", asset.getName(), asset.getSymbol(), asset.getBalance(), iconUrl, null, asset.getTokenContract(), asset.getTokenType(), asset.getTokenDecimals()));
            }
        } else if(chain.getName().equals(chainNameEth)) {
            chainIcon.setImageResource(logoETH);
            for (CryptoAssetManager.CryptoAsset asset : assetListEth) {
                // 检查该 token 是否被隐藏
                String tokenContract = asset.getTokenContract();
                if (tokenContract != null && !tokenContract.trim().isEmpty()) {
                    if (visibilityHelper.isTokenHidden(Constants.chainNameEth, tokenContract)) {
                        // 跳过隐藏的 token
                        continue;
                    }
                }
                // 使用 asset 的 icon 字段，如果为空则从 TokenIconHelper 获取
                String iconUrl = asset.getIcon();
                if (iconUrl == null || iconUrl.trim().isEmpty()) {
                    iconUrl = TokenIconHelper.getTokenIconUrl(Constants.chainNameEth, tokenContract, asset.getSymbol());
                }
                tokenItems.add(new TokenItem(Constants.chainNameEth, asset.getName(), asset.getSymbol(), asset.getBalance(), iconUrl, null, asset.getTokenContract(), asset.getTokenType(), asset.getTokenDecimals()));
            }
        } else if(chain.getName().equals(chainNameBsc)) {
            chainIcon.setImageResource(logoBSC);
            for (CryptoAssetManager.CryptoAsset asset : assetListBsc) {
                // 检查该 token 是否被隐藏
                String tokenContract = asset.getTokenContract();
                if (tokenContract != null && !tokenContract.trim().isEmpty()) {
                    if (visibilityHelper.isTokenHidden(Constants.chainNameBsc, tokenContract)) {
                        // 跳过隐藏的 token
                        continue;
                    }
                }
                // 使用 asset 的 icon 字段，如果为空则从 TokenIconHelper 获取
                String iconUrl = asset.getIcon();
                if (iconUrl == null || iconUrl.trim().isEmpty()) {
                    iconUrl = TokenIconHelper.getTokenIconUrl(Constants.chainNameBsc, tokenContract, asset.getSymbol());
                }
                tokenItems.add(new TokenItem(Constants.chainNameBsc, asset.getName(), asset.getSymbol(), asset.getBalance(), iconUrl, null, asset.getTokenContract(), asset.getTokenType(), asset.getTokenDecimals()));
            }
        }

        // 在主线程刷新UI
        runOnUiThread(() -> {
            recyclerView.invalidate(); // 刷新UI
            if (tokenAdapter != null) {
                tokenAdapter.notifyDataSetChanged(); // 触发 UI 刷新
            }
            // Stops the spinner as soon as a rebuild lands, ahead of refreshList's three-second
            // timer.
            refreshLayout.setRefreshing(false); // 停止下拉刷新
        });
    }

    // UpdateSubToken balance
    private void updateTONSubBalance() {
        // First stage of the TON sub-token refresh, on a worker thread: lists the jetton wallets
        // owned by addressTON and maps each jetton master's user-friendly address, taken from
        // address_book, to that wallet's raw balance string.
        new Thread(() -> {
            // OkHttp 请求
            OkHttpClient client = HttpData.client();
            // Only the first 100 wallets are requested; any beyond that are not fetched.
            String url = trxExplorerEndpointSubCoinTON + Constants.addressTON + "&limit=100";

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();
            // try-with-resources closes the response, and with it the body stream, even when
            // parsing throws.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);

                    // 解析 jetton_wallets 数组
                    JSONArray walletsArray = jsonObject.optJSONArray("jetton_wallets");
                    JSONObject addressBook = jsonObject.optJSONObject("address_book");

                    Map<String, String> balanceMap = new HashMap<>();
                    // If either the wallets array or address_book is missing, the map stays empty
                    // and the detail stage is still started with no addresses.
                    if (walletsArray != null && addressBook != null) {
                        for (int i = 0; i < walletsArray.length(); i++) {
                            JSONObject wallet = walletsArray.getJSONObject(i);

                            String jetton = wallet.optString("jetton");
                            String balance = wallet.optString("balance");

                            // 从 address_book 中获取对应的 user_friendly 地址
                            if (addressBook.has(jetton)) {
                                JSONObject jettonInfo = addressBook.getJSONObject(jetton);
                                String userFriendly = jettonInfo.optString("user_friendly");

                                balanceMap.put(userFriendly, balance);
                            }
                        }
                    }

                    // Runs only after a successful response; failures are printed and end the
                    // refresh without a list rebuild.
                    updateTONSubBalanceDetail(balanceMap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // 拼接 jetton masters 查询 URL
    public static String buildSubCoinTONDetailURL(String baseURL, List<String> addresses, int limit, int offset) {
        // Appends one address parameter per entry, then limit and offset: base "B?", addresses
        // [A1, A2], limit 100 and offset 0 give "B?&address=A1&address=A2&limit=100&offset=0".
        // Values are appended as given, without encoding, so they must already be URL-safe, and an
        // empty list yields only limit and offset.
        StringBuilder urlBuilder = new StringBuilder(baseURL);
        // 遍历地址列表并追加到 URL 中
        for (String address : addresses) {
            urlBuilder.append("&address=").append(address);
        }
        // 添加 limit 和 offset 参数
        urlBuilder.append("&limit=").append(limit).append("&offset=").append(offset);
        return urlBuilder.toString();
    }

    // UpdateSubTokenDetail balance
    private void updateTONSubBalanceDetail(Map<String, String> balanceMap) {
        // Second stage of the TON refresh. It looks up decimals and metadata for every master
        // address collected in balanceMap, writes each formatted balance into the manager, and then
        // rebuilds the visible list.
        new Thread(() -> {
            // OkHttp 请求
            OkHttpClient client = HttpData.client();
            // Snapshot of the map's keys; the map itself is only read from here on.
            List<String> addressList = new ArrayList<>(balanceMap.keySet());
            // Only the first page of up to 100 masters is requested.
            int limit = 100;
            int offset = 0;
            String endPointUrl = "https://toncenter.com/api/v3/jetton/masters?";
            String url = buildSubCoinTONDetailURL(endPointUrl, addressList, limit, offset);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseData);

                    // 解析 jetton_masters 数组
                    JSONArray mastersArray = jsonObject.optJSONArray("jetton_masters");
                    JSONObject addressBook = jsonObject.optJSONObject("address_book");


                    // 遍历解析数据
                    if (mastersArray != null && addressBook != null) {
                        for (int i = 0; i < mastersArray.length(); i++) {
                            JSONObject master = mastersArray.getJSONObject(i);
                            // 解析 address
                            String address = master.optString("address");
                            // 解析 jetton_content
                            if (master.has("jetton_content")) {
                                JSONObject jettonContent = master.getJSONObject("jetton_content");
                                String decimals = jettonContent.optString("decimals");

                                if (jettonContent.has("uri")) {
                                    // Each master's metadata is fetched one at a time on this
                                    // worker thread; a null result from a failed fetch skips that
                                    // master.
                                    JSONObject tokenData = fetchTokenDataFromUri(jettonContent.getString("uri"));
                                    // 获取名称（name）
                                    if (tokenData != null) {
                                        String name = tokenData.optString("name");
                                        // 获取图像（image）
                                        String image = tokenData.optString("image");
                                        // 获取符号（symbol）
                                        String symbol = tokenData.optString("symbol");

                                        if (addressBook.has(address)) {
                                            JSONObject jettonInfo = addressBook.getJSONObject(address);
                                            String userFriendly = jettonInfo.optString("user_friendly");

                                            // A master with no matching wallet entry in balanceMap
                                            // counts as a zero balance instead of being skipped.
                                            String balanceStr = balanceMap.getOrDefault(userFriendly, "0");
                                            BigDecimal balance = new BigDecimal(balanceStr);
                                            // decimals comes from jetton_content; an empty or
                                            // non-numeric value makes parseInt throw, which ends
                                            // the whole loop in the catch below and skips the list
                                            // rebuild.
                                            String banlance_ton = getBanlanceFormat(balance, Integer.parseInt(decimals));
                                            // 使用 manager 更新 token 余额
                                            manager.updateSubTokenBalance(Constants.chainNameTON, userFriendly, banlance_ton);
                                        }
                                    }
                                }
                            }

                        }

                        // The rebuild reads selectChain at the moment it runs, so if the user
                        // switched chains while the fetch was running, the list shown is for the
                        // new choice.
                        runOnUiThread(() -> {
                            // UI 操作
                            showSelectTokenList(selectChain);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // updateTONMainBalance
    private void updateTONBalance() {
        // Fetches the main TON balance of addressTON on a worker thread and stores it in the
        // manager, formatted with 9 decimals.
        new Thread(() -> {
            String url = trxExplorerEndpointTON + Constants.addressTON;

            OkHttpClient client = HttpData.client();
            try (Response response = client.newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("accept", "application/json")
                    .build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // The sub-token stage starts on its own thread as soon as the status is
                    // successful, before this body is parsed. The two run concurrently, so the
                    // rebuild posted by that stage can land before or after the main balance below
                    // is stored; this path posts no rebuild of its own.
                    updateTONSubBalance();
                    String responseData = response.body().string();

                    try {
                        JSONObject jsonObject = new JSONObject(responseData);

                        // 解析各个字段
                        String balance = jsonObject.optString("balance");
                        int seqno = jsonObject.optInt("seqno", 0);
                        // An absent balance gives an empty string, which BigDecimal rejects; the
                        // inner catch then leaves the stored balance as it was.
                        BigDecimal balanceOfTON = new BigDecimal(balance);

                        // Example: 3000000000 raw units with 9 decimals becomes "3".
                        balanceTON = getBanlanceFormat(balanceOfTON, 9);
                        // 使用 manager 更新余额
                        manager.updateBalance(Constants.chainNameTON, balanceTON);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // updateSubSOLANA
    private void updateSOLANASubBalance() {
        // Lists up to 40 token accounts of addressSOLANA from the SOLSCAN_TRANSACTIONS_SOURCE
        // service, sending the SOLSCAN_PRO_KE constant in the token header, and stores each
        // formatted amount in the manager.
        new Thread(() -> {
            OkHttpClient client = HttpData.client();

            // Only page 1 is fetched, so accounts past the first 40 are not updated.
            String url = SOLSCAN_TRANSACTIONS_SOURCE + "account/token-accounts?address=" + addressSOLANA + "&type=token&page=1&page_size=40";
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("token", SOLSCAN_PRO_KE)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String responseData = response.body().string();

                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        boolean success = jsonObject.optBoolean("success");

                        // A body whose success flag is false or missing is ignored, with no
                        // rebuild.
                        if (success) {
                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            JSONObject metadata = jsonObject.optJSONObject("metadata");
                            JSONObject tokensMetadata = null;
                            if (metadata != null) {
                                tokensMetadata = metadata.optJSONObject("tokens");
                            }
                            List<TokenItem> tokenList = new ArrayList<>();

                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject tokenObject = dataArray.getJSONObject(i);

                                    String address = tokenObject.optString("token_address");
                                    String amountStr = tokenObject.optString("amount");
                                    int decimals = tokenObject.optInt("token_decimals");
                                    // An empty or non-numeric amount throws here and ends the
                                    // whole loop in the catch below, so later entries are not
                                    // stored.
                                    BigDecimal amountDecimal = new BigDecimal(amountStr);

                                    // Entries without metadata are skipped. The key is the
                                    // token_address from metadata and the decimals come from the
                                    // account entry: amount 1234500 with 6 decimals is stored as
                                    // "1.2345".
                                    if (tokensMetadata != null && tokensMetadata.has(address)) {
                                        JSONObject tokenMeta = tokensMetadata.getJSONObject(address);

                                        String name = tokenMeta.optString("token_name");
                                        String symbol = tokenMeta.optString("token_symbol");
                                        String icon = tokenMeta.optString("token_icon");

                                        String addressSubSolana = tokenMeta.optString("token_address");
                                        String banlance_solanaSub = getBanlanceFormat(amountDecimal, decimals);
                                        // 使用 manager 更新 sub token 余额
                                        manager.updateSubTokenBalance(Constants.chainNameSOLANA, addressSubSolana, banlance_solanaSub);
                                    }
                                }

                                // A rebuild is posted whenever the data array exists, even if no
                                // entry matched any metadata.
                                runOnUiThread(() -> {
                                    // UI 操作
                                    showSelectTokenList(selectChain);
                                });
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // updateSOLANAMainBalance
    private void updateSOLANABalance() {
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                // JSON 请求体
                JSONObject jsonRpcRequest = new JSONObject();
                jsonRpcRequest.put("jsonrpc", "2.0");
                jsonRpcRequest.put("id", 1);
                jsonRpcRequest.put("method", "getBalance");
                JSONArray params = new JSONArray();
                params.put(addressSOLANA);
                jsonRpcRequest.put("params", params);

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        jsonRpcRequest.toString()
                );

                Request request = new Request.Builder()
                        .url(trxExplorerEndpointSOLANA)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        // As with TON, the sub-token thread starts before this body is parsed and
                        // is the only Solana path that posts a list rebuild.
                        updateSOLANASubBalance();
                        String responseData = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseData);

                        // 解析 result 字段
                        JSONObject resultObject = jsonObject.optJSONObject("result");
                        if (resultObject != null) {
                            String balanceStrSol = resultObject.optString("value");

                            BigDecimal balanceOfSol = new BigDecimal(balanceStrSol);
                            balanceSOLANA = getBanlanceFormat(balanceOfSol, 9);
                            // 使用 manager 更新余额
                            manager.updateBalance(Constants.chainNameSOLANA, balanceSOLANA);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // updateSubTRON
    private void updateTRONBalance() {
        // Fetches the TRON account of addressTRON and walks its tokens array: the entry whose
        // tokenId is "_" updates the main balance, symbol and logo, and every other entry updates
        // a sub-token keyed by its tokenId. Each amount is scaled by that entry's tokenDecimal.
        new Thread(() -> {
            OkHttpClient client = HttpData.client();
            try {
                // The request sets no method, so OkHttp sends a GET.
                String url = trxExplorerEndpointTRON + addressTRON;
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseData = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseData);
                        // 解析 tokens 字段
                        JSONArray tokensArray = jsonObject.getJSONArray("tokens");

                        for (int i = 0; i < tokensArray.length(); i++) {
                            JSONObject token = tokensArray.getJSONObject(i);
                            String tokenId =  token.getString("tokenId");
                            if("_".equals(tokenId)) {
                                String tokenBalance = token.optString("balance");
                                int decimals = token.optInt("tokenDecimal");
                                // The abbreviation is upper-cased using the device's default
                                // locale.
                                symbloTRON = token.optString("tokenAbbr").toUpperCase();
                                logoTRON = token.optString("tokenLogo");

                                BigDecimal balanceOfTRON = new BigDecimal(tokenBalance);
                                // Example: balance 12345678 with tokenDecimal 6 becomes
                                // "12.345678".
                                balanceTRON = getBanlanceFormat(balanceOfTRON, decimals);
                                
                                // 使用 manager 更新主币余额
                                manager.updateBalance(Constants.chainNameTRON, balanceTRON);
                            } else {
                                //SubToken
                                String tokenBalance = token.optString("balance");
                                int decimals = token.optInt("tokenDecimal");
                                String name = token.optString("tokenName");
                                String symbol = token.optString("tokenAbbr").toUpperCase();
                                String icon = token.optString("tokenLogo");
                                String addressSubTron = token.optString("tokenId");
                                String tokenType = token.optString("tokenType");
                                BigDecimal subTokenBalance = new BigDecimal(tokenBalance);

                                String banlance_tronSub = getBanlanceFormat(subTokenBalance, decimals);
                                // 使用 manager 更新 sub token 余额
                                manager.updateSubTokenBalance(Constants.chainNameTRON, addressSubTron, banlance_tronSub);
                            }
                        }

                        // Unlike the TON and Solana fetchers, this one posts the rebuild itself,
                        // after all main and sub-token balances are stored.
                        runOnUiThread(() -> {
                            // UI 操作
                            showSelectTokenList(selectChain);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    //provide onBack call
    private void onBack() {
        // Closes the screen without setting a result, so no launcher callback in the caller sees
        // RESULT_OK.
        finish();
    }
}
