// Stand-in server's friend processors (part of stubs/server): the friend list, user look-up by uid
// or e-mail, the legacy user search, friend remarks and mute settings, blocking, deleting a friend, e-mail invites
// and pending friend requests (REST 1008 / 1012-21-9), and the IM commands a client sends to "0"
// for friend requests (typeu 5 ask, 8 accept, 9 reject) with the notices they push (7 request,
// 10 new friend, 12 rejected). Friends, requests and blocks live in the Store.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class FriendProcessors {

    /** receiver uid -> sender uid -> when the request came (the Store keeps only its text). */
    private final Map<String, Map<String, Long>> requestTimes = new HashMap<>();
    /** uid -> e-mail invites it sent. */
    final Map<String, JSONArray> invites = new HashMap<>();
    private final StandInServer server;
    private final Store store;

    private FriendProcessors(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(StandInServer server) {
        FriendProcessors p = new FriendProcessors(server);
        server.rest("1008-2-7", true, r -> p.friendList(r.user));
        server.rest("1008-2-22", true, r -> p.relation(r.user, r.data.getString("friendid")));
        server.rest("1008-2-8", true, r -> p.remark(r.user, r.data));
        server.rest("1008-26-22", true, r -> p.friendship(r.data.getString("src_uid"), r.data.getString("dest_uid")));
        server.rest("1008-3-8", true, r -> p.findUser(r.user, r.data));
        server.rest("1008-3-23", true, r -> p.search(r.user, r.data));
        server.rest("1008-3-7", true, r -> p.invite(r.user, r.data));
        server.rest("1008-5-8", true, r -> p.block(r.user, r.data.getString("friend_uid"), r.data.getIntValue("block")));
        server.rest("1008-5-7", true, r -> p.deleteFriend(r.user, r.data.getString("friend_uid")));
        server.rest("1012-21-9", true, r -> p.pendingRequests(r.user));
        server.im.command(5, (from, content, fp) -> p.ask(from, JSON.parseObject(content)));
        server.im.command(8, (from, content, fp) -> p.answer(from, JSON.parseObject(content), true));
        server.im.command(9, (from, content, fp) -> p.answer(from, JSON.parseObject(content), false));
    }

    private Store.User user(String uid) throws StandInServer.Failure {
        Store.User u = uid == null ? null : store.users.get(uid);
        if (u == null)
            throw new StandInServer.Failure("no user " + uid);
        return u;
    }

    private Map<String, String> friendsOf(String uid) {
        return store.friends.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    /** A user as seen by viewer: its profile plus, for a friend, the remark; block = viewer blocked it. */
    private JSONObject seenBy(Store.User viewer, Store.User u) {
        JSONObject j = SessionProcessors.userJson(u);
        Map<String, String> friends = friendsOf(viewer.uid);
        j.put("user_mail", u.mail);
        j.put("is_friend", friends.containsKey(u.uid) ? 1 : 0);
        j.put("friendRemark", friends.get(u.uid));
        j.put("block", store.isBlocked(viewer.uid, u.uid) ? 1 : 0);
        j.put("liveStatus", server.im.isOnline(u.uid) ? 1 : 0);
        j.put("autoClearMessageTime", store.chatAutoClear.get(Store.chatKey(viewer.uid, u.uid)));
        return j;
    }

    private String friendList(Store.User me) {
        synchronized (store) {
            JSONArray list = new JSONArray();
            for (String uid : friendsOf(me.uid).keySet()) {
                Store.User f = store.users.get(uid);
                if (f != null)
                    list.add(seenBy(me, f));
            }
            return list.toJSONString();
        }
    }

    private String relation(Store.User me, String friendUid) throws StandInServer.Failure {
        synchronized (store) {
            JSONObject j = new JSONObject(true);
            j.put("is_friend", friendsOf(me.uid).containsKey(user(friendUid).uid) ? 1 : 0);
            // block: either of the two blocked the other (the app asks it before a call and when the IM server refuses a message)
            j.put("block", store.isBlocked(me.uid, friendUid) || store.isBlocked(friendUid, me.uid) ? 1 : 0);
            return j.toJSONString();
        }
    }

    private String remark(Store.User me, JSONObject d) throws StandInServer.Failure {
        synchronized (store) {
            String friendUid = d.getString("friend_user_uid");
            if (!friendsOf(me.uid).containsKey(friendUid))
                throw new StandInServer.Failure("not a friend: " + friendUid);
            friendsOf(me.uid).put(friendUid, d.getString("remark"));
            store.friendMutes.computeIfAbsent(me.uid, k -> new HashMap<>()).put(friendUid, d.getIntValue("mute"));
            return "1";
        }
    }

    /** src's friendship with dest: its mute setting for dest (0 until set); fails when dest is no longer src's friend. */
    private String friendship(String src, String dest) throws StandInServer.Failure {
        synchronized (store) {
            if (!friendsOf(user(src).uid).containsKey(user(dest).uid))
                throw new StandInServer.Failure("not a friend: " + dest);
            JSONObject j = new JSONObject(true);
            j.put("mute", store.friendMutes.getOrDefault(src, new HashMap<>()).getOrDefault(dest, 0));
            return j.toJSONString();
        }
    }

    /** By uid, or by e-mail when use_mail is "1"; an unknown user gives an empty reply. */
    private String findUser(Store.User me, JSONObject d) {
        synchronized (store) {
            Store.User found = null;
            if ("1".equals(d.getString("use_mail"))) {
                String mail = d.getString("friend_mail");
                for (Store.User u : store.users.values())
                    if (mail != null && mail.equalsIgnoreCase(u.mail))
                        found = u;
            } else {
                found = store.users.get(d.getString("friend_uid"));
            }
            return found == null ? "" : seenBy(me, found).toJSONString();
        }
    }

    /** The other users, filtered by sex ("-1" any) and online state ("-1" any, "1" online, "0" offline). */
    private String search(Store.User me, JSONObject d) {
        synchronized (store) {
            String sex = d.getString("sex_condition");
            String online = d.getString("online_condition");
            JSONArray list = new JSONArray();
            for (Store.User u : store.users.values()) {
                if (u.uid.equals(me.uid) || (!"-1".equals(sex) && !String.valueOf(sex).equals(u.sex)))
                    continue;
                boolean on = server.im.isOnline(u.uid);
                if ("-1".equals(online) || ("1".equals(online) == on))
                    list.add(seenBy(me, u));
            }
            return list.toJSONString();
        }
    }

    private String invite(Store.User me, JSONObject d) throws StandInServer.Failure {
        String mail = d.getString("receiver_mail");
        if (mail == null || !mail.contains("@"))
            throw new StandInServer.Failure("bad e-mail address");
        synchronized (store) {
            invites.computeIfAbsent(me.uid, k -> new JSONArray()).add(mail);
        }
        return "1";
    }

    private String block(Store.User me, String uid, int block) throws StandInServer.Failure {
        synchronized (store) {
            store.block(me.uid, user(uid).uid, block == 1);
            return "1";
        }
    }

    /** Ends the friendship on both sides (the other side's app then deletes it too: no error). */
    private String deleteFriend(Store.User me, String uid) throws StandInServer.Failure {
        synchronized (store) {
            friendsOf(me.uid).remove(user(uid).uid);
            friendsOf(uid).remove(me.uid);
            return "1";
        }
    }

    /** Requests waiting for me, newest first: the asker, with ex1 its note and ex10 the time. */
    private String pendingRequests(Store.User me) {
        synchronized (store) {
            Map<String, String> asks = store.friendRequests.getOrDefault(me.uid, new LinkedHashMap<>());
            Map<String, Long> times = requestTimes.getOrDefault(me.uid, new HashMap<>());
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> e : asks.entrySet()) {
                Store.User u = store.users.get(e.getKey());
                if (u != null)
                    list.add(0, request(me, u, e.getValue(), times.getOrDefault(u.uid, 0L)));
            }
            return list.toJSONString();
        }
    }

    private JSONObject request(Store.User to, Store.User from, String note, long time) {
        JSONObject j = seenBy(to, from);
        j.put("ex1", note);
        j.put("ex10", String.valueOf(time));
        return j;
    }

    /** typeu 5 {localUserUid, friendUserUid, desc}: kept and pushed to the friend as typeu 7. */
    private void ask(String from, JSONObject body) {
        Store.User me = store.users.get(from);
        Store.User friend = store.users.get(body.getString("friendUserUid"));
        if (me == null || friend == null || friendsOf(from).containsKey(friend.uid) || store.isBlocked(friend.uid, from))
            return;
        long now = System.currentTimeMillis();
        store.friendRequests.computeIfAbsent(friend.uid, k -> new LinkedHashMap<>()).put(from, body.getString("desc"));
        requestTimes.computeIfAbsent(friend.uid, k -> new HashMap<>()).put(from, now);
        server.im.push("0", friend.uid, request(friend, me, body.getString("desc"), now).toJSONString(), 7, null);
    }

    /**
     * typeu 8 / 9 {localUserUid, localUserNickName, srcUserUid}: the asker's request is answered.
     * Accepting makes both friends and pushes each the other as typeu 10; rejecting tells the
     * asker with typeu 12.
     */
    private void answer(String from, JSONObject body, boolean accept) {
        String asker = body.getString("srcUserUid");
        Map<String, String> asks = store.friendRequests.get(from);
        if (asks == null || asks.remove(asker) == null)
            return;
        requestTimes.getOrDefault(from, new HashMap<>()).remove(asker);
        Store.User me = store.users.get(from), other = store.users.get(asker);
        if (me == null || other == null)
            return;
        if (accept) {
            friendsOf(from).put(asker, null);
            friendsOf(asker).put(from, null);
            server.im.push("0", asker, seenBy(other, me).toJSONString(), 10, null);
            server.im.push("0", from, seenBy(me, other).toJSONString(), 10, null);
        } else {
            server.im.push("0", asker, SessionProcessors.userJson(me).toJSONString(), 12, null);
        }
    }
}
