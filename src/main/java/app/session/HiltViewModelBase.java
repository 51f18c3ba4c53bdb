/*
 * Abstract type that joins Hilt's ViewModel component with the entry point that supplies ViewModel
 * factories. It adds no members of its own.
 */
package app.session;

import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class HiltViewModelBase implements
        ViewModelComponent,
        HiltViewModelFactory.ViewModelFactoriesEntryPoint,
        GeneratedComponent {
}
