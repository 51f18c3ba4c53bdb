package app.component;

import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class ComponentUtils {

    public static <T> T resolve(Object component, Class<T> cls) {
        if (component instanceof GeneratedComponent) {
            // cls.cast throws ClassCastException if the component is not a cls.
            return cls.cast(component);
        }
        if (component instanceof GeneratedComponentManager) {
            // Unwraps via generatedComponent() and retries. The recursion ends only at a GeneratedComponent or at the
            // exception below.
            return resolve(((GeneratedComponentManager) (component)).generatedComponent(), cls);
        } else {
            // A null component also lands here and fails at getClass with NullPointerException.
            throw new IllegalStateException(String.format("Given component holder %s does not implement %s or %s", new Object[]{
                    component.getClass(), GeneratedComponent.class, GeneratedComponentManager.class
            }));
        }

    }

}
