/*
 * Maps a token's chain, contract address and symbol to an icon image URL. getTokenIconUrl picks a
 * builder for each chain. Only the BSC and Ethereum branches use the contract address, building a
 * path in a public asset repository. The other chains, unknown chains and a missing contract fall
 * back to a symbol-based CDN URL. getLocalIconResource is a resource-ID lookup that has no cases.
 */
package com.leon.funwallet;

import com.leon.funwallet.tokenSupport.Constants;

public class TokenIconHelper {

    /**
     * 根据代币信息获取图标URL
     * @param chainName 区块链网络名称
     * @param contractAddress 合约地址
     * @param symbol 代币符号
     * @return 图标URL
     */
    public static String getTokenIconUrl(String chainName, String contractAddress, String symbol) {
        // A null or blank contract address skips the chain checks, so chainName may be null here;
        // past this point a null chainName throws.
        if (contractAddress == null || contractAddress.trim().isEmpty()) {
            // 如果没有合约地址，尝试使用符号查找
            return getTokenIconBySymbol(symbol);
        }

        if (chainName.equals(Constants.chainNameBsc)) {
            return getBscTokenIcon(contractAddress, symbol);
        }
        if (chainName.equals(Constants.chainNameEth)) {
            return getEthTokenIcon(contractAddress, symbol);
        }
        if (chainName.equals(Constants.chainNameTRON)) {
            return getTronTokenIcon(contractAddress, symbol);
        }
        if (chainName.equals(Constants.chainNameTON)) {
            return getTonTokenIcon(contractAddress, symbol);
        }
        if (chainName.equals(Constants.chainNameSOLANA)) {
            return getSolanaTokenIcon(contractAddress, symbol);
        }
        return getTokenIconBySymbol(symbol);
    }

    /**
     * BSC链代币图标
     */
    private static String getBscTokenIcon(String contractAddress, String symbol) {
        // The contract address goes into the path exactly as given, with no case change or
        // trimming.
        return "https://raw.githubusercontent.com/trustwallet/assets/master/blockchains/smartchain/assets/" + contractAddress + "/logo.png";
    }

    /**
     * Ethereum链代币图标
     */
    private static String getEthTokenIcon(String contractAddress, String symbol) {
        return "https://raw.githubusercontent.com/trustwallet/assets/master/blockchains/ethereum/assets/" + contractAddress + "/logo.png";
    }

    /**
     * TRON链代币图标
     */
    private static String getTronTokenIcon(String contractAddress, String symbol) {
        // TRON代币图标查找
        return getTokenIconBySymbol(symbol);
    }

    /**
     * TON链代币图标
     */
    private static String getTonTokenIcon(String contractAddress, String symbol) {
        // TON代币图标查找
        return getTokenIconBySymbol(symbol);
    }

    /**
     * Solana链代币图标
     */
    private static String getSolanaTokenIcon(String contractAddress, String symbol) {
        // Solana代币图标查找
        return getTokenIconBySymbol(symbol);
    }

    /**
     * 根据代币符号获取图标URL
     * @param symbol 代币符号
     * @return 图标URL
     */
    private static String getTokenIconBySymbol(String symbol) {
        // A null or blank symbol yields an empty string rather than a URL, and callers must treat
        // that as no icon.
        if (symbol == null || symbol.trim().isEmpty()) {
            return "";
        }

        // 固定版本
        String version = "1a63530be6e374711a8554f31b17e4cb92c25fa5";
        // The symbol is lowercased and the path is pinned to a fixed version string, e.g. "USDT"
        // ends in /128/color/usdt.png.
        return "https://cdn.jsdelivr.net/gh/atomiclabs/cryptocurrency-icons@" + version + "/128/color/" + symbol.toLowerCase() + ".png";
    }

    /**
     * 获取本地图标资源ID
     * @param symbol 代币符号
     * @return 本地图标资源ID
     */
    public static int getLocalIconResource(String symbol) {
        if (symbol == null) {
            return 0;
        }

        // With only a default branch, every non-null symbol returns 0, as null does above.
        switch (symbol.toUpperCase()) {
            default:
                return 0; // 返回占位符
        }
    }
}
