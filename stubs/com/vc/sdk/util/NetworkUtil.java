package com.vc.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Stand-in for the P2P video SDK's network helper: the name of the active network ("" without one, or without a name). */
public class NetworkUtil {
    public static String getApn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || info.getTypeName() == null ? "" : info.getTypeName().toLowerCase();
    }
}
