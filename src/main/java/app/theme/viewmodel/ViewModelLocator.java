package app.theme.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class ViewModelLocator implements Factory {

    /**
     * Hands the class name to Preconditions.checkNotNullFromProvides and returns its result.
     */
    public static String getViewModelKey() {
        return Preconditions.checkNotNullFromProvides(ViewModelClassNames.getViewModelClassName());
    }
}
