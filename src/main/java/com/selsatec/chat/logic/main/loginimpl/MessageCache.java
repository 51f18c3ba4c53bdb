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
 * Process-wide cache of current, pending and archived messages, each list keyed by user ID.
 */
public class MessageCache {
    // 使用Map作为消息缓存，以用户ID为键
    public final Map<String, List<Message>> messagesByUser = new ConcurrentHashMap<>();
    public final Map<String, List<Message>> archivedMessages = new ConcurrentHashMap<>();
    public final Map<String, List<Message>> pendingMessages = new ConcurrentHashMap<>();
    // 单例模式
    public static MessageCache instance;

    private MessageCache() {}

    public static synchronized MessageCache getInstance() {
        if (instance == null) {
            instance = new MessageCache();
        }
        return instance;
    }

    // 添加消息，不加锁
    public void addMessage(String userId, Message message) {
        // putIfAbsent keeps one list per user even when two threads add the first message at once;
        // get then returns that shared list. Each add copies the whole array.
        messagesByUser.putIfAbsent(userId, new CopyOnWriteArrayList<>());
        messagesByUser.get(userId).add(message);
    }

    // 添加待处理的消息，不加锁
    public void addPendingMessage(String userId, Message message) {
        pendingMessages.putIfAbsent(userId, new CopyOnWriteArrayList<>());
        pendingMessages.get(userId).add(message);
    }

    // 添加归档的消息，不加锁
    public void addArchivedMessage(String userId, Message message) {
        archivedMessages.putIfAbsent(userId, new CopyOnWriteArrayList<>());
        archivedMessages.get(userId).add(message);
    }


    // 获取用户ID集合，不加锁
    public Set<String> getUserIds() {
        // Returns a live view, so it reflects users added later.
        return messagesByUser.keySet();
    }

    // 获取最近的消息，不加锁
    public Map<String, Message> getLatestMessages() {
        Map<String, Message> latestMessages = new HashMap<>();
        // "Now" is read from MyApplication.processStartTimeMillis, not the system clock.
        long now = MyApplication.processStartTimeMillis; // 获取当前时间戳
        for (Map.Entry<String, List<Message>> entry : messagesByUser.entrySet()) {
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
     * Same selection rule as getLatestMessages, applied to pending messages.
     */
    public Map<String, Message> getLatestPendingMessages() {
        Map<String, Message> latestMessages = new HashMap<>();
        long now = MyApplication.processStartTimeMillis; // 获取当前时间戳
        for (Map.Entry<String, List<Message>> entry : pendingMessages.entrySet()) {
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
     * Same selection rule as getLatestMessages, applied to archived messages.
     */
    public Map<String, Message> getLatestArchivedMessages() {
        Map<String, Message> latestMessages = new HashMap<>();
        long now = MyApplication.processStartTimeMillis; // 获取当前时间戳
        for (Map.Entry<String, List<Message>> entry : archivedMessages.entrySet()) {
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
        // Takes the last message added, whether or not it has expired. Returns 0 for an unknown
        // user or an empty list.
        List<Message> messages = messagesByUser.get(userId);
        if (messages != null && !messages.isEmpty()) {
            Message latestMessage = messages.get(messages.size() - 1); // 假设消息是按时间顺序存储的
            return latestMessage.getDate();
        }
        return 0; // 如果没有消息，返回0
    }

}
