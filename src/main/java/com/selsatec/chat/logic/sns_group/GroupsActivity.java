/*
 * Shows the group chat list by putting a GroupsFragment into the content area and attaching a
 * title bar controller to it. A flag read from the intent tells whether the page is a root page: a
 * root page intercepts back and hides the title bar's back button, otherwise back works normally
 * and the button is shown. The flag is true by default and only counts if initDataFromIntent runs
 * before onInitData.
 */
package com.selsatec.chat.logic.sns_group;

import app.titlebar.GroupsTitleBarController;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.ActivityIntents;

import java.util.ArrayList;

/**
 * 群聊列表界面
 */
public class GroupsActivity extends ActivityRoot {
    private boolean isRootPage = true;
    private GroupsFragment groupsFragment = null;
    private GroupsTitleBarController titleBarController = null;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        this.titleBarId = R.id.groupchat_groups_list_view_titleBar;
        setContentView(R.layout.groupchat_groups_activity);

        this.setTitle("群聊");

        if(isRootPage) {
            this.interceptBack = true;
            getTitleBar().setLeftBackButtonVisible(false);
        }
        else{
            this.interceptBack = false;
            getTitleBar().setLeftBackButtonVisible(true);
        }

        groupsFragment = new GroupsFragment();
        // 创建fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, this.groupsFragment).commit();

        // The empty override stops the controller from hiding the back button itself, so the
        // isRootPage branch above alone decides whether it shows.
        this.titleBarController = new GroupsTitleBarController(this, this.groupsFragment) {
            @Override
            protected void hideLeftBackButton() {
            }
        };
        this.titleBarController.setup();
    }

    @Override
    protected void initDataFromIntent() {
        ArrayList<?> args = ActivityIntents.parseGroupsArgs(this.getIntent());
        // An empty argument list keeps the default, so the page acts as a root page.
        if(args.size() > 0){
            // The first argument is cast to Boolean; if anything else is stored there, the cast
            // throws.
            isRootPage = (Boolean)args.get(0);
        }
    }
}
