/*
 * Keeps, per chat ID, the messages of friends, groups and guests in three concurrent maps of
 * copy-on-write lists, reached through a lazily created singleton. The add methods append without
 * locking. The getLatest methods scan each list from its end for the newest message that either
 * never expires or has not expired relative to MyApplication.processStartTimeMillis.
 * getLastMessageDate returns the date of the last friend message. Lists keep insertion order,
 * which these readers treat as newest last.
 */
package com.selsatec.chat.logic.main.loginimpl;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide cache of friend, group and guest messages, each list keyed by the chat's ID.
 */
public class MessageCache {
    // 使用Map作为消息缓存，以用户ID为键
    public final Map<String, List<Message>> friendMessages = new ConcurrentHashMap<>();
    public final Map<String, List<Message>> guestMessages = new ConcurrentHashMap<>();
    public final Map<String, List<Message>> groupMessages = new ConcurrentHashMap<>();
    // 单例模式
    public static MessageCache instance;

    private MessageCache() {}

    /**
     * synchronized makes the null check and the creation atomic, so concurrent first calls get the
     * same instance.
     */
    public static synchronized MessageCache getInstance() {
        if (instance == null) {
            instance = new MessageCache();
        }
        return instance;
    }

    // 添加好友消息，不加锁
    public void addFriendMessage(String userId, Message message) {
        // putIfAbsent creates the list atomically per key, so threads adding to the same ID share
        // one list; a new list is still allocated on each call and discarded when one exists.
        friendMessages.putIfAbsent(userId, new CopyOnWriteArrayList<>());
        // The copy-on-write list lets the getLatest loops read while other threads append; each
        // add copies the backing array.
        friendMessages.get(userId).add(message);
    }

    // 添加群聊消息，不加锁
    public void addGroupMessage(String groupId, Message message) {
        // Same putIfAbsent-then-append pattern as addFriendMessage.
        groupMessages.putIfAbsent(groupId, new CopyOnWriteArrayList<>());
        groupMessages.get(groupId).add(message);
    }

    // 添加陌生人消息，不加锁
    public void addGuestMessage(String userId, Message message) {
        // Same putIfAbsent-then-append pattern as addFriendMessage.
        guestMessages.putIfAbsent(userId, new CopyOnWriteArrayList<>());
        guestMessages.get(userId).add(message);
    }


    // 获取好友ID集合，不加锁
    public Set<String> getFriendIds() {
        // Returns a live view of the keys: later adds show up in it, and removing a key from it
        // removes that chat from the cache.
        return friendMessages.keySet();
    }

    // 获取最近的消息，不加锁
    public Map<String, Message> getLatestFriendMessages() {
        // A new HashMap per call; a chat with no unexpired message gets no entry.
        Map<String, Message> latestMessages = new HashMap<>();
        // "Now" is read from MyApplication.processStartTimeMillis, not the system clock.
        long now = MyApplication.processStartTimeMillis; // 获取当前时间戳
        for (Map.Entry<String, List<Message>> entry : friendMessages.entrySet()) {
            String userId = entry.getKey();
            List<Message> messages = entry.getValue();
            if (messages != null && !messages.isEmpty()) {
                Message latestValidMessage = null;
                // Example: with now = 1000 and expiry times [0, 2000, 500] from oldest to newest,
                // index 2 is skipped (500 is not above 1000) and index 1 is chosen (1000 < 2000).
                for (int i = messages.size() - 1; i >= 0; i--) { // 从后往前遍历，找到最新的有效消息
                    Message msg = messages.get(i);
                    long expireTime = msg.getExpireTime();
                    // 0 means the message never expires; an expiry equal to now counts as expired.
                    if (expireTime == 0 || now < expireTime) {
                        latestValidMessage = msg;
                        break;
                    }
                }
                if (latestValidMessage != null) {
                    latestMessages.put(userId, latestValidMessage);
                }
            }
        }
        return latestMessages;
    }


    /**
     * Same selection rule as getLatestFriendMessages, applied to group messages.
     */
    public Map<String, Message> getLatestGroupMessages() {
        Map<String, Message> latestMessages = new HashMap<>();
        long now = MyApplication.processStartTimeMillis; // 获取当前时间戳
        for (Map.Entry<String, List<Message>> entry : groupMessages.entrySet()) {
            // Holds the group ID key despite the name.
            String userId = entry.getKey();
            List<Message> messages = entry.getValue();
            if (messages != null && !messages.isEmpty()) {
                Message latestValidMessage = null;
                for (int i = messages.size() - 1; i >= 0; i--) { // 从后往前遍历，找到最新的有效消息
                    Message msg = messages.get(i);
                    long expireTime = msg.getExpireTime();
                    if (expireTime == 0 || now < expireTime) {
                        latestValidMessage = msg;
                        break;
                    }
                }
                if (latestValidMessage != null) {
                    latestMessages.put(userId, latestValidMessage);
                }
            }
        }
        return latestMessages;
    }

    /**
     * Same selection rule as getLatestFriendMessages, applied to guest messages.
     */
    public Map<String, Message> getLatestGuestMessages() {
        Map<String, Message> latestMessages = new HashMap<>();
        long now = MyApplication.processStartTimeMillis; // 获取当前时间戳
        for (Map.Entry<String, List<Message>> entry : guestMessages.entrySet()) {
            // Holds the guest's ID key.
            String userId = entry.getKey();
            List<Message> messages = entry.getValue();
            if (messages != null && !messages.isEmpty()) {
                Message latestValidMessage = null;
                for (int i = messages.size() - 1; i >= 0; i--) { // 从后往前遍历，找到最新的有效消息
                    Message msg = messages.get(i);
                    long expireTime = msg.getExpireTime();
                    if (expireTime == 0 || now < expireTime) {
                        latestValidMessage = msg;
                        break;
                    }
                }
                if (latestValidMessage != null) {
                    latestMessages.put(userId, latestValidMessage);
                }
            }
        }
        return latestMessages;
    }

    // 计算指定用户最后一条消息的毫秒数
    public long getLastMessageDate(String userId) {
        // Only friend messages are consulted; a group or guest ID returns 0 unless a friend list
        // exists under the same key.
        List<Message> messages = friendMessages.get(userId);
        if (messages != null && !messages.isEmpty()) {
            // The last element is the most recently added one, which is the latest only if
            // messages were added in time order.
            Message latestMessage = messages.get(messages.size() - 1); // 假设消息是按时间顺序存储的
            return latestMessage.getDate();
        }
        // A result of 0 cannot be told apart from a message whose date is 0.
        return 0; // 如果没有消息，返回0
    }

}
