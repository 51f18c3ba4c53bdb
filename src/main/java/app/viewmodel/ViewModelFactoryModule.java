package app.viewmodel;

import java.util.Set;

import l4.ViewModelScopedBuilder;
import app.inject.Provider;

abstract public class ViewModelFactoryModule implements Provider {

    /**
     * Passes the key set and component through unchanged into a new builder.
     */
    public static ViewModelFactories.ViewModelFactoryBuilder provideBuilder(Set<String> keys, ViewModelScopedBuilder viewModelC) {
        return new ViewModelFactories.ViewModelFactoryBuilder(keys, viewModelC);
    }
}
