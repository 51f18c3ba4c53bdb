/*
 * Supplies one fixed, fully qualified view model class name as a string.
 */
package app.theme.viewmodel;

public abstract class ViewModelClassNames {
	public static String getViewModelClassName() {
		return "com.selsatec.chat.viewmodel.SelectThemeViewModel";
	}

}
