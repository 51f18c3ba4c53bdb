package chatlist;

import android.text.method.LinkMovementMethod;

/** The shared movement method that makes links in chat bubbles tappable. */
public class LinkMovementHelper extends LinkMovementMethod {
    private static LinkMovementHelper instance;

    public static LinkMovementHelper getInstance() {
        if (instance == null) {
            instance = new LinkMovementHelper();
        }
        return instance;
    }
}
