package com.leon.funwallet.tokenSupport;

/** Short names of the EVM chains the wallet sends on, as the wallet backend records them. */
public class EthereumNetworkBase {
    public static String getShortChainName(long chainId) {
        if (chainId == 1) return "ETH";
        if (chainId == 56) return "BSC";
        if (chainId == 137) return "POLYGON";
        return "LK";
    }
}
