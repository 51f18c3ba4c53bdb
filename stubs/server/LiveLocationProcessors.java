// Stand-in server's live-location processor (part of stubs/server): the temporary secret group a
// live-location share runs in (processor 1016, dispatch 24, action 7, HttpRestHelper.createSecretGroup).
// The group is kept in the Store with the owner and the listed members; the reply is the GroupEntity
// JSON that HttpRestHelper.parseGroupEntity reads.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class LiveLocationProcessors {

    static void register(StandInServer server) {
        Store store = server.store;
        server.rest("1016-24-7", true, r -> createSecretGroup(store, r));
    }

    private static String createSecretGroup(Store store, StandInServer.Request r) throws StandInServer.Failure {
        String owner = r.data.getString("owner_uid");
        if (owner == null || !owner.equals(r.user.uid))
            throw new StandInServer.Failure("owner_uid is not the logged-in user");
        String name = r.data.getString("owner_nickname");
        Store.Group g = store.newGroup(owner, name == null || name.isEmpty() ? r.user.nickname : name);
        synchronized (store) {
            g.members.put(owner, r.user.nickname);
            String members = r.data.getString("members");
            JSONArray list = members == null || members.isEmpty() ? new JSONArray() : JSON.parseArray(members);
            for (int i = 0; i < list.size(); i++) {
                JSONObject m = list.getJSONObject(i);
                String uid = m.getString("user_uid");
                if (uid != null && store.users.containsKey(uid))
                    g.members.put(uid, m.getString("nickname"));
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("g_id", g.gid);
        reply.put("g_name", g.name);
        reply.put("g_type", r.data.getString("g_type"));
        reply.put("g_status", "1");
        reply.put("g_owner_user_uid", owner);
        reply.put("g_owner_name", r.user.nickname);
        reply.put("g_member_count", String.valueOf(g.members.size()));
        reply.put("imIsInGroup", "1");
        reply.put("create_time", String.valueOf(System.currentTimeMillis()));
        return reply.toJSONString();
    }
}
