// Stand-in for MobileIMSDK's client settings (net.x52im.mobileimsdk.android.conf.ConfigEntity):
// the IM server's address and the keep-alive mode (the stand-in's connection sends no keep-alives).
package net.x52im.mobileimsdk.android.conf;

public class ConfigEntity {

    public static String serverIP = "127.0.0.1";
    public static int serverPort = 9919;

    /** How often a logged-in client tells the server it is alive. */
    public enum SenseMode {
        MODE_5S
    }

    public static void setSenseMode(SenseMode mode) {
    }
}
