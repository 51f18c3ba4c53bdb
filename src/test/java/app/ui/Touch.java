package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

/** Test fixture: a user's touch, only on a view that is shown with a size on its laid-out screen (scrolled to where it lies). */
public final class Touch {
    private Touch() {
    }

    /** Taps the view as a user would; fails when a user could not see or reach it. */
    public static void tap(View view) {
        reachable(view).performClick(); // a check box, switch or radio button toggles without a click listener
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds a finger on the view as a user would; fails when a user could not see or reach it. */
    public static void longPress(View view) {
        reachable(view).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view, once it is checked to be shown on its laid-out screen and scrolled into sight. */
    public static View reachable(View view) {
        shadowOf(Looper.getMainLooper()).idle(); // the window's layout pass
        assertTrue(name(view) + " is not shown", view.isShown());
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect seen = new Rect();
        assertTrue(name(view) + " has no size on the screen (" + view.getWidth() + "x" + view.getHeight() + ")",
                view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(seen) && !seen.isEmpty());
        return view;
    }

    private static String name(View view) {
        return view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
    }
}
