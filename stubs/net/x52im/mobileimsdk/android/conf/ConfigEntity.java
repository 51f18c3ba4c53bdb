// Stand-in for MobileIMSDK's client settings (net.x52im.mobileimsdk.android.conf.ConfigEntity):
// the IM server's address and the keep-alive mode.
package net.x52im.mobileimsdk.android.conf;

public class ConfigEntity {

    public static String serverIP = "127.0.0.1";
    public static int serverPort = 9919;
    private static SenseMode senseMode = SenseMode.MODE_5S;

    /** How often a logged-in client tells the server it is alive, in seconds. */
    public enum SenseMode {
        MODE_3S(3), MODE_5S(5), MODE_10S(10), MODE_15S(15), MODE_30S(30), MODE_60S(60), MODE_120S(120);

        public final int seconds;

        SenseMode(int seconds) {
            this.seconds = seconds;
        }
    }

    public static void setSenseMode(SenseMode mode) {
        senseMode = mode;
    }

    public static SenseMode getSenseMode() {
        return senseMode;
    }
}
