/*
 * Builds a four-level dependency-injection component tree: an application component, an
 * activity-retained component created from it, an activity component created from that, and a view
 * model component created per view model. Each level is reached only through the builder returned
 * by the level above. Every inner implementation keeps a reference to the application component so
 * it can reach the shared ThemeRepository provider. Objects are created by switching providers
 * that pick what to build from an integer id, and DoubleCheck wrapping makes a provider hand out
 * one instance per component. SelectThemeViewModel is the only view model wired here, and it is
 * exposed through a map keyed by class name.
 */
package com.selsatec.chat;

import android.app.Activity;

import androidx.lifecycle.SavedStateHandle;

import com.selsatec.chat.logic.main.SplashPrivacyAgreementActivity;
import com.selsatec.chat.logic.more.SelectThemeActivity;
import com.selsatec.chat.viewmodel.SelectThemeViewModel;
import com.selsatec.chat.walletNew.DeviceMainActivity;
import com.selsatec.chat.walletNew.MyPromotionActivity;
import com.selsatec.chat.walletNew.ReceiveRedEnvelopeActivity;
import com.selsatec.chat.walletNew.SubCoinGiftDetailsActivity;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.inject.Provider;

import app.session.HiltComponentBase;
import app.session.HiltManagedBase;
import app.session.HiltViewModelBase;
import app.session.WalletAwareBase;
import app.theme.ThemeModule;
import app.theme.ThemeRepository;
import app.theme.ThemeRepositoryProvider;
import app.theme.viewmodel.ViewModelLocator;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

import app.viewmodel.ViewModelFactories;
import app.viewmodel.ViewModelFactoryModule;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.util.Map;
import java.util.Set;

/**
 * DaggerAppComponent - 应用级依赖注入组件及其各层子组件的实现
 */
public abstract class DaggerAppComponent {

    /**
     * Entry point for building the application component; applicationModule must be set before
     * build.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects modules for AppComponentImpl; the application context module is required and the
     * theme module is optional.
     */
    public static final class Builder {
        private ApplicationContextModule appModule;
        private ThemeModule themeModule;

        private Builder() {
        }

        public Builder applicationModule(ApplicationContextModule module) {
            // checkNotNull rejects null here, so a bad argument fails at the setter rather than at
            // build.
            appModule = Preconditions.checkNotNull(module);
            return this;
        }

        public HiltComponentBase build() {
            // Fails when applicationModule was never called, because nothing else can supply the
            // application context.
            Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
            // The builder has no setter for themeModule, so the first build call creates a fresh
            // ThemeModule and later calls reuse it.
            if (themeModule == null) {
                themeModule = new ThemeModule();
            }
            return new AppComponentImpl(appModule, themeModule);
        }
    }

    /**
     * Application-level component that owns the single ThemeRepository provider all lower
     * components read.
     */
    private static final class AppComponentImpl extends HiltComponentBase {
        /**
         * self is assigned by a field initializer, which runs before the constructor body, so it
         * is already non-null when initialize passes it to providers.
         */
        private final AppComponentImpl self = this;
        private final ApplicationContextModule applicationModule;
        private final ThemeModule themeModule;
        /**
         * Set once in initialize; because the Provider type is raw, callers cast its result to
         * ThemeRepository.
         */
        private Provider themeRepositoryProvider;

        /**
         * Builds application-scoped objects by id, and id 0 is the only one handled.
         */
        private static final class AppSwitchingProvider implements Provider {
            private final AppComponentImpl appComponentImpl;
            private final int id;
            AppSwitchingProvider(AppComponentImpl appComponentImpl, int id) {
                this.appComponentImpl = appComponentImpl;
                this.id = id;
            }
            @Override
            public Object get() {
                if (id == 0) {
                    // Builds the repository from the theme module and the application context
                    // taken from applicationModule.
                    return ThemeRepositoryProvider.provide(
                        appComponentImpl.themeModule,
                        dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(appComponentImpl.applicationModule));
                }
                // Any other id means a provider was created with an id this switch does not
                // handle.
                throw new AssertionError(id);
            }
        }

        private AppComponentImpl(
                ApplicationContextModule applicationContextModule, ThemeModule themeModule) {
            // The switching provider reads these fields later through the component reference,
            // when get() is called, not during construction.
            this.themeModule = themeModule;
            this.applicationModule = applicationContextModule;
            initialize(applicationContextModule, themeModule);
        }

        private void initialize(
                final ApplicationContextModule applicationContextModule,
                final ThemeModule themeModule) {
            // DoubleCheck caches the first result, so every get() returns the same ThemeRepository
            // for the life of this component, and the repository is not built until it is first
            // requested.
            this.themeRepositoryProvider =
                DoubleCheck.provider(new AppSwitchingProvider(self, 0));
        }

        @Override
        public void onApplicationCreated(MyApplication app) {
        }

        @Override
        public ActivityRetainedComponentBuilder retainedComponentBuilder() {
            // Each call returns a new builder, and each build from that builder gives a new
            // activity-retained component.
            return new ActivityRetainedCBuilder(self);
        }
    }

    /**
     * View-model-level component, built once per view model from a SavedStateHandle and a
     * ViewModelLifecycle.
     */
    private static final class ViewModelCImpl extends HiltViewModelBase {
        private final AppComponentImpl appComponentImpl;
        private final ViewModelCImpl self = this;
        private final ActivityRetainedCImpl activityRetainedCImpl;
        /**
         * This provider is not wrapped in DoubleCheck, so each get() constructs a new
         * SelectThemeViewModel while the repository inside it stays shared.
         */
        private Provider viewModelProvider;

        private static final class ViewModelSwitchingProvider implements Provider {
            private final AppComponentImpl appComponentImpl;
            private final ActivityRetainedCImpl activityRetainedCImpl;
            private final ViewModelCImpl viewModelCImpl;
            private final int id;
            ViewModelSwitchingProvider(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
                this.appComponentImpl = appComponentImpl; this.activityRetainedCImpl = activityRetainedCImpl; this.viewModelCImpl = viewModelCImpl; this.id = id;
            }
            @Override
            public Object get() {
                if (id == 0) {
                    // The repository comes from the application component, so every view model
                    // built here gets the same instance.
                    return new SelectThemeViewModel(
                        (ThemeRepository) appComponentImpl.themeRepositoryProvider.get());
                }
                throw new AssertionError(id);
            }
        }

        private ViewModelCImpl(
                AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedCImpl,
                SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedCImpl = activityRetainedCImpl;
            initialize(savedStateHandle, viewModelLifecycle);
        }

        private void initialize(SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            this.viewModelProvider = new ViewModelSwitchingProvider(appComponentImpl, activityRetainedCImpl, self, 0);
        }

        @Override
        public Map getHiltViewModelMap() {
            // Keys are fully qualified class names held as strings, so moving or renaming
            // SelectThemeViewModel means this literal must be changed by hand.
            return ImmutableMap.of("com.selsatec.chat.viewmodel.SelectThemeViewModel", viewModelProvider);
        }

        @Override
        public Map getHiltViewModelAssistedMap() {
            // No view model here takes assisted arguments, so the map is empty.
            return ImmutableMap.of();
        }
    }

    /**
     * Activity-level component that hands out the view model factory builder; its inject methods
     * have empty bodies, so these activities get no field injection from it.
     */
    private static final class ActivityCImpl extends WalletAwareBase {
        private final AppComponentImpl appComponentImpl;
        private final ActivityCImpl self = this;
        private final ActivityRetainedCImpl activityRetainedCImpl;

        private ActivityCImpl(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedCImpl, Activity activity) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }

        @Override
        public ViewModelFactories.ViewModelFactoryBuilder getBuilder() {
            // Pairs the set of handled keys with a fresh ViewModelCBuilder, so each factory
            // builder gets its own view model builder tied to this activity's retained component.
            return ViewModelFactoryModule.provideBuilder(
                viewModelKeys(),
                new ViewModelCBuilder(appComponentImpl, activityRetainedCImpl));
        }

        @Override
        public void inject(SplashPrivacyAgreementActivity activity) {}

        @Override
        public void inject(DeviceMainActivity activity) {}

        @Override
        public void inject(SubCoinGiftDetailsActivity activity) {}

        @Override
        public void inject(MyPromotionActivity activity) {}

        @Override
        public void injectSelectThemeActivity(SelectThemeActivity activity) {}

        @Override
        public void inject(ReceiveRedEnvelopeActivity activity) {}

        /**
         * Only view models listed here are built through the view model component. It must name
         * the same classes as getHiltViewModelMap().
         */
        public Set viewModelKeys() {
            return ImmutableSet.of(ViewModelLocator.getViewModelKey());
        }
    }

    /**
     * Collects the two inputs ViewModelCImpl needs and then builds it; each setter returns this so
     * calls can be chained.
     */
    private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
        private final AppComponentImpl appComponentImpl;
        private final ActivityRetainedCImpl activityRetainedCImpl;
        private SavedStateHandle savedStateHandle;
        private ViewModelLifecycle lifecycleHolder;

        private ViewModelCBuilder(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedCImpl) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }

        @Override
        public HiltViewModelBase build() {
            // build fails unless both savedStateHandle and viewModelLifecycle were set first; the
            // setters themselves already reject null.
            Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
            Preconditions.checkBuilderRequirement(lifecycleHolder, ViewModelLifecycle.class);
            return new ViewModelCImpl(appComponentImpl, activityRetainedCImpl, savedStateHandle, lifecycleHolder);
        }

        @Override
        public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
            this.savedStateHandle = Preconditions.checkNotNull(handle);
            return this;
        }

        @Override
        public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle holder) {
            this.lifecycleHolder = Preconditions.checkNotNull(holder);
            return this;
        }
    }

    /**
     * Collects the Activity and then builds ActivityCImpl under the given retained component.
     */
    private static final class ActivityCBuilder implements ActivityComponentBuilder {
        private final AppComponentImpl appComponentImpl;
        private final ActivityRetainedCImpl activityRetainedCImpl;
        private Activity activity;

        private ActivityCBuilder(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedCImpl) {
            this.appComponentImpl = appComponentImpl;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }

        @Override
        public ActivityCBuilder activity(Activity activity) {
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public WalletAwareBase build() {
            // activity(...) must be called before build.
            Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new ActivityCImpl(appComponentImpl, activityRetainedCImpl, activity);
        }
    }

    /**
     * Creates ActivityRetainedCImpl and needs no inputs of its own.
     */
    private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
        private final AppComponentImpl appComponentImpl;
        private ActivityRetainedCBuilder(AppComponentImpl appComponentImpl) { this.appComponentImpl = appComponentImpl; }

        @Override
        public ActivityRetainedCBuilder savedStateHandleHolder(
                dagger.hilt.android.internal.managers.SavedStateHandleHolder holder) {
            // The holder is accepted to satisfy the interface and is then dropped; the component
            // built here does not depend on it.
            return this;
        }

        @Override
        public HiltManagedBase build() {
            return new ActivityRetainedCImpl(appComponentImpl);
        }
    }

    /**
     * Activity-retained component that holds one ActivityRetainedLifecycle and creates activity
     * component builders.
     */
    private static final class ActivityRetainedCImpl extends HiltManagedBase {
        private final AppComponentImpl appComponentImpl;
        private Provider singletonProvider;
        private final ActivityRetainedCImpl self = this;

        private static final class ActivityRetainedSwitchingProvider implements Provider {
            private final AppComponentImpl appComponentImpl;
            private final ActivityRetainedCImpl activityRetainedCImpl;
            private final int id;
            ActivityRetainedSwitchingProvider(AppComponentImpl appComponentImpl, ActivityRetainedCImpl activityRetainedCImpl, int id) {
                this.appComponentImpl = appComponentImpl; this.activityRetainedCImpl = activityRetainedCImpl; this.id = id;
            }
            @Override
            public Object get() {
                if (id == 0) {
                    // Obtains the lifecycle from the Hilt factory; id 0 is the only case handled.
                    return dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
                }
                throw new AssertionError(id);
            }
        }

        private ActivityRetainedCImpl(AppComponentImpl appComponentImpl) {
            this.appComponentImpl = appComponentImpl;
            initialize();
        }

        private void initialize() {
            // DoubleCheck makes getActivityRetainedLifecycle return the same instance for each
            // retained component.
            this.singletonProvider = DoubleCheck.provider(new ActivityRetainedSwitchingProvider(appComponentImpl, self, 0));
        }

        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            // Passes self so that activity components created here, and their view model builders,
            // share this retained component.
            return new ActivityCBuilder(appComponentImpl, self);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return (ActivityRetainedLifecycle) singletonProvider.get();
        }
    }
}
