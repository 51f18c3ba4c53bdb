package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Tencent IM SDK's manager (imsdk-plus is not served and the served imsdk is native).
 * It keeps the user profiles set in this process and answers profile look-ups from them; a user
 * with no profile set gets one holding only the user id.
 */
public class V2TIMManager {
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setSelfInfo(V2TIMUserFullInfo info) {
        profiles.put(info.getUserID(), info);
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        if (userIDList == null || userIDList.isEmpty()) {
            callback.onError(6017, "invalid userIDList");
            return;
        }
        List<V2TIMUserFullInfo> result = new ArrayList<>();
        synchronized (this) {
            for (String id : userIDList) {
                V2TIMUserFullInfo info = profiles.get(id);
                result.add(info != null ? info : new V2TIMUserFullInfo(id));
            }
        }
        callback.onSuccess(result);
    }
}
