// Stand-in server's profile and device processors (part of stubs/server), for the "me" pages:
// nickname, status, description, sex, avatar file name (1008-1-7/22/24/8/23), second-login password
// (1008-1-9) and its check at login (1008-1-27), account deletion through the wallet address (1008-1-26), device language and push
// content (1008-1-28/29), the signed-in devices and signing them out (1008-10-23/24), and finding a
// user by wallet address (1008-3-24). Replies are what the app's screens read ("1" for done).
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProfileProcessors {
    /** Second-login passwords (requests naming the device) and account passwords, by uid. */
    private final Map<String, String> secondPasswords = new HashMap<>(), accountPasswords = new HashMap<>();
    /** Self descriptions, device languages and push-content settings by uid. */
    private final Map<String, String> descriptions = new HashMap<>(), languages = new HashMap<>();
    private final Map<String, Integer> originalPush = new HashMap<>();
    /** Devices signed out, by uid: each a JSON row as the device list shows it. */
    private final Map<String, List<JSONObject>> signedOut = new HashMap<>();
    private final StandInServer server;

    private ProfileProcessors(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        ProfileProcessors p = new ProfileProcessors(server);
        server.rest("1008-1-7", true, r -> p.update(r, u -> u.nickname = r.data.getString("nickName")));
        server.rest("1008-1-22", true, r -> p.update(r, u -> u.whatsUp = r.data.getString("whats_up")));
        server.rest("1008-1-24", true, r -> p.update(r, u -> p.descriptions.put(u.uid, r.data.getString("user_desc"))));
        server.rest("1008-1-8", true, r -> p.update(r, u -> {
            if (r.data.containsKey("nickName"))
                u.nickname = r.data.getString("nickName");
            u.sex = r.data.getString("sex");
        }));
        server.rest("1008-1-23", true, r -> p.update(r, u -> u.avatarFileName = r.data.getString("user_avatar_file_name")));
        server.rest("1008-1-9", true, p::secondPassword);
        server.rest("1008-1-27", true, p::checkSecondPassword);
        server.rest("1008-1-26", true, p::deleteAccount);
        server.rest("1008-1-28", true, r -> p.update(r, u -> p.languages.put(u.uid, r.data.getString("language"))));
        server.rest("1008-1-29", true, r -> p.update(r, u -> p.originalPush.put(u.uid, r.data.getIntValue("originalePushMessage"))));
        server.rest("1008-10-23", true, p::devices);
        server.rest("1008-10-24", true, p::signOutDevices);
        server.rest("1008-3-24", true, p::userByWallet);
    }

    private interface Change {
        void apply(Store.User u) throws StandInServer.Failure;
    }

    /** The logged-in user, who may change only their own profile. */
    private Store.User self(StandInServer.Request r) throws StandInServer.Failure {
        String uid = r.data.getString("uid") != null ? r.data.getString("uid") : r.data.getString("user_uid");
        if (uid != null && !uid.equals(r.user.uid))
            throw new StandInServer.Failure("not your account");
        return r.user;
    }

    private Object update(StandInServer.Request r, Change change) throws StandInServer.Failure {
        Store.User u = self(r);
        synchronized (server.store) {
            change.apply(u);
        }
        return "1";
    }

    /** Set (old empty), reset (both) or disable (new empty): "2" when the old password is wrong. The
     * second-login password comes with the device's name; the account password (legacy page) without. */
    private synchronized Object secondPassword(StandInServer.Request r) throws StandInServer.Failure {
        Store.User u = self(r);
        String old = r.data.getString("old_psw"), psw = r.data.getString("psw");
        Map<String, String> passwords = r.data.containsKey("deviceName") ? secondPasswords : accountPasswords;
        String current = passwords.get(u.uid);
        if (current != null && !current.equals(old))
            return "2";
        if (psw == null || psw.isEmpty())
            passwords.remove(u.uid);
        else
            passwords.put(u.uid, psw);
        u.needSecondPwdCheck = secondPasswords.containsKey(u.uid);
        return "1";
    }

    /** The second-login check at login (the reply's token): "1" when psw is the password 1008-1-9 set, "2" when not. */
    private synchronized Object checkSecondPassword(StandInServer.Request r) throws StandInServer.Failure {
        String current = secondPasswords.get(self(r).uid);
        return current != null && current.equals(r.data.getString("psw")) ? "1" : "2";
    }

    /** The account of this wallet address goes: its wallets no longer lead to it and its sessions end. */
    private Object deleteAccount(StandInServer.Request r) throws StandInServer.Failure {
        Store.User u = self(r);
        String eth = r.data.getString("user_walletaddress");
        Store store = server.store;
        synchronized (store) {
            if (eth == null || !u.uid.equals(store.uidByWallet.get(eth.toLowerCase())))
                return "0";
            store.uidByWallet.values().removeIf(u.uid::equals);
            store.sessions.values().removeIf(s -> s.uid.equals(u.uid));
            store.users.remove(u.uid);
        }
        return "1";
    }

    /** {"devices": "[...]"}: the signed-in devices (beKickout "0") and those signed out ("1"). */
    private synchronized Object devices(StandInServer.Request r) throws StandInServer.Failure {
        Store.User u = self(r);
        JSONArray rows = new JSONArray();
        synchronized (server.store) {
            for (Store.Session s : server.store.sessions.values())
                if (s.uid.equals(u.uid))
                    rows.add(deviceRow(s, "0"));
        }
        rows.addAll(signedOut.getOrDefault(u.uid, new ArrayList<>()));
        JSONObject reply = new JSONObject(true);
        reply.put("devices", rows.toJSONString());
        return reply.toJSONString();
    }

    private static JSONObject deviceRow(Store.Session s, String beKickout) {
        JSONObject d = new JSONObject(true);
        d.put("deviceName", s.deviceInfo != null ? s.deviceInfo : "");
        d.put("loginTime", s.time);
        d.put("os_type", s.osType != null ? s.osType : "");
        d.put("loginIp", "127.0.0.1");
        d.put("client_version_name", "");
        d.put("beKickout", beKickout);
        return d;
    }

    /** Signs out the named devices (comma-joined), never the one asking. */
    private synchronized Object signOutDevices(StandInServer.Request r) throws StandInServer.Failure {
        Store.User u = self(r);
        List<String> names = java.util.Arrays.asList(String.valueOf(r.data.getString("deviceNames")).split(","));
        List<Store.Session> ended = new ArrayList<>();
        synchronized (server.store) {
            for (Store.Session s : new ArrayList<>(server.store.sessions.values()))
                if (s.uid.equals(u.uid) && !s.token.equals(r.token) && names.contains(s.deviceInfo)) {
                    server.store.endSession(s.token);
                    ended.add(s);
                }
        }
        for (Store.Session s : ended)
            signedOut.computeIfAbsent(u.uid, k -> new ArrayList<>()).add(deviceRow(s, "1"));
        return "1";
    }

    /** The user a wallet address (of the given chain) belongs to, or "" when none. */
    private Object userByWallet(StandInServer.Request r) {
        String address = r.data.getString("user_walletaddress");
        synchronized (server.store) {
            for (Store.User u : server.store.users.values())
                for (String a : u.wallets.values())
                    if (a != null && address != null && a.equalsIgnoreCase(address))
                        return SessionProcessors.userJson(u).toJSONString();
        }
        return "";
    }
}
