/*
 * Persists up to ten wallet addresses in a private SharedPreferences file as numbered entries plus
 * a count. Optional nickname and uid entries are keyed by the address text itself. Reads rebuild
 * the list from index 0 up to count minus one, and adds reject duplicates and a full list. Removal
 * deletes the side entries, then clears and rewrites the whole list so the indices stay
 * contiguous.
 */
package callsettings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class WalletStore {
    private static final String PREF_NAME = "WalletPrefs";
    private static final String KEY_COUNT = "wallet_count";
    private static final String PREFIX_ADDR = "wallet_address_";
    private static final String PREFIX_NICK = "wallet_nickname_";
    private static final String PREFIX_UID = "wallet_uid_";
    private static final int MAX_COUNT = 10;

    private final Context appContext;
    private final SharedPreferences prefs;

    public WalletStore(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null without a uid, the bare uid without a nickname, and otherwise both joined by a
     * dash: uid "u1" with nickname "bob" gives "u1-bob".
     */
    public static String joinAddress(String uid, String nickname) {
        if (uid == null || uid.isEmpty()) return null;
        if (nickname == null || nickname.isEmpty()) return uid;
        return uid + "-" + nickname;
    }

    public boolean addAddress(String address) {
        if (isFull() || address == null || address.isEmpty()) return false;
        if (containsAddress(address)) return false;
        // The current count is the next free index, so entries stay packed from 0 to count minus
        // one.
        int index = getAddressCount();
        prefs.edit().putString(PREFIX_ADDR + index, address).putInt(KEY_COUNT, index + 1).apply();
        return true;
    }

    public boolean containsAddress(String address) {
        return getAddresses().contains(address);
    }

    public void clearAddresses() {
        SharedPreferences.Editor editor = prefs.edit();
        int count = getAddressCount();
        for (int i = 0; i < count; i++) {
            editor.remove(PREFIX_ADDR + i);
        }
        editor.remove(KEY_COUNT).apply();
    }

    public List<String> getAddresses() {
        List<String> result = new ArrayList<>();
        int count = getAddressCount();
        for (int i = 0; i < count; i++) {
            // Slots with no stored string are skipped, so the list can be shorter than the count.
            String address = prefs.getString(PREFIX_ADDR + i, null);
            if (address != null) {
                result.add(address);
            }
        }
        return result;
    }

    public String getNickname(String address) {
        if (address == null || address.isEmpty()) return null;
        // Null means no nickname was ever set; a null nickname passed to setNickname comes back as
        // the empty string.
        return prefs.contains(PREFIX_NICK + address) ? prefs.getString(PREFIX_NICK + address, "") : null;
    }

    public String getUid(String address) {
        if (address == null || address.isEmpty()) return null;
        return prefs.getString(PREFIX_UID + address, null);
    }

    public int getAddressCount() {
        return prefs.getInt(KEY_COUNT, 0);
    }

    public boolean isFull() {
        return getAddressCount() >= MAX_COUNT;
    }

    public boolean removeAddress(String address) {
        List<String> addresses = getAddresses();
        if (!addresses.contains(address)) return false;
        removeUid(address);
        removeNickname(address);
        addresses.remove(address);
        // Rewriting compacts the indices: removing "b" from a, b, c clears slots 0 to 2 and the
        // count, then re-adds a at 0 and c at 1 with a count of 2. After the clear the count is
        // zero, so each re-add passes addAddress's checks starting from an empty list.
        clearAddresses();
        for (String next : addresses) {
            addAddress(next);
        }
        return true;
    }

    public void setNickname(String address, String nickname) {
        if (address == null || address.isEmpty()) return;
        prefs.edit().putString(PREFIX_NICK + address, nickname == null ? "" : nickname).apply();
    }

    public void setUid(String address, String uid) {
        if (address == null || address.isEmpty() || uid == null || uid.isEmpty()) return;
        prefs.edit().putString(PREFIX_UID + address, uid).apply();
    }

    private void removeNickname(String address) {
        if (address == null || address.isEmpty()) return;
        prefs.edit().remove(PREFIX_NICK + address).apply();
    }

    private void removeUid(String address) {
        if (address == null || address.isEmpty()) return;
        prefs.edit().remove(PREFIX_UID + address).apply();
    }
}
