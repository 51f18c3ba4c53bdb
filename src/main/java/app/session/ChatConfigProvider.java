/*
 * Returns the unread count from the message cache. It reads through the global application
 * instance on every call, so it always reflects whichever cache the core manager currently holds.
 */
package app.session;

import com.selsatec.chat.MyApplication;

import app.account.UnreadCountProvider;

/**
 * 从消息缓存中提供未读数量。
 */
public class ChatConfigProvider implements UnreadCountProvider {

    @Override
    public int getUnreadCount() {
        return MyApplication.getInstance().getCoreManager().getMessageCache().countUnread();
    }
}
