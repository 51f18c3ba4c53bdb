/*
 * Keeps user-added tokens in SharedPreferences as one JSON array per wallet and network. The key
 * joins a fixed prefix, the wallet address taken from Constants.addressETH when the helper is
 * built, and the network name. Saving and removing both load the current list, change it in memory
 * and rewrite the whole array. Loading rebuilds CryptoAsset objects with a balance of "0". All
 * failures are logged and swallowed, so callers never see an exception.
 */
package com.leon.funwallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.leon.funwallet.tokenSupport.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomTokensHelper
{
    private static final String PREF_NAME = "custom_tokens_prefs";
    private static final String KEY_CUSTOM_TOKENS_PREFIX = "custom_tokens_"; // 加前缀区分不同钱包

    private SharedPreferences prefs;
    /**
     * Captured once in the constructor. If Constants.addressETH changes later, this instance keeps
     * reading and writing the earlier wallet's keys, so a new helper is needed.
     */
    private String currentWalletAddress; // 当前钱包地址(字符串格式)

    public CustomTokensHelper(Context context)
    {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentWalletAddress = Constants.addressETH;
    }

    /**
     * 生成存储Key
     * 格式：custom_tokens_钱包地址_网络名称
     */
    private String buildKey(String networkName)
    {
        // For network "BSC" the key is "custom_tokens_<address>_BSC", so each wallet/network pair
        // has its own array.
        return KEY_CUSTOM_TOKENS_PREFIX + currentWalletAddress + "_" + networkName;
    }

    /**
     * 根据网络清除自定义代币
     */
    public void clearCustomTokens(String networkName)
    {
        String key = buildKey(networkName);
        // apply() writes in the background, but in-memory reads through prefs see the removal at
        // once.
        prefs.edit().remove(key).apply(); // 移除
        Log.d("CustomTokensHelper", "清空自定义通证 [" + currentWalletAddress + "][" + networkName + "]");
    }

    /**
     * 根据网络加载自定义代币
     */
    public List<CryptoAssetManager.CryptoAsset> loadCustomTokens(String networkName) {
        List<CryptoAssetManager.CryptoAsset> tokens = new ArrayList<>();

        try
        {
            String key = buildKey(networkName);
            // A missing key yields "[]" and therefore an empty list.
            String jsonStr = prefs.getString(key, "[]");

            JSONArray array = new JSONArray(jsonStr);

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject obj = array.getJSONObject(i);

                // Every field is optional: missing strings become "" and missing decimals default
                // to 18.
                CryptoAssetManager.CryptoAsset asset = new CryptoAssetManager.CryptoAsset(
                    obj.optString("name", ""),
                    obj.optString("symbol", ""),
                    obj.optString("icon", ""),
                    "0", // 自定义通证默认余额为0
                    false,
                    obj.optString("tokenContract", ""),
                    obj.optString("tokenType", ""),
                    obj.optInt("tokenDecimals", 18),
                    true
                );

                tokens.add(asset);
            }

            Log.d("CustomTokensHelper", "加载自定义通证 [" + currentWalletAddress + "][" + networkName + "]: " + tokens.size() + " 个");
        }
        catch (Exception e)
        {
            // A malformed array or entry stops parsing. The caller gets only the tokens read
            // before the failure, possibly none.
            Log.e("CustomTokensHelper", "加载自定义通证失败", e);
        }

        return tokens;
    }

    /**
     * 根据网络移除自定义代币
     */
    public void removeCustomToken(String networkName, String tokenContract)
    {
        try
        {
            List<CryptoAssetManager.CryptoAsset> tokens = loadCustomTokens(networkName);
            // Contracts are compared case-insensitively, so "0xAB" and "0xab" match, and every
            // matching entry is removed.
            tokens.removeIf(t -> t.getTokenContract().equalsIgnoreCase(tokenContract));

            // Only six fields are written. Balance and the boolean constructor values are not
            // stored and are restored by loadCustomTokens to fixed defaults.
            JSONArray array = new JSONArray();
            for (CryptoAssetManager.CryptoAsset token : tokens)
            {
                JSONObject obj = new JSONObject();
                obj.put("name", token.getName());
                obj.put("symbol", token.getSymbol());
                obj.put("icon", token.getIcon());
                obj.put("tokenContract", token.getTokenContract());
                obj.put("tokenType", token.getTokenType());
                obj.put("tokenDecimals", token.getTokenDecimals());
                array.put(obj);
            }

            String key = buildKey(networkName);
            prefs.edit().putString(key, array.toString()).apply();

            Log.d("CustomTokensHelper", "删除自定义通证 [" + currentWalletAddress + "][" + networkName + "]: " + tokenContract);
        }
        catch (Exception e)
        {
            Log.e("CustomTokensHelper", "删除自定义通证失败", e);
        }
    }

    /**
     * A token whose contract already exists, ignoring case, is not added again and the stored
     * entry keeps its old name and symbol. The array is still rewritten and the save still logged.
     */
    public void saveCustomToken(String networkName, CryptoAssetManager.CryptoAsset asset) {
        try
        {
            List<CryptoAssetManager.CryptoAsset> tokens = loadCustomTokens(networkName);

            boolean exists = false;

            for (CryptoAssetManager.CryptoAsset token : tokens)
            {
                if (asset.getTokenContract().equalsIgnoreCase(token.getTokenContract()))
                {
                    exists = true;
                    break;
                }
            }

            if (!exists)
            {
                tokens.add(asset);
            }

            JSONArray array = new JSONArray();

            for (CryptoAssetManager.CryptoAsset token : tokens)
            {
                JSONObject obj = new JSONObject();
                obj.put("name", token.getName());
                obj.put("symbol", token.getSymbol());
                obj.put("icon", token.getIcon());
                obj.put("tokenContract", token.getTokenContract());
                obj.put("tokenType", token.getTokenType());
                obj.put("tokenDecimals", token.getTokenDecimals());
                array.put(obj);
            }

            String key = buildKey(networkName);
            prefs.edit().putString(key, array.toString()).apply();

            Log.d("CustomTokensHelper", "保存自定义通证 [" + currentWalletAddress + "][" + networkName + "]: " + asset.getSymbol());
        }
        catch (Exception e)
        {
            Log.e("CustomTokensHelper", "保存自定义通证失败", e);
        }
    }
}
