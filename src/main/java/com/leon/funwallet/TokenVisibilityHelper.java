/*
 * Stores the set of hidden token contract addresses for each wallet and chain in a private
 * SharedPreferences file. Each key joins a fixed prefix, the wallet address read once at
 * construction, and the chain name. hideToken and showToken read the stored set, copy it, change
 * the copy and write it back. Writes use apply, which updates memory at once and saves to disk
 * later.
 */
package com.leon.funwallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.leon.funwallet.tokenSupport.Constants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TokenVisibilityHelper {

    private static final String PREF_NAME = "token_visibility_prefs";
    private static final String KEY_HIDDEN_TOKENS_PREFIX = "hidden_tokens_";

    private SharedPreferences prefs;
    private String currentWalletAddress;

    public TokenVisibilityHelper(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The address is read only once, so if it changes later this instance keeps using the old
        // one in every key.
        this.currentWalletAddress = Constants.addressETH; // 获取当前钱包地址
    }

    /**
     * 获取隐藏的代币列表
     * @param chainName 链名
     * @return 隐藏的代币合约地址集合
     */
    public Set<String> getHiddenTokens(String chainName) {
        String key = buildKey(chainName);
        // Returns the set held by SharedPreferences, which must not be modified in place; a
        // missing key gives a fresh empty set.
        Set<String> hiddenTokens = prefs.getStringSet(key, new HashSet<>());
        Log.d("TokenVisibilityHelper", "获取隐藏通证列表 [" + currentWalletAddress + "][" + chainName + "]: " + hiddenTokens.size() + " 个");
        return hiddenTokens;
    }

    /**
     * 保存隐藏的代币列表
     * @param chainName 链名
     * @param hiddenTokens 隐藏的代币合约地址集合
     */
    public void saveHiddenTokens(String chainName, Set<String> hiddenTokens) {
        String key = buildKey(chainName);
        // Saving a copy keeps later changes to the caller's set out of the stored value.
        prefs.edit().putStringSet(key, new HashSet<>(hiddenTokens)).apply();
        Log.d("TokenVisibilityHelper", "保存隐藏通证列表 [" + currentWalletAddress + "][" + chainName + "]: " + hiddenTokens.size() + " 个");
    }

    /**
     * 隐藏指定的代币
     * @param chainName 链名
     * @param contractAddress 合约地址
     */
    public void hideToken(String chainName, String contractAddress) {
        // The copy is required because SharedPreferences forbids changing the set it returned.
        // Adding an address that is already present leaves the set unchanged but still writes it
        // again.
        Set<String> hiddenTokens = new HashSet<>(getHiddenTokens(chainName));
        hiddenTokens.add(contractAddress);
        saveHiddenTokens(chainName, hiddenTokens);
        Log.d("TokenVisibilityHelper", "隐藏通证 [" + currentWalletAddress + "][" + chainName + "]: " + contractAddress);
    }

    /**
     * 显示指定的代币
     * @param chainName 链名
     * @param contractAddress 合约地址
     */
    public void showToken(String chainName, String contractAddress) {
        Set<String> hiddenTokens = new HashSet<>(getHiddenTokens(chainName));
        // Removing an address that isn't hidden changes nothing but still rewrites the key.
        hiddenTokens.remove(contractAddress);
        saveHiddenTokens(chainName, hiddenTokens);
        Log.d("TokenVisibilityHelper", "显示通证 [" + currentWalletAddress + "][" + chainName + "]: " + contractAddress);
    }

    /**
     * 检查代币是否被隐藏
     * @param chainName 链名
     * @param contractAddress 合约地址
     * @return 是否被隐藏
     */
    public boolean isTokenHidden(String chainName, String contractAddress) {
        Set<String> hiddenTokens = getHiddenTokens(chainName);
        // Matching is exact and case-sensitive, so the same address in different letter case
        // counts as a different token.
        boolean isHidden = hiddenTokens.contains(contractAddress);
        Log.d("TokenVisibilityHelper", "检查通证是否隐藏 [" + currentWalletAddress + "][" + chainName + "][" + contractAddress + "]: " + isHidden);
        return isHidden;
    }

    /**
     * 清空指定链的隐藏代币列表
     * @param chainName 链名
     */
    public void clearHiddenTokens(String chainName) {
        String key = buildKey(chainName);
        prefs.edit().remove(key).apply();
        Log.d("TokenVisibilityHelper", "清空隐藏通证列表 [" + currentWalletAddress + "][" + chainName + "]");
    }

    /**
     * 清空当前账户所有隐藏的通证设置
     */
    public void clearAllHiddenTokensForCurrentWallet() {
        // 构建要删除的key前缀
        String keyPrefix = KEY_HIDDEN_TOKENS_PREFIX + currentWalletAddress + "_";
        
        // 获取所有SharedPreferences
        Map<String, ?> allPrefs = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        
        // 遍历所有key，删除匹配当前钱包地址的
        for (String key : allPrefs.keySet()) {
            // The prefix ends with an underscore, so wallet "0xab" matches
            // "hidden_tokens_0xab_ETH" but not the keys of wallet "0xabc". All removals share one
            // editor and a single apply.
            if (key.startsWith(keyPrefix)) {
                editor.remove(key);
            }
        }
        
        // 应用更改
        editor.apply();
        
        Log.d("TokenVisibilityHelper", "清空当前账户所有隐藏通证设置 [" + currentWalletAddress + "]");
    }

    /**
     * 构建存储key
     * @param chainName 链名
     * @return 存储key
     */
    private String buildKey(String chainName) {
        // Example: wallet address A and chain "ETH" give the key "hidden_tokens_A_ETH".
        return KEY_HIDDEN_TOKENS_PREFIX + currentWalletAddress + "_" + chainName;
    }
}
