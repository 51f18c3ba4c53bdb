package app.theme.viewmodel;

import a5.a_2;
import p4.b_2;

public abstract class ViewModelLocator implements a_2 {

    /**
     * Hands the class name to b_2.c and returns its result.
     */
    public static String getViewModel() {
        return b_2.c(ViewModelClassNames.getViewModelClassName());
    }
}
