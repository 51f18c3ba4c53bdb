/*
 * Searches the whole chat history for a keyword and returns summary rows of MsgSummaryContentDTO.
 * Tapping a row either jumps straight into the chat when it holds a single hit, or opens
 * SearchMsgsDetailActivity carrying the summary so the hits inside that chat can be listed.
 * openSummaryChat is static and also called by MsgDetailSearchCategory, so detail rows open chats
 * the same way. The keyword saved by the inherited search method feeds binding, the header intent
 * and the detail intent.
 */
package app.chat.search;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.search.SearchMsgSummaryActivity;
import com.selsatec.chat.logic.search.SearchMsgsDetailActivity;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.MsgSummaryViewHolder;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;

import java.util.ArrayList;
import java.util.List;

public class MsgSummarySearchCategory extends SearchCategory {

    private static final String logTag = "d";

    public static final String chatHistoryTitle =  MyApplication.getInstance().getString(R.string.chat_history);

    @Override
    public void onItemClick(Fragment parentFragment, RecyclerView.ViewHolder vh, View targetView, Object object) {
        MsgSummaryViewHolder viewHolder = (MsgSummaryViewHolder)vh;
        MsgSummaryContentDTO data = (MsgSummaryContentDTO) object;
        onSummaryClick(parentFragment, viewHolder, targetView, data);
    }

    @Override
    public void onHeaderClick(Fragment parentFragment, View headerView) {
        // Opens SearchMsgSummaryActivity with the last searched keyword, all results requested and
        // no automatic focus.
        Intent i_search_summary = new Intent(parentFragment.getActivity(), SearchMsgSummaryActivity.class);
        i_search_summary.putExtra("keyword", keyword);
        i_search_summary.putExtra("showAllResult", true);
        i_search_summary.putExtra("autoFocusSearchInputView", false);
        parentFragment.startActivity(i_search_summary);
    }

    public static Intent buildDetailIntent(Context context, String keyword, MsgSummaryContentDTO summary) {
        // The summary travels under the key "msgSummarySS"; putExtra accepts it only because
        // MsgSummaryContentDTO is Serializable or Parcelable, as Intent has no plain Object
        // overload.
        Intent i_search_detail = new Intent(context, SearchMsgsDetailActivity.class);
        i_search_detail.putExtra("keyword", keyword);
        i_search_detail.putExtra("showAllResult", true);
        i_search_detail.putExtra("autoFocusSearchInputView", false);
        i_search_detail.putExtra("msgSummarySS", summary);
        return i_search_detail;
    }

    public static void openSummaryChat(Context context, MsgSummaryContentDTO summary, String highlightFp, long dateMs) {
        // Chat type 0 takes the startChatActivity path with the data id as the user id; every
        // other type goes to startGroupChatHighlight with a null group entity.
        if(summary.getChatType() == 0) {
            String dataId = summary.getDataId();
            String chatWith;
            // A friend in the local list gets a null display name; otherwise the name comes from
            // MsgSummaryViewHolder.getSenderDisplayName for that id.
            boolean isLocalFriend = MyApplication.getInstance().getCoreManager().getFriendsProvider().containsFriend(dataId);
            if(isLocalFriend) {
                chatWith = null;
            } else {
                chatWith = MsgSummaryViewHolder.getSenderDisplayName(dataId);
            }
            AlarmsFragment.startChatActivity(context, dataId, chatWith, highlightFp, dateMs);
        } else {
            AlarmsFragment.startGroupChatHighlight(context, summary.getDataId(), null, highlightFp, dateMs);
        }
    }

    public void onSummaryClick(Fragment parentFragment, MsgSummaryViewHolder vh, View targetView, MsgSummaryContentDTO data) {
        if(data != null) {
            // Exactly one hit opens the chat at that message's fp and date; a count of 0, or of 2
            // and above, opens the detail search instead. A null row is ignored.
            if (data.getResultCount() == 1) {
                openSummaryChat(parentFragment.getActivity(), data, data.getFp(), data.getDate());
            } else {
                Intent i_search_detail = buildDetailIntent(parentFragment.getActivity(), keyword, data);
                parentFragment.startActivity(i_search_detail);
            }
        }
    }

    @Override
    public List queryResults(String keyword, boolean showAllResult) {
        List<MsgSummaryContentDTO> results = new ArrayList<MsgSummaryContentDTO>();
        UnifiedChatHistoryTable unifiedChatHistoryTable = null;
        // The table is opened per call and closed in finally. On any failure the empty list is
        // returned, and errors from close are swallowed.
        try {
            unifiedChatHistoryTable = UnifiedChatHistoryTable.newInstance(MyApplication.getInstance());
            unifiedChatHistoryTable.openDatabase();
            // Passes 0 when all results are wanted and 4 otherwise; the table call decides how
            // that number is used.
            results = unifiedChatHistoryTable.searchMessagesSummary(keyword, showAllResult ? 0 : 4);
        }
        catch (Exception e) {
            Log.w(logTag, e);
        }
        finally {
            if (unifiedChatHistoryTable != null) {
                try {
                    unifiedChatHistoryTable.close();
                }
                catch (Exception e2) {}
            }
        }
        return results;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.chat_history);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.search_result_item_message_summary;
    }

    @Override
    public void bindViewHolder(Fragment parentFragment, RecyclerView.ViewHolder vh, Object object, boolean highlight) {
        MsgSummaryViewHolder viewHolder = (MsgSummaryViewHolder)vh;
        MsgSummaryContentDTO data = (MsgSummaryContentDTO) object;
        bindSummary(parentFragment, viewHolder, data, highlight);
    }

    @Override
    public MsgSummaryViewHolder createViewHolder(Fragment parentFragment, ViewGroup parent, int viewType) {
        // Inflates the layout getLayoutRes reports, unattached, so the RecyclerView adds it.
        View view = LayoutInflater.from(parentFragment.getActivity()).inflate(R.layout.search_result_item_message_summary, parent, false);
        return new MsgSummaryViewHolder(parentFragment, view);
    }

    public void bindSummary(Fragment parentFragment, MsgSummaryViewHolder vh, MsgSummaryContentDTO data, boolean highlight) {
        // Uses the keyword stored by the last search call so the holder can match it against the
        // row.
        vh.bindMsgSummary(keyword, data, highlight);
    }
}
