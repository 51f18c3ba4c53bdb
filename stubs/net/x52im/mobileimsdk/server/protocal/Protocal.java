// Stand-in for MobileIMSDK's packet (net.x52im.mobileimsdk.server.protocal.Protocal). On the wire
// here each packet is one line of JSON (fastjson of this bean) over a TCP socket.
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal {

    /** Packet types (the "type" field). */
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_KEEP_ALIVE = 1;
    public static final int TYPE_COMMON_DATA = 2;
    public static final int TYPE_LOGOUT = 3;
    public static final int TYPE_RECEIVED = 4;
    public static final int TYPE_LOGIN_RESPONSE = 50;
    public static final int TYPE_ERROR = 52;
    public static final int TYPE_KICKOUT = 54;

    private int type;
    private String dataContent;
    private String from = "0";
    private String to = "0";
    private String fp;
    private boolean qos;
    private int typeu = -1;
    /** Server time (ms) the packet was accepted by the server. */
    private long sm;

    public Protocal() {
    }

    public Protocal(int type, String dataContent, String from, String to) {
        this.type = type;
        this.dataContent = dataContent;
        this.from = from;
        this.to = to;
    }

    public static String genFingerPrint() {
        return UUID.randomUUID().toString();
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getDataContent() { return dataContent; }
    public void setDataContent(String dataContent) { this.dataContent = dataContent; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getFp() { return fp; }
    public void setFp(String fp) { this.fp = fp; }
    public boolean isQos() { return qos; }
    public void setQos(boolean qos) { this.qos = qos; }
    public int getTypeu() { return typeu; }
    public void setTypeu(int typeu) { this.typeu = typeu; }
    public long getSm() { return sm; }
    public void setSm(long sm) { this.sm = sm; }
}
