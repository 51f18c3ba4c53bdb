package com.selsatec.chat.logic.alarm;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.Lists;

/** J23: the conversation list shows a chat's unread count and a tap opens the chat, clearing it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsFragmentTest {

    @Test
    public void unreadRowOpensItsChatAndIsRead() {
        AlarmsProvider alarms = MyApplication.getInstance().getCoreManager().getAlarmsProvider();
        alarms.putAlarm(AlarmsProvider.TYPE_GUEST, "u42", "Stranger", "hello", System.currentTimeMillis(),
                2, false, "fp-1", null);

        AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.main_alarms_listView);
        assertNotNull(list);
        View row = Lists.row(list, 0);
        assertEquals("2", ((TextView) row.findViewById(R.id.main_alarms_item_flagNumView)).getText().toString());

        Lists.tapItem(list, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TempChattingActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(TempChattingActivity.class, next).setup();
        assertEquals(0, alarms.findAlarmByType(AlarmsProvider.TYPE_GUEST, "u42").getUnreadCount());
    }
}
