package app.chat.group;

/**
 * One member row of a group message's read/unread lists: uid, the name shown and the avatar file.
 */
public class GroupMemberItem {

    private final String uid;
    private final String name;
    private final String avatarFileName;

    public GroupMemberItem(String uid, String name, String avatarFileName) {
        this.uid = uid;
        this.name = name;
        this.avatarFileName = avatarFileName;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getAvatarFileName() {
        return avatarFileName;
    }
}
