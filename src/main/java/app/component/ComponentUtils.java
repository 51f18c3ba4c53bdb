package app.component;

import o4.b_2;

public abstract class ComponentUtils {

    public static Object resolve(Object component, Class cls) {
        if (component instanceof o4.a_2) {
            // cls.cast throws ClassCastException if the component is not a cls.
            return cls.cast(component);
        }
        if (component instanceof b_2) {
            // Unwraps via i() and retries. The recursion ends only at an o4.a_2 or at the
            // exception below.
            return resolve(((b_2) (component)).i(), cls);
        } else {
            // A null component also lands here and fails at getClass with NullPointerException.
            throw new IllegalStateException(String.format("Given component holder %s does not implement %s or %s", new Object[]{
                    component.getClass(), o4.a_2.class, b_2.class
            }));
        }

    }

}
