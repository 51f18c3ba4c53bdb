// Stand-in for MobileIMSDK's login packet body (net.x52im.mobileimsdk.server.protocal.c.PLoginInfo).
package net.x52im.mobileimsdk.server.protocal.c;

public class PLoginInfo {

    private String loginUserId;
    private String loginToken;
    private String extra;
    private String loginDeviceName;
    private String channelName;

    public PLoginInfo() {
    }

    public PLoginInfo(String loginUserId, String loginToken, String extra) {
        this.loginUserId = loginUserId;
        this.loginToken = loginToken;
        this.extra = extra;
    }

    public String getLoginUserId() { return loginUserId; }
    public void setLoginUserId(String loginUserId) { this.loginUserId = loginUserId; }
    public String getLoginToken() { return loginToken; }
    public void setLoginToken(String loginToken) { this.loginToken = loginToken; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
    public String getLoginDeviceName() { return loginDeviceName; }
    public void setLoginDeviceName(String loginDeviceName) { this.loginDeviceName = loginDeviceName; }
    public String getChannelName() { return channelName; }
    public void setChannelName(String channelName) { this.channelName = channelName; }
}
