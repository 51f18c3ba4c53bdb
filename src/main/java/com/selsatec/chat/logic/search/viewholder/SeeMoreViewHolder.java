/*
 * Holds a "see more" row for one result category. bindDescription fills its single text view from
 * a string resource formatted with the category's short description, read through the view's own
 * resources.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

public class SeeMoreViewHolder extends RecyclerView.ViewHolder {
    private TextView descView = null;

    public void bindDescription(String categoryShortDesc) {
        this.descView.setText(this.descView.getResources().getString(R.string.action_view_more_category, categoryShortDesc));
    }

    public SeeMoreViewHolder(View rootView) {
        super(rootView);
        this.descView = rootView.findViewById(R.id.search_result_item_see_more_descView);
    }
}
