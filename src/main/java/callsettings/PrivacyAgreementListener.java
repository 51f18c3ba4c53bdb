package callsettings;

import com.selsatec.chat.logic.main.SplashPrivacyAgreementActivity;

/**
 * Called with the splash activity once the user accepts the privacy agreement.
 */
public interface PrivacyAgreementListener {
    void onAgreed(SplashPrivacyAgreementActivity activity);
}
