// Stand-in server's message history for the sync after login (part of stubs/server): 1008-26-9
// returns the IM messages a user sent or received after a start fingerprint or time, up to the end
// time (the IM login's; later ones come over IM), oldest first,
// one row of strings each in the order the app's MessageSyncHelper reads (sender, its nick and
// avatar, receiver, its nick and avatar, chat type, message type, text, secure text, -, time, -,
// valid time, fingerprint, parent fingerprint).
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class SyncProcessors {

    static void register(StandInServer server) {
        Store store = server.store;
        server.rest("1008-26-9", true, r -> {
            String luid = r.data.getString("luid");
            String startFp = r.data.getString("startFingerprint");
            long start = r.data.getLongValue("starttimestamp");
            long end = r.data.containsKey("endtimestamp") ? r.data.getLongValue("endtimestamp") : Long.MAX_VALUE;
            List<Store.Message> mine = new ArrayList<>();
            synchronized (store) {
                for (Store.Message m : store.messages) {
                    if (startFp != null && m.fp.equals(startFp)) {
                        mine.clear();
                        continue;
                    }
                    if ((luid.equals(m.from) || luid.equals(m.to)) && m.time > start && m.time <= end && chatType(m.typeu) >= 0)
                        mine.add(m);
                }
            }
            JSONArray rows = new JSONArray();
            for (Store.Message m : mine) {
                JSONObject body = JSON.parseObject(m.content);
                List<String> row = new ArrayList<>();
                row.add(m.from);
                row.add(String.valueOf(store.nickname(m.from)));
                row.add("");
                row.add(m.to);
                row.add(String.valueOf(store.nickname(m.to)));
                row.add("");
                row.add(String.valueOf(chatType(m.typeu)));
                row.add(String.valueOf(body.getIntValue("ty")));
                row.add(body.getString("m"));
                row.add(body.getString("s"));
                row.add("");
                row.add(String.valueOf(m.time));
                row.add("");
                row.add(body.getString("vt"));
                row.add(m.fp);
                row.add(null);
                rows.add(row);
            }
            return rows.toJSONString();
        });
    }

    /** 0 a friend's message, 1 a guest's, 2 a group's; -1 what isn't a chat message. */
    static int chatType(int typeu) {
        return typeu == 3 ? 0 : typeu == 43 ? 1 : typeu == 45 ? 2 : -1;
    }
}
