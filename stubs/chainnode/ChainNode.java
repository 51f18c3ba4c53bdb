/* Stand-in for the wallet's chain nodes and explorers (infura / bsc-dataseed / main-node EVM JSON-RPC,
 * the etherscan-style history API, TRON's trongrid and tronscan APIs, toncenter, Solana RPC and solscan),
 * which can't be reached here. One HTTP server on 127.0.0.1 keeps an in-memory ledger per chain:
 * coin balances, token balances, nonces and transactions per address. Requests arrive as
 * /<original host><original path> (HttpData.client() rewrites them when the system property
 * "wallet.chain.node" names this server). A signed EVM transaction is decoded with web3j and its
 * sender recovered before value moves; a TRON transaction is this node's own raw data (JSON, its id
 * the SHA-256 of those bytes) and its secp256k1 signature must recover to the owner. TON and Solana
 * transactions come in the wallet-core stand-in's own form (Ed25519 signature over its stand-in
 * message); a Solana transfer is checked against its sender's key (a simulated one only for what it would move), a TON message against the keys of
 * the TON wallets deployed here (deployTon) and their sequence numbers. Balances are
 * seeded with credit(...) or POST /ledger/credit?chain=&address=&amount=[&token=]. The server stand-in
 * (server.StandInServer) holds one too and answers its hosts' paths with serve(...), for "security.server". */
package chainnode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.Sign;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wallet.core.jni.AnyAddress;
import wallet.core.jni.Base58;
import wallet.core.jni.CoinType;
import wallet.core.jni.SolanaAddress;

public class ChainNode {
    public static final String ETH = "eth", BSC = "bsc", LINK = "link", TRON = "tron", TON = "ton", SOLANA = "solana";

    /** One transfer on a chain; token is null for the chain's own coin. */
    public static class Tx {
        public final String chain, hash, from, to, token;
        public final BigInteger value;
        public final long time = System.currentTimeMillis();

        Tx(String chain, String hash, String from, String to, String token, BigInteger value) {
            this.chain = chain; this.hash = hash; this.from = from; this.to = to; this.token = token; this.value = value;
        }
    }

    private final Map<String, BigInteger> balances = new HashMap<>();
    private final Map<String, Integer> nonces = new HashMap<>();
    private final Map<String, JSONObject> pendingTron = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, byte[]> tonKeys = new HashMap<>();
    private final Map<String, String[]> jettonWallets = new HashMap<>();
    public final List<Tx> transactions = new ArrayList<>();
    private HttpServer server;
    /** Told the hash of each transfer the node applies. */
    private java.util.function.Consumer<String> onApplied = hash -> { };

    /** The hosts this node answers for, as the first part of a request's path. */
    public static final String[] HOSTS = {"mainnet.infura.io", "eth.llamarpc.com", "bsc-dataseed.binance.org", "main-node.example",
            "main-node.chain-node.example", "api.etherscan.io", "explorer.example", "api.tronscan.org", "api.trongrid.io",
            "apilist.tronscanapi.com", "toncenter.com", "api.mainnet-beta.solana.com", "pro-api.solscan.io"};

    public synchronized void setOnApplied(java.util.function.Consumer<String> onApplied) {
        this.onApplied = onApplied;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = new ChainNode().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("chain node on 127.0.0.1:" + port + " (set wallet.chain.node=http://127.0.0.1:" + port + ")");
    }

    public void stop() {
        server.stop(0);
    }

    private static String key(String chain, String token, String address) {
        boolean evm = !chain.equals(TRON) && !chain.equals(TON) && !chain.equals(SOLANA);
        return chain + "|" + (token == null ? "" : evm ? token.toLowerCase() : token) + "|" + (evm ? address.toLowerCase() : address);
    }

    /** Adds amount (smallest unit) to an address's coin (token null) or token balance. */
    public synchronized void credit(String chain, String token, String address, BigInteger amount) {
        balances.merge(key(chain, token, address), amount, BigInteger::add);
    }

    /** Deploys a token contract's metadata (name, symbol, decimals) on a chain. */
    public synchronized void token(String chain, String contract, String name, String symbol, int decimals) {
        tokens.put(key(chain, contract, ""), new String[]{name, symbol, String.valueOf(decimals)});
    }

    /** Deploys a TON wallet: its address and the Ed25519 public key its messages are signed with. */
    public synchronized void deployTon(String address, byte[] publicKey) {
        tonKeys.put(address, publicKey);
    }

    /** A token's name, symbol and decimals as deployed here; unknown ones have no name and the chain's usual decimals. */
    private synchronized String[] meta(String chain, String contract) {
        String[] token = contract == null ? null : tokens.get(key(chain, contract, ""));
        boolean evm = !chain.equals(TRON) && !chain.equals(TON) && !chain.equals(SOLANA);
        return token != null ? token : new String[]{"", "", evm ? "18" : "6"};
    }

    public synchronized BigInteger balance(String chain, String token, String address) {
        return balances.getOrDefault(key(chain, token, address), BigInteger.ZERO);
    }

    /** Moves value and records the transfer; false when the sender holds too little. Told of it after (outside the ledger's lock). */
    public boolean transfer(String chain, String hash, String from, String to, String token, BigInteger value) {
        synchronized (this) {
            if (balance(chain, token, from).compareTo(value) < 0) return false;
            credit(chain, token, from, value.negate());
            credit(chain, token, to, value);
            transactions.add(0, new Tx(chain, hash, from, to, token, value));
        }
        onApplied.accept(hash);
        return true;
    }

    /** The decimals of a chain's coin (token null) or of a token deployed here. */
    public int decimals(String chain, String token) {
        if (token != null) return Integer.parseInt(meta(chain, token)[2]);
        return chain.equals(TRON) ? 6 : chain.equals(TON) || chain.equals(SOLANA) ? 9 : 18;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply = serve(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(), body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply.body);
        }
    }

    /** A JSON reply and its HTTP status. */
    public static class Reply {
        public final int status;
        public final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status; this.body = body;
        }
    }

    /** Answers one request for /<original host><original path> (rawQuery may be null). */
    public Reply serve(String path, String rawQuery, String body) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.merge(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
            }
        }
        int slash = path.indexOf('/', 1);
        String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String rest = slash < 0 ? "/" : path.substring(slash);
        Object reply;
        int status = 200;
        try {
            reply = answer(host, rest, query, body);
        } catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().fluentPut("error", String.valueOf(e.getMessage()));
        }
        if (reply == null) {
            status = 404;
            reply = new JSONObject().fluentPut("error", "unknown call " + host + rest);
        }
        return new Reply(status, JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Object answer(String host, String path, Map<String, String> q, String body) {
        switch (host) {
            case "ledger":
                credit(q.get("chain"), q.get("token"), q.get("address"), new BigInteger(q.get("amount")));
                return new JSONObject().fluentPut("balance", balance(q.get("chain"), q.get("token"), q.get("address")).toString());
            case "mainnet.infura.io":
            case "eth.llamarpc.com":
                return evm(ETH, JSON.parseObject(body));
            case "bsc-dataseed.binance.org":
                return evm(BSC, JSON.parseObject(body));
            case "main-node.example":
            case "main-node.chain-node.example":
                return evm(LINK, JSON.parseObject(body));
            case "api.etherscan.io":
                return history("56".equals(q.get("chainid")) ? BSC : ETH, q);
            case "explorer.example":
                return history(LINK, q);
            case "api.tronscan.org":
                return tronAccount(q.get("address"));
            case "api.trongrid.io":
                return tron(path, JSON.parseObject(body));
            case "apilist.tronscanapi.com":
                return tronHistory(path, q);
            case "toncenter.com":
                return "/api/v3/message".equals(path) ? tonMessage(JSON.parseObject(body).getString("boc")) : ton(path, q);
            case "api.mainnet-beta.solana.com":
                return solana(JSON.parseObject(body));
            case "pro-api.solscan.io":
                return path.endsWith("/account/transfer") ? solanaHistory(q)
                        : new JSONObject().fluentPut("success", true).fluentPut("data", splAccounts(q.get("address"), true))
                        .fluentPut("metadata", new JSONObject().fluentPut("tokens", new JSONObject()));
            default:
                return null;
        }
    }

    // ---- EVM JSON-RPC ----

    private static final String BALANCE_OF = "0x70a08231", DECIMALS = "0x313ce567", NAME = "0x06fdde03", SYMBOL = "0x95d89b41", TRANSFER = "a9059cbb";

    private Object evm(String chain, JSONObject call) {
        JSONArray params = call.getJSONArray("params");
        JSONObject reply = new JSONObject().fluentPut("jsonrpc", "2.0").fluentPut("id", call.get("id"));
        Object result;
        switch (call.getString("method")) {
            case "eth_getBalance":
                result = Numeric.encodeQuantity(balance(chain, null, params.getString(0)));
                break;
            case "eth_getTransactionCount":
                result = Numeric.encodeQuantity(BigInteger.valueOf(nonces.getOrDefault(key(chain, null, params.getString(0)), 0)));
                break;
            case "eth_gasPrice":
                // Always one gwei here, whereas a real node's eth_gasPrice reports the network's
                // current price.
                result = Numeric.encodeQuantity(BigInteger.valueOf(1_000_000_000L));
                break;
            case "eth_estimateGas":
                // Always 21000 whatever the call, whereas a real node runs the call to estimate
                // it, so a real token transfer's estimate comes out above 21000.
                result = Numeric.encodeQuantity(BigInteger.valueOf(21000));
                break;
            case "eth_blockNumber":
                // Grows only by one per applied transfer here, whereas a real chain's head
                // advances with every new block.
                result = Numeric.encodeQuantity(BigInteger.valueOf(transactions.size() + 1));
                break;
            case "eth_call": {
                JSONObject tx = params.getJSONObject(0);
                String data = tx.getString(tx.containsKey("input") ? "input" : "data");
                String[] token;
                synchronized (this) {
                    token = tokens.get(key(chain, tx.getString("to"), ""));
                }
                // balanceOf is answered from the ledger even when the contract is not deployed
                // here, whereas a real node returns empty data for a call to an address without
                // code.
                if (data.startsWith(BALANCE_OF)) {
                    result = Numeric.toHexStringWithPrefixZeroPadded(balance(chain, tx.getString("to"), "0x" + data.substring(data.length() - 40)), 64);
                } else if (token == null) {
                    return reply.fluentPut("error", error("execution reverted"));
                } else if (data.startsWith(DECIMALS)) {
                    result = Numeric.toHexStringWithPrefixZeroPadded(new BigInteger(token[2]), 64);
                } else if (data.startsWith(NAME) || data.startsWith(SYMBOL)) {
                    result = "0x" + FunctionEncoder.encodeConstructor(java.util.Collections.singletonList(new Utf8String(token[data.startsWith(NAME) ? 0 : 1])));
                } else {
                    return reply.fluentPut("error", error("execution reverted"));
                }
                break;
            }
            case "eth_sendRawTransaction": {
                String hex = params.getString(0);
                RawTransaction raw = TransactionDecoder.decode(hex);
                if (!(raw instanceof SignedRawTransaction)) return reply.fluentPut("error", error("transaction not signed"));
                String from;
                try {
                    from = ((SignedRawTransaction) raw).getFrom();
                } catch (Exception e) {
                    return reply.fluentPut("error", error("invalid signature"));
                }
                String nonceKey = key(chain, null, from);
                // Any nonce other than the expected one is refused as too low, even a higher one,
                // which a real node would queue rather than reject. No gas fee is charged below,
                // unlike a real chain, where the sender pays gas times gas price on top of the
                // value.
                if (raw.getNonce().intValue() != nonces.getOrDefault(nonceKey, 0)) return reply.fluentPut("error", error("nonce too low"));
                String hash = Hash.sha3(hex);
                String data = Numeric.cleanHexPrefix(raw.getData() == null ? "" : raw.getData());
                boolean moved = data.startsWith(TRANSFER)
                        ? transfer(chain, hash, from, "0x" + data.substring(32, 72), raw.getTo(), new BigInteger(data.substring(72, 136), 16))
                        : transfer(chain, hash, from, raw.getTo(), null, raw.getValue());
                if (!moved) return reply.fluentPut("error", error("insufficient funds"));
                nonces.merge(nonceKey, 1, Integer::sum);
                result = hash;
                break;
            }
            case "eth_getTransactionReceipt": {
                Tx tx = find(params.getString(0));
                // Receipt fields are fixed here: status always success, block 0x1, gas 21000 and
                // no logs. A real receipt gives the mined block and the actual gas, and for a
                // token transfer it includes the Transfer event log.
                result = tx == null ? null : new JSONObject().fluentPut("transactionHash", tx.hash).fluentPut("status", "0x1")
                        .fluentPut("from", tx.from).fluentPut("to", tx.token == null ? tx.to : tx.token)
                        .fluentPut("blockNumber", "0x1").fluentPut("gasUsed", "0x5208").fluentPut("logs", new JSONArray());
                break;
            }
            default:
                return reply.fluentPut("error", error("method not found"));
        }
        return reply.fluentPut("result", result);
    }

    private static JSONObject error(String message) {
        return new JSONObject().fluentPut("code", -32000).fluentPut("message", message);
    }

    private synchronized Tx find(String hash) {
        for (Tx tx : transactions) if (tx.hash.equalsIgnoreCase(hash)) return tx;
        return null;
    }

    private synchronized List<Tx> of(String chain, String address, String token) {
        List<Tx> list = new ArrayList<>();
        for (Tx tx : transactions) {
            if (!tx.chain.equals(chain) || !(token == null ? tx.token == null : token.equalsIgnoreCase(tx.token))) continue;
            if (tx.from.equalsIgnoreCase(address) || tx.to.equalsIgnoreCase(address)) list.add(tx);
        }
        return list;
    }

    /** The etherscan-style account API: txlist (coin) and tokentx (one contract), newest first, up to endblock when given. */
    private synchronized Object history(String chain, Map<String, String> q) {
        String token = "tokentx".equals(q.get("action")) ? q.get("contractaddress") : null;
        JSONArray result = new JSONArray();
        for (Tx tx : of(chain, q.get("address"), token)) {
            int block = transactions.size() - transactions.indexOf(tx); // one transfer a block
            if (q.containsKey("endblock") && block > Long.parseLong(q.get("endblock"))) continue;
            result.add(new JSONObject().fluentPut("hash", tx.hash).fluentPut("blockNumber", String.valueOf(block)).fluentPut("from", tx.from.toLowerCase())
                    .fluentPut("to", tx.to.toLowerCase()).fluentPut("value", tx.value.toString())
                    .fluentPut("timeStamp", String.valueOf(tx.time / 1000)).fluentPut("isError", "0")
                    .fluentPut("txreceipt_status", "1").fluentPut("contractAddress", tx.token == null ? "" : tx.token)
                    .fluentPut("tokenDecimal", meta(chain, tx.token)[2]).fluentPut("tokenSymbol", meta(chain, tx.token)[1]).fluentPut("gasUsed", "21000")
                    .fluentPut("functionName", tx.token == null ? "" : "transfer(address _to, uint256 _value)").fluentPut("gasPrice", "1000000000"));
        }
        return new JSONObject().fluentPut("status", result.isEmpty() ? "0" : "1")
                .fluentPut("message", result.isEmpty() ? "No transactions found" : "OK").fluentPut("result", result);
    }

    // ---- TRON ----

    private synchronized Object tronAccount(String address) {
        JSONArray tokens = new JSONArray();
        tokens.add(new JSONObject().fluentPut("tokenId", "_").fluentPut("balance", balance(TRON, null, address).toString())
                .fluentPut("tokenDecimal", 6).fluentPut("tokenAbbr", "trx").fluentPut("tokenName", "trx").fluentPut("tokenType", "trc10"));
        String prefix = TRON + "|";
        for (Map.Entry<String, BigInteger> e : balances.entrySet()) {
            String[] k = e.getKey().split("\\|", -1);
            if (!e.getKey().startsWith(prefix) || k[1].isEmpty() || !k[2].equals(address)) continue;
            String[] meta = meta(TRON, k[1]);
            tokens.add(new JSONObject().fluentPut("tokenId", k[1]).fluentPut("balance", e.getValue().toString())
                    .fluentPut("tokenDecimal", Integer.parseInt(meta[2])).fluentPut("tokenAbbr", meta[1]).fluentPut("tokenName", meta[0]).fluentPut("tokenType", "trc20"));
        }
        return new JSONObject().fluentPut("address", address).fluentPut("tokens", tokens);
    }

    private Object tron(String path, JSONObject call) {
        switch (path) {
            case "/wallet/createtransaction":
                return tronTransaction("TransferContract", new JSONObject().fluentPut("owner_address", call.getString("owner_address"))
                        .fluentPut("to_address", call.getString("to_address")).fluentPut("amount", call.getBigDecimal("amount").toBigInteger()));
            case "/wallet/triggersmartcontract":
                return new JSONObject().fluentPut("result", new JSONObject().fluentPut("result", true)).fluentPut("transaction",
                        tronTransaction("TriggerSmartContract", new JSONObject().fluentPut("owner_address", call.getString("owner_address"))
                                .fluentPut("contract_address", call.getString("contract_address")).fluentPut("data", TRANSFER + call.getString("parameter"))));
            case "/wallet/triggerconstantcontract":
                // Reports success and a fixed energy figure without running the contract, whereas
                // a real node executes the call and can report it failing.
                return new JSONObject().fluentPut("result", new JSONObject().fluentPut("result", true)).fluentPut("energy_used", 14650);
            case "/wallet/broadcasttransaction":
                return tronBroadcast(call);
            default:
                return null;
        }
    }

    private JSONObject tronTransaction(String type, JSONObject value) {
        JSONObject raw = new JSONObject(true).fluentPut("contract", new JSONArray().fluentAdd(new JSONObject()
                        .fluentPut("type", type).fluentPut("parameter", new JSONObject().fluentPut("value", value))))
                .fluentPut("timestamp", System.currentTimeMillis()).fluentPut("expiration", System.currentTimeMillis() + 60_000);
        byte[] rawBytes = raw.toJSONString().getBytes(StandardCharsets.UTF_8);
        String txId = Numeric.toHexStringNoPrefix(sha256(rawBytes));
        JSONObject tx = new JSONObject(true).fluentPut("visible", true).fluentPut("txID", txId)
                .fluentPut("raw_data", raw).fluentPut("raw_data_hex", Numeric.toHexStringNoPrefix(rawBytes));
        synchronized (this) {
            pendingTron.put(txId, tx);
        }
        return tx;
    }

    private Object tronBroadcast(JSONObject call) {
        JSONObject fail = new JSONObject().fluentPut("result", false);
        JSONObject tx;
        synchronized (this) {
            tx = pendingTron.get(call.getString("txID"));
        }
        // The expiration set in tronTransaction is never checked, so an old pending transaction
        // still broadcasts, whereas a real TRON node rejects one past its expiration.
        if (tx == null || !tx.getString("raw_data_hex").equals(call.getString("raw_data_hex"))) return fail.fluentPut("code", "TRANSACTION_EXPIRATION_ERROR");
        JSONObject contract = tx.getJSONObject("raw_data").getJSONArray("contract").getJSONObject(0);
        JSONObject value = contract.getJSONObject("parameter").getJSONObject("value");
        String owner = value.getString("owner_address");
        byte[] sig = Numeric.hexStringToByteArray(call.getString("signature"));
        if (sig.length != 65 || !owner.equals(tronSigner(Numeric.hexStringToByteArray(tx.getString("txID")), sig))) {
            return fail.fluentPut("code", "SIGERROR");
        }
        String hash = tx.getString("txID");
        boolean moved;
        if ("TransferContract".equals(contract.getString("type"))) {
            moved = transfer(TRON, hash, owner, value.getString("to_address"), null, value.getBigInteger("amount"));
        } else {
            String data = value.getString("data");
            byte[] to = new byte[21];
            to[0] = 0x41;
            System.arraycopy(Numeric.hexStringToByteArray(data.substring(32, 72)), 0, to, 1, 20);
            moved = transfer(TRON, hash, owner, Base58.encode(to), value.getString("contract_address"), new BigInteger(data.substring(72, 136), 16));
        }
        if (!moved) return fail.fluentPut("code", "CONTRACT_VALIDATE_ERROR");
        synchronized (this) {
            pendingTron.remove(hash);
        }
        return new JSONObject().fluentPut("result", true).fluentPut("txid", hash);
    }

    /** The TRON address whose key made the 65-byte signature (r, s, recovery id) of the digest. */
    private static String tronSigner(byte[] digest, byte[] sig) {
        byte v = sig[64];
        Sign.SignatureData data = new Sign.SignatureData((byte) (v < 27 ? v + 27 : v),
                java.util.Arrays.copyOfRange(sig, 0, 32), java.util.Arrays.copyOfRange(sig, 32, 64));
        try {
            BigInteger publicKey = Sign.signedMessageHashToKey(digest, data);
            byte[] address = new byte[21];
            address[0] = 0x41;
            System.arraycopy(Numeric.hexStringToByteArray(Keys.getAddress(publicKey)), 0, address, 1, 20);
            return Base58.encode(address);
        } catch (Exception e) {
            return null;
        }
    }

    private Object tronHistory(String path, Map<String, String> q) {
        boolean token = path.startsWith("/api/token_trc20/transfers");
        if (path.equals("/api/token_trc20")) {
            String[] meta;
            synchronized (this) {
                meta = tokens.get(key(TRON, q.get("contract"), ""));
            }
            JSONArray found = new JSONArray();
            if (meta != null) {
                found.add(new JSONObject().fluentPut("contract_address", q.get("contract")).fluentPut("name", meta[0])
                        .fluentPut("symbol", meta[1]).fluentPut("decimals", Integer.parseInt(meta[2])).fluentPut("icon_url", ""));
            }
            return new JSONObject().fluentPut("trc20_tokens", found).fluentPut("total", found.size());
        }
        String address = token ? q.get("relatedAddress") : q.get("address");
        JSONArray list = new JSONArray();
        for (Tx tx : of(TRON, address, token ? q.get("contract_address") : null)) {
            list.add(new JSONObject().fluentPut("transactionHash", tx.hash).fluentPut("transaction_id", tx.hash)
                    .fluentPut("transferFromAddress", tx.from).fluentPut("transferToAddress", tx.to)
                    .fluentPut("from_address", tx.from).fluentPut("to_address", tx.to)
                    .fluentPut("amount", tx.value.toString()).fluentPut("quant", tx.value.toString())
                    .fluentPut("timestamp", tx.time).fluentPut("block_ts", tx.time).fluentPut("confirmed", true).fluentPut("riskTransaction", false)
                    .fluentPut("tokenInfo", new JSONObject().fluentPut("tokenDecimal", Integer.parseInt(meta(TRON, tx.token)[2])).fluentPut("tokenAbbr", token ? meta(TRON, tx.token)[1] : "trx")));
        }
        return new JSONObject().fluentPut("total", list.size()).fluentPut(token ? "token_transfers" : "data", list);
    }

    // ---- TON and Solana (balances) ----

    private Object ton(String path, Map<String, String> q) {
        switch (path) {
            case "/api/v3/walletInformation":
                // Status is always active here, even for an address never deployed, whereas
                // toncenter reports such a wallet as uninitialized or nonexistent.
                return new JSONObject().fluentPut("balance", balance(TON, null, q.get("address")).toString())
                        .fluentPut("seqno", nonces.getOrDefault(key(TON, null, q.get("address")), 0)).fluentPut("status", "active");
            case "/api/v3/jetton/wallets":
                return jettonWallets(q.get("owner_address"));
            case "/api/v3/jetton/masters": {
                JSONArray masters = new JSONArray();
                JSONObject book = new JSONObject();
                for (String asked : String.valueOf(q.get("address")).split(",")) { // one or more masters, friendly or raw
                    String master = tonMaster(asked);
                    if (master == null) continue;
                    String[] meta = meta(TON, master);
                    String raw = "0:" + Numeric.toHexStringNoPrefix(sha256(master.getBytes(StandardCharsets.UTF_8)));
                    masters.add(new JSONObject().fluentPut("address", raw).fluentPut("jetton_content", new JSONObject()
                            .fluentPut("name", meta[0]).fluentPut("symbol", meta[1]).fluentPut("decimals", meta[2])));
                    book.put(raw, new JSONObject().fluentPut("user_friendly", master));
                }
                return new JSONObject().fluentPut("jetton_masters", masters).fluentPut("address_book", book);
            }
            case "/api/v3/transactions": {
                JSONArray list = new JSONArray();
                for (Tx tx : of(TON, q.get("account"), null)) {
                    JSONObject msg = new JSONObject().fluentPut("hash", tx.hash).fluentPut("source", tx.from)
                            .fluentPut("destination", tx.to).fluentPut("value", tx.value.toString());
                    boolean out = tx.from.equals(q.get("account"));
                    list.add(new JSONObject().fluentPut("hash", tx.hash).fluentPut("now", tx.time / 1000)
                            .fluentPut("in_msg", out ? new JSONObject().fluentPut("value", null) : msg)
                            .fluentPut("out_msgs", out ? new JSONArray().fluentAdd(msg) : new JSONArray()));
                }
                return new JSONObject().fluentPut("transactions", list).fluentPut("address_book", new JSONObject());
            }
            case "/api/v3/jetton/transfers":
                // Always an empty list, even after tonMessage has applied jetton transfers,
                // whereas toncenter lists them.
                return new JSONObject().fluentPut("jetton_transfers", new JSONArray()).fluentPut("address_book", new JSONObject());
            default:
                return null;
        }
    }

    private Object solana(JSONObject call) {
        JSONArray params = call.getJSONArray("params");
        JSONObject reply = new JSONObject().fluentPut("jsonrpc", "2.0").fluentPut("id", call.get("id"));
        switch (call.getString("method")) {
            case "getBalance":
                return reply.fluentPut("result", new JSONObject().fluentPut("context", new JSONObject().fluentPut("slot", 1))
                        .fluentPut("value", balance(SOLANA, null, params.getString(0))));
            case "getLatestBlockhash":
                // The blockhash is only a hash of the transfer count and is never checked when a
                // transaction is sent, whereas a real Solana node rejects a transaction whose
                // recent blockhash is unknown or expired.
                return reply.fluentPut("result", new JSONObject().fluentPut("context", new JSONObject().fluentPut("slot", 1))
                        .fluentPut("value", new JSONObject().fluentPut("blockhash", Base58.encodeNoCheck(sha256(String.valueOf(transactions.size()).getBytes())))
                                .fluentPut("lastValidBlockHeight", 1000)));
            case "getTokenAccountsByOwner":
                return reply.fluentPut("result", new JSONObject().fluentPut("context", new JSONObject().fluentPut("slot", 1))
                        .fluentPut("value", splAccounts(params.getString(0), false)));
            case "simulateTransaction": { // as a send of it would go, its signature unchecked (the RPC's sigVerify false), nothing moved
                byte[] tx = Base58.decodeNoCheck(params.getString(0));
                if (tx == null || tx.length < 65) return reply.fluentPut("error", error("failed to deserialize transaction"));
                Object err = solanaSend(tx, false) != null ? null : new JSONObject().fluentPut("InstructionError", new JSONArray().fluentAdd(0)
                        .fluentAdd(new JSONObject().fluentPut("Custom", 1))); // the programs' "insufficient funds"
                Integer units = SOLANA_UNITS.get(String.valueOf(fields(java.util.Arrays.copyOfRange(tx, 65, tx.length)).get(2)));
                return reply.fluentPut("result", new JSONObject().fluentPut("context", new JSONObject().fluentPut("slot", 1))
                        .fluentPut("value", new JSONObject().fluentPut("err", err).fluentPut("unitsConsumed", units == null ? 0 : units)));
            }
            case "sendTransaction": {
                String signature = solanaSend(Base58.decodeNoCheck(params.getString(0)), true);
                return signature == null ? reply.fluentPut("error", error("Transaction simulation failed")) : reply.fluentPut("result", signature);
            }
            default:
                return reply.fluentPut("error", error("method not found"));
        }
    }

    /** The compute units each kind of stand-in Solana transaction takes: a SOL transfer, a token transfer, and one that first creates the recipient's token account. */
    private static final Map<String, Integer> SOLANA_UNITS = Map.of("Transfer", 150, "TokenTransfer", 6_200, "CreateAndTransferToken", 31_200);

    /**
     * A stand-in Solana transaction: signature count, signatures, then the message (blockhash, sender, kind, transfer).
     * Sent (apply), its signature is checked and value moves; else only whether it could. Its signature, or null when it can't apply.
     */
    private String solanaSend(byte[] tx, boolean apply) {
        if (tx == null || tx.length < 65 || tx[0] != 1) return null;
        byte[] signature = java.util.Arrays.copyOfRange(tx, 1, 65);
        byte[] message = java.util.Arrays.copyOfRange(tx, 65, tx.length);
        List<Object> fields = fields(message);
        String sender = (String) fields.get(1);
        byte[] key = Base58.decodeNoCheck(sender);
        if (key == null || key.length != 32 || apply && !Ed25519.verify(signature, 0, key, 0, message, 0, message.length)) return null;
        List<Object> transfer = fields((byte[]) fields.get(3));
        String to, token = null;
        long amount;
        switch (String.valueOf(fields.get(2))) {
            case "Transfer": // recipient, lamports
                to = (String) transfer.get(0);
                amount = (Long) transfer.get(1);
                break;
            case "TokenTransfer": // mint, sender's token account, recipient's token account, amount
                token = (String) transfer.get(0);
                to = sender.equals(splOwner(token, (String) transfer.get(1))) ? splOwner(token, (String) transfer.get(2)) : null;
                amount = (Long) transfer.get(3);
                break;
            case "CreateAndTransferToken": // recipient, mint, recipient's and sender's token accounts, amount
                to = (String) transfer.get(0);
                token = (String) transfer.get(1);
                amount = (Long) transfer.get(4);
                break;
            default:
                return null;
        }
        String hash = Base58.encodeNoCheck(signature);
        BigInteger value = BigInteger.valueOf(amount);
        // Only the transferred value moves; a real Solana network also takes a fee from the fee
        // payer, which this ledger never charges.
        boolean moved = to != null && (apply ? transfer(SOLANA, hash, sender, to, token, value) : balance(SOLANA, token, sender).compareTo(value) >= 0);
        return moved ? hash : null;
    }

    /** A stand-in TON message: signature, then sequence number, expiry and transfers (dest, amount, ...). */
    private Object tonMessage(String boc) {
        byte[] data = java.util.Base64.getDecoder().decode(boc);
        byte[] message = java.util.Arrays.copyOfRange(data, 64, data.length);
        String sender = null;
        synchronized (this) {
            for (Map.Entry<String, byte[]> wallet : tonKeys.entrySet()) {
                if (Ed25519.verify(data, 0, wallet.getValue(), 0, message, 0, message.length)) sender = wallet.getKey();
            }
        }
        List<Object> fields = fields(message);
        String seqKey = key(TON, null, String.valueOf(sender));
        // The expiry field at index 1 is never checked, whereas a real TON wallet contract rejects
        // a message past its expiry; here only the sequence number check stops a replay.
        if (sender == null || ((Long) fields.get(0)).intValue() != nonces.getOrDefault(seqKey, 0)) {
            return new JSONObject().fluentPut("error", "invalid external message");
        }
        String hash = java.util.Base64.getEncoder().encodeToString(sha256(data));
        for (int i = 2; i < fields.size(); i++) {
            List<Object> transfer = fields((byte[]) fields.get(i));
            String[] jettonWallet;
            synchronized (this) {
                jettonWallet = jettonWallets.get((String) transfer.get(0));
            }
            boolean moved;
            if (transfer.size() > 5 && transfer.get(5) instanceof byte[] && jettonWallet != null && jettonWallet[1].equals(sender)) {
                List<Object> jetton = fields((byte[]) transfer.get(5)); // amount, new owner, response address, forward amount
                moved = transfer(TON, hash, sender, (String) jetton.get(1), jettonWallet[0], BigInteger.valueOf((Long) jetton.get(0)));
            } else {
                moved = transfer(TON, hash, sender, (String) transfer.get(0), null, BigInteger.valueOf((Long) transfer.get(1)));
            }
            if (!moved) {
                return new JSONObject().fluentPut("error", "insufficient balance");
            }
        }
        nonces.merge(seqKey, 1, Integer::sum);
        return new JSONObject().fluentPut("message_hash", hash);
    }

    /** The owner's jetton wallets: one per jetton master it holds, addressed by the hash of master and owner. */
    private synchronized Object jettonWallets(String owner) {
        JSONArray wallets = new JSONArray();
        JSONObject book = new JSONObject();
        for (Map.Entry<String, BigInteger> e : balances.entrySet()) {
            String[] k = e.getKey().split("\\|", -1);
            if (!k[0].equals(TON) || k[1].isEmpty() || !k[2].equals(owner)) continue;
            String rawMaster = "0:" + Numeric.toHexStringNoPrefix(sha256(k[1].getBytes(StandardCharsets.UTF_8)));
            String rawWallet = "0:" + Numeric.toHexStringNoPrefix(sha256((k[1] + "|" + owner).getBytes(StandardCharsets.UTF_8)));
            String wallet = new AnyAddress(rawWallet, CoinType.TON).description();
            jettonWallets.put(wallet, new String[]{k[1], owner});
            wallets.add(new JSONObject().fluentPut("address", rawWallet).fluentPut("jetton", rawMaster)
                    .fluentPut("owner", owner).fluentPut("balance", e.getValue().toString()));
            book.put(rawMaster, new JSONObject().fluentPut("user_friendly", k[1]));
            book.put(rawWallet, new JSONObject().fluentPut("user_friendly", wallet));
        }
        return new JSONObject().fluentPut("jetton_wallets", wallets).fluentPut("address_book", book);
    }

    /** The deployed jetton master an address names, in its friendly form or as "0:" and the hash this node gives it. */
    private synchronized String tonMaster(String address) {
        for (String key : tokens.keySet()) {
            String[] k = key.split("\\|", -1);
            if (!k[0].equals(TON)) continue;
            if (k[1].equals(address) || address.equals("0:" + Numeric.toHexStringNoPrefix(sha256(k[1].getBytes(StandardCharsets.UTF_8))))) return k[1];
        }
        return null;
    }

    /** solscan's transfer list of an address, for SOL (its wrapped-SOL mint) or one token. */
    private Object solanaHistory(Map<String, String> q) {
        String token = q.get("token");
        JSONArray list = new JSONArray();
        for (Tx tx : of(SOLANA, q.get("address"), token == null || token.startsWith("So1111111111") ? null : token)) {
            list.add(new JSONObject().fluentPut("trans_id", tx.hash).fluentPut("from_address", tx.from).fluentPut("to_address", tx.to)
                    .fluentPut("amount", tx.value).fluentPut("token_decimals", tx.token == null ? 9 : Integer.parseInt(meta(SOLANA, tx.token)[2]))
                    .fluentPut("token_address", tx.token == null ? token : tx.token)
                    .fluentPut("time", java.time.Instant.ofEpochMilli(tx.time).toString()).fluentPut("block_time", tx.time / 1000));
        }
        return new JSONObject().fluentPut("success", true).fluentPut("data", list);
    }

    /** An owner's SPL token accounts (at the default token address of owner and mint): solscan's list, or the RPC's. */
    private synchronized JSONArray splAccounts(String owner, boolean solscan) {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, BigInteger> e : balances.entrySet()) {
            String[] k = e.getKey().split("\\|", -1);
            if (!k[0].equals(SOLANA) || k[1].isEmpty() || !k[2].equals(owner)) continue;
            String account = new SolanaAddress(owner).defaultTokenAddress(k[1]);
            list.add(solscan ? new JSONObject().fluentPut("token_account", account).fluentPut("token_address", k[1])
                    .fluentPut("amount", e.getValue()).fluentPut("token_decimals", Integer.parseInt(meta(SOLANA, k[1])[2])).fluentPut("owner", owner)
                    : new JSONObject().fluentPut("pubkey", account).fluentPut("account", new JSONObject().fluentPut("data",
                    new JSONObject().fluentPut("parsed", new JSONObject().fluentPut("info", new JSONObject().fluentPut("mint", k[1])
                            .fluentPut("owner", owner).fluentPut("tokenAmount", new JSONObject().fluentPut("amount", e.getValue().toString())))))));
        }
        return list;
    }

    /** The owner of a mint's token account, among the holders known here. */
    private synchronized String splOwner(String mint, String account) {
        for (String key : balances.keySet()) {
            String[] k = key.split("\\|", -1);
            if (k[0].equals(SOLANA) && k[1].equals(mint) && new SolanaAddress(k[2]).defaultTokenAddress(mint).equals(account)) return k[2];
        }
        return null;
    }

    /** Fields of the wallet-core stand-in's message encoding (tagged strings, numbers, flags, bytes). */
    private static List<Object> fields(byte[] data) {
        List<Object> fields = new ArrayList<>();
        try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data))) {
            while (in.available() > 0) {
                int type = in.readByte();
                if (type == 's') fields.add(in.readUTF());
                else if (type == 'n') fields.add(in.readLong());
                else if (type == 'b') fields.add(in.readBoolean());
                else if (type == 'd') {
                    byte[] field = new byte[in.readInt()];
                    in.readFully(field);
                    fields.add(field);
                } else fields.add(null);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not a stand-in message");
        }
        return fields;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
