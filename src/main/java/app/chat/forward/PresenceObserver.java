/*
 * Turns presence notifications into onOnline and onOffline calls, which subclasses implement.
 */
package app.chat.forward;

import java.util.Observable;

import app.common.ObserverBase;

public abstract class PresenceObserver extends ObserverBase {

    @Override
    public void onChanged(Observable o, Object arg) {
        // A null arg is ignored; otherwise arg is a String array of uid, a "1" or "0" flag and a
        // status, and any other flag value calls neither method.
        if (arg != null) {
            String[] data = (String[]) arg;
            if ("1".equals(data[1])) {
                onOnline(data[0], data[2]);
            } else if ("0".equals(data[1])) {
                onOffline(data[0], data[2]);
            }
        }
    }

    protected abstract void onOffline(String fromUid, String status);

    protected abstract void onOnline(String fromUid, String status);
}
