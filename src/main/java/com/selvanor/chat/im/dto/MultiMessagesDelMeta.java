/*
 * Carries a comma-separated list of message fingerprints for a multi-delete, with Gson conversion
 * both ways. getFpsArray is the single place the list is split. getFpsCount, exceedsLimit and
 * toString all call it, so each call re-splits the current string. fromJSON returns null on null,
 * blank or unparseable input, and toJSON returns null for a null object.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 多选删除消息的元数据
 * 包含要删除的消息指纹列表
 */
public class MultiMessagesDelMeta implements Serializable {

    /**
     * 要删除的消息指纹列表，使用英文逗号分隔
     */
    protected String fpsForMessages;

    /**
     * 默认构造函数
     */
    public MultiMessagesDelMeta() {
        this.fpsForMessages = null;
    }

    /**
     * 带参数的构造函数
     * @param fpsForMessages 要删除的消息指纹列表，使用英文逗号分隔
     */
    public MultiMessagesDelMeta(String fpsForMessages) {
        this.fpsForMessages = fpsForMessages;
    }

    /**
     * 从JSON字符串创建对象
     * @param json JSON字符串
     * @return MultiMessagesDelMeta对象
     */
    public static MultiMessagesDelMeta fromJSON(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            Gson gson = new Gson();
            // Any exception, not only a syntax error, is swallowed and returns null.
            return gson.fromJson(json, MultiMessagesDelMeta.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 转换为JSON字符串
     * @param meta MultiMessagesDelMeta对象
     * @return JSON字符串
     */
    public static String toJSON(MultiMessagesDelMeta meta) {
        if (meta == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.toJson(meta);
    }



    /**
     * 检查消息数量是否超过限制
     * @return 如果超过限制返回true
     */
    public boolean exceedsLimit() {
        String[] fpsArray = getFpsArray();
        // The test is strictly greater than 10, so ten fingerprints pass and eleven exceed the
        // limit.
        return fpsArray.length > 10;
    }

    /**
     * 获取消息指纹数组
     * @return 消息指纹数组
     */
    public String[] getFpsArray() {
        if (fpsForMessages == null || fpsForMessages.trim().isEmpty()) {
            return new String[0];
        }
        // Entries are not trimmed or deduplicated: "a, b" yields "a" and " b". String.split drops
        // trailing empty entries, so "a,b," counts 2. A leading comma is kept, so ",a" gives an
        // empty first entry and also counts 2.
        return fpsForMessages.split(",");
    }

    /**
     * 获取消息数量
     * @return 消息数量
     */
    public int getFpsCount() {
        return getFpsArray().length;
    }

    /**
     * 获取要删除的消息指纹列表
     * @return 消息指纹列表
     */
    public String getFpsForMessages() {
        return fpsForMessages;
    }

    /**
     * 设置要删除的消息指纹列表
     * @param fpsForMessages 消息指纹列表
     */
    public void setFpsForMessages(String fpsForMessages) {
        this.fpsForMessages = fpsForMessages;
    }

    @Override
    public String toString() {
        // The count is recomputed by splitting the string each time the object is printed.
        return "[fpsForMessages=" + fpsForMessages + ", count=" + getFpsCount() + "]";
    }
}
