// Stand-in for the group service (processor 1016: dispatch 24 writes, dispatch 25 reads) that the
// app's HttpRestHelper group calls reach. Keeps groups and their members in memory, gives each new
// group an RSA key pair (base64 X.509 public / PKCS#8 private, as the app's RSAEncryptionHelper
// reads them); the server stand-in's dispatcher hands it each request's dispatch and action ids and
// new-data text, and sends back the JSON text it returns as the return value (null = failure).
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupsProcessor {

    public static final int PROCESSOR_ID = 1016;
    public static final int DISPATCH_WRITE = 24;
    public static final int DISPATCH_READ = 25;

    /** Nickname and avatar the server knows a uid by (the moments stand-in's directory type). */
    private final MomentsProcessor.UserDirectory users;
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private long nextGroupId = 100001;

    public GroupsProcessor(MomentsProcessor.UserDirectory users) {
        this.users = users;
    }

    public synchronized String handle(int dispatchId, int actionId, String newData) {
        if (dispatchId == DISPATCH_READ) {
            switch (actionId) {
                case 7: return myGroups(unquote(newData));
                case 8: { JSONObject r = parse(newData); return groupFor(r.getString("gid"), r.getString("my_user_id")); }
                case 9: { JSONObject g = groups.get(unquote(newData)); return g == null ? null : g.getJSONArray("members").toJSONString(); }
                default: return null;
            }
        }
        JSONObject r = parse(newData);
        switch (actionId) {
            case 7: return create(r);
            case 8: return update(r.getString("gid"), "g_name", r.getString("group_name"));
            case 9: return setNickname(r.getString("gid"), r.getString("user_uid"), r.getString("nickname_ingroup"));
            case 22: return update(r.getString("g_id"), "g_notice", r.getString("g_notice"));
            case 23: return removeMembers(r.getString("gid"), r.getString("del_opr_uid"), JSON.parseArray(r.getString("members")));
            case 24: return invite(r.getString("invite_to_gid"), JSON.parseArray(r.getString("members")));
            case 25: return transfer(r.getString("g_id"), r.getString("old_owner_uid"), r.getString("new_owner_uid"));
            case 26: return quit(r.getString("g_id"), r.getString("owner_uid"));
            case 27: return groups.containsKey(r.getString("gid")) ? "1" : null;
            case 28: return update(r.getString("g_id"), "autoClearMessageTime", r.getInteger("autoClearMessageTime"));
            case 29: return update(r.getString("g_id"), "g_type", r.getString("g_type"));
            case 30: return update(r.getString("g_id"), "g_avatar_file_name", r.getString("g_avatar_file_name"));
            default: return null;
        }
    }

    private static JSONObject parse(String s) {
        return s == null || s.isEmpty() ? new JSONObject() : JSON.parseObject(s);
    }

    private static String unquote(String s) {
        return s != null && s.startsWith("\"") ? JSON.parseObject(s, String.class) : s;
    }

    private String create(JSONObject r) {
        String owner = r.getString("owner_uid");
        if (owner == null) return null;
        String gid = String.valueOf(nextGroupId++);
        JSONObject g = new JSONObject(true);
        g.put("g_id", gid);
        g.put("g_status", "1");
        g.put("g_owner_user_uid", owner);
        g.put("g_owner_name", r.getString("owner_nickname"));
        g.put("g_type", r.getString("g_type"));
        g.put("autoClearMessageTime", r.getInteger("autoClearMessageTime"));
        g.put("create_time", String.valueOf(System.currentTimeMillis()));
        g.put("max_member_count", "500");
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair kp = gen.generateKeyPair();
            g.put("public_key", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
            g.put("private_key", Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()));
        } catch (Exception e) {
            return null;
        }
        g.put("members", new JSONArray());
        groups.put(gid, g);
        addMembers(g, JSON.parseArray(r.getString("members")));
        StringBuilder name = new StringBuilder();
        for (Object o : g.getJSONArray("members")) {
            if (name.length() > 0) name.append("、");
            name.append(((JSONObject) o).getString("nickname"));
        }
        g.put("g_name", name.toString());
        return groupFor(gid, owner);
    }

    private void addMembers(JSONObject g, JSONArray members) {
        JSONArray list = g.getJSONArray("members");
        if (members != null) {
            for (Object o : members) {
                JSONObject in = (JSONObject) o;
                String uid = in.getString("user_uid");
                if (uid == null || member(g, uid) != null) continue;
                JSONObject m = new JSONObject(true);
                m.put("user_uid", uid);
                m.put("g_id", g.getString("g_id"));
                m.put("nickname", in.getString("nickname") != null ? in.getString("nickname") : users.nickname(uid));
                m.put("userAvatarFileName", users.avatarFileName(uid));
                list.add(m);
            }
        }
        g.put("g_member_count", String.valueOf(list.size()));
    }

    private static JSONObject member(JSONObject g, String uid) {
        for (Object o : g.getJSONArray("members")) {
            if (uid != null && uid.equals(((JSONObject) o).getString("user_uid"))) return (JSONObject) o;
        }
        return null;
    }

    /** The group as one user sees it (with that user's in-group nickname and membership). */
    private String groupFor(String gid, String uid) {
        JSONObject g = groups.get(gid);
        if (g == null) return "0";
        return view(g, uid).toJSONString();
    }

    private static JSONObject view(JSONObject g, String uid) {
        JSONObject v = new JSONObject(true);
        for (Map.Entry<String, Object> e : g.entrySet()) {
            if (!"members".equals(e.getKey())) v.put(e.getKey(), e.getValue());
        }
        JSONObject m = member(g, uid);
        v.put("imIsInGroup", m != null ? "1" : "0");
        if (m != null) v.put("nickname_ingroup", m.getString("nickname_ingroup"));
        return v;
    }

    private String myGroups(String uid) {
        JSONArray list = new JSONArray();
        for (JSONObject g : groups.values()) {
            if (member(g, uid) != null) list.add(view(g, uid));
        }
        return list.toJSONString();
    }

    private String update(String gid, String field, Object value) {
        JSONObject g = groups.get(gid);
        if (g == null) return null;
        g.put(field, value);
        return "1";
    }

    private String setNickname(String gid, String uid, String nickname) {
        JSONObject g = groups.get(gid);
        JSONObject m = g == null ? null : member(g, uid);
        if (m == null) return null;
        m.put("nickname_ingroup", nickname);
        return "1";
    }

    private String invite(String gid, JSONArray members) {
        JSONObject g = groups.get(gid);
        if (g == null) return null;
        addMembers(g, members);
        return "1";
    }

    private String removeMembers(String gid, String operator, JSONArray members) {
        JSONObject g = groups.get(gid);
        if (g == null || operator == null || !operator.equals(g.getString("g_owner_user_uid"))) return null;
        for (Object o : members) {
            JSONObject m = member(g, ((JSONObject) o).getString("user_uid"));
            if (m != null && !operator.equals(m.getString("user_uid"))) g.getJSONArray("members").remove(m);
        }
        g.put("g_member_count", String.valueOf(g.getJSONArray("members").size()));
        return "1";
    }

    private String transfer(String gid, String oldOwner, String newOwner) {
        JSONObject g = groups.get(gid);
        if (g == null) return null;
        if (!g.getString("g_owner_user_uid").equals(oldOwner)) return "2";
        JSONObject m = member(g, newOwner);
        if (m == null) return "3";
        g.put("g_owner_user_uid", newOwner);
        g.put("g_owner_name", m.getString("nickname"));
        return "1";
    }

    /** A member leaves; when the owner leaves, the group is dismissed. */
    private String quit(String gid, String uid) {
        JSONObject g = groups.get(gid);
        JSONObject m = g == null ? null : member(g, uid);
        if (m == null) return null;
        if (uid.equals(g.getString("g_owner_user_uid"))) {
            groups.remove(gid);
        } else {
            g.getJSONArray("members").remove(m);
            g.put("g_member_count", String.valueOf(g.getJSONArray("members").size()));
        }
        return "1";
    }
}
