package l4;

import android.app.Activity;

/**
 * Builder of a component scoped to an activity.
 */
public interface a_2 {

    /**
     * Set the instance of activity
     *
     * @param activity the activity instance
     * @return {@link a_2}
     */
    a_2 a(Activity activity);

    /**
     * Build an instance from a set of corresponding fields
     *
     * @return built instance
     */
    dagger.hilt.android.components.ActivityComponent build();
}
