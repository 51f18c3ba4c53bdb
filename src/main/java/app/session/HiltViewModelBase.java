package app.session;

import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;

import app.component.ViewModelProviderSource;
import app.generated.GeneratedComponent;

/**
 * Only groups these interfaces; implementers supply every method.
 */
public abstract class HiltViewModelBase implements
        ViewModelProviderSource,
        HiltViewModelFactory.b_2,
        GeneratedComponent {
}
