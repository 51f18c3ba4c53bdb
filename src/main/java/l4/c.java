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
     * Set the instance of {@link i4.c}
     *
     * @param repository the instance of {@link i4.c}
     * @return {@link c}
     */
    c b(i4.c repository);

    /**
     * Build an instance from a set of corresponding fields
     *
     * @return built instance
     */
    j4.c build();
}
