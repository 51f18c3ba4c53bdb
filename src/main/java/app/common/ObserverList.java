/*
 * Holds a plain, unsynchronized list of observers and calls update on each one with a null
 * Observable and the given argument. Null observers are rejected with a warning. An observer added
 * twice is notified twice, and removeObserver removes only one occurrence.
 */
package app.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class ObserverList {
    private static final String tag = "d0";
    private final List<Observer> observers;

    public ObserverList() {
        observers = new ArrayList<>();
    }

    public void addObserver(Observer observer) {
        if (observer != null) {
            observers.add(observer);
            return;
        }
        Log.w(tag, "无效的参数，o=null！");
    }

    public void notifyObservers(Object arg) {
        // Adding or removing an observer from inside an update call during this loop would throw
        // ConcurrentModificationException.
        for (Observer observer : observers) {
            if (observer != null) {
                observer.update(null, arg);
            }
        }

    }

    public void removeObserver(Observer observer) {
        if (observer != null) {
            observers.remove(observer);
            return;
        }
        Log.w(tag, "无效的参数，o=null！");
    }
}
