// Stand-in server's group service (part of stubs/server): processor 1016, dispatch 24 (writes) and
// 25 (reads), as HttpRestHelper's group calls send them, and the IM side of group chat: a group
// message (typeu 44 to the server) goes to every other member as typeu 45, one to the world chat
// (group "-1") to every other user online; members added to a group
// are told with typeu 46 and the other members with a system notice (typeu 66, sort 2), dismissal 48, removal 49, members leaving 50, a rename 51, a type change 54. Groups, members and each member's mute live in the Store; what the
// Store's group doesn't hold (type, auto-clear time, avatar, in-group nicknames, the group's
// RSA key pair as base64 X.509 / PKCS#8, which the app's RSAEncryptionHelper reads) is kept here.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

class GroupsProcessor {

    private final Store store;
    private final ImServer im;
    /** gid -> attributes the Store's group doesn't hold (JSON in GroupEntity's field names). */
    private final Map<String, JSONObject> extra = new HashMap<>();

    private GroupsProcessor(Store store, ImServer im) {
        this.store = store;
        this.im = im;
    }

    /** Adds the group processors and the group-message command (after the live-location ones: group creation of every type comes here). */
    static void register(StandInServer server) {
        GroupsProcessor p = new GroupsProcessor(server.store, server.im);
        server.rest("1016-24", true, r -> p.write(r));
        server.rest("1016-24-7", true, r -> p.create(r));
        server.rest("1016-25", true, r -> p.read(r));
        server.im.command(44, (from, content, fp) -> p.fanOut(from, content, fp));
    }

    private void fanOut(String from, String content, String fp) {
        if ("-1".equals(JSON.parseObject(content).getString("t"))) {
            for (String uid : im.onlineUids())
                if (!uid.equals(from)) im.push(from, uid, content, 45, fp);
            return;
        }
        Store.Group g = store.groups.get(JSON.parseObject(content).getString("t"));
        if (g == null || !g.members.containsKey(from)) return;
        for (String uid : g.members.keySet()) {
            if (!uid.equals(from)) im.push(from, uid, content, 45, fp);
        }
    }

    private JSONObject extra(String gid) {
        return extra.computeIfAbsent(gid, k -> new JSONObject(true));
    }

    private static String raw(StandInServer.Request r) {
        String s = r.newData;
        return s != null && s.startsWith("\"") ? JSON.parseObject(s, String.class) : s;
    }

    private Store.Group group(String gid) throws StandInServer.Failure {
        Store.Group g = gid == null ? null : store.groups.get(gid);
        if (g == null) throw new StandInServer.Failure("no group " + gid);
        return g;
    }

    private String create(StandInServer.Request r) throws StandInServer.Failure {
        String owner = r.data.getString("owner_uid");
        if (owner == null || !owner.equals(r.user.uid))
            throw new StandInServer.Failure("owner_uid is not the logged-in user");
        Store.Group g = store.newGroup(owner, null);
        JSONObject x = extra(g.gid);
        x.put("g_type", r.data.getString("g_type"));
        x.put("autoClearMessageTime", r.data.getInteger("autoClearMessageTime"));
        x.put("create_time", String.valueOf(System.currentTimeMillis()));
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair kp = gen.generateKeyPair();
            x.put("public_key", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
            x.put("private_key", Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()));
        } catch (Exception e) {
            throw new StandInServer.Failure("no key pair: " + e);
        }
        g.members.put(owner, r.user.nickname);
        JSONArray added = addMembers(g, r.data.getString("members"));
        // A live-location group (type "10") is named after its owner, an ordinary one after its members.
        String ownerNick = r.data.getString("owner_nickname");
        StringBuilder name = new StringBuilder();
        for (String nick : g.members.values()) name.append(name.length() > 0 ? "、" : "").append(nick);
        g.name = "10".equals(x.getString("g_type")) && ownerNick != null && !ownerNick.isEmpty() ? ownerNick : name.toString();
        tellAdded(g, added, r.user.nickname, owner);
        return view(g, owner).toJSONString();
    }

    private JSONArray addMembers(Store.Group g, String members) {
        JSONArray added = new JSONArray();
        JSONArray list = members == null || members.isEmpty() ? new JSONArray() : JSON.parseArray(members);
        for (int i = 0; i < list.size(); i++) {
            // A member is a GroupMemberEntity (create) or a [gid, uid, nickname] row (invite, join).
            Object o = list.get(i);
            String uid = o instanceof JSONArray ? ((JSONArray) o).getString(1) : ((JSONObject) o).getString("user_uid");
            if (uid != null && store.users.containsKey(uid) && !g.members.containsKey(uid)) {
                g.members.put(uid, store.nickname(uid));
                added.add(uid);
            }
        }
        return added;
    }

    /** The members added are told with typeu 46; the others but the one who added them with a group system notice (typeu 66, sort 2). */
    private void tellAdded(Store.Group g, JSONArray added, String inviterNick, String by) {
        StringBuilder nicks = new StringBuilder();
        for (Object uid : added) {
            JSONObject n = new JSONObject(true);
            n.put("g_id", g.gid);
            n.put("g_name", g.name);
            n.put("initveBeNickName", inviterNick);
            im.push("0", (String) uid, n.toJSONString(), 46, null);
            nicks.append(nicks.length() > 0 ? "," : "").append(g.members.get(uid));
        }
        if (added.isEmpty()) return;
        for (String uid : g.members.keySet()) {
            if (added.contains(uid) || uid.equals(by)) continue;
            JSONObject sys = new JSONObject(true);
            sys.put("sort", 2);
            sys.put("invited", inviterNick);
            sys.put("beInvited", nicks.toString());
            sys.put("groupEntity", view(g, uid).toJSONString());
            JSONObject b = new JSONObject(true);
            b.put("t", g.gid);
            b.put("f", by);
            b.put("ty", 66);
            b.put("m", sys.toJSONString());
            im.push("0", uid, b.toJSONString(), 66, null);
        }
    }

    /** The group as one user sees it: GroupEntity's fields, that user's in-group nickname and membership. */
    private JSONObject view(Store.Group g, String uid) {
        JSONObject v = new JSONObject(true);
        v.put("g_id", g.gid);
        v.put("g_name", g.name);
        v.put("g_status", "1");
        v.put("g_owner_user_uid", g.ownerUid);
        v.put("g_owner_name", store.nickname(g.ownerUid));
        v.put("g_notice", g.notice);
        v.put("g_member_count", String.valueOf(g.members.size()));
        v.put("max_member_count", "500");
        v.putAll(extra(g.gid));
        v.remove("nicknames");
        v.put("imIsInGroup", g.members.containsKey(uid) ? "1" : "0");
        JSONObject nicks = extra(g.gid).getJSONObject("nicknames");
        if (nicks != null) v.put("nickname_ingroup", nicks.getString(uid));
        return v;
    }

    private String read(StandInServer.Request r) throws StandInServer.Failure {
        switch (r.actionId) {
            case 7: { // the groups of a user (newData: the uid)
                JSONArray list = new JSONArray();
                String uid = raw(r);
                for (Store.Group g : store.groups.values())
                    if (g.members.containsKey(uid)) list.add(view(g, uid));
                return list.toJSONString();
            }
            case 8: { // one group as the asking user sees it; no value when there is none
                Store.Group g = store.groups.get(r.data.getString("gid"));
                return g == null ? null : view(g, r.data.getString("my_user_id")).toJSONString();
            }
            case 9: { // the members (newData: the gid)
                Store.Group g = group(raw(r));
                JSONObject nicks = extra(g.gid).getJSONObject("nicknames");
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> e : g.members.entrySet()) {
                    JSONObject m = new JSONObject(true);
                    m.put("user_uid", e.getKey());
                    m.put("g_id", g.gid);
                    m.put("nickname", e.getValue());
                    m.put("nickname_ingroup", nicks != null ? nicks.getString(e.getKey()) : null);
                    m.put("userAvatarFileName", store.avatarFileName(e.getKey()));
                    list.add(m);
                }
                return list.toJSONString();
            }
            default:
                throw new StandInServer.Failure("unknown group read " + r.actionId);
        }
    }

    private String write(StandInServer.Request r) throws StandInServer.Failure {
        JSONObject d = r.data;
        String me = r.user.uid;
        switch (r.actionId) {
            case 8: { // rename
                Store.Group g = member(d.getString("gid"), me);
                g.name = d.getString("group_name");
                JSONObject n = new JSONObject(true);
                n.put("gid", g.gid);
                n.put("nnewGroupName", g.name);
                n.put("notificationContent", d.getString("modify_by_nickname") + " → " + g.name);
                for (String uid : g.members.keySet())
                    if (!uid.equals(me)) im.push("0", uid, n.toJSONString(), 51, null);
                return "1";
            }
            case 9: { // my nickname in the group
                Store.Group g = member(d.getString("gid"), me);
                JSONObject x = extra(g.gid);
                if (x.getJSONObject("nicknames") == null) x.put("nicknames", new JSONObject());
                x.getJSONObject("nicknames").put(me, d.getString("nickname_ingroup"));
                return "1";
            }
            case 22: member(d.getString("g_id"), me).notice = d.getString("g_notice"); return "1";
            case 23: { // remove members (owner only)
                Store.Group g = owned(d.getString("gid"), me);
                JSONArray list = JSON.parseArray(d.getString("members"));
                java.util.List<String> removed = new java.util.ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    // GroupMemberActivity sends [gid, uid, nickname] rows
                    Object o = list.get(i);
                    String uid = o instanceof JSONArray ? ((JSONArray) o).getString(1) : ((JSONObject) o).getString("user_uid");
                    if (uid != null && !uid.equals(me) && g.members.remove(uid) != null) removed.add(uid);
                }
                notice(g, removed, 49, me, r.user.nickname + " removed you from " + g.name, null);
                java.util.List<String> others = new java.util.ArrayList<>(g.members.keySet());
                others.remove(me);
                notice(g, others, 50, me, r.user.nickname + " removed members", String.join(",", removed));
                return "1";
            }
            case 24: { // invite (src_from "0": a member, invite_uid, adds others, or the user itself when it follows
                       // the member's invite message) or join by QR code / group card (the user adds itself)
                Store.Group g = "0".equals(d.getString("src_from")) ? member(d.getString("invite_to_gid"), d.getString("invite_uid")) : group(d.getString("invite_to_gid"));
                boolean join = !g.members.containsKey(me);
                if (join && !d.getString("members").contains("\"" + me + "\"")) throw new StandInServer.Failure("a join adds only the user itself");
                JSONArray added = addMembers(g, join ? "[[\"" + g.gid + "\",\"" + me + "\"]]" : d.getString("members"));
                tellAdded(g, added, join ? d.getString("invite_nickname") : r.user.nickname, me);
                return "1";
            }
            case 25: { // transfer owner: "2" not the owner, "3" the new owner isn't a member
                Store.Group g = group(d.getString("g_id"));
                if (!me.equals(g.ownerUid)) return "2";
                if (!g.members.containsKey(d.getString("new_owner_uid"))) return "3";
                g.ownerUid = d.getString("new_owner_uid");
                return "1";
            }
            case 26: { // quit; the owner quitting dismisses the group
                Store.Group g = member(d.getString("g_id"), me);
                if (me.equals(g.ownerUid)) {
                    store.groups.remove(g.gid);
                    extra.remove(g.gid);
                    g.members.remove(me);
                    notice(g, g.members.keySet(), 48, me, r.user.nickname + " dismissed the group", null);
                } else {
                    g.members.remove(me);
                    notice(g, g.members.keySet(), 50, me, r.user.nickname + " left the group", me);
                }
                return "1";
            }
            case 27: // my mute setting for the group
                store.groupMutes.computeIfAbsent(member(d.getString("gid"), me).gid, k -> new HashMap<>()).put(me, d.getIntValue("mute"));
                return "1";
            case 28: extra(owned(d.getString("g_id"), me).gid).put("autoClearMessageTime", d.getInteger("autoClearMessageTime")); return "1";
            case 29: { // type; members are told with typeu 54
                Store.Group g = owned(d.getString("g_id"), me);
                extra(g.gid).put("g_type", d.getString("g_type"));
                JSONObject n = new JSONObject(true);
                n.put("gid", g.gid);
                n.put("g_type", d.getString("g_type"));
                n.put("changedByUid", me);
                n.put("notificationContent", r.user.nickname + " changed the group type");
                for (String uid : g.members.keySet())
                    if (!uid.equals(me)) im.push("0", uid, n.toJSONString(), 54, null);
                return "1";
            }
            case 30: extra(owned(d.getString("g_id"), me).gid).put("g_avatar_file_name", d.getString("g_avatar_file_name")); return "1";
            default:
                throw new StandInServer.Failure("unknown group write " + r.actionId);
        }
    }

    /** A group system notice (a MsgBody4Group of type 90: t the group, f who caused it) to each of uids. */
    private void notice(Store.Group g, Iterable<String> uids, int typeu, String from, String text, String leftUids) {
        JSONObject b = new JSONObject(true);
        b.put("t", g.gid);
        b.put("f", from);
        b.put("ty", 90);
        b.put("m", text);
        b.put("nickName", store.nickname(from));
        if (leftUids != null) b.put("delOprId", leftUids);
        for (String uid : uids) im.push("0", uid, b.toJSONString(), typeu, null);
    }

    private Store.Group member(String gid, String uid) throws StandInServer.Failure {
        Store.Group g = group(gid);
        if (!g.members.containsKey(uid)) throw new StandInServer.Failure("not a member of " + gid);
        return g;
    }

    private Store.Group owned(String gid, String uid) throws StandInServer.Failure {
        Store.Group g = group(gid);
        if (!uid.equals(g.ownerUid)) throw new StandInServer.Failure("only the owner may do this");
        return g;
    }
}
