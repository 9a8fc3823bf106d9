/*
 * Declares the keys and defaults of one shared-preferences file for which AndroidAnnotations
 * generates an accessor. UNIQUE scope gives one app-wide file instead of one per activity.
 */
package pl.torrotec.knocklock;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface UserPreferences {

	@DefaultBoolean(false)
	boolean checkboxSnap();
	
	@DefaultBoolean(false)
	boolean isFloating();

	/**
	 * 255 is the top of the usual 0–255 alpha range.
	 */
	@DefaultInt(255)
	int knockAlpha();

	int knockSize();
	
	int knockWidth();
	
	int knockHeight();

	int knockPositionX();

	int knockPositionY();

	int knockPositionLandscapeX();

	int knockPositionLandscapeY();

}
