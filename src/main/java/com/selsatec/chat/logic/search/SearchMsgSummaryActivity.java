/*
 * Message-summary search screen: it gives the base activity one message-summary category, so only
 * chat-record summaries are searched and listed.
 */
package com.selsatec.chat.logic.search;

import java.util.Arrays;
import java.util.List;

import app.chat.search.MsgSummarySearchCategory;
import app.chat.search.SearchCategory;

/**
 * 打开全局搜索界面（显示所有类型的"聊天记录"）的Activity实现。
 *
 */
public class SearchMsgSummaryActivity extends AbstractSearchActivity
{
    @Override
    protected void loadModules(List<SearchCategory> modules)
    {
        modules.addAll(Arrays.asList(new MsgSummarySearchCategory()));
    }
}
