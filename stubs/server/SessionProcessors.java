// Stand-in server's session processors (part of stubs/server): REST login of a wallet user
// (processor 1013: a new wallet registers as a new user) and logout (processor -2). The reply of a
// login is what LoginHelper.LoginTask reads: update_info (AutoUpdateInfoFromServer: a newer client
// when Store.latestClientVersion is above the client's version) and
// authed_info (UserEntity with the user's friend limit, with token and a "devices" JSON holding
// sessionId and wx_usersig).
// Also a forgotten password's reset request by mail (1008-1-31), refused for a mail no user has, and
// a desktop login confirmed from its QR code by a signed-in user (1019-1-3; Store.newPcLogin).
package server;

import com.alibaba.fastjson.JSONObject;

class SessionProcessors {

    static void register(StandInServer server) {
        Store store = server.store;
        server.rest("1013", false, r -> login(store, r.data));
        server.rest("-2", false, r -> {
            store.endSession(r.token);
            return "ok";
        });
        server.rest("1019-1-3", false, r -> confirmPcLogin(store, r));
        server.rest("1008-1-31", false, r -> {
            String mail = r.data.getString("user_mail");
            synchronized (store) {
                for (Store.User u : store.users.values())
                    if (mail != null && mail.equalsIgnoreCase(u.mail)) return "1";
            }
            throw new StandInServer.Failure("no user with this mail");
        });
    }

    private static String login(Store store, JSONObject info) throws StandInServer.Failure {
        String eth = info.getString("user_walletaddress");
        if (eth == null || eth.isEmpty() || "null".equals(eth))
            throw new StandInServer.Failure("no wallet address");
        Store.User user = store.userByWallet(eth);
        if (user == null) {
            user = store.newUser();
            user.nickname = "User" + eth.substring(Math.max(0, eth.length() - 4));
            store.addWallet(user, "eth", eth);
            try {
                java.security.KeyPairGenerator gen = java.security.KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
                java.security.KeyPair kp = gen.generateKeyPair();
                user.publicKey = java.util.Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
                user.privateKey = java.util.Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded());
            } catch (Exception e) {
                throw new StandInServer.Failure("no key pair: " + e);
            }
        }
        store.addWallet(user, "tron", info.getString("user_walletaddress_tron"));
        store.addWallet(user, "ton", info.getString("user_walletaddress_ton"));
        store.addWallet(user, "solana", info.getString("user_walletaddress_solana"));
        Store.Session session = store.newSession(user.uid, info.getString("deviceInfo"), info.getString("osType"));

        String client = info.getString("clientVersion");
        boolean newer = store.latestClientVersion > (client == null || client.isEmpty() ? 0 : Integer.parseInt(client));
        JSONObject update = new JSONObject(true);
        update.put("needUpdate", newer);
        update.put("mustUpdate", newer && store.latestClientForced);
        update.put("updateContent", newer ? store.latestClientNotes : "");
        if (newer) {
            update.put("latestClientAPKVercionCode", String.valueOf(store.latestClientVersion));
            update.put("updateURL", store.latestClientUrl);
        }

        JSONObject devices = new JSONObject(true);
        devices.put("sessionId", session.sessionId);
        devices.put("wx_usersig", "usersig-" + session.sessionId);
        JSONObject authed = userJson(user);
        authed.put("token", session.token);
        authed.put("private_key", user.privateKey);
        authed.put("latest_login_time", String.valueOf(session.time));
        authed.put("devices", devices.toJSONString());

        JSONObject reply = new JSONObject(true);
        reply.put("update_info", update);
        reply.put("authed_info", authed);
        return reply.toJSONString();
    }

    /** The reply PcLoginConfirmResult reads: confirmed once, by a known token, before the scene expires. */
    private static String confirmPcLogin(Store store, StandInServer.Request r) {
        String scene = r.data.getString("scene");
        Store.PcLogin login = scene == null ? null : store.pcLogins.get(scene);
        JSONObject result = new JSONObject(true);
        result.put("scene", scene);
        if (r.user == null) {
            result.put("code", "INVALID_TOKEN");
        } else if (login == null || login.uid != null || login.expireAt < System.currentTimeMillis()) {
            result.put("code", "EXPIRED");
            result.put("status", "EXPIRED");
        } else {
            login.uid = r.user.uid;
            result.put("success", true);
            result.put("status", "CONFIRMED");
            result.put("uid", login.uid);
            result.put("expireAt", login.expireAt);
        }
        return result.toJSONString();
    }

    /** A user as the app's UserEntity reads it. */
    static JSONObject userJson(Store.User u) {
        JSONObject j = new JSONObject(true);
        j.put("user_uid", u.uid);
        j.put("nickname", u.nickname);
        j.put("user_sex", u.sex);
        j.put("register_time", String.valueOf(u.registerTime));
        j.put("userAvatarFileName", u.avatarFileName);
        j.put("whatsUp", u.whatsUp);
        j.put("public_key", u.publicKey);
        j.put("needSecondPwdCheck", u.needSecondPwdCheck);
        j.put("maxFriend", String.valueOf(u.maxFriend));
        j.put("user_walletaddress", u.wallets.get("eth"));
        j.put("user_walletaddress_tron", u.wallets.get("tron"));
        j.put("user_walletaddress_ton", u.wallets.get("ton"));
        j.put("user_walletaddress_solana", u.wallets.get("solana"));
        return j;
    }
}
