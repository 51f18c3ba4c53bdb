package app.session;

import app.component.ManagedComponent;
import app.generated.GeneratedComponent;

/**
 * Only groups these interfaces; all methods are left to subclasses.
 */
public abstract class HiltManagedBase implements
        ManagedComponent,
        dagger.hilt.android.internal.managers.a_2.a_3,
        dagger.hilt.android.internal.managers.b_2.d_2,
        GeneratedComponent {
}
