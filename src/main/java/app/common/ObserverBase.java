/*
 * Adapts java.util.Observer so that each update is handed to ThreadUtils2.post. Subclasses
 * implement only onChanged, which runs when the posted task executes.
 */
package app.common;

import java.util.Observable;
import java.util.Observer;

import app.util.ThreadUtils2;

public abstract class ObserverBase implements Observer {
    private void dispatchUpdate(Observable observable, Object arg) {
        onChanged(observable, arg);
    }

    public void update(Observable observable, Object arg) {
        ThreadUtils2.post(() -> dispatchUpdate(observable, arg));
    }

    protected abstract void onChanged(Observable observable, Object arg);
}
