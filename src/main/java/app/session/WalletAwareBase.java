/*
 * Abstract type that combines Hilt's activity component with several injector interfaces, a
 * privacy-agreement listener and the ViewModel factory entry point. It declares no members, so a
 * concrete subclass must implement every method those interfaces require.
 */
package app.session;

import app.viewmodel.ViewModelFactories;
import com.selsatec.chat.walletNew.DeviceMainInjector;
import com.selsatec.chat.walletNew.MyPromotionInjector;
import com.selsatec.chat.walletNew.ReceiveRedEnvelopeInjector;
import com.selsatec.chat.walletNew.SubCoinGiftDetailsInjector;

import di.SelectThemeActivityInjector;

import callsettings.PrivacyAgreementListener;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class WalletAwareBase implements
        DeviceMainInjector, 
        PrivacyAgreementListener,
        SelectThemeActivityInjector,
        MyPromotionInjector,
        ReceiveRedEnvelopeInjector,
        SubCoinGiftDetailsInjector,
        ActivityComponent,
        ViewModelFactories.FactoryEntryPoint,
        GeneratedComponent {
}
