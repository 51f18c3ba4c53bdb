package com.leon.funwallet.tokenSupport;

import com.selsatec.chat.R;

/**
 * Wallet-wide values: chain names (the keys CryptoAssetManager files assets under), their local
 * logos, the current account's addresses and session values (set at login and cleared at logout),
 * and the explorer API endpoints and keys.
 */
public class Constants {
    public static final String chainNameEth = "Ethereum";
    public static final String chainNameBsc = "Binance";
    public static final String chainNameTRON = "TRON";
    public static final String chainNameTON = "TON";
    public static final String chainNameSOLANA = "Solana";
    public static final String chainNameLINK = "LINK";

    public static final int logoETH = R.drawable.ic_token_eth;
    public static final int logoBSC = R.drawable.ic_binance_logo;
    public static final int logoTRON = R.drawable.icon_tron_frame;
    public static final int logoTON = R.drawable.icon_ton_frame;
    public static final int logoSOLANA = R.drawable.icon_solana_frame;
    public static final int logoLINK = R.drawable.ic_token_link;

    public static final String USDT_ICON_URL =
            "https://raw.githubusercontent.com/trustwallet/assets/master/blockchains/ethereum/assets/0xdAC17F958D2ee523a2206206994597C13D831ec7/logo.png";
    /** Appended right after the address in etherscan v2 queries, so it carries its own '&'. */
    public static final String ETHERSCAN_API_KEY_V2 = "&apikey=";
    public static final String SOLSCAN_TRANSACTIONS_SOURCE = "https://pro-api.solscan.io/v2.0/";
    public static final String SOLSCAN_PRO_KE = "";

    public static String addressETH = "";
    public static String addressTRON = "";
    public static String addressTON = "";
    public static String addressSOLANA = "";
    public static String solanaPublicKey = "";
    public static String loginToken = "";
    public static String appKey = "";
}
