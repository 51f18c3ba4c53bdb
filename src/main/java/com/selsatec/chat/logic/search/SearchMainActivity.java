/*
 * Full search screen: it appends friend, group and message-summary categories in that order, which
 * also sets the order of titles in the description and the order in which the worker thread
 * searches them.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import app.chat.search.FriendSearchCategory;
import app.chat.search.GroupSearchCategory;
import app.chat.search.MsgSummarySearchCategory;
import app.chat.search.SearchCategory;

/**
 * 打开全局搜索界面（显示所有类型的搜索结果）的Activity实现。
 *
 */
public class SearchMainActivity extends AbstractSearchActivity
{
    @Override
    protected void loadModules(List<SearchCategory> modules)
    {
        modules.addAll(Arrays.asList(new SearchCategory[]{
            new FriendSearchCategory(),
            new GroupSearchCategory(),
            new MsgSummarySearchCategory()}));
    }
}
