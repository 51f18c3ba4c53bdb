/*
 * Builds a ViewModelProvider.Factory for an activity. It looks up a FactoryEntryPoint through
 * ComponentUtils, takes its ViewModelFactoryBuilder, and wraps the caller's delegate factory in a
 * HiltViewModelFactory. The builder holds the Hilt key set and the ViewModel component builder it
 * was constructed with, and passes both to every factory it creates.
 */
package app.viewmodel;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;

import java.util.Set;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import app.component.ComponentUtils;
import dagger.internal.Preconditions;

public abstract class ViewModelFactories {

    public static ViewModelProvider.Factory createFactory(ComponentActivity activity, ViewModelProvider.Factory delegateFactory) {
        FactoryEntryPoint entryPoint = ComponentUtils.resolve(activity, FactoryEntryPoint.class);
        return entryPoint.getBuilder().createFactory(activity, delegateFactory);
    }

    public interface FactoryEntryPoint {
        ViewModelFactoryBuilder getBuilder();
    }

    public static final class ViewModelFactoryBuilder {
        private final Set<String> hiltKeys;
        private final ViewModelComponentBuilder viewModelComponent;

        ViewModelFactoryBuilder(
          Set<String> hiltKeys, ViewModelComponentBuilder viewModelComponent) {
            this.hiltKeys = hiltKeys;
            this.viewModelComponent = viewModelComponent;
        }

        private ViewModelProvider.Factory wrap(ViewModelProvider.Factory delegateFactory) {
            // A null delegate is rejected here, when the factory is created.
            return new HiltViewModelFactory(hiltKeys, Preconditions.checkNotNull(delegateFactory), viewModelComponent);
        }

        ViewModelProvider.Factory createFactory(ComponentActivity activity, ViewModelProvider.Factory delegateFactory) {
            return wrap(delegateFactory);
    }}
}
