/*
 * Abstract type that bundles Hilt's activity-retained component with two entry points, one for
 * building activity components and one for the retained lifecycle. It declares no members, so a
 * concrete subclass supplies them all.
 */
package app.session;

import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class HiltManagedBase implements
        ActivityRetainedComponent,
        dagger.hilt.android.internal.managers.ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
        GeneratedComponent {
}
