/*
 * Group-chat-only search screen: it supplies one group category to the base activity, so searches
 * and the description cover groups alone.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import app.chat.search.GroupSearchCategory;
import app.chat.search.SearchCategory;

/**
 * 打开全局搜索界面（仅显示群聊搜索结果）的Activity实现。
 */
public class SearchGroupsActivity extends AbstractSearchActivity
{
    @Override
    protected void loadModules(List<SearchCategory> modules)
    {
        modules.addAll(Arrays.asList(new GroupSearchCategory()));
    }
}
