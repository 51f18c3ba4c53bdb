/*
 * Abstract type that joins the entry point for building Hilt's activity-retained component with
 * the AppInitializer callback. A concrete subclass must implement onApplicationCreated.
 */
package app.session;

import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

public abstract class HiltComponentBase implements
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        AppInitializer,
        GeneratedComponent {
}
