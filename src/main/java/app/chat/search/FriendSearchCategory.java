/*
 * Searches the in-memory friend list for a keyword and shows the matches as FriendViewHolder rows.
 * The inherited search method stores the keyword and calls queryResults, which scans each friend
 * and keeps those whose nickname, remark-qualified nickname or user uid contains the keyword,
 * ignoring case. That stored keyword is read again when rows are bound and when the header starts
 * SearchFriendsActivity, so search has to run before either. A tapped row opens a one-to-one chat
 * with that friend.
 */
package app.chat.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.search.SearchFriendsActivity;
import com.selsatec.chat.logic.search.viewholder.FriendViewHolder;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class FriendSearchCategory extends SearchCategory {

    public static final String title = MyApplication.getInstance().getString(R.string.portal_activity_partner);

    @Override
    public void onItemClick(Fragment parentFragment, RecyclerView.ViewHolder vh, View targetView, Object object) {
        FriendViewHolder viewHolder = (FriendViewHolder)vh;
        UserEntity data = (UserEntity) object;
        openFriendChat(parentFragment, viewHolder, targetView, data);
    }

    @Override
    public void onHeaderClick(Fragment parentFragment, View headerView) {
        // Opens the full friend search with the keyword from the last search call, asks it for all
        // results and leaves the input unfocused.
        Intent it = new Intent(parentFragment.getActivity(), SearchFriendsActivity.class);
        it.putExtra("keyword", keyword);
        it.putExtra("showAllResult", true);
        it.putExtra("autoFocusSearchInputView", false);
        parentFragment.startActivity(it);
    }

    @Override
    public List queryResults(String keyword, boolean showAllResult) {
        List<UserEntity> results = new ArrayList<>();
        // A null keyword, a null list from the provider or a null item list all yield the empty
        // list; an empty keyword matches every friend with at least one non-null field, because
        // any string contains the empty string.
        if(keyword != null) {
            ArrayListObservable friends = MyApplication.getInstance().getCoreManager().getFriendsProvider().getFriendList(null, false);
            if(friends != null) {
                if (friends.getItems() != null) {
                    for (UserEntity user : (List<UserEntity>) friends.getItems()) {
                        if (match(keyword, user)) {
                            results.add(user);
                        }
                    }
                }
            }
        }
        return results;
    }

    private boolean match(String keyword, UserEntity user) {
        // Fields are tried in order and the first hit ends the check, so a friend matching on
        // several fields is still added once. Example: keyword "Ann" and nickname "joanna"
        // lowercase to "ann" and "joanna", which contains it.
        return  matchByNickname(keyword, user) ||
                matchByNicknameRemark(keyword, user) ||
                matchByUserGlobalId(keyword, user);
    }

    private boolean matchByNickname(String keyword, UserEntity user) {
        String nickname = user != null ? user.getNickname() : null;
        if(nickname != null) {
            return nickname.toLowerCase().contains(keyword.toLowerCase());
        }
        return false;
    }

    private boolean matchByNicknameRemark(String keyword, UserEntity user) {
        String nicknameRemark = user != null ? user.getNickNameWithRemark() : null;
        if(nicknameRemark != null) {
            return nicknameRemark.toLowerCase().contains(keyword.toLowerCase());
        }
        return false;
    }

    private boolean matchByUserGlobalId(String keyword, UserEntity user) {
        String userUid = user != null ? user.getUser_uid() : null;
        if(userUid != null) {
            return userUid.toLowerCase().contains(keyword.toLowerCase());
        }
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.portal_activity_partner);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_friend;
    }

    @Override
    public void bindViewHolder(Fragment parentFragment, RecyclerView.ViewHolder vh, Object object, boolean highlight) {
        FriendViewHolder viewHolder = (FriendViewHolder)vh;
        UserEntity data = (UserEntity) object;
        bindFriend(parentFragment, viewHolder, data, highlight);
    }

    @Override
    public FriendViewHolder createViewHolder(Fragment parentFragment, ViewGroup parent, int viewType) {
        // Inflates the same layout getLayoutRes reports, with attachToRoot false so the
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parentFragment.getActivity()).inflate(R.layout.search_result_item_friend, parent, false);
        return new FriendViewHolder(parentFragment, view);
    }

    public void openFriendChat(Fragment parentFragment, FriendViewHolder vh, View targetView, UserEntity data) {
        // Passes the uid and the remark-qualified nickname; null and 0L take the places where
        // openSummaryChat passes a message fp and time.
        AlarmsFragment.startChatActivity(parentFragment.getActivity(), data.getUser_uid(), data.getNickNameWithRemark(), null, 0L);
    }

    public void bindFriend(Fragment parentFragment, FriendViewHolder vh, UserEntity data, boolean highlight) {
        vh.bindFriend(keyword, data, highlight);
    }
}
