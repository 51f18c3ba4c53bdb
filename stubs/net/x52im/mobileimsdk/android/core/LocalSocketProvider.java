// Stand-in for MobileIMSDK's TCP connection (the SDK's netty client): one plain socket to the IM
// server, packets as lines of JSON, a reader thread that hands each received packet on.
package net.x52im.mobileimsdk.android.core;

import com.alibaba.fastjson.JSON;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LocalSocketProvider {

    public interface PacketHandler {
        void onPacket(Protocal p);

        /** The connection ended without close() being called. */
        void onBroken();
    }

    private Socket socket;
    private Writer out;

    public synchronized boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    public synchronized void open(String host, int port, PacketHandler handler) throws IOException {
        if (isOpen())
            return;
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 10000);
        socket = s;
        out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> read(s, handler), "im-socket-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s, PacketHandler handler) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty())
                    handler.onPacket(JSON.parseObject(line, Protocal.class));
            }
        } catch (IOException e) {
            // closed or broken: handled below
        }
        boolean broken;
        synchronized (this) {
            broken = socket == s;
            if (broken)
                closeQuietly();
        }
        if (broken)
            handler.onBroken();
    }

    public synchronized boolean send(Protocal p) {
        if (!isOpen())
            return false;
        try {
            out.write(JSON.toJSONString(p));
            out.write('\n');
            out.flush();
            return true;
        } catch (IOException e) {
            closeQuietly();
            return false;
        }
    }

    public synchronized void close() {
        closeQuietly();
    }

    private void closeQuietly() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }
}
