// Stand-in for the gift actions of the user service (processor 1012, dispatch 21) that
// HttpRestHelper's gift calls reach: 7 queryGiftsByUser (the user's bag), 8 sendGift (a gift moves
// from the sender's bag to the receiver's and is recorded), 22 queryGifRecord (gifts received).
// Keeps bags and records in memory; grant() stands in for the purchase screen that fills a bag.
// handle() returns the JSON text the server sends back as the return value.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is in memory and lost on restart; handle and grant are synchronized on the instance,
 * so a send's bag change, receiver credit and record id happen together.
 */
public class GiftProcessor {

    public static final int PROCESSOR_ID = 1012;
    public static final int JOB_DISPATCH_ID = 21;

    /**
     * Catalogue entries keyed by gift_ident, in file order; a later entry with the same ident
     * replaces the earlier one.
     */
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /**
     * uid to gift ident to count. A send can leave a count at 0, and bag() leaves such entries
     * out.
     */
    private final Map<String, Map<String, Integer>> bags = new LinkedHashMap<>();
    /**
     * Each record holds ten strings in a fixed order: id, receiver, sender, formatted time, time
     * in ms, consume tag, gift ident, sender nickname, price, drawable id. record() matches on
     * positions 1 and 6.
     */
    private final List<List<String>> records = new ArrayList<>();
    private final MomentsProcessor.UserDirectory users;
    /**
     * Goes up by one per successful send, so the first record gets id "1" and tag "consume-1".
     */
    private long nextRecordId = 1;

    /** The gift catalogue the app ships (src/main/assets/gifts.json, or the file "security.gifts" names). */
    public GiftProcessor(MomentsProcessor.UserDirectory users) {
        // Starts empty so that a missing file leaves the catalogue empty rather than null.
        JSONArray all = new JSONArray();
        try {
            // A relative path resolves against the working directory; the bytes are read as UTF-8.
            all = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("security.gifts",
                    "src/main/assets/gifts.json"))), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // no catalogue: every gift is unknown
        }
        for (int i = 0; i < all.size(); i++) {
            JSONObject gift = all.getJSONObject(i);
            catalogue.put(gift.getString("gift_ident"), gift);
        }
        this.users = users;
    }

    /**
     * The three actions read different uid keys (user_uid, src_uid, local_uid). Any other action
     * id returns null.
     */
    public synchronized String handle(int actionId, String newData) {
        JSONObject req = JSON.parseObject(newData);
        switch (actionId) {
            case 7: return bag(req.getString("user_uid"));
            case 8: return send(req.getString("src_uid"), req.getString("dest_uid"), req.getString("gift_ident"));
            case 22: return record(req.getString("local_uid"), req.getString("gif_ident"));
            default: return null;
        }
    }

    public synchronized void grant(String uid, String giftIdent, int quantity) {
        // merge adds to any existing count: granting 2 roses twice leaves 4.
        bags.computeIfAbsent(uid, k -> new LinkedHashMap<>()).merge(giftIdent, quantity, Integer::sum);
    }

    private String bag(String uid) {
        JSONArray rows = new JSONArray();
        // Rows come in the order gifts first entered the bag.
        for (Map.Entry<String, Integer> e : bags.getOrDefault(uid, new LinkedHashMap<>()).entrySet()) {
            JSONObject gift = catalogue.get(e.getKey());
            if (gift == null || e.getValue() <= 0) continue;
            JSONObject row = new JSONObject(true);
            // Copying the entry keeps res_dialogue's removal off the catalogue itself.
            row.putAll(gift);
            row.remove("res_dialogue");
            row.put("quantity", e.getValue());
            rows.add(row);
        }
        return rows.toJSONString();
    }

    /**
     * A failure changes nothing and returns code 1 with the sender's current count. Example: the
     * sender holds 3 of a known gift, so the bag drops to 2, the receiver gains 1, and the reply
     * is {"code":0,"quantity":2}.
     */
    private String send(String src, String dest, String ident) {
        Map<String, Integer> bag = bags.get(src);
        // A missing bag or a missing gift in it counts as zero.
        int have = bag == null || bag.get(ident) == null ? 0 : bag.get(ident);
        JSONObject result = new JSONObject(true);
        if (have <= 0 || catalogue.get(ident) == null || dest == null) {
            result.put("code", 1);
            result.put("quantity", have);
            return result.toJSONString();
        }
        bag.put(ident, have - 1);
        grant(dest, ident, 1);
        long now = System.currentTimeMillis();
        List<String> rec = new ArrayList<>();
        rec.add(String.valueOf(nextRecordId++));
        rec.add(dest);
        rec.add(src);
        // Formatted in the JVM's default time zone; the ms value follows unformatted.
        rec.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)));
        rec.add(String.valueOf(now));
        rec.add("consume-" + rec.get(0));
        rec.add(ident);
        rec.add(users.nickname(src));
        rec.add(catalogue.get(ident).getString("price"));
        rec.add(catalogue.get(ident).getString("res_drawable_id"));
        records.add(rec);
        result.put("code", 0);
        result.put("quantity", have - 1);
        return result.toJSONString();
    }

    private String record(String uid, String ident) {
        JSONArray rows = new JSONArray();
        for (List<String> rec : records) {
            // A null or empty ident returns every gift the user received, in send order.
            if (rec.get(1).equals(uid) && (ident == null || ident.isEmpty() || rec.get(6).equals(ident))) rows.add(rec);
        }
        return rows.toJSONString();
    }
}
