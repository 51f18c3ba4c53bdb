// Stand-in for the EVM chain nodes the wallet calls (infura, BSC dataseed, the main node) over
// JSON-RPC: balances, nonces, gas price, token balanceOf/allowance calls, raw transactions
// (decoded and checked for sender, nonce and funds, then applied) and their receipts. One ledger
// for all EVM chains, kept in memory; fund() stands in for coins that arrive from elsewhere.
// StandInServer answers it at the node hosts' paths, where HttpData's "wallet.chain.node" setting sends them.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.web3j.crypto.Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChainNode {

    public static final BigInteger GAS_PRICE = BigInteger.valueOf(5_000_000_000L);
    private static final BigInteger TRANSFER_GAS = BigInteger.valueOf(21000);

    private final Map<String, BigInteger> balances = new HashMap<>();
    private final Map<String, BigInteger> nonces = new HashMap<>();
    private final Map<String, BigInteger> tokenBalances = new HashMap<>();
    private final Map<String, JSONObject> transactions = new LinkedHashMap<>();
    /** Told the hash of each transaction the node applies. */
    private java.util.function.Consumer<String> onApplied = hash -> { };

    public synchronized void setOnApplied(java.util.function.Consumer<String> onApplied) {
        this.onApplied = onApplied;
    }

    public synchronized void fund(String address, BigInteger wei) {
        balances.merge(address.toLowerCase(), wei, BigInteger::add);
    }

    public synchronized BigInteger balance(String address) {
        return balances.getOrDefault(address.toLowerCase(), BigInteger.ZERO);
    }

    public synchronized Map<String, JSONObject> transactions() {
        return new LinkedHashMap<>(transactions);
    }

    public synchronized JSONObject rpc(JSONObject request) {
        JSONArray params = request.getJSONArray("params");
        JSONObject answer = new JSONObject(true);
        answer.put("jsonrpc", "2.0");
        answer.put("id", request.get("id"));
        try {
            answer.put("result", call(request.getString("method"), params == null ? new JSONArray() : params));
        } catch (IllegalArgumentException e) {
            JSONObject error = new JSONObject(true);
            error.put("code", -32000);
            error.put("message", e.getMessage());
            answer.put("error", error);
        }
        return answer;
    }

    private Object call(String method, JSONArray p) {
        switch (method) {
            case "eth_chainId": return "0x1";
            case "eth_blockNumber": return Numeric.encodeQuantity(BigInteger.valueOf(transactions.size()));
            case "eth_gasPrice": return Numeric.encodeQuantity(GAS_PRICE);
            case "eth_estimateGas": return Numeric.encodeQuantity(TRANSFER_GAS);
            case "eth_getBalance": return Numeric.encodeQuantity(balance(p.getString(0)));
            case "eth_getTransactionCount":
                return Numeric.encodeQuantity(nonces.getOrDefault(p.getString(0).toLowerCase(), BigInteger.ZERO));
            case "eth_call": return ethCall(p.getJSONObject(0));
            case "eth_sendRawTransaction": return sendRaw(p.getString(0));
            case "eth_getTransactionReceipt": return receipt(p.getString(0));
            default: throw new IllegalArgumentException("method not supported: " + method);
        }
    }

    private String ethCall(JSONObject tx) {
        String data = Numeric.cleanHexPrefix(tx.getString("data") == null ? tx.getString("input") : tx.getString("data"));
        BigInteger value = BigInteger.ZERO;
        if (data.startsWith("70a08231") && data.length() >= 72) {
            String owner = "0x" + data.substring(32, 72);
            value = tokenBalances.getOrDefault(tx.getString("to").toLowerCase() + "/" + owner.toLowerCase(), BigInteger.ZERO);
        }
        return Numeric.toHexStringWithPrefixZeroPadded(value, 64);
    }

    private String sendRaw(String hex) {
        RawTransaction raw = TransactionDecoder.decode(hex);
        if (!(raw instanceof SignedRawTransaction)) throw new IllegalArgumentException("transaction not signed");
        String from;
        try {
            from = ((SignedRawTransaction) raw).getFrom().toLowerCase();
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid signature");
        }
        BigInteger nonce = nonces.getOrDefault(from, BigInteger.ZERO);
        if (!nonce.equals(raw.getNonce())) throw new IllegalArgumentException("nonce too low");
        BigInteger cost = raw.getValue().add(raw.getGasPrice().multiply(TRANSFER_GAS));
        if (balance(from).compareTo(cost) < 0) throw new IllegalArgumentException("insufficient funds for gas * price + value");
        balances.put(from, balance(from).subtract(cost));
        if (raw.getTo() != null) balances.merge(raw.getTo().toLowerCase(), raw.getValue(), BigInteger::add);
        nonces.put(from, nonce.add(BigInteger.ONE));
        String hash = Numeric.toHexString(Hash.sha3(Numeric.hexStringToByteArray(hex)));
        JSONObject stored = new JSONObject(true);
        stored.put("from", from);
        stored.put("to", raw.getTo());
        stored.put("value", raw.getValue().toString());
        stored.put("data", raw.getData());
        stored.put("blockNumber", transactions.size() + 1);
        transactions.put(hash, stored);
        onApplied.accept(hash);
        return hash;
    }

    private Object receipt(String hash) {
        JSONObject tx = transactions.get(hash);
        if (tx == null) return null;
        JSONObject r = new JSONObject(true);
        r.put("transactionHash", hash);
        r.put("from", tx.getString("from"));
        r.put("to", tx.getString("to"));
        r.put("blockNumber", Numeric.encodeQuantity(BigInteger.valueOf(tx.getIntValue("blockNumber"))));
        r.put("gasUsed", Numeric.encodeQuantity(TRANSFER_GAS));
        r.put("status", "0x1");
        r.put("logs", new JSONArray());
        return r;
    }

    /** Answers one posted JSON-RPC request body. */
    public byte[] answer(byte[] body) {
        return rpc(JSON.parseObject(new String(body, StandardCharsets.UTF_8))).toJSONString().getBytes(StandardCharsets.UTF_8);
    }
}
