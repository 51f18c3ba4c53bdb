package friend;

/**
 * A list entry for a group, identified only by the index given at construction.
 */
public class FriendGroup extends BaseFriendItem {

    private int index;

    public FriendGroup(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
