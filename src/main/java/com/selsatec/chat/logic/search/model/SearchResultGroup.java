/*
 * Pairs a SearchCategory with the raw list of its results. The constructor keeps the list
 * reference as passed, and getItems returns that same list. getItemCount treats a null list as
 * zero items instead of throwing.
 */
package com.selsatec.chat.logic.search.model;

import java.util.List;

import app.chat.search.SearchCategory;

public class SearchResultGroup {
    /**
     * 分组对应的类别
     */
    private SearchCategory category;
    /**
     * 分组包含具体搜索结果数据
     */
    @SuppressWarnings("rawtypes")
    private List items;

    public SearchResultGroup(SearchCategory category, @SuppressWarnings("rawtypes") List items){
        this.category = category;
        this.items = items;
    }

    public SearchCategory getCategory(){
        return this.category;
    }

    @SuppressWarnings("rawtypes")
    public List getItems(){
        return this.items;
    }

    public int getItemCount(){
        if(this.items != null){
            return this.items.size();
        }

        return 0;
    }
}
