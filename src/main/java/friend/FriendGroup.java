package friend;

/**
 * A list entry for a group, carrying only the count given at construction.
 */
public class FriendGroup extends BaseFriendItem {

    private int count;

    public FriendGroup(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }
}
