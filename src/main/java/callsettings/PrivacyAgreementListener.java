package callsettings;

import com.selsatec.chat.logic.main.SplashPrivacyAgreementActivity;

/**
 * The activity component's entry point that injects the splash activity (Hilt's generated injector for it).
 */
public interface PrivacyAgreementListener {
    void inject(SplashPrivacyAgreementActivity activity);
}
