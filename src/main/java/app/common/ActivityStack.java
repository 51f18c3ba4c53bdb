package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The app's live activities, oldest first. MyApplication pushes each activity when it is created
 * and removes it when it is destroyed; some screens also push themselves (a second push of the
 * same activity is ignored). Callers read the stack through the field "b" by reflection, so the
 * field keeps that name.
 */
public class ActivityStack {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final Stack<Activity> b = new Stack<>();

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized void push(Activity activity) {
        if (activity != null && !b.contains(activity)) {
            b.push(activity);
        }
    }

    public synchronized void remove(Activity activity) {
        b.remove(activity);
    }

    public void addActivity(Activity activity) {
        push(activity);
    }

    public void register(Activity activity) {
        push(activity);
    }

    public void removeActivity(Activity activity) {
        remove(activity);
    }

    public void unregister(Activity activity) {
        remove(activity);
    }

    /** The newest activity still alive, or null. */
    public static Activity getTopActivity() {
        synchronized (INSTANCE) {
            for (int i = INSTANCE.b.size() - 1; i >= 0; i--) {
                Activity a = INSTANCE.b.get(i);
                if (!a.isFinishing()) {
                    return a;
                }
            }
            return null;
        }
    }

    /** Finishes every activity on the stack. */
    public void finishAll() {
        ArrayList<Activity> all;
        synchronized (this) {
            all = new ArrayList<>(b);
            b.clear();
        }
        for (Activity a : all) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }

    /** Opens the login screen in a fresh task and finishes every other activity. */
    public void goToLogin(Context context) {
        Intent intent = new Intent().setClassName(context, "com.selsatec.chat.logic.main.LoginActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        finishAll();
    }
}
