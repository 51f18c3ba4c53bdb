package app.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Not synchronized. The same observer can be added twice and is then notified twice, and remove
 * drops one copy.
 */
public class ObserverList {
    private static final String tag = "d0";
    private final List<Observer> observers;

    public ObserverList() {
        observers = new ArrayList<>();
    }

    public void addObserver(Observer paramObserver) {
        if (paramObserver != null) {
            observers.add(paramObserver);
            return;
        }
        Log.w(tag, "无效的参数，o=null！");
    }

    public void notifyObservers(Object paramObject) {
        // An observer must not add or remove itself here, because the for-each iterator would
        // throw ConcurrentModificationException.
        for (Observer localObserver : observers) {
            if (localObserver != null) {
                // The Observable argument is always null.
                localObserver.update(null, paramObject);
            }
        }

    }

    public void removeObserver(Observer paramObserver) {
        if (paramObserver != null) {
            observers.remove(paramObserver);
            return;
        }
        Log.w(tag, "无效的参数，o=null！");
    }
}
