/*
 * Hosts the notifications list. It sets the layout and title, hides the back button, puts an
 * AlarmsFragment into the content container and lets an ActivityPresenter load the title. It also
 * passes each touch event to that fragment before normal dispatch, so the fragment sees touches
 * that its child views might consume.
 */
package com.selsatec.chat.logic.alarm;

import android.os.Bundle;
import android.view.MotionEvent;

import app.titlebar.ActivityPresenter;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

/**
 * 通知列表Activity
 */
public class AlarmsActivity extends ActivityRoot {
    private ActivityPresenter alarmHelper = null;
    private AlarmsFragment alarmsFragment = null;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // 设置titleBar ID
        titleBarId = R.id.main_alarms_list_titleBar;
        // titleBarId is assigned before setContentView, which keeps the id in place before the
        // layout and the title bar are used.
        setContentView(R.layout.main_alarms_activity);

        // 设置标题
        setTitle(R.string.portal_activity_news);
        interceptBack = true;
        // 隐藏左侧返回按钮
        getTitleBar().setLeftBackButtonVisible(false);

        // 创建Fragment
        alarmsFragment = new AlarmsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentLayout, alarmsFragment)
                .commit();
       // 初始化helper
       alarmHelper = new ActivityPresenter(this);
        alarmHelper.loadTitle();

    }

    /**
     * 转发触摸事件到Fragment
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The check covers touches that arrive before onInitData has created the fragment.
        if (alarmsFragment != null){
            // Any result of onInterceptTouch is not used, and the event is always dispatched
            // normally afterwards.
            alarmsFragment.onInterceptTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

}
