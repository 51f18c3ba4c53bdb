package app.viewmodel;

import app.lifecycle.ActivityRetainedLifecycle;
import app.lifecycle.SavedStateHandleHolder;
import app.threading.ThreadUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * dispose must be called on the main thread; the flag is set before the listeners are examined.
 */
public final class DisposableRegistry implements ActivityRetainedLifecycle, SavedStateHandleHolder {

    private boolean disposed = false;

    private final Set onClearedListeners = new HashSet<>();

    public void dispose() {
        ThreadUtils.ensureMainThread();
        disposed = true;
        Iterator iterator = onClearedListeners.iterator();
        // Nothing ever adds to the set, so any entry found here ends in a failure
        if (iterator.hasNext()) {
            coil.intercept.a_2.a(iterator.next());
            throw null;
        }
    }
}
