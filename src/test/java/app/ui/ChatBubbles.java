package app.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

import org.robolectric.RuntimeEnvironment;

/** Test fixture: the message bubbles of a chat screen's list as a user sees them, and the menu a long press on one opens. */
public final class ChatBubbles {
    private ChatBubbles() {
    }

    /** The on-screen bubble of the message at pos. */
    public static View bubble(ListView messages, int pos) {
        return Lists.row(messages, pos).findViewById(R.id.mv_chatcontent_main_layout);
    }

    /** The on-screen bubble of the last message. */
    public static View last(ListView messages) {
        return bubble(messages, messages.getAdapter().getCount() - 1);
    }

    /** A long press on the bubble, then a tap on the item of the message menu that reads the string textId. */
    public static void fromMenu(View bubble, int textId) {
        Touch.longPress(bubble);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView actions = menu.getContentView().findViewById(R.id.rv_menu_actions);
        String text = bubble.getResources().getString(textId);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View item = actions.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tv_action_text)).getText().toString().contains(text)) {
                Touch.tap(item);
                return;
            }
        }
        fail("the message menu has no " + text);
    }
}
