package dagger.hilt.android.internal.builders;

import androidx.lifecycle.SavedStateHandle;

/**
 * Builder of a component scoped to a view model.
 */
public interface ViewModelComponentBuilder {

    /**
     * Set the instance of {@link SavedStateHandle}
     *
     * @param savedStateHandle the savedStateHandle instance
     * @return {@link ViewModelComponentBuilder}
     */
    ViewModelComponentBuilder savedStateHandle(SavedStateHandle savedStateHandle);

    /**
     * Set the instance of {@link dagger.hilt.android.ViewModelLifecycle}
     *
     * @param viewModelLifecycle the instance of {@link dagger.hilt.android.ViewModelLifecycle}
     * @return {@link ViewModelComponentBuilder}
     */
    ViewModelComponentBuilder viewModelLifecycle(dagger.hilt.android.ViewModelLifecycle viewModelLifecycle);

    /**
     * Build an instance from a set of corresponding fields
     *
     * @return built instance
     */
    dagger.hilt.android.components.ViewModelComponent build();
}
