// Stand-in for the app's own servers, which can't be had here: the REST services (default_service,
// read_service, moments_write/read_service: DataFromClient posted as JSON, DataFromServer back) and
// the MobileIMSDK IM server (im.server.example:9919). Both listen on one port of 127.0.0.1: a
// connection that starts with an HTTP request line is REST, any other is an IM socket (one JSON
// packet a line). All state lives in memory (Store) and each request is answered by doing its work.
// Start: java -cp target/classes:<fastjson jar> server.StandInServer [port]   (README: "Server stand-in")
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {

    /** DataFromServer.code the app reads as "the server no longer knows this token". */
    public static final int CODE_TOKEN_INVALID = 1;

    /** One REST processor: gets the request, returns the return value (JSON text or a plain value). */
    public interface Processor {
        Object handle(Request request) throws Failure;
    }

    /** A request as a processor sees it. */
    public static class Request {
        public final int processorId, jobDispatchId, actionId;
        /** newData as JSON (empty when the client sent none or plain text). */
        public final JSONObject data;
        /** newData as sent. */
        public final String newData;
        /** The logged-in user the token names, or null for processors open without login. */
        public final Store.User user;
        public final String token;

        Request(JSONObject dfc, Store.User user, String token) {
            processorId = dfc.getIntValue("processorId");
            jobDispatchId = dfc.getIntValue("jobDispatchId");
            actionId = dfc.getIntValue("actionId");
            newData = dfc.getString("newData");
            JSONObject d = null;
            try {
                d = newData != null && newData.trim().startsWith("{") ? JSON.parseObject(newData) : null;
            } catch (RuntimeException ignored) {
            }
            data = d != null ? d : new JSONObject();
            this.user = user;
            this.token = token;
        }
    }

    /** A refused request: sent back as DataFromServer success=false with this code and message. */
    public static class Failure extends Exception {
        final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }

        public Failure(String message) {
            this(0, message);
        }
    }

    private static class Entry {
        final boolean needsLogin;
        final Processor processor;

        Entry(boolean needsLogin, Processor processor) {
            this.needsLogin = needsLogin;
            this.processor = processor;
        }
    }

    public final Store store = new Store();
    public final ImServer im = new ImServer(store);
    public final GiftProcessor gifts = new GiftProcessor(store);
    public final MomentsProcessor moments = new MomentsProcessor(store);
    /** The wallet backend and chain nodes, reached through HttpData's redirect to this server. */
    public final chainnode.ChainNode chain = new chainnode.ChainNode();
    public final WalletBackend wallet = new WalletBackend(chain);
    /** Dispatch table: "processor", "processor-job" or "processor-job-action" -> processor. */
    private final Map<String, Entry> processors = new HashMap<>();
    private final Map<String, HttpRoute> routes = new java.util.LinkedHashMap<>();
    private ServerSocket serverSocket;

    public StandInServer() {
        SessionProcessors.register(this);
        ProfileProcessors.register(this);
        ChatProcessors.register(this);
        SyncProcessors.register(this);
        FriendProcessors.register(this);
        GroupsProcessor.register(this);
        MediaProcessors.register(this);
        rest("1009-28", true, r -> moments.handle(r.actionId, withUid(r)));
        for (int action : new int[] {7, 8, 22})
            rest("1012-21-" + action, true, r -> gifts.handle(r.actionId, r.newData));
        http("/wallet.service.example/", (m, p, h, b) -> new HttpReply(200, "application/json", wallet.answer(b)));
        for (String node : chainnode.ChainNode.HOSTS)
            http("/" + node + "/", (m, p, h, b) -> {
                int q = p.indexOf('?');
                chainnode.ChainNode.Reply r = chain.serve(q < 0 ? p : p.substring(0, q), q < 0 ? null : p.substring(q + 1),
                        new String(b, StandardCharsets.UTF_8));
                return new HttpReply(r.status, "application/json", r.body);
            });
        // a committed chat transfer that lands on chain reaches both users as a type-20 message
        // from "0"; a committed red envelope reaches its group's members as a type-30 group message
        chain.setOnApplied(hash -> {
            JSONObject body = wallet.transferLanded(hash);
            if (body != null)
                for (String uid : new String[] {body.getString("f"), body.getString("t")})
                    im.push("0", uid, body.toJSONString(), 3, null);
            JSONObject envelope = wallet.envelopeLanded(hash);
            Store.Group group = envelope == null ? null : store.groups.get(envelope.getString("t"));
            if (group != null)
                for (String uid : new java.util.ArrayList<>(group.members.keySet()))
                    im.push(envelope.getString("f"), uid, envelope.toJSONString(), 45, null);
        });
    }

    /**
     * Adds a processor. key: the ids the app sets, joined by "-" ("1013", "-2", "1009-28",
     * "1008-1-27"); the most exact key wins. needsLogin: refused with code 1 unless the request
     * carries a token the server knows.
     */
    public void rest(String key, boolean needsLogin, Processor processor) {
        processors.put(key, new Entry(needsLogin, processor));
    }

    /** Starts listening on 127.0.0.1 (port 0 = any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        im.closeAll();
    }

    public static void main(String[] args) throws Exception {
        int port = new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 9919);
        System.out.println("Server stand-in on 127.0.0.1:" + port + " (REST and IM); run the app with -Dsecurity.server=127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), "stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            in.mark(8);
            byte[] head = new byte[5];
            int n = in.read(head);
            in.reset();
            String start = n > 0 ? new String(head, 0, n, StandardCharsets.US_ASCII) : "";
            if (start.startsWith("POST ") || start.startsWith("GET ") || start.startsWith("PUT "))
                serveHttp(in, s.getOutputStream());
            else
                im.serve(s, in);
        } catch (IOException ignored) {
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Another HTTP service (file servlets, S3, ...): gets the request, returns the reply body. */
    public interface HttpRoute {
        HttpReply handle(String method, String path, Map<String, String> headers, byte[] body);
    }

    public static class HttpReply {
        final int status;
        final String contentType;
        final byte[] body;
        /** Extra reply headers (S3's ETag). */
        final Map<String, String> headers = new java.util.LinkedHashMap<>();

        public HttpReply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Adds an HTTP service for the paths that start with pathPrefix (REST is every "rest_post"). */
    public void http(String pathPrefix, HttpRoute route) {
        routes.put(pathPrefix, route);
    }

    /** One HTTP request (the app's connections send one each). */
    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String[] requestLine = readLine(in).split(" ");
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body;
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                all.write(in.readNBytes(size));
            readLine(in);
            body = all.toByteArray();
        } else
            body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String method = requestLine[0], path = requestLine.length > 1 ? requestLine[1] : "/";
        HttpReply reply = null;
        if (method.equals("POST") && path.endsWith("rest_post"))
            reply = new HttpReply(200, "application/json; charset=UTF-8",
                    answer(new String(body, StandardCharsets.UTF_8), headers.get("authorization")).getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, HttpRoute> r : routes.entrySet())
            if (reply == null && path.startsWith(r.getKey()))
                reply = r.getValue().handle(method, path, headers, body);
        if (reply == null)
            reply = new HttpReply(404, "text/plain", ("no such resource: " + path).getBytes(StandardCharsets.UTF_8));
        out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + reply.contentType + "\r\nContent-Length: "
                + reply.body.length + extraHeaders(reply) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply.body);
        out.flush();
    }

    private static String extraHeaders(HttpReply reply) {
        StringBuilder h = new StringBuilder();
        reply.headers.forEach((k, v) -> h.append("\r\n").append(k).append(": ").append(v));
        return h.toString();
    }

    /** Answers one DataFromClient (JSON) with a DataFromServer (JSON). */
    String answer(String dataFromClient, String authorization) {
        JSONObject dfc;
        try {
            dfc = JSON.parseObject(dataFromClient);
        } catch (RuntimeException e) {
            return failed(0, "bad request");
        }
        if (dfc == null)
            return failed(0, "bad request");
        String key = key(dfc.getIntValue("processorId"), dfc.getIntValue("jobDispatchId"), dfc.getIntValue("actionId"));
        Entry entry = null;
        for (String k = key; entry == null && k != null; k = k.lastIndexOf('-') > 0 ? k.substring(0, k.lastIndexOf('-')) : null)
            entry = processors.get(k);
        if (entry == null)
            return failed(0, "no processor for " + key);
        String token = token(dfc, authorization);
        Store.User user = store.userByToken(token);
        if (entry.needsLogin && user == null)
            return failed(CODE_TOKEN_INVALID, "token invalid");
        try {
            Object value;
            synchronized (store) {
                value = entry.processor.handle(new Request(dfc, user, token));
            }
            JSONObject ds = new JSONObject(true);
            ds.put("success", true);
            ds.put("code", 0);
            ds.put("returnValue", value);
            return ds.toJSONString();
        } catch (Failure f) {
            return failed(f.code, f.getMessage());
        } catch (RuntimeException e) {
            return failed(0, String.valueOf(e));
        }
    }

    private static String key(int processorId, int jobDispatchId, int actionId) {
        StringBuilder k = new StringBuilder().append(processorId);
        for (int id : new int[] {jobDispatchId, actionId})
            if (id > 0)
                k.append('-').append(id);
        return k.toString();
    }

    /** The token: on the DataFromClient, in the Authorization header, or in newData's "token". */
    private static String token(JSONObject dfc, String authorization) {
        String token = dfc.getString("token");
        if ((token == null || token.isEmpty()) && authorization != null && !authorization.isEmpty())
            token = authorization.startsWith("Bearer ") ? authorization.substring(7) : authorization;
        if (token == null || token.isEmpty()) {
            String newData = dfc.getString("newData");
            try {
                if (newData != null && newData.trim().startsWith("{"))
                    token = JSON.parseObject(newData).getString("token");
            } catch (RuntimeException ignored) {
            }
        }
        return token;
    }

    /** newData with the caller's uid, for processors that read the uid from the request. */
    private static String withUid(Request r) {
        JSONObject d = r.data.clone();
        if (!d.containsKey("uid"))
            d.put("uid", r.user.uid);
        return d.toJSONString();
    }

    static String failed(int code, String message) {
        JSONObject ds = new JSONObject(true);
        ds.put("success", false);
        ds.put("code", code);
        ds.put("returnValue", message);
        return ds.toJSONString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; )
            if (c != '\r')
                line.write(c);
        return line.toString(StandardCharsets.UTF_8);
    }
}
