package dagger.hilt.android.internal.builders;

import android.app.Activity;

/**
 * Builder of a component scoped to an activity.
 */
public interface ActivityComponentBuilder {

    /**
     * Set the instance of activity
     *
     * @param activity the activity instance
     * @return {@link ActivityComponentBuilder}
     */
    ActivityComponentBuilder activity(Activity activity);

    /**
     * Build an instance from a set of corresponding fields
     *
     * @return built instance
     */
    dagger.hilt.android.components.ActivityComponent build();
}
