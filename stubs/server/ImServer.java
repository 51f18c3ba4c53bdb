// Stand-in for the MobileIMSDK IM server (part of stubs/server): logs clients in with the token a
// REST login gave, kicks out an older connection of the same user, routes messages between users
// (notices held for an offline receiver until it logs in; missed chat messages reach it through the
// history sync), confirms QoS messages to their sender, tells a user's friends online when its
// connection logs in (typeu 1) or drops (typeu 2), and logs out. Packets are MobileIMSDK's Protocal as JSON, one a line; the type numbers are the
// stand-in Protocal's (stubs/net/x52im/mobileimsdk/server/protocal/Protocal.java).
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImServer {

    static final int TYPE_LOGIN = 0, TYPE_KEEP_ALIVE = 1, TYPE_COMMON_DATA = 2, TYPE_LOGOUT = 3, TYPE_RECEIVED = 4;
    static final int TYPE_LOGIN_RESPONSE = 50, TYPE_ERROR = 52, TYPE_KICKOUT = 54;
    /** Login refused: the token is not the user's (LoginSessionHandler logs out on it). */
    public static final int CODE_TOKEN_INVALID = 1025;
    /** PKickoutInfo codes: the same account logged in elsewhere; kicked by the server. */
    public static final int KICKOUT_DUPLICATE_LOGIN = 1, KICKOUT_BY_SERVER = 2;
    static final int ERROR_NOT_LOGGED_IN = 301, ERROR_NO_COMMAND = 302;

    private class Connection {
        final Socket socket;
        final Writer out;
        String uid;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(JSONObject packet) {
            try {
                out.write(packet.toJSONString());
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A command a client sends to the server (to "0"), by its typeu: friend requests, group messages, ... */
    public interface Command {
        void handle(String fromUid, String dataContent, String fp);
    }

    private final Map<Integer, Command> commands = new HashMap<>();
    private final Store store;
    /** Logged-in connections by uid. */
    private final Map<String, Connection> online = new HashMap<>();

    ImServer(Store store) {
        this.store = store;
    }

    /** Adds the command for packets to "0" with this typeu (it runs under the store's lock). */
    public void command(int typeu, Command command) {
        commands.put(typeu, command);
    }

    /** The users logged in now. */
    public List<String> onlineUids() {
        synchronized (store) {
            return new ArrayList<>(online.keySet());
        }
    }

    public boolean isOnline(String uid) {
        synchronized (store) {
            return online.containsKey(uid);
        }
    }

    /** Reads one client's packets until it disconnects. */
    void serve(Socket socket, InputStream in) throws IOException {
        Connection c = new Connection(socket);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; )
                if (!line.isEmpty())
                    synchronized (store) {
                        handle(c, JSON.parseObject(line));
                    }
        } finally {
            synchronized (store) {
                if (c.uid != null && online.get(c.uid) == c)
                    dropped(c.uid);
            }
        }
    }

    private void handle(Connection c, JSONObject p) {
        switch (p.getIntValue("type")) {
            case TYPE_LOGIN: login(c, JSON.parseObject(p.getString("dataContent"))); break;
            case TYPE_COMMON_DATA: route(c, p); break;
            case TYPE_LOGOUT:
                if (c.uid != null && online.get(c.uid) == c)
                    dropped(c.uid);
                c.uid = null;
                c.close();
                break;
            case TYPE_KEEP_ALIVE:
            case TYPE_RECEIVED:
                break; // the server confirms messages itself when it takes them
            default:
                error(c, 0, "unknown packet type " + p.getIntValue("type"));
        }
    }

    private void login(Connection c, JSONObject info) {
        String uid = info.getString("loginUserId");
        long now = System.currentTimeMillis();
        if (!store.tokenOf(uid, info.getString("loginToken"))) {
            c.send(packet(TYPE_LOGIN_RESPONSE, result(CODE_TOKEN_INVALID, "token invalid"), "0", uid, now));
            return;
        }
        Connection old = online.put(uid, c);
        if (old != null && old != c)
            kickout(old, KICKOUT_DUPLICATE_LOGIN, "logged in on another device");
        c.uid = uid;
        store.users.get(uid).latestLoginTime = now;
        c.send(packet(TYPE_LOGIN_RESPONSE, result(0, "ok"), "0", uid, now));
        tellFriends(uid, 1, "onlineUid");
        for (Store.Message m : store.offlineMessages(uid)) {
            if (SyncProcessors.chatType(m.typeu) < 0) // chat messages come with the history sync after login (1008-26-9)
                c.send(message(m));
            m.delivered = true;
        }
    }

    /** A message from a logged-in client to another user (to "0": to the server itself). */
    private void route(Connection c, JSONObject p) {
        if (c.uid == null) {
            error(c, ERROR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        String to = p.getString("to");
        String ackCode = "0";
        if (store.isBlocked(to, c.uid))
            ackCode = to; // refused: the receiver blocked the sender; the client asks the server why
        else if (!"0".equals(to))
            push(c.uid, to, p.getString("dataContent"), p.getIntValue("typeu"), p.getString("fp"));
        else if (commands.containsKey(p.getIntValue("typeu")))
            commands.get(p.getIntValue("typeu")).handle(c.uid, p.getString("dataContent"), p.getString("fp"));
        else
            error(c, ERROR_NO_COMMAND, "no command for typeu " + p.getIntValue("typeu"));
        if (p.getBooleanValue("qos")) {
            JSONObject ack = packet(TYPE_RECEIVED, ackCode, "0", c.uid, System.currentTimeMillis());
            ack.put("fp", p.getString("fp"));
            c.send(ack);
        }
    }

    /**
     * Stores a message and hands it to its receiver now, or when the receiver next logs in.
     * Processors use it for the notices the server sends (friend requests, group events, ...).
     */
    public Store.Message push(String from, String to, String content, int typeu, String fp) {
        synchronized (store) {
            Store.Message m = store.addMessage(fp != null ? fp : java.util.UUID.randomUUID().toString(),
                    from, to, content, typeu, System.currentTimeMillis());
            Connection receiver = online.get(to);
            if (receiver != null) {
                receiver.send(message(m));
                m.delivered = true;
            }
            return m;
        }
    }

    /** Ends a user's IM session from the server side (code: KICKOUT_*). */
    public void kickout(String uid, int code, String reason) {
        synchronized (store) {
            Connection c = online.get(uid);
            if (c != null) {
                dropped(uid);
                kickout(c, code, reason);
            }
        }
    }

    /** uid's connection is gone: its friends online are told (typeu 2). */
    private void dropped(String uid) {
        online.remove(uid);
        tellFriends(uid, 2, "offlineUid");
    }

    /** Tells uid's friends online that uid's IM connection logged in (typeu 1) or dropped (2); nothing is held. */
    private void tellFriends(String uid, int typeu, String key) {
        for (String friend : store.friends.getOrDefault(uid, new HashMap<>()).keySet()) {
            Connection f = online.get(friend);
            if (f == null) continue;
            JSONObject p = packet(TYPE_COMMON_DATA, new JSONObject().fluentPut(key, uid).toJSONString(), "0", friend, System.currentTimeMillis());
            p.put("fp", java.util.UUID.randomUUID().toString());
            p.put("typeu", typeu);
            f.send(p);
        }
    }

    private void kickout(Connection c, int code, String reason) {
        JSONObject info = new JSONObject(true);
        info.put("code", code);
        info.put("reason", reason);
        c.send(packet(TYPE_KICKOUT, info.toJSONString(), "0", c.uid, System.currentTimeMillis()));
        c.uid = null;
        c.close();
    }

    void closeAll() {
        List<Connection> all;
        synchronized (store) {
            all = new ArrayList<>(online.values());
            online.clear();
        }
        for (Connection c : all)
            c.close();
    }

    private void error(Connection c, int code, String message) {
        JSONObject e = new JSONObject(true);
        e.put("errorCode", code);
        e.put("errorMsg", message);
        c.send(packet(TYPE_ERROR, e.toJSONString(), "0", c.uid, System.currentTimeMillis()));
    }

    private static String result(int code, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        return r.toJSONString();
    }

    private static JSONObject message(Store.Message m) {
        JSONObject p = packet(TYPE_COMMON_DATA, m.content, m.from, m.to, m.time);
        p.put("fp", m.fp);
        p.put("typeu", m.typeu);
        return p;
    }

    private static JSONObject packet(int type, String dataContent, String from, String to, long time) {
        JSONObject p = new JSONObject(true);
        p.put("type", type);
        p.put("dataContent", dataContent);
        p.put("from", from);
        p.put("to", to);
        p.put("sm", time);
        return p;
    }
}
