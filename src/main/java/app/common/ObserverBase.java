package app.common;

import java.util.Observable;
import java.util.Observer;

import app.util.ThreadUtils2;

public abstract class ObserverBase implements Observer {
    private void dispatchUpdate(Observable paramObservable, Object paramObject) {
        onChanged(paramObservable, paramObject);
    }

    public void update(Observable paramObservable, Object paramObject) {
        // onChanged never runs inside the notifying call; it is handed to ThreadUtils2.post.
        ThreadUtils2.post(() -> dispatchUpdate(paramObservable, paramObject));
    }

    protected abstract void onChanged(Observable paramObservable, Object paramObject);
}
