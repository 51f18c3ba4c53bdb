package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

/** Test fixture: the rows of a list as the screen shows them, scrolled to as a user scrolls, and a tap on a list's item. */
public final class Lists {
    private Lists() {
    }

    /** The on-screen row of the list at position pos, once the list is scrolled to it. */
    public static View row(AbsListView list, int pos) {
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertNotNull("row " + pos + " is not on the screen", row);
        return row;
    }

    /** The on-screen row of the list at position pos, once the list is scrolled to it. */
    public static View row(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos + " is not on the screen", holder);
        return holder.itemView;
    }

    /** Taps the item at pos of a list or grid whose items report to its item-click listener. */
    public static void tapItem(AbsListView list, int pos) {
        View item = Touch.reachable(row(list, pos));
        list.performItemClick(item, pos, list.getItemIdAtPosition(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
