package app.session;

import dagger.hilt.android.internal.managers.b_2;
import app.generated.GeneratedComponent;

/**
 * Joins the application-created callback with the other interfaces; no body.
 */
public abstract class HiltComponentBase implements
        b_2.b_3,
        AppInitializer,
        GeneratedComponent {
}
