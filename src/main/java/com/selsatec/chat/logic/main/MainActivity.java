package com.selsatec.chat.logic.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.mainimpl.AbstractMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.account.AccountService;

/**
 * The main screen: a title bar (with the wallet switcher and the QR scan), the page of the
 * selected tab and the tab bar below. Each tab is
 * one fragment of the app (conversation list, contacts, me), made the first time it is shown and
 * kept while the screen lives. The running instance is reachable through getInstance(), so the
 * IM and sync code can refresh the conversation tab's title (connecting / receiving / chats).
 */
public class MainActivity extends AbstractMainActivity {

    private static MainActivity instance;

    private final List<Tab> tabs = new ArrayList<>();
    private int currentTab = -1;

    private static final class Tab {
        final TextView button;
        final int titleRes;
        final Supplier<Fragment> maker;
        final boolean alarms;
        Fragment fragment;

        Tab(TextView button, int titleRes, Supplier<Fragment> maker, boolean alarms) {
            this.button = button;
            this.titleRes = titleRes;
            this.maker = maker;
            this.alarms = alarms;
        }
    }

    /** The main screen while it exists, else null. */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        titleBarId = R.id.main_activity_titleBar;
        setContentView(R.layout.main_activity);
        interceptBack = true;
        getTitleBar().setLeftBackButtonVisible(false);
        instance = this;
        addTitleButton(R.id.main_title_wallets, R.string.main_title_wallets,
                v -> startActivity(new android.content.Intent(this, com.selsatec.chat.walletNew.WalletListActivity.class)));
        // the scan's result (request 1018) comes back to AbstractMainActivity
        addTitleButton(R.id.main_title_scan, R.string.main_title_scan,
                v -> com.selsatec.chat.logic.qrcode.QRCodeScanActivity.scanWithCamera(this));
        addTab(R.id.main_tab_alarms, R.string.portal_activity_news, com.selsatec.chat.logic.alarm.AlarmsFragment::new, true);
        addTab(R.id.main_tab_contacts, R.string.portal_activity_partner, this::makeContactsTab, false);
        addTab(R.id.main_tab_me, R.string.portal_activity_more, com.selsatec.chat.logic.more.MyFragment::new, false);

        if (!tabs.isEmpty()) {
            selectTab(0);
        }
        // files shared while logged out (ShareReceiveActivity -> login page) go on to the chooser once logged in
        if (MyApplication.launchedFromShare && MyApplication.sharedUris != null && !MyApplication.sharedUris.isEmpty()) {
            MyApplication.launchedFromShare = false;
            startActivity(com.selsatec.chat.utils.ActivityIntents.getTargetChooseIntentWithFiles(this, 6, null, null, null, null, null, null,
                    MyApplication.sharedUris).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }

    /** A word button on the title bar's right: the wallet switcher and the QR scan. */
    private void addTitleButton(int id, int textRes, View.OnClickListener onClick) {
        android.widget.Button button = new android.widget.Button(this);
        button.setId(id);
        button.setText(textRes);
        button.setOnClickListener(onClick);
        getTitleBar().getRightBtnLayout().addView(button);
    }

    /** The contacts tab: the friend list with its letter index, filled by its presenter. */
    private Fragment makeContactsTab() {
        com.selsatec.chat.logic.contact.FriendListFragment fragment =
                new com.selsatec.chat.logic.contact.FriendListFragment().setShowLetterIndex(true);
        new presenter.FriendListPresenter(this, fragment).refresh();
        return fragment;
    }

    private void addTab(int buttonId, int titleRes, Supplier<Fragment> maker, boolean alarms) {
        TextView button = findViewById(buttonId);
        final int index = tabs.size();
        tabs.add(new Tab(button, titleRes, maker, alarms));
        button.setText(titleRes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> selectTab(index));
    }

    /** Shows tab index: its fragment (made on first use), its title and its button as selected. */
    public void selectTab(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        Tab tab = tabs.get(index);
        androidx.fragment.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (currentTab >= 0 && tabs.get(currentTab).fragment != null) {
            t.hide(tabs.get(currentTab).fragment);
        }
        if (tab.fragment == null) {
            tab.fragment = tab.maker.get();
            t.add(R.id.contentLayout, tab.fragment);
        } else {
            t.show(tab.fragment);
        }
        t.commitNow();
        currentTab = index;
        for (Tab each : tabs) {
            each.button.setSelected(each == tab);
        }
        if (tab.alarms) {
            refreshAlarms();
        } else {
            setTitleText(getText(tab.titleRes));
        }
    }

    /** True while the conversation-list tab is shown. */
    public boolean isAlarmsTab() {
        return currentTab >= 0 && tabs.get(currentTab).alarms;
    }

    /** Sets the conversation tab's title from the IM state: connecting, receiving or its name. */
    public void refreshAlarms() {
        if (!isAlarmsTab()) {
            return;
        }
        int title;
        if (!AccountService.getInstance().isConnectedToServer()) {
            title = R.string.chatting_status_linking;
        } else if (MyApplication.messageSyncStarting || MyApplication.historyLoading) {
            title = R.string.title_message_receiving;
        } else {
            title = tabs.get(currentTab).titleRes;
        }
        setTitleText(getText(title));
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
