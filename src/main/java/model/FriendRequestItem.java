package model;

import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * One row of the friend-request list: who asked, their note, when, and whether it is newer
 * than the last time the list was read.
 */
public class FriendRequestItem {
    private final String content;
    private final long time;
    private final boolean unread;
    private final UserEntity user;

    public FriendRequestItem(String content, long time, boolean unread, UserEntity user) {
        this.content = content;
        this.time = time;
        this.unread = unread;
        this.user = user;
    }

    public String getContent() { return content; }
    public boolean isUnread() { return unread; }
    public UserEntity getUser() { return user; }

    public String getTimeText() {
        return time <= 0 ? "" : TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(time), true, false);
    }
}
