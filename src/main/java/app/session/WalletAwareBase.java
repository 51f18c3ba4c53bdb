package app.session;

import app.viewmodel.ViewModelFactories;
import com.selsatec.chat.walletNew.DeviceMainInjector;
import com.selsatec.chat.walletNew.MyPromotionInjector;
import com.selsatec.chat.walletNew.ReceiveRedEnvelopeInjector;
import com.selsatec.chat.walletNew.SubCoinGiftDetailsInjector;

import app.wallet.WalletCallback;

import callsettings.PrivacyAgreementListener;

import app.component.WalletHost;
import app.generated.GeneratedComponent;

/**
 * Abstract and empty: it only combines these injector, listener, callback and host interfaces into
 * one type, leaving every method to subclasses.
 */
public abstract class WalletAwareBase implements
        DeviceMainInjector, 
        PrivacyAgreementListener,
        WalletCallback,
        MyPromotionInjector,
        ReceiveRedEnvelopeInjector,
        SubCoinGiftDetailsInjector,
        WalletHost,
        ViewModelFactories.FactoryEntryPoint,
        GeneratedComponent {
}
