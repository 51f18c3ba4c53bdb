// Stand-in for the wallet backend (wallet.service.example/api) that HttpData.post/postWithoutSign
// reach: methodName commitTransfer, commitRedenvelope, getRedenvelope, receiveRedenvelope. Keeps
// transfers, red envelopes and their claims in memory (a claimed share is paid on the chain stand-in
// from where the envelope's transaction went to the claimer's address) and answers {"status":"0","data":...}, or
// status "1" with the refusal text in data. StandInServer answers it at
// /wallet.service.example/, the path HttpData's "wallet.chain.node" setting sends requests to.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import chainnode.ChainNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WalletBackend {

    /** How long an envelope can be claimed. */
    public static final long ENVELOPE_LIFETIME_MS = 24L * 60 * 60 * 1000;

    private final List<JSONObject> transfers = new ArrayList<>();
    private final Map<String, JSONObject> envelopes = new LinkedHashMap<>();
    private final Random random = new Random();
    /** The chains the envelopes were paid into, and their shares paid out of. */
    private final ChainNode chain;

    public WalletBackend(ChainNode chain) {
        this.chain = chain;
    }

    public synchronized String handle(String methodName, JSONObject params) {
        switch (methodName == null ? "" : methodName) {
            case "commitTransfer": return commitTransfer(params);
            case "commitRedenvelope": return commitRedenvelope(params);
            case "getRedenvelope": return getRedenvelope(params);
            case "receiveRedenvelope": return receiveRedenvelope(params);
            default: return fail("unknown method " + methodName);
        }
    }

    /**
     * A transaction reached the chain: for a committed transfer with that hash, the type-20 chat
     * message body (sender "f", receiver "t", the transfer as "m") that both users are sent; else null.
     */
    public synchronized JSONObject transferLanded(String txHash) {
        for (JSONObject t : transfers) {
            if (!txHash.equalsIgnoreCase(t.getString("txHash")) || t.containsKey("checkTransferTime")) continue;
            t.put("checkTransferTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            JSONObject meta = new JSONObject(true);
            for (String k : new String[] {"fromUuid", "toUuid", "amount", "txHash", "toWalletAddress", "chainId", "chainName",
                    "fromWalletAddress", "checkTransferTime", "tokenName", "tokenAddress"})
                meta.put(k, t.getString(k));
            meta.put("displayAmount", t.getString("amount"));
            JSONObject body = new JSONObject(true);
            body.put("f", t.getString("fromUuid"));
            body.put("t", t.getString("toUuid"));
            body.put("ty", 20);
            body.put("m", meta.toJSONString());
            return body;
        }
        return null;
    }

    /**
     * A transaction reached the chain: for a committed envelope with that hash, the type-30 group
     * message body (sender "f", group "t", the envelope as "m") its group is sent; else null.
     */
    public synchronized JSONObject envelopeLanded(String txHash) {
        for (JSONObject e : envelopes.values()) {
            if (!txHash.equalsIgnoreCase(e.getString("txHash")) || e.getBooleanValue("landed")) continue;
            e.put("landed", true);
            JSONObject meta = new JSONObject(true);
            for (String k : new String[] {"tokenAddress", "chainName", "chainId", "tokenName"})
                meta.put(k, e.getString(k));
            meta.put("redEnvelopeNum", e.getIntValue("num"));
            meta.put("redEnvelopeId", e.getString("redenvelopeId"));
            meta.put("redEnvelopePwd", e.getString("pwd"));
            meta.put("redEnvelopeAmount", e.getDoubleValue("allAmount"));
            JSONObject body = new JSONObject(true);
            body.put("f", e.getString("fromUuid"));
            body.put("t", e.getString("groupId"));
            body.put("ty", 30);
            body.put("m", meta.toJSONString());
            return body;
        }
        return null;
    }

    public synchronized List<JSONObject> transfers() {
        return new ArrayList<>(transfers);
    }

    public synchronized List<JSONObject> envelopes() {
        return new ArrayList<>(envelopes.values());
    }

    private String commitTransfer(JSONObject p) {
        if (empty(p, "txHash") || empty(p, "toWalletAddress") || empty(p, "amount")) return fail("missing transfer fields");
        JSONObject t = copy(p);
        t.put("commitTime", System.currentTimeMillis());
        transfers.add(t);
        return ok("ok");
    }

    private String commitRedenvelope(JSONObject p) {
        if (empty(p, "redenvelopeId") || empty(p, "txHash")) return fail("missing envelope fields");
        if (envelopes.containsKey(p.getString("redenvelopeId"))) return fail("red envelope exists");
        int num = p.getIntValue("num");
        BigDecimal all = new BigDecimal(p.getString("allAmount"));
        if (num <= 0 || all.signum() <= 0) return fail("invalid amount or number");
        JSONObject e = copy(p);
        e.put("commitTime", System.currentTimeMillis());
        e.put("left", all.toPlainString());
        e.put("claims", new JSONArray());
        envelopes.put(p.getString("redenvelopeId"), e);
        return ok("ok");
    }

    private String getRedenvelope(JSONObject p) {
        JSONObject e = find(p);
        if (e == null) return fail("red envelope not found");
        return ok(e.getJSONArray("claims"));
    }

    private String receiveRedenvelope(JSONObject p) {
        JSONObject e = find(p);
        if (e == null) return fail("red envelope not found");
        JSONArray claims = e.getJSONArray("claims");
        String uid = p.getString("receiveUuid");
        for (int i = 0; i < claims.size(); i++) {
            if (claims.getJSONObject(i).getString("receiveUuid").equals(uid)) return fail("already claimed");
        }
        int num = e.getIntValue("num");
        if (claims.size() >= num) return fail("all shares claimed");
        if (System.currentTimeMillis() - e.getLongValue("commitTime") > ENVELOPE_LIFETIME_MS) return fail("red envelope expired");
        BigDecimal left = new BigDecimal(e.getString("left"));
        int remaining = num - claims.size();
        BigDecimal share;
        if (remaining == 1) {
            share = left;
        } else if ("1".equals(e.getString("isRandom"))) {
            // Between a millionth and twice the mean of what is left, keeping a millionth for each later share.
            BigDecimal unit = new BigDecimal("0.000001");
            BigDecimal max = left.multiply(BigDecimal.valueOf(2)).divide(BigDecimal.valueOf(remaining), 6, RoundingMode.DOWN)
                    .min(left.subtract(unit.multiply(BigDecimal.valueOf(remaining - 1))));
            share = unit.max(max.multiply(BigDecimal.valueOf(random.nextDouble())).setScale(6, RoundingMode.DOWN));
        } else {
            share = new BigDecimal(e.getString("allAmount")).divide(BigDecimal.valueOf(num), 6, RoundingMode.DOWN);
        }
        e.put("left", left.subtract(share).toPlainString());
        JSONObject claim = new JSONObject(true);
        claim.put("receiveUuid", uid);
        claim.put("receiveAmount", share.stripTrailingZeros().toPlainString());
        claim.put("receiveAddress", p.getString("receiveAddress"));
        claim.put("commitTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        claim.put("checkTransferState", "0");
        claim.put("receiveNickName", p.getString("receiveNickName"));
        claim.put("receiveHeadUrl", p.getString("receiveHeadUrl"));
        claims.add(claim);
        pay(e.getString("txHash"), p.getString("receiveAddress"), share, claim);
        return ok(claims);
    }

    /** The share goes on chain from where the envelope's transaction paid it to, to the claimer's address; the claim shows it paid. */
    private void pay(String envelopeTx, String to, BigDecimal share, JSONObject claim) {
        ChainNode.Tx funding = null;
        synchronized (chain) {
            for (ChainNode.Tx tx : chain.transactions)
                if (tx.hash.equalsIgnoreCase(envelopeTx)) funding = tx;
        }
        if (funding == null || to == null || to.isEmpty()) return;
        BigInteger amount = share.movePointRight(chain.decimals(funding.chain, funding.token)).toBigInteger();
        if (chain.transfer(funding.chain, String.format("0x%064x", new BigInteger(256, random)), funding.to, to, funding.token, amount))
            claim.put("checkTransferState", "1");
    }

    private JSONObject find(JSONObject p) {
        JSONObject e = envelopes.get(p.getString("redenvelopeId"));
        if (e == null || !String.valueOf(e.getString("pwd")).equals(String.valueOf(p.getString("pwd")))) return null;
        return e;
    }

    private static boolean empty(JSONObject p, String key) {
        String v = p.getString(key);
        return v == null || v.isEmpty();
    }

    private static JSONObject copy(JSONObject p) {
        JSONObject c = new JSONObject(true);
        c.putAll(p);
        c.remove("sign");
        return c;
    }

    private static String ok(Object data) {
        JSONObject r = new JSONObject(true);
        r.put("status", "0");
        r.put("data", data);
        return r.toJSONString();
    }

    private static String fail(String message) {
        JSONObject r = new JSONObject(true);
        r.put("status", "1");
        r.put("data", message);
        return r.toJSONString();
    }

    /** Answers one posted request body (the JSON parameters HttpData sends). */
    public byte[] answer(byte[] body) {
        String reply;
        try {
            JSONObject params = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            reply = handle(params.getString("methodName"), params);
        } catch (RuntimeException ex) {
            reply = fail("bad request");
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }
}
