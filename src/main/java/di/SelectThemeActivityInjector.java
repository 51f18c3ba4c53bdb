package di;

import com.selsatec.chat.logic.more.SelectThemeActivity;

/**
 * Entry point that SelectThemeActivity's base casts its component to for field injection.
 */
public interface SelectThemeActivityInjector {
    void injectSelectThemeActivity(SelectThemeActivity activity);
}
