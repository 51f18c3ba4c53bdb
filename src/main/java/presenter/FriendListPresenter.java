package presenter;

import android.app.Activity;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.contact.FriendListFragment;

/**
 * Drives the contacts screen: refresh() reloads the friend list from the server into the friend
 * cache, whose change the fragment's view model turns into the shown list.
 */
public class FriendListPresenter {
    private final Activity activity;
    private final FriendListFragment fragment;

    public FriendListPresenter(Activity activity, FriendListFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void refresh() {
        MyApplication.getApplication(activity).getCoreManager().getFriendCache().syncFriendsFromServer(activity, null);
    }
}
