/*
 * Lists the messages inside one chat that contain a keyword, the chat being fixed by the summary
 * row given to the constructor. queryResults asks UnifiedChatHistoryTable for details matching
 * that summary's chat type and data id, and the keyword stored by the inherited search method is
 * handed to each MsgDetailViewHolder when it is bound. Tapping a row reopens the chat through
 * MsgSummarySearchCategory.openSummaryChat at that message's fp and date. The header does nothing.
 */
package app.chat.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selsatec.chat.logic.search.viewholder.MsgDetailViewHolder;
import com.selsatec.chat.sqlite.UnifiedChatHistoryTable;

import java.util.ArrayList;
import java.util.List;

public class MsgDetailSearchCategory extends SearchCategory {

    private static final String logTag = "c";

    public static final String chatHistoryTitle =  MyApplication.getInstance().getString(R.string.chat_history);

    public MsgDetailSearchCategory(MsgSummaryContentDTO summary) {
        // The summary is kept for the object's lifetime and read by both queryResults and
        // openChatHistory.
        this.summary = summary;
    }

    @Override
    public void onItemClick(Fragment parentFragment, RecyclerView.ViewHolder vh, View targetView, Object object) {
        MsgDetailViewHolder viewHolder = (MsgDetailViewHolder)vh;
        MsgDetailContentDTO data = (MsgDetailContentDTO) object;
        openChatHistory(parentFragment, viewHolder, targetView, data);
    }

    @Override
    public void onHeaderClick(Fragment parentFragment, View headerView) {
        // no header action
    }

    private MsgSummaryContentDTO summary = null;

    @Override
    public List queryResults(String keyword, boolean showAllResult) {
        List<MsgDetailContentDTO> results = new ArrayList<MsgDetailContentDTO>();
        // Opens a fresh table per call and closes it in finally. Any exception, including one from
        // a null summary, is logged and leaves the empty list; errors from close are ignored.
        UnifiedChatHistoryTable unifiedChatHistoryTable = null;
        try {
            unifiedChatHistoryTable = UnifiedChatHistoryTable.newInstance(MyApplication.getInstance());
            unifiedChatHistoryTable.openDatabase();
            // The initial empty list is replaced by the table's result only when this call
            // completes without throwing.
            results = unifiedChatHistoryTable.searchMessageDetails(summary.getChatType(), summary.getDataId(), keyword);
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
        return R.layout.search_result_item_message_detail;
    }

    @Override
    public void bindViewHolder(Fragment parentFragment, RecyclerView.ViewHolder vh, Object object, boolean highlight) {
        MsgDetailViewHolder viewHolder = (MsgDetailViewHolder)vh;
        MsgDetailContentDTO data = (MsgDetailContentDTO) object;
        bindMsgDetail(parentFragment, viewHolder, data, highlight);
    }

    @Override
    public MsgDetailViewHolder createViewHolder(Fragment parentFragment, ViewGroup parent, int viewType) {
        // Inflates the layout getLayoutRes names, unattached, for the RecyclerView to place.
        View view = LayoutInflater.from(parentFragment.getActivity()).inflate(R.layout.search_result_item_message_detail, parent, false);
        return new MsgDetailViewHolder(parentFragment, view);
    }

    public void openChatHistory(Fragment parentFragment, MsgDetailViewHolder vh, View targetView, MsgDetailContentDTO data) {
        // Reuses the summary's chat, so every row of this category opens the same conversation and
        // only the fp and date differ.
        MsgSummarySearchCategory.openSummaryChat(parentFragment.getActivity(), summary, data.getFp(), data.getDate());
    }

    public void bindMsgDetail(Fragment parentFragment, MsgDetailViewHolder vh, MsgDetailContentDTO data, boolean highlight) {
        vh.bindMsgDetail(keyword, data, highlight);
    }

}
