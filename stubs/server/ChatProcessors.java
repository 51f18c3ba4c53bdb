// Stand-in server's one-to-one chat processors (part of stubs/server): whether a message the IM
// server routed exists (1008-4-26, the auto-retry check), a user's profile with public key
// (1008-10-22), the auto-clear time of a chat (1008-1-30), kept per chat for the friend list, and the
// relay of guest chat messages (IM typeu 42 to the server, 43 to the stranger).
package server;

import com.alibaba.fastjson.JSONObject;

class ChatProcessors {

    static void register(StandInServer server) {
        Store store = server.store;
        // A guest (stranger) chat message goes to the server (typeu 42); its receiver "t" gets it as typeu 43.
        server.im.command(42, (from, content, fp) -> {
            String to = JSONObject.parseObject(content).getString("t");
            if (to != null && store.users.containsKey(to) && !store.isBlocked(to, from))
                server.im.push(from, to, content, 43, fp);
        });
        server.rest("1008-4-26", true, r -> {
            String fp = r.data.getString("fingerprint");
            JSONObject reply = new JSONObject(true);
            reply.put("exists", "0");
            for (Store.Message m : store.messages) {
                if (m.fp.equals(fp)) {
                    reply.put("exists", "1");
                    reply.put("msg_time2", m.time);
                }
            }
            return reply.toJSONString();
        });
        server.rest("1008-10-22", true, r -> {
            Store.User u = store.users.get(r.data.getString("user_uid"));
            if (u == null)
                throw new StandInServer.Failure("no such user");
            return SessionProcessors.userJson(u).toJSONString();
        });
        server.rest("1008-1-30", true, r -> {
            synchronized (store) {
                store.chatAutoClear.put(Store.chatKey(r.user.uid, r.data.getString("friend_user_uid")), r.data.getIntValue("autoClearMessageTime"));
            }
            return "1";
        });
    }
}
