/*
 * Contact-only search screen: it supplies a single friend category to the base activity's category
 * list, which then drives every search.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import app.chat.search.FriendSearchCategory;
import app.chat.search.SearchCategory;

/**
 * 打开全局搜索界面（仅显示联系人搜索结果）的Activity实现。
 *
 */
public class SearchFriendsActivity extends AbstractSearchActivity
{
    @Override
    protected void loadModules(List<SearchCategory> modules)
    {
        modules.addAll(Arrays.asList(new FriendSearchCategory()));
    }
}
