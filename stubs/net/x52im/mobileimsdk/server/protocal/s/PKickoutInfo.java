// Stand-in for MobileIMSDK's kick-out notice (net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo):
// code 1 = the same account logged in elsewhere, 2 = kicked by the administrator.
package net.x52im.mobileimsdk.server.protocal.s;

public class PKickoutInfo {

    private int code;
    private String reason;

    public PKickoutInfo() {
    }

    public PKickoutInfo(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
}
