package friend;

/**
 * A header row of the contacts list (friend requests, groups, block list). Plain headers carry
 * nothing; FriendGroup adds a count.
 */
public class BaseFriendItem {
}
