// Stand-in server's memory (part of stubs/server, the stand-in for the app's own servers): users
// and their wallets, login sessions and tokens, friends, friend requests, blocks, groups and their
// members, and every IM message (online and offline). Processors read and change it under the
// store's lock (StandInServer.answer and ImServer hold it while they work).
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store implements MomentsProcessor.UserDirectory {
    /** S3 objects by key (MediaProcessors). */
    public final Map<String, byte[]> objects = new java.util.concurrent.ConcurrentHashMap<>();
    /** Each user's profile resources (MediaProcessors): rows of file name and type (0 photo, 1 voice intro). */
    public final Map<String, List<String[]>> resources = new java.util.concurrent.ConcurrentHashMap<>();
    /** The newest Android client a login reply offers (version code; 0: none), where it is, what it brings, whether it is forced. */
    public int latestClientVersion;
    public String latestClientUrl, latestClientNotes;
    public boolean latestClientForced;


    public static class User {
        public final String uid;
        public String nickname;
        public String avatarFileName;
        public String sex = "1";
        public String whatsUp = "";
        /** E-mail address a user is found by (friend search by e-mail). */
        public String mail;
        public String publicKey;
        /** The user's RSA private key (PKCS#8, Base64), handed to the user's own logins. */
        public String privateKey;
        public final long registerTime = System.currentTimeMillis();
        public long latestLoginTime;
        /** Wallet addresses by chain: "eth", "tron", "ton", "solana". */
        public final Map<String, String> wallets = new LinkedHashMap<>();
        public boolean needSecondPwdCheck;
        /** How many friends the user may have (the login reply's maxFriend). */
        public int maxFriend = 500;

        User(String uid) {
            this.uid = uid;
        }
    }

    /** A REST login: its token, and the device that made it. */
    public static class Session {
        public final String token;
        public final String uid;
        public final String sessionId;
        public final String deviceInfo;
        public final String osType;
        public final long time = System.currentTimeMillis();

        Session(String token, String uid, String sessionId, String deviceInfo, String osType) {
            this.token = token;
            this.uid = uid;
            this.sessionId = sessionId;
            this.deviceInfo = deviceInfo;
            this.osType = osType;
        }
    }

    /** One IM message as the server saw it. */
    public static class Message {
        public final String fp, from, to, content;
        public final int typeu;
        public final long time;
        /** False while it waits for an offline receiver. */
        public boolean delivered;

        Message(String fp, String from, String to, String content, int typeu, long time) {
            this.fp = fp;
            this.from = from;
            this.to = to;
            this.content = content;
            this.typeu = typeu;
            this.time = time;
        }
    }

    public static class Group {
        public final String gid;
        public String name;
        public String ownerUid;
        public String notice = "";
        /** uid -> nickname in the group. */
        public final Map<String, String> members = new LinkedHashMap<>();

        Group(String gid) {
            this.gid = gid;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** ETH address (lower case) -> uid: a wallet user is found by the address it logs in with. */
    public final Map<String, String> uidByWallet = new HashMap<>();
    /** token -> session, in the order of the logins. */
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    /** uid -> friend uid -> remark. */
    public final Map<String, Map<String, String>> friends = new HashMap<>();
    /** uid -> friend uid -> the mute setting kept with the friend's remark. */
    public final Map<String, Map<String, Integer>> friendMutes = new HashMap<>();
    /** Two users' chat ("uid/uid", the smaller first) -> its auto-clear time in days (36500: none), answered with the friend list. */
    public final Map<String, Integer> chatAutoClear = new HashMap<>();
    /** gid -> member uid -> that member's mute setting for the group. */
    public final Map<String, Map<String, Integer>> groupMutes = new HashMap<>();
    /** receiver uid -> sender uid -> request text, not yet answered. */
    public final Map<String, Map<String, String>> friendRequests = new HashMap<>();
    /** uid -> the uids it has blocked. */
    public final Map<String, Set<String>> blocks = new HashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private long nextUid = 400001;
    private long nextGid = 100001;

    /** A desktop login waiting for its QR code to be confirmed on a phone (SessionProcessors 1019-1-3). */
    public static class PcLogin {
        public final long expireAt = System.currentTimeMillis() + 5 * 60 * 1000;
        /** The user who confirmed it, else null. */
        public String uid;
    }

    public final Map<String, PcLogin> pcLogins = new HashMap<>();

    /** A desktop asks for a login QR code: the scene it shows (pigeon://pc-login?scene=...). */
    public synchronized String newPcLogin() {
        String scene = randomHex(16);
        pcLogins.put(scene, new PcLogin());
        return scene;
    }

    public synchronized User newUser() {
        User u = new User(String.valueOf(nextUid++));
        users.put(u.uid, u);
        return u;
    }

    public synchronized Group newGroup(String ownerUid, String name) {
        Group g = new Group(String.valueOf(nextGid++));
        g.ownerUid = ownerUid;
        g.name = name;
        groups.put(g.gid, g);
        return g;
    }

    public synchronized User userByWallet(String ethAddress) {
        String uid = ethAddress == null ? null : uidByWallet.get(ethAddress.toLowerCase());
        return uid == null ? null : users.get(uid);
    }

    public synchronized void addWallet(User u, String chain, String address) {
        if (address == null || address.isEmpty() || "null".equals(address))
            return;
        u.wallets.put(chain, address);
        if ("eth".equals(chain))
            uidByWallet.put(address.toLowerCase(), u.uid);
    }

    /** A new session for uid on the device the login names; the user's earlier session on that device ends (its token is no longer known). */
    public synchronized Session newSession(String uid, String deviceInfo, String osType) {
        sessions.values().removeIf(s -> s.uid.equals(uid) && java.util.Objects.equals(s.deviceInfo, deviceInfo));
        Session s = new Session(randomHex(24), uid, randomHex(8), deviceInfo, osType);
        sessions.put(s.token, s);
        return s;
    }

    public synchronized Session endSession(String token) {
        return token == null ? null : sessions.remove(token);
    }

    public synchronized User userByToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s == null ? null : users.get(s.uid);
    }

    public synchronized boolean tokenOf(String uid, String token) {
        Session s = token == null ? null : sessions.get(token);
        return s != null && s.uid.equals(uid);
    }

    /** The key of the chat between two users in chatAutoClear. */
    public static String chatKey(String uid, String otherUid) {
        return uid.compareTo(otherUid) < 0 ? uid + "/" + otherUid : otherUid + "/" + uid;
    }

    public synchronized boolean isBlocked(String byUid, String uid) {
        Set<String> b = blocks.get(byUid);
        return b != null && b.contains(uid);
    }

    public synchronized void block(String byUid, String uid, boolean blocked) {
        Set<String> b = blocks.computeIfAbsent(byUid, k -> new LinkedHashSet<>());
        if (blocked)
            b.add(uid);
        else
            b.remove(uid);
    }

    public synchronized Message addMessage(String fp, String from, String to, String content, int typeu, long time) {
        Message m = new Message(fp, from, to, content, typeu, time);
        messages.add(m);
        return m;
    }

    /** Messages still waiting for uid, oldest first. */
    public synchronized List<Message> offlineMessages(String uid) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages)
            if (!m.delivered && uid.equals(m.to))
                list.add(m);
        return list;
    }

    @Override
    public synchronized String nickname(String uid) {
        User u = users.get(uid);
        return u == null ? null : u.nickname;
    }

    @Override
    public synchronized String avatarFileName(String uid) {
        User u = users.get(uid);
        return u == null ? null : u.avatarFileName;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
