/*
 * Source of the unread message count, as a single integer.
 */
package app.account;

/**
 * 未读消息数量的来源（ChatConfigProvider 从消息缓存中取）。
 */
public interface UnreadCountProvider {

    int getUnreadCount();
}
