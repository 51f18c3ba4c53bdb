package app.chat.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.selsatec.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat plus menus (cards, the guest menu, the sticker and location entries): a tapped grid cell reports the
 * id its entry was made with, not its position (the ids skip 5 and 6), and the panel toggles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatPlusMenuTest {

    @Test
    public void tappedCellReportsItsEntryIdAndPanelToggles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        List<Integer> chosen = new ArrayList<>();
        ChatPlusMenu menu = new ChatPlusMenu(activity, container) {
            @Override
            protected void onItemClick(int id) {
                chosen.add(id);
            }
        };
        assertFalse(menu.isShowing());
        menu.toggle();
        assertTrue(menu.isShowing());

        GridView grid = container.findViewById(R.id.chat_functions_grid);
        assertEquals(6, grid.getAdapter().getCount());
        app.ui.Lists.tapItem(grid, 4);
        app.ui.Lists.tapItem(grid, 5);
        assertEquals(List.of(7, 8), chosen);

        menu.toggle();
        assertFalse(menu.isShowing());
    }
}
