/*
 * Searches the in-memory group list for a keyword and shows the matches as GroupViewHolder rows.
 * queryResults skips live-location temporary groups, keeps each group whose name or id contains
 * the keyword, ignoring case, and wraps it in a GroupSearchItem. The keyword stored by the
 * inherited search method is reused when rows are bound and when the header opens
 * SearchGroupsActivity for the full list. A tapped row opens that group's chat.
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
import com.selsatec.chat.logic.search.SearchGroupsActivity;
import com.selsatec.chat.logic.search.model.GroupSearchItem;
import com.selsatec.chat.logic.search.viewholder.GroupViewHolder;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.List;

public class GroupSearchCategory extends SearchCategory {

    public static final String title = MyApplication.getInstance().getString(R.string.portal_activity_group);

    @Override
    public void onItemClick(Fragment parentFragment, RecyclerView.ViewHolder vh, View targetView, Object object) {
        // The casts rely on the adapter handing back a GroupViewHolder from createViewHolder and a
        // GroupSearchItem from queryResults, not a raw GroupEntity.
        GroupViewHolder viewHolder = (GroupViewHolder)vh;
        GroupSearchItem data = (GroupSearchItem) object;
        openGroupChat(parentFragment, viewHolder, targetView, data);
    }

    @Override
    public void onHeaderClick(Fragment parentFragment, View headerView) {
        // Carries the keyword from the last search call, requests all results and turns off
        // automatic focus on the input.
        Intent i_search_groups = new Intent(parentFragment.getActivity(), SearchGroupsActivity.class);
        i_search_groups.putExtra("keyword", keyword);
        i_search_groups.putExtra("showAllResult", true);
        i_search_groups.putExtra("autoFocusSearchInputView", false);
        parentFragment.startActivity(i_search_groups);
    }

    @Override
    public List queryResults(String keyword, boolean showAllResult) {
        List<GroupSearchItem> results = new ArrayList<>();
        // A null keyword or a missing provider list gives the empty list; an empty keyword matches
        // every group with a non-null name or id.
        if(keyword != null) {
            ArrayListObservable groups = MyApplication.getInstance().getCoreManager().getGroupsProvider().getGroups(null, false);
            if(groups != null) {
                if (groups.getItems() != null) {
                    for (GroupEntity group : (List<GroupEntity>) groups.getItems()) {
                        // Live-location temporary groups are dropped before matching, so they
                        // never appear even when their name contains the keyword.
                        if(GroupEntity.isLiveLocationTempGroup(group)){
                            continue;
                        }
                        if (match(keyword, group)) {
                            // Each matching group is wrapped once; the second constructor argument
                            // is always 0 here.
                            results.add(new GroupSearchItem(group, 0));
                        }
                    }
                }
            }
        }
        return results;
    }

    private boolean match(String keyword, GroupEntity group) {
        // Name is checked before id and the check stops at the first hit; for example keyword
        // "Dev" and name "Android devs" lowercase to "dev" and "android devs", which is a match.
        return  matchByName(keyword, group) ||
                matchById(keyword, group);
    }

    private boolean matchByName(String keyword, GroupEntity group) {
        String groupName = group != null ? group.getG_name() : null;
        if(groupName != null) {
            return groupName.toLowerCase().contains(keyword.toLowerCase());
        }
        return false;
    }

    private boolean matchById(String keyword, GroupEntity group) {
        String groupId = group != null ? group.getG_id() : null;
        if(groupId != null) {
            return groupId.toLowerCase().contains(keyword.toLowerCase());
        }
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.portal_activity_group);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_group;
    }

    @Override
    public void bindViewHolder(Fragment parentFragment, RecyclerView.ViewHolder vh, Object object, boolean highlight) {
        GroupViewHolder viewHolder = (GroupViewHolder)vh;
        GroupSearchItem data = (GroupSearchItem) object;
        bindGroup(parentFragment, viewHolder, data, highlight);
    }

    @Override
    public GroupViewHolder createViewHolder(Fragment parentFragment, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parentFragment.getActivity()).inflate(R.layout.search_result_item_group, parent, false);
        return new GroupViewHolder(parentFragment, view);
    }

    public void openGroupChat(Fragment parentFragment, GroupViewHolder vh, View targetView, GroupSearchItem data) {
        // Unwraps the entity and passes both its id and the entity itself; null and 0L fill the
        // slots that carry a message fp and time in openSummaryChat.
        GroupEntity group = data.getGroup();
        AlarmsFragment.startGroupChatHighlight(parentFragment.getActivity(), group.getG_id(), group, null, 0L);
    }

    public void bindGroup(Fragment parentFragment, GroupViewHolder vh, GroupSearchItem data, boolean highlight) {
        vh.bindGroup(keyword, data, highlight);
    }
}
