/*
 * Records, per user, which red envelope ids were claimed on this device, as two JSON-encoded
 * string sets in the private red_envelope_claim preferences file. Each mark method reads the
 * current set, adds the id, writes the set back with apply and raises a volatile changed flag.
 * isClaimed counts an id as claimed if either set contains it. consumeChanged lets a caller read
 * the flag and reset it in one call.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsatec.chat.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

/**
 * 红包领取记录本地缓存
 *
 * <p>记录用户在本设备上领取过的红包ID。</p>
 *
 * <p>使用方式：</p>
 * <ul>
 *     <li>领取成功后调用 {@link #markClaimed(Context, String, String)} 存入记录</li>
 *     <li>调用 {@link #isClaimed(Context, String, String)} 查询</li>
 * </ul>
 *
 * <p>存储结构：SharedPreferences 中 key = "claimed_{userId}" 或 "fully_claimed_{userId}"，value = Set&lt;String&gt; 的 JSON</p>
 */
public abstract class RedEnvelopeClaimCache {

    /** 是否有领取记录变更 */
    private static volatile boolean changed = false;

    public static void markClaimed(Context context, String userId, String packetId) {
        // Null user or packet ids are ignored, with nothing written and the flag left unchanged.
        if (userId == null || packetId == null) return;
        SharedPreferences sp = getPreferences(context);
        Set<String> set = getClaimed(sp, userId);
        set.add(packetId);
        // For example, userId 42 gives the key claimed_42; the whole set is rewritten each time,
        // and marking an id already present leaves its contents unchanged.
        sp.edit().putString("claimed_" + userId, new Gson().toJson(set)).apply();
        changed = true;
    }

    public static void markFullyClaimed(Context context, String userId, String packetId) {
        // Null ids are ignored here too, just as in markClaimed.
        if (userId == null || packetId == null) return;
        SharedPreferences sp = getPreferences(context);
        Set<String> set = getFullyClaimed(sp, userId);
        set.add(packetId);
        // Uses the separate fully_claimed_ prefix, so for userId 42 the key is fully_claimed_42.
        sp.edit().putString("fully_claimed_" + userId, new Gson().toJson(set)).apply();
        changed = true;
    }

    /**
     * Returns true once after one or more marks, then false on later calls until another mark
     * happens.
     */
    public static boolean consumeChanged() {
        boolean was = changed;
        changed = false;
        return was;
    }

    private static Set<String> getClaimed(SharedPreferences sp, String userId) {
        String json = sp.getString("claimed_" + userId, null);
        // Missing or empty JSON gives a new empty mutable set, so callers can add to the result
        // directly.
        if (json == null || json.isEmpty()) {
            return new HashSet<>();
        }
        Type type = new TypeToken<Set<String>>() {}.getType();
        Set<String> set = new Gson().fromJson(json, type);
        // Gson returns null for JSON such as the literal null, and that case also becomes an empty
        // set.
        if (set == null) {
            return new HashSet<>();
        }
        return set;
    }

    private static Set<String> getFullyClaimed(SharedPreferences sp, String userId) {
        String json = sp.getString("fully_claimed_" + userId, null);
        if (json == null || json.isEmpty()) {
            return new HashSet<>();
        }
        Type type = new TypeToken<Set<String>>() {}.getType();
        Set<String> set = new Gson().fromJson(json, type);
        if (set == null) {
            return new HashSet<>();
        }
        return set;
    }

    private static SharedPreferences getPreferences(Context context) {
        // A null context falls back to the MyApplication instance.
        Context ctx = context != null ? context : MyApplication.getInstance();
        return ctx.getSharedPreferences("red_envelope_claim", Context.MODE_PRIVATE);
    }

    public static boolean isClaimed(Context context, String userId, String packetId) {
        if (userId == null || packetId == null) return false;
        SharedPreferences sp = getPreferences(context);
        // The fully claimed set is read only when the claimed set does not contain the id.
        return getClaimed(sp, userId).contains(packetId) || getFullyClaimed(sp, userId).contains(packetId);
    }
}
