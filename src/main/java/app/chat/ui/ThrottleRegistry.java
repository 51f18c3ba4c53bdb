/*
 * Lazily creates one shared registry. The registry keeps a SendThrottle per mark id and creates it
 * on the first request. Later calls with the same id return that throttle, so its counters and
 * timer persist.
 */
package app.chat.ui;

import java.util.HashMap;

/**
 * 群聊消息发送频率控制 - Throttle缓存注册器
 * <p>
 * 注意：当我们实例化一个对象时,单例模式只会调用一次constructor(构造函数)，所以单例模式只会实例化一个对象。
 */
public class ThrottleRegistry {

    private HashMap cache;
    private static ThrottleRegistry instance;

    public static ThrottleRegistry getInstance() {
        if (instance == null) {//检查实例，如果不存在，就创建一个
            instance = new ThrottleRegistry();
        }
        return instance;//如果实例存在，则返回实例
    }

    public ThrottleRegistry() {
        super();
        cache = new HashMap();
    }

    /**
     * Drops every throttle, so the next getThrottle for an id starts with fresh counters.
     */
    public void clear() {
        cache.clear();
    }

    public SendThrottle getThrottle(String markId) {
        SendThrottle throttle = (SendThrottle) cache.get(markId);

        //检查缓存中是否存着，如果不存在就创建一个新的并存储
        if (throttle == null) {
            // The id prefixed with "群" only labels the throttle's log output.
            throttle = new SendThrottle("群" + markId);
            cache.put(markId, throttle);
        }
        return throttle;
    }


}
