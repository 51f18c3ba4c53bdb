package com.selsatec.chat.logic.profile.photo;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.ServerHosts;

/**
 * Addresses of profile album photos on the file server (the same downloader as profile voices).
 */
public class PhotoHelper {
    /** Null while no local user is signed in. A "th_" prefix on the name asks for the thumbnail. */
    public static String getPhotoUrl(Context context, String fileName) {
        if (MyApplication.getApplication(context).getCoreManager().getLocalUserInfo() == null)
            return null;
        return ServerHosts.toServer("https://file.chat.example/BinaryDownloader?action=photo_d")
                + "&user_uid=" + MyApplication.getApplication(context).getCoreManager().getLocalUserInfo().getUser_uid()
                + "&file_name=" + fileName;
    }
}
