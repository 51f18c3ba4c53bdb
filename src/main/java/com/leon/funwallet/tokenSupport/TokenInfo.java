package com.leon.funwallet.tokenSupport;

/** A token the wallet always lists on a chain: contract, name, symbol, decimals, locked flag, chain id. */
public class TokenInfo {
    public final String address;
    public final String name;
    public final String symbol;
    public final int decimals;
    public final boolean isEnabled;
    public final long chainId;

    public TokenInfo(String address, String name, String symbol, int decimals, boolean isEnabled, long chainId) {
        this.address = address;
        this.name = name;
        this.symbol = symbol;
        this.decimals = decimals;
        this.isEnabled = isEnabled;
        this.chainId = chainId;
    }
}
