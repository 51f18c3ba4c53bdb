/*
 * Provides a ViewModelFactoryBuilder from the given key set and component builder. Sharing the
 * builder's package lets it call the package-private constructor.
 */
package app.viewmodel;

import java.util.Set;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import javax.inject.Provider;

abstract public class ViewModelFactoryModule implements Provider {

    public static ViewModelFactories.ViewModelFactoryBuilder provideBuilder(Set<String> keys, ViewModelComponentBuilder viewModelComponent) {
        return new ViewModelFactories.ViewModelFactoryBuilder(keys, viewModelComponent);
    }
}
