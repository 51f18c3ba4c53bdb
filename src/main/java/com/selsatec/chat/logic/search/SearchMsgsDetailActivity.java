/*
 * Searches the message records of one chat partner. The partner's data arrives as a serializable
 * extra under msgSummarySS and is handed to the single detail category, so initDataFromIntent must
 * fill summaryContent before loadModules runs; otherwise the category is built with null.
 */
package com.selsatec.chat.logic.search;

import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;

import java.util.Arrays;
import java.util.List;

import app.chat.search.MsgDetailSearchCategory;
import app.chat.search.SearchCategory;

/**
 * 打开全局搜索界面（显示指定聊天对象的"聊天记录"）的Activity实现。
 *
 */
public class SearchMsgsDetailActivity extends AbstractSearchActivity
{
    /** 本次搜索要操作的聊天对象信息.*/
    private MsgSummaryContentDTO summaryContent = null;

    @Override
    protected void loadModules(List<SearchCategory> modules)
    {
        modules.addAll(Arrays.asList(new MsgDetailSearchCategory(summaryContent)));
    }

    @Override
    protected void initDataFromIntent()
    {
        super.initDataFromIntent();

        summaryContent = (MsgSummaryContentDTO)getIntent().getSerializableExtra("msgSummarySS");
    }
}
