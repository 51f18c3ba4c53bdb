package friend;

/**
 * A footer row of the contacts list; the friend-count footer reads its number from the adapter.
 */
public class FooterItem {
}
