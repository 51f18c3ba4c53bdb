package l4;

import androidx.lifecycle.SavedStateHandle;

/**
 * Builder of a component scoped to a view model.
 */
public interface c {

    /**
     * Set the instance of {@link SavedStateHandle}
     *
     * @param savedStateHandle the savedStateHandle instance
     * @return {@link c}
     */
    c a(SavedStateHandle savedStateHandle);

    /**
     * Set the instance of {@link dagger.hilt.android.ViewModelLifecycle}
     *
     * @param repository the instance of {@link dagger.hilt.android.ViewModelLifecycle}
     * @return {@link c}
     */
    c b(dagger.hilt.android.ViewModelLifecycle repository);

    /**
     * Build an instance from a set of corresponding fields
     *
     * @return built instance
     */
    dagger.hilt.android.components.ViewModelComponent build();
}
