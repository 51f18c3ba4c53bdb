/*
 * Defines one section of search results: a subclass queries its data, names the section, and
 * creates and binds its rows and click handlers. Callers go through search and the dispatch
 * methods, which are final: search records the keyword before calling queryResults, and the
 * dispatch methods hide the soft keyboard before passing the click on.
 */
package app.chat.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.WidgetUtils;

import java.util.List;

public abstract class SearchCategory {

    public final void dispatchItemClick(Fragment parentFragment, RecyclerView.ViewHolder vh, View targetView, Object object){
        WidgetUtils.hideSoftInput(parentFragment.getActivity(), targetView);
        onItemClick(parentFragment, vh, targetView, object);
    }

    public final void dispatchHeaderClick(Fragment parentFragment, View headerView) {
        WidgetUtils.hideSoftInput(parentFragment.getActivity(), headerView);
        onHeaderClick(parentFragment, headerView);
    }

    public abstract void onItemClick(Fragment parentFragment, RecyclerView.ViewHolder vh, View targetView, Object object);

    public abstract void onHeaderClick(Fragment parentFragment, View headerView);

    /**
     * Set only by search; subclasses read it when binding rows and building intents, so it stays
     * null until the first search.
     */
    protected String keyword = null;

    public final List search(String keyword, boolean showAllResult) {
        this.keyword = keyword;
        return queryResults(keyword, showAllResult);
    }

    public abstract List queryResults(String keyword, boolean showAllResult);

    public abstract String getTitle(Context context);

    public abstract int getLayoutRes();

    public abstract void bindViewHolder(Fragment parentFragment, RecyclerView.ViewHolder vh, Object object, boolean highlight);

    public abstract RecyclerView.ViewHolder createViewHolder(Fragment parentFragment, ViewGroup parent, int viewType);

    /**
     * Categories start without showAllResult. setShowAllResult returns this so calls can be chained.
     */
    protected boolean showAllResult = false;

    public boolean isShowAllResult() {
        return showAllResult;
    }

    public SearchCategory setShowAllResult(boolean showAllResult) {
        this.showAllResult = showAllResult;
        return this;
    }
}
