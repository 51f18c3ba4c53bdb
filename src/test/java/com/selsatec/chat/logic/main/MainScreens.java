package com.selsatec.chat.logic.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.service.GeniusService;

import org.robolectric.Robolectric;

import app.im.ImClients;
import app.ui.Lists;
import app.ui.Touch;

/** The main screen as the launch screen leaves it (its background service bound), and what its contacts tab opens. */
public final class MainScreens {
    private MainScreens() {
    }

    /** The main screen on its contacts tab. */
    public static MainActivity contactsTab() {
        MyApplication.themeMode = 1; // the launch screen ran
        shadowOf(MyApplication.getInstance()).setComponentNameAndServiceForBindService(new ComponentName(MyApplication.getInstance(), GeniusService.class),
                Robolectric.setupService(GeniusService.class).onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Touch.tap(main.findViewById(R.id.main_tab_contacts));
        return main;
    }

    /** What the contacts tab opens for the row at position (0-2 headers, then the friends, then their count). */
    public static Intent contactsRow(int position) throws Exception {
        MainActivity main = contactsTab();
        RecyclerView list = main.findViewById(R.id.usersRecyclerView);
        ImClients.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4); // a friend is listed
        Touch.tap(Lists.row(list, position));
        return shadowOf(main).getNextStartedActivity();
    }
}
