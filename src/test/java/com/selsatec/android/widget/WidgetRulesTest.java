/*
 * Exercises four widgets inside one bare Activity. GridPager hands a tapped cell's data to that
 * cell's listener, and CallTimer counts and formats elapsed whole seconds. ConfirmDialog runs its
 * action only on confirm and closes on either button, and SearchInputView reports text changes
 * made after its listener is set.
 */
package com.selsatec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.selsatec.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ui.Touch;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetRulesTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Plus menu and gift grids: a tap on a cell hands that cell's data to its listener. */
    @Test
    public void tappingGridCellCallsItsListenerWithItsData() {
        List<Object> clicked = new ArrayList<>();
        ArrayList<GridPager.GridItem<Object>> items = new ArrayList<>();
        for (String data : new String[]{"photo", "camera"}) {
            items.add(new GridPager.GridItem<Object>(new GridPager.GridItemListener(data) {
                @Override
                public void onItemClick(Object d) {
                    clicked.add(d);
                }
            }, data, null));
        }
        GridPager pager = new GridPager(activity, R.layout.chatting_gift_package_gridview,
                R.id.chatting_gift_package_gridview_id, R.layout.chatting_gift_package_gridview_item,
                R.id.chatting_gift_package_gridview_item_nameView,
                R.id.chatting_gift_package_gridview_item_imageView, items);
        activity.setContentView(pager);
        android.widget.GridView grid = pager.findViewById(R.id.chatting_gift_package_gridview_id);
        // Position 1 is the second item, so only "camera" may be recorded.
        app.ui.Lists.tapItem(grid, 1);
        assertEquals("[camera]", clicked.toString());
    }

    /** Video call: the duration sent in the call record counts whole seconds from start to stop. */
    @Test
    public void callTimerCountsSecondsUntilStopped() {
        List<String> ticks = new ArrayList<>();
        CallTimer timer = new CallTimer(activity) {
            @Override
            protected void onTick(String currentHMS) {
                ticks.add(currentHMS);
            }
        };
        timer.start();
        // 3,725,500 ms is 3725.5 s, that is one hour, two minutes and five seconds. The duration
        // keeps whole seconds (3725), and the last tick reads 1:02:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_725_500));
        timer.stop();
        // Ten more seconds after stop must leave the count unchanged, which shows the timer really
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3725, timer.getDuration());
        assertEquals("1:02:05", ticks.get(ticks.size() - 1));
    }

    /** Deleting a moment: only the confirm button runs the action, and either button closes. */
    @Test
    public void confirmDialogRunsActionOnlyOnConfirm() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        List<String> runs = new ArrayList<>();
        // The first dialog is cancelled and the second confirmed, so only "deleted" may reach
        // runs.
        ConfirmDialog cancelled = ConfirmDialog.show(activity, root, "Delete?", "Delete", true, () -> runs.add("x"));
        Touch.tap(cancelled.getContentView().findViewById(R.id.widget_confirm_dialog_cancel));
        ConfirmDialog confirmed = ConfirmDialog.show(activity, root, "Delete?", "Delete", true, () -> runs.add("deleted"));
        Touch.tap(confirmed.getContentView().findViewById(R.id.widget_confirm_dialog_confirm));
        assertEquals("[deleted]", runs.toString());
        // Both dialogs must be gone: the first closed by cancel, the second by confirm.
        assertFalse(cancelled.isShowing() || confirmed.isShowing());
    }

    /** Search: every text change, the keyword put in included, reaches the query listener. */
    @Test
    public void searchInputReportsEachQuery() {
        SearchInputView input = new SearchInputView(activity);
        List<String> queries = new ArrayList<>();
        // Set before any listener exists, so "before" is not reported.
        input.setKeyword("before");
        input.setOnQueryTextListener(queries::add);
        input.setKeyword("alice");
        // Clearing the edit text directly is reported too, as an empty query.
        input.getEditView().setText("");
        assertEquals("[alice, ]", queries.toString());
    }
}
